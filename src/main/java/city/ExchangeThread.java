/*
 * Runs one HTTP exchange with the city server on its own thread and hands the results to the
 * application. run calls exchange, which opens the connection, sets request headers, optionally
 * posts the command, then parses the response into a reply, a header and queued messages. Large
 * message parts can be spooled into a record store in 32768-byte records instead of memory.
 * Progress is shown either as text (light mode) or by redrawing the connect and receive frames.
 * abort and run share m_bStop under the app lock, so exitExchange runs at most once.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.rms.RecordStore;

//// ExchangeThread ////////////////////////////////////////////////
//***************************************************************//
public class ExchangeThread extends Thread
{
  /** ключ авторизации */
  public static String m_sAppKey=null;



  /**
   * Static and shared by all exchanges: cleared after the first successful exchange, or while
   * sending headers when no uid is set; while it is set, an extra application-info0 header is
   * sent.
   */
  protected static boolean m_b1st=true;

/** приложение */
  protected Main app=null;
/**команда обмена */
  public String m_sCommand=null;
/** фрейм-откуда */
  public FrameContext m_fcFrom=null;
/** имя квестёра */
  public String m_sRs=null;
  /** undo актуален */
  public boolean m_bUndo=false;
/** признак необходимости сохранить terms */
  public boolean m_bCapture=false;
/** вибровызов */
  public boolean m_bVibro=false;
/** признак mq по обмену */
  private boolean m_bMq=false;

  /** параметры перехода в следующий frame */
  public VarVal[] m_avvL=null;

/** фрейм коннекта */
  protected FrameContext m_fcConnect=null;
/** фрейм приёма */
  protected FrameContext m_fcReceive=null;

  /** сообщение ответа */
  protected Message m_cmResponce=null;
  /** сообщение-заголовок */
  protected Message m_cmHeader=null;

  /** общий размер */
  public int m_iLength=0;
  /** получено */
  public int m_iReceive=0;
  /** осталось */
  public int m_iRest=0;
  /** получено сообщений */
  public int m_iMessageCount=0;

  /** остановлено */
  public boolean m_bStop=false;
/** признак перерыва на send */
  public boolean m_bSend=false;
/** форматирование? */
  public boolean m_bFmt=false;
/** область приёма */
  public boolean m_bReceive=false;
  /** код ошибки */
  public String m_sErr=null;
/** полученные сообщения */
  public Vector m_v=new Vector();

  /** соединение */
  private HttpConnection m_con=null;
/** начало сессии */
  private long m_lStartTime=0;
  /** признак not modified */
  private boolean m_bNotModified=false;
/** время последнего re-format */
  private long m_lTime=0;
/** slow-connect */
  private boolean m_bSlow=false;
/** light-ресурсы*/
  public boolean m_bLight=false;


  /** -------- квест -----------------------------------*/
  /** счетчик-записей */
  private int m_iRec=0;
  /**
   * Chunk size for reads and the number of bytes between progress redraws.
   */
  private static final int I_READ_QUANT=256;
/** размер одной записи КВЕСТа */
  private static final int I_RS_QUANT=32768;
/** если строка длиной на большую - заносим в КВЕСТ */
  private static final int I_RS=I_RS_QUANT;
/** порог длины для записи в КВЕСТ */
  private int m_iRs=Integer.MAX_VALUE;

//***************************************************************//
  public ExchangeThread(Main app,String sCommand,FrameContext fcFrom,
                        boolean bUndo,boolean bCapture)
  {
    this.app=app;
    m_sCommand=sCommand;
    m_fcFrom=fcFrom;
    m_bUndo=bUndo;
    m_bCapture=bCapture;
    // Both the session start (for the 15-second vibration test in run) and the last redraw time
    // (for the 333 ms throttle) start here.
    m_lStartTime=m_lTime=System.currentTimeMillis();

    // Option bit 0x10 selects byte-by-byte reads, 0x20 forces light text progress, and 0x200
    // lowers the spooling threshold from Integer.MAX_VALUE to 32768 so larger messages go to a
    // record store.
    int iOption=app.m_settings.m_aiOption[1];
    m_bSlow=(iOption&0x10)!=0;
    m_bLight=(iOption&0x20)!=0;
    if(!m_bLight)
      m_bLight=app.m_catalog.getInt(2)==-1;
    if((iOption&0x200)!=0)
      m_iRs=I_RS;
  }
//***************************************************************//
  public void abort()
  {
    // abort and run both lock app and test m_bStop, so whichever comes first calls exitExchange
    // and the other skips it.
    synchronized(app)
    {
      if(!m_bStop)
      {
        exitExchange();
        m_bStop=true;
      }
    }
  }
//***************************************************************//
  private void exitExchange()
  {
    // Forces the final redraw past the 333 ms throttle.
    m_bFmt=true;
    if(m_bLight)
      reformat("Обработка...");
    else if(m_fcReceive!=null)
      reformat(true);

  // поместить все сообщения в очередь
    Inbox tp=app.m_inbox;
    // Only messages whose init(null) succeeds are queued; m_bMq records that at least one was,
    // which later drives the vibration and the exit display.
    for(int i=0;i<m_v.size();i++)
    {
      Message cm=(Message)m_v.elementAt(i);
      if(cm.init(null))
      {
        tp.put(cm);
        m_bMq=true;
      }
    }
    // Queued messages are dropped from memory here, so gc is called right after.
    app.m_history.forgetFormat(false);
    Main.gc();

  // определить фрейм выхода
    if(m_cmResponce!=null)
    {
      // The reply is initialized against the content of the frame the exchange started from, or
      // with null when there is none.
      Content cTo=m_fcFrom==null?null:m_fcFrom._3;
      if(m_cmResponce.init(cTo))
      {
        m_cmResponce.setVarVal(m_avvL);
        // When a quest name is set, the reply is also stored under "Q_" plus that name.
        if(m_sRs!=null)
          app.m_settings.writeQuest(m_cmResponce,
              "Q_"+m_sRs,"module");
        app.setResponceDisplay(m_cmResponce,m_bUndo,m_bMq);
        if(m_bLight)
          reformat(null);
        // A reply that initialized is shown instead of the normal exit frame, so the header and
        // city-frame handling below is skipped.
        return;
      }
    }
    // A header without a usable reply only sets properties on the starting frame.
    if(m_cmHeader!=null&&m_cmHeader.init(null))
      m_cmHeader.setProperty(m_fcFrom);

    // A city start frame is replaced by the inbox start frame before leaving.
    if(app.m_catalog.isCity(m_fcFrom))
      m_fcFrom=app.m_inbox.getStart(false);
    if(m_bLight)
      reformat(null);
    app.exitExchange(m_fcFrom,m_bUndo,m_bNotModified,m_bMq);
  }
//***************************************************************//
  public void run()
  {
    // Clears any previous error text under "EE"; exchange stores a new one there if it throws.
    m_fcFrom._3.put("EE",null);
    boolean bOK=exchange();
    synchronized(app)
    {
      if(!m_bStop)
        exitExchange();
    }
    m_fcConnect=null;
    m_fcReceive=null;
    if(bOK)
    {
      // Only a successful exchange clears the first-exchange flag.
      m_b1st=false;
      // Vibrates when vibration is requested and messages were queued, or when the exchange took
      // over 15 seconds and option bit 0x400000 is set.
      boolean bV=m_bVibro&&m_bMq;
      if(!bV&&m_lStartTime!=0)
      {
        int iT=(int)(System.currentTimeMillis()-m_lStartTime);
        if(iT>15000)
          bV=(app.m_settings.m_aiOption[0]&0x400000)!=0;
      }
      if(bV)
        app.m_display.vibrate(800);
    }
  }
//---------------------------------------------------------------*/
  public void writeBar(ByteArrayOutputStream cos)
  {
    if(m_iLength!=0)
    {
      // Percent done; while sending it is inverted, so 50 of 200 bytes gives 25 while receiving
      // and 75 while sending.
      int i=m_iReceive*100/m_iLength;
      // A 3 is written before the percent byte, and nothing is written while the total is unknown.
      cos.write(3);
      cos.write(m_bSend?100-i:i);
    }
  }
//---------------------------------------------------------------*/
  public void writeTotal(ByteArrayOutputStream cos)
  {
    K.k_(m_iLength,cos);
  }
//---------------------------------------------------------------*/
  public void writeReceive(ByteArrayOutputStream cos)
  {
    K.k_(m_iReceive,cos);
  }
//---------------------------------------------------------------*/
  public void writePercent(ByteArrayOutputStream cos)
  {
    // Nothing is written while the total is zero.
    if(m_iLength!=0)
      K.k_(m_iReceive*100/m_iLength,cos);
  }
//---------------------------------------------------------------*/
  public void writeMessageCount(ByteArrayOutputStream cos)
  {
    K.k_(m_iMessageCount,cos);
  }
//***************************************************************//
  protected boolean exchange()
  {
    HttpConnection con=null;
    InputStream is=null;
    OutputStream os=null;
    boolean bResult=false;
    String sRegisterInfo=app.getRegisterInfo();

    try
    {
      if(m_bStop)
        return false;

      if(!notifyConnect())
        return false;

      // The URL is built from the catalog host, a fixed "/city" path and the catalog URL.
      con=(HttpConnection)Connector.open("http://"+app.m_catalog.
                          getHost()+"/city"+app.m_catalog.getUrl());

      byte[] abRequest=requestBody();
      // Without a body the request keeps the connection's default method; only a non-empty body
      // switches it to POST.
      boolean bSend=abRequest!=null&&abRequest.length>0;
      if(bSend)
        con.setRequestMethod(HttpConnection.POST);

      // writeProperty uses m_con, so it must be set before writeProperties is called.
      m_con=con;

      writeProperties(sRegisterInfo);
      if(bSend)
      {
        os=((OutputConnection)con).openOutputStream();
        // Bodies under 2000 bytes are written at once; larger ones are written byte by byte with
        // the send progress shown.
        if(abRequest.length<2000)
          os.write(abRequest);
        else
        {
          m_bSend=true;
          m_iLength=abRequest.length;
          if(!notifySR("...передача"))
          {
            closeAll(con,is,os);
            return false;
          }
          writeBytes(os,abRequest);
        }
      }

      // Counters are reset so the same progress fields now track the download.
      m_iLength=0;
      m_iReceive=0;
      m_bSend=false;
      m_bReceive=true;

      if(!notifySR("...прием(1-прервать)"))
      {
        closeAll(con,is,os);
        return false;
      }

      is=((InputConnection)con).openInputStream();
      // A length of zero or less (for example -1 when the server gives none) skips parsing, so the
      // exchange reports failure.
      m_iLength=(int)((ContentConnection)con).getLength();
      if(m_iLength>0)
      {
        bResult=readResponce(is);
      }
      closeAll(con,is,os);
    }
    catch(Exception e)
    {
      closeAll(con,is,os);
      // Any exception ends the exchange with bResult false and its text stored under "EE" in the
      // starting frame's content.
      m_fcFrom._3.putEncoded("EE",e.toString());
    }
    m_con=null;
    return bResult;
  }
//***************************************************************//
  protected boolean notifyConnect() throws Exception
  {
    if(m_bLight)
      reformat("...соединение(1-прервать)");
    else
    {
      // Context 2 of the starting frame's content is the connect frame; returns false if the
      // exchange was stopped meanwhile.
      m_fcConnect=m_fcFrom._3.getContext(2);
      if(!setDisplay(m_fcConnect))
        return false;
    }
    return true;
  }
//---------------------------------------------------------------------*/
  protected boolean notifySR(String s) throws Exception
  {
    if(m_bLight)
      reformat(s);
    else
    {
      // Context 3 is the receive frame, which reformat(boolean) later redraws with progress.
      m_fcReceive=m_fcFrom._3.getContext(3);
      if(!setDisplay(m_fcReceive))
        return false;
    }
    return true;
  }
//***************************************************************//
  protected void writeProperties(String sRegisterInfo) throws Exception
  {
    writeProperty("x-city-appkey",m_sAppKey);

    if(sRegisterInfo!=null)
      writeProperty("x-city-register-info",sRegisterInfo);

    // Without a uid the short info variant is sent and the first-exchange flag is cleared, so
    // application-info0 is never sent then.
    boolean bReal=app.m_sUid!=null;
    String sApplicationInfo=null;
    if(bReal)
      sApplicationInfo=app.getInfo(false);
    else
    {
      m_b1st=false;
      sApplicationInfo=app.getInfo(true);
    }

    writeProperty("x-city-application-info",sApplicationInfo);
    String sDeliver=app.m_settings.getDeliver();
    if(sDeliver!=null)
      writeProperty("x-city-deliver",sDeliver);
    if(m_b1st)
      writeProperty("x-city-application-info0",app.getInfo0());
  }
//***************************************************************//
  protected void writeProperty(String sName,String sValue)
    throws Exception
  {
    m_con.setRequestProperty(sName,sValue);
  }
//***************************************************************//
  protected byte[] requestBody()
  {
    // No command means no body; otherwise the body is the command's length followed by the
    // command.
    if(m_sCommand==null)
      return null;
    ByteArrayOutputStream cos=new ByteArrayOutputStream();
    K.x_(m_sCommand.length(),cos);
    K.v_(m_sCommand,cos);

    return cos.toByteArray();
  }
//***************************************************************//
  protected boolean readResponce(InputStream is)
    throws Exception
  {
    // m_iRest counts down through m_iLength; each block costs 5 prefix bytes plus its length, so
    // with 100 bytes a 40-byte block leaves 95 after the prefix and 55 after the block.
    m_iRest=m_iLength;

    while(m_iRest>0)
    {
      if(m_bStop)
        return false;
      int iType=K.n_(is);
      int iLength=K.W_(is);

      m_iRest-=5;
      m_iReceive+=5;
      // A negative length, or one past the bytes left, ends parsing with failure.
      if(iLength<0||iLength>m_iRest)
        return false;

      if(iType==0)
      {
        // сообщение в очередь
        Message cm=readMessage(is,iLength,false);
        if(cm==null)
          return false;
        addMessage(cm);
      }
      else if(iType==1)
      {
        // ответ; предыдущий ответ уходит в очередь
        Message cm=readMessage(is,iLength,false);
        if(cm==null)
          return false;
        if(m_cmResponce!=null)
          addMessage(m_cmResponce);
        m_cmResponce=cm;
      }
      else if(iType==3)
      {
        // заголовок
        Message cm=readMessage(is,iLength,true);
        if(cm==null)
          return false;
        m_cmHeader=cm;
      }
      else if(iType==4)
      {
        // not modified
        m_bNotModified=true;
      }
      else
      {
        // Unknown block types are skipped, counted as received, and do not fail the exchange.
        K.skip(is,iLength);
        m_iReceive+=iLength;
      }
      m_iRest-=iLength;

      // Throttled redraw after each block.
      reformat(false);
    }
    return true;
  }
//***************************************************************//
  private Message readMessage(InputStream is,int iSize,boolean bHeader)
    throws Exception
  {
    RecordStore rs=null;
    // Only non-header messages longer than m_iRs are spooled; by default m_iRs is
    // Integer.MAX_VALUE, so this needs option bit 0x200.
    if(!bHeader&&iSize>m_iRs)
    {
      rs=RecordStore.openRecordStore(app.m_settings.m_sdir.getRs(),true);
      rs.addRecord(new byte[2],0,2);
      m_iRec=2;
    }

    try
    {
      int iFrom=K.W_(is);
      int iLH=K.m_(is);
      // Counts 6 bytes for the sender and header-length fields; a header length of 0 means a
      // 4-byte length follows.
      iSize-=6;
      m_iReceive+=6;
      if(iLH==0)
      {
        iLH=K.W_(is);
        iSize-=4;
        m_iReceive+=4;
      }
      if(iLH<0||iLH>iSize)
        throw new Exception("LHEADER");
      StoredData dHeader=readData(rs,is,iLH);
      if(dHeader==null)
        return null;
      Message result=null;
      iSize-=iLH;
      // A header block may end after its header; any other message must have a body.
      if(bHeader&&iSize==0)
        result=new Message(app,iFrom,dHeader,null,null);
      else
      {
        if(iSize<=0)
          throw new Exception("NOBODY");
        int iLMes=K.W_(is);
        iSize-=4;
        m_iReceive+=4;
        // Uses >= so at least one byte remains for the content count that follows the body.
        if(iLMes<0||iLMes>=iSize)
            throw new Exception("LMES");

        StoredData dBody=readData(rs,is,iLMes);
        if(dBody==null)
          return null;
        int iCont=K.m_(is);
        iSize-=2;
        m_iReceive+=2;
        // Each content part needs at least a 4-byte length, so the count is capped by a quarter of
        // what remains: 20 bytes left allows at most 5 parts.
        if(iCont<0||iCont>iSize/4)
          throw new Exception("LCONTENT");

        // Each content part is length-prefixed and checked against the remaining size before it is
        // read.
        StoredData[] adContent=new StoredData[iCont];
        for(int i=0;i<iCont;i++)
        {
          int iLe=K.W_(is);
          iSize-=4;
          m_iReceive+=4;
          if(iLe<0||iLe>iSize)
            throw new Exception("LCONTENT");
          StoredData dBytes=readData(rs,is,iLe);
          if(dBytes==null)
            return null;
          adContent[i]=dBytes;
          iSize-=iLe;
          reformat(false);
        }
        result=new Message(app,iFrom,dHeader,dBody,adContent);

        // The spool store is closed once the whole message has been read.
        if(rs!=null)
          rs.closeRecordStore();
      }
      return result;
    }
    catch(Exception e)
    {
      // the message's record store is closed on every error
      K.close(rs);
      throw e;
    }
  }
//***************************************************************//
  protected void writeBytes(OutputStream os,byte[] ab)
    throws Exception
  {
    int j=0;
    int iRead=I_READ_QUANT;
    for(int i=0;i<ab.length;i++)
    {
      // Writes every byte of ab, redrawing progress every 256 bytes and once at the end.
      os.write(ab[j++]);
      m_iReceive++;
      iRead--;
      if(iRead<=0)
      {
        reformat(false);
        iRead=I_READ_QUANT;
      }
    }
    reformat(false);
  }
//***************************************************************//
  private StoredData readData(RecordStore rs,InputStream is,int iLen)
    throws Exception
  {
    // Without a record store the data is read into memory in one array.
    if(rs==null)
    {
      byte[] ab=new byte[iLen];
      readFully(is,ab);
      return new StoredData(ab);
    }

    byte[] abBuf=new byte[I_RS];
    int iRest=iLen;
    // Ceiling division: 70000 bytes gives 3 records of 32768, 32768 and 4464 bytes after a header
    // record.
    int iCount=(iRest+I_RS -1)/I_RS;
    byte[] abHeader=StoredData.header(iRest,I_RS,iCount);
    rs.addRecord(abHeader,0,abHeader.length);
    m_iRec++;
    // iI is the counter value just after the header record is added; it is passed to StoredData
    // with the store name, length, chunk size and count.
    int iI=m_iRec;
    while(iRest>0)
    {
      // A stop midway closes the store and returns null, and the callers pass that up as a failed
      // read.
      if(m_bStop)
      {
        rs.closeRecordStore();
        return null;
      }
      int irc=Math.min(I_RS,iRest);
      readFully(is,abBuf,irc);
      rs.addRecord(abBuf,0,irc);
      iRest-=irc;

      m_iRec++;
    }
    return new StoredData(rs.getName(),iI,iLen,I_RS,iCount);
  }
//***************************************************************//
  private void readFully(InputStream is,byte[] ab)
    throws Exception
  {
    readFully(is,ab,ab.length);
  }
//---------------------------------------------------------------*/
  private void readFully(InputStream is,byte[] ab,int iLength)
    throws Exception
  {
    if(m_bSlow)
      readSlow(is,ab,iLength);
    else
    {
      int j=0;
      while(iLength>0)
      {
        // Reads at most 256 bytes per call so progress can redraw between reads; a read that
        // returns 0 or less throws "RBEOF".
        int i=is.read(ab,j,Math.min(I_READ_QUANT,iLength));
        if(i<=0)
          throw new Exception("RBEOF");
        j+=i;
        iLength-=i;
        m_iReceive+=i;
        reformat(false);
      }
    }
  }
//---------------------------------------------------------------*/
  private void readSlow(InputStream is,byte[] ab,int iLength)
      throws Exception
  {
    int j=0;
    int iRead=I_READ_QUANT;
    for(int i=0;i<iLength;i++)
    {
      // One byte per read call, for slow-connect mode.
      int c=is.read();
      if(c<0)
        throw new Exception("RBEOF");
      ab[j++]=(byte)c;
      m_iReceive++;
      iRead--;
      if(iRead<=0)
      {
        reformat(false);
        iRead=I_READ_QUANT;
      }
    }
    reformat(false);
  }
//***************************************************************//
  protected boolean setDisplay(FrameContext fc)
  {
    boolean bResult=false;
    synchronized(app)
    {
      // After a stop the display is left alone and false tells the caller to abandon the exchange.
      if(!m_bStop)
      {
        app.setDisplay(fc);
        bResult=true;
      }
    }
    return bResult;
  }
//***************************************************************//
  protected void addMessage(Message cm)
  {
    synchronized(app)
    {
      // Messages that arrive after a stop are discarded and not counted.
      if(!m_bStop)
      {
        m_v.addElement(cm);
        m_iMessageCount++;
      }
    }
  }
//***************************************************************//
  protected void reformat(String sMessage)
  {
    synchronized(app)
    {
      CityCanvas ts=app.m_screen;
      // After a stop the status line shows an error instead of the progress text.
      if(m_bStop)
        ts.notifyError("Прервано");
      else
        ts.notifyMessage(sMessage,100000);
      Thread.yield();
    }
  }
//***************************************************************//
  protected void reformat(boolean bNecessary)
  {
    if(!bNecessary)
    {
      // Unforced redraws happen at most once per 333 ms.
      int i=(int)(System.currentTimeMillis()-m_lTime);
      bNecessary=(i>333);
    }
    if(!bNecessary) return;
    m_lTime=System.currentTimeMillis();

    if(m_bLight)
    {
      if(m_iLength>0)
      {
        // Size in K is rounded up by one: 2500 bytes with 1200 received shows "3K (48%)".
        int k=m_iLength/1000+1;
        int j=m_iReceive*100/m_iLength;
        reformat(""+k+"K ("+j+"%)");
      }
    }
    else
    {
      synchronized(app)
      {
        // Skipped after a stop or before the receive frame exists, such as during the connect
        // phase.
        if(!m_bStop&&m_fcReceive!=null)
          app.setDisplay(m_fcReceive,0,true,false,false);
      }
      Thread.yield();
    }
  }
//***************************************************************//
  protected void closeAll(Connection con,InputStream is,OutputStream os)
  {

    try
    {
      // Streams are closed only when a connection exists, and any error while closing is ignored.
      if(con!=null)
      {
        if(os!=null)
          os.close();
        if(is!=null)
          is.close();
        con.close();
      }
    }
    catch(Exception e)
    {
    }
  }
//***************************************************************//
}
