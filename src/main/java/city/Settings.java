/*
 * Keeps the application's persistent settings and saved content in MIDP record stores, and mirrors
 * them in fields of this class and of Main. The constructor loads each setting store in turn (read
 * counter, options, font, audio, smileys, login info, lists, trusted ids), builds the StoreDir,
 * and then removes F_ stores that are not keys of the table given to m_sdir.addRs. Single values
 * sit in one-record stores handled by load and store. Lists use one record per entry through
 * loadList and storeList, and whole Content objects go through writeQuest and readQuest. Name
 * prefixes group the stores: F_ for saved content listed in m_sdir, and V_ and Q_ for the groups
 * that delData and delModule clear.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class Settings {

    /**
     * Volume percentages indexed by the low four bits of m_iAudio. There are 11 entries for
     * indices 0 to 10, so readers clamp the index to 10 because four bits can hold up to 15.
     */
    public static int[] m_aiAudioLevel = {
            0, 15, 20, 30, 40, 50, 60, 70, 80, 90, 100
    };

    private Main app = null;

    public StoreDir m_sdir = null;
    public int m_iRsSize = 0;
    private int fontStyle = 0;
    private Font m_font = null;

    private int m_iDeliver = 0;
    private int m_iRead = 0;

    /**
     * Sixteen slots of decoded lists. The constructor fills slots 1-5, 7, 8, 9 and 12 from their
     * stores, and the other slots stay null.
     */
    public String[][] m_list = new String[16][];

    /**
     * Two option words, each persisted as three little-endian bytes, so only the low 24 bits
     * survive a save. Bits 4096 and 8192 of the first word change how getFont picks style and
     * size.
     */
    public int[] m_aiOption = new int[2];

    // low 4 bits: volume index, bit 0x10: repeat
    private int m_iAudio = 10;

    // whether the VIT record store exists, set by checkVit()
    private boolean vitPresent = false;

    /**
     * Trusted ids persisted in the PID store, with the newest first. It is null when none are
     * stored.
     */
    private String[] m_asPid = null;
    /**
     * Cache of Content objects by name. erase and the store-changing methods replace it with an
     * empty table.
     */
    private Hashtable m_htUse = new Hashtable();

    /**
     * The load order matters: m_sdir must exist before eraseTemp calls addRs on it, and m_list is
     * reset after setMainInfo so only the lists loaded below fill it. Any exception ends loading
     * at that step and leaves the later fields at their defaults.
     */
    public Settings(Main main) {
        try {
            app = main;
            loadRead();
            loadOption();
            loadFont();
            loadAudio();
            loadSmile();
            setMainInfo(loadList("INFO"));
            m_list = new String[16][];
            m_sdir = new StoreDir(app, this, "DIR");
            eraseTemp(new Hashtable());
            m_list[1] = cvtAs(loadList("UIDLIST"), null);
            m_list[2] = cvtAs(loadList("EMAILLIST"), null);
            m_list[3] = cvtAs(loadList("SUBJECTLIST"), null);
            m_list[4] = cvtAs(loadList("MESSAGELIST"), null);
            m_list[5] = cvtAs(loadList("ATTACHLIST"), null);
            m_list[7] = cvtAs(loadList("CHATLIST"), null);
            m_list[8] = cvtAs(loadList("FORUMLIST"), null);
            m_list[9] = cvtAs(loadList("SSLIST"), null);
            m_list[12] = cvtAs(loadList("SITELIST"), null);
            m_asPid = cvtAs(loadList("PID"), null);
        } catch (Throwable t) {
        }
    }

    public Content getUse(String s) {
        return (Content) m_htUse.get(s);
    }


    public void putUse(String s, Content q) {
        m_htUse.put(s, q);
    }

    /**
     * Deletes every F_ store whose name is not a key of the table once m_sdir.addRs has run on it.
     * Called from the constructor with an empty table, it keeps only the names that addRs places
     * there. listRecordStores returns null when the MIDlet has no stores, which is why the check
     * is needed.
     */
    public void eraseTemp(Hashtable hashtable) {
        m_sdir.addRs(hashtable);
        String[] as = RecordStore.listRecordStores();
        if (as != null) {
            int i = as.length;
            while(--i >= 0) {
                String s = as[i];
                if (s.startsWith("F_") && hashtable.get(s) == null) {
                    delete(s);
                }
            }
        }
    }

    public void delData() {
        String[] as = RecordStore.listRecordStores();
        if (as != null) {
            int i = as.length;
            while(--i >= 0) {
                String s = as[i];
                if (s.startsWith("V_")) {
                    delete(s);
                }
            }
        }
    }

    public void delModule() {
        String[] as = RecordStore.listRecordStores();
        if (as != null) {
            int i = as.length;
            while(--i >= 0) {
                String s = as[i];
                if (s.startsWith("Q_")) {
                    delete(s);
                }
            }
        }
    }

    /**
     * Deletes every store except INFO, so the login data survives, and resets the in-memory
     * settings to their defaults. resetFont writes the FONT store again, so that store exists
     * after the wipe. The reset options are not saved until storeOption runs.
     */
    public void erase() {
        m_htUse = new Hashtable();
        String[] as = RecordStore.listRecordStores();
        if (as != null) {
            for (int i = 0; i < as.length; i++) {
                String s = as[i];
                if (!"INFO".equals(s)) {
                    delete(s);
                }
            }
        }
        m_aiOption = new int[2];
        m_aiOption[0] = 65536;
        m_iAudio = 10;
        m_list = new String[16][];
        fontStyle = 0;
        vitPresent = false;
        resetFont();
        m_sdir.erase();
    }

    /**
     * Records are read by position as uid, password, nick and email. A shorter list leaves the
     * remaining Main fields unchanged.
     */
    private void setMainInfo(byte[][] a) {
        if (a != null) {
            int i = a.length;
            if (i > 0) {
                app.m_sUid = K.toString(a[0]);
            }
            if (i > 1) {
                app.m_sPassword = K.toString(a[1]);
            }
            if (i > 2) {
                app.m_sNick = K.toString(a[2]);
            }
            if (i > 3) {
                app.m_sEmail = K.toString(a[3]);
            }
        }

    }

    /**
     * Removes only the list stores. INFO, PID and the single-value settings are kept.
     */
    public void eraselist() {
        delete("CHATLIST");
        delete("FORUMLIST");
        delete("MESSAGELIST");
        delete("UIDLIST");
        delete("EMAILLIST");
        delete("SUBJECTLIST");
        delete("ATTACHLIST");
        delete("SSLIST");
        delete("SITELIST");
        m_list = new String[16][];
    }

    /**
     * An empty array is ignored, so the stored login data is never replaced by nothing.
     */
    public void setInfo(byte[][] aInfo) {
        if (aInfo.length > 0) {
            storeList(aInfo, "INFO");
            setMainInfo(aInfo);
        }
    }

    public void storeMessage(String s) {
        byte[] b = K.b_(s);
        if (b != null) {
            store("MESSAGE", b);
        }
    }

    public byte[] loadMessage() {
        return (load("MESSAGE"));
    }

    /**
     * The first record becomes the application's default Style, and the cached formatting in the
     * history is then dropped so it is rebuilt with that style.
     */
    public void storeKpStyle(byte[][] aStyle) {
        if (aStyle != null) {
            storeList(aStyle, "KPSTYLE");
            if (aStyle.length > 0) {
                app.m_styleDefault = new Style(app.m_catalog, null, false, aStyle[0]);
                app.m_history.forgetFormat(false);
            }
        }
    }

    /**
     * A one-record KPSTYLESET store takes priority. Otherwise the first record of KPSTYLE is used,
     * or null if both are missing.
     */
    public byte[] getKpStyle() {
        byte[] res = load("KPSTYLESET");
        if (res != null) {
            return res;
        }

        byte[][] a = loadList("KPSTYLE");
        if (a != null && a.length > 0) {
            return a[0];
        }
        return null;
    }

    /**
     * Errors are swallowed, so deleting a store that does not exist is harmless. Much of this
     * class depends on that.
     */
    public void delete(String s) {
        try {
            RecordStore.deleteRecordStore(s);
        } catch (Exception e) {
        }
    }

    /**
     * When rsName is given, the raw list is also saved under that name. The result is null for
     * null or empty input, and also when any single entry is null, rather than a partial array.
     */
    public String[] cvtAs(byte[][] aAs, String rsName) {
        if (aAs != null) {
            if (rsName != null){
                storeList(aAs, rsName);
            }
            if (aAs.length > 0) {
                String as[] = new String[aAs.length];
                for (int i = 0; i < aAs.length; i++) {
                    byte abyte0[] = aAs[i];
                    if (abyte0 == null) {
                        return null;
                    }
                    as[i] = K.toString(abyte0, 0, abyte0.length);
                }

                return as;
            }
        }
        return null;
    }

    /**
     * One leading + or - is ignored, so "+123" and "-123" both match a stored "123".
     */
    public boolean isTrust(String s) {
        if (s == null || m_asPid == null) {
            return false;
        }
        if (s.startsWith("+") || s.startsWith("-")) {
            s = s.substring(1);
        }
        for (int i = 0; i < m_asPid.length; i++) {
            if (s.equals(m_asPid[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips a leading sign the same way isTrust does. A duplicate id returns early without
     * rewriting the store. A new id is put at the front and the whole list is saved again.
     */
    public void addTrust(String s) {
        if (s != null) {
            if (s.startsWith("+") || s.startsWith("-")) {
                s = s.substring(1);
            }
            if (m_asPid != null) {
                for (int i = 0; i < m_asPid.length; i++) {
                    if (s.equals(m_asPid[i])) {
                        return;
                    }
                }

                String[] as = new String[m_asPid.length + 1];
                as[0] = s;
                System.arraycopy(m_asPid, 0, as, 1, m_asPid.length);
                m_asPid = as;
            } else {
                m_asPid = new String[1];
                m_asPid[0] = s;
            }
            storeList(m_asPid, "PID");
        }
    }

    /**
     * Removes every exact match. If nothing matches, neither the array nor the store changes.
     * Removing the last id deletes the PID store and leaves m_asPid null.
     */
    public void delTrust(String s) {
        if (m_asPid != null && s.length() > 0) {
            Vector vector = new Vector();
            boolean flag1 = false;
            for (int i = 0; i < m_asPid.length; i++) {
                String s1 = m_asPid[i];
                if (s.equals(m_asPid[i])) {
                    flag1 = true;
                } else {
                    vector.addElement(s1);
                }
            }

            if (flag1) {
                int j = vector.size();
                if (j == 0) {
                    delTrust();
                } else {
                    m_asPid = new String[j];
                    vector.copyInto(m_asPid);
                    storeList(m_asPid, "PID");
                }
            }
        }
    }

    public void delTrust() {
        delete("PID");
        m_asPid = null;
    }

    /**
     * Recreates rsName from scratch and writes c into it only if the available space, minus a
     * 1000-byte reserve, exceeds c's size. For example, with 50000 bytes available and size 20000,
     * free is 49000 and the text reports 28K, from (49000-20000)/1024. The stage number in the
     * error text shows how far it got: 0 open, 1 sizing, 2 saving, 3 closing. Callers test for the
     * leading "OK". When space is short the empty store is still left created.
     */
    public String writeQuest(Content c, String rsName, String infoStore) {
        delete(rsName);
        Main.gc();
        RecordStore rs = null;
        int stage = 0;
        String result;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            stage = 1;
            m_iRsSize = rs.getSizeAvailable();
            int free = m_iRsSize - 1000;
            int size = c.getSize();
            int freeKb = (free - size) / 1024;
            if (free > size) {
                stage = 2;
                c.saveRecords(rs, infoStore);
                result = "OK, свободно: " + freeKb + "K";
            } else {
                result = "Нет места(" + freeKb + "K)";
            }
            stage = 3;
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            K.close(rs);
            result = "Ошибка-" + stage;
        }
        
        return result;
    }

    /**
     * Opens the store without creating it, so a missing store returns null. Content read from VIT
     * skips the application style. When int 40 is positive, the content shares the catalog's
     * variables instead of keeping its own.
     */
    public Content readQuest(String rsName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rsName, false);
            Message  q = new Message();
            q.skipAppStyle = "VIT".equals(rsName);
            q.loadRecords(app, rs);
            rs.closeRecordStore();
            if (q.getInt(40) > 0) {
                q.vars = app.m_catalog.vars;
            }
            return (q);
        } catch (Exception e) {
            K.close(rs);
        }
        return (null);
    }

    /**
     * Caches whether VIT exists so isVit does not open a record store each time.
     */
    public void checkVit() {
        vitPresent = exists("VIT");
    }

    public boolean isVit() {
        return (vitPresent);
    }

    /**
     * A VIT store that exists but cannot be read clears the cached flag, so later calls skip it.
     */
    public FrameContext getVit() {
        if (vitPresent) {
            Content c = readQuest("VIT");
            if (c != null) {
                c.skipAppStyle = true;
                return (c.getDefault());
            }
            vitPresent = false;
        }
        return (null);
    }

    /**
     * Saves the frame's content as VIT and reports the writeQuest text. The presence flag is set
     * only when that text starts with OK. The command update runs either way.
     */
    public void setVit(FrameContext s, boolean flag) {
        delete("VIT");
        Main.gc();
        String info = writeQuest(s._3, "VIT", "VIT");
        if (info.startsWith("OK")) {
            app.m_screen.notifyMessage(info);
            vitPresent = true;
        } else {
            app.m_screen.notifyError(info);
        }
        app.updateCommand(s, flag, false);
    }

    public void eraseVit(FrameContext s, boolean flag) {
        delete("VIT");
        vitPresent = false;
        Main.gc();
        app.m_screen.notifyMessage("Удалено");
        app.updateCommand(s, flag, false);
    }

    /**
     * Joins the options with dashes, for example {65536, 5} gives "65536-5".
     */
    public String getOption() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.valueOf(m_aiOption[0]));
        for (int i = 1; i < m_aiOption.length; i++) {
            buffer.append('-');
            buffer.append(String.valueOf(m_aiOption[i]));
        }
        return (buffer.toString());
    }

    /**
     * m_iRsSize is refreshed whenever a store is opened for writing. If no write has happened yet,
     * saving the options is used to fill it.
     */
    public int getRsSize() {
        if (m_iRsSize == 0) {
            storeOption();
        }
        return (m_iRsSize);
    }

    /**
     * Three bytes per option, lowest first. For example, 65536 is written as 0, 0, 1.
     */
    public void storeOption() {
        byte[] buffer = new byte[m_aiOption.length * 3];
        int j = 0;
        for (int i = 0; i < m_aiOption.length; i++) {
            int k = m_aiOption[i];
            buffer[j++] = (byte) (k & 255);
            buffer[j++] = (byte) ((k >>> 8) & 255);
            buffer[j++] = (byte) ((k >>> 16) & 255);
        }
        store("OPTION", buffer);
    }

    /**
     * The stored bytes are used only when their count equals three per option. Otherwise the
     * current values stay, which at start-up are zeros.
     */
    public void loadOption() {
        byte[] bytes = load("OPTION");
        if (bytes != null && bytes.length == (m_aiOption.length * 3)) {
            int i = 0;
            for (int j = 0; j < m_aiOption.length; j++) {
                int k = bytes[i++] & 255;
                int l = bytes[i++] & 255;
                int i1 = bytes[i++] & 255;
                m_aiOption[j] = (i1 << 16) | (l << 8) | k;
            }
        }
    }

    void setKpo(String kpo) {
        char[] chars = kpo.toCharArray();
        m_aiOption[0] = K.j_(chars, 0, 8);
        m_aiOption[1] = K.j_(chars, 8, 16);
    }

    /**
     * Directory names map to ids, and the content sits in store F_<id>. An unknown name gives
     * null, while a listed name whose store is missing throws.
     */
    public RecordStore getRs(String name) throws Exception {
        int i = m_sdir.findId(name);
        if (i != -1){
            return RecordStore.openRecordStore("F_" + i, false);
        }
        return null;
    }

    public void writeStoreNum(ByteArrayOutputStream bOut) {
        K.k_(m_sdir.getSize(), bOut);
    }

    /**
     * Opens the saved content protected and shows its logo frame, or its start frame when there is
     * no logo. If the listed store cannot be read, its directory entry is dropped and control
     * returns to s1.
     */
    public void selectStore(String s, FrameContext s1, boolean flag) {
        int i = m_sdir.findId(s);
        if (i != -1) {
            Content c = readQuest(new StringBuffer("F_").append(i).toString());
            if (c != null) {
                c.m_iProtect = 1;
                FrameContext s2 = c.getLogo();
                if (s2 == null) {
                    s2 = c.getStart();
                }

                K.i_(s2);
                app.updateCommand(s2, false, false);
                return;
            }
            m_sdir.delete(s);
        }
        app.updateCommand(s1, flag, false);
    }

    public void deleteStore(String s, FrameContext s1, boolean flag) {
        m_htUse = new Hashtable();
        int i = m_sdir.delete(s);
        if (i != -1) {
            delete(new StringBuffer("F_").append(i).toString());
        }
        app.updateCommand(s1, flag, false);
    }

    /**
     * Clears every F_ store and the directory together so the two stay in step. This is the only
     * caller here that passes true as the last argument of updateCommand.
     */
    public void eraseStore(FrameContext s, boolean flag) {
        m_htUse = new Hashtable();
        String[] as = RecordStore.listRecordStores();
        for (int i = 0; as != null && i < as.length; i++) {
            String s1 = as[i];
            if (s1.startsWith("F_")) {
                delete(s1);
            }
        }

        m_sdir.erase();
        app.m_screen.notifyMessage("Очищено");
        app.updateCommand(s, flag, true);
    }

    /**
     * The target name comes from the frame's STORE value. Content already tied to a store is
     * renamed through setName when that succeeds. Otherwise it is written to a new F_ store from
     * getId. A failed write removes the directory entry it just created.
     */
    public void makeStore(FrameContext s, boolean flag, Content c) {
        m_htUse = new Hashtable();
        String s1 = s._3.getString("STORE");
        if (s1 == null || c == null) {
            app.updateCommand(s, flag, false);
            return;
        }
        String s2 = c.getRs();
        if (s2 != null && m_sdir.setName(s2, s1)) {
            app.m_screen.notifyMessage("OK");
            app.updateCommand(s, flag, false);
            return;
        }
        String s3 = writeQuest(c, new StringBuffer("F_").append(m_sdir.getId(s1, true)).toString(), s1);
        if (s3.startsWith("OK")) {
            app.m_screen.notifyMessage(s3);
        } else {
            m_sdir.delete(s1);
            app.m_screen.notifyError(s3);
        }
        app.updateCommand(s, flag, false);
    }

    /**
     * Values of zero or below are ignored. The deliver count is kept in memory only, while setRead
     * also persists.
     */
    public void setDeliver(int i) {
        if (i > 0) {
            m_iDeliver = i;
        }
    }

    public void setRead(int i) {
        m_iRead = i;
        storeRead(i);
    }

    /**
     * Formats the counters as "deliver:read", for example "12:10".
     */
    public String getDeliver() {
        return new StringBuffer(String.valueOf(String.valueOf(m_iDeliver))).
                append(':').append(String.valueOf(m_iRead)).toString();
    }


    public String getFromMessageId(){
        return null;
    }

    public int getAudioLevelIndex() {
        return m_iAudio & 0xF;
    }

    /**
     * The index is clamped because four bits can exceed the table's last index, 10.
     */
    public int getAudioLevel() {
        int i = Math.min(10, m_iAudio & 0xF);
        return m_aiAudioLevel[i];
    }

    /**
     * Keeps the repeat bit (16) while replacing the index. It stops at 10, and an unchanged index
     * skips the save. flag decides whether the change is persisted.
     */
    public void incAudioLevel(boolean flag) {
        int i = m_iAudio & 0xF;
        int j = Math.min(10, i + 1);
        if (j != i) {
            m_iAudio = m_iAudio & 16 | j;
            if (flag) {
                storeAudio();
            }
        }
    }

    /**
     * Same as incAudioLevel but stops at 0.
     */
    public void decAudioLevel(boolean flag) {
        int i = m_iAudio & 0xF;
        int j = Math.max(0, i - 1);
        if (j != i) {
            m_iAudio = m_iAudio & 16 | j;
            if (flag) {
                storeAudio();
            }
        }
    }

    public boolean isAudioRepeat() {
        return (m_iAudio & 16) != 0;
    }

    /**
     * Unlike the volume steps, toggling repeat is always persisted.
     */
    public void toggleAudioRepeat() {
        m_iAudio ^= 16;
        storeAudio();
    }

    /**
     * Built lazily from fontStyle. With no font yet, getFont starts from the platform default and
     * always applies the size bits.
     */
    public Font getDefaultFont() {
        if (m_font == null) {
            m_font = getFont(fontStyle);
        }
        return(m_font);
    }

    /**
     * Maps style bits to MIDP Font values. Bit 32 selects FACE_MONOSPACE, 16 selects SIZE_LARGE
     * and 8 selects SIZE_SMALL, while 4, 2 and 1 give underlined, italic and bold. Option bit 8192
     * keeps the current font's size once a font exists, and option bit 4096 suppresses italic. For
     * example, style 0x11 with no current font gives a large bold font in the default face.
     */
    public Font getFont(int style) {
        Font font = m_font != null ? m_font : Font.getDefaultFont();
        int i = font.getSize();
        int j = font.getFace();
        int option0 = m_aiOption[0];
        if ((style & 32) != 0) {
            j = 32;
        }
        if (m_font == null || (option0 & 8192) == 0) {
            if ((style & 16) != 0) {
                i = 16;
            } else if ((style & 8) != 0) {
                i = 8;
            }
        }
        int k = 0;
        if ((style & 4) != 0) {
            k |= 4;
        }
        if ((style & 2) != 0 && (option0 & 4096) == 0) {
            k |= 2;
        }
        if ((style & 1) != 0) {
            k |= 1;
        }

        return Font.getFont(j, k, i);
    }

    /**
     * Clears both size bits (0x18) before setting one, so small and big never combine.
     */
    public void setSmall() {
        fontStyle &= ~0x18;
        fontStyle |= 8;
        resetFont();
    }

    public void setBig() {
        fontStyle &= ~0x18;
        fontStyle |= 0x10;
        resetFont();
    }

    public void setNormal() {
        fontStyle &= ~0x18;
        resetFont();
    }

    public boolean isBig() {
        return (fontStyle & 0x10) != 0;
    }

    public boolean isSmall() {
        return (fontStyle & 8) != 0;
    }

    /**
     * m_font is cleared first so getFont rebuilds from the platform default and applies the new
     * size bits even when option bit 8192 is set. The new font is passed to the font helper if one
     * exists, then persisted.
     */
    private void resetFont() {
        m_font = null;
        m_font = getFont(fontStyle);
        if (app.m_fontHelper != null) {
            app.m_fontHelper.setFont(m_font);
        }
        storeFont();
    }

    /**
     * Record ids are read as 1 to n, matching the order in which storeList adds them. Any failure,
     * such as a missing store or a gap in ids, closes and deletes the store and returns null. An
     * empty store gives a zero-length array.
     */
    private byte[][] loadList(String rsName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rsName, false);
            byte[][] a = new byte[rs.getNumRecords()][];
            for (int i = 0; i < a.length; i++) {
                a[i] = rs.getRecord(i + 1);
            }
            rs.closeRecordStore();
            return a;
        } catch (Exception e) {
            K.close(rs);
            delete(rsName);
        }
        return(null);
    }

    private void storeList(String[] as, String rsName) {
        byte[][] b = new byte[as.length][];
        for (int i = 0; i < as.length; i++) {
            b[i] = K.b_(as[i]);
        }
        storeList(b, rsName);
    }

    /**
     * Replaces the store. An empty list only deletes it. A 1000-byte reserve is kept, and writing
     * stops at the first entry that would use it, keeping the earlier ones. For example, with 5000
     * available and entries of 3000 and 1500, free drops to 1000 and then to -500, so only the
     * first entry is stored.
     */
    public void storeList(byte[][] aList, String rsName) {
        delete(rsName);
        if (aList.length > 0) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(rsName, true);
                m_iRsSize = rs.getSizeAvailable();
                int free = m_iRsSize - 1000;
                for (int i = 0; i < aList.length; i++) {
                    byte[] a = aList[i];
                    free -= a.length;
                    if (free < 0) {
                        break;
                    }
                    rs.addRecord(a, 0, a.length);
                }
                rs.closeRecordStore();
                return;
            } catch (Exception e) {
                K.close(rs);
            }
        }
    }

    /**
     * picts is cleared first, so invalid or missing smiley data leaves it null.
     */
    public void loadSmile() {
        app.picts = null;
        byte[][] aList = loadList("SMILE");
        if (aList != null){
            SmileSet w = new SmileSet(aList);
            if (w.valid){
               app.picts = w;
            }
        }
    }

    /**
     * Four little-endian bytes give one value, which sets both the deliver and the read counters.
     */
    private void loadRead() {
        byte[] bytes = load("READ");
        if (bytes != null) {
            int i = bytes[0] & 255;
            int j = bytes[1] & 255;
            int k = bytes[2] & 255;
            m_iDeliver = (bytes[3] & 255) << 24 | k << 16 | j << 8 | i;
            m_iRead = m_iDeliver;
        }
    }

    private void storeRead(int value) {
        byte[] b = new byte[4];
        b[0] = (byte) (value & 255);
        b[1] = (byte) ((value >>> 8) & 255);
        b[2] = (byte) ((value >>> 16) & 255);
        b[3] = (byte) ((value >>> 24) & 255);
        store("READ", b);
    }

    private void loadFont() {
        byte[] bytes = load("FONT");
        if (bytes != null) {
            fontStyle = bytes[0];
        }
    }

    private void storeFont() {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) fontStyle;
        store("FONT", buffer);
    }

    /**
     * A missing AUDIO store means index 10 with repeat off.
     */
    private void loadAudio() {
        byte[] bytes = load("AUDIO");
        if (bytes != null) {
            m_iAudio = bytes[0];
        } else {
            m_iAudio = 10;
        }
    }

    private void storeAudio() {
        byte[] b = new byte[1];
        b[0] = (byte) m_iAudio;
        store("AUDIO", b);
    }

    /**
     * Opens without creating, so checking never leaves a new empty store behind.
     */
    public boolean exists(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Expects exactly one non-empty record. A store that is missing, has zero or several records,
     * or holds an empty record is deleted and gives null.
     */
    public byte[] load(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() == 1) {
                byte[] a = rs.getRecord(1);
                if (a.length > 0) {
                    rs.closeRecordStore();
                    return a;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            K.close(rs);
        }
        delete(name);
        return null;
    }

    /**
     * Adds record 1 or overwrites it, so the store holds one value. The write happens only when
     * the available space exceeds the data by more than 200 bytes.
     */
    public boolean store(String rsName, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(rsName, true);
            m_iRsSize = rs.getSizeAvailable();
            if ((m_iRsSize - 200) > data.length) {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            K.close(rs);
        }
        return false;
    }
}
