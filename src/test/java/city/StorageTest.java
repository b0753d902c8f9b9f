/*
 * Tests the store, vitrina and erase commands on the book's storage pages, with a server on port
 * 8642 around every test. start() opens the storage page and stop() ends the server. go presses a
 * digit and waits for text, storage() jumps back to the storage page through root0, and restart()
 * starts City again on the same RecordStores and returns to that page. type waits for a TextBox,
 * fills it and presses OK, and store runs the whole path of keeping the server page under a typed
 * name.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The store (frame 9, frame 30), the vitrina and the erase commands, on the book's
// [storage] pages: 1 server page (STORE, L:0STORE, SETVITRINA), 2 untrusted page, 3 STORE, 4 HRAN,
// with a vitrina 5 VIT 6 ERASEVIT, then "Стирание": 1 KPERASE 2 EDATA 3 EMODULE 4 EPROTECT
// 5 KPERASELIST 6 module L:0mod!ECHO 7 attachment page.
public class StorageTest {

	private stub.Server server;
	private Phone p;

	@Before
	public void start() throws Exception {
		server = new stub.Server(8642);
		server.start();
		p = Phone.fresh();
		p.waitFor("City");
		go(1, "Главное меню");
		p.part("Хранение и витрина");
		p.waitFor("Страница сервера");
	}

	@After
	public void stop() {
		server.stop();
	}

	private String go(int key, String text) {
		p.digit(key);
		return p.waitFor(text);
	}

	private String storage() {
		p.app.root0();
		p.part("Хранение и витрина");
		return p.waitFor("Страница сервера");
	}

	// City started again on its RecordStores, on the storage page
	private void restart() {
		p.app.destroyApp(true);
		p = Phone.restart();
		p.waitFor("Войти");
		go(1, "Главное меню");
		p.part("Хранение и витрина");
		p.waitFor("Страница сервера");
	}

	// types into the SET form the key opened and presses OK
	private void type(int key, String text) throws Exception {
		p.digit(key);
		// Waits up to 100 steps of 50 ms for the form; if none appears, the cast below fails the
		// test.
		for (int i = 0; i < 100 && !(p.current() instanceof TextBox); i++)
			Phone.sleep(50);
		((TextBox) p.current()).setString(text);
		p.form(Main.okCommand);
	}

	private void store(int key, String name) throws Exception {
		go(1, "Сделать витриной");
		go(key, "Ввести имя");
		type(1, name);
		// The store succeeded once the message with the free space shows.
		p.waitFor("OK, свободно: ");
	}

	@Test
	public void storeKeepsAServerPageUnderATypedNameToOpenOrDeleteLater() throws Exception {
		store(1, "Мой магазин");
		// The restart between storing and listing shows the page was written to the RecordStores,
		// not only held in memory.
		restart();
		go(4, "Сохранено: 1");
		go(1, "Хранилище | Мой магазин");
		p.form(Main.selectCommand);
		p.waitFor("Магазин 1 Сохранить");
		p.app.root0();
		go(2, "Сохранено: 1");
		go(1, "| Мой магазин");
		p.form(Main.removeCommand);
		p.waitFor("Сохраненного нет");
	}

	@Test
	public void aStarSubmitAfterAStoreStillSendsThePagesVariables() throws Exception {
		store(1, "Мой магазин");
		p.app.root0();
		go(4, "Ответ сервера");
		// The star submit still sends page variable X, the typed store name and CITY.
		assertEquals("ECHO X=1 STORE='Мой магазин' CITY='Нижний Новгород'", server.lastCommand());
	}

	@Test
	public void storeRefusesTheCatalogReplacesASameNameAndErasesAll() throws Exception {
		// The catalog page is refused with a message shown over the page, once from key 3 and once
		// from L:0STORE run directly.
		assertTrue(go(3, "Нельзя!").indexOf("Страница сервера") >= 0);
		p.app.m_screen.notify(null, 0, 0);
		p.app.elabCommand("L:0STORE", p.app.m_screen.ctx, false);
		assertTrue(p.waitFor("Нельзя!").indexOf("Страница сервера") >= 0);

		store(2, "А");
		storage();
		// Storing again under the same name "А" replaces it, so the count stays 1; storing "Б"
		// makes it 2 before the erase entry clears all.
		go(1, "Сделать витриной");
		go(1, "Имя: А");
		go(2, "OK, свободно: ");
		go(3, "Сохранено: 1");
		storage();
		store(1, "Б");
		go(3, "Сохранено: 2");
		go(2, "Очищено");
		p.waitFor("Сохраненного нет");
	}

	@Test
	public void vitrinaIsKeptShownAndErasedOnlyForTrustedContent() throws Exception {
		go(1, "Сделать витриной");
		go(3, "OK, свободно: ");
		storage();
		go(5, "Сделать витриной");
		storage();
		String s = go(6, "Удалено");
		assertFalse(s, s.indexOf("Витрина") >= 0);

		// Once the untrusted page is refused permission, making it a vitrina is forbidden, and the
		// restart must still start.
		go(2, "Запретить");
		go(2, "Чужая 1 Сделать витриной");
		go(1, "Запрещено");
		restart();
	}

	@Test
	public void eraseCommandsClearWhatTheyName() throws Exception {
		go(5, "Стереть все");
		go(7, "Вложить");
		type(1, "фото.jpg");
		p.waitFor("Убрать вложение");
		go(2, "Вложения");
		p.form(Main.addCommand);
		p.waitFor("| фото.jpg");
		p.form(Main.backCommand);
		String s = go(3, "Вложение:  1 Вложить");
		assertFalse(s, s.indexOf("фото") >= 0 || s.indexOf("Убрать") >= 0);
		go(3, "Стереть все");
		go(5, "Главное меню");
		restart();
		go(5, "Стереть все");
		go(7, "Вложить");
		assertEquals("Вложения", go(2, "Вложения"));
		p.form(Main.backCommand);
		go(3, "Стереть все");
		go(2, "Данные удалены");
		go(3, "Очищено");
		go(4, "Разрешения удалены");
		go(1, "Главное меню");
	}

	@Test
	public void kperaseErasesAllButTheRegistration() throws Exception {
		p.app.elabCommand("REGISTER", p.app.m_screen.ctx, false);
		p.waitFor("Гость1");
		storage();
		store(1, "А");
		storage();
		go(1, "Сделать витриной");
		go(3, "OK, свободно: ");
		storage();
		go(2, "Запретить");
		go(3, "Чужая 1 Сделать витриной");
		storage();
		go(7, "Стереть все");
		go(1, "Главное меню");
		// After KPERASE only the FONT and INFO record stores remain, and after the restart the
		// registration nick is still set.
		String[] rs = RecordStore.listRecordStores();
		Arrays.sort(rs);
		assertEquals("[FONT, INFO]", Arrays.toString(rs));
		p.part("Хранение и витрина");
		String s = p.waitFor("Страница сервера");
		assertFalse(s, s.indexOf("Витрина") >= 0);
		go(4, "Сохраненного нет");

		restart();
		assertEquals("Гость1", p.app.m_sNick);
		// The untrusted page asks for permission again because permissions were erased.
		go(2, "Запретить");
	}

	@Test
	public void modulesDataAndPermissionsStayUntilTheirEraseCommand() throws Exception {
		go(2, "Запретить");
		go(3, "Чужая 1 Сделать витриной");
		storage();
		go(2, "Чужая 1 Сделать витриной");
		storage();
		go(5, "Стереть все");
		go(6, "ECHO");
		assertEquals("ECHO", server.lastCommand());
		// A V_1 record store made by hand must be gone after the data erase.
		RecordStore.openRecordStore("V_1", true).closeRecordStore();
		storage();
		go(2, "Чужая 1");
		storage();
		go(5, "Стереть все");
		go(2, "Данные удалены");
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("V_1"));
		// After the data erase, key 6 sends a command starting with PAGE instead of ECHO.
		go(6, "ECHO");
		assertTrue(server.lastCommand(), server.lastCommand().startsWith("PAGE"));

		storage();
		go(5, "Стереть все");
		go(3, "Очищено");
		go(4, "Разрешения удалены");
		restart();
		go(5, "Стереть все");
		go(6, "ECHO");
		// After the module and permission erases and a restart, key 6 sends ECHO again and the
		// untrusted page asks for permission anew.
		assertEquals("ECHO", server.lastCommand());
		storage();
		go(2, "Запретить");
	}
}
