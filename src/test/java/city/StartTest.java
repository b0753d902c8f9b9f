/*
 * Runs two start-up checks: a fresh start through the logo page to the server's echo page, and a
 * book file that cannot be loaded. The first check stores the echo page as the vitrina and expects
 * it back after a restart. The second runs the emulator in its own class loader whose first URL
 * holds a three-byte book.dat. Because the app's classes then come from that loader, the test
 * reaches its display, screens and commands only by reflection.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class StartTest {

	@Test
	public void freshStartShowsTheLogoPageAndAStoredVitrinaAfterARestart() throws Exception {
		stub.Server server = new stub.Server(8642);
		server.start();
		try {
			Phone p = Phone.fresh();
			String logo = p.waitFor("City");
			// The logo page must show the enter entry and the key digit 1 with spaces around it.
			assertTrue(logo, logo.indexOf("Войти") > 0 && logo.indexOf(" 1 ") > 0);
			p.digit(1);
			p.waitFor("Главное меню");
			p.digit(4);
			p.waitFor("ECHO");
			// SETVITRINA runs directly on the current frame context, storing the echo page as the
			// vitrina before destroyApp.
			p.app.elabCommand("SETVITRINA", p.app.m_screen.ctx, false);
			p.app.destroyApp(true);

			p = Phone.restart();
			p.waitFor("ECHO");
		} finally {
			server.stop();
		}
	}

	@Test
	public void brokenBookShowsTheErrorScreenAndRepeatTriesAgain() throws Exception {
		File dir = new File("target/broken-book");
		new File(dir, "data").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "data/book.dat"));
		out.write(new byte[] {4, 0, 1});
		out.close();
		String[] path = System.getProperty("surefire.test.class.path").split(File.pathSeparator);
		URL[] urls = new URL[path.length + 1];
		// The broken book's folder comes first, so the class loader finds its data/book.dat before
		// any other on the test class path.
		urls[0] = dir.toURI().toURL();
		for (int i = 0; i < path.length; i++)
			urls[i + 1] = new File(path[i]).toURI().toURL();
		// With the system loader's parent as parent, the app and emulator classes load again from
		// these URLs, apart from the ones this test class sees.
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
		Thread.currentThread().setContextClassLoader(loader);
		loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] {"--usesystemclassloader", "city.Main"});

		Object app = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
		Object display = app.getClass().getField("m_display").get(app);
		Method current = display.getClass().getMethod("getCurrent");
		Object screen = null;
		// Polls up to 100 times, 50 ms apart (about 5 s), until the display has a current screen.
		for (int i = 0; i < 100 && screen == null; i++, Phone.sleep(50))
			screen = current.invoke(display);
		assertEquals("Ошибка", screen.getClass().getMethod("getTitle").invoke(screen));
		Object repeat = app.getClass().getField("repeatCommand").get(null);
		app.getClass().getMethod("commandAction", repeat.getClass(), loader.loadClass("javax.microedition.lcdui.Displayable"))
				.invoke(app, repeat, screen);
		Phone.sleep(200);
		Object again = current.invoke(display);
		assertEquals("Ошибка", again.getClass().getMethod("getTitle").invoke(again));
		// Repeat must put up a new error screen object because loading fails again.
		assertTrue(again != screen);
	}
}
