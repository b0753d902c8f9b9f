package city;

import java.util.Hashtable;

// Request Queue and Store
public final class Inbox
{
	private Main main = null;
	/**
	 * m_head is the sentinel of a circular list; the list is empty when m_head.next is m_head.
	 */
	private Message m_head = new Message();

	public Inbox(Main main)
	{
		this.main = main;
	}

	public void erase()
	{
		// delete incoming
		for (Message m = m_head.next; m != m_head; m = m.next)
			m.close();
		// The closed messages are dropped with the old sentinel instead of being unlinked one by
		// one.
		m_head = new Message();
	}

	public void addRs(Hashtable ht)
	{
		for (Message m = m_head.next; m != m_head; m = m.next)
			m.addRs(ht);
	}

	public int getLength()
	{
		int i = 0;
		for (Message m = m_head.next; m != m_head; m = m.next)
			i++;
		return i;
	}

	public void notifyLength()
	{
		main.m_screen.notifyMessage("Входящих: " + String.valueOf(getLength()), 400);
	}

	public void put(Message item)
	{
		// Inserting before the sentinel appends at the tail, so requests leave in arrival order.
		insert(item, m_head);
	}

	public FrameContext getStart(boolean bSkipReading)
	{
		// with bSkipReading, flagged requests are marked read and dropped
		for (Message m = m_head.next; m != m_head; )
		{
			if (!bSkipReading || !m.checked)
			{
				notifyLength();
				return m.getStart();
			}

			// The next message is taken first because remove links m back to itself.
			Message next = m.next;
			main.m_settings.setRead(m.m_iId);
			remove(m);
			m = next;
		}

		return main.m_catalog.getContext(4);
	}

	// +=================+
	// | queue primitive |
	// +=================+

	private void insert( Message product, Message cursor )
	{
		product.next = cursor;
		product.prev = cursor.prev;
		cursor.prev.next = product;
		cursor.prev = product;
	}

	private void remove( Message a )
	{
		a.close();
		a.prev.next = a.next;
		a.next.prev = a.prev;
		a.prev = a;		// Anchor
		a.next = a;
	}
}	// EOC
