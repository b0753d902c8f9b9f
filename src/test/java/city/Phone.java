package city;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test harness: City started headless in MicroEmulator, driven as a user does (keys, pointer,
// commands), and what its current screen shows, read as text.
public class Phone {

	/**
	 * restart() points user.home here, so the RecordStores that --rms file writes are kept under
	 * it and fresh() wipes them.
	 */
	public static final File HOME = new File("target/phone-home");

	public Main app;

	// started on a clean RecordStore
	public static Phone fresh() {
		delete(HOME);
		return restart();
	}

	// started again on the RecordStores the last run left
	public static Phone restart() {
		// Set before Headless.main, which reads it when opening the RecordStores.
		System.setProperty("user.home", HOME.getAbsolutePath());
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "city.Main"});
		Phone p = new Phone();
		p.app = (Main) MIDletBridge.getCurrentMIDlet();
		return p;
	}

	/**
	 * Children are deleted before their directory, since File.delete does not remove a non-empty
	 * one. listFiles gives null for a plain or missing file, which ends the recursion. Failed
	 * deletes are ignored.
	 */
	private static void delete(File f) {
		File[] a = f.listFiles();
		for (int i = 0; a != null && i < a.length; i++)
			delete(a[i]);
		f.delete();
	}

	public Displayable current() {
		return app.m_display.getCurrent();
	}

	// the text the current screen shows
	public String screen() {
		Displayable d = current();
		// A canvas is painted onto a Text, which keeps only the strings drawn.
		if (d instanceof CityCanvas) {
			CityCanvas c = (CityCanvas) d;
			Text g = new Text(c.getWidth(), c.getHeight());
			c.paint(g);
			return g.sb.toString();
		}
		StringBuffer sb = new StringBuffer();
		// The title and the StringItem texts, one space before each item. Other items add only the
		// space.
		if (d instanceof Form) {
			Form f = (Form) d;
			sb.append(f.getTitle());
			for (int i = 0; i < f.size(); i++) {
				sb.append(' ');
				if (f.get(i) instanceof StringItem)
					sb.append(((StringItem) f.get(i)).getText());
			}
		} else if (d instanceof List) {
			List l = (List) d;
			sb.append(l.getTitle());
			for (int i = 0; i < l.size(); i++)
				sb.append(" | ").append(l.getString(i));
		} else if (d instanceof TextBox) {
			sb.append(d.getTitle()).append(": ").append(((TextBox) d).getString());
		} else if (d instanceof Alert) {
			sb.append(((Alert) d).getString());
		}
		return sb.toString();
	}

	// waits up to 5 s for the screen to show the text
	public String waitFor(String text) {
		String s = "";
		// 100 × 50 ms = 5 s. Returns the whole screen text, and on failure reports the last text
		// seen.
		for (int i = 0; i < 100; i++) {
			s = screen();
			if (s.indexOf(text) >= 0)
				return s;
			sleep(50);
		}
		throw new AssertionError("no \"" + text + "\" on the screen: " + s);
	}

	public void key(int keyCode) {
		// Press and release, then 50 ms for the MIDlet to react.
		app.m_screen.keyPressed(keyCode);
		app.m_screen.keyReleased(keyCode);
		sleep(50);
	}

	public void digit(int n) {
		// n must be 0..9. KEY_NUM0 + n is that digit's key code.
		key(Canvas.KEY_NUM0 + n);
	}

	// presses the key of the link with that text
	public void link(String text) {
		String s = waitFor(" " + text);
		// The link's key is the character right before " text". For example "4 Разделы" presses 4.
		// Only single-digit keys work.
		digit(s.charAt(s.indexOf(" " + text) - 1) - '0');
	}

	// from the main menu to a part of the book, through its page Разделы
	public void part(String name) {
		link("Разделы");
		link(name);
	}

	public void game(int action) {
		key(app.m_screen.getKeyCode(action));
	}

	public void tap(int x, int y) {
		app.m_screen.pointerPressed(x, y);
		sleep(50);
	}

	public void command(Command c) {
		app.commandAction(c, current());
		sleep(50);
	}

	public static void sleep(long ms) {
		try {
			// An interrupt only shortens the sleep.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// a Graphics that keeps the text drawn on it and draws nothing else
	static class Text extends Graphics {
		final StringBuffer sb = new StringBuffer();
		private final int w, h;
		private Font font = Font.getDefaultFont();
		private int color;

		Text(int w, int h) { this.w = w; this.h = h; }
		public int getClipX() { return 0; }
		public int getClipY() { return 0; }
		public int getClipWidth() { return w; }
		public int getClipHeight() { return h; }
		public Font getFont() { return font; }
		public void setFont(Font f) { font = f == null ? Font.getDefaultFont() : f; }
		public int getColor() { return color; }
		public void setColor(int c) { color = c; }
		public int getDisplayColor(int c) { return c; }
		public void drawString(String s, int x, int y, int a) { sb.append(s).append(' '); }
		public void drawChars(char[] s, int o, int n, int x, int y, int a) { drawString(new String(s, o, n), x, y, a); }
		public void drawChar(char ch, int x, int y, int a) { drawString(String.valueOf(ch), x, y, a); }
		public void clipRect(int x, int y, int w, int h) {}
		public void setClip(int x, int y, int w, int h) {}
		public void copyArea(int a, int b, int c, int d, int e, int f, int g) {}
		public void drawArc(int x, int y, int w, int h, int a, int b) {}
		public void fillArc(int x, int y, int w, int h, int a, int b) {}
		public void drawImage(Image i, int x, int y, int a) {}
		public void drawLine(int a, int b, int c, int d) {}
		public void drawRGB(int[] r, int o, int l, int x, int y, int w, int h, boolean a) {}
		public void drawRect(int x, int y, int w, int h) {}
		public void fillRect(int x, int y, int w, int h) {}
		public void drawRegion(Image i, int a, int b, int c, int d, int t, int x, int y, int n) {}
		public void drawRoundRect(int x, int y, int w, int h, int a, int b) {}
		public void fillRoundRect(int x, int y, int w, int h, int a, int b) {}
		public void fillTriangle(int a, int b, int c, int d, int e, int f) {}
	}

	// a command of the current form (SELECT, SET): handed to the form's own listener
	public void form(Command c) {
		((javax.microedition.lcdui.CommandListener) call("getCommandListener")).commandAction(c, current());
		sleep(50);
	}

	// the colour (0xRRGGBB) the current screen paints at x, y
	public int pixel(int x, int y) {
		CityCanvas c = (CityCanvas) current();
		Image img = Image.createImage(c.getWidth(), c.getHeight());
		c.paint(img.getGraphics());
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	// the labels of the commands the current screen offers, each followed by a space
	public String commands() {
		StringBuffer sb = new StringBuffer();
		java.util.Vector v = (java.util.Vector) call("getCommands");
		for (int i = 0; i < v.size(); i++)
			sb.append(((Command) v.elementAt(i)).getLabel()).append(' ');
		return sb.toString();
	}

	// chooses the offered command with the label, as its screen's listener gets it
	public void choose(String label) {
		java.util.Vector v = (java.util.Vector) call("getCommands");
		for (int i = 0; i < v.size(); i++) {
			Command c = (Command) v.elementAt(i);
			if (c.getLabel().equals(label)) {
				Displayable d = current();
				((javax.microedition.lcdui.CommandListener) call("getCommandListener")).commandAction(c, d);
				sleep(50);
				return;
			}
		}
		// The failure lists the labels that are offered.
		throw new AssertionError("no command " + label + " among: " + commands());
	}

	private Object call(String method) {
		try {
			// getCommands and getCommandListener are MicroEmulator Displayable methods reached by
			// reflection with setAccessible. Any failure is rethrown as a RuntimeException.
			java.lang.reflect.Method m = Displayable.class.getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(current());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
