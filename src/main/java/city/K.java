/*
 * Reads and writes the little-endian numbers and length-prefixed blocks of input streams, converts
 * text to and from the one-byte encoding, and parses the quoted, flag and hour parameters of
 * commands. Every member is static and the only shared state is the fixed LATIN table, so calls
 * need no order. The stream readers throw EOFException when input ends early, while parseInt and
 * loadImage turn failures into a default or null.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// K: static helpers for little-endian numbers, blocks, the one-byte text encoding
// (0x80 | letter - 'А', bit 0x40 a hyphenation point), command parameters and page state.
public final class K {

	// Russian letters 'а'..'я' in Latin letters (O_)
	private static final String[] LATIN = { "a", "b", "v", "g", "d", "e", "zh", "z", "i", "j", "k",
		"l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "'", "y", "'",
		"e", "yu", "ya" };

	/**
	 * Reads one byte as 0..255; the EOFException turns the stream's -1 into an error, so the
	 * multi-byte readers built on it never mix -1 into a value.
	 */
	public static int n_(InputStream is) throws IOException {
		int b = is.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	public static int m_(InputStream is) throws IOException {
		// Java evaluates the left operand first, so the first byte read is the low one: bytes 0x34
		// 0x12 give 0x1234.
		return n_(is) | (n_(is) << 8);
	}

	public static int m_(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
	}

	public static int W_(InputStream is) throws IOException {
		// Two 16-bit halves, low half first: bytes 78 56 34 12 give 0x12345678.
		return m_(is) | (m_(is) << 16);
	}

	public static int W_(byte[] b, int off) {
		return m_(b, off) | (m_(b, off + 2) << 16);
	}

	/**
	 * Writes the low 16 bits of v, low byte first, and returns the offset just past them so writes
	 * can be chained.
	 */
	public static int x_(byte[] b, int off, int v) {
		b[off++] = (byte) v;
		b[off++] = (byte) (v >> 8);
		return off;
	}

	/**
	 * ByteArrayOutputStream.write keeps only the low 8 bits, so this writes v's low byte, then its
	 * second byte.
	 */
	public static void x_(int v, ByteArrayOutputStream out) {
		out.write(v);
		out.write(v >> 8);
	}

	public static void c_(byte[] b, int off, int v) {
		// Stores all 32 bits of v little-endian at off..off+3, the layout W_ reads back.
		x_(b, off, v);
		x_(b, off + 2, v >> 16);
	}

	// a block: 16-bit length (0: a 32-bit length follows), then the bytes
	public static byte[] E_(InputStream is) throws IOException {
		byte[] b = new byte[blockLength(is)];
		E_(is, b);
		return b;
	}

	public static void E_(InputStream is, byte[] b) throws IOException {
		// A read may return fewer bytes than asked, so this loops until the array is full; an
		// empty array reads nothing.
		for (int off = 0; off < b.length;) {
			int n = is.read(b, off, b.length - off);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
		}
	}

	public static void R_(InputStream is) throws IOException {
		skip(is, blockLength(is));
	}

	// skips n bytes: a stream may skip fewer at a time, and 0 before its end
	public static void skip(InputStream is, long n) throws IOException {
		while (n > 0) {
			long s = is.skip(n);
			// n_ throws EOFException at the end, so a stream that keeps skipping nothing cannot
			// loop forever.
			if (s <= 0) {
				n_(is);
				s = 1;
			}
			n -= s;
		}
	}

	// closes a record store, if any, quietly when it is closed already
	public static void close(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static int blockLength(InputStream is) throws IOException {
		int n = m_(is);
		// Example: bytes 05 00 give length 5; bytes 00 00 10 27 00 00 give 0x2710 = 10000.
		return n == 0 ? W_(is) : n;
	}

	public static char[] T_(byte[] b, int from, int to) {
		char[] c = new char[to - from];
		for (int i = from; i < to; i++) {
			int v = b[i] & 0xff;
			// Bytes below 0x80 pass as ASCII; otherwise the low six bits index U+0410..U+044F,
			// dropping bit 0x40, so 0xA0 and 0xE0 both give 'а' (U+0430).
			c[i - from] = v < 0x80 ? (char) v : (char) (0x410 + (v & 0x3f));
		}
		return c;
	}

	public static String toString(byte[] b) {
		return new String(T_(b, 0, b.length));
	}

	public static String toString(byte[] b, int from, int to) {
		return new String(T_(b, from, to));
	}

	public static byte[] b_(String s) {
		// A null string gives null rather than an empty array.
		if (s == null) {
			return null;
		}
		byte[] b = new byte[s.length()];
		b_(s, b, 0);
		return b;
	}

	/**
	 * b needs s.length() bytes from off; each char becomes exactly one byte, and chars outside
	 * ASCII and U+0410..U+044F become '?', so such text does not decode back as it was.
	 */
	public static void b_(String s, byte[] b, int off) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\u0451') {
				c = '\u0435'; // ё as е
			} else if (c == '\u0401') {
				c = '\u0415'; // Ё as Е
			}
			if (c < 0x80) {
				b[off + i] = (byte) c;
			} else if (c >= 0x410 && c < 0x450) {
				b[off + i] = (byte) (0x80 | (c - 0x410));
			} else {
				b[off + i] = (byte) '?';
			}
		}
	}

	public static void v_(String s, ByteArrayOutputStream out) {
		byte[] b = b_(s);
		out.write(b, 0, b.length);
	}

	public static void k_(int n, ByteArrayOutputStream out) {
		v_(String.valueOf(n), out);
	}

	public static void l_(int n, ByteArrayOutputStream out) {
		// Integer.toHexString writes lowercase digits, and a negative n as its eight-digit two's
		// complement.
		v_(Integer.toHexString(n), out);
	}

	public static int Q_(InputStream is) throws IOException {
		// Unlike m_ and W_, the three bytes come high first: 12 34 56 give 0x123456.
		return (n_(is) << 16) | (n_(is) << 8) | n_(is);
	}

	public static boolean isTransparent(int color) {
		// -1 is the colour value that marks no fill; Pict skips its background with it.
		return color == -1;
	}

	public static Image loadImage(byte[] b) {
		try {
			// Any failure to create the image, bad data included, gives null.
			return Image.createImage(b, 0, b.length);
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean e_(int b) {
		return b < 32;
	}

	public static boolean q_(char c) {
		return c == '\n' || c == 4 || c == 5 || c == 6 || c == 8 || c == 9;
	}

	public static boolean w_(char c) {
		return q_(c) || c == 1 || c == 2 || c == 3;
	}

	public static int parseInt(String s) {
		return parseInt(s, 0);
	}

	public static int parseInt(String s, int def) {
		// A null or non-numeric text gives def: parseInt("x", 7) is 7.
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	public static int h_(char c) {
		return Character.digit(c, 16);
	}

	public static int j_(char[] c, int from, int to) {
		// Hex digits from..to-1, most significant first: '1', 'f' give 31.
		int v = 0;
		for (int i = from; i < to; i++) {
			v = (v << 4) | h_(c[i]);
		}
		return v;
	}

	// splits on sep, skipping empty pieces; a piece in '...' ('' in it is one quote) stays whole
	public static Vector D_(String s, char sep) {
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == sep && !quoted) {
				if (sb.length() > 0) {
					v.addElement(sb.toString());
					sb.setLength(0);
				}
				continue;
			}
			if (c == '\'') {
				// Quotes stay in the pieces for g_ to strip; a doubled quote toggles twice, so the
				// piece stays whole. With sep ';', "a;'b;c';;d" gives a, 'b;c', d.
				quoted = !quoted;
			}
			sb.append(c);
		}
		if (sb.length() > 0) {
			v.addElement(sb.toString());
		}
		return v;
	}

	public static String f_(String s) {
		// Only text with a space, ';' or quote is quoted, so D_ keeps it one piece; inner quotes
		// are doubled: it's becomes 'it''s'.
		if (s.indexOf(' ') < 0 && s.indexOf(';') < 0 && s.indexOf('\'') < 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				sb.append(c);
			}
			sb.append(c);
		}
		return sb.append('\'').toString();
	}

	public static String g_(String s) {
		StringBuffer sb = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\'') {
				sb.append(c);
			} else if (quoted && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
				sb.append(c);
				i++;
			} else {
				quoted = !quoted;
			}
		}
		return sb.toString();
	}

	public static boolean I_(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) >= 0x80) {
				return true;
			}
		}
		return false;
	}

	public static String O_(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Chars outside U+0410..U+044F pass unchanged, ё included.
			if (c < 0x410 || c >= 0x450) {
				sb.append(c);
			} else if (c >= 0x430) {
				sb.append(LATIN[c - 0x430]);
			} else {
				// Capitals use the lowercase entry with its first letter raised: 'Ж' gives "Zh",
				// 'Щ' gives "Sch".
				String l = LATIN[c - 0x410];
				sb.append(Character.toUpperCase(l.charAt(0))).append(l.substring(1));
			}
		}
		return sb.toString();
	}

	// "F:n" / "O:n": bit n (1-based), 24 bits an int
	public static boolean a_(String s, int[] bits) {
		// The two prefix characters are skipped whatever they are: "F:25" gives n = 24, which
		// tests bits[1] bit 0.
		int n = parseInt(s.substring(2)) - 1;
		return (bits[n / 24] & (1 << (n % 24))) != 0;
	}

	public static void s_(String s, int[] bits) {
		int n = parseInt(s.substring(2)) - 1;
		// XOR flips the bit, so a second call with the same text restores it.
		bits[n / 24] ^= 1 << (n % 24);
	}

	// state is MASK<<16 | COUNTER; deco of the link: 1 =, 2 +=, 3 -= COUNTER; 4 |=, 5 &=~, 6 ^= MASK
	public static int o_(int state, int deco, int extra) {
		int mask = state >>> 16;
		int counter = state & 0xffff;
		switch (deco) {
		case 1: counter = extra; break;
		case 2: counter += extra; break;
		case 3: counter -= extra; break;
		case 4: mask |= extra; break;
		case 5: mask &= ~extra; break;
		case 6: mask ^= extra; break;
		}
		// Both halves are cut to 16 bits, so a counter of 0 lowered by 1 gives 0xffff. Example:
		// state 0x00030005, deco 2, extra 3 gives 0x00030008; any other deco returns state
		// unchanged.
		return ((mask & 0xffff) << 16) | (counter & 0xffff);
	}

	// "X:n": MASK bit n (1-based) of the page
	public static boolean p_(String s, int state) {
		// Example: "X:3" tests bit 2 of MASK, true for state 0x00040000.
		return ((state >>> 16) & (1 << (parseInt(s.substring(2)) - 1))) != 0;
	}

	// "H:a-b": the hour now is in a..b (a > b goes over midnight)
	public static boolean u_(String s) {
		int p = s.indexOf('-');
		int a = parseInt(s.substring(2, p));
		int b = parseInt(s.substring(p + 1));
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Both ends are inclusive: "H:22-6" holds at 23 and at 3 o'clock, not at 12.
		return a <= b ? a <= h && h <= b : a <= h || h <= b;
	}

	public static void i_(FrameContext s) {
		s._q = null;
		s.backgroundCell = null;
		s._9 = null;
	}

	// dd.mm.yyyy hh:mm
	public static void r_(ByteArrayOutputStream out) {
		Calendar c = Calendar.getInstance();
		StringBuffer sb = new StringBuffer();
		two(sb, c.get(Calendar.DAY_OF_MONTH)).append('.');
		// Calendar.MONTH counts from 0, hence the +1.
		two(sb, c.get(Calendar.MONTH) + 1).append('.');
		sb.append(c.get(Calendar.YEAR)).append(' ').append(t_());
		v_(sb.toString(), out);
	}

	// hh:mm
	public static String t_() {
		Calendar c = Calendar.getInstance();
		StringBuffer sb = new StringBuffer();
		two(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
		return two(sb, c.get(Calendar.MINUTE)).toString();
	}

	private static StringBuffer two(StringBuffer sb, int n) {
		// Pads 0..9 to two digits (7 gives "07") and returns sb so the appends chain.
		if (n < 10) {
			sb.append('0');
		}
		return sb.append(n);
	}
}
