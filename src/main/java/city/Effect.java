package city;

import javax.microedition.lcdui.Graphics;

// Page transition (CityCanvas.effect): the new page is uncovered by a growing
// rectangle - from the left, the right, the top, the bottom or the centre -
// in `mode` steps of STEP ms (Style tag 11: effect index forward/back, effect mode).
public class Effect {
    private final static int EFFECTS = 5;
    private final static int STEP = 40;

    private int kind = 0;
    private int width = 0;
    private int height = 0;
    private int step = 1;
    private int steps = 1;
    private long start = System.currentTimeMillis();

    public Effect(CityCanvas canvas, int index, int mode) {
        // Kinds 0-4 are left, right, top, bottom and centre; index 1 and index 6 both give left.
        kind = ((index & 0xff) - 1) % EFFECTS; // index 0 is no effect (CityCanvas)
        width = canvas.getWidth();
        height = canvas.getHeight();
        // At least one step, so the division in setClip is never by zero.
        steps = Math.max(1, mode & 0xff);
    }

    public void calc() {
        // Steps advance every STEP ms, starting at 1; 100 ms after start the step is 3.
        step = 1 + (int) ((System.currentTimeMillis() - start) / STEP);
    }

    // clips g to the part shown so far; false once the whole page shows
    public boolean setClip(Graphics g) {
        if (step > steps)
            return false;

        // Step 3 of 5 on a 240-pixel-wide canvas uncovers 144 pixels.
        int w = width * step / steps;
        int h = height * step / steps;
        switch (kind) {
        case 0:
            g.clipRect(0, 0, w, height);
            break;
        case 1:
            g.clipRect(width - w, 0, w, height);
            break;
        case 2:
            g.clipRect(0, 0, width, h);
            break;
        case 3:
            g.clipRect(0, height - h, width, h);
            break;
        default:
            g.clipRect((width - w) / 2, (height - h) / 2, w, h);
        }
        return true;
    }
}
