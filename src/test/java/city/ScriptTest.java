/*
 * Checks the page-script language on a bare Content with no screen. eval runs a script text
 * through Script.evalScript and returns its text result; on() runs one with a single integer as
 * parameter %0 and returns its ScriptValue. setUp builds a fresh frame context and clears the
 * static error flag and Main.tempString before each test, since errors set both and would carry
 * over.
 */
package city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules of the page-script language (Script, ScriptValue) on a page of a bare Content; no Main (no screen words).
public class ScriptTest {

	private FrameContext m_ctx;

	// Main's static Commands need a MicroEmulator device (Main.tempString is read here)
	@BeforeClass
	public static void device() {
		// The device is set once for the class, before any test touches Main's statics.
		org.microemu.device.DeviceFactory.setDevice(new org.microemu.device.j2se.J2SEDevice());
	}

	@Before
	public void setUp() {
		m_ctx = new FrameContext(new Content(), 0);
		Script.m_bScriptError = false;
		Main.tempString = null;
	}

	private String eval(String script) {
		return Script.evalScript(null, m_ctx, K.b_(script));
	}

	private ScriptValue on(String script, int param) {
		Script n = new Script(null, m_ctx, K.b_(script));
		n.m_aParam = new ScriptValue[] { new ScriptValue(param) };
		return n.evalScript();
	}

	@Test
	public void valuesArithmeticAndText() {
		assertEquals("", eval(""));
		// Postfix order: "1 2 3 * +" multiplies 2 by 3, then adds 1 to give 7; division truncates,
		// so 7 2 / gives 3.
		assertEquals("7", eval("1 2 3 * +"));
		assertEquals("-3", eval("2 5 -"));
		assertEquals("2", eval("-5 7 +"));
		assertEquals("3", eval("7 2 /"));
		assertEquals("да нет12", eval("'да нет' 1 . 2 ."));
		// True compares give 1 and false ones empty text, so the joins build "1", " ", "", " ",
		// "1", " ", "" = "1  1 ".
		assertEquals("1  1 ", eval("'x' 'x' = ' ' . 'x' 'y' = . ' ' . 1 2 < . ' ' . 1 2 > ."));
		assertTrue(!Script.m_bScriptError);
	}

	@Test
	public void variablesOfThePage() {
		eval("'Иван' >NAME 41 >N");
		assertEquals("Иван", m_ctx._3.getString("NAME"));
		assertEquals("42", eval("$N 1 +"));
		// Variables are read from the page store on each run, so an encoded value put there is
		// seen by the next script; an unset one reads as empty.
		m_ctx._3.putEncoded("N", "5");
		assertEquals("6", eval("$N 1 +"));
		assertEquals("", eval("$NONE"));
	}

	@Test
	public void ifElseThen() {
		assertEquals("y", eval("1 IF 'y' ELSE 'n' THEN"));
		assertEquals("n", eval("0 IF 'y' ELSE 'n' THEN"));
		// Empty text counts as false, while the text '0x' counts as true.
		assertEquals("n", eval("'' IF 'y' ELSE 'n' THEN"));
		assertEquals("y", eval("'0x' IF 'y' THEN"));
		assertEquals("", eval("0 IF 'y' THEN"));
		assertEquals("a", eval("1 IF 1 IF 'a' ELSE 'b' THEN ELSE 'c' THEN"));
		assertEquals("b", eval("1 IF 0 IF 'a' ELSE 'b' THEN ELSE 'c' THEN"));
		assertEquals("c", eval("0 IF 1 IF 'a' ELSE 'b' THEN ELSE 'c' THEN"));
		// The quoted 'IF' is a value, not a word, so it opens no nested block.
		assertEquals("d", eval("0 IF 'IF' 1 IF 'a' THEN ELSE 'd' THEN"));
	}

	@Test
	public void onResultIsIntOrEmpty() {
		assertEquals(13, on("%0 10 +", 3).getInt());
		assertTrue(on("%0 2 > IF 5 THEN", 1).isEmpty());
		try {
			on("'key'", 1).getInt();
			fail("getInt of a text");
		} catch (NumberFormatException e) {
		}
		assertTrue(!Script.m_bScriptError);
	}

	@Test
	public void errorsStopTheScript() {
		// Each case must give an empty result, raise the error flag and leave a message: a short
		// stack, an unknown word, a bad number, text in arithmetic, an unclosed quote, division by
		// zero, or a missing parameter. The flag and the message are reset per case.
		String[] bad = { "1 +", "1 2 nosuchword", "12a", "'a' 1 +", "'open", "1 0 /", "%0" };
		for (int i = 0; i < bad.length; i++) {
			Script.m_bScriptError = false;
			Main.tempString = null;
			assertEquals(bad[i], "", eval(bad[i]));
			assertTrue(bad[i], Script.m_bScriptError);
			assertNotNull(bad[i], Main.tempString);
		}
		Script.scriptError("version", null);
		assertEquals("version", Main.tempString);
	}
}
