package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Generic confirmation dialog.
 */
public final class ConfirmScreen extends ListScreen implements CommandListener
{
  // Internal variables
  private SettingsListener listener = null;
  private int resultCode;
  private CheckBoxItem notAskItem = null;
  private String checkboxType = "checkbox";
  

  public ConfirmScreen(SettingsListener listener, String text, int resultCode)
  {
    this(listener, LocalizedText.getText("CAP_WARN"),text,resultCode, LocalizedText.getText("CMD_YES"), LocalizedText.getText("CMD_ABORT"));
  }

  /**
   * Create a new ConfirmScreen with the hint caption and custom button texts.
   * @param text Message to display in list. If more than one line is required then they have to
   *      be seperated by a "\n". 
   * @param resultCode Code that is returned to the listener together with the answer.  
   */
  public ConfirmScreen(SettingsListener listener, String text, int resultCode,String yesStr,String noStr)
  {
    this(listener, LocalizedText.getText("CAP_HINT"),text,resultCode,yesStr,noStr);
  }

  
  /**
   * Create a new ConfirmScreen with custom caption title.
   * @param text Message to display in list. If more than one line is required then they have to
   *      be seperated by a "\n". 
   * @param resultCode Code that is returned to the listener together with the answer.  
   */
  private ConfirmScreen(SettingsListener listener, String caption, String text, int resultCode,String yesStr,String noStr)
  {
    this(listener,caption,text,resultCode,yesStr,noStr,false);
  }


  /**
   * Create a new ConfirmScreen with custom caption title.
   * @param text Message to display in list. If more than one line is required then they have to
   *      be seperated by a "\n". 
   * @param resultCode Code that is returned to the listener together with the answer.  
   * @param askAgain true to add a "do not ask again" checkbox.
   */
  public ConfirmScreen(SettingsListener newListener, String caption, String text, int resultCode,
                 String yesStr,String noStr,boolean askAgain)
  {
    this.listener = newListener;
    this.resultCode = resultCode;
    clearCommands();

    setCommandListener(this);
    Vector v = LinkScreen.parseLinks(text);
    // Plain text parses into one item. Extra items mean links or numbers, so yes and no become
    // selectable items and OK acts on whatever is selected. Otherwise, soft keys carry the answer.
    if (v.size() > 1 || askAgain) // contains labels and extras
    {
      TextCell yesItem = new TextCell(yesStr);
      yesItem.setHint("yes");
      v.addElement(yesItem);
      TextCell noItem = new TextCell(noStr);
      noItem.setHint("no");
      v.addElement(noItem);
      if (askAgain)
      {
        notAskItem = new CheckBoxItem(LocalizedText.getText("NOT_ASK"),checkboxType,"0") ;

        // A non-selectable spacer between the answers and the checkbox.
        TextCell blank = new TextCell(" ");
        blank.setHint("no select");
        v.addElement(blank);
        v.addElement(notAskItem);
      }
      addCommand(ListScreen.okCommand);
      addCommand(backCommand);
    }
    else  // Ok & Cancel (Back) Commands
    {
      // In the soft-key layout, OK arrives with the text item selected. It has no "no" hint, so it
      // answers yes, and BACK answers no.
      addCommand(new Command(noStr,Command.BACK,2));
      addCommand(new Command(yesStr,Command.OK,1));
    }
    
    TextCell[] items = new TextCell[v.size()];
    v.copyInto(items);
    setItems(items);    
    setHeaderItem(new TextCell(new Icon(Talnolor.logoImage),caption));
  }

  public final void commandAction(Command c, Displayable d)
  {
    TextCell current = getSelectedItem();
    // OK on the "do not ask again" checkbox gives no answer. The selected item's hint is compared
    // against checkboxType.
    if (c.getCommandType() == Command.OK && !current.getHint().equals(checkboxType))  // Yes-Button
    {
      // handle link etc.
      if (LinkScreen.handlePlatformRequest(current)) return;
      // Any OK selection other than the "no" item counts as yes.
      if (current.getHint().equals("no"))
      {
        listener.onConfirm(false,resultCode);
      }
      else listener.onConfirm(true,resultCode);
    }
    else if (c.getCommandType() == Command.BACK)  // No-Button
    {
      listener.onConfirm(false,resultCode);
    }
  }

  /**
   * @return true if the "do not ask again" checkbox exists and has been checked.
   */
  public final boolean isNotAskChecked()
  {
    // The checkbox is created with "0". Any other value at index 1 of its data counts as checked.
    if (notAskItem != null && !((String[])notAskItem.getData())[1].equals("0"))
    {
      return true;
    }
    return false;
  }

}
