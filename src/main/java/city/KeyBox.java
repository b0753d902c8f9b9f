package city;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the numbered key box of a link (Main.m_fontHelper): a frame with the key's digit
// (keys 1..9 their digit, 10 shows 0), filled black when the key is active.
// The box stands one pixel above and below the text of the font.
public class KeyBox {
    private Font m_font = null;
    private int m_iW = 0;  // box width
    private int m_iH = 0;  // box height

    public KeyBox(Font font) {
        setFont(font);
    }

    public void setFont(Font font) {
        m_font = font;
        // The width is one digit plus the frame and one pixel of space on each side.
        m_iW = font.charWidth('0') + 4;
        m_iH = font.getHeight() + 2;
    }

    // the box and the space around it (CityCanvas draws the box 2 pixels right)
    public int getWidth() {
        return m_iW + 5;
    }

    public int getHeight() {
        return m_iH;
    }

    // part of the box below the base line
    public int getBottom() {
        return m_font.getHeight() - m_font.getBaselinePosition() + 1;
    }

    // moves a key image shorter than the box up to the middle of the box (the image stands on the box bottom)
    public int getDy(Image img) {
        // An image taller than the box gives 0, never a move down; an image of 10 in a box of 16
        // moves up by 3.
        return Math.min(0, (img.getHeight() - m_iH) / 2);
    }

    // x, y: the left bottom corner of the box
    public void paint(Graphics g, int key, int x, int y, boolean active) {
        int top = y - m_iH;
        g.setColor(0);
        if (active) {
            g.fillRect(x, top, m_iW, m_iH);
            g.setColor(0xFFFFFF);
        } else {
            // drawRect covers one pixel more than its width and height, hence the -1.
            g.drawRect(x, top, m_iW - 1, m_iH - 1);
        }
        // Key 10 shows '0'; keys above 10 get the box without a digit.
        if (key <= 10) {
            g.setFont(m_font);
            g.drawChar((char) ('0' + key % 10), x + m_iW / 2, top + 1, Graphics.HCENTER | Graphics.TOP);
        }
        // The colour goes back to black for the caller.
        g.setColor(0);
    }
}
