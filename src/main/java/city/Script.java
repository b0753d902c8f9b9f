package city;

import java.util.Vector;

/*
 * Script runs the page scripts.
 *
 * Page scripts (block 173) are words separated by spaces, run left to right over a stack.
 * Every value is text; a number is text that reads as a decimal int.
 *   123 -5  'a text'   push a number / a text (which may hold spaces, not quotes)
 *   $NAME  >NAME       push the page's variable NAME ('' when unset) / pop a value into it
 *   %0 %1 ...          push a parameter (ON-key, ON-release, ON-auto: the key; ON-stylus: the smile)
 *   + - * /  on ints;  .  joins two texts;  = (same text)  < > (ints) push 1, or '' when false
 *   IF ... ELSE ... THEN   IF pops a value, '' and 0 are false; nestable; ELSE may be left out
 *   addPict bra text font line xy color background setPictX setPictY setPictXY setPictZ setPictS swapPict
 *   delPict copyMovePict getPictInfo getSmileInfo setWord locate setScroll setNext elapsed: the page's
 *   and the screen's calls of those names, arguments pushed in order, a result pushed.
 * The result is the top of the stack ('' when empty); an unknown word, an empty stack, a bad number
 * or a text where an int is wanted stops the script with an error. Example: $N 1 + >N $N 9 > IF 'many' THEN
 */
public class Script {

	/**
	 * Static and only ever set to true in this class, so it outlasts the script that failed.
	 */
	public static boolean m_bScriptError = false;

	/**
	 * Indexed by %n. When it is null or the index is out of range, the script fails.
	 */
	public ScriptValue[] m_aParam = null;

	private Main m_main;
	private FrameContext m_ctx;
	private byte[] m_abScript;
	private String m_sText = null;
	private int m_iPos = 0;
	private Vector m_vStack = new Vector();

	public Script(Main main, FrameContext ctx, byte[] script) {
		m_main = main;
		m_ctx = ctx;
		m_abScript = script;
	}

	// the result as text: "" when the script leaves nothing or fails
	public static String evalScript(Main main, FrameContext ctx, byte[] script) {
		return new Script(main, ctx, script).evalScript().toString();
	}

	// the top of the stack; empty when the stack is empty or the script fails
	public ScriptValue evalScript() {
		String word = null;
		try {
			m_sText = K.toString(m_abScript);
			while ((word = next()) != null) {
				run(word);
			}
			if (m_vStack.isEmpty()) {
				return new ScriptValue("");
			}
			return pop();
		} catch (Exception e) {
			// An exception with no message, such as a null or index error, is reported by its
			// toString.
			String text = e.getMessage();
			scriptError(text != null ? text : e.toString(), word);
			return new ScriptValue("");
		}
	}

	// marks the error and leaves its text for Catalog.getFatal
	public static void scriptError(String text, String word) {
		m_bScriptError = true;
		Main.tempString = word != null ? text + ": " + word : text;
	}

	// the next word; a text keeps its opening quote
	private String next() {
		int len = m_sText.length();
		// Any char up to and including space separates words, so tabs and line ends do too.
		while (m_iPos < len && m_sText.charAt(m_iPos) <= ' ') {
			m_iPos++;
		}
		if (m_iPos >= len) {
			return null;
		}
		int start = m_iPos;
		if (m_sText.charAt(start) == '\'') {
			int end = m_sText.indexOf('\'', start + 1);
			if (end < 0) {
				throw new RuntimeException("Нет закрывающей кавычки");
			}
			m_iPos = end + 1;
			// Returned with its opening quote, which run uses to tell a text from a word. The
			// closing quote is skipped. Example: 'a b' gives the word "'a b".
			return m_sText.substring(start, end);
		}
		while (m_iPos < len && m_sText.charAt(m_iPos) > ' ') {
			m_iPos++;
		}
		return m_sText.substring(start, m_iPos);
	}

	// skips the words after IF (up to its ELSE or THEN) or after ELSE (up to its THEN)
	private void skip(boolean toElse) {
		// Counts nested IFs, so an inner ELSE or THEN does not end the outer skip. Example: 0 IF 1
		// IF x THEN y ELSE z THEN runs only z. A missing THEN skips to the end of the script
		// without error.
		int depth = 0;
		String word;
		while ((word = next()) != null) {
			if ("IF".equals(word)) {
				depth++;
			} else if ("THEN".equals(word)) {
				if (depth-- == 0) {
					return;
				}
			} else if (toElse && depth == 0 && "ELSE".equals(word)) {
				return;
			}
		}
	}

	private void run(String word) {
		char c = word.charAt(0);
		int[] a;
		if (c == '\'') {
			push(new ScriptValue(word.substring(1)));
		} else if (word.length() > 1 && c == '$') {
			String value = m_ctx._3.getString(word.substring(1));
			push(new ScriptValue(value != null ? value : ""));
		} else if (word.length() > 1 && c == '>') {
			m_ctx._3.putEncoded(word.substring(1), pop().toString());
		} else if (word.length() > 1 && c == '%') {
			push(m_aParam[toInt(new ScriptValue(word.substring(1)))]);
		} else if (c >= '0' && c <= '9' || word.length() > 1 && c == '-') {
			push(new ScriptValue(toInt(new ScriptValue(word))));
		} else if ("+".equals(word)) {
			a = pop(2);
			push(new ScriptValue(a[0] + a[1]));
		} else if ("-".equals(word)) {
			a = pop(2);
			push(new ScriptValue(a[0] - a[1]));
		} else if ("*".equals(word)) {
			a = pop(2);
			push(new ScriptValue(a[0] * a[1]));
		} else if ("/".equals(word)) {
			a = pop(2);
			// Division by zero fails the script. The quotient truncates toward zero: -7 2 / gives
			// -3.
			push(new ScriptValue(a[0] / a[1]));
		} else if (".".equals(word)) {
			// The value pushed later goes on the right: 'a' 'b' . gives 'ab'.
			String b = pop().toString();
			push(new ScriptValue(pop().toString() + b));
		} else if ("=".equals(word)) {
			// Compares as text, so 01 1 = is false.
			String b = pop().toString();
			push(new ScriptValue(pop().toString().equals(b) ? "1" : ""));
		} else if ("<".equals(word)) {
			a = pop(2);
			push(new ScriptValue(a[0] < a[1] ? "1" : ""));
		} else if (">".equals(word)) {
			a = pop(2);
			push(new ScriptValue(a[0] > a[1] ? "1" : ""));
		} else if ("IF".equals(word)) {
			String value = pop().toString();
			// Only '' and '0' are false. '00' and ' ' are true.
			if (value.length() == 0 || "0".equals(value)) {
				skip(true);
			}
		} else if ("ELSE".equals(word)) {
			// Reached only at the end of a taken IF branch. The ELSE branch is skipped up to its
			// THEN.
			skip(false);
		} else if ("THEN".equals(word)) {
			// ends an IF that was taken
		} else if ("addPict".equals(word)) {
			a = pop(4);
			push(new ScriptValue(m_ctx.addPict(a[0], a[1], a[2], a[3])));
		} else if ("bra".equals(word)) {
			a = pop(6);
			m_ctx.bra(a[0], a[1], a[2], a[3], a[4], a[5]);
		} else if ("text".equals(word)) {
			// Pops the text first, then the element number pushed before it: n 'hi' text.
			byte[] text = K.b_(pop().toString());
			m_ctx.text(pop(1)[0], text);
		} else if ("font".equals(word)) {
			a = pop(2);
			m_ctx.font(a[0], a[1]);
		} else if ("line".equals(word)) {
			a = pop(2);
			m_ctx.line(a[0], a[1]);
		} else if ("xy".equals(word)) {
			a = pop(4);
			m_ctx.xy(a[0], a[1], a[2], a[3]);
		} else if ("color".equals(word)) {
			a = pop(2);
			m_ctx.color(a[0], a[1]);
		} else if ("background".equals(word)) {
			a = pop(2);
			m_ctx.background(a[0], a[1]);
		} else if ("setPictX".equals(word)) {
			a = pop(2);
			m_ctx.setPictX(a[0], a[1]);
		} else if ("setPictY".equals(word)) {
			a = pop(2);
			m_ctx.setPictY(a[0], a[1]);
		} else if ("setPictXY".equals(word)) {
			a = pop(3);
			m_ctx.setPictXY(a[0], a[1], a[2]);
		} else if ("setPictZ".equals(word)) {
			a = pop(2);
			m_ctx.setPictZ(a[0], a[1]);
		} else if ("setPictS".equals(word)) {
			a = pop(2);
			m_ctx.setPictS(a[0], a[1]);
		} else if ("swapPict".equals(word)) {
			a = pop(2);
			m_ctx.swapPict(a[0], a[1]);
		} else if ("delPict".equals(word)) {
			m_ctx.delPict(pop(1)[0]);
		} else if ("copyMovePict".equals(word)) {
			a = pop(3);
			m_ctx.copyMovePict(a[0], a[1], a[2] != 0);
		} else if ("getPictInfo".equals(word)) {
			a = pop(2);
			push(new ScriptValue(m_ctx.getPictInfo(a[0], a[1])));
		} else if ("getSmileInfo".equals(word)) {
			a = pop(2);
			push(new ScriptValue(m_ctx.getSmileInfo(a[0], a[1])));
		} else if ("setWord".equals(word)) {
			a = pop(2);
			m_ctx.setWord(a[0], a[1]);
		} else if ("locate".equals(word)) {
			a = pop(3);
			push(new ScriptValue(m_ctx.locate(a[0], a[1], a[2])));
		} else if ("setScroll".equals(word)) {
			push(new ScriptValue(m_main.m_screen.setScroll(pop(1)[0])));
		} else if ("setNext".equals(word)) {
			push(new ScriptValue(m_main.m_screen.setNext(pop(1)[0])));
		} else if ("elapsed".equals(word)) {
			push(new ScriptValue(m_main.m_screen.elapsed()));
		} else {
			throw new RuntimeException("Неизвестное слово");
		}
	}

	private void push(ScriptValue value) {
		m_vStack.addElement(value);
	}

	private ScriptValue pop() {
		if (m_vStack.isEmpty()) {
			throw new RuntimeException("Стек пуст");
		}
		ScriptValue value = (ScriptValue) m_vStack.lastElement();
		m_vStack.removeElementAt(m_vStack.size() - 1);
		return value;
	}

	// n ints, in the order they were pushed
	private int[] pop(int n) {
		int[] a = new int[n];
		// Popping from the top fills the array from the end, so a[0] is the first value pushed: 10
		// 3 - gives 7.
		while (--n >= 0) {
			a[n] = toInt(pop());
		}
		return a;
	}

	private static int toInt(ScriptValue value) {
		try {
			return value.getInt();
		} catch (NumberFormatException e) {
			throw new RuntimeException("Не число: '" + value + "'");
		}
	}
}
