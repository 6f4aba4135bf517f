package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Free-text location search: a text field, a choice of location type and a continue cell. The
 * search itself runs on a MapResultScreen, which reports the chosen location to the listener with
 * the mode given here.
 */
public final class StationChooser2 extends MultiTapTextScreen implements CommandListener {

    private DirectionListener listener;
    private int mode;
    private Displayable back;
    private InputDialog nameInput;
    private Vector typeItems = new Vector();
    private TextCell continueItem;
    private final Command continueCommand = new Command(LocalizedText.getText("CMD_CONTINUE"), Command.SCREEN, 1);

    public StationChooser2(String title, String text, DirectionListener listener, int mode, Displayable back) {
        this(title, text, listener, mode, back, null, true);
    }

    /**
     * A null typeFilter offers every entry of LocationItem.typeLabels; otherwise only those whose
     * index is listed. The first offered type starts selected. allowEdit has no effect here.
     */
    public StationChooser2(String title, String text, DirectionListener listener, int mode, Displayable back, int[] typeFilter, boolean allowEdit) {
        this.listener = listener;
        this.mode = mode;
        this.back = back;
        addCommand(okCommand);
        addCommand(backCommand);
        addCommand(continueCommand);
        setCommandListener(this);

        Vector cells = new Vector();
        // Callers may pass the data of an empty input field, which is null.
        nameInput = new InputDialog(LocalizedText.getText("SE_NAME"), "nameItem", text != null ? text : "", 0, 50, this);
        cells.addElement(nameInput);
        for (int i = 0; i < LocationItem.typeLabels.length; i++) {
            boolean offered = typeFilter == null;
            for (int j = 0; typeFilter != null && j < typeFilter.length; j++) {
                if (typeFilter[j] == i) {
                    offered = true;
                }
            }
            if (offered) {
                // The group vector collects the items, and the selected one carries its label as
                // data.
                cells.addElement(new RadioItem(LocationItem.typeLabels[i], "type", LocationItem.typeLabels[i], "", typeItems));
            }
        }
        Icon continueIcon = null;
        try {
            continueIcon = new Icon("buttons", "WEITER");
        } catch (Exception e) {/*NOP*/}
        continueItem = new TextCell(continueIcon, LocalizedText.getText("CMD_CONTINUE"));
        continueItem.setHint("ok");
        cells.addElement(continueItem);
        TextCell[] items = new TextCell[cells.size()];
        cells.copyInto(items);
        setItems(items);
        setHeaderItem(new TextCell(new Icon(Talnolor.logoImage), title));
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            Talnolor.showScreen(back);
        } else if (c == continueCommand || (c == okCommand && getSelectedItem() == continueItem)) {
            String name = nameInput.getRawValue().trim();
            if (name.length() == 0) {
                return;
            }
            LocationItem loc = new LocationItem(name);
            for (int i = 0; i < typeItems.size(); i++) {
                TextCell item = (TextCell) typeItems.elementAt(i);
                if (item.getData() != null) {
                    loc.selectTypeByLabel((String) item.getData());
                }
            }
            loc.setSelected(true);
            Talnolor.showScreen(new MapResultScreen(loc, listener, mode, this));
        }
        // OK on the text field opens its editor, OK on a type selects it.
    }
}
