// Stands in for the content server's book compiler: makes book.dat (Catalog.load) and the header table and
// body of a server message (ExchangeThread.readMessage) from a small readable source.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import city.K;

/*
 * Source (UTF-8; a line starting with # is a comment; text is written in K's one-byte encoding):
 *   book 1                     the book id, the body's first byte (default 0)
 *   0 = @start                 a number entry (id < 128): a number (12, 0x1F) or @label = that frame's offset
 *   151 = "localhost:8642"     a text entry (id >= 128); `175 = hex 00FF` gives raw bytes
 *   133 = list "A=1" "B=2"     a list entry; for 128, 129, 130 these come first and the encoder adds the
 *                              names it finds in {do}, {subst}, {if}
 *   style 1: back=#FFFFFF text=#000000 left=4   a Style record of block 163 (numbered from 1); names:
 *                              text back (#RRGGBB), quote layout gap bottom indent rindent (a byte),
 *                              top left right (16 bits), effect=forward,back,mode  border=#RRGGBB,sp1,width,sp2,mask
 *                              cursor=#RRGGBB,#RRGGBB  noborder nocursor  hex=0A0B.. (raw bytes)
 *   style 169 1: ...           the same record in another list of Style records (169 KP styles, 164 a KP style)
 *   smile 171: a.png :) :-)    a SmileSet record appended to list 171 (or 168): the picture (a file beside the
 *                              source) and the words it stands for
 *                              timer=item,ms (the item, 0-based, opens after ms; negative: from page start)
 *                              onauto= onkey= onstylus= onrelease= (a script of 173)
 *   section 0 = file logo.png  a section (picture, sound): a file beside the source
 *   [label]                    a frame: the lines after it; a line `---` starts the next alternative
 * A frame line is a paragraph: code 10 goes before it, except on the first line of an alternative
 * (unless that starts with {style}) and on a line that starts with a paragraph code ({p} {center}
 * {right} {hang} {link} {do}). Leading {if} {elsif} {else} {endif} {page} stay before that code; a
 * line of only those is no paragraph. Codes in braces:
 *   {br} 1   {rule n} 2   {bar n} 3   {right} 4   {center} 5   {hang} 6   {p} 10
 *   {page n} 7: the page style (first in an alternative)   {style n} 7: the paragraph's style
 *   {link @label} {link 123}: a link key (code 8), the text after it is the link's; a decoration makes
 *     code 9: counter=N counter+=N counter-=N mask|=N mask&=~N mask^=N version=N, or "deco extra"
 *   {do NAME ...}: a link to a function or command (8, 0xE00000 | index in 128)
 *   {if NAME} {elsif NAME} {else} {endif} (130)   {subst NAME} (129)
 *   {pict n} {smile n} {font n} {color n|#RRGGBB}   {x 1F 20}: raw bytes   {{: a brace   {}: nothing
 */
public class Book {
	private static final String[] DECO = { "version=", "counter=", "counter+=", "counter-=", "mask|=", "mask&=~", "mask^=" };
	private static final List<String> STYLE = Arrays.asList("text", "0c", "back", "1c", "quote", "3b", "layout",
			"6b", "effect", "11bbb", "gap", "19b", "top", "33w", "bottom", "26b", "indent", "20b", "rindent", "21b",
			"left", "31w", "right", "32w", "border", "27cbbbb", "cursor", "28cc", "noborder", "29", "nocursor", "30",
			"hex", "x", "timer", "14bd", "onauto", "22w", "onkey", "23w", "onstylus", "24w", "onrelease", "25w");
	private static final List<String> PARA = Arrays.asList("p", "center", "right", "hang", "link", "do");
	private static final List<String> LEAD = Arrays.asList("if", "elsif", "else", "endif", "page");

	private final File dir;
	private int bookId = 0;
	private final List<String[]> entries = new ArrayList<String[]>();
	private final List<List<String>> names = Arrays.asList(new ArrayList<String>(), new ArrayList<String>(),
			new ArrayList<String>());
	private final Map<Integer, List<byte[]>> records = new TreeMap<Integer, List<byte[]>>(); // 163, 164, 168, 169, 171
	private final List<byte[]> sections = new ArrayList<byte[]>();
	private final List<String> labels = new ArrayList<String>();
	private final List<List<String>> frames = new ArrayList<List<String>>();
	private final Map<String, Integer> offsets = new HashMap<String, Integer>();
	private final List<Object[]> fixes = new ArrayList<Object[]>(); // position, target, decoration bits
	private byte[] header;
	private byte[] body;

	// dir: where section files are (null: none)
	public Book(String source, File dir) throws IOException {
		this.dir = dir;
		List<String> frame = null;
		for (String line : source.split("\r?\n")) {
			String t = line.trim();
			if (t.startsWith("#")) {
				continue;
			}
			if (t.startsWith("[") && t.endsWith("]")) {
				if (labels.contains(t.substring(1, t.length() - 1))) {
					throw new IOException("two frames " + t);
				}
				labels.add(t.substring(1, t.length() - 1));
				frames.add(frame = new ArrayList<String>());
			} else if (frame != null) {
				frame.add(t);
			} else if (t.startsWith("book ")) {
				bookId = Integer.decode(t.substring(5).trim());
			} else if (t.startsWith("style ")) {
				int p = t.indexOf(':');
				String[] n = t.substring(6, p).trim().split(" +");
				set(records(n.length > 1 ? Integer.decode(n[0]) : 163), Integer.decode(n[n.length - 1]) - 1,
						style(t.substring(p + 1).trim()));
			} else if (t.startsWith("smile ")) {
				int p = t.indexOf(':');
				String[] w = t.substring(p + 1).trim().split(" +");
				ByteArrayOutputStream r = new ByteArrayOutputStream();
				byte[] pict = Files.readAllBytes(new File(dir, w[0]).toPath());
				le(r, pict.length, 2);
				r.write(pict, 0, pict.length);
				for (int i = 1; i < w.length; i++) {
					byte[] b = K.b_(w[i]);
					r.write(b.length);
					r.write(b, 0, b.length);
				}
				records(Integer.decode(t.substring(6, p).trim())).add(r.toByteArray());
			} else if (t.startsWith("section ")) {
				int p = t.indexOf('=');
				String file = t.substring(p + 1).trim().substring(4).trim();
				set(sections, Integer.decode(t.substring(8, p).trim()), Files.readAllBytes(new File(dir, file).toPath()));
			} else if (t.length() > 0) {
				int p = t.indexOf('=');
				int id = Integer.decode(t.substring(0, p).trim());
				String v = t.substring(p + 1).trim();
				if (id >= 128 && id <= 130 && v.startsWith("list")) {
					names.get(id - 128).addAll(items(v));
				} else {
					entries.add(new String[] { String.valueOf(id), v });
				}
			}
		}
		encode();
	}

	public byte[] header() {
		return header;
	}

	public byte[] body() {
		return body;
	}

	// book.dat: header table, body, sections (Catalog.load)
	public byte[] book() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		length(out, header.length);
		out.write(header, 0, header.length);
		tail(out);
		return out.toByteArray();
	}

	// a server message: sender id, header table, and unless headerOnly the body and the sections as attachments
	public byte[] message(int from, boolean headerOnly) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le(out, from, 4);
		length(out, header.length);
		out.write(header, 0, header.length);
		if (!headerOnly) {
			tail(out);
		}
		return out.toByteArray();
	}

	private void tail(ByteArrayOutputStream out) {
		le(out, body.length, 4);
		out.write(body, 0, body.length);
		le(out, sections.size(), 2);
		for (byte[] b : sections) {
			le(out, b.length, 4);
			out.write(b, 0, b.length);
		}
	}

	// text that shows as it is anywhere in a frame line (braces doubled, starting with {})
	public static String quote(String s) {
		StringBuilder sb = new StringBuilder("{}");
		for (char c : s.toCharArray()) {
			sb.append(c == '{' ? "{{" : c < ' ' ? " " : String.valueOf(c));
		}
		return sb.toString();
	}

	private void encode() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(bookId);
		for (int f = 0; f < frames.size(); f++) {
			offsets.put(labels.get(f), b.size());
			List<List<String>> alts = new ArrayList<List<String>>();
			alts.add(new ArrayList<String>());
			for (String line : frames.get(f)) {
				if (line.equals("---")) {
					alts.add(new ArrayList<String>());
				} else {
					alts.get(alts.size() - 1).add(line);
				}
			}
			b.write(alts.size());
			for (List<String> alt : alts) {
				int from = fixes.size();
				byte[] a = alternative(alt);
				length(b, a.length);
				for (int i = from; i < fixes.size(); i++) {
					fixes.get(i)[0] = (Integer) fixes.get(i)[0] + b.size();
				}
				b.write(a, 0, a.length);
			}
		}
		body = b.toByteArray();
		for (Object[] fix : fixes) {
			int v = ref((String) fix[1]) | (Integer) fix[2];
			for (int i = 0; i < 3; i++) {
				body[(Integer) fix[0] + i] = (byte) (v >> (8 * i));
			}
		}

		ByteArrayOutputStream h = new ByteArrayOutputStream();
		for (String[] e : entries) {
			int id = Integer.parseInt(e[0]);
			String v = e[1];
			if (id < 128) {
				h.write(id);
				le(h, ref(v), 3);
			} else if (v.startsWith("list")) {
				list(h, id, encode(items(v)));
			} else {
				ByteArrayOutputStream p = new ByteArrayOutputStream();
				block(p, v.startsWith("hex") ? hex(v.substring(3)) : K.b_(v.substring(v.indexOf('"') + 1, v.lastIndexOf('"'))));
				payload(h, id, p.toByteArray(), false);
			}
		}
		for (int i = 0; i < 3; i++) {
			if (names.get(i).size() > 0) {
				list(h, 128 + i, encode(names.get(i)));
			}
		}
		for (Map.Entry<Integer, List<byte[]>> e : records.entrySet()) {
			list(h, e.getKey(), e.getValue());
		}
		header = h.toByteArray();
	}

	private byte[] alternative(List<String> lines) {
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		boolean first = true;
		for (String line : lines) {
			int p = 0;
			while (LEAD.contains(name(line, p))) {
				p = code(line, p, a);
			}
			if (p == line.length()) {
				continue;
			}
			String n = name(line, p);
			if ((!first || "style".equals(n)) && !PARA.contains(n)) {
				a.write(10);
			}
			first = false;
			while (p < line.length()) {
				p = code(line, p, a);
			}
		}
		return a.toByteArray();
	}

	// the code name at p ("" for text)
	private static String name(String line, int p) {
		if (p >= line.length() || line.charAt(p) != '{' || line.startsWith("{{", p)) {
			return "";
		}
		return line.substring(p + 1, line.indexOf('}', p)).trim().split(" ")[0];
	}

	// writes the text or the code at p, gives the position after it
	private int code(String line, int p, ByteArrayOutputStream a) {
		if (line.startsWith("{{", p)) {
			a.write('{');
			return p + 2;
		}
		if (line.charAt(p) != '{') {
			int end = line.indexOf('{', p);
			end = end < 0 ? line.length() : end;
			byte[] b = K.b_(line.substring(p, end));
			a.write(b, 0, b.length);
			return end;
		}
		int end = line.indexOf('}', p);
		String in = line.substring(p + 1, end).trim();
		String n = in.split(" ")[0];
		String arg = in.substring(n.length()).trim();
		String[] args = arg.split(" +");
		switch (n) {
		case "br": a.write(1); break;
		case "rule": a.write(2); a.write(arg.isEmpty() ? 0 : Integer.decode(arg)); break;
		case "bar": a.write(3); a.write(Integer.decode(arg)); break;
		case "right": a.write(4); break;
		case "center": a.write(5); break;
		case "hang": a.write(6); break;
		case "p": a.write(10); break;
		case "page":
		case "style": a.write(7); le(a, Integer.decode(arg), 2); break;
		case "pict": a.write(11); a.write(Integer.decode(arg)); break;
		case "smile": a.write(12); le(a, Integer.decode(arg), 2); break;
		case "font": a.write(13); a.write(Integer.decode(arg)); break;
		case "color": a.write(14); le(a, Integer.decode(arg), 3); break;
		case "x": byte[] x = hex(arg); a.write(x, 0, x.length); break;
		case "do": a.write(8); le(a, 0xE00000 | index(0, arg), 3); break;
		case "subst": indexed(a, 15, 22, index(1, arg)); break;
		case "if": indexed(a, 16, 20, index(2, arg)); break;
		case "elsif": indexed(a, 17, 21, index(2, arg)); break;
		case "else": a.write(18); break;
		case "endif": a.write(19); break;
		case "": break;
		case "link": {
			int deco = 0;
			int extra = 0;
			if (args.length == 3) {
				deco = Integer.decode(args[1]);
				extra = Integer.decode(args[2]);
			} else if (args.length == 2) {
				for (int i = DECO.length - 1; i >= 0; i--) {
					if (args[1].startsWith(DECO[i])) {
						deco = i;
						extra = Integer.decode(args[1].substring(DECO[i].length()));
						break;
					}
				}
			}
			a.write(extra != 0 ? 9 : 8);
			fixes.add(new Object[] { a.size(), args[0], deco << 21 });
			le(a, 0, 3);
			if (extra != 0) {
				le(a, extra, 2);
			}
			break;
		}
		default: throw new IllegalArgumentException("unknown code {" + in + "} in: " + line);
		}
		return end + 1;
	}

	private static void indexed(ByteArrayOutputStream a, int shortCode, int longCode, int i) {
		if (i < 256) {
			a.write(shortCode);
			a.write(i);
		} else {
			a.write(longCode);
			le(a, i, 2);
		}
	}

	private int index(int list, String name) {
		List<String> l = names.get(list);
		if (!l.contains(name)) {
			l.add(name);
		}
		return l.indexOf(name);
	}

	private int ref(String v) {
		if (v.startsWith("@")) {
			Integer n = offsets.get(v.substring(1));
			if (n == null) {
				throw new IllegalArgumentException("no frame " + v);
			}
			return n;
		}
		return Integer.decode(v);
	}

	private static byte[] style(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String item : s.split(" +")) {
			String[] kv = item.split("=", 2);
			int i = STYLE.indexOf(kv[0]);
			if (i < 0 || i % 2 != 0) {
				throw new IllegalArgumentException("unknown style name " + kv[0]);
			}
			String f = STYLE.get(i + 1);
			String[] v = kv.length > 1 ? kv[1].split(",") : new String[0];
			int k = 0;
			while (k < f.length() && Character.isDigit(f.charAt(k))) {
				k++;
			}
			if (k > 0) {
				out.write(Integer.parseInt(f.substring(0, k)));
			}
			for (int j = 0; k < f.length(); k++, j++) {
				char c = f.charAt(k);
				if (c == 'x') {
					byte[] b = hex(v[j]);
					out.write(b, 0, b.length);
					continue;
				}
				int n = Integer.decode(v[j]);
				if (c == 'c') {
					out.write(n >> 16);
					out.write(n >> 8);
					out.write(n);
				} else if (c == 'w') {
					le(out, n, 2);
				} else if (c == 'd') {
					le(out, n, 4);
				} else {
					out.write(n);
				}
			}
		}
		return out.toByteArray();
	}

	private static List<String> items(String v) {
		List<String> l = new ArrayList<String>();
		String[] parts = v.split("\"");
		for (int i = 1; i < parts.length; i += 2) {
			l.add(parts[i]);
		}
		return l;
	}

	private static List<byte[]> encode(List<String> l) {
		List<byte[]> r = new ArrayList<byte[]>();
		for (String s : l) {
			r.add(K.b_(s));
		}
		return r;
	}

	private static byte[] hex(String s) {
		s = s.replaceAll("\\s", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private List<byte[]> records(int id) {
		if (!records.containsKey(id)) {
			records.put(id, new ArrayList<byte[]>());
		}
		return records.get(id);
	}

	private static <T> void set(List<T> l, int i, T v) {
		while (l.size() <= i) {
			l.add(null);
		}
		l.set(i, v);
	}

	// a list payload: a count (two bytes when the length is long) and that many blocks (Content.getArray)
	private static void list(ByteArrayOutputStream h, int id, List<byte[]> items) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		for (byte[] b : items) {
			block(p, b == null ? new byte[0] : b);
		}
		boolean big = items.size() > 255 || p.size() + 1 > 0xffff;
		ByteArrayOutputStream q = new ByteArrayOutputStream();
		if (big) {
			le(q, items.size(), 2);
		} else {
			q.write(items.size());
		}
		q.write(p.toByteArray(), 0, p.size());
		payload(h, id, q.toByteArray(), big);
	}

	private static void payload(ByteArrayOutputStream h, int id, byte[] p, boolean big) {
		h.write(id);
		if (big) {
			le(h, 0, 2);
			le(h, p.length, 4);
		} else {
			length(h, p.length);
		}
		h.write(p, 0, p.length);
	}

	private static void block(ByteArrayOutputStream out, byte[] b) {
		length(out, b.length);
		out.write(b, 0, b.length);
	}

	// 16 bits, or 0 and 32 bits when it does not fit or is 0
	private static void length(ByteArrayOutputStream out, int n) {
		if (n > 0 && n <= 0xffff) {
			le(out, n, 2);
		} else {
			le(out, 0, 2);
			le(out, n, 4);
		}
	}

	// n in k bytes, little-endian
	private static void le(ByteArrayOutputStream out, int n, int k) {
		for (int i = 0; i < k; i++) {
			out.write(n >> (8 * i));
		}
	}

	// java -cp target/classes stub.Book book.txt book.dat
	public static void main(String[] args) throws IOException {
		File src = new File(args[0]);
		File dir = src.getAbsoluteFile().getParentFile();
		// the frames of the other .txt files beside the source follow its own
		String text = new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8);
		File[] parts = dir.listFiles();
		Arrays.sort(parts);
		for (File f : parts) {
			if (f.getName().endsWith(".txt") && !f.equals(src.getAbsoluteFile())) {
				text += "\n" + new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			}
		}
		Book book = new Book(text, dir);
		FileOutputStream out = new FileOutputStream(args[1]);
		out.write(book.book());
		out.close();
	}
}
