package city;

// One #if level of Formatter.elabIfAndSubst: is the current branch kept; at most one branch of the level is taken.
public class IfLevel {
    private boolean m_bTrue;   // the current branch is kept
    private boolean m_bTaken;  // a branch of this level was taken

    /**
     * A first branch that holds counts as taken, so every later #elsif and #else of the level is
     * skipped.
     */
    public IfLevel(boolean b) {
        m_bTrue = b;
        m_bTaken = b;
    }

    public boolean isTrue() {
        return m_bTrue;
    }

    // #elsif: taken when its condition holds and no branch was taken before
    public void setElseIf(boolean b) {
        m_bTrue = b && !m_bTaken;
        m_bTaken = m_bTaken || b;
    }

    // #else: taken when no branch was taken before
    public void setElse() {
        setElseIf(true);
    }
}
