/*
 * Tests smiles and KP styles on the book's smiles and style pages, reading smile words on screen
 * and the pixel colour at (1,1). smiles() walks from the logo page to the smiles page, and
 * kpstyles() goes on from there with key 5. restart destroys the app and starts a new phone on the
 * same stores, so what a test keeps must survive it. A test that starts the server keeps it in a
 * field, so the @After method stops it even when a wait fails.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// Smiles (168, 171) and KP styles (169, a server's 164) of the book's pages "smiles", "kpstyles"
public class SmilesTest {
	/**
	 * Background colours at pixel (1,1): the book's own style, the styles keys 1 and 2 of the
	 * style page show, and the style the server sends.
	 */
	static final int BOOK = 0xFFFFF0, NIGHT = 0x1C1C3C, PAPER = 0xF5E6C8, SERVER = 0xD0F0D0;

	stub.Server server;

	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	// from the logo page to the smiles page
	static Phone smiles(Phone p) {
		p.waitFor("Войти");
		p.digit(1);
		p.part("Смайлы и стили");
		p.waitFor("Улыбка");
		return p;
	}

	static Phone kpstyles(Phone p) {
		smiles(p).digit(5);
		p.waitFor("Страница в стиле");
		return p;
	}

	static Phone restart(Phone p) {
		p.app.destroyApp(true);
		return Phone.restart();
	}

	static boolean wink(Phone p) {
		// The ";)" word shown as text means no smile picture replaced it.
		return p.screen().indexOf(";)") >= 0;
	}

	@Test
	public void showSmileShowsTheApplicationSmilesInsteadOfTheirWords() {
		Phone p = smiles(Phone.fresh());
		String s = p.screen();
		// On the first open ";)" and ":(" appear as text and ":)" does not; after key 1 none of
		// the three appears as text.
		assertTrue(s, s.indexOf(";)") > 0 && s.indexOf(":(") > 0 && s.indexOf(":)") < 0);
		p.digit(1);
		s = p.waitFor("Улыбка");
		assertTrue(s, s.indexOf(";)") < 0 && s.indexOf(":(") < 0 && s.indexOf(":)") < 0);
	}

	@Test
	public void setSmileKeepsTheSmilesAcrossARestart() {
		Phone p = smiles(Phone.fresh());
		p.digit(2);
		assertTrue(!wink(p));
		p = smiles(restart(p));
		assertTrue(p.screen(), !wink(p));
	}

	@Test
	public void resetSmileGoesBackToTheKeptOnes() {
		Phone p = smiles(Phone.fresh());
		p.digit(1);
		p.digit(3);
		// After key 1, reset with key 3 brings the wink back as text because nothing was kept;
		// once key 2 keeps the smiles, the same reset hides it.
		assertTrue("none kept", wink(p));
		p.digit(2);
		p.digit(1);
		p.digit(3);
		assertTrue(!wink(p));
	}

	@Test
	public void eraseSmileRemovesTheKeptSmiles() {
		Phone p = smiles(Phone.fresh());
		p.digit(2);
		p.digit(4);
		p.waitFor("Удалено");
		assertTrue(wink(p));
		p = smiles(restart(p));
		assertTrue(wink(p));
	}

	@Test
	public void showKpStyleShowsThePagesInTheStyle() {
		Phone p = kpstyles(Phone.fresh());
		assertEquals(BOOK, p.pixel(1, 1));
		p.digit(1);
		assertEquals(NIGHT, p.pixel(1, 1));
		p.digit(2);
		assertEquals(PAPER, p.pixel(1, 1));
		p.digit(8);
		p.waitFor("Главное меню");
		// The chosen style stays after key 8 leaves for the main menu.
		assertEquals(PAPER, p.pixel(1, 1));
	}

	@Test
	public void setKpStyleKeepsItAcrossARestart() {
		Phone p = kpstyles(Phone.fresh());
		p.digit(3);
		assertEquals(NIGHT, p.pixel(1, 1));
		p = restart(p);
		p.waitFor("Войти");
		assertEquals(NIGHT, p.pixel(1, 1));
	}

	@Test
	public void resetKpStyleAppliesTheKeptOneAgain() {
		Phone p = kpstyles(Phone.fresh());
		p.digit(3);
		p.digit(2);
		assertEquals(PAPER, p.pixel(1, 1));
		p.digit(4);
		assertEquals(NIGHT, p.pixel(1, 1));
	}

	@Test
	public void eraseKpStyleDropsTheKeptOne() {
		Phone p = kpstyles(Phone.fresh());
		p.digit(3);
		p.digit(5);
		p.waitFor("Удалено");
		assertEquals(BOOK, p.pixel(1, 1));
		p = restart(p);
		p.waitFor("Войти");
		assertEquals(BOOK, p.pixel(1, 1));
	}

	// the server's page sends KP style 164 and offers it as 169; it asks permission (169)
	Phone serverStyle(boolean allow) throws Exception {
		// Opens the server page with key 6 and answers the permission question with 1 (allow) or 2
		// (refuse), then waits for the offer to save the style.
		server = new stub.Server(8642);
		server.start();
		Phone p = kpstyles(Phone.fresh());
		p.digit(6);
		p.waitFor("Разрешить");
		p.digit(allow ? 1 : 2);
		p.waitFor("Сохранить стиль");
		return p;
	}

	@Test
	public void aKpStyleSentByTheServerAppliesFromTheNextStart() throws Exception {
		// Only after a restart does pixel (1,1) show the server's colour.
		Phone p = restart(serverStyle(true));
		p.waitFor("Войти");
		assertEquals(SERVER, p.pixel(1, 1));
	}

	@Test
	public void setKpStyleOfContentRefusedPermissionIsForbiddenAndAllowedOtherwise() throws Exception {
		Phone p = serverStyle(false);
		p.digit(1);
		p.waitFor("Запрещено");
		p.digit(2);
		p.waitFor("Главное меню");
		assertEquals(BOOK, p.pixel(1, 1));
		// The first server is stopped before serverStyle starts another on the same port with a
		// fresh phone.
		server.stop();
		p = serverStyle(true);
		p.digit(1);
		p.digit(2);
		p.waitFor("Главное меню");
		assertEquals(SERVER, p.pixel(1, 1));
	}

	@Test
	public void aKeptStyleWinsOverOneTheServerSendsLater() throws Exception {
		server = new stub.Server(8642);
		server.start();
		Phone p = kpstyles(Phone.fresh());
		// Keeping NIGHT with key 3 before the server's style arrives means the restart still shows
		// NIGHT.
		p.digit(3);
		p.digit(6);
		p.waitFor("Разрешить");
		p.digit(1);
		p.waitFor("Сохранить стиль");
		p = restart(p);
		p.waitFor("Войти");
		assertEquals(NIGHT, p.pixel(1, 1));
	}
}
