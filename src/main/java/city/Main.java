/*
 * Acts as the MIDlet entry point and central dispatcher: it owns the display, the canvas,
 * settings, catalog, inbox and undo history, and routes script tokens to navigation, network, SMS,
 * media and settings actions. Navigation goes through setDisplay, which can divert to a permission
 * frame, trims history and switches the Display to the canvas. Background work runs as at most one
 * ExchangeThread and one AVPlayer at a time, and each clears its slot on finish through
 * exitExchange, setResponceDisplay or exitAVP. init must run before any other method, and startApp
 * uses m_settings being set to tell a resume from a first start.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener
{
  private static final String S_SMS = "Отправляю SMS";
  private static final String S_SMSNONUM = "Нет номера";

  /**
   * Shared soft-key commands; okCommand and cancelCommand stay null until updateCommand builds
   * them, and each later call replaces them, so users must read the fields after that call.
   */
  public static Command
    repeatCommand = new Command("Повтор", Command.SCREEN, 1),
    addCommand = new Command("Добавить", Command.SCREEN, 1),
    viewCommand = new Command("Просмотреть", Command.SCREEN, 1),
    clearCommand = new Command("Очистить", Command.SCREEN, 1),
    selectCommand = new Command("Выбрать", Command.SCREEN, 1),
    removeCommand = new Command("Удалить", Command.SCREEN, 1),
    exitCommand = new Command("Выход", Command.SCREEN, 1),
    root0Command = new Command("Главное меню", Command.SCREEN, 1),
    helpCommand = new Command("Help", Command.SCREEN, 1),
    storeCommand = new Command("Хранилище", Command.SCREEN, 1),
    lockCommand = new Command("Блк.клавиш", Command.SCREEN, 1),
    ulockCommand = new Command("Разблокировать", Command.SCREEN, 1),
    backCommand = new Command("Назад", Command.BACK, 1),
    prevCommand = new Command("<", Command.SCREEN, 1),
    nextCommand = new Command(">", Command.SCREEN, 1),
    hashCommand = new Command("#", Command.SCREEN, 1),
    starCommand = new Command("*", Command.SCREEN, 1),
    okCommand = null,
    cancelCommand = null;

  public static String tempString = null;
  
  public Settings m_settings = null;
  public Catalog m_catalog = null;
  public Inbox m_inbox = null;
  /**
   * History saved by star when the inbox is opened; root swaps it back in and clears this field.
   */
  public UndoHistory m_fqStar = null;
  public UndoHistory m_history = null;
  public CityCanvas m_screen = null;
  public Display m_display = null;
  private Random m_random = null;
  
  private ExchangeThread m_exchange = null;
  private Auto m_auto = null;
  private AVPlayer m_player = null;
  
  public KeyBox m_fontHelper = null;
  
  /**
   * All nine entries are set to the start time in init.
   */
  public long[] m_timestamps = new long[9];

  public Style m_styleDefault = null;
  public Style m_styleKP = null;
  
  public SmileSet picts = null;
  
  public String m_sUid = null;
  public String m_sPassword = null;
  public String m_sNick = null;
  public String m_sEmail = null;
  public boolean m_bRegister = false;
  public String m_sUidR = null;
  public String m_sPasswordR = null;
      
  /**
   * Context that needNeedTrust diverted to the permission frame; PINFO, PSRC, PNAM and the
   * PNO/PYES/PALL choices read it until pset shows it and clears it.
   */
  private FrameContext m_fcCheck = null;  
  public Main()
  {
    m_display = Display.getDisplay(this);
  }

  /**
   * A style in m_styleKP overrides the default one whenever it is set.
   */
  public Style getStyle()
  {
    if (m_styleKP != null)
      return m_styleKP;
    
    return m_styleDefault;
  }
  
  /**
   * Does nothing before the canvas exists; otherwise shows an error notice only while the static
   * Script error flag is set.
   */
  public void notifyScriptError()
  {
    if (m_screen == null)
      return;
    
    if (Script.m_bScriptError)
      m_screen.notifyError("Ошибка скрипта");
  }
  
  public String getSmsPrefix()
  {
    return m_catalog.m_sSmsPrefix;
  }
  
  /**
   * Rebuilds the OK/Cancel commands and full-screen mode from option word 0, then shows fcNext if
   * given. With option 0x10001 the screen goes full screen and both commands get type SCREEN; with
   * 0 they get OK and CANCEL and full screen is off. A null fcNext only refreshes commands and
   * mode, which is how init uses it.
   */
  public void updateCommand(
    FrameContext fcNext,
    boolean bPersistNext,
    boolean bPersistCurrent)
  {
    // Before moving to a new context the canvas's standard commands and their mask are dropped;
    // the new context's display is expected to set its own.
    if (fcNext != null)
    {
      m_screen.removeCommand(exitCommand);
      m_screen.removeCommand(helpCommand);
      m_screen.removeCommand(storeCommand);
      m_screen.cmdMask = 0;
    }
       
    int iOption = m_settings.m_aiOption[0];
    boolean bFullScreen = (iOption & 0x10000) != 0;
    boolean bForward = (iOption & 1) != 0;

    okCommand = new Command("OK", (bForward) ? Command.SCREEN : Command.OK, 1);
    cancelCommand = new Command("Отмена", (bForward) ? Command.SCREEN : Command.CANCEL, 1);
    
    // m_screen is tested because this can run before the canvas is created.
    if (m_screen != null)
      m_screen.setFullScreenMode(bFullScreen);

      
    if (fcNext != null)
      setDisplay(fcNext, 0, true, bPersistNext, bPersistCurrent); 
  }

  /**
   * Collection runs at maximum thread priority and the old priority is put back afterwards; any
   * Throwable, such as a refused priority change, is ignored and collection is then skipped.
   */
  public static void gc()
  {
    try
    {
      int iPriority = Thread.currentThread().getPriority();
      
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        System.gc();
      Thread.currentThread().setPriority(iPriority);
    }
    catch (Throwable e)
    {
    }
  }
  
  /**
   * Masking the sign bit keeps the result in 0..iBase-1 for positive iBase: nextInt() = -5 gives
   * 2147483643, and % 10 yields 3. iBase of zero throws ArithmeticException.
   */
  public int getRandom(int iBase)
  {
    if (m_random == null)
      m_random = new Random();
    
    return (m_random.nextInt() & 0x7fffffff) % iBase;
  }
  
  /**
   * The m_bRegister flag is consumed by one call. After REGISTER it yields null once, after
   * SETREGISTERINFO the pending UID and password joined; otherwise the stored credentials, or a
   * fixed placeholder when there is no UID.
   */
  public String getRegisterInfo()
  {
    if (m_bRegister)
    {
      m_bRegister = false;
      
      if (m_sUidR != null)
        return m_sUidR + m_sPasswordR;
      
      return null;
    }
    
    if (m_sUid != null)
      return m_sUid + m_sPassword;
    
    return "DEFAULT_REGISTER_INFO";
  }

  /**
   * Any exception while collecting device data is swallowed and the text gathered so far is
   * returned.
   */
  public String getInfo0()
  {
    StringBuffer sb = new StringBuffer();
    
    try
    {
      sb.append("info0");

      addInfo0(sb);
    }
    catch (Exception e)
    {
    }
    
    return sb.toString();
  }

  private void addInfo0(StringBuffer sb)
  {
    sb.append("; model=");
    sb.append(unk(System.getProperty("microedition.platform")));
    
    sb.append("; profile=");
    sb.append(unk(System.getProperty("microedition.profiles")));

    sb.append("; play=");
    sb.append(getManagerInfo(false));

    sb.append("; protocol=");
    sb.append(getManagerInfo(true));
  }

  /**
   * Builds a "; key=value" list, for example "; screen=240*320; rs=...". An exception, such as a
   * missing m_settings, stops the list and returns what was appended before it.
   */
  public String getInfo(boolean bExtended)
  {
    StringBuffer sb = new StringBuffer();
    
    try
    {
      sb.append("; screen=");
      
      if (m_screen == null)
        sb.append("UNKNOWN");
      else
      {
        sb.append(m_screen.getWidth());
        sb.append('*');
        sb.append(m_screen.getHeight());
      }
      
      sb.append("; rs=");
      sb.append(m_settings.getRsSize());

      sb.append("; option=");
      sb.append(m_settings.getOption());

      sb.append("; memTotal=");
      sb.append(getMemTotal());
      
      sb.append("; memFree=");
      sb.append(getMemFree());

      sb.append("; time=");
      sb.append(K.t_());
      
      if (bExtended)
        addInfo0(sb);
    }
    catch (Exception e)
    {
    }
    
    return sb.toString();
  }

  public static String unk(String s)
  {
    if (s == null)
      return "UNKNOWN";
    
    return s;
  }
  
  /**
   * Returns the property value encoded with the platform default charset, or null when the
   * property is not defined.
   */
  public static byte[] getProperty(String sKey)
  {
    String sValue = System.getProperty(sKey);
    
    if (sValue != null)
      return sValue.getBytes();
    
    return null;
  }
  
  public static long getMemTotal()
  {
    return Runtime.getRuntime().totalMemory();
  }
  
  public static long getMemFree()
  {
    return Runtime.getRuntime().freeMemory();
  }
  
  /**
   * Averages the widths of '0' and '-' with integer division: widths 6 and 3 give 9 / 2 = 4.
   */
  public int getCharWidth()
  {
    Font font = m_settings.getDefaultFont();
    
    return (font.charWidth('0') + font.charWidth('-')) / 2;
  }
  
  /**
   * A third of the canvas width, for example 80 for a 240-pixel screen.
   */
  public int getMaxWidth()
  {
    return m_screen.getWidth() / 3;
  }
  
  public void setDisplay(FrameContext s, int iDefault, boolean bReset, boolean bPersistPrevious, boolean bPersistCurrent)
  {
    setDisplay(s, iDefault, bReset, bPersistPrevious, bPersistCurrent, false);
  }
  
  /**
   * Synchronized so that concurrent callers, such as the exchange and player threads, cannot
   * interleave context switches. A null context shows the catalog's fatal screen instead.
   */
  public synchronized void setDisplay(FrameContext s, int iDefault, boolean bReset, boolean bPersistPrevious, boolean bPersistCurrent, boolean bImportant)
  {
    if (s == null)
    {
      m_display.setCurrent(m_catalog.getFatal());
      return;
    }
    
    // untrusted content: show the permission screen first, if there is one
    if (s._3.needTrust())
    {
      m_fcCheck = s;
      s = m_catalog.getContext(Content.FILE_MESSAGE);

      // When the catalog has no permission frame, the requested context is shown directly and
      // nothing stays pending.
      if (s == null)
      {
        s = m_fcCheck;
        m_fcCheck = null;
      }
    }
    
    // A reset drops cached formatting from the history before the new context is laid out.
    if (bReset)
    {
      m_history.forgetFormat(false);
      gc();
    }
    
    // Popping the undo entry before setContext keeps the screen being left out of the back
    // history.
    if (bPersistPrevious)
      m_history.popUndo();

    m_screen.setContext(s, iDefault, bReset, bPersistCurrent, bImportant);
    // The context actually installed is marked, which can be the permission frame rather than the
    // one passed in.
    m_screen.ctx._3.checked = true;
        
    if (!m_screen.isReady())
      m_display.setCurrent(m_catalog.getFatal());
    else
    {
      // setCurrent is skipped when the canvas is already showing, so repeated navigation does not
      // re-show the same displayable.
      if (m_display.getCurrent() != m_screen)
        m_display.setCurrent(m_screen);
    }
    
    gc();
  }
  
  public void setDisplay(FrameContext s)
  {
    setDisplay(s, 0, false, false, false);
  }
  
  public void setDisplay(FrameContext s, int iDefault)
  {
    setDisplay(s, iDefault, false, false, false);
  }
  
  /**
   * Compares the current frame's Content by identity, not by equality.
   */
  public boolean isCurrent(Content fc)
  {
    if (m_screen == null)
      return false;
    
    FrameContext s = m_screen.ctx;
    
    return s != null && s._3 == fc;
  }
  
  public synchronized ExchangeThread getExchange()
  {
    return m_exchange;
  }

  public synchronized void setExchange(ExchangeThread exchange)
  {
    m_exchange = exchange;
  }
  
  /**
   * The exchange slot is cleared first, since exchange refuses to start while one is set. A null
   * candidate goes back to the start frame; the no-changes notice takes precedence over the
   * new-message count.
   */
  public void exitExchange(FrameContext fcNextCandidate, boolean bPersistNext, boolean bIsEmptyContent, boolean bShowNew)
  {
    setExchange(null);

    gc();
    
    if (fcNextCandidate == null)
      root0();
    else
      updateCommand(fcNextCandidate, bPersistNext, false); 
    
    if (bIsEmptyContent)
      m_screen.notifyOK("Нет изменений");
    else
    if (bShowNew)
      m_inbox.notifyLength();
  }
  
  /**
   * Drops history entries of the message's book before showing its logo frame, so back navigation
   * cannot reach stale pages of that book.
   */
  public void setResponceDisplay(Message u, boolean bPersistCurrent, boolean bShowNew)
  {
    setExchange(null);

    m_history.purgeBook(u.getBookId());
    gc();
    
    if (bShowNew)
      m_inbox.notifyLength();
    
    FrameContext fc = u.getLogo();
    
    K.i_(fc);

    updateCommand(fc, false, false); 
  }
  
  public void abort()
  {
    playAVStop();
  }
  
  /**
   * Clearing m_player lets playAV start a new player and makes the PLAY condition false.
   */
  public void exitAVP(FrameContext fcNext, boolean bPersistPrevious)
  {
    m_player = null;
    
    updateCommand(fcNext, bPersistPrevious, true); 
  }
  
  /**
   * Joins supported protocols or content types with commas and lowercases them, so
   * {"audio/X-wav","audio/midi"} gives "audio/x-wav,audio/midi". A null or empty list gives "no"
   * and a failure gives the exception text.
   */
  public String getManagerInfo(boolean bProtocol)
  {
    try
    {
      String[] as = (bProtocol) ? 
        Manager.getSupportedProtocols(null) : 
        Manager.getSupportedContentTypes(null);
        
      if (as == null || as.length <= 0)
        return "no";
      
      StringBuffer sb = new StringBuffer();
      
      sb.append(as[0]);
      
      for (int i = 1; i < as.length; i++)
      {
        sb.append(',');
        sb.append(as[i]);
      }
      
      return sb.toString().toLowerCase();
    }
    catch (Exception e)
    {
      return e.toString();
    }
  }
  
  /**
   * Goes back to the newest valid history frame that is not catalog content; failing that,
   * restores the history star saved and shows its undo frame; failing both, restarts from the
   * start frame.
   */
  public void root()
  {
    FrameContext fc = m_history.popValidUndo();
    
    if (fc != null && fc._3 != m_catalog)
    {
      setDisplay(
        fc,
        0,
        true,
        false,
        false);
      return;
    }

    if (m_fqStar != null)
    {
      m_history = m_fqStar;
      m_fqStar = null;
      
      fc = m_history.getUndo(null);
      
      if (fc != null)
      {
        setDisplay(
          fc,
          0,
          true,
          false,
          false);
          
        return;
      }
    }
    
    root0();
  }
  
  /**
   * Temporary data is erased while the old history is still set, so records that history still
   * refers to are kept; only then is the history replaced.
   */
  public void root0()
  {
    eraseTemp(null);
    
    m_history = new UndoHistory(this);
    gc();
    
    updateCommand(m_catalog.getStart(), false, false);
  }
  
  /**
   * The decision is taken under the lock and the refresh is started after it is released. With
   * option bit 0x800000 cleared the given timer is aborted and forgotten if it is the current one.
   * With it set, a silent vibrating refresh of the current city frame starts only when no exchange
   * runs, both canvas and catalog exist and the inbox is empty.
   */
  public void auto(Auto auto)
  {
    FrameContext fcDelayed = null;
    
    synchronized (this)
    {
      int iOption = m_settings.m_aiOption[0];
      
      // option bit 0x800000 enables the automatic refresh
      if ((iOption & 0x800000) == 0)
      {
        auto.abort();
        
        if (auto == m_auto)
          m_auto = null;
      }

      if ((iOption & 0x800000) != 0 && 
        m_exchange == null &&
        m_screen != null &&
        m_catalog != null &&
        m_inbox.getLength() <= 0)
      {
        FrameContext s = m_screen.ctx;
        
        if (s != null && m_catalog.isCity(s))
          fcDelayed = s;
      }
    }

    if (fcDelayed != null)
      exchange(null, fcDelayed, false, false, true, true, null);
  }
  
  /**
   * Creates a timer only when auto refresh is enabled and none exists yet, so repeated calls do
   * not stack timers.
   */
  public synchronized void updateAuto()
  {
    if ((m_settings.m_aiOption[0] & 0x800000) != 0 &&
      m_auto == null)
      m_auto = new Auto(this);
  }
  
  public synchronized void skipAuto()
  {
    if (m_auto != null)
      m_auto.skipAuto();
  }
  
  /**
   * With option bit 0x100000 set and a history that is not already MQ, the current history is kept
   * in m_fqStar so root can return to it. Opens the first inbox message if there is one, otherwise
   * header frame 4 of the root context.
   */
  public void star(boolean bNewFormat)
  {
    boolean bRefreshInbox = (m_settings.m_aiOption[0] & 0x100000) != 0;
        
    if (bRefreshInbox && !m_history.isMQ())
    {
      m_fqStar = m_history;
      m_fqStar.forgetFormat(false);
    }
    
    m_history = new UndoHistory(this);      
    gc();
    
    if (m_inbox.getLength() > 0)
    {
      setDisplay(m_inbox.getStart(bNewFormat));
    }
    else    
      showHeaderFrame(
        m_catalog.getRootContext(),
        4);
  }
  
  /**
   * Nothing happens when the history has no earlier frame for fc.
   */
  public void undo(FrameContext fc, int iDefault)
  {
    FrameContext fcNext = m_history.getUndo(fc);

    if (fcNext != null)
      setDisplay(fcNext, iDefault);
  }

  public void redo(FrameContext fc)
  {
    FrameContext fcNext = m_history.getRedo(fc);

    if (fcNext != null)
      setDisplay(fcNext);
  }
  
  /**
   * Maps a script condition token to a boolean; unknown tokens give false. sToken must be
   * non-null, and s must be non-null for ATTACH, VITRINA, SMSLONG and "X:" tokens. The SELECT
   * tokens test fixed slots of m_settings.m_list, for example SELECTCHAT slot 7 and SELECTUID slot
   * 1.
   */
  public boolean checkCondition(String sToken, FrameContext s)
  {
    if ("SMALL".equals(sToken))
      return m_settings.isSmall();
    
    if ("BIG".equals(sToken))
      return m_settings.isBig();

    if ("REGISTER".equals(sToken))
      return m_sUid != null;

    if ("PINFO".equals(sToken))
    {
      // True only while a context is pending permission and its value 179 is not -1.
      if (m_fcCheck != null)
        return m_fcCheck._3.getInt(179) != -1;
      
      return false;
    }

    if ("SELECTCHAT".equals(sToken))
      return m_settings.m_list[7] != null;

    if ("SELECTFORUM".equals(sToken))
      return m_settings.m_list[8] != null;

    if ("SELECTSITE".equals(sToken))
      return m_settings.m_list[12] != null;

    if ("SELECTMESSAGE".equals(sToken))
      return m_settings.m_list[4] != null;

    if ("SELECTUID".equals(sToken))
      return m_settings.m_list[1] != null;

    if ("SELECTEMAIL".equals(sToken))
      return m_settings.m_list[2] != null;

    if ("SELECTSUBJECT".equals(sToken))
      return m_settings.m_list[3] != null;

    if ("SELECTATTACH".equals(sToken))
      return m_settings.m_list[5] != null;
    
    if ("ATTACH".equals(sToken))
    {
      // An attachment already on the content counts; otherwise a selected attachment in list slot
      // 5 does.
      byte[] aby = (byte[]) s._3.get("ATTACH");

      if (aby != null && aby.length > 0)
        return true;
      
      return m_settings.m_list[5] != null;
    }

    if ("SELECTSTORE".equals(sToken))
      return m_settings.m_sdir.getSize() > 0;

    if ("SELECTSS".equals(sToken))
      return m_settings.m_list[9] != null;

    if ("SELECTTEMP".equals(sToken))
      return m_settings.m_list[11] != null;

    if ("VIT".equals(sToken))
      return m_settings.isVit();
    
    if ("VITRINA".equals(sToken))
      return s._3.skipAppStyle;

    if ("SMS".equals(sToken))
      return true;
        
    if ("SMSLONG".equals(sToken))
      return s._3.isLongMessage();

    if ("PLAY".equals(sToken))
      return m_player != null && !m_player.isVideo();

    if ("PLAYLOOP".equals(sToken))
      return m_settings.isAudioRepeat();
    
    // Prefixed tokens are tested only after every exact token above has failed to match.
    if (sToken.startsWith("H:"))
      return K.u_(sToken);

    if (sToken.startsWith("X:"))
      return K.p_(sToken, s._7);
    
    if ("MESSAGECOUNT".equals(sToken))
      return m_inbox.getLength() > 0;

    if ("FMT".equals(sToken))
    {
      ExchangeThread exchange = getExchange();
      
      return exchange != null && exchange.m_bFmt;
    }

    if ("SEND".equals(sToken))
    {
      ExchangeThread exchange = getExchange();
      
      return exchange != null && exchange.m_bSend;
    }

    if ("EXCHANGE".equals(sToken))
      return true;
    
    if ("MIDP2".equals(sToken))
      return true;
      
    return false;
  }

  /**
   * Writes the value of a script variable into os; unknown names, and exchange or player values
   * when none is running, write nothing.
   */
  public void appendValue(String sVar, FrameContext s, ByteArrayOutputStream os)
  {
    if ("DATE".equals(sVar))
      K.r_(os);
    else
    if ("EXBAR".equals(sVar))
    {
      ExchangeThread exchange = getExchange();

      if (exchange != null)
        exchange.writeBar(os);
    }
    else
    if ("EXTOTALBYTE".equals(sVar))
    {
      ExchangeThread exchange = getExchange();

      if (exchange != null)
        exchange.writeTotal(os);
    }
    else
    if ("EXRECEIVEBYTE".equals(sVar))
    {
      ExchangeThread exchange = getExchange();
      
      if (exchange != null)
        exchange.writeReceive(os);
    }
    else
    if ("EXRECEIVEPERCENT".equals(sVar))
    {
      ExchangeThread exchange = getExchange();

      if (exchange != null)
        exchange.writePercent(os);
    }
    else
    if ("EXMESSAGECOUNT".equals(sVar))
    {
      ExchangeThread exchange = getExchange();

      if (exchange != null)
        exchange.writeMessageCount(os);
    }
    else
    if ("PSRC".equals(sVar))
    {
      if (m_fcCheck != null)
        K.v_(m_fcCheck._3.getText(177), os);
    }
    else
    if ("PNAM".equals(sVar))
    {
      if (m_fcCheck != null)
        K.v_(m_fcCheck._3.getText(178), os);
    }
    else
    if ("COUNTER".equals(sVar))
      K.k_(s._7 & 0xffff, os);
    else
    if ("MASK".equals(sVar))
      K.l_((s._7 >> 16) & 0xffff, os);
    else
    if ("NICK".equals(sVar))
    {
      if (m_sNick != null)
        K.v_(m_sNick, os);
      else
        K.v_("Читатель", os);
    }
    else
    if ("UID".equals(sVar))
    {
      if (m_sUid != null)
        K.v_(m_sUid, os);
    }
    else
    if ("EMAIL".equals(sVar))
    {
      if (m_sEmail != null)
        K.v_(m_sEmail, os);
    }
    else
    if ("MESSAGECOUNT".equals(sVar))
      K.k_(m_inbox.getLength(), os);
    else
    if ("STORENUM".equals(sVar))
      m_settings.writeStoreNum(os);
    else
    if ("SMSLEN".equals(sVar))
      K.k_(s._3.getMessage().length(), os);
    else
    if ("SMSMES".equals(sVar))
      K.v_(s._3.getMessage(), os);
    else
    if ("PLAYLEVEL".equals(sVar))
    {
      if (m_player != null)
        m_player.writePlayLevel(os);
    }
    else
    if ("PLAYTIME".equals(sVar))
    {
      if (m_player != null)
        m_player.writePlayTime(os);
    }
    else
    if ("PLAYDURATION".equals(sVar))
    {
      if (m_player != null)
        m_player.writePlayDuration(os);
    }
    else
    if ("PLAYLOOP".equals(sVar))
    {
      if (m_settings.isAudioRepeat())
        K.v_("Да", os);
      else
        K.v_("Нет", os);
    }
    else
    if ("SIZE".equals(sVar))
    {
      // Rounds the size up to kilobytes: 1 gives 1, 1024 gives 1, 1025 gives 2. Integer.MAX_VALUE
      // writes nothing, and adding 1023 to it would overflow.
      int iSize = s._3.getSize();
      
      if (iSize != Integer.MAX_VALUE)
        K.k_((iSize + 1023) / 1024, os);
    }
  }
    
  /**
   * Parses sToken into a FormalCommand and dispatches on its verb. Any verb not matched falls
   * through to a network exchange with the raw token. Many settings and style branches end by
   * re-showing s with a reset so the change is laid out again.
   */
  public void elabCommand(
    String sToken,
    FrameContext s,
    boolean bPersistPrevious)
  {
    FormalCommand 
      formalCommand = new FormalCommand(this, sToken, s);

    if (formalCommand.m_bDone)
      return;
    
    String sVerb = formalCommand.m_sVerb;
    
    // L looks up a stored or linked frame first, while S always goes through the network.
    if ("L".equals(sVerb))
      lookup(formalCommand, s, bPersistPrevious);
    else
    if ("S".equals(sVerb))
      submit(formalCommand, s, bPersistPrevious);
    else
    if ("ROOT".equals(sVerb))
      root0();
    else
    if ("CITY".equals(sVerb))
      star(false);
    else
    if ("TOP".equals(sVerb))
    {
      m_history.forgetFormat(false);
      gc();
      
      root();
    }
    else
    if ("SMS".equals(sVerb))
    {
      // The current frame is re-shown before the long notice, and the SMS is sent on its own
      // thread.
      updateCommand(s, bPersistPrevious, false); 
      m_screen.notifyMessage(S_SMS, 7000);
      
      sms(formalCommand, s);
    }
    else
    if ("AURL".equals(sVerb))
    {
      request(formalCommand, s, bPersistPrevious);
    }
    else
    if ("PLAY".equals(sVerb) && formalCommand.mediaName != null)
    {
      playAV(formalCommand, false, s, bPersistPrevious);
    }
    else
    if ("PLAYSTOP".equals(sVerb))
      playAVStop();
    else
    if ("PLAYLOOP".equals(sVerb))
    {
      m_settings.toggleAudioRepeat();
      
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("PLAYDOWN".equals(sVerb))
    {
      // The undo entry is popped and the volume changes without showing a new frame.
      m_history.popUndo();      
      playAVDown();
    }
    else
    if ("PLAYUP".equals(sVerb))
    {
      m_history.popUndo();      
      playAVUp();
    }
    else
    if ("PINFO".equals(sToken))
    {
      if (m_fcCheck != null)
      {
        String sLink = m_fcCheck._3.getText(179);;

        if (sLink.length() > 0)
          exchange(sLink, s, bPersistPrevious, false, true, false, formalCommand); 
      }
    }
    else
    if ("PNO".equals(sToken))
      pset(0, false);
    else
    if ("PYES".equals(sToken))
      pset(1, false);
    else
    if ("PALL".equals(sToken))
      pset(1, true);
    else
    if ("VIDEO".equals(sVerb))
      playAV(formalCommand, true, s, bPersistPrevious);
    else
    if ("EXABORT".equals(sVerb))
    {
      ExchangeThread exchange = getExchange();

      if (exchange != null)
        exchange.abort();
    }
    else
    if ("REGISTER".equals(sVerb))
    {
      // Clearing the pending UID makes getRegisterInfo return null for this request.
      m_sUidR = null;
      m_bRegister = true;
      
      exchange("REGISTER", m_catalog.getRootContext(), false, false, false, false, null);
    }
    else
    if ("SETREGISTERINFO".equals(sVerb))
    {
      Content fc = s._3;
      
      m_sUidR = fc.getString("UID");
      m_sPasswordR = fc.getString("PASSWORD");
      m_bRegister = true;
      
      exchange("SETREGISTERINFO", m_catalog.getRootContext(), false, false, false, false, null);
    }
    else
    if ("STOREM".equals(sVerb))
    {
      Content fc = (Content) s._3.get("STOREQUEST");
      
      m_settings.makeStore(s, bPersistPrevious, fc);
    }
    else
    if ("ERASESTORE".equals(sVerb))
      m_settings.eraseStore(s, bPersistPrevious);
    else  
    if ("VIT".equals(sVerb))
    {
      FrameContext fcVit = m_settings.getVit();
      
      if (fcVit != null)
        updateCommand(fcVit, bPersistPrevious, false); 
    }
    else  
    if ("SETVITRINA".equals(sVerb))
    {
      if (s._3.isTrust())
        m_settings.setVit(s, bPersistPrevious);
      else
        m_screen.notifyError("Запрещено");
    }
    else 
    if ("ERASEVIT".equals(sVerb))
      m_settings.eraseVit(s, bPersistPrevious);
    else
    if ("SELECT".equals(sVerb))
    {
      // Full-screen mode is turned off before a form replaces the canvas; returning through
      // setDisplay reapplies the configured mode.
      m_screen.setFullScreenMode(false);
      SelectForm stn = new SelectForm(this, formalCommand, s, bPersistPrevious);

      m_display.setCurrent(stn.getDisplayable());
    }
    else
    if ("SET".equals(sVerb))
    {
      m_screen.setFullScreenMode(false);
      SetForm item = new SetForm(this, formalCommand, s, bPersistPrevious);

      m_display.setCurrent(item.getDisplayable());
    }
    else
    if ("SELECTSTORE_".equals(sVerb))
      m_settings.selectStore(s._3.getString("STORE"), s, bPersistPrevious);
    else
    if ("DELETESTORE_".equals(sVerb))
      m_settings.deleteStore(s._3.getString("STORE"), s, bPersistPrevious);
    else  
    if ("KPERASE".equals(sVerb))
    {
      s._3.deleteSmile();
      s._3.resetKpStyle();
      
      m_settings.erase();
      root0();
    }
    else
    if ("KPERASER".equals(sVerb))
    {
      m_settings.delete("INFO");

      m_bRegister = false;
      m_sUid = null;
      m_sNick = null;
      
      root0();
    }
    else
    if ("EDATA".equals(sVerb))
    {
      m_settings.delData();
      m_screen.notifyMessage("Данные удалены");
      
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("EMODULE".equals(sVerb))
    {
      m_settings.delModule();
      m_screen.notifyMessage("Очищено");

      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("EPROTECT".equals(sVerb))
    {
      m_settings.delTrust();
      m_screen.notifyMessage("Разрешения удалены");

      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("KPERASELIST".equals(sVerb))
    {
      m_settings.eraselist();
      root0();
    }
    else
    if ("KPERASEINBOX".equals(sVerb))
    {
      m_inbox.erase();
      root0();
    }
    else
    if ("ERASEATTACH".equals(sVerb))
    {
      s._3.put("ATTACH", null);
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("WRITETOP".equals(sVerb))
    {
      // Appends the low 16 bits of s._7 to the token, so "WRITETOP" with 0x0002000C sends
      // "WRITETOP 12".
      int iCounter = s._7 & 0xffff;
      
      exchange(sToken + ' ' + iCounter, s, bPersistPrevious, false, formalCommand.m_bLight, false, null);
    }
    else
    if ("SMALL".equals(sVerb))
    {
      m_settings.setSmall();
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("NORMAL".equals(sVerb))
    {
      m_settings.setNormal();
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("BIG".equals(sVerb))
    {
      m_settings.setBig();
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("SHOWSMILE".equals(sVerb))
    {
      s._3.loadAppPicts();
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("SETSMILE".equals(sVerb))
    {
      s._3.storeSmile();
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("RESETSMILE".equals(sVerb))
    {
      s._3.loadSmile();
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("ERASESMILE".equals(sVerb))
    {
      s._3.deleteSmile();
      
      m_screen.notifyMessage("Удалено", 2000);
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("SHOWKPSTYLE".equals(sVerb))
    {
      s._3.applyStyle(formalCommand.m_iParam);
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("SETKPSTYLE".equals(sVerb))
    {
      if (!s._3.isTrust())
        m_screen.notifyError("Запрещено");
      else
      {
        s._3.applySavedStyle(formalCommand.m_iParam);
        setDisplay(s, 0, true, bPersistPrevious, false);
      }
    }
    else
    if ("RESETKPSTYLE".equals(sVerb))
    {
      s._3.applyKpStyle();
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("ERASEKPSTYLE".equals(sVerb))
    {
      s._3.resetKpStyle();
      
      m_screen.notifyMessage("Удалено", 2000);
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("VSET".equals(sVerb))
    {
      K.i_(s);
      setDisplay(s, 0, true, bPersistPrevious, false);
    }
    else
    if ("HELP".equals(sVerb))
      help(s);
    else
    if ("HRAN".equals(sVerb))
      hran(s);
    else
      exchange(sToken, s, bPersistPrevious, false, formalCommand.m_bLight, false, formalCommand);
  }
  
  /**
   * iProtect is 0 for PNO and 1 for PYES or PALL; PALL also adds value 176 of the pending content
   * to the settings' permission list. The pending context is shown with its predecessor popped
   * from history, then forgotten.
   */
  private void pset(int iProtect, boolean bPall)
  {
    if (m_fcCheck != null)
    {
      Content c = m_fcCheck._3;
      
      if (bPall)
        m_settings.addTrust(c.getText(176));
      
      m_fcCheck._3.m_iProtect = iProtect;
      
      setDisplay(m_fcCheck, 0, false, true, false);
      m_fcCheck = null;
    }
  }
  
  /**
   * A direct target frame wins and gets the command's variables. Otherwise SMS and AURL tags run
   * locally, and a non-update command with a store name first tries the saved quest "Q_" + name,
   * such as "Q_news". Everything else is submitted.
   */
  private void lookup(FormalCommand formalCommand, FrameContext s, boolean bPersistPrevious)
  {      
    FrameContext fcNext = formalCommand.m_fcGo;

    if (fcNext != null)
    {
      fcNext._3.setVarVal(formalCommand.m_avvL);
      setDisplay(fcNext);
      return;
    }
    
    String sAction = formalCommand.m_sTag;
      
    if ("SMS".equals(sAction))
    {
      updateCommand(s, bPersistPrevious, false); 
      m_screen.notifyMessage(S_SMS, 7000);

      sms(formalCommand, s);
      return;
    }
    else
    if ("AURL".equals(sAction))
    {
      request(formalCommand, s, bPersistPrevious);
      return;
    }
    else
    if (!formalCommand.m_bUpdate)
    {
      String sRs = formalCommand.m_sRs;
      
      if (sRs != null)
      {
        String sKey = "Q_" + sRs;
        Content c = m_settings.readQuest(sKey);
        
        if (c != null)
        {
          c.setVarVal(formalCommand.m_avvL);
          setDisplay(c.getStart());
          return;
        }
      }
    }
      
    submit(formalCommand, s, bPersistPrevious);
  }
    
  /**
   * Builds the request from the tag followed by each non-null variable. A "*" entry appends all of
   * the content's variables and ends the loop, and a CAPTURE entry turns on capture. Without any
   * variables the exchange gets a null href.
   */
  private void submit(FormalCommand formalCommand, FrameContext s, boolean bPersistPrevious)
  {
    VarVal[] aAVV = formalCommand.m_avvS;
        
    if (aAVV != null)
    {
      Content c = s._3;
      StringBuffer sb = new StringBuffer();
      
      sb.append(formalCommand.m_sTag);
      
      boolean 
        bCapture = false;
      
      for (int i = 0; i < aAVV.length; i++)
      {
        VarVal avv = aAVV[i];
        
        if (avv != null)
        {
          if ("*".equals(avv.m_sVar))
          {
            c.appendVars(sb);
            break;
          }
          
          if ("CAPTURE".equals(avv.m_sVar))
            bCapture = true;
          
          avv.append(sb);
        }
      }
      
      exchange(sb.toString(), s, bPersistPrevious, bCapture, formalCommand.m_bLight, false, formalCommand);
    }
    else
      exchange(null, s, bPersistPrevious, false, formalCommand.m_bLight, false, formalCommand);
  }
  
  /**
   * Only one exchange runs at a time; while one is active the call just repaints. Otherwise cached
   * formatting is dropped and temporary records are erased, keeping those of the target frame,
   * history and inbox, before a new thread is created and started.
   */
  private synchronized void exchange(
    String sHref, 
    FrameContext fcNextCandidate, 
    boolean bPersistNext, 
    boolean bCapture, 
    boolean bLight, 
    boolean bVibro, 
    FormalCommand formalCommand)
  {
    if (getExchange() != null)
      m_screen.repaint();
    else
    {
      m_history.forgetFormat(false);
      eraseTemp(fcNextCandidate);
      gc();
      
      synchronized (this)
      {
        m_exchange = new ExchangeThread(this, sHref, fcNextCandidate, bPersistNext, false);
        // OR keeps a light flag the constructor may already have set.
        m_exchange.m_bLight |= bLight;
        
        if (formalCommand != null)
        {
          m_exchange.m_avvL = formalCommand.m_avvL;
          m_exchange.m_sRs = formalCommand.m_sRs;
        }
        
        m_exchange.m_bVibro = bVibro;
        
        m_exchange.start();
      }
    }
  }
  
  public void help(FrameContext fcStd)
  {
    showHeaderFrame(fcStd, Content.FILE_FRAME);
  }
  
  /**
   * Prefers the frame defined by the context's own content and falls back to the catalog's; if
   * neither exists nothing is shown. help uses FILE_FRAME, hran uses 30, and star uses 4.
   */
  private void showHeaderFrame(FrameContext fcStd, int i0)
  {
    FrameContext fc = fcStd._3.getContext(i0);

    if (fc == null)
      fc = m_catalog.getContext(i0);
    
    if (fc != null)
      setDisplay(fc);
  }
  
  public void hran(FrameContext fcStd)
  {
    showHeaderFrame(fcStd, 30);
  }

  public void exit(boolean confirm)
  {
    destroyApp(false);
    notifyDestroyed();
  }

  /**
   * Only exit and repeat are handled here; repeat shows the catalog's error screen if one exists,
   * otherwise the start frame.
   */
  public void commandAction(Command c, Displayable s)
  {
    if (c == exitCommand)
      exit(true);
    else
    if (c == repeatCommand)
    {    
      Displayable d = m_catalog.getError();

      if (d != null)
        m_display.setCurrent(d);
      else
        setDisplay(m_catalog.getStart());
    }
  }
  
  /**
   * A set m_settings means init already ran, so a resume only recreates the timer that pauseApp
   * aborted and shows the canvas again. On first start a catalog error screen or a stored Vit
   * frame is shown without creating the timer; otherwise the logo is shown and the timer starts.
   */
  public void startApp()
  {
    if (m_settings != null)
    {
      m_auto = new Auto(this);
      m_display.setCurrent(m_screen);
    }
    else
    {
      init();

      Displayable d = null;
      FrameContext s = null;
      
      if (m_catalog != null)
        d = m_catalog.getError();
      
      if (d != null)
      { 
        m_display.setCurrent(d);
        return;
      }
      
      s = m_settings.getVit();
      
      if (s != null)
      { 
        setDisplay(s);
        return;
      }
    
      setDisplay(m_catalog.getLogo());
      
      m_auto = new Auto(this);
    }
  }
  
  /**
   * The timer object is aborted but stays referenced until startApp replaces it.
   */
  public void pauseApp()
  {
    if (m_auto != null)
      m_auto.abort();
    m_display.setCurrent(null);
  }
  
  public void destroyApp(boolean unconditional)
  {
  }

  /**
   * Creation order matters: the canvas exists before settings and catalog, styles are set before
   * the inbox, and the font helper uses the default font from settings. The final updateCommand
   * call builds the commands and mode without showing anything.
   */
  private void init()
  {
    long lCurrentTimeMillis = System.currentTimeMillis();
    
    for (int i = 0; i < m_timestamps.length; i++)
      m_timestamps[i] = lCurrentTimeMillis;
    
    m_screen = new CityCanvas(this);
 
    m_settings = new Settings(this);
    m_catalog = new Catalog(this);
    
    m_catalog.initStyle();
        
    m_inbox = new Inbox(this);
    
    m_history = new UndoHistory(this);
        
    m_fontHelper = new KeyBox(m_settings.getDefaultFont());
    
    m_catalog.put("MESSAGE", m_settings.loadMessage());
    m_settings.checkVit();

    updateCommand(null, false, false);
  }
  
  /**
   * Gathers the keys still referenced by the target frame, the history and the inbox into one
   * table; settings then erases temporary records outside it.
   */
  private void eraseTemp(FrameContext fcNextCandidate)
  {
    Hashtable rs = new Hashtable();
    
    if (fcNextCandidate != null)
      fcNextCandidate._3.addRs(rs);

    if (m_history != null)
      m_history.addRs(rs);
    
    if (m_inbox != null)
      m_inbox.addRs(rs);
    
    m_settings.eraseTemp(rs);
  }
  
  /**
   * Applies the command's variables to the content first, so the number and text can come from
   * them; without an "SMS" number an error is shown and nothing is sent.
   */
  private synchronized void sms(FormalCommand formalCommand, FrameContext s) 
  {    
    Content c = s._3;
    
    c.setVarVal(formalCommand.m_avvL);
    
    String sTo = c.getString("SMS");
    String sMessage = c.getMessage();
    
    if (sTo == null) 
    {
      m_screen.notifyError(S_SMSNONUM);
      return;
    }

    SmsSender sms = new SmsSender(this, sMessage, sTo);
  
    sms.start();
  }
  
  /**
   * Opens the content's "URL" through platformRequest; when that returns true the MIDlet exits so
   * the request can proceed, otherwise the frame is re-shown. A missing URL re-shows the frame
   * after an error, and any exception only shows an error.
   */
  private void request(FormalCommand formalCommand, FrameContext s, boolean bPersistPrevious)
  {
    try
    {
      Content c = s._3;
      
      c.setVarVal(formalCommand.m_avvL);
      
      String sUrl = c.getString("URL");
      
      if (sUrl == null)
      {
        m_screen.notifyError("Нет URL");
        setDisplay(s, 0, true, bPersistPrevious, false);
      }
      else
      if (platformRequest(sUrl))
        exit(true);
      else
        setDisplay(s, 0, true, bPersistPrevious, false);
    }
    catch (Exception e)
    {
      m_screen.notifyError("Ошибка вызова");
    }
  }
  
  /**
   * Only one player runs at a time; a second request just repaints. The stream comes from the
   * content part numbered by the command's m_iContent.
   */
  private synchronized void playAV(
    FormalCommand formalCommand,
    boolean bVideo, 
    FrameContext s,
    boolean bPersistPrevious)
  {
    if (m_player != null)
      m_screen.repaint();
    else
    {
      Content c = s._3;

      m_player = new AVPlayer(
        this, 
        formalCommand.mediaName,
        c.getContentInputStream(formalCommand.m_iContent),
        bVideo,
        s,
        bPersistPrevious);
        
      m_player.start();
    }
  }
  
  private void playAVStop()
  {
    if (m_player != null)
      m_player.abort();
  }

  /**
   * Without a running player the canvas handles the change itself; playAVUp does the same upward.
   */
  private void playAVDown()
  {
    if (m_player != null)
      m_player.playUpDown(false);
    else
      m_screen.playUpDown(false);
  }
  
  private void playAVUp()
  {
    if (m_player != null)
      m_player.playUpDown(true);
    else
      m_screen.playUpDown(true);
  }
}
