/*
 * Presents stored bytes as an InputStream from one of three sources: an in-memory array, a slice
 * of the /data/book.dat resource, or a run of fixed-size records in a RecordStore. openStream sets
 * the read position, and read serves bytes from a cached window that fillWindow reloads whenever
 * the position leaves it, reporting load progress on the main screen. writeData copies the data
 * into another RecordStore behind a 12-byte header, and getBytes and readFirstByte read the source
 * directly. Each of these three first drops the window, so the next read reloads it.
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

final class StoredData extends InputStream {
    private int kind = 0; //0 : ARRAY, 1 : BUILTIN, 2 : TEMPFILE
    private byte [] m_data = null;
    private int offset = 0;
    int m_iLength = 0;
    private int m_iSize = 0;
    String m_sName = null;
    private int m_iNrec = 0;
    private byte [] window = null;
    private int m_iData = 0;
    private int m_iPtr = 0;
    private Main main = null;
    private int m_iPersent = 0;

    // ARRAY
    StoredData(byte [] data) {
        kind = 0;
        m_data = data;
        m_iLength = m_data.length;
    }

    // BUILTIN
    StoredData(int offset, int length) {
        kind = 1;
        this.offset = offset;
        m_iLength = length;
        m_iSize = 4096;
    }

    // TEMPFILE
    StoredData(String name, int start_rec, int length, int size, int nrec) {
        kind = 2;
        m_sName = name;
        offset = start_rec;
        m_iLength = length;
        m_iSize = size;
        m_iNrec = nrec;
    }

    // HEADERS
    static byte [] header(int len, int size, int nrec) {
        // Holds the length, record size and record count at byte offsets 0, 4 and 8, as written by
        // K.c_.
        byte[] bb = new byte[12];
        K.c_(bb, 0, len);
        K.c_(bb, 4, size);
        K.c_(bb, 8, nrec);

        return bb;
    }

    // WRITE TO FILE
    void writeData(RecordStore rec) throws Exception {
    	close();
    	switch(kind) {
            case 2:
               byte [] bb = header(m_iLength, m_iSize, m_iNrec);
               rec.addRecord(bb, 0, bb.length);
               RecordStore os = RecordStore.openRecordStore(m_sName, false);
               try {
                   byte [] bbb = new byte[m_iSize];
                   int n = offset;
                   // Copies m_iNrec consecutive records starting at record id offset, each at the
                   // size the store reports for it.
                   for(int i = 0; i < m_iNrec; i++) {
                       int len = os.getRecordSize(n);
                       os.getRecord(n, bbb, 0);
                       rec.addRecord(bbb, 0, len);
                       n++;
                   }
               } finally {
                   os.closeRecordStore();
               }
               break;
            case 0:
               // An array is written as a single record whose record size equals its length.
               bb = header(m_iLength, m_iLength, 1);
               rec.addRecord(bb, 0, bb.length);
   		       rec.addRecord(m_data, 0, m_data.length);
    	       break;
    	}
    }

    int readFirstByte() {
    	close();
    	try {
    		switch(kind) {
    		 case 0:
    			return (int) m_data[0] & 0xff;
    		 case 1:
    			return 0;
    		 case 2:
    			RecordStore os = RecordStore.openRecordStore(m_sName, false);
    			byte [] bb1 = os.getRecord(offset);
    			os.closeRecordStore();
    			return (int) bb1[0] & 0xff;
    		}
    	} catch(Exception ignore) {}
        return 0;
    }

    // LOAD WHOLE TO MEMORY
    byte [] getBytes() {
 	close();
	RecordStore os = null;
	try {
    		switch(kind) {
    		 case 0:
    			return m_data;
    		 case 1:
        	        byte [] bb = new byte[m_iLength];
        	        InputStream is = getClass().getResourceAsStream("/data/book.dat");
        	        K.skip(is, offset);
                	K.E_(is, bb);
                	is.close();
                	return bb;
    		 case 2:
        	        os = RecordStore.openRecordStore(m_sName, false);
                	bb = new byte[m_iLength];
                	int n = offset;
                	int off = 0;
                	// Concatenates the records in id order into one buffer of m_iLength bytes.
                	for(int i = 0; i < m_iNrec; i++) {
                	    int len = os.getRecordSize(n);
                	    os.getRecord(n, bb, off);
                	    off += len;
                	    n++;
                	}
                	os.closeRecordStore();
                	return bb;
    		}
    	} catch(Exception ignore) {
    		K.close(os);
    	}
    	return null;
    }

    // READ FROM RANDOM POSITION
    InputStream openStream(Main main, int offset) {
    	this.main = main;
    	m_iPersent = 0;
    	try {
    		switch(kind) {
    		 case 0:
    		 	return new ByteArrayInputStream(m_data, offset, m_data.length-offset);
    		 case 1:
    		 case 2:
    		 	// The builtin and record kinds keep their position in this object, so the stream
    		 	// returned is the object itself, and opening again moves that shared position.
    		 	m_iPtr = offset;
    		 	return this;
    		}
    	} catch(Exception ignore) {}
    	return null;
    }

    public int read() throws IOException {
    	// Reading stops at m_iLength, counted from the start of the data, not from the offset
    	// given to openStream.
    	if(m_iPtr >= m_iLength) return -1;
    	fillWindow();
    	int b = (int) window[m_iPtr - m_iData] & 0xff;
    	m_iPtr++;
    	return b;
    }

    public void close() {
    	window = null;
    }

    // RECALC WINDOW
    private void fillWindow() throws IOException {
    	RecordStore os = null;
    	try {
    		// The window is kept while the position still falls inside it.
    		int n = m_iPtr - m_iData;
    		if(null != window && n >= 0 && n < window.length)
    			return;
    		Main.gc();
    		switch(kind) {
    		 case 1:
        	        InputStream is = getClass().getResourceAsStream("/data/book.dat");
        	        K.skip(is, m_iPtr+offset);
        	        m_iData = m_iPtr;
        	        // A builtin window starts exactly at the position and holds at most m_iSize
        	        // bytes, fewer near the end of the data.
        	        window = new byte[Math.min(m_iSize, m_iLength-m_iPtr)];
                	K.E_(is, window);
                	is.close();
                	notifyPercent();
                	return;
    		 case 2:
        	        os = RecordStore.openRecordStore(m_sName, false);
                	// Record windows are aligned to whole records: with size 1024 and position
                	// 2500, record offset+2 is loaded, m_iData becomes 2048 and read takes index
                	// 452.
                	int recs = m_iPtr / m_iSize;
                	m_iData = recs * m_iSize; 
                	if(null == window)
                		window = new byte[m_iSize];
                	os.getRecord(offset+recs, window, 0);
                	os.closeRecordStore();
                	notifyPercent();
    		}
    	} catch(Throwable e) {
    		// no window: read fails instead of giving a stale one
    		K.close(os);
    		window = null;
    		throw new IOException(e.toString());
    	}
    }

    private void notifyPercent() {
    	// Progress is shown only after more than 0x8000 bytes have been passed. It is the share of
    	// the data up to the window's end, capped at 100, and is sent only when that whole percent
    	// changes.
    	if(null != main && m_iPtr > 0x8000) {
    		int p = (m_iPtr+window.length)*100/m_iLength;
    		p = Math.min(100, p);
    		if(p != m_iPersent) {
    	 	    main.m_screen.notifyMessage(p + "%", 0);
    	 	    m_iPersent = p;
    		}
    	}
    }
}
