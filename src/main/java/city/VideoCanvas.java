/*
 * Draws one image centered over a background and hands keypad input to the AVPlayer. setImage and
 * setBackground feed paint(). Keys 2 and 3 call playUpDown, while other digits, star and pound
 * abort playback, as does hiding the canvas.
 */
package city;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class VideoCanvas extends Canvas{

	 public Main main = null;
	 private AVPlayer player = null;
	 private Image m_img = null;
	 private Cell m_background = null;
	 
	 public VideoCanvas() {
		 super();
	 }
	 public VideoCanvas(AVPlayer player) {
		super();
		this.player = player;
	}
	 
	public void setImage(Image img) {
		m_img = img;
		this.repaint();
	}
	/**
	 * Unlike setImage, this does not repaint, so a new background appears only on the next
	 * repaint.
	 */
	public void setBackground(Cell background) {
		m_background = background;
	}
	
	
	protected void paint(Graphics g) {
		if (m_background != null) {
			// main must be assigned before a background is painted.
			int style = main.m_settings.m_aiOption[0];
			m_background.erase(g, 0, style, getWidth(), getHeight(), 0);
		} else {//如果没有背景
			g.setColor(0);
			//设置裁剪区域背景颜色
			g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		}
		if (m_img != null) {
			// centering
			int x = (getWidth() - m_img.getWidth()) / 2;
			int y = (getHeight() - m_img.getHeight()) / 2;
			g.drawImage(m_img, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	protected void keyPressed(int keyCode) {
		// Keys 2 and 3 are tested first so they are not caught by the digit range that aborts.
		if (keyCode == Canvas.KEY_NUM2) {
			player.playUpDown(false);
		} else if (keyCode == Canvas.KEY_NUM3) {
			player.playUpDown(true);
		} else if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
				|| keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND) {
			player.abort();
		}
	}
	
	protected void hideNotify() {
		// The no-argument constructor leaves player null.
		if (player != null) {
			player.abort();
		}
	}
}
