/*
 * Keeps an ordered directory of named items, each with a numeric id, and persists it as one record
 * per item in the record store named m_sDir. Each id maps to a store name "F_" plus the id. Every
 * change rewrites the whole store through storeDir. Lookups, renames and new ids move the item to
 * the front, so the list is kept most recently used first. m_iMax follows the highest id seen so
 * that getId and getRs can hand out the next number.
 */
package city;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class StoreDir
{
	private Main main = null;
	private Settings m_store = null;
	private String m_sDir = null;
	private Vector m_vItems = new Vector();
	/**
	 * Starts at 0 and is raised from the loaded items only by addRs and getId; getRs and getId
	 * take the next number after it.
	 */
	private int m_iMax = 0;

	public StoreDir(Main main, Settings ti, String sDir)
	{
		this.main = main;
		m_store = ti;
		m_sDir = sDir;
		loadDir();
	}

	public int getSize()
	{
		return m_vItems.size();
	}

	/**
	 * Adds each item's store name to ht as both key and value, e.g. id 7 as F_7.
	 */
	public void addRs(Hashtable ht)
	{
		int i, iSize = m_vItems.size();
		String sRs;
		StoreDirItem item;
		for (i = 0; i < iSize; i++)
		{
			item = (StoreDirItem)m_vItems.elementAt(i);
			sRs = "F_" + item.m_iId;
			ht.put(sRs, sRs);
			m_iMax = Math.max(m_iMax, item.m_iId);
		}
	}

	public String[] getNames()
	{
		int i, iSize = m_vItems.size();
		String a[] = new String[iSize];
		for (i = 0; i < iSize; i++)
			a[i] = ((StoreDirItem)m_vItems.elementAt(i)).m_sName;
		return a;
	}

	public void erase()
	{
		m_store.delete(m_sDir);
		m_vItems = new Vector();
	}

	public int delete(String sName)
	{
		return delete(sName, -1);
	}

	/**
	 * Removes the first item with the name whose id differs from iId and returns the removed id,
	 * or -1. A match whose id equals iId is kept, and the search goes on.
	 */
	public int delete(String sName, int iId)
	{
		int i, iSize = m_vItems.size();
		StoreDirItem item;
		for (i = 0; i < iSize; i++)
		{
			item = (StoreDirItem)m_vItems.elementAt(i);
			if (sName.equals(item.m_sName))
			{
				int iDeleteId = item.m_iId;
				if (iDeleteId != iId)
				{
					m_vItems.removeElementAt(i);
					storeDir();
					return iDeleteId;
				}
			}
		}
		return -1;
	}

	// returns Id & move to top
	public int findId(String sName)
	{
		int i, iSize = m_vItems.size();
		StoreDirItem item;
		for (i = 0; i < iSize; i++)
		{
			item = (StoreDirItem)m_vItems.elementAt(i);
			// Moving the found item to index 0 and rewriting the store keeps the most recently
			// used item first.
			if (sName.equals(item.m_sName))
			{
				// Id
				int iId = item.m_iId;

				// move to top
				m_vItems.removeElementAt(i);
				m_vItems.insertElementAt(item, 0);

				// commit and return Id
				storeDir();
				return iId;
			}
		}
		return -1;
	}

	// obtain free Id, without name
	public String getRs()
	{
		m_iMax++;
		return "F_" + m_iMax;
	}

	// creates a new Id, drops the former entry of the name
	public int getId(String sName, boolean bTop)
	{
		int i, iSize = m_vItems.size();
		StoreDirItem item;

		// Rebuilds the list without the name, e.g. items with ids 3 and 5 and the name on id 3: id
		// 5 is kept, m_iMax becomes at least 5, and the new item gets 6.
		Vector vNew = new Vector();
		for (i = 0; i < iSize; i++)
		{
			item = (StoreDirItem)m_vItems.elementAt(i);
			int iId = item.m_iId;
			if (sName.equals(item.m_sName))
			{
				// skip former entry
			}
			else
			{
				// keep valid intact
				m_iMax = Math.max(m_iMax, iId);
				vNew.addElement(item);
			}
		}
		m_vItems = vNew;

		m_iMax++;

		// create new Id
		item = new StoreDirItem(main, m_iMax, sName);
		if (bTop)
			m_vItems.insertElementAt(item, 0);
		else
			m_vItems.addElement(item);

		// save & return Id
		storeDir();
		return m_iMax;
	}

	// check uniqueness, remove any duplicate name
	public boolean setName(String sOldName, String sNewName)
	{
		try
		{
			int i, iSize;
			// sOldName is a store name such as F_12, so substring(2) gives 12. Text without a
			// number there throws, and the method returns false.
			int iOldId = Integer.parseInt(sOldName.substring(2));
			StoreDirItem item;

			// scan list to remove any name duplicate
			delete(sNewName, iOldId);
			iSize = m_vItems.size();

			// exact move
			for (i = 0; i < iSize; i++)
			{
				item = (StoreDirItem)m_vItems.elementAt(i);
				if (iOldId == item.m_iId)
				{
					// update name
					item.m_sName = sNewName;

					// move to top
					m_vItems.removeElementAt(i);
					m_vItems.insertElementAt(item, 0);

					return storeDir();
				}
			}

			// add as new at top
			item = new StoreDirItem(main, iOldId, sNewName);
			m_vItems.insertElementAt(item, 0);
			return storeDir();
		}
		catch (Exception e)
		{
		}
		return false;
	}

	// ==================
	// persistence
	// ==================

	private void loadDir()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(m_sDir, false);
			int i, iSize = rs.getNumRecords();
			StoreDirItem item;

			for (i = 0; i < iSize; i++)
			{
				item = new StoreDirItem(main, rs.getRecord(i + 1));
				m_vItems.addElement(item);
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	// false: the directory could not be written whole
	private boolean storeDir()
	{
		// The store is deleted and rebuilt in list order, so record i+1 holds item i, the order
		// loadDir reads.
		m_store.delete(m_sDir);

		int i, iSize = m_vItems.size();
		StoreDirItem item;

		// an empty directory is not stored
		if (iSize > 0)
		{
			RecordStore rs = null;
			try
			{
				rs = RecordStore.openRecordStore(m_sDir, true);
				byte[] ab;
				for (i = 0; i < iSize; i++)
				{
					item = (StoreDirItem)m_vItems.elementAt(i);
					ab = item.toRecord();
					rs.addRecord(ab, 0, ab.length);
				}
				rs.closeRecordStore();
			}
			catch (Exception e)
			{
				// On failure the store is closed with whatever records were written before the
				// error.
				K.close(rs);
				return false;
			}
		}
		return true;
	}
}
