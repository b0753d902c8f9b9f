/*
 * Paints one rectangular cell of a styled page. The constructor turns the owning Style's widths
 * and border settings into left and right insets, and setY lets a cell of one borderless style
 * grow downward. paint clips the Graphics to the cell, then erase fills the background, tiles or
 * centers images and draws the border. Vertical positions are page coordinates, shifted up by
 * scroll when drawn.
 */
package city;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cell {
	public Style owner = null;
	public int top = 0;
   	public int bottom = 0;
   	public int m_iKey = 0;

   	public int left = 0;
	public int right = 0;

   	public Cell(Style u, int top, int bottom, int m_iKey) {
   		this.owner = u;
   		this.top = top;
   		this.bottom = bottom;
   		this.m_iKey = m_iKey;
   		left = u.width1;
   		right = u.width2;
   		// A border color of -1 means no border, and then the insets stay as given. Otherwise mask
   		// bit 1 marks a left border and bit 2 a right one, and each takes getBorderSpace() off
   		// that side's inset.
   		if(owner.m_iBorderColor != -1) {
   			int depth = u.getBorderSpace();
   			int m = u.m_iBorderMask;
   			if((m & 1) != 0) left -= depth;
   			if((m & 2) != 0) right -= depth;
   		}
   	}

   	public boolean setY(Style u, int y) {
   		if(owner != u) return false;
   		if((u.m_iBorderMask & 12) != 0) return false; // Upper or lower border present
   		bottom = y;
   		return true;
   	}

   	public void erase(Graphics g, int scroll, int flags, int dw, int dh, int flagsDiscl) {
   		int cx = g.getClipX();
   		int cy = g.getClipY();
   		int cw = g.getClipWidth();
   		int ch = g.getClipHeight();

   		if(flagsDiscl != 0 && flagsDiscl == m_iKey &&
   		   !K.isTransparent(owner.m_iCursorBackground)) {
   			// Draw cursor background
   			g.setColor(owner.m_iCursorBackground);
   			g.fillRect(cx, cy, cw, ch);
   		} else {
   			// Draw color background
   			if(owner.backgroundColor != -1) {
       			g.setColor(owner.backgroundColor);
       			g.fillRect(cx, cy, cw, ch);
   			}
    		if((flags & 0x40) == 0) {
    			Image pi = owner.image;
    			if(null != pi) {
    				int wi = pi.getWidth();
    				int hi = pi.getHeight();
    				if(wi > 0 && hi > 0) {
    					int y;
    					// Bit 0x80 pins the tiling to the top. Otherwise the first row starts at
    					// or above zero so tiles stay aligned to the page while scrolling: scroll
    					// 250 with 100-pixel tiles gives y = 200 - 250 = -50.
    					if((flags & 0x80) != 0)
    						y = 0;
    					else
    						y = scroll / hi * hi - scroll;
    					int y2 = cy+ch;
    					int x2 = cx+cw;
    					while(y < y2) {
    						for(int i = 0; i < x2; i += wi)
    							g.drawImage(pi, i, y, Graphics.LEFT | Graphics.TOP);
    						y+= hi;
    					}
    				}
    			}
        		Image lpi = owner.altImage;
        		if(null != lpi) {
        			int wi = lpi.getWidth();
        			int hi = lpi.getHeight();
        			g.drawImage(lpi, (dw-wi)/2, (dh-hi)/2, Graphics.LEFT | Graphics.TOP);
        		}
    		} else if(owner.backgroundColor == -1) {
       			g.setColor(0xFFFFFF);
       			g.fillRect(cx, cy, cw, ch);	    			
    		}
   		}
   		if (!K.isTransparent(owner.m_iBorderColor)) { // Draw 1-color border
   			int se = owner.m_iBorderSp1;
   			int f1 = owner.m_iBorderWidth;
   			int mask = owner.m_iBorderMask;
   			// The border is inset by m_iBorderSp1 on every side: with dw 240, left and right 4 and
   			// spacing 2, it starts at x 6 and is 228 wide.
   			int mm = se + se;
   			int w2 = dw - left - right - mm;
   			int h2 = bottom - top - mm;
            int x2 = left + se;
            int y2 = top + se - scroll;

   			g.setColor(owner.m_iBorderColor);
			if ((mask & 1) != 0) g.fillRect(x2, y2, f1, h2 ); // Left border
			if ((mask & 2) != 0) g.fillRect(x2 + w2 - f1, y2, f1, h2 ); // Right border
			if ((mask & 4) != 0) g.fillRect(x2, y2, w2, f1 ); // Upper border
			if ((mask & 8) != 0) g.fillRect(x2, y2 + h2 - f1, w2, f1 ); // Lower border
   		}
    }

   	public void paint(Graphics g, int scroll, int flags, int cellWidth, int dw,
   			          int dh, int disclt) {
   		int cx = g.getClipX();
   		int cy = g.getClipY();
   		int cw = g.getClipWidth();
   		int ch = g.getClipHeight();

   		// Intersecting with the cell rectangle keeps erase's clip-sized fills inside this cell;
   		// restoring the saved clip lets later cells start from the caller's clip.
   		g.clipRect(left, top-scroll, cellWidth - left - right, bottom - top);
   		erase(g, scroll, flags, dw, dh, disclt);
   		g.setClip(cx, cy, cw, ch);
   	}
}
