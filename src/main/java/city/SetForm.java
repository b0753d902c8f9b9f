package city;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

// The SET form (Main "SET", FormalCommand.elabSet): a TextBox editing the page's variable
// m_sVar; OK stores it and runs m_sSelectCommand or shows the page again.
public class SetForm implements CommandListener
{
  private Main m_main = null;
  private FormalCommand m_command = null;
  private FrameContext m_s = null;
  private boolean m_bPersistPrevious = false;
  private TextBox m_box = null;

  public SetForm(Main main, FormalCommand command, FrameContext s, boolean bPersistPrevious)
  {
    m_main = main;
    m_command = command;
    m_s = s;
    m_bPersistPrevious = bPersistPrevious;

    // m_iType 0..5 are TextField's ANY, EMAILADDR, NUMERIC, PHONENUMBER, URL, DECIMAL
    m_box = new TextBox(command.m_sTitle, null, command.m_iMaxLength, command.m_iType);

    try
    {
      m_box.setString(s._3.getString(command.m_sVar));
    }
    catch (RuntimeException e)
    {
      // no value (null), or one that does not fit the constraint: start empty
    }

    m_box.addCommand(Main.okCommand);
    m_box.addCommand(Main.cancelCommand);
    m_box.setCommandListener(this);
  }

  public Displayable getDisplayable()
  {
    return m_box;
  }

  public void commandAction(Command c, Displayable d)
  {
    if (c == Main.okCommand)
      okCommand();
    else
    if (c == Main.cancelCommand)
      m_main.updateCommand(m_s, m_bPersistPrevious, false);
  }

  private void okCommand()
  {
    String sValue = m_box.getString();

    // A value shorter than m_iCheckLength raises a warning and keeps the box open with its text. A
    // check length of 0 never warns.
    if (sValue.length() < m_command.m_iCheckLength)
    {
      String sText = "";

      // Uses the catalog text m_iCheck when it is set and not empty. Otherwise the built-in text
      // with the count is used.
      if (m_command.m_iCheck != 0)
        sText = m_main.m_catalog.getText(m_command.m_iCheck);

      if (sText.length() == 0)
        sText = "Нужно не менее " + m_command.m_iCheckLength + " знаков";

      Alert alert = new Alert(null, sText, null, AlertType.WARNING);

      alert.setTimeout(Alert.FOREVER);
      m_main.m_display.setCurrent(alert, m_box);
      return;
    }

    // Stored before the command runs, so the command sees the new value.
    m_s._3.putEncoded(m_command.m_sVar, sValue);

    if ("MESSAGE".equals(m_command.m_sVar))
      m_main.m_settings.storeMessage(sValue);

    if (m_command.m_sSelectCommand != null)
      m_main.elabCommand(K.g_(m_command.m_sSelectCommand), m_s, m_bPersistPrevious);
    else
      m_main.updateCommand(m_s, m_bPersistPrevious, false);
  }
}
