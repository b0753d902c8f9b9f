package city;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One drawn element of a page (FrameContext.m_vPict), set up by the page scripts through FrameContext.
 * Page coordinates; the box m_iW x m_iH at (m_iX, m_iY) is filled with m_iBackground unless transparent,
 * then the element is drawn in m_iColor by its kind:
 * 0 image (the part m_iW x m_iH of it from (m_iDx, m_iDy)), 1 bar, 2 frame (1 and 2 with corner arcs
 * m_iDx, m_iDy), 3 line through its points (offsets from the corner; one point is a point), 4 text.
 * m_iZ < 0 lies under the page text (layer 1), else over it (layer 0).
 */
public class Pict
{
	public int m_iX = 0;
	public int m_iY = 0;
	public int m_iZ = 0;
	public int m_iW = 0;
	public int m_iH = 0;
	public int m_iKind = 0;
	public int m_iDx = 0;
	public int m_iDy = 0;
	public int m_iColor = 0;
	public int m_iBackground = -1;
	public char[] m_acText = null;
	public Font m_font = null;

	private FrameContext m_owner = null;
	private Image m_image = null;
	private int[] m_aiPx = new int[0];
	private int[] m_aiPy = new int[0];
	private boolean m_bChanged = true; // to be drawn anew: a new element is

	public Pict(FrameContext owner, int x, int y, int z)
	{
		m_owner = owner;
		m_iX = x;
		m_iY = y;
		m_iZ = z;
	}

	public void setImage(Image image)
	{
		m_iKind = 0;
		m_image = image;
		m_iW = image != null ? image.getWidth() : 0;
		m_iH = image != null ? image.getHeight() : 0;
		m_iDx = 0;
		m_iDy = 0;
	}

	// the size of the text
	public void setwh()
	{
		// Text only. m_font and m_acText must be set first.
		if (m_iKind == 4)
		{
			m_iW = m_font.charsWidth(m_acText, 0, m_acText.length);
			m_iH = m_font.getHeight();
		}
	}

	// a line of n points, all at the corner
	public void setLine(int n)
	{
		m_iKind = 3;
		m_aiPx = new int[n];
		m_aiPy = new int[n];
		// A line's box is at least 1x1. setPoint widens it.
		m_iW = 1;
		m_iH = 1;
	}

	// point i of the line; the box grows to hold the points
	public void setPoint(int i, int x, int y)
	{
		m_aiPx[i] = x;
		m_aiPy[i] = y;
		// The box is recomputed over all points, so it can shrink as well as grow. Negative
		// offsets never widen it to the left. Example: points (0,0) and (4,2) give a 5x3 box.
		m_iW = 1;
		m_iH = 1;
		for (int j = 0; j < m_aiPx.length; j++)
		{
			m_iW = Math.max(m_iW, m_aiPx[j] + 1);
			m_iH = Math.max(m_iH, m_aiPy[j] + 1);
		}
	}

	// FrameContext.pict (true, before a change) and FrameContext.repaint (false, after the script): the owner's dirty
	// rectangle takes the place of a changed element before and after the change
	public void setClip(boolean bChange)
	{
		// A change calls this with true first, which adds the old box and sets the flag. A later
		// call with false adds the new box once and clears the flag. An unchanged element adds
		// nothing, while a new one adds its box on the first call.
		if (bChange || m_bChanged)
		{
			m_owner.dirtyLeft = Math.min(m_owner.dirtyLeft, m_iX);
			m_owner.dirtyRight = Math.max(m_owner.dirtyRight, m_iX + m_iW);
			m_owner.dirtyTop = Math.min(m_owner.dirtyTop, m_iY);
			m_owner.dirtyBottom = Math.max(m_owner.dirtyBottom, m_iY + m_iH);
		}
		m_bChanged = bChange;
	}

	public void paint(Graphics g, int layer)
	{
		// Layer 1 holds the elements with negative z, drawn under the page text. Layer 0 holds all
		// others.
		if ((m_iZ < 0 ? 1 : 0) != layer)
			return;
		int x = m_iX;
		// Page y becomes screen y by the scroll. x does not scroll.
		int y = m_iY - m_owner._3.app.m_screen.scrollY;
		if (!K.isTransparent(m_iBackground))
		{
			g.setColor(m_iBackground);
			g.fillRect(x, y, m_iW, m_iH);
		}
		g.setColor(m_iColor);
		switch (m_iKind)
		{
			case 0:
				if (m_image != null)
				{
					// The clip is saved and restored, so the crop to the box does not carry over
					// to later drawing.
					int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
					g.clipRect(x, y, m_iW, m_iH);
					g.drawImage(m_image, x - m_iDx, y - m_iDy, Graphics.LEFT | Graphics.TOP);
					g.setClip(cx, cy, cw, ch);
				}
				break;
			case 1:
				g.fillRoundRect(x, y, m_iW, m_iH, m_iDx, m_iDy);
				break;
			case 2:
				// drawRoundRect covers width+1 by height+1 pixels, so the -1 keeps the frame
				// inside the box.
				g.drawRoundRect(x, y, m_iW - 1, m_iH - 1, m_iDx, m_iDy);
				break;
			case 3:
				for (int i = 0; i < m_aiPx.length; i++)
				{
					// Point i joins point i-1, and the first point joins itself, so a one-point
					// line is a dot.
					int j = i == 0 ? 0 : i - 1;
					g.drawLine(x + m_aiPx[j], y + m_aiPy[j], x + m_aiPx[i], y + m_aiPy[i]);
				}
				break;
			case 4:
				g.setFont(m_font);
				g.drawChars(m_acText, 0, m_acText.length, x, y, Graphics.LEFT | Graphics.TOP);
				break;
		}
		g.setColor(0);
	}
}
