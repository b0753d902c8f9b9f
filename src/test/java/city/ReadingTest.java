/*
 * Drives the reading-and-moving page of the test book through a Phone harness. Each step presses
 * digits, game keys or commands, or taps, then waits for screen text. Every test starts from
 * reading(), which begins a clean phone, enters through the logo page and opens the reading part
 * of the main menu. tapLink taps a link by finding its cell in the current frame context, and clip
 * paints the screen into a recording Text surface to catch the first clip rectangle. Many steps
 * depend on the page state the previous step left, so their order matters.
 */
package city;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Reading and moving: links, cursor, scrolling, history, help and store menu, text size, lock, exit.
public class ReadingTest {

	// City on the page Чтение of a clean phone
	private static Phone reading() {
		Phone p = Phone.fresh();
		p.waitFor("Войти");
		p.digit(1);
		p.waitFor("Главное меню");
		p.part("Чтение и переходы");
		p.waitFor("Длинная страница");
		return p;
	}

	private static void tapLink(Phone p, int key) {
		// The tap lands at x 20 and at the cell's middle in page coordinates minus scrollY, which
		// gives screen coordinates; for example, a cell spanning 300..320 with scrollY 250 is
		// tapped at y 60. The test fails when no cell carries the key.
		Cell[] cells = p.app.m_screen.ctx._9;
		for (int i = 0; i < cells.length; i++)
			if (cells[i].m_iKey == key) {
				p.tap(20, (cells[i].top + cells[i].bottom) / 2 - p.app.m_screen.scrollY);
				return;
			}
		fail("no link " + key);
	}

	// the first clip rectangle a paint of the screen sets: x, width
	private static int[] clip(Phone p) {
		// r[1] stays 0 until a clip with a nonzero width is recorded, so later clipRect calls are
		// ignored; {0, 0} means no such clip was set.
		final int[] r = new int[2];
		p.app.m_screen.paint(new Phone.Text(p.app.m_screen.getWidth(), 999) {
			public void clipRect(int x, int y, int w, int h) {
				if (r[1] == 0) { r[0] = x; r[1] = w; }
			}
		});
		return r;
	}

	@Test
	public void digitCursorTapAndSelectOpenLinks() {
		Phone p = reading();
		p.digit(0); // 9 links: no tenth
		p.digit(1);
		p.waitFor("Строка 1.");
		p.digit(0);
		p.waitFor("Счетчик: 10");
		p.game(Canvas.LEFT); // the counter page kept no history: back to Чтение
		p.waitFor("Маска");
		p.game(Canvas.DOWN);
		p.game(Canvas.FIRE);
		p.waitFor("Эффект");
		p.game(Canvas.LEFT);
		p.digit(6);
		// Select is offered only after key 1 on the settings page switches it to yes.
		assertFalse(p.commands(), p.commands().contains("Выбрать"));
		p.digit(1);
		p.waitFor("Выбрать: Да");
		p.game(Canvas.DOWN);
		p.game(Canvas.DOWN);
		p.choose("Выбрать");
		p.waitFor("Маска");
		// A tap on link 4 gives the same mask 1 that key 4 gives in
		// decoratedLinksSetCounterAndMask.
		tapLink(p, 4);
		p.waitFor("Маска: 1");
	}

	@Test
	public void decoratedLinksSetCounterAndMask() {
		Phone p = reading();
		// Each wait checks one key: the mask goes 0, 1 (key 4), 3 (key 1), 2 (key 3), 0 (key 2);
		// after keys 4 and 3 the counter reads 1, key 1 makes it 2, key 4 makes it 1 and key 2
		// makes it 0.
		p.digit(4);
		p.waitFor("Маска: 1");
		p.digit(1);
		p.waitFor("Маска: 3");
		p.digit(3);
		p.waitFor("Маска: 2");
		p.digit(2);
		p.waitFor("Маска: 0");
		p.digit(4);
		p.digit(3);
		p.waitFor("Счетчик: 1");
		p.digit(1);
		p.waitFor("Счетчик: 2");
		p.digit(4);
		p.waitFor("Счетчик: 1");
		p.digit(2);
		p.waitFor("Счетчик: 0");
	}

	@Test
	public void effectUncoversFromTheLeftAndBackFromTheRightAndTimerOpensItsItem() {
		Phone p = reading();
		p.digit(2);
		p.waitFor("Эффект");
		// Just after the effect page opens, the first clip starts at x 0 and is narrower than the
		// screen; after LEFT it ends at the right edge with x above 0.
		int[] c = clip(p);
		assertTrue(c[0] == 0 && c[1] > 0 && c[1] < p.app.m_screen.getWidth());
		p.game(Canvas.LEFT);
		c = clip(p);
		assertTrue(c[0] > 0 && c[0] + c[1] == p.app.m_screen.getWidth());
		p.waitFor("Маска");
		// No key is pressed after the timer page opens, so counter 3 shows its timed item ran on
		// its own.
		p.digit(3);
		p.waitFor("Таймер");
		p.waitFor("Счетчик: 3");
	}

	@Test
	public void scrollingStepsSpeedsUpFollowsTapsAndTakesTheCursor() {
		Phone p = reading();
		p.digit(1);
		p.waitFor("Строка 1.");
		CityCanvas s = p.app.m_screen;
		// One press moves scrollY from y1 to y2; the assert needs the last repeat with its release
		// (scrollY - y3) to move further than that single press (y2 - y1).
		int down = s.getKeyCode(Canvas.DOWN), w = s.getWidth(), h = s.getHeight();
		p.game(Canvas.DOWN);
		int y1 = s.scrollY;
		s.keyPressed(down);
		int y2 = s.scrollY;
		s.keyRepeated(down);
		s.keyRepeated(down);
		int y3 = s.scrollY;
		s.keyRepeated(down);
		s.keyReleased(down);
		assertTrue(y1 + " " + y2 + " " + y3 + " " + s.scrollY, y1 > 0 && s.scrollY - y3 > y2 - y1);
		p.game(Canvas.FIRE); // link 1 scrolled away: the cursor is on link 2
		p.waitFor("Счетчик: 2");
		p.game(Canvas.LEFT);
		p.digit(1);
		p.waitFor("Строка 1.");
		// Taps near the bottom-right corner scroll further down with each tap; two taps near the
		// top-right corner bring scrollY back below the saved value.
		p.tap(w - 2, h - 2);
		y1 = s.scrollY;
		p.tap(w - 2, h - 2);
		assertTrue(y1 > 0 && s.scrollY > y1);
		y1 = s.scrollY;
		p.tap(w - 2, 2);
		p.tap(w - 2, 2);
		assertTrue(s.scrollY < y1);
	}

	@Test
	public void backForwardHomeRootAndMainMenu() {
		Phone p = reading();
		p.digit(1);
		p.waitFor("Строка 1.");
		p.game(Canvas.LEFT);
		p.waitFor("Маска");
		p.game(Canvas.RIGHT);
		p.waitFor("Строка 1.");
		p.game(Canvas.RIGHT); // nothing to redo: a step of 100 lines (a screen) down
		assertTrue(p.app.m_screen.scrollY > p.app.m_screen.getHeight() / 2);
		p.choose("<");
		p.waitFor("Маска");
		tapLink(p, 1); // after a tap the commands * # Назад > show
		p.waitFor("Строка 1.");
		p.choose("Назад");
		p.waitFor("Маска");
		p.choose(">");
		p.waitFor("Строка 1.");
		// Star opens the mail frame, which with an empty queue shows the no-new-mail text and
		// offers the main menu command.
		p.key(Canvas.KEY_STAR);
		p.waitFor("Новых писем нет");
		p.choose("Главное меню");
		p.waitFor("Спросить сервер");
		p.part("Чтение и переходы");
		p.digit(3);
		p.waitFor("Таймер");
		p.key(Canvas.KEY_POUND); // stops the timer
		// The timer page is still shown after 3.5 s with the timer stopped, so its item did not
		// open; the second pound then leaves the page.
		Phone.sleep(3500);
		p.waitFor("Таймер");
		p.key(Canvas.KEY_POUND);
		p.waitFor("Спросить сервер");
		p.part("Чтение и переходы");
		p.digit(8); // TOP
		p.waitFor("Спросить сервер");
	}

	@Test
	public void starShowsWaitingMailAndPoundTheLastServerRootPage() throws Exception {
		// The server on port 8642 must run before the exchange; the finally block stops it even
		// when a wait fails.
		stub.Server server = new stub.Server(8642);
		server.start();
		try {
			Phone p = reading();
			// Mail is queued on the server under city_1 before key 7 starts the exchange that
			// fetches it.
			server.mail("city_1", "Привет от сервера");
			p.digit(7); // an exchange brings the mail
			p.waitFor("Писем в очереди");
			p.key(Canvas.KEY_STAR);
			p.waitFor("Привет от сервера");
			p.choose("Главное меню");
			p.digit(4);
			p.waitFor("Ответ сервера");
			p.choose("Help"); // the server page has no help frame: the catalog's
			p.waitFor("Помощь");
			// Pound leaves help for the server page shown last, not for the catalog root.
			p.key(Canvas.KEY_POUND);
			p.waitFor("Ответ сервера");
		} finally {
			server.stop();
		}
	}

	@Test
	public void helpAndStoreOpenTheirFramesAndHelpIsNotOfferedOnItself() {
		Phone p = reading();
		p.choose("Help");
		p.waitFor("Помощь");
		assertFalse(p.commands(), p.commands().contains("Help"));
		p.choose("Хранилище");
		p.waitFor("Сохраненного нет");
	}

	@Test
	public void textSizeChangesAtOnceAndAfterARestart() {
		Phone p = reading();
		p.digit(5);
		p.waitFor("обычный");
		p.digit(1);
		p.waitFor("мелкий");
		// The small size is checked at once on the settings' default font, not only on the screen
		// text.
		assertEquals(Font.SIZE_SMALL, p.app.m_settings.getDefaultFont().getSize());
		p.digit(3);
		p.waitFor("крупный");
		// Phone.restart starts City again on the same stores, so the large size must have been
		// saved, not just applied.
		p.app.destroyApp(true);
		p = Phone.restart();
		p.waitFor("Войти");
		assertEquals(Font.SIZE_LARGE, p.app.m_settings.getDefaultFont().getSize());
	}

	@Test
	public void lockIgnoresKeysAndPointerUntilUnlocked() {
		Phone p = reading();
		p.digit(6);
		assertFalse(p.commands(), p.commands().contains("Блк.клавиш"));
		p.digit(2);
		p.waitFor("Блокировка клавиш: Да");
		p.choose("Блк.клавиш");
		// The whole command string is compared, trailing space included, so the lock screen offers
		// exactly these two commands.
		assertEquals("Разблокировать Выход ", p.commands());
		// Both digit 3 and a tap on link 3 must be ignored, so after 300 ms the lock page text is
		// still shown.
		p.digit(3);
		tapLink(p, 3);
		Phone.sleep(300);
		assertTrue(p.screen().contains("Блокировка клавиш: Да"));
		p.choose("Разблокировать");
		p.digit(3);
		p.waitFor("Маска");
	}

	@Test
	public void exitEndsCityAndTheErrorScreenRepeatsOrExits() {
		Phone p = reading();
		p.digit(9); // a picture the book has not: the error screen
		p.waitFor("Ошибка в приложении");
		// Repeat returns to the page with the server entry, so the reading part is opened again
		// from there.
		p.choose("Повтор");
		p.waitFor("Спросить сервер");
		p.part("Чтение и переходы");
		p.digit(9);
		p.waitFor("Ошибка в приложении");
		p.choose("Выход");
		// After exit the emulator's current MIDlet is no longer this app; this is checked for the
		// error screen and for the normal exit command.
		assertNotSame(p.app, MIDletBridge.getCurrentMIDlet());
		p = reading();
		p.choose("Выход");
		assertNotSame(p.app, MIDletBridge.getCurrentMIDlet());
	}
}
