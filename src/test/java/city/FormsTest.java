/*
 * Tests the SELECT and SET forms of the book's forms page against a stub server, including
 * restarts on the stored RecordStores. set() and select() press a link and then poll up to 5 s, in
 * 100 × 50 ms steps, until a TextBox or a List is current. p.form() hands each command straight to
 * the current screen's own listener, so no real key is pressed for commands. choose() marks a list
 * item before sending the select command, and message() types a text into the message box and
 * waits for it on the page.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// SELECT and SET on the book's page "Формы" (src/main/book/forms.txt)
public class FormsTest {

	private stub.Server server;
	private Phone p;

	@Before
	public void start() throws Exception {
		server = new stub.Server(8642);
		server.start();
		p = Phone.fresh();
		// The same path is taken again after every restart, from the "City" logo through key 1 and
		// Разделы.
		forms();
	}

	@After
	public void stop() {
		server.stop();
	}

	// from the logo through the main menu to the forms page
	private void forms() {
		p.waitFor("City");
		p.digit(1);
		p.part("Формы");
		p.waitFor("Сообщение:");
	}

	private TextBox set(String link) {
		p.link(link);
		for (int i = 0; i < 100 && !(p.current() instanceof TextBox); i++)
			Phone.sleep(50);
		return (TextBox) p.current();
	}

	private List select(String link) {
		p.link(link);
		for (int i = 0; i < 100 && !(p.current() instanceof List); i++)
			Phone.sleep(50);
		return (List) p.current();
	}

	/**
	 * The item has to be marked before the command, because the listener reads the list's
	 * selection.
	 */
	private void choose(int item) throws Exception {
		((List) p.current()).setSelectedIndex(item, true);
		p.form(Main.selectCommand);
	}

	private void message(String text) throws Exception {
		set("Написать сообщение").setString(text);
		p.form(Main.okCommand);
		p.waitFor("Сообщение: " + text);
	}

	@Test
	public void setShowsTheValueOnThePageAndMessageSurvivesARestart() throws Exception {
		TextBox box = set("Написать сообщение");
		// An empty TextBox reads as its title followed by ": " and nothing after it.
		assertEquals("Сообщение: ", p.screen());
		box.setString("Привет всем");
		p.form(Main.okCommand);
		p.waitFor("Сообщение: Привет всем");

		p.app.destroyApp(true);
		p = Phone.restart();
		forms();
		p.waitFor("Сообщение: Привет всем");
		// After the restart the box opens already holding the stored message.
		assertEquals("Привет всем", set("Написать сообщение").getString());
	}

	@Test
	public void selectAddsTheValueChoosesAnItemAndBackReturns() throws Exception {
		p.waitFor("Сообщения (пусто)");
		message("первое");
		select("Сообщения");
		// Only the title shows, because the list stays empty until the add command stores the
		// current message.
		assertEquals("Сообщения", p.screen());
		p.form(Main.addCommand);
		p.form(Main.backCommand);
		message("второе");
		select("Сообщения");
		p.form(Main.addCommand);
		// The newest value is listed first, so item 1 is "первое".
		assertEquals("Сообщения | второе | первое", p.screen());
		choose(1);
		String s = p.waitFor("Сообщение: первое");
		assertTrue(s, s.indexOf("Сообщения (есть сохраненные)") > 0);
	}

	@Test
	public void setRefusesAShortValueKeepsTypeAndLengthCancelsAndRunsItsCommand() throws Exception {
		TextBox box = set("Ввести номер");
		box.setString("1234567");
		p.form(Main.okCommand);
		// Seven digits are refused with a notice, and UID stays unset.
		assertEquals("Номер - не менее 8 цифр", p.screen());
		assertEquals(null, p.app.m_catalog.getString("UID"));
		// Making the box current again stands for dismissing the notice, and the poll waits until
		// the display has switched.
		p.app.m_display.setCurrent(box); // the notice dismissed
		for (int i = 0; i < 100 && p.current() != box; i++)
			Phone.sleep(50);
		p.form(Main.cancelCommand);
		p.waitFor("Цвет:");
		assertEquals(null, p.app.m_catalog.getString("UID"));

		box = set("Возраст");
		assertEquals(TextField.NUMERIC, box.getConstraints());
		// The age box is numeric and holds at most 3 characters.
		assertEquals(3, box.getMaxSize());
		box.setString("42");
		p.form(Main.okCommand);
		p.waitFor("AGE = 42");
		// Confirming runs the field's command, which the stub echoes with the new value.
		assertEquals("ECHO AGE=42", server.lastCommand());
	}

	@Test
	public void serverListRunsTheSelectAndRemoveCommandsAndAPageListSetsItsVariable() throws Exception {
		// The number list's link is absent until the server list has been fetched.
		assertTrue(p.screen().indexOf("Выбрать номер") < 0);
		p.link("Получить номера");
		p.waitFor("Получены: UID");
		p.link("В начало");
		p.part("Формы");
		select("Выбрать номер");
		assertEquals("Номера | 10000001 | 10000002", p.screen());
		choose(1);
		p.waitFor("UID = 10000002");
		p.link("В начало");
		p.part("Формы");
		select("Выбрать номер").setSelectedIndex(0, true);
		p.form(Main.removeCommand);
		p.waitFor("FORGET");
		// Removing the marked item runs the list's remove command, and the stub records the FORGET
		// shown here.
		assertEquals("FORGET UID=10000002", server.lastCommand());
		p.link("В начало");
		p.part("Формы");

		select("Выбрать цвет");
		// The colour list is defined on the page itself, and item 2 sets its variable to синий.
		assertEquals("Цвет | красный | зеленый | синий", p.screen());
		choose(2);
		p.waitFor("Цвет: синий");
	}

	@Test
	public void savedListLosesAnItemIsClearedAndKeepsThatAfterARestart() throws Exception {
		message("первое");
		select("Сообщения");
		p.form(Main.addCommand);
		p.form(Main.backCommand);
		message("второе");
		select("Сообщения");
		p.form(Main.addCommand);
		((List) p.current()).setSelectedIndex(0, true);
		p.form(Main.removeCommand);
		// Item 0 is the newest, "второе", so only "первое" remains.
		assertEquals("Сообщения | первое", p.screen());

		p.app.destroyApp(true);
		p = Phone.restart();
		forms();
		select("Сообщения");
		assertEquals("Сообщения | первое", p.screen());
		p.form(Main.clearCommand);
		// Clear empties the stored list, and back then shows the page's empty text.
		assertEquals("Сообщения", p.screen());
		p.form(Main.backCommand);
		p.waitFor("Сообщения (пусто)");
	}
}
