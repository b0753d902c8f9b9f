/*
 * Turns one space-separated command string into fields that say what to run next: a verb, a tag, a
 * target frame context, two VarVal lists, and the input or selection settings for the SET and
 * SELECT verbs. All parsing runs inside the constructor, after the content store has been taken
 * from the frame and the catalog from main. L: and S: verbs carry their own parameter lists, which
 * are evaluated against the frame. Most other named verbs get preset VarVal slots and, when the
 * store returns a context for their id, are rewritten into an L command whose tag is the old verb.
 * m_bDone marks a command that was refused while parsing.
 */
package city;

import java.util.Vector;

public class FormalCommand
{
  /**
   * Matched in elabSet against the second colon-separated part of a SET:TYPE verb, which picks
   * m_iType and the default length.
   */
  public final static String S_ANY = "ANY";
  public final static String S_EMAILADDR = "EMAILADDR";
  public final static String S_NUMERIC = "NUMERIC";
  public final static String S_PHONENUMBER = "PHONENUMBER";
  public final static String S_URL = "URL";
  public final static String S_DECIMAL = "DECIMAL";

  /**
   * store is the frame's content store and to is main's catalog; the STORE verbs refuse to run
   * when both are the same object.
   */
  public Main main = null;
  public Content store = null;
  public FrameContext frame = null;
  public Catalog to = null;

  public String m_sCommand = null;

  public String m_sVerb = null;
  public String m_sTag = null;
  /**
   * Context taken from store by a fixed id for each known tag; it stays null for an unknown tag or
   * when store returns none.
   */
  public FrameContext m_fcGo = null;
  /**
   * Text of the L: tag before its first '!', or the whole tag when the tag starts with '!'.
   */
  public String m_sRs = null;
  public boolean m_bUpdate = false;
  /**
   * m_avvL holds the first l parameters of an L: command or the preset slots of a named verb;
   * m_avvS holds the remaining parameters.
   */
  public VarVal[] m_avvL = null;
  public VarVal[] m_avvS = null;

  public String m_sVar = null;
  public String m_sTitle = null;
  public String m_sList = null;
  public int m_iParam = 0;
  public String m_sSelectCommand = null;

  /**
   * Set by elabSet: 1 EMAILADDR, 2 NUMERIC, 3 PHONENUMBER, 4 URL, 5 DECIMAL, 0 for plain text.
   */
  public int m_iType = 0;
  public int m_iMaxLength = 0;
  public int m_iCheckLength = 0;
  public int m_iCheck = 0;
  public String m_sRemoveCommand = null;
  public int m_iSelect = 0;
  public boolean m_bAdd = false;
  public String mediaName = null;
  public int m_iContent = 0;

  /**
   * Set when STORE is refused because store and catalog are the same object.
   */
  public boolean m_bDone = false;
  public boolean m_bLight = false;

  public FormalCommand(Main main, String sCommand, FrameContext frame)
  {
    this.main = main;
    m_sCommand = sCommand;
    this.frame = frame;
    store = frame._3;
    to = main.m_catalog;
    parseCommand();
  }

  /**
   * Evaluates m_sList against the frame and never returns null: a null or empty result gives an
   * empty array. A result that starts with char 1 has its first two chars dropped, is cut at the
   * next char 1 and goes to K.D_ with char 0. Any other result goes to K.D_ with ';'. The Vector
   * returned is copied into the array.
   */
  public String[] getList()
  {
    String[] as =null;
    String s = VarVal.evalVal(K.g_(m_sList), frame, true);
    if (s!=null && s.length()!=0)
    {
      Vector v = null;
      if (s.charAt(0)==1)
      {
        String sTag = s.substring(2);
        int p = sTag.indexOf(1);
        if (p!=-1)
        {
          sTag = sTag.substring(0, p);
        }
        v = K.D_(sTag, (char)0);
      }
      else
      {
        v = K.D_(s, ';');
      }
      as = new String[v.size()];
      v.copyInto(as);
    }
    else
    {
      as = new String[0];
    }
    return as;
  }

  private void parseCommand()
  {
    Vector vParam = null;
    String sParam = null;
    // The verb is the text before the first space; substring(p) keeps the leading space in sParam.
    int p = m_sCommand.indexOf(' ');
    if (p==-1)
    {
      m_sVerb = m_sCommand;
      vParam = new Vector();
    }
    else
    {
      m_sVerb = m_sCommand.substring(0, p);
      sParam = m_sCommand.substring(p);
      vParam = K.D_(sParam, ' ');
    }

    // L: needs at least three chars in the verb, because the char at index 2 goes to K.h_ to give
    // l. For example, the verb "L:2A!!B" gives rs "A", tag "!B", then tag "B" with m_bUpdate true.
    // The tag "!FUID" gives both rs and tag "FUID".
    if (m_sVerb.startsWith("L:"))
    {
      int l = K.h_(m_sVerb.charAt(2));
      m_sTag = m_sVerb.substring(3);
      m_sVerb = "L";
      p = m_sTag.indexOf('!');
      if (p==0)
      {
        m_sTag = m_sTag.substring(1);
        m_sRs = m_sTag;
      }
      else if (p>0)
      {
        m_sRs = m_sTag.substring(0, p);
        m_sTag = m_sTag.substring(p+1);
      }
      if (m_sTag.startsWith("!"))
      {
        m_sTag = m_sTag.substring(1);
        m_bUpdate = true;
      }
      // l must not exceed the number of parameters, or elementAt throws.
      m_avvL = evalParam(vParam, 0, l, true);
      m_avvS = evalParam(vParam, l, vParam.size(), true);
      if ("FUID".equals(m_sTag))
      {
        m_fcGo = store.getContext(11);
      }
      else if ("FFORUM".equals(m_sTag))
      {
        m_fcGo = store.getContext(20);
      }
      else if ("RFORUM".equals(m_sTag))
      {
        m_fcGo = store.getContext(22);
      }
      else if ("FCHAT".equals(m_sTag))
      {
        m_fcGo = store.getContext(21);
      }
      else if ("FPOST".equals(m_sTag))
      {
        m_fcGo = store.getContext(36);
      }
      else if ("FORWARD".equals(m_sTag))
      {
        m_fcGo = store.getContext(7);
      }
      else if ("GALLERY".equals(m_sTag))
      {
        m_fcGo = store.getContext(8);
      }
      else if ("HTTP".equals(m_sTag))
      {
        m_fcGo = store.getContext(29);
      }
      else if ("POST".equals(m_sTag))
      {
        m_fcGo = store.getContext(6);
      }
      else if ("Z".equals(m_sTag))
      {
        m_fcGo = store.getContext(10);
      }
      else if ("SSMS".equals(m_sTag))
      {
        m_fcGo = store.getContext(42);
      }
      else if ("STORE".equals(m_sTag))
      {
        // Refusal shows an error, sets m_bDone and returns before m_bLight is set.
        if (store==to)
        {
          main.m_screen.notifyError("Нельзя!");
          m_bDone = true;
          return;
        }
        m_fcGo = store.getContext(9);
        // Records the requesting store in the catalog under STOREQUEST.
        to.put("STOREQUEST", store);
      }
      m_bLight = m_sTag.startsWith("LMASTER:");
    }
    else if (m_sVerb.startsWith("S:"))
    {
      m_sTag = m_sVerb.substring(2);
      m_sVerb = "S";
      // S: sends every parameter to m_avvS with bEval false.
      m_avvS = evalParam(vParam, 0, vParam.size(), false);
      m_bLight = m_sTag.startsWith("LMASTER:");
    }
    else if ("VSET".equals(m_sVerb))
    {
      // Needs at least one parameter. An unparsable id gives -1 and skips the script, and
      // main.notifyScriptError runs in either case.
      int id = K.parseInt((String) vParam.elementAt(0), -1);
      if (id!=-1)
      {
        byte[] ab = frame._3.getScript(id);
        Script.evalScript(main, frame, ab);
      }
      main.notifyScriptError();
    }
    else if ("SET".equals(m_sVerb))
    {
      elabSet(vParam, false);
    }
    else if (m_sVerb.startsWith("SET:"))
    {
      // elabSet must read the type part from m_sVerb before the verb is reset to "SET".
      elabSet(vParam, true);
      m_sVerb = "SET";
    }
    else if ("SELECT".equals(m_sVerb))
    {
      elabSelect(vParam, false);
    }
    else if (m_sVerb.startsWith("SELECT:"))
    {
      // elabSelect checks the ":M" suffix of m_sVerb, so the reset must come after it.
      elabSelect(vParam, true);
      m_sVerb = "SELECT";
    }
    else
    {
      int size = vParam.size();
      if ("PLAY".equals(m_sVerb) || "VIDEO".equals(m_sVerb))
      {
        if (size>0)
        {
          // PLAY and VIDEO: a missing parameter leaves mediaName null or m_iContent 0.
          mediaName = K.g_((String) vParam.elementAt(0));
        }
        if (size>1)
        {
          m_iContent = K.parseInt((String) vParam.elementAt(1));
        }
      }
      else if ("SHOWKPSTYLE".equals(m_sVerb) || "SETKPSTYLE".equals(m_sVerb))
      {
        m_iParam = K.parseInt((String) vParam.elementAt(0));
      }
      else
      {
        // The verbs below read from asParam, so those that index it need enough parameters or the
        // access throws.
        String[] asParam = new String[size];
        for (int i=0; i<size; ++i)
        {
          asParam[i] = K.g_((String) vParam.elementAt(i));
        }
        if ("SMS".equals(m_sVerb))
        {
          // Id 0 means no context switch, so the verb stays "SMS". A "_" parameter leaves its slot
          // null; "SMS _ hi" fills only MESSAGE with "hi".
          old(2, false, 0);
          if (size>0)
          {
            String sSMS = asParam[0];
            String sM = size > 1 ? asParam[1] : "_";
            if (!"_".equals(sSMS))
            {
              m_avvL[0] = new VarVal("SMS", sSMS);
            }
            if (!"_".equals(sM))
            {
              m_avvL[1] = new VarVal("MESSAGE", sM);
            }
          }
        }
        else if ("GALLERY".equals(m_sVerb))
        {
          String sAid = asParam[0];
          // The name defaults to the aid, and the catalog's ATTACH entry is cleared without
          // erasing the store.
          String sName = size>1? asParam[1]: sAid;
          old(2, false, 8);
          to.put("ATTACH", null);
          m_avvL[0] = new VarVal("AID", sAid);
          m_avvL[1] = new VarVal("NAME", sName);
        }
        else if ("PGALLERY".equals(m_sVerb))
        {
          String sAid = asParam[0];
          String sUrl = "http://" + main.m_catalog.getHost() + '/' + sAid;
          old(2, 29);
          m_avvL[0] = new VarVal("URL", sUrl);
          m_avvL[1] = new VarVal("MESSAGE", sUrl);
        }
        else if ("HTTP".equals(m_sVerb))
        {
          String sUrl = asParam[0];
          old(2, 29);
          m_avvL[0] = new VarVal("URL", sUrl);
          m_avvL[1] = new VarVal("MESSAGE", sUrl);
        }
        else if ("STORE".equals(m_sVerb))
        {
          if (store==to)
          {
            main.m_screen.notifyError("Нельзя!");
            m_bDone = true;
            return;
          }
          old(1, false, 9);
          // Without a parameter, the store's own STORE string is used.
          String sStore = size>0? asParam[0] : store.getString("STORE");
          m_avvL[0] = new VarVal("STORE", sStore);
          to.put("STOREQUEST", store);
        }
        else if ("Z".equals(m_sVerb))
        {
          // Slots stay null unless there are at least four parameters. ZM is taken from index 3
          // plus main.getRandom(size-3), so six parameters pick among the last three.
          old(4, 10);
          if (size>3)
          {
            int rnd = main.getRandom(size-3);
            m_avvL[0] = new VarVal("AID", asParam[0]);
            m_avvL[1] = new VarVal("ZK", asParam[1]);
            m_avvL[2] = new VarVal("VZ", asParam[2]);
            m_avvL[3] = new VarVal("ZM", asParam[rnd+3]);
          }
        }
        else if ("AURL".equals(m_sVerb))
        {
          // Erases the store from the catalog but uses id 0, so the verb stays "AURL".
          old(1, true, 0);
          String sUrl = size>0? asParam[0] : store.getString("URL");
          m_avvL[0] = new VarVal("URL", sUrl);
        }
        else
        {
          if ("FUID".equals(m_sVerb))
          {
            old("UID", asParam[0], 11);
          }
          else if ("FFORUM".equals(m_sVerb))
          {
            old("FORUM", asParam[0], 20);
          }
          else if ("RFORUM".equals(m_sVerb))
          {
            old(2, 22);
            m_avvL[0] = new VarVal("FORUM", asParam[0]);
            m_avvL[1] = new VarVal("MID", asParam[1]);
          }
          else if ("FCHAT".equals(m_sVerb))
          {
            old("CHAT", asParam[0], 21);
          }
          else if ("POST".equals(m_sVerb))
          {
            // POST gets an empty list and only switches to context 6.
            old(0, 6);
          }
          else if ("FPOST".equals(m_sVerb))
          {
            old(2, 36);
            m_avvL[0] = new VarVal("EMAIL", asParam[0]);
            m_avvL[1] = new VarVal("SUBJECT", asParam[1]);
          }
          else if ("FORWARD".equals(m_sVerb))
          {
            old(3, 7);
            // FORWARD copies FMESSAGE, SUBJECT and FATTACH from the store rather than from its
            // parameters.
            m_avvL[0] = new VarVal("MESSAGE", store.getString("FMESSAGE"));
            m_avvL[1] = new VarVal("SUBJECT", store.getString("SUBJECT"));
            m_avvL[2] = new VarVal("ATTACH", store.getString("FATTACH"));
          }
        }
      }
    }
  }

  private void old(int count, int id)
  {
    old(count, true, id);
  }
  /**
   * Allocates count null slots and, when erase is set, removes the store from the catalog. When id
   * is above 0 and the store returns a context, the verb becomes the tag and "L" becomes the verb;
   * otherwise the verb is kept.
   */
  private void old(int count, boolean erase, int id)
  {
    m_avvL = new VarVal[count];
    if (erase)
    {
      to.erase(store);
    }
    if (id>0)
    {
      m_fcGo = store.getContext(id);
      if (m_fcGo!=null)
      {
        m_sTag = m_sVerb;
        m_sVerb = "L";
      }
    }
  }

  private void old(String sTag, String sParam, int id)
  {
    old(1, true, id);
    m_avvL[0] = new VarVal(sTag, sParam);
  }

  /**
   * Builds VarVals for parameters from up to to, not including to. "*" gets the one-argument
   * VarVal. COUNTER takes the low 16 bits of frame._7 and MASK the high 16, so 0x00030005 gives
   * COUNTER "5" and MASK "3". Any other name is evaluated against the frame with bEval.
   */
  private VarVal[] evalParam(Vector vParam, int from, int to, boolean bEval)
  {
    VarVal[] avv = new VarVal[to-from];
    int p = 0;
    for (int i=from; i<to; ++i)
    {
      String s = K.g_((String) vParam.elementAt(i));
      if (s.equals("*"))
      {
        avv[p++] = new VarVal(s);
      }
      else if ("COUNTER".equals(s))
      {
        avv[p++] = new VarVal(s, String.valueOf(frame._7 & 0xffff));
      }
      else if ("MASK".equals(s))
      {
        avv[p++] = new VarVal(s, String.valueOf((frame._7 >> 16) & 0xffff));
      }
      else
      {
        avv[p++] = new VarVal(s, frame, bEval);
      }
    }
    return avv;
  }

  /**
   * Needs at least a variable name and a title, plus an optional select command. Named variables
   * get fixed type, length and check codes even in the SET:TYPE form. Other variables take plain
   * text up to 1500, or the type and optional length from the verb: "SET:NUMERIC:5" gives type 2,
   * length 5, and "SET:URL" gives type 4, length 100.
   */
  private void elabSet(Vector vParam, boolean bType)
  {
    m_sTitle = K.g_((String) vParam.elementAt(1));
    if (vParam.size()>2)
    {
      m_sSelectCommand = (String) vParam.elementAt(2);
    }
    m_sVar = (String) vParam.elementAt(0);
// uid, chat, forum, site спешиалсы
    if ("UID".equals(m_sVar) || "CHAT".equals(m_sVar) || "FORUM".equals(m_sVar) || "SITE".equals(m_sVar))
    {
      m_iType = 2;
      m_iMaxLength = 10;
      m_iCheckLength = 8;
      m_iCheck = 135;
    }
    else if("PASSWORD".equals(m_sVar))
    {
      m_iType = 2;
      m_iMaxLength = 8;
      m_iCheckLength = 6;
      m_iCheck = 136;
    }
    else if("ACCOUNTTO".equals(m_sVar))
    {
      m_iType = 2;
      m_iMaxLength = 3;
      m_iCheck = 137;
    }
    else if("RADIUS".equals(m_sVar))
    {
      m_iType = 2;
      m_iMaxLength = 3;
    }
    else if("EMAIL".equals(m_sVar))
    {
      m_iType = 1;
      m_iMaxLength = 100;
    }
    else if("SMS".equals(m_sVar))
    {
      m_iType = 3;
      m_iMaxLength = 20;
    }
    else if (!bType)
    {
      m_iType = 0;
      m_iMaxLength = 1500;
    }
    else
    {
      Vector v = K.D_(m_sVerb, ':');
      String sType = (String) v.elementAt(1);
      if (v.size()>2)
      {
        // A missing or zero length falls back to the type's default below.
        m_iMaxLength = K.parseInt((String) v.elementAt(2));
      }
      if (S_EMAILADDR.equals(sType))
      {
        m_iType = 1;
        if (m_iMaxLength==0) m_iMaxLength = 100;
      }
      else if (S_NUMERIC.equals(sType))
      {
        m_iType = 2;
        if (m_iMaxLength==0) m_iMaxLength = 20;
      }
      else if (S_PHONENUMBER.equals(sType))
      {
        m_iType = 3;
        if (m_iMaxLength==0) m_iMaxLength = 20;
      }
      else if (S_URL.equals(sType))
      {
        m_iType = 4;
        if (m_iMaxLength==0) m_iMaxLength = 100;
      }
      else if (S_DECIMAL.equals(sType))
      {
        m_iType = 5;
        if (m_iMaxLength==0) m_iMaxLength = 20;
      }
      else
      {
        m_iType = 0;
        if (m_iMaxLength==0) m_iMaxLength = 1500;
      }
    }
  }

  /**
   * Plain SELECT reads var, title, then optional select and remove commands. The header form reads
   * list, var, title and no commands. There a list of "*" picks the mode from the variable name;
   * any other list sets mode 16, keeps it for getList and allows adding only when the verb ends in
   * ":M".
   */
  private void elabSelect(Vector vParam, boolean bHeader)
  {
    m_sTitle = K.g_((String) vParam.elementAt(bHeader? 2: 1));

    int nParam = vParam.size();
    if (!bHeader)
    {
      if (nParam>2)
      {
        m_sSelectCommand = (String) vParam.elementAt(2);
        if (nParam>3)
        {
          m_sRemoveCommand = (String) vParam.elementAt(3);
        }
      }
    }
    m_sVar = (String) vParam.elementAt(bHeader? 1: 0);
    if (bHeader)
    {
      String s = (String) vParam.elementAt(0);
      if ("*".equals(s))
      {
        setSelect(m_sVar);
      }
      else
      {
        m_iSelect = 16;
        m_sList = s;
        m_bAdd = m_sVerb.endsWith(":M");
      }
    }
    else
    {
      setSelect(m_sVar);
    }
  }

  /**
   * Maps a variable name to a selection mode. ATTACH and unknown names also set m_bAdd, and the
   * other names leave it unchanged.
   */
  private void setSelect(String sVar)
  {
    if ("STORE".equals(sVar))
    {
      m_iSelect = 0;
    }
    else if ("UID".equals(sVar))
    {
      m_iSelect = 1;
    }
    else if ("EMAIL".equals(sVar))
    {
      m_iSelect = 2;
    }
    else if ("SUBJECT".equals(sVar))
    {
      m_iSelect = 3;
    }
    else if ("ATTACH".equals(sVar))
    {
      m_iSelect = 5;
      m_bAdd = true;
    }
    else if ("CHAT".equals(sVar))
    {
      m_iSelect = 7;
    }
    else if ("FORUM".equals(sVar))
    {
      m_iSelect = 8;
    }
    else if ("SITE".equals(sVar))
    {
      m_iSelect = 12;
    }
    else if ("SS".equals(sVar))
    {
      m_iSelect = 9;
    }
    else if ("REASON".equals(sVar))
    {
      m_iSelect = 11;
    }
    else
    {
      m_iSelect = 4;
      m_bAdd = true;
    }
  }

}
