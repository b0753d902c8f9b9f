/*
 * Shows a list of strings chosen by the command's m_iSelect and lets the user view or pick an
 * item, and, for editable lists, add, remove and clear items. The constructor fills the List
 * through setItems, commandAction dispatches on the command pressed, and every edit goes through
 * store, which updates the list in Settings and the List's rows together. m_asItems must stay in
 * row order, since the selected index is used on it directly.
 */
package city;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// The SELECT form (Main "SELECT", FormalCommand.elabSelect): a List of Settings.m_list[m_iSelect]
// (0: the store names, 16: FormalCommand.getList()); choosing sets the page's variable m_sVar
// and runs m_sSelectCommand or shows the page again. The lists the user may edit
// (m_bAdd) take the variable's value (add), lose an item (remove) or all (clear).
public class SelectForm implements CommandListener
{
  // record stores of Settings.m_list (Settings, Message.init)
  private static final String[] S_LISTS = {
    null, "UIDLIST", "EMAILLIST", "SUBJECTLIST", "MESSAGELIST", "ATTACHLIST", null,
    "CHATLIST", "FORUMLIST", "SSLIST", null, null, "SITELIST"
  };

  private Main m_main = null;
  private FormalCommand m_command = null;
  private FrameContext m_s = null;
  private boolean m_bPersistPrevious = false;
  private List m_form = null;
  private String[] m_asItems = null;
  private boolean m_bEdit = false;

  public SelectForm(Main main, FormalCommand command, FrameContext s, boolean bPersistPrevious)
  {
    m_main = main;
    m_command = command;
    m_s = s;
    m_bPersistPrevious = bPersistPrevious;

    int iSelect = command.m_iSelect;

    // m_asItems may still be null here; setItems replaces null with an empty array, so it is never
    // null after construction.
    if (iSelect == 0)
      m_asItems = main.m_settings.m_sdir.getNames();
    else
    if (iSelect == 16)
      m_asItems = command.getList();
    else
      m_asItems = main.m_settings.m_list[iSelect];

    // a list of Settings.m_list (not the store names, not one made by the page)
    m_bEdit = command.m_bAdd && iSelect != 0 && iSelect != 16;

    m_form = new List(command.m_sTitle, List.IMPLICIT);
    setItems(m_asItems);

    // In an IMPLICIT List, choosing a row fires selectCommand, which commandAction treats as
    // picking the item.
    m_form.setSelectCommand(Main.selectCommand);
    m_form.addCommand(Main.viewCommand);
    m_form.addCommand(Main.backCommand);

    if (m_bEdit)
    {
      m_form.addCommand(Main.addCommand);
      m_form.addCommand(Main.clearCommand);
    }

    // Remove is offered for editable lists, and for the others only when the command names its own
    // remove command.
    if (m_bEdit || command.m_sRemoveCommand != null)
      m_form.addCommand(Main.removeCommand);

    m_form.setCommandListener(this);
  }

  public Displayable getDisplayable()
  {
    return m_form;
  }

  public void commandAction(Command c, Displayable d)
  {
    if (c == Main.backCommand)
    {
      m_main.updateCommand(m_s, m_bPersistPrevious, false);
      return;
    }

    if (c == Main.addCommand)
    {
      // Prepends the variable's current value; when the variable is unset nothing is stored and
      // the list stays as it is.
      String sValue = m_s._3.getString(m_command.m_sVar);

      if (sValue != null)
      {
        String[] as = new String[m_asItems.length + 1];

        as[0] = sValue;
        System.arraycopy(m_asItems, 0, as, 1, m_asItems.length);
        store(as);
      }
      return;
    }

    if (c == Main.clearCommand)
    {
      store(new String[0]);
      return;
    }

    int i = m_form.getSelectedIndex();

    // -1 when the list is empty; view, remove and select all need a row.
    if (i == -1)
      return;

    String sItem = m_asItems[i];

    if (c == Main.viewCommand)
    {
      Alert alert = new Alert(m_command.m_sTitle, sItem, null, AlertType.INFO);

      alert.setTimeout(Alert.FOREVER);
      m_main.m_display.setCurrent(alert, m_form);
    }
    else
    if (c == Main.removeCommand)
    {
      if (m_command.m_sRemoveCommand != null)
      {
        // With a remove command the list is left untouched here: the item goes into the variable
        // and that command, its quotes stripped by K.g_, runs instead.
        setVar(sItem);
        m_main.elabCommand(K.g_(m_command.m_sRemoveCommand), m_s, m_bPersistPrevious);
      }
      else
      {
        String[] as = new String[m_asItems.length - 1];

        // Copies around row i: items a, b, c with i = 1 give a, c.
        System.arraycopy(m_asItems, 0, as, 0, i);
        System.arraycopy(m_asItems, i + 1, as, i, as.length - i);
        store(as);
      }
    }
    else
    if (c == Main.selectCommand)
    {
      setVar(sItem);

      if (m_command.m_sSelectCommand != null)
        m_main.elabCommand(K.g_(m_command.m_sSelectCommand), m_s, m_bPersistPrevious);
      else
        m_main.updateCommand(m_s, m_bPersistPrevious, false);
    }
  }

  private void setVar(String sValue)
  {
    m_s._3.putEncoded(m_command.m_sVar, sValue);

    if ("MESSAGE".equals(m_command.m_sVar))
      m_main.m_settings.storeMessage(sValue);
  }

  // keeps the edited list in Settings (and its record store), shows it
  private void store(String[] as)
  {
    byte[][] ab = new byte[as.length][];

    for (int i = 0; i < as.length; i++)
      ab[i] = K.b_(as[i]);

    Settings settings = m_main.m_settings;

    // The encoded items and this list's record store name from S_LISTS go to Settings.cvtAs; its
    // result becomes both the Settings entry and the shown rows. K.b_ has already turned
    // characters it cannot encode into '?'.
    settings.m_list[m_command.m_iSelect] = settings.cvtAs(ab, S_LISTS[m_command.m_iSelect]);
    setItems(settings.m_list[m_command.m_iSelect]);
  }

  private void setItems(String[] as)
  {
    if (as == null)
      as = new String[0];

    m_asItems = as;
    // Rows are rebuilt from scratch, so row i always matches m_asItems[i].
    m_form.deleteAll();

    for (int i = 0; i < as.length; i++)
      m_form.append(as[i], null);
  }
}
