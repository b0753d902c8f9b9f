/*
 * Tests drive a freshly started City through its exchange page with digit keys, against a stub
 * server on port 8642. They check what the server receives, through its last command and its last
 * request headers, and what the phone's screen shows. The server is started before each test and
 * stopped after it, and a test may stop it early to make a connection fail. exchange() starts a
 * phone on clean RecordStores and enters the book from the logo. go() reaches the exchange page
 * from the main menu, then presses each key and waits for the text that should follow it.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The exchange with the content server (the pages of src/main/book/exchange.txt), driven by keys.
public class ExchangeTest {
	/**
	 * Inbox key that the tests queue messages under with server.mail, so that the phone's later
	 * fetches receive them.
	 */
	private static final String KEY = "city_1";
	private stub.Server server;
	private boolean up;

	@Before
	public void start() throws Exception {
		server = new stub.Server(8642);
		server.start();
		up = true;
	}

	@After
	public void stop() {
		if (up)
			server.stop();
		up = false;
	}

	// the menu's "Главное меню", the exchange page, then the keys, each waiting for its text
	private static void go(Phone p, Object... steps) {
		// The root command goes straight to the current form's listener and brings back the main
		// menu, from which part() walks through Разделы.
		p.form(Main.root0Command);
		p.part("Обмен с сервером");
		p.waitFor("Отправить медленно");
		// The steps alternate an Integer key and the String the screen must then show, and each
		// waitFor allows up to 5 s.
		for (int i = 0; i < steps.length; i += 2) {
			p.digit((Integer) steps[i]);
			p.waitFor((String) steps[i + 1]);
		}
	}

	private static Phone exchange(Object... steps) {
		Phone p = Phone.fresh();
		p.waitFor("Войти");
		p.digit(1);
		go(p, steps);
		return p;
	}

	@Test
	public void submitPostsThePageVariablesAndShowsTheAnswerWithItsVariablesAndLists() {
		// Key 1 submits the page, and the command asserted next shows its variables with CITY
		// quoted because its value holds a space.
		Phone p = exchange(1, "Ответ сервера");
		assertEquals("ECHO UID=10000042 X=1 CITY='Нижний Новгород'", server.lastCommand());
		String s = p.waitFor("CITY = Нижний Новгород");
		assertTrue(s, s.indexOf("В списке номеров: 10000042") > 0);
	}

	@Test
	public void receivingFrameShowsTheProgressAndBothAbortsReturnToThePage() {
		Phone p = exchange(2, "Прервать");
		// Polls up to 40 × 50 ms = 2 s for a percentage line, because the progress frame only
		// appears once the receiving starts.
		for (int i = 0; i < 40 && !p.screen().matches(".*Прием \\d+% .*"); i++)
			Phone.sleep(50);
		assertTrue(p.screen(), p.screen().matches(".*Прием \\d+% .*"));
		p.digit(1);
		p.waitFor("Отправить медленно");
		// Key 3 starts a second receive whose frame offers its own abort on key 1, so both abort
		// paths are covered.
		p.digit(3);
		p.waitFor("(1-прервать)");
		p.digit(1);
		// The 3.5 s pause lets the aborted exchange wind down, so that getExchange() can be
		// asserted null afterwards.
		Phone.sleep(3500);
		assertTrue(p.screen(), p.screen().startsWith("Обмен с сервером"));
		assertNull(p.app.getExchange());
	}

	@Test
	public void inboxQueuesTheMessagesAndOpensThemOneByOne() throws Exception {
		server.mail(KEY, "Первое");
		server.mail(KEY, "Второе");
		Phone p = exchange(1, "Входящих: 2", 1, "Главное меню");
		// Key 6 opens the inbox with both queued letters, key 2 opens the first, and star moves on
		// to the next.
		go(p, 6, "Писем: 2", 2, "Первое");
		p.key(Canvas.KEY_STAR);
		p.waitFor("Второе");
		go(p, 5, "Нет изменений");
		// Checks the x-city-deliver header that the phone sent with the key-5 refresh after both
		// letters were opened.
		assertEquals("2:1", server.lastHeader("x-city-deliver"));
		go(p, 6, "Писем: 1", 3, "Главное меню");
		go(p, 6, "Писем: 0");
	}

	@Test
	public void headerSetsThePageVariablesAndNotModifiedSaysSo() {
		Phone p = exchange(4, "Заголовок: A=1 B=2");
		p.digit(5);
		p.waitFor("Нет изменений");
	}

	// the one test that waits for Auto: it looks every 30 s for 30 s of idle, so the refresh comes 30 or 60 s
	// after City resumes (which starts Auto afresh)
	@Test
	public void automaticRefreshFetchesTheInboxOfAnIdleCityPage() throws Exception {
		Phone p = exchange(6, "Заказать 2 письма", 4, "автообновление: Да", 2, "Новых писем нет");
		server.mail(KEY, "Пришло само");
		p.app.pauseApp();
		p.app.startApp();
		// Polls up to 65 s, longer than the 60 s worst case, and the waitFor that follows adds
		// another 5 s.
		for (int i = 0; i < 65 && p.screen().indexOf("Пришло само") < 0; i++)
			Phone.sleep(1000);
		p.waitFor("Пришло само");
		// The automatic fetch sends no command, so the stub records none.
		assertNull(server.lastCommand());
	}

	@Test
	public void lookupKeepsItsModuleUntilEMODULEAndTagsOpenTheirFrames() {
		Phone p = exchange(7, "Забыть модули", 3, "UID: 10000042", 1, "Забыть модули", 4, "FORUM: 7", 1, "Забыть модули",
				1, "Команда: SPRAVKA");
		assertEquals("SPRAVKA", server.lastCommand());
		stop();
		// With the server down, the lookup still shows SPRAVKA from the module it kept.
		go(p, 7, "Забыть модули", 1, "Команда: SPRAVKA");
		// After key 2 clears the modules, the same lookup has to reach the server and fails with a
		// ConnectException.
		go(p, 7, "Забыть модули", 2, "Очищено", 1, "Ошибка: java.net.ConnectException");
	}

	@Test
	public void registrationIsStoredSentAndForgotten() {
		Phone p = exchange(8, "Вы не зарегистрированы, Читатель");
		p.digit(1);
		String s = p.waitFor("Имя: Гость");
		assertNull(server.lastHeader("x-city-register-info"));
		// The number and the password are read back from the screen with regexes, so that they can
		// be typed in again after the restart.
		String uid = s.replaceAll(".*Номер: (\\d+).*", "$1");
		String password = s.replaceAll(".*Пароль: (\\d+).*", "$1");
		// The phone is restarted on the same stores, so the registration must come back from
		// storage and show the kept number.
		p.app.destroyApp(true);
		p = Phone.restart();
		p.waitFor("Войти");
		p.digit(1);
		go(p, 8, "номер " + uid, 5, "Главное меню");
		go(p, 8, "Вы не зарегистрированы", 2, "Ваш номер: ");
		((TextBox) p.current()).setString(uid);
		p.form(Main.okCommand);
		p.waitFor("Номер: " + uid);
		p.digit(3);
		p.waitFor("Ваш пароль: ");
		((TextBox) p.current()).setString(password);
		p.form(Main.okCommand);
		p.waitFor("Пароль: " + password);
		p.digit(4);
		p.waitFor("Имя: Гость");
		// The register header carries the number followed directly by the password.
		assertEquals(uid + password, server.lastHeader("x-city-register-info"));
		go(p, 8, "Вы: Гость");
	}

	@Test
	public void writetopSendsThePageCounter() {
		// Each key 1 adds a point, so WRITETOP is sent with the counter at 2.
		Phone p = exchange(0, "Еще очко", 1, "Очки: 1", 1, "Очки: 2", 2, "Команда: WRITETOP");
		assertEquals("WRITETOP 2", server.lastCommand());
	}

	@Test
	public void untrustedAnswerAsksFirstAndPALLTrustsItsIdUntilEPROTECT() {
		Phone p = exchange(9, "Страница без доверия", 1, "Страница \"Проверка\" (localhost) просит разрешения", 1, "Команда: ECHO");
		assertEquals("ECHO PINFO", server.lastCommand());
		// After the prompt, key 3 refuses, key 2 allows once, and key 4 trusts the page's id, so
		// the next visit asks nothing.
		go(p, 9, "Страница без доверия", 1, "просит разрешения", 3, "Сделать витриной", 1, "Запрещено");
		go(p, 9, "Страница без доверия", 1, "просит разрешения", 2, "Сделать витриной", 1, "OK, свободно");
		go(p, 9, "Страница без доверия", 1, "просит разрешения", 4, "Сделать витриной");
		go(p, 9, "Страница без доверия", 1, "Сделать витриной");
		// Key 2 removes the stored permissions, so the prompt comes back.
		go(p, 9, "Страница без доверия", 2, "Разрешения удалены", 1, "просит разрешения");
	}

	@Test
	public void failedConnectionLeavesItsErrorInEEAndTheNextExchangeClearsIt() throws Exception {
		stop();
		Phone p = exchange(1, "Ошибка: java.net.ConnectException");
		// The server comes back before key 5 runs the next exchange, which must clear the earlier
		// error text.
		start();
		p.digit(5);
		String s = p.waitFor("Нет изменений");
		assertTrue(s, s.indexOf("Ошибка") < 0);
	}
}
