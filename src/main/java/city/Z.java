package city;

import java.util.Hashtable;

// Request Queue and Store
public final class Z
{
	private Main main = null;
	private U m_head = new U();

	public Z(Main main)
	{
		this.main = main;
	}

	public void erase()
	{
		// delete incoming
		for (U m = m_head.next; m != m_head; m = m.next)
			m.close();
		m_head = new U();
	}

	public void addRs(Hashtable ht)
	{
		for (U m = m_head.next; m != m_head; m = m.next)
			m.addRs(ht);
	}

	public int getLength()
	{
		int i = 0;
		for (U m = m_head.next; m != m_head; m = m.next)
			i++;
		return i;
	}

	public void notifyLength()
	{
		main.m_screen.notifyMessage("Входящих: " + String.valueOf(getLength()), 400);
	}

	public void put(U item)
	{
		insert(item, m_head);
	}

	public S wp_(boolean bSkipReading)
	{
		// with bSkipReading, flagged requests are marked read and dropped
		for (U m = m_head.next; m != m_head; )
		{
			if (!bSkipReading || !m.checked)
			{
				notifyLength();
				return m.getStart();
			}

			U next = m.next;
			main.m_settings.setRead(m.m_iId);
			remove(m);
			m = next;
		}

		return main.m_catalog.getContext(4);
	}

	// +=================+
	// | queue primitive |
	// +=================+

	private void insert( U product, U cursor )
	{
		product.next = cursor;
		product.prev = cursor.prev;
		cursor.prev.next = product;
		cursor.prev = product;
	}

	private void remove( U a )
	{
		a.close();
		a.prev.next = a.next;
		a.next.prev = a.prev;
		a.prev = a;		// Anchor
		a.next = a;
	}
}	// EOC
