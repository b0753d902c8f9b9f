package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A book: a header table of tagged blocks, plus a main body, optional sections, and per-session
 * vars and flags.
 */
public class Content {

	static final int FILE_FRAME = 1;
	static final int FILE_BACKGROUND = 32;
	static final int FILE_DEF_STYLE = 35;
	static final int FILE_DEF = 37;
	static final int FILE_MESSAGE = 45;

	static final String FLAG_DO_NOT_ENCODE = "T";

	protected Main app;
	protected StoredData m_header = null;
	byte[] table = null;
	protected StoredData body = null;
	StoredData[] contents = null;
	protected byte[][] frameNames = null;
	protected byte[][] extraNames = null;
	protected byte[][] outNames = null;
	protected byte[][] condNames = null;
	protected byte[][] styles = null;
	protected byte[][] m_aScript = null;
	protected Hashtable vars = null;
	protected Image[] m_aimg = null;

	public boolean checked = false;
	public int[] flags = new int[6];
	public Style style = null;
	public boolean skipAppStyle = false;
	public SmileSet picts = null;

	public int m_iId = 0;
	protected int m_iBookId = -1;
	protected int m_iProtect = -1;

	public Content() {
		app = null;
	}

	public Content(Main app) {
		this.app = app;
	}

	/**
	 * The answer is cached in m_iProtect: -1 not decided yet, 0 not trusted, 1 trusted. A true
	 * result leaves it at -1, so the question is asked again next time.
	 */
	public boolean needTrust() {
		if (m_iProtect == -1) {
			if (
				((app.m_settings.m_aiOption[1]&0x400) != 0) ||
				app.m_catalog.findBlock(FILE_MESSAGE) == -1
				) {
				m_iProtect = 1;
			} else {
				String sMessage = getText(176);
				// A "-" prefix removes the stored trust for the rest of the text and marks the
				// book untrusted without asking.
				if (sMessage.startsWith(Content.TIC_MINUS)) {
					app.m_settings.delTrust(sMessage.substring(1));
					m_iProtect = 0;
				} else if (
					FLAG_DO_NOT_ENCODE.equals(sMessage) ||
					app.m_settings.isTrust(sMessage)
				) {
					m_iProtect = 1;
				} else if (sMessage.startsWith(Content.TIC_PLUS)) {
					return true;
				} else if (findBlock(FILE_DEF) != -1 ||
					findBlock(169) != -1 ||
					findBlock(173) != -1 || // Script
					findBlock(FILE_SMILES) != -1) {
					return true;
				} else {
					m_iProtect = 1;
				}
			}
		}
		return false;
	}

	public boolean isTrust() {
		// When the catalog has no message block, every book counts as trusted.
		return m_iProtect == 1 || app.m_catalog.findBlock(FILE_MESSAGE) == -1;
	}

	public String getRs() {
		String sRs = m_header.m_sName;
		if (sRs != null && sRs.startsWith("F_")) {
			return sRs;
		}
		return null;
	}

	public void addRs(Hashtable result) {
		close();
		String sRs = getRs();
		if (sRs != null) {
			result.put(sRs, sRs);
		}
	}

	public void close() {
		// The content currently shown is never closed, because its data is still in use.
		if (app.isCurrent(this)) {
			return;
		}
		m_header.close();
		if (body!=null) body.close();
		if (contents != null) {
			for (int i = 0; i < contents.length; i++) {
				contents[i].close();
			}
		}
		// Dropping the table makes the next findBlock read the header again.
		table = null;
	}

	public int getBookId() {
		if (m_iBookId != -1) {
			return m_iBookId;
		}
		if (body != null) {
			// The first body byte is cached as the book id. Without a body the result is 0 and
			// nothing is cached.
			m_iBookId = body.readFirstByte();
			return m_iBookId;
		}
		return 0;
	}

	public void loadVars() {
		vars = loadTable(133);
		loadFlags();
	}

	public void setVarVal(VarVal[] avv) {
		if (avv == null) {
			return;
		}
		for (int i = 0; i < avv.length; i++) {
			VarVal vv = avv[i];
			if (vv == null) {
				continue;
			}
			String name = vv.m_sVar;
			String value = vv.m_sVal;
			if (name == null || value == null) {
				continue;
			}
			putEncoded(name, value);
		}
	}

	public void loadFlags() {
		for (int i = 0; i < flags.length; i++) {
			// Flags come from blocks 13 onward; the first missing block stops the loop and leaves
			// the later flags unchanged.
			int value = getInt(13 + i);
			if (value == -1) {
				break;
			}
			flags[i] = value;
		}
	}

	public static void put(Hashtable h, String name, Object value) {
		if (value != null) {
			h.put(name, value);
		}
	}

	public void put(String name, Object value) {
		// A null value removes the variable instead of storing null.
		if (value == null) {
			if (vars != null) {
				vars.remove(name);
			}
			return;
		}
		if (vars == null) {
			vars = new Hashtable();
		}
		vars.put(name, value);
	}

	public void putEncoded(String name, String value) {
		put(name, K.b_(value));
	}

	public Object get(String name) {
		if (vars == null) {
			return null;
		}
		return vars.get(name);
	}

	public String getString(String varName) {
		if ("FLAG".equals(varName)) {
			return getFlag();
		}
		// Only byte[] values read as text here; other types give null.
		byte[] b = get(varName) instanceof byte[] ? (byte[]) get(varName) : null;
		if (b != null) {
			char[] c = K.T_(b, 0, b.length);
			return new String(c);
		}
		return null;
	}

	public String getFlag() {
		StringBuffer sb = new StringBuffer();
		int[] flags = this.flags;
		sb.append(String.valueOf(flags[0]));
		for (int i = 1; i < flags.length; i++) {
			sb.append('-');
			sb.append(String.valueOf(flags[i]));
		}
		return sb.toString();
	}

	public byte[] getScript(int ref) {
		if (m_aScript == null) {
			m_aScript = getArray(173, true);
		}
		if (m_aScript != null && ref < m_aScript.length) {
			byte[] b = m_aScript[ref];
			// a two-byte entry is a reference to another script
			if (b.length == 2) {
				ref = (b[0]&0xff) + ((b[1]&0xff)<<8);
				if (ref >= m_aScript.length) {
					return null;
				}
				b = m_aScript[ref];
			}
			return b;
		}
		return null;
	}

	public byte[] dumpVar(FrameContext s) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(0x01);
		K.v_("MASK=", bos);
		// _7 packs the mask in its high 16 bits and the counter in its low 16; each dump entry
		// starts with 0x01.
		K.k_((s._7>>16)&0xffff, bos);
		bos.write(0x01);
		K.v_("COUNTER=", bos);
		K.k_(s._7&0xffff, bos);
		bos.write(0x01);
		K.v_("FLAG=", bos);
		K.v_(getFlagValue(), bos);
		// vars must be non-null here.
		for (Enumeration e = vars.keys(); e.hasMoreElements(); ) {
			String var = (String) e.nextElement();
			byte[] b = get(var) instanceof byte[] ? (byte[]) get(var) : null;
			if (b != null && b.length != 0) {
				bos.write(0x01);
				K.v_(var, bos);
				bos.write('=');
				bos.write(b, 0, b.length);
			}
		}
		return bos.toByteArray();
	}

	public void appendVars(StringBuffer sb) {
		for (Enumeration e = vars.keys(); e.hasMoreElements(); ) {
			String var = (String) e.nextElement();
			String value = getString(var);
			if (value == null) {
				continue;
			}
			sb.append(' ');
			sb.append(var);
			sb.append('=');
			sb.append(K.f_(value));
		}
	}

	public byte[] convert(byte[] s) {
		SmileSet w = pictSource();
		if (w == null) {
			return s;
		}
		return w.convert(s);
	}

	private SmileSet pictSource() {
		// The order is this book's own pictures (never the catalog's), then the app's pictures,
		// then the catalog's.
		if (app.m_catalog != this && picts != null) {
			return picts;
		}
		if (app.picts != null) {
			return app.picts;
		}
		Content a = app.m_catalog;
		if (a.picts != null) {
			return a.picts;
		}
		return null;
	}

	public Image getImage(int id) {
		SmileSet w = pictSource();
		if (w == null) {
			return null;
		}
		return w.getImage(id);
	}

	public void loadPicts(Content prev) {
		byte[][] a = getArray(171, true);
		if (a != null) {
			SmileSet w = new SmileSet(a);
			if (w.valid) {
				picts = w;
				return;
			}
		}
		if (prev != null) {
			picts = prev.picts;
		}
	}

	public void loadAppPicts() {
		byte[][] a = getArray(FILE_SMILES, true);
		if (a != null) {
			SmileSet w = new SmileSet(a);
			if (w.valid) {
				app.picts = w;
			}
		}
	}

	public void storeSmile() {
		byte[][] a = getArray(FILE_SMILES, true);
		if (a != null) {
			app.m_settings.storeList(a, "SMILE");
			app.m_settings.loadSmile();
		}
	}

	public void loadSmile() {
		app.m_settings.loadSmile();
	}

	public void deleteSmile() {
		app.m_settings.delete("SMILE");
		app.picts = null;
	}

	public void applyStyle(int styleId) {
		if (styleId == 0) {
			return;
		}
		byte[][] a = getArray(169, true);
		// Style ids are 1-based; 0 means no change.
		if (a != null && --styleId < a.length) {
			applyStyleBytes(a[styleId]);
		}
	}

	private void applyStyleBytes(byte[] data) {
		if (data == null) {
			app.m_styleKP = null;
		} else {
			app.m_styleKP = new Style(this, null, false, data);
		}
		// The catalog style is rebuilt and the history forgets cached formats, so pages are laid
		// out again with the new style.
		Content owner = app.m_catalog;
		style = null;
		owner.style = null;
		owner.initStyle();
		app.m_history.forgetFormat(false);
	}

	public void applySavedStyle(int styleId) {
		if (styleId == 0) {
			return;
		}
		byte[][] a = getArray(169, true);
		if (a != null && --styleId < a.length) {
			byte[] data = a[styleId];
			app.m_settings.delete("KPSTYLE");
			app.m_settings.store("KPSTYLESET", data);
			applyStyleBytes(data);
		}
	}

	public void applyKpStyle() {
		applyStyleBytes(app.m_settings.getKpStyle());
	}

	public void resetKpStyle() {
		app.m_settings.delete("KPSTYLE");
		app.m_settings.delete("KPSTYLESET");
		applyStyleBytes(null);
	}

	public Style getStyle(Style parent, boolean root, int styleId) {
		byte[] data = null;
		// Id 0, or an id past the table, gives a style built from null data.
		if (styleId > 0) {
			styleId--;
			if (styles == null) {
				styles = getArray(163);
			}
			if (styleId < styles.length) {
				data = styles[styleId];
			}
		}
		return new Style(this, parent, root, data);
	}

	public void initStyle() {
		if (style != null) {
			return;
		}
		Style parent = skipAppStyle ? null : app.getStyle();
		int styleId = getInt(Content.FILE_DEF_STYLE, 0);
		style = getStyle(parent, false, styleId);
		setBackgroundStyle(styleId);
	}

	public void setBackgroundStyle(int styleId) {
		// The background block applies only when the book sets no default style.
		if (styleId != 0) {
			return;
		}
		int pict = getInt(Content.FILE_BACKGROUND, -1);
		if (pict != -1) {
			style.layout = 0;
			style.backgroundColor = pict;
			style.image = null;
			style.altImage = null;
			style.colorFrom = null;
			style.colorTo = null;
		}
	}

	public boolean isEncoded() {
		return ((app.m_settings.m_aiOption[0]&0x4000) != 0) ||
			((flags[0]&1) != 0);
	}

	public String getMessage() {
		String message = getString(VAR_MESSAGE);
		if (message == null) {
			return "";
		}
		if (isEncoded()) {
			return K.O_(message);
		}
		return message;
	}

	public boolean isLongMessage() {
		String s = getMessage();
		int n = s.length();
		// The limit is 70 characters when K.I_ holds for the text, otherwise 160.
		if (K.I_(s)) {
			return n > 70;
		} else {
			return n > 160;
		}
	}

	static final String VAR_MESSAGE = "MESSAGE";

	public void loadRecords(Main owner, RecordStore rs) throws Exception {
	}

	public void saveRecords(RecordStore rs, String rsId) throws Exception {
	}

	/**
	 * Size estimate: 0x0a bytes for each block and the whole book. A 100-byte header, 50-byte body
	 * and one 20-byte section give 100+60+30+10 = 200.
	 */
	public int getSize() {
		int n = m_header.m_iLength;
		if (body != null) {
			n += body.m_iLength;
			n += 0x0a;
		}
		if (contents != null) {
			for (int i = 0; i < contents.length; i++) {
				n += contents[i].m_iLength;
				n += 0x0a;
			}
		}
		n += 0x0a;
		return n;
	}

	public FrameContext getStart() {
		return getContext(0);
	}

	public FrameContext getRootContext() {
		FrameContext s = getContext(0);
		UndoHistory undo = new UndoHistory(app);
		undo.setUndo(s);
		app.m_history = undo;
		Main.gc();
		return s;
	}

	public FrameContext getLogo() {
		int pos = getInt(39);
		if (pos == -1) {
			return getStart();
		}
		return newContext(pos);
	}

	public boolean isRoot(int frameId) {
		return frameId == getInt(0);
	}

	public boolean isCity(FrameContext s) {
		return s != null &&
			s._3 == this &&
			s.frameId == getInt(4);
	}

	public boolean isSpecial(int frameId) {
		return frameId == getInt(2) ||
			frameId == getInt(3);
	}

	public boolean isPlainCity(int frameId) {
		return !isSpecial(frameId) &&
			frameId != getInt(FILE_FRAME) &&
			hasHeaderFrame(FILE_FRAME);
	}

	public FrameContext getDefault() {
		int frameId = getInt(FILE_DEF);
		if (frameId == -1) {
			frameId = getInt(0);
		}
		return newContext(frameId);
	}

	public InputStream openContent(int contentId) {
		return body.openStream(app, contentId);
	}

	public boolean checkCondition(int id, FrameContext s) {
		if (condNames == null) {
			condNames = getArray(130);
		}
		String cond = getName(id, condNames);
		if (cond != null) {
			char code = cond.charAt(0);
			switch (code) {
			case '#': {
				int ref = K.parseInt(cond.substring(1), -1);
				if (ref != -1) {
					byte[] script = getScript(ref);
					String z = Script.evalScript(app, s, script);
					boolean pos = z.length() > 0;
					app.notifyScriptError();
					return pos;
				}
			}
			break;
			case '*': {
				cond = cond.substring(1);
				if ("MASK".equals(cond)) {
					return ((s._7>>16)&0xffff) != 0; 
				} else if ("COUNTER".equals(cond)) {
					return (s._7&0xffff) != 0; 
				} else if ("FLAG".equals(cond)) {
					return getFlagValue().length() > 0;
				}
				return get(cond) != null;
			}
			default:
				if (cond.startsWith("F:")) {
					return K.a_(cond, flags);
				} else if (cond.startsWith("O:")) {
					return K.a_(cond, app.m_settings.m_aiOption);
				}
				return app.checkCondition(cond, s);
			}
		}
		return false;
	}

	/**
	 * Lists the set bits as 1-based numbers, 24 bits per flag word. flags[0]=5 and flags[1]=1 give
	 * "1,3,25".
	 */
	public String getFlagValue() {
		int[] flags = this.flags;
		StringBuffer sb = new StringBuffer();
		boolean start = true;
		int bits = 0;
		for (int j = 0; j < flags.length; j++) {
			int n = flags[j];
			for (int i = 0; i < 24; i++) {
				bits++;
				if ((n&1) != 0) {
					if (!start) {
						sb.append(',');
					}
					start = false;
					sb.append(bits);
				}
				n >>= 1;
			}
		}
		return sb.toString();
	}

	public void appendValue(int id, FrameContext s, ByteArrayOutputStream bos) {
		if (outNames == null) {
			outNames = getArray(129);
		}

		String var = getName(id, outNames);
		if (var == null) {
			return;
		}
		char code = var.charAt(0);
		switch (code) {
		case '#': {
			int ref = K.parseInt(var.substring(1), -1);
			if (ref != -1) {
				byte[] script = getScript(ref);
				byte[] value = K.b_(Script.evalScript(app, s, script));
				bos.write(value, 0, value.length);
				app.notifyScriptError();
			}
		}
		break;
		case '*': {
			var = var.substring(1);
			Object value = null;
			if ("MASK".equals(var)) {
				value = String.valueOf((s._7>>16)&0xffff); 
			} else if ("COUNTER".equals(var)) {
				value = String.valueOf(s._7&0xffff); 
			} else if ("FLAG".equals(var)) {
				value = getFlagValue();
			} else {
				value = vars.get(var);
			}
			if (value instanceof byte[]) {
				byte[] b = (byte[]) value;
				bos.write(b, 0, b.length);
			} else if (value instanceof String) {
				K.v_((String) value, bos);
			}
		}
		break;
		default:
			if (var.startsWith("F:")) {
				if (K.a_(var, flags)) {
					K.v_("\u0414\u0430", bos);
				} else {
					K.v_("\u041d\u0435\u0442", bos);
				}
			} else if (var.startsWith("O:")) {
				if (K.a_(var, app.m_settings.m_aiOption)) {
					K.v_("\u0414\u0430", bos);
				} else {
					K.v_("\u041d\u0435\u0442", bos);
				}
			} else {
				app.appendValue(var, s, bos);
			}
		}
	}

	public InputStream getContentInputStream(int bookId) {
		if (contents != null && bookId < contents.length) {
			return contents[bookId].openStream(app, 0);
		}
		return null;
	}

	public Image getContentImage(int bookId) {
		if (m_aimg == null) {
			m_aimg = new Image[contents.length];
		}
		Image image = m_aimg[bookId];
		if (image == null) {
			image = K.loadImage(contents[bookId].getBytes());
			m_aimg[bookId] = image;
		}
		return image;
	}

	public void go(FrameContext s, int action, int bookId, boolean undoEnabled) {
		// Undo is recorded only when undoEnabled is false and the frame is not special.
		boolean undo = !undoEnabled && !isSpecial(s.frameId);
		// When bits 21-23 are all set, the low 20 bits index a named command. Otherwise the low 21
		// bits are a frame id and bits 21-23 are the decoration.
		if ((action&0x00e00000) != 0x00e00000) {
			int deco = (action>>21)&0x07;
			FrameContext context = newContext(s, action&0x001fffff, deco, bookId);
			// A plain jump into a book runs the version check; a false result suppresses undo.
			if (deco == 0 && bookId != 0) {
				undo &= runVersionCheck(bookId, context);
			}
			if (undo && deco == 0) {
				app.m_history.setUndo(s);
			}
			app.setDisplay(context);
		} else {
			String func = getFrameName(action&0x000fffff);
			// A command issued from the catalog is never filtered by allowNav.
			boolean skip = (s._3 == app.m_catalog); 
			if (func != null && allowNav(undoEnabled, skip, func)) {
				if (undo) {
					app.m_history.setUndo(s);
				}
				if (func.startsWith("F:")) {
					K.s_(func, flags);
					app.setDisplay(s, 0, true, undo, false);
				} else if (func.startsWith("O:")) {
					K.s_(func, app.m_settings.m_aiOption);
					app.m_settings.storeOption();
					app.updateAuto();
					app.updateCommand(s, undo, false);
				} else {
					app.elabCommand(func, s, undo);
				}
			}
		}
	}

	private boolean runVersionCheck(int version, FrameContext s) {
		try {
			// With bit 15 set, the low 14 bits pick a script and bit 14 is the result. 0xC005 runs
			// script 5 and returns true. Any other value shows an error and returns false.
			if ((version&(1<<15)) != 0) {
				int ref = version&0x3fff;
				byte[] script = s._3.getScript(ref);
				Script.evalScript(app, s, script);
				app.notifyScriptError();
				return (version&(1<<14)) != 0;
			} else {
				String text = "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u0430 \u0441\u043c\u0435\u043d\u0430 \u0432\u0435\u0440\u0441\u0438\u0438 \u041a\u041f";
				Script.scriptError(text, null);
			}
		} catch (Exception ex) {
		}
		return false;
	}

	private boolean allowNav(boolean undoEnabled, boolean skip, String func) {
		// While undoEnabled is set outside the catalog, only ROOT, CITY, TOP, LEFT and VIDEO
		// commands pass.
		if (undoEnabled && !skip) {
			return 
				"ROOT".equals(func)
				|| "CITY".equals(func)
				|| "TOP".equals(func)
				|| "LEFT".equals(func)
				|| func.startsWith("VIDEO ");			
		}
		return true;
	}

	public byte[] getBytes(int blockId) {
		int pos = findBlock(blockId);
		if (pos != -1 && pos + 2 <= table.length) {
			// The length is 2 bytes little-endian; 0 means a 4-byte length follows.
			int len = (table[pos++]&0xff) | ((table[pos++]&0xff)<<8);
			if (len == 0) {
				if (pos + 4 > table.length) {
					return new byte[0];
				}
				len = (table[pos++]&0xff) | ((table[pos++]&0xff)<<8) | ((table[pos++]&0xff)<<16) | ((table[pos++]&0xff)<<24);
			}
			InputStream is = new ByteArrayInputStream(table, pos, len);
			try {
				return K.E_(is);
			} catch (Exception ex) {
			}
		}
		return new byte[0];
	}

	public boolean hasHeaderFrame(int blockId) {
		int pid = getInt(blockId);
		if (pid != -1) {
			return true;
		}
		Content parent = app.m_catalog;
		if (parent != null && parent != this) {
			pid = parent.getInt(blockId);
			return pid != -1;
		}
		return false;
	}

	public FrameContext getContext(int blockId) {
		int pid = getInt(blockId);
		if (pid != -1) {
			return newContext(pid);
		}
		Content parent = app.m_catalog;
		if (parent != null && parent != this) {
			pid = parent.getInt(blockId);
			if (pid != -1) {
				return parent.newContext(pid);
			}
		}
		return null;
	}

	protected FrameContext newContext(FrameContext referer, int frameId, int deco, int bookId) {
		FrameContext s = new FrameContext(this, frameId);
		if (referer != null) {
			s._7 = K.o_(referer._7, deco, bookId);
			s.setPict(referer.m_vPict);
		}
		return s;
	}

	protected FrameContext newContext(int frameId) {
		return newContext(null, frameId, 0, 0);
	}

	protected int findBlock(int blockId) {
		if (table == null) {
			table = m_header == null ? null : m_header.getBytes();
			if (table == null) {
				return -1;
			}
		}
		// ids without the high bit hold a 3-byte value, others a length-prefixed payload
		for (int pos = 0; pos < table.length;) {
			int id = table[pos++]&0xff;
			if (id == blockId) {
				// The position returned is just after the id byte.
				return pos;
			}
			if ((id&0x80) == 0) {
				pos += 3;
				continue;
			}
			if (pos + 2 > table.length) {
				break;
			}
			int len = (table[pos++]&0xff) | ((table[pos++]&0xff)<<8);
			if (len == 0) {
				if (pos + 4 > table.length) {
					break;
				}
				len = (table[pos++]&0xff) | ((table[pos++]&0xff)<<8) | ((table[pos++]&0xff)<<16) | ((table[pos++]&0xff)<<24);
			}
			// A negative or overrunning length means a damaged table, so the search stops.
			if (len < 0 || len > table.length - pos) {
				break;
			}
			pos += len;
		}
		return -1;
	}

	public int getInt(int blockId) {
		return getInt(blockId, -1);
	}

	public int getInt(int blockId, int def) {
		int pos = findBlock(blockId);
		// The value is a 3-byte little-endian number, so it is never negative; a missing or short
		// block gives def.
		if (pos == -1 || pos + 3 > table.length) {
			return def;
		}
		int ref = (table[pos++]&0xff) | ((table[pos++]&0xff)<<8) | ((table[pos++]&0xff)<<16);
		return ref;
	}

	protected byte[][] getArray(int blockId) {
		return getArray(blockId, false);
	}

	protected byte[][] getArray(int blockId, boolean nullable) {
		int pos = findBlock(blockId);
		if (pos == -1 || pos + 2 > table.length) {
			return nullable?null:new byte[0][];
		}
		boolean big = false;
		int len = (table[pos++]&0xff) | ((table[pos++]&0xff)<<8);
		if (len == 0) {
			if (pos + 4 > table.length) {
				return nullable?null:new byte[0][];
			}
			len = (table[pos++]&0xff) | ((table[pos++]&0xff)<<8) | ((table[pos++]&0xff)<<16) | ((table[pos++]&0xff)<<24);
			big = true;
		}
		InputStream is = new ByteArrayInputStream(table, pos, len);
		try {
			// The count is read with K.m_ for a block with a 4-byte length, and with K.n_
			// otherwise. A count larger than the remaining bytes is rejected.
			int size = big?K.m_(is):K.n_(is);
			if (size < 0 || size > is.available()) {
				return nullable?null:new byte[0][];
			}
			byte[][] a = new byte[size][];
			for (int i = 0; i < size; i++) {
				a[i] = K.E_(is);
			}
			return a;
		} catch (Exception ex) {
		}
		return nullable?null:new byte[0][];
	}

	protected String getFrameName(int targetId) {
		if (targetId >= 0) {
			int id = targetId;
			if (frameNames == null) {
				 frameNames = getArray(128);
				 extraNames = getArray(160);
			}
			byte[][] a = frameNames; 
			// Indexes past the end of frameNames continue into extraNames.
			if (id >= frameNames.length) {
				id -= frameNames.length; 
				a = extraNames;
			}
			if (id >= a.length) {
				return null;
			}
			byte[] b = a[id];
			char[] c = K.T_(b, 0, b.length);
			return new String(c);
		}
		return null;
	}

	protected String getName(int id, byte[][] a) {
		if (id >= 0 && id < a.length) {
			byte[] b = a[id];
			char[] c = K.T_(b, 0, b.length);
			return new String(c);
		}
		return null;
	}

	public String getText(int blockId) {
		byte[] b = getBytes(blockId);
		char[] c = K.T_(b, 0, b.length);
		return new String(c);
	}

	protected Hashtable loadTable(int blockId) {
		Hashtable result = new Hashtable();
		byte[][] a = getArray(blockId);
		if (a.length > 0) {
			for (int i = 0; i < a.length; i++) {
				byte[] b = a[i];
				int pos = indexOfEq(b);
				// Entries need a non-empty name and a non-empty value after '='. Names are
				// upper-cased, so "speed=3" is stored as SPEED.
				if (pos > 0) {
					int len = b.length - pos - 1;
					if (len > 0) {
						String var = new String(K.T_(b, 0, pos)).toUpperCase();
						byte[] value = new byte[len];
						System.arraycopy(b, pos + 1, value, 0, len);
						result.put(var, value);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Shares the parsed data of s instead of reading it again, and marks this content trusted.
	 */
	protected void setUseInfo(Content s) {
		m_header = s.m_header;
		table = s.table;
		body = s.body;
		contents = s.contents;
		frameNames = s.frameNames;
		extraNames = s.extraNames;
		outNames = s.outNames;
		condNames = s.condNames;
		styles = s.styles;
		m_aScript = s.m_aScript;
		m_aimg = s.m_aimg;
		style = s.style;
		picts = s.picts;
		m_iProtect = 1;
	}

	private int indexOfEq(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '=') {
				return i;
			}
		}
		return -1;
	}

	static final String TIC_PLUS = "+";
	static final String TIC_MINUS = "-";

	static final int FILE_SMILES = 168;
}
