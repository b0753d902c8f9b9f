/*
 * Keeps undo and redo histories of FrameContext entries as two circular doubly linked lists, each
 * headed by a sentinel. Following _1 from the sentinel visits entries newest first, following _2
 * visits them oldest first, and an empty list is a sentinel linked to itself. Pushing an undo
 * entry clears the redo list, and getUndo and getRedo move entries between the two lists. After
 * changes, surplus entries are removed or have their cached fields cleared.
 */
package city;

import java.util.Hashtable;

public class UndoHistory {
	private static final int I_MAX_UNDO = 13;
	private static final int I_COUNT_FF = 3;
	public Main main = null;

	public FrameContext m_undo = new FrameContext();
	public FrameContext m_redo = new FrameContext();
	
	public UndoHistory(Main main) {
		this.main = main;
	}
	
    // True when both undo and redo stacks are empty
	public boolean isEmpty() {
		return m_undo._1 == m_undo && m_redo._1 == m_redo;
	}
	
	public void addRs(Hashtable ht) {
		FrameContext u = m_undo;
		for(FrameContext s = u._1; s != u; s = s._1) {
			s._3.addRs(ht);
		}
		FrameContext r = m_redo;
		for(FrameContext s = r._1; s != r; s = s._1) {
			s._3.addRs(ht);
		}
	}
	
	public FrameContext popValidUndo() {
		FrameContext u = m_undo;
		FrameContext next;
		// Discards entries from the newest until one whose content reports isRoot for its frame;
		// that entry is returned and the redo list is replaced by an empty one. If none matches,
		// the undo list ends up empty and null is returned.
		for(FrameContext q = u._1; q != u; q = next) {
			next = q._1;
			remove(q);
			if(q._3.isRoot(q.frameId)) {
				m_redo = new FrameContext();
				return q;
			}
		}
		return null;
	}
	
	public void popUndo() {
		FrameContext u = m_undo;
		FrameContext umask = u._1;
		if(umask != u) remove(umask);
	}
	
	public static boolean isMQ(FrameContext s) {
		Content c = s._3;
		return c.m_iId != 0 || c.isCity(s);
	}
	
	public boolean isMQ() {
		FrameContext u = m_undo;
		FrameContext umask = u._1;
		return umask != u ? isMQ(umask) : false;
	}
	
	// Drops the oldest undo entry of the given book and every newer entry
	public void purgeBook(int bookId) {
	    if(bookId == 0) return;
		FrameContext u = m_undo;
		FrameContext next;
		boolean first = false;
		// Walks oldest first, so the book's first entry and every entry after it are removed,
		// while the older entries, all from other books, stay.
		for(FrameContext q = u._2; q != u; q = next) {
			next = q._2;
			if(first) {
				remove(q);
			} else if(q._3.getBookId() == bookId) {
				remove(q);
				first = true;
			}
		}
	}
	
	public void forgetFormat(boolean keepBacks) {
		FrameContext u = main.m_screen.ctx;
		FrameContext u1, p;
		u1 = m_undo;
		for(p = u1._1; p != u1; p = p._1) {
			if(p != u) {
				p._q = null;
				p._3.style = null;
				p.backgroundCell = null;
				p._9 = null;
				if(keepBacks)
					p.m_iYss = 0;
			}
		}
		u1 = m_redo;
		for(p = u1._1; p != u1; p = p._1) {
			if(p != u) {
				p._q = null;
				p._3.style = null;
				p.backgroundCell = null;
				p._9 = null;
				if(keepBacks)
					p.m_iYss = 0;
			}
		}
	}

	public void setUndo(FrameContext s) {
		FrameContext u = m_undo;
		insert(s, u._1);
		m_redo = new FrameContext();
		
		int i = 0;
		u = m_undo;
		for(FrameContext q = u._1; q != u; q = q._1) i++;
        // Removes only as many of the oldest non-root entries as exceed 13; with 15 entries the
        // two oldest non-root ones go, and root entries are never dropped here.
        purgeUndo(i - I_MAX_UNDO);
        purgeFormat();

        Main.gc();
	}

	private void purgeUndo(int num) {
		if(num <= 0) return;
		FrameContext u = m_undo;
		FrameContext next;
		for(FrameContext q = u._2; q != u; q = next) {
			next = q._2;
			if(!q._3.isRoot(q.frameId)) {
				remove(q);
				if(--num == 0) return;
			}
		}
	}

	private void purgeFormat() {
		FrameContext u = m_undo;
		FrameContext p;
		int i = 0;
		for(p = u._1; p != u; p = p._1) {
			i++;
			p._3.close();
			// Every entry's content is closed, but only the three newest entries of each list keep
			// their _q, backgroundCell and _9 values.
			if(i > I_COUNT_FF) {
				p._q = null;
				p.backgroundCell = null;
				p._9 = null;
			}
		}
		i = 0;
		u = m_redo;
		for(p = u._1; p != u; p = p._1) {
			i++;
			p._3.close();
			if(i > I_COUNT_FF) {
				p._q = null;
				p.backgroundCell = null;
				p._9 = null;
			}
		}
	}


	public FrameContext getUndo(FrameContext s) {
		FrameContext u = m_undo;
		FrameContext r = u._1;
		if(r == u) return null;
		r = remove(r);
		if(null != s) insert(s, m_redo._1);
		purgeFormat();
		return r;
	}
	
	public boolean hasRedo() {
		FrameContext r = m_redo;
		return r != r._1;
	}
	
	public FrameContext getRedo(FrameContext s) {
		FrameContext r = m_redo;
		FrameContext x = r._1;
		if(x == r) return null;
		if(null != s) insert(s, m_undo._1);
		purgeFormat();
		return remove(x);
	}

	private void insert(FrameContext s, FrameContext p) {
		// s is linked in only when its two links are equal, as remove leaves them pointing at s
		// itself, and when it is not p. It goes just before p on the _1 chain, so passing the
		// list's first entry makes s the newest.
		if(s._1 == s._2 && !s.equals(p)) {
			s._1 = p;
			s._2 = p._2;
			p._2._1 = s;
			p._2 = s;
		}
    }

    private FrameContext remove(FrameContext s) {
    	s._3.close();
		s._2._1 = s._1;
		s._1._2 = s._2;
		s._2 = s;
		s._1 = s;
		return s;
	}
}
