/*
 * Draws a one-line popup message in bold white text on a coloured strip along the bottom of the
 * canvas. An option bit places the strip at the left edge; otherwise it goes at the right edge.
 * paint returns false once the message has expired. The first paint always draws, even past
 * expiry, so a message given a very short time is still shown once.
 */
package city;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// popup message
public class Notice
{
	private static final int I_ONSCREEN = 1600;
	private int width = 0;
	private int m_iHeight = 0;
	private String m_sMessage = null;
        private int m_iBgColor = 0;
	private long expireTime = 0;
	private boolean m_bLeft = false;
	private boolean m_b1st = true;

	public Notice(CityCanvas display, String sMessage, int iBgColor, int iOnscreen)
	{
            try
            {
		width = display.getWidth();
		m_iHeight = display.getHeight();
		m_sMessage = sMessage;
                m_iBgColor = iBgColor;
		m_bLeft = (display.main.m_settings.m_aiOption[0] & 0x40000) != 0;
		expireTime = System.currentTimeMillis() + iOnscreen;
            }
            catch (Exception e)
            {
            }
	}

	public boolean paint(Graphics g)
	{
		if (!m_b1st && System.currentTimeMillis() > expireTime)
			return false;

		int iFlags = Font.STYLE_BOLD;
		Font f = Font.getDefaultFont();
		Font bold = Font.getFont(f.getFace(), f.getStyle() | iFlags, f.getSize());

		int iHeight = bold.getHeight();
		int iWidth = bold.stringWidth(m_sMessage);
		// Right alignment puts the strip's right end on the canvas edge, e.g. width 240 and text
		// 100 wide gives x 140.
		int x = m_bLeft ? 0 : width - iWidth;
		int y = m_iHeight - iHeight;

		g.setColor(m_iBgColor);
		g.fillRect(x, y, iWidth, iHeight);
		g.setColor(0xFFFFFF);

		g.setFont(bold);
		g.drawString(m_sMessage, x, y, Graphics.TOP | Graphics.LEFT);
		m_b1st = false;
		return true;
	}
}
