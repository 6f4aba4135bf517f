/*
 * Shows a list of commands as a small framed overlay on a MenuCanvas. The constructor turns each
 * Command into a TextCell that carries the Command as its data, and it records the total cell
 * height and the widest label. layoutItems uses those figures to size the popup and pin it to a
 * bottom corner. When the user picks an item or backs out, the overlay is reset on the owner, and
 * a pick also passes the chosen Command back through dispatchCommand.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Popup overlay that lists available commands for the current screen.
 * Rendered as a mini list at the bottom-left or bottom-right corner of the canvas.
 */
public final class CommandPopup extends ListScreen implements CommandListener {

    private Command chooseCommand;             // "Choose" action command
    private MenuCanvas owner;
    private boolean alignLeft;
    private int popupX;
    private int popupY;
    private int maxLabelWidth;
    private int popupWidth;
    private int popupHeight;
    private int itemsHeight;

    /**
     * Inherited commands are cleared so that only Choose and the inherited back command appear,
     * and the popup handles both itself as their listener.
     */
    public CommandPopup(MenuCanvas menu, Vector cmds, boolean alignLeft) {
        this.chooseCommand = new Command(LocalizedText.getText("CMD_CHOOSE"), Command.OK, 0);
        super.styleRows = false;
        this.clearCommands();
        this.addCommand(this.chooseCommand);
        this.addCommand(super.backCommand);
        this.setCommandListener(this);
        this.loadItems(menu, cmds, alignLeft);
    }

    /**
     * Sums every cell's height and keeps the widest label: for labels 40, 72 and 55 pixels wide,
     * maxLabelWidth ends at 72.
     */
    private void loadItems(MenuCanvas menu, Vector cmds, boolean alignLeft) {
        this.owner = menu;
        this.alignLeft = alignLeft;
        this.maxLabelWidth = 0;
        this.itemsHeight = 0;
        
        Vector itemList = new Vector();
        Enumeration elems = cmds.elements();
        
        while (elems.hasMoreElements()) {
            Command cmd = (Command)elems.nextElement();
            TextCell cell = new TextCell(cmd.getLabel());
            this.itemsHeight += cell.getHeight();
            int labelWidth = cell.getWidth();
            if (this.maxLabelWidth < labelWidth) {
                this.maxLabelWidth = labelWidth;
            }
            
            cell.setData(cmd);
            cell.setStyle(LayoutStyles.fsMenuKey);
            itemList.addElement(cell);
        }
        
        TextCell[] cells = new TextCell[itemList.size()];
        itemList.copyInto(cells);
        this.setItems(cells);
    }

    public final void layoutItems() {
        // Width and height are each capped at four fifths of the canvas. On a 240-pixel-wide
        // canvas the cap is 192, so a 72-pixel label gives a width of 79, while a 200-pixel label
        // is cut to 192.
        int maxPopupWidth = (this.getWidth() << 2) / 5;
        this.popupWidth = Math.min(this.maxLabelWidth + 7, maxPopupWidth);
        int maxPopupHeight = (this.getHeight() << 2) / 5;
        this.popupHeight = Math.min(this.itemsHeight, maxPopupHeight);
        
        if (this.alignLeft) {
            this.popupX = 1;
            this.popupY = this.getHeight() - this.popupHeight;
        } else {
            // The bottom edge meets the canvas bottom in both cases. On the right the extra pixel
            // leaves room for the frame, so 240 - 79 - 1 gives 160.
            this.popupX = this.getWidth() - this.popupWidth - 1;
            this.popupY = this.getHeight() - this.popupHeight;
        }
        
        this.setContentBounds(this.popupX, this.popupY, this.popupWidth, this.popupHeight);
        super.layoutItems();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == super.backCommand) {
            this.owner.resetOverlay();
        }
        else if (command == this.chooseCommand || command == ListScreen.okCommand) {
            TextCell selected = this.getSelectedItem();
            this.owner.resetOverlay();
            if (selected != null) {
                this.owner.dispatchCommand((Command)selected.getData());
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        // Draws a black frame one pixel outside the content bounds, then the list paints inside
        // it.
        g.drawRect(this.popupX - 1, this.popupY - 1, this.popupWidth + 1, this.popupHeight + 1);
        super.paint(g);
    }
}
