package city;

// One entry of the store directory Y1: the id of the stored content (record store F_<id>) and its name.
// Record: u16 id, then the name, one byte a character (K.b_).
public final class U1
{
	public int m_iId = 0;
	public String m_sName = null;

	public U1(Main main, int iId, String sName)
	{
		m_iId = iId;
		m_sName = sName;
	}

	public U1(Main main, byte[] ab)
	{
		m_iId = K.m_(ab, 0);
		m_sName = K.toString(ab, 2, ab.length);
	}

	public byte[] b_()
	{
		byte[] ab = new byte[2 + m_sName.length()];
		K.b_(m_sName, ab, K.x_(ab, 0, m_iId));
		return ab;
	}
}
