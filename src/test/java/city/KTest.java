/*
 * Unit tests of K's static helpers, run without the emulator. They cover length-prefixed blocks,
 * little-endian integers and one-byte Russian text, command parameter splitting and quoting, flag
 * bits spread over an int array, decoration arithmetic on a packed int, and parseInt with a
 * default.
 */
package city;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;

// The rules K shares with the book, the server and the rest of the program.
public class KTest {

	@Test
	public void blocksShortLongAndSkipped() throws Exception {
		// Block 1 has a u16 length of 2, while block 2 has a u16 of 0 that means a 32-bit length,
		// 3, follows.
		byte[] data = { 2, 0, 'a', 'b', // short form
			0, 0, 3, 0, 0, 0, 'c', 'd', 'e', // 0, then a 32-bit length
			1, 0, 'f' };
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		assertEquals("ab", new String(K.E_(is)));
		assertEquals("cde", new String(K.E_(is)));
		assertEquals("f", new String(K.E_(is)));
		is = new ByteArrayInputStream(data);
		// R_ passes over a block without returning it.
		K.R_(is);
		K.R_(is);
		assertEquals("f", new String(K.E_(is)));
		// a stream may skip fewer bytes than asked
		is = new ByteArrayInputStream(data) {
			// This skip moves at most 1 byte per call, so R_ only reaches "f" if it repeats the
			// skip until the whole block is passed.
			public long skip(long n) {
				return super.skip(Math.min(n, 1));
			}
		};
		K.R_(is);
		K.R_(is);
		assertEquals("f", new String(K.E_(is)));
	}

	@Test
	public void littleEndianRoundTrip() throws Exception {
		byte[] b = new byte[8];
		// x_ returns the offset after the 2 bytes it wrote, with the low byte 0xdc first.
		assertEquals(2, K.x_(b, 0, 0xfedc));
		assertEquals(0xdc, b[0] & 0xff);
		assertEquals(0xfedc, K.m_(b, 0));
		K.c_(b, 4, -2);
		// The 32-bit forms read back signed values, for example -2.
		assertEquals(-2, K.W_(b, 4));
		K.c_(b, 4, 0x12345678);
		assertEquals(0x78, b[4]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		K.x_(0x1234, out);
		out.write(b, 4, 4);
		ByteArrayInputStream is = new ByteArrayInputStream(out.toByteArray());
		// The stream readers keep the same byte order as the array forms.
		assertEquals(0x1234, K.m_(is));
		assertEquals(0x12345678, K.W_(is));
	}

	@Test
	public void russianTextAndHyphenation() {
		String s = "\u0410\u042f\u0430\u044f 1;";
		byte[] b = K.b_(s);
		// А, Я, а and я become 0x80, 0x9f, 0xa0 and 0xbf, and ASCII is unchanged.
		assertArrayEquals(new byte[] { (byte) 0x80, (byte) 0x9f, (byte) 0xa0, (byte) 0xbf, ' ', '1', ';' }, b);
		assertEquals(s, K.toString(b));
		// ё Ё as е Е, other non-ASCII as '?'
		assertEquals("\u0435\u0415?", K.toString(K.b_("\u0451\u0401\u00e9")));
		// bit 0x40: a hyphenation point before the same letter
		assertEquals('\u0430', K.T_(new byte[] { (byte) 0xe0 }, 0, 1)[0]);
		// 0xff is 0xbf with 0x40 set, so T_ reads я, and the range 1..2 skips the 'x' at index 0.
		assertEquals("\u044f", new String(K.T_(new byte[] { 'x', (byte) 0xff }, 1, 2)));
		// A null string gives null bytes.
		assertNull(K.b_(null));
	}

	@Test
	public void commandParameters() {
		// D_ splits outside quotes, drops empty pieces and keeps the quotes, and g_ removes them.
		Vector v = K.D_(" VAR='a b'  * ", ' ');
		assertEquals(2, v.size());
		assertEquals("VAR='a b'", v.elementAt(0));
		assertEquals("VAR=a b", K.g_((String) v.elementAt(0)));
		assertEquals("*", v.elementAt(1));

		String value = "it's a;b";
		v = K.D_("X=" + K.f_(value) + " Y", ' ');
		assertEquals(2, v.size());
		assertEquals("X=" + value, K.g_((String) v.elementAt(0)));
		// f_ quotes a value holding an apostrophe or a separator, so that it survives D_ and g_,
		// while a plain number stays unquoted.
		assertEquals("12", K.f_("12"));

		v = K.D_("a;;'b;c';", ';');
		assertEquals(2, v.size());
		assertEquals("b;c", K.g_((String) v.elementAt(1)));
		assertEquals(3, K.h_('3'));
		// j_ reads the hex digits from index 1 up to 9, skipping the 'x'.
		assertEquals(0x00ab1000, K.j_("x00AB1000".toCharArray(), 1, 9));
	}

	@Test
	public void flagBitsAcrossInts() {
		int[] flags = new int[6];
		K.s_("F:25", flags);
		// Bits are numbered from 1, with 24 to an int: F:25 is bit 0 of flags[1], O:24 is bit 23
		// of flags[0], and F:1 is bit 0 of flags[0].
		assertEquals(1, flags[1]);
		assertEquals(0, flags[0]);
		assertTrue(K.a_("F:25", flags));
		assertFalse(K.a_("F:24", flags));
		K.s_("O:24", flags);
		assertEquals(1 << 23, flags[0]);
		assertTrue(K.a_("O:24", flags));
		// s_ toggles its bit, so a second F:25 clears it.
		K.s_("F:25", flags);
		assertEquals(0, flags[1]);
		K.s_("F:1", flags);
		assertEquals((1 << 23) | 1, flags[0]);
	}

	@Test
	public void decorations() {
		int state = (0x0005 << 16) | 10;
		// The state packs 5 in its high half and 10 in its low half. Mode 0 keeps it, 1 sets the
		// low half to 7, 2 adds 7 to make 17, and 3 subtracts 7 to make 3.
		assertEquals(state, K.o_(state, 0, 7));
		assertEquals((5 << 16) | 7, K.o_(state, 1, 7));
		assertEquals((5 << 16) | 17, K.o_(state, 2, 7));
		assertEquals((5 << 16) | 3, K.o_(state, 3, 7));
		// Subtracting 1 from a low half of 0 wraps to 0xffff and leaves the high half alone.
		assertEquals((0xffff << 16) | 0xffff, K.o_(0xffff << 16, 3, 1));
		// Modes 4 to 6 act on the high half: 5|3 = 7, 5&~3 = 4 and 5^3 = 6.
		assertEquals((7 << 16) | 10, K.o_(state, 4, 3));
		assertEquals((4 << 16) | 10, K.o_(state, 5, 3));
		assertEquals((6 << 16) | 10, K.o_(state, 6, 3));
		// X:3 tests bit 2 of the high half, which is set in 4 and clear in 3, while the low half
		// is ignored.
		assertTrue(K.p_("X:3", 4 << 16));
		assertFalse(K.p_("X:3", 3 << 16 | 4));
	}

	@Test
	public void parseIntDefault() {
		// Text that is not a number, and null, both give the default.
		assertEquals(-1, K.parseInt("1x", -1));
		assertEquals(-1, K.parseInt(null, -1));
		assertEquals(42, K.parseInt("42", -1));
		assertEquals(0, K.parseInt("", 0));
	}
}
