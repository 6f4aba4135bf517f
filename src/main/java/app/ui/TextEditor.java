package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Product filter. Products are the 14 positions of a '0'/'1' product mask such as VERB_DEF or
 * ANAB_DEF; position i gets a check box when the text PROD_i exists. OK on a box toggles it; the
 * accept cell or command answers listener.onConfirm(true, code) and Back onConfirm(false, code).
 * The editor keeps the ticks after Back, so callers restore their last confirmed state with
 * setState(getSelection()).
 */
public final class TextEditor extends ListScreen implements CommandListener {

    private static final int PRODUCT_COUNT = 14;

    private SettingsListener listener;
    private int code;
    // Current mask, also for positions without a box. The boxes are read back into it first.
    private char[] mask = new char[PRODUCT_COUNT];
    // Null where no product text exists.
    private CheckBoxItem[] boxes = new CheckBoxItem[PRODUCT_COUNT];
    private TextCell acceptItem;
    private final Command acceptCommand = new Command(LocalizedText.getText("ACCEPT"), Command.SCREEN, 2);

    /**
     * @param flag no caller sets it, and it has no effect.
     */
    public TextEditor(SettingsListener listener, int code, boolean flag) {
        this.listener = listener;
        this.code = code;
        addCommand(okCommand);
        addCommand(backCommand);
        addCommand(acceptCommand);
        setCommandListener(this);

        Vector cells = new Vector();
        Icon acceptIcon = null;
        try {
            acceptIcon = new Icon("buttons", "WEITER");
        } catch (Exception e) {/*NOP*/}
        acceptItem = new TextCell(acceptIcon, LocalizedText.getText("ACCEPT"));
        acceptItem.setHint("ok");
        cells.addElement(acceptItem);
        for (int i = 0; i < PRODUCT_COUNT; i++) {
            String key = "PROD_" + i;
            // getText returns the key itself when the text is missing.
            if (!LocalizedText.getText(key).equals(key)) {
                boxes[i] = new CheckBoxItem(LocalizedText.getText(key), "product", String.valueOf(i));
                cells.addElement(boxes[i]);
            }
        }
        TextCell[] items = new TextCell[cells.size()];
        cells.copyInto(items);
        setItems(items);
        setHeaderItem(new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("CR_PROD")));
        setState("");
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            listener.onConfirm(false, code);
        } else if (c == acceptCommand || (c == okCommand && getSelectedItem() == acceptItem)) {
            listener.onConfirm(true, code);
        }
        // OK on a box has already toggled it.
    }

    /**
     * Restores a state from getSelection(); "" ticks every product.
     */
    public final void setState(String state) {
        if (state.length() == 0) {
            for (int i = 0; i < PRODUCT_COUNT; i++) {
                mask[i] = '1';
            }
            showMask();
        } else {
            setProducts(0, state);
        }
    }

    /**
     * Ticks the products from a '0'/'1' mask whose first character stands for position start.
     * Example: setProducts(0, "11000000000000") ticks products 0 and 1 only.
     */
    public final void setProducts(int start, String products) {
        readBoxes();
        for (int i = 0; i < products.length() && start + i < PRODUCT_COUNT; i++) {
            mask[start + i] = products.charAt(i) == '1' ? '1' : '0';
        }
        showMask();
    }

    /**
     * The state for setState: the 14-character mask.
     */
    public final String getSelection() {
        readBoxes();
        return new String(mask);
    }

    /**
     * The mask to send, or "" when every product is ticked, which servers take as no filter.
     */
    public final String getProductCode() {
        String products = getSelection();
        if (products.indexOf('0') == -1) {
            return "";
        }
        return products;
    }

    /**
     * PROD_ALL when every offered product is ticked, otherwise the ticked product names joined by
     * ", " (empty when none is).
     */
    public final String toString() {
        readBoxes();
        StringBuffer names = new StringBuffer();
        boolean all = true;
        for (int i = 0; i < PRODUCT_COUNT; i++) {
            if (boxes[i] != null) {
                if (mask[i] == '1') {
                    if (names.length() > 0) {
                        names.append(", ");
                    }
                    names.append(LocalizedText.getText("PROD_" + i));
                } else {
                    all = false;
                }
            }
        }
        if (all) {
            return LocalizedText.getText("PROD_ALL");
        }
        return names.toString();
    }

    private void readBoxes() {
        for (int i = 0; i < PRODUCT_COUNT; i++) {
            if (boxes[i] != null) {
                mask[i] = ((String[]) boxes[i].getData())[1].charAt(0);
            }
        }
    }

    private void showMask() {
        for (int i = 0; i < PRODUCT_COUNT; i++) {
            if (boxes[i] != null) {
                boolean checked = ((String[]) boxes[i].getData())[1].equals("1");
                // activate(true) always ticks, while false toggles a ticked box only.
                if (mask[i] == '1' || checked) {
                    boxes[i].activate(mask[i] == '1');
                }
            }
        }
        repaint();
    }
}
