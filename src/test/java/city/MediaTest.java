/*
 * Tests the book's SMS, URL and sound pages on a fresh phone. media() and audio() walk to those
 * pages. A sent SMS is checked through the last line of the file named by the city.sms.file
 * property, and a URL handed to the device through a MicroEmulator log appender. Reflection
 * reaches the private players, so that listeners can be attached and play events observed.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

// SMS, URL, sound and video of the book's [media], [audio] and [music] pages.
public class MediaTest {

	// the [media] page: 1 number, 2 text, 3 send, 4 to 4505, 5 "Привет" to 1234, 6 Latin, 7 URL, 8 open, 9 sound
	private static Phone media() {
		Phone p = Phone.fresh();
		p.waitFor("Войти");
		p.digit(1);
		p.part("SMS, URL и звук");
		p.waitFor("Отправить");
		return p;
	}

	// the [audio] page: 1 play (stop while playing), 2 repeat, 3 video, 4 music
	private static Phone audio() {
		Phone p = media();
		p.digit(9);
		p.waitFor("Повтор");
		return p;
	}

	private static String lastSms() throws Exception {
		// The whole file is read as UTF-8 and its last line returned, so an empty file makes
		// get(-1) throw.
		List<String> l = Files.readAllLines(new File(System.getProperty("city.sms.file")).toPath(), StandardCharsets.UTF_8);
		return l.get(l.size() - 1);
	}

	private static void ok(Phone p, String text) {
		// Polls up to 2 s for the text box and sends OK through the emulator's display access, as
		// a device key would, then allows 100 ms.
		for (int i = 0; i < 40 && !(p.current() instanceof TextBox); i++)
			Phone.sleep(50);
		TextBox box = (TextBox) p.current();
		box.setString(text);
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Main.okCommand, box);
		Phone.sleep(100);
	}

	@Test
	public void smsLinkSendsItsMessageThroughTheSmsCentre() throws Exception {
		Phone p = media();
		p.digit(5);
		p.waitFor("SMS отправлено");
		assertEquals("sms://1234: Привет из City", lastSms());
		// the number alone: the page's message goes to it
		p.app.elabCommand("SMS 4321", p.app.m_screen.ctx, false);
		Phone.sleep(300);
		assertEquals("sms://4321: Привет из City", lastSms());
	}

	@Test
	public void serviceNumbersGetThePrefixWhenItFitsAndEncodedTextGoesInLatin() throws Exception {
		Phone p = media();
		p.digit(5);
		p.waitFor("SMS отправлено");
		p.digit(4);
		p.waitFor("SMS отправлено");
		// A service number gets the "CITY " prefix before the message.
		assertEquals("sms://4505: CITY Привет из City", lastSms());
		p.digit(6);
		p.waitFor("Латиницей: Да");
		p.digit(4);
		p.waitFor("SMS отправлено");
		// With the Latin option on, the same message goes out transliterated.
		assertEquals("sms://4505: CITY Privet iz City", lastSms());
		// A 160-character text leaves no room for the prefix, so it is sent as it is.
		String full = "";
		for (int i = 0; i < 16; i++)
			full += "0123456789";
		p.app.elabCommand("SMS 4505 " + full, p.app.m_screen.ctx, false);
		Phone.sleep(300);
		assertEquals("sms://4505: " + full, lastSms());
	}

	@Test
	public void smsWithoutANumberOrToAnEmptyNumberSaysSo() throws Exception {
		Phone p = media();
		p.digit(3);
		p.waitFor("Нет номера");
		p.digit(1);
		// Key 1 asks for the number, which is confirmed empty.
		ok(p, "");
		File file = new File(System.getProperty("city.sms.file"));
		long size = file.length();
		p.digit(3);
		p.waitFor("SMS ошибка");
		// A send to the empty number fails and writes nothing, so the file keeps its size.
		assertEquals(size, file.length());
	}

	@Test
	public void aurlHandsThePagesUrlToThePhoneAndSaysWhenThereIsNone() throws Exception {
		final Vector asked = new Vector();
		LoggerAppender log = new LoggerAppender() {
			public void append(LoggingEvent e) {
				asked.addElement(e.getMessage());
			}
		};
		// The appender collects every log message and is removed in finally, so other tests do not
		// feed it.
		Logger.addAppender(log);
		try {
			Phone p = media();
			p.digit(8);
			p.waitFor("Нет URL");
			p.digit(7);
			for (int i = 0; i < 40 && !(p.current() instanceof TextBox); i++)
				Phone.sleep(50);
			assertEquals("Адрес: ", p.screen());
			ok(p, "http://localhost:8642/city/site");
			p.digit(8);
			// The emulator logs the URL it was asked to open, and this exact message is what the
			// loop waits for.
			String url = "Message: info: MIDlet requests that the device handle the following URL: http://localhost:8642/city/site";
			for (int i = 0; i < 40 && !asked.contains(url); i++)
				Phone.sleep(50);
			assertTrue(asked.toString(), asked.contains(url));
			// Handing the URL over leaves the page on screen.
			assertTrue(p.current() instanceof CityCanvas);
		} finally {
			Logger.removeAppender(log);
		}
	}

	@Test
	public void playShowsTimeDurationAndLevelAndReturnsToThePageAtItsEnd() {
		Phone p = audio();
		p.digit(1);
		// The tone shows 0:00 of 0:00 at volume 10, then the page returns to Играть.
		p.waitFor("Играет 0:00 из 0:00, громкость 10");
		p.waitFor("Играть");
	}

	@Test
	public void aStopWhileThePlayerIsMadeKeepsItSilent() throws Exception {
		Phone p = audio();
		java.lang.reflect.Field f = Main.class.getDeclaredField("m_player");
		f.setAccessible(true);
		// Only a press is sent, and the poll of up to 5000 × 1 ms grabs m_player as soon as it
		// appears, so that PLAYSTOP arrives while the player is still being made.
		p.app.m_screen.keyPressed(Canvas.KEY_NUM1);
		Object w = null;
		for (int i = 0; i < 5000 && w == null; i++, Thread.sleep(1))
			w = f.get(p.app);
		p.app.elabCommand("PLAYSTOP", p.app.m_screen.ctx, false);
		f = AVPlayer.class.getDeclaredField("player");
		f.setAccessible(true);
		Player player = null;
		// The AVPlayer's own Player is fetched the same way, so a listener can see whether it ever
		// plays.
		for (int i = 0; i < 500 && player == null; i++, Thread.sleep(1))
			player = (Player) f.get(w);
		final Vector events = new Vector();
		player.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player pl, String event, Object data) {
				events.addElement(event);
			}
		});
		Phone.sleep(1000); // the tone lasts half a second
		// No event in 1 s, longer than the tone, means it never started.
		assertEquals("[]", events.toString());
	}

	@Test
	public void repeatKeptInAudioRestartsAtTheEndUntilStopped() {
		Phone p = audio();
		p.digit(2);
		p.waitFor("Повтор: Да");
		p.digit(1);
		p.waitFor("Стоп");
		// After 1.5 s, past the half-second tone, Стоп still shows because repeat restarted it.
		Phone.sleep(1500);
		p.waitFor("Стоп");
		p.digit(1);
		p.waitFor("Играть");
		p.app.destroyApp(true);
		p = Phone.restart();
		p.waitFor("Войти");
		p.digit(1);
		p.part("SMS, URL и звук");
		p.waitFor("Отправить");
		p.digit(9);
		// The repeat setting comes back after the restart.
		p.waitFor("Повтор: Да");
	}

	@Test
	public void musicPlaysInTheBackgroundUntilHashOrAPageWithoutMusic() {
		Phone p = audio();
		p.digit(4);
		p.waitFor("играет музыка");
		p.digit(1);
		p.waitFor("Громкость 10");
		// Pound stops the music, so after 600 ms key 1 no longer shows the volume.
		p.key(Canvas.KEY_POUND);
		Phone.sleep(600);
		p.digit(1);
		assertTrue(p.screen().indexOf("Громкость") < 0);
		p.digit(3);
		p.waitFor("Повтор");
		p.digit(4);
		p.waitFor("играет музыка");
		p.digit(1);
		p.waitFor("Громкость 10");
		p.digit(3);
		p.waitFor("Повтор");
		Phone.sleep(600);
		// PLAYUP after leaving for a page without music leaves no volume line either.
		p.app.elabCommand("PLAYUP", p.app.m_screen.ctx, false);
		assertTrue(p.screen().indexOf("Громкость") < 0);
	}

	@Test
	public void musicPlaysAgainWhenThePageIsReturnedTo() throws Exception {
		Phone p = audio();
		p.digit(4);
		p.waitFor("играет музыка");
		Phone.sleep(600);
		p.digit(3);
		p.waitFor("Повтор");
		Phone.sleep(600);
		// Going back with LEFT to the music page starts the music again.
		p.game(Canvas.LEFT);
		p.waitFor("играет музыка");
		// the half-second tone plays to its end
		java.lang.reflect.Field f = SoundPlayer.class.getDeclaredField("player");
		f.setAccessible(true);
		// The sound player is read from the screen's autoThread, polled 100 × 5 ms.
		Player player = null;
		for (int i = 0; i < 100 && player == null; i++, Phone.sleep(5))
			player = (Player) f.get(p.app.m_screen.autoThread);
		final Vector events = new Vector();
		player.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player pl, String event, Object data) {
				events.addElement(event);
			}
		});
		for (int i = 0; i < 40 && events.isEmpty(); i++)
			Phone.sleep(50);
		// endOfMedia within 2 s shows that the tone played through.
		assertEquals("[endOfMedia]", events.toString());
	}

	@Test
	public void videoEndsBackOnThePageAndLeavesThePlayerFree() {
		Phone p = audio();
		p.digit(3);
		Phone.sleep(300);
		p.waitFor("Играть");
		p.digit(1);
		// After the video ends, key 1 plays at once, so the player was released.
		p.waitFor("Играет");
	}
}
