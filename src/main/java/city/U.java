package city;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// сообщение на обработке
final class U extends C
{
	U next = null;
	U prev = null;
	private int m_iRecNum = 0;

	U()
	{
		next = this;
		prev = this;
	}

	U(Main main, int iId, Data header, Data body, Data[] attachs)
	{
		this();

		_U = main;
		m_iId = iId;
		m_header = header;
		_y2 = body;
		if (attachs != null)
			_y3 = attachs;
	}

	boolean init(C parent)
	{
		try
		{
			_U._ti.setInfo(wE_(144));
			_U._ti.w9_(wE_(164, true));
			_y9 = wQ_(40) > 0 ? _U._to._y9 : wY_(133);

			// reuse a stored request if one is named
			String sFilePWD = U_(174);
			if (sFilePWD != null && sFilePWD.length() > 0)
			{
				C use = _U._ti.getUse(sFilePWD);
				if (use != null)
				{
					setUseInfo(use);
					return true;
				}
				RecordStore rs = _U._ti.getRs(sFilePWD);
				if (rs != null)
				{
					wu_(_U, rs);
					rs.closeRecordStore();
					_U._ti.putUse(sFilePWD, this);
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

			_U._ti.setDeliver(m_iId);
			K_();

			if (parent != null)
			{
				if (m_iId == 0)
					m_iId = parent.m_iId;
				if (wQ_(38) == -1)
					parent = null;
			}

			w2_(parent);

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	void setProperty(S fc)
	{
		C target = fc._3;

		target._y9 = _y9;
		System.arraycopy(_ye, 0, target._ye, 0, _ye.length);

		K.i_(fc);

		if (target._yt == null)
		{
			w2_(null);
			target._yt = _yt;
		}
	}

	void setList(int offset, String sName, int iOption)
	{
		byte[][] aList = wE_(offset, true);
		if (aList != null)
			_U._ti.m_list[iOption] = _U._ti.cvtAs(aList, sName);
	}

	// ==================
	// store / restore
	// ==================

	public void wu_(Main main, RecordStore rs) throws Exception
	{
		int iRecords = rs.getNumRecords();

		m_iRecNum = 1;

		// HEADER, BODY, ATTACHES
		int iBodyRec = 0;
		boolean bObj = false;

		byte[] ab = rs.getRecord(m_iRecNum++);
		if (ab.length == 1)
			iBodyRec = ab[0] & 0xFF;
		else
			bObj = true;
		m_header = data(rs, bObj);
		_y1 = null;

		if (bObj || iBodyRec == 1)
			_y2 = data(rs, bObj);
		else
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			for (int i = 0; i < iBodyRec; i++)
				baos.write(rs.getRecord(m_iRecNum++));
			_y2 = new Data(baos.toByteArray());
		}

		if (m_iRecNum <= iRecords)
		{
			Vector vcBuf = new Vector();
			while (m_iRecNum <= iRecords)
				vcBuf.addElement(data(rs, bObj));
			int i = vcBuf.size();
			_y3 = new Data[i + 0];
			vcBuf.copyInto(_y3);
		}
		else
			_y3 = new Data[0];

		_U = main;
		if (_y9 == null)
			_y9 = wY_(133);

		Z_("STORE", null);
		K_();
		w2_(null);
	}

	public void wi_(RecordStore rs, String sProg) throws Exception
	{
		byte[] ab;
		int i = _y3 != null ? _y3.length : 0;

		// attachment count, then the name
		ab = new byte[2 + sProg.length()];
		K.x_(ab, 0, i);
		K.b_(sProg, ab, 2);
		rs.addRecord(ab, 0, ab.length);

		m_header.writeData(rs);
		_y2.writeData(rs);
		for (int j = 0; j < i; j++)
			_y3[j].writeData(rs);
	}

	private Data data(RecordStore rs, boolean bObj) throws Exception
	{
		int offset = m_iRecNum;
		int iLength;

		if (bObj)
		{
			byte[] ab = rs.getRecord(m_iRecNum++);
			int lOffset = K.W_(ab, 0);
			int lLength = K.W_(ab, 4);
			int lChunks = K.W_(ab, 8);

			m_iRecNum += lChunks;
			return new Data(rs.getName(), offset + 1, lOffset, lLength, lChunks);
		}
		else
		{
			iLength = rs.getRecordSize(m_iRecNum++);
			return new Data(rs.getName(), offset, iLength, iLength, 1);
		}
	}
}
