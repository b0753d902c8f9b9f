/*
 * Holds a message made of a header, a body and attachments, and applies its settings, lists, flags
 * and pictures to the application. A new message is linked to itself, ready to join a circular
 * list through next and prev. init reads fixed offsets of the message data. When a stored request
 * name is present, init reuses a cached message or loads one from a record store and caches it,
 * skipping the list setup. loadRecords and saveRecords map the parts onto numbered records, one
 * record or record group per part.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// сообщение на обработке
final class Message extends Content
{
	Message next = null;
	Message prev = null;
	private int m_iRecNum = 0;

	Message()
	{
		next = this;
		prev = this;
	}

	Message(Main main, int iId, StoredData header, StoredData body, StoredData[] attachs)
	{
		this();

		app = main;
		m_iId = iId;
		m_header = header;
		this.body = body;
		if (attachs != null)
			contents = attachs;
	}

	/**
	 * Returns false if any step throws. A stored request found by name returns true early, and
	 * loadRecords then does its own flag and picture loading.
	 */
	boolean init(Content parent)
	{
		try
		{
			app.m_settings.setInfo(getArray(144));
			app.m_settings.storeKpStyle(getArray(164, true));
			vars = getInt(40) > 0 ? app.m_catalog.vars : loadTable(133);

			// reuse a stored request if one is named
			String sFilePWD = getText(174);
			if (sFilePWD != null && sFilePWD.length() > 0)
			{
				Content use = app.m_settings.getUse(sFilePWD);
				if (use != null)
				{
					setUseInfo(use);
					return true;
				}
				// The record store is closed even when loading fails. The loaded message is then
				// cached under the same name, so the next init takes the getUse path.
				RecordStore rs = app.m_settings.getRs(sFilePWD);
				if (rs != null)
				{
					try
					{
						loadRecords(app, rs);
					}
					finally
					{
						rs.closeRecordStore();
					}
					app.m_settings.putUse(sFilePWD, this);
					return true;
				}
			}

			// lists received with the request
			setList(139, "CHATLIST", 7);
			setList(140, "FORUMLIST", 8);
			setList(141, "MESSAGELIST", 4);
			setList(137, "UIDLIST", 1);
			setList(138, "EMAILLIST", 2);
			setList(143, "SUBJECTLIST", 3);
			setList(142, "ATTACHLIST", 5);
			setList(145, "SSLIST", 9);
			setList(148, "SITELIST", 12);
			setList(147, null, 11);

			app.m_settings.setDeliver(m_iId);
			loadFlags();

			// A zero id takes the parent's id, and -1 at offset 38 drops the parent so the
			// pictures load without it.
			if (parent != null)
			{
				if (m_iId == 0)
					m_iId = parent.m_iId;
				if (getInt(38) == -1)
					parent = null;
			}

			loadPicts(parent);

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	void setProperty(FrameContext fc)
	{
		Content target = fc._3;

		target.vars = vars;
		System.arraycopy(flags, 0, target.flags, 0, flags.length);

		K.i_(fc);

		if (target.picts == null)
		{
			loadPicts(null);
			target.picts = picts;
		}
	}

	void setList(int offset, String sName, int iOption)
	{
		byte[][] aList = getArray(offset, true);
		if (aList != null)
			app.m_settings.m_list[iOption] = app.m_settings.cvtAs(aList, sName);
	}

	// ==================
	// store / restore
	// ==================

	public void loadRecords(Main main, RecordStore rs) throws Exception
	{
		int iRecords = rs.getNumRecords();

		// RMS record numbers start at 1; data() advances m_iRecNum past each part it reads.
		m_iRecNum = 1;

		// HEADER, BODY, ATTACHES
		int iBodyRec = 0;
		boolean bObj = false;

		byte[] ab = rs.getRecord(m_iRecNum++);
		// A one-byte first record holds the number of body records. Any other length, such as the
		// count-and-name record written by saveRecords, selects the object layout.
		if (ab.length == 1)
			iBodyRec = ab[0] & 0xFF;
		else
			bObj = true;
		m_header = data(rs, bObj);
		table = null;

		if (bObj || iBodyRec == 1)
			body = data(rs, bObj);
		else
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A body split over several records is joined into one array, e.g. iBodyRec 3 reads
			// records 3, 4 and 5 after the header in record 2.
			for (int i = 0; i < iBodyRec; i++)
				baos.write(rs.getRecord(m_iRecNum++));
			body = new StoredData(baos.toByteArray());
		}

		// Every record or record group left after the body becomes one attachment, in order.
		if (m_iRecNum <= iRecords)
		{
			Vector vcBuf = new Vector();
			while (m_iRecNum <= iRecords)
				vcBuf.addElement(data(rs, bObj));
			int i = vcBuf.size();
			contents = new StoredData[i + 0];
			vcBuf.copyInto(contents);
		}
		else
			contents = new StoredData[0];

		app = main;
		if (vars == null)
			vars = loadTable(133);

		putEncoded("STORE", null);
		loadFlags();
		loadPicts(null);
	}

	public void saveRecords(RecordStore rs, String sProg) throws Exception
	{
		byte[] ab;
		int i = contents != null ? contents.length : 0;

		// attachment count, then the name
		ab = new byte[2 + sProg.length()];
		K.x_(ab, 0, i);
		K.b_(sProg, ab, 2);
		rs.addRecord(ab, 0, ab.length);

		m_header.writeData(rs);
		body.writeData(rs);
		for (int j = 0; j < i; j++)
			contents[j].writeData(rs);
	}

	private StoredData data(RecordStore rs, boolean bObj) throws Exception
	{
		int offset = m_iRecNum;
		int iLength;

		// In the object layout a descriptor record holds an offset, a length and a chunk count,
		// and the following lChunks records are skipped. The StoredData starts at the record after
		// the descriptor.
		if (bObj)
		{
			byte[] ab = rs.getRecord(m_iRecNum++);
			int lOffset = K.W_(ab, 0);
			int lLength = K.W_(ab, 4);
			int lChunks = K.W_(ab, 8);

			m_iRecNum += lChunks;
			return new StoredData(rs.getName(), offset + 1, lOffset, lLength, lChunks);
		}
		else
		{
			// In the plain layout each part is a single record, referenced by its number and size.
			iLength = rs.getRecordSize(m_iRecNum++);
			return new StoredData(rs.getName(), offset, iLength, iLength, 1);
		}
	}
}
