/*
 * Each test starts the stub server and a fresh phone, clears the static Main.tempString, and opens
 * the book's flags part. open() presses a link key and waits for the text of the page it leads to.
 * The tests check that flags and options are toggled and kept, that conditional lines choose their
 * branch, and that state values are shown. They also cover scripts, key and stylus handlers, moved
 * pictures and a page timer, as well as script errors. Script errors and the version message are
 * read back from Main.tempString.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Flags, options, conditions, values and page scripts: the pages of src/main/book/flags.txt.
public class FlagsTest {

	private stub.Server server;
	private Phone p;

	@Before
	public void start() throws Exception {
		server = new stub.Server(8642);
		server.start();
		p = Phone.fresh();
		// tempString is static and so outlives a test in the same JVM, and clearing it here means
		// an assertion only sees this test's message.
		Main.tempString = null;
		p.waitFor("Войти");
		p.digit(1);
		p.part("Флаги, условия, скрипты");
		p.waitFor("Флаги и опции");
	}

	@After
	public void stop() {
		server.stop();
	}

	// opens link n of the current page and waits for the page titled so
	private String open(int n, String title) {
		p.digit(n);
		return p.waitFor(title);
	}

	private void has(String screen, String[] texts) {
		for (int i = 0; i < texts.length; i++)
			assertTrue(texts[i] + " in: " + screen, screen.indexOf(texts[i]) >= 0);
	}

	@Test
	public void flagAndOptionsToggleOptionsSurviveARestartAndOption24RefreshesTheInbox() throws Exception {
		// Keys 1, 2 and 3 turn on flag 1, the effects option and the automatic refresh.
		open(1, "Флаг 1: Да");
		open(2, "эффектов): Да");
		open(3, "Автообновление: Да");
		p.app.destroyApp(true);
		p = Phone.restart();
		p.waitFor("Войти");
		p.digit(1);
		p.part("Флаги, условия, скрипты");
		// After the restart flag 1 reads Нет again while both options read Да, so only the options
		// were stored.
		has(p.waitFor("Флаги и опции"), new String[] {"Флаг 1: Нет", "эффектов): Да", "Автообновление: Да"});
		p.key(Canvas.KEY_STAR);
		p.waitFor("Новых писем нет");
		// an automatic refresh: a request without a command (the first one after the keys comes in 30..60 s)
		for (int i = 0; i < 700 && server.lastHeader("x-city-appkey") == null; i++)
			Phone.sleep(100);
		// A request with the app-key header but no command is the automatic refresh, not the star
		// key's fetch.
		assertEquals(null, server.lastCommand());
		assertTrue(server.lastHeader("x-city-appkey") != null);
	}

	@Test
	public void conditionsShowTheBranchThatHolds() {
		// The expected word comes from the current hour: 5–11 is утро, 12–17 is день, 18 and above
		// is вечер, and anything else is ночь.
		String hour = new SimpleDateFormat("H").format(new Date());
		int h = Integer.parseInt(hour);
		String time = h >= 5 && h <= 11 ? "утро" : h >= 12 && h <= 17 ? "день" : h >= 18 ? "вечер" : "ночь";
		// On a fresh phone every tested condition is false and the font is the ordinary one.
		has(open(4, "Условия"), new String[] {"F:1 нет; O:3 нет; *FLAG нет", "*COUNTER нет; *MASK нет; X:1 нет",
				"*N нет; #1 нет; шрифт обычный", "REGISTER нет", "SMS да; SMSLONG нет; MESSAGECOUNT нет"});
		open(1, "F:1 да");
		open(2, "*COUNTER да");
		open(3, "*MASK да; X:1 да");
		// #1 is "$N 2 >" once N is set: with N = 1 the comparison is false; the bar of 20% that
		// shows with N keeps the lines after it (its percent is no #if)
		has(open(4, "Условия"), new String[] {"*N да; #1 нет", "REGISTER нет"});
		// Key 4 is pressed twice more on the conditions page before key 5 shows #1 holding and the
		// BIG font.
		for (int i = 0; i < 2; i++)
			open(4, "Условия");
		has(open(5, "Условия"), new String[] {"F:1 да; O:3 нет; *FLAG да", "*N да; #1 да; шрифт BIG"});
		open(6, "шрифт обычный");
		// Two scrolls down bring the line with the time of day into view, and the paint has to
		// reach it before screen() can read it.
		p.game(Canvas.DOWN);
		p.game(Canvas.DOWN);
		has(p.screen(), new String[] {"Время: " + time + "; обмен: нет"});
	}

	@Test
	public void valuesShowTheStateVariablesAndScripts() {
		String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		// A fresh phone has the reader nick, an empty UID and e-mail, zero counters, and no
		// letters in the inbox or in the store.
		has(open(5, "Значения"), new String[] {"Дата: " + date, "Ник: Читатель; UID: ; e-mail: ",
				"Счетчик: 0; маска: 0; флаги: ", "Писем: 0; в хранилище: 0; размер: ", " КБ", "SMS (0): ",
				"Флаг 1: Нет; опция 3: Нет; N: ; N*N=0"});
		open(1, "Счетчик: 7");
		open(2, "маска: 12");
		// The 14 in the brackets is the length of "Привет из City": 6 + 1 + 2 + 1 + 4 characters.
		has(open(3, "SMS (14): Привет из City"), new String[] {"Счетчик: 7; маска: 12"});
	}

	@Test
	public void vsetAndTheVersionCheckRunScriptsWhoseVariablesThePageShows() {
		open(6, "Скрипты");
		open(1, "Скрипты");
		open(1, "N: 2; N*N=4");
		// The check script runs each time the page opens, so going back with LEFT and opening it
		// again raises its count from 1 to 2.
		open(6, "Скрипт проверки выполнен 1 раз");
		p.game(Canvas.LEFT);
		open(6, "Скрипт проверки выполнен 2 раз");
	}

	@Test
	public void onKeyRemapsKeysOnReleaseAndOnStylusRun() {
		open(6, "Скрипты");
		open(2, "Клавиши");
		p.digit(3);
		// Releasing key 3 writes its text while the page itself stays on Клавиши.
		assertTrue(p.waitFor("Отпущена 3").indexOf("Клавиши") >= 0);
		open(1, "Вторая ссылка");
		p.game(Canvas.LEFT);
		p.game(Canvas.LEFT);
		open(3, "Стилус");
		FrameContext page = p.app.m_screen.ctx;
		// Each tap lands 2 px inside the top-left corner that getSmileInfo reports for that smile,
		// as x from field 0 and y from field 1.
		p.tap(page.getSmileInfo(1, 0) + 2, page.getSmileInfo(1, 1) + 2);
		p.waitFor("Смайл 1");
		p.tap(page.getSmileInfo(0, 0) + 2, page.getSmileInfo(0, 1) + 2);
		p.waitFor("Смайл 0");
	}

	@Test
	public void scriptsDrawAndMovePicturesAndDriveAPageTimer() {
		open(6, "Скрипты");
		open(5, "Привет");
		FrameContext page = p.app.m_screen.ctx;
		// Picture 0 starts with field 0 at 10 and field 3 at 60.
		assertEquals(10, page.getPictInfo(0, 0));
		assertEquals(60, page.getPictInfo(0, 3));
		p.digit(6);
		p.digit(6);
		p.digit(4);
		// Keys 6, 6 and 4 move picture 0 to 20 and set picture 1 to 30.
		assertEquals(20, page.getPictInfo(0, 0));
		assertEquals(30, page.getPictInfo(1, 0));
		p.game(Canvas.LEFT);
		open(4, "Прошло 0 с");
		p.waitFor("Прошло 2 с");
		Phone.sleep(3500);
		// The timer is seen at 5 s, and still at 5 s 1.5 s later, so it stops counting there.
		p.waitFor("Прошло 5 с");
		Phone.sleep(1500);
		p.waitFor("Прошло 5 с");
	}

	@Test
	public void aFaultyScriptShowsTheErrorStopsAndLeavesItsTextForTheErrorScreen() {
		open(6, "Скрипты");
		p.digit(8);
		// The text written before the failing word stays on the page.
		has(p.waitFor("Ошибка скрипта"), new String[] {"E: до ошибки"});
		// the error screen (Catalog.getFatal, shown when a page cannot be laid out) shows the text
		p.app.m_display.setCurrent(p.app.m_catalog.getFatal());
		p.waitFor("Неизвестное слово: nosuchword");
	}

	@Test
	public void anOnResultThatIsNoIntIsAnErrorThatStopsTheOnReleaseHandler() {
		open(6, "Скрипты");
		open(2, "Клавиши");
		p.digit(9);
		String s = p.waitFor("Ошибка скрипта");
		// A handler result that is not an integer stops the release handler before it writes
		// "Отпущена 9", and the page stays.
		assertTrue(s, s.indexOf("Отпущена 9") < 0 && s.indexOf("Клавиши") >= 0);
		assertEquals("ON-функция должна возвращать целое или пусто", Main.tempString);
	}

	@Test
	public void aVersionCheckWithoutItsScriptBitAsksForANewVersionAndOpensThePage() {
		open(6, "Скрипты");
		// Key 7 opens the page with its count left blank, and the version message lands in
		// tempString.
		open(7, "Скрипт проверки выполнен раз");
		assertEquals("Необходима смена версии КП", Main.tempString);
	}
}
