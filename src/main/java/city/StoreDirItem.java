package city;

// One entry of the store directory StoreDir: the id of the stored content (record store F_<id>) and its name.
// Record: u16 id, then the name, one byte a character (K.b_).
public final class StoreDirItem
{
	public int m_iId = 0;
	public String m_sName = null;

	public StoreDirItem(Main main, int iId, String sName)
	{
		m_iId = iId;
		m_sName = sName;
	}

	public StoreDirItem(Main main, byte[] ab)
	{
		// Bytes 0 and 1 are the id; the name runs to the end of the record.
		m_iId = K.m_(ab, 0);
		m_sName = K.toString(ab, 2, ab.length);
	}

	public byte[] toRecord()
	{
		byte[] ab = new byte[2 + m_sName.length()];
		K.b_(m_sName, ab, K.x_(ab, 0, m_iId));
		return ab;
	}
}
