/*
 * Base canvas that, in full-screen mode, draws its own soft-key bar, an optional 3x4 on-screen
 * keypad and an options popup in place of the platform's command menu. Commands added by
 * subclasses are kept in one list, and rebuildCommands splits them into a left key, a right key
 * and popup entries whenever the list changes in full-screen mode. Key and pointer events go first
 * to an open CommandPopup overlay, then to soft-key and keypad handling, and the rest reach
 * subclasses through the onKey and onContent hooks. Full-screen mode and the keypad default are
 * static, so all instances share them, and each instance catches up in showNotify.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public abstract class MenuCanvas extends Canvas {
    /**
     * Kept here as well as in the platform because full-screen mode detaches the platform listener
     * and dispatches soft-key commands itself.
     */
    private CommandListener commandListener = null;
    /**
     * While non-null it gets every key and pointer event and is the only thing painted.
     */
    private CommandPopup overlay = null;
    /**
     * Shared by all instances; each instance records in fullScreenState the value it last applied.
     */
    private static boolean fullScreenMode = false;
    /**
     * True puts the options entry on the left soft key and back-type commands on the right; false
     * swaps this. Decided once, at the first construction, from the platform property.
     */
    private static boolean optionsOnLeft = true;
    private static boolean initialized = false;
    private boolean keypadVisible = false;
    private static boolean keypadVisibleDefault = false;
    private boolean fullScreenState;
    /**
     * True only when the device reports pointer events and this is a MultiTapTextScreen or
     * DateTimeEditor; gates the keypad marks and the middle toggle zone.
     */
    private boolean pointerSupported = false;
    /**
     * Every command added, without duplicates, in insertion order; the source for rebuildCommands
     * and for re-adding commands to the platform.
     */
    private Vector commands;
    private Command leftCommand;
    private Command rightCommand;
    /**
     * Commands not bound to a soft key, in the order the popup shows them; null when no popup is
     * needed.
     */
    private Vector popupCommands;
    /**
     * Stamp taken when an on-screen key is pressed, compared on release to detect a long press.
     */
    private long lastKeyTime;
    /**
     * 0 means nothing is held; 1, 2 and 3 are the left, right and middle zones of the soft-key
     * bar; any other value is the character code of the on-screen keypad key being held.
     */
    private int pressedKey = 0;
    /**
     * Synthetic entry, created on the first addCommand, that sits on a soft key and opens the
     * popup; it is never in commands.
     */
    private Command optionCommand = null;

    public MenuCanvas() {
        this.fullScreenState = fullScreenMode;
        if (hasPointerEvents() && ((this instanceof MultiTapTextScreen) || (this instanceof DateTimeEditor))) {
            this.pointerSupported = true;
        }
        if (!initialized) {
            // Only checked before the first instance sets initialized, so later instances keep the
            // first decision.
            if (System.getProperty("microedition.platform") != null && System.getProperty("microedition.platform").startsWith("SonyEricsson")) {
                optionsOnLeft = false;
            }
        }
        this.commands = new Vector();
        if (fullScreenMode) {
            // A canvas built while full-screen mode is on starts in it; fullScreenState was set
            // above, so showNotify sees no change.
            setFullScreenMode(true);
        }
        initialized = true;
        this.keypadVisible = keypadVisibleDefault;
    }

    public void setCommandListener(CommandListener l) {
        this.commandListener = l;
        // In full-screen mode the platform gets no listener; applyFullScreenMode attaches this one
        // if the mode is left.
        if (!fullScreenMode) {
            super.setCommandListener(l);
        }
    }

    public void paint(Graphics g) {
        int i;
        // Nothing is drawn outside full-screen mode, where the platform provides the command area.
        if (fullScreenMode) {
            if (this.overlay != null) {
                this.overlay.paint(g);
                return;
            }
            // Resets the clip to the whole canvas, since the keypad and the soft-key bar lie
            // outside the area the overridden getWidth and getHeight report.
            g.setClip(0, 0, super.getWidth(), super.getHeight());
            // on-screen keypad, below the content in portrait and beside it in landscape
            if (this.keypadVisible && this.pointerSupported) {
                String[] labels = new String[]{".,?", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "<--", "_*#", "abc->ABC"};
                String keys = "123456789*0#";
                // Portrait: the keypad fills the strip between getHeight and getContentBottom,
                // split into 3 columns and 4 rows; the strip is empty when getHeight fell back to
                // getContentBottom.
                if (isPortrait() && getContentBottom() - getHeight() > 0) {
                    g.setColor(15198183);
                    g.fillRect(0, getHeight(), getWidth(), getContentBottom() - getHeight());
                    // Highlights the held key's cell: index i in keys gives column i % 3 and row i
                    // / 3, so '0' at index 10 is column 1, row 3.
                    if ((i = keys.indexOf((char) this.pressedKey)) != -1) {
                        g.setColor(14079702);
                        g.fillRect(i % 3 * getWidth() / 3, i / 3 * (getContentBottom() - getHeight()) / 4 + getHeight(), getWidth() / 3, (getContentBottom() - getHeight()) / 4);
                    }
                    g.setColor(0);
                    for (int x = 0; x < 3; x++) {
                        for (int y = 0; y < 4; y++) {
                            g.setFont(TextCell.boldFont);
                            // The digit line shows a space for the star and hash cells, whose
                            // meaning comes only from their labels. Anchor 17 centres text
                            // horizontally at its top edge.
                            g.drawString(new StringBuffer().append("").append("123456789 0 ".charAt(x + (y * 3))).toString(), x * getWidth() / 3 + getWidth() / 6, y * (getContentBottom() - getHeight()) / 4 + getHeight(), 17);
                            g.setFont(TextCell.normalFont);
                            g.drawString(labels[x + (y * 3)], x * getWidth() / 3 + getWidth() / 6, y * (getContentBottom() - getHeight()) / 4 + getHeight() + TextCell.boldFont.getHeight(), 17);
                        }
                    }
                    g.setColor(16711680);
                    for (i = 1; i < 3; i++) {
                        g.drawLine(i * getWidth() / 3, getHeight(), i * getWidth() / 3, getContentBottom());
                    }
                    for (i = 0; i < 4; i++) {
                        g.drawLine(0, i * (getContentBottom() - getHeight()) / 4 + getHeight(), getWidth(), i * (getContentBottom() - getHeight()) / 4 + getHeight());
                    }
                } else if (!(isPortrait() || super.getWidth() - getWidth() <= 0)) {
                    g.setColor(15198183);
                    g.fillRect(getWidth(), 0, super.getWidth() - getWidth(), getHeight());
                    if ((i = keys.indexOf((char) this.pressedKey)) != -1) {
                        g.setColor(14079702);
                        g.fillRect(getWidth() + i % 3 * (super.getWidth() - getWidth()) / 3, i / 3 * getContentBottom() / 4, (super.getWidth() - getWidth()) / 3, getContentBottom() / 4);
                    }
                    g.setColor(0);
                    for (int x = 0; x < 3; x++) {
                        for (int y = 0; y < 4; y++) {
                            g.setFont(TextCell.boldFont);
                            g.drawString(new StringBuffer().append("").append("123456789 0 ".charAt(x + (y * 3))).toString(), getWidth() + x * (super.getWidth() - getWidth()) / 3 + (super.getWidth() - getWidth()) / 6, y * getContentBottom() / 4, 17);
                            g.setFont(TextCell.normalFont);
                            g.drawString(labels[x + (y * 3)], getWidth() + x * (super.getWidth() - getWidth()) / 3 + (super.getWidth() - getWidth()) / 6, y * getContentBottom() / 4 + TextCell.boldFont.getHeight(), 17);
                        }
                    }
                    g.setColor(16711680);
                    for (i = 0; i < 3; i++) {
                        g.drawLine(getWidth() + i * (super.getWidth() - getWidth()) / 3, 0, getWidth() + i * (super.getWidth() - getWidth()) / 3, getHeight());
                    }
                    for (int j = 0; j < 4; j++) {
                        g.drawLine(getWidth(), j * getHeight() / 4, super.getWidth(), j * getHeight() / 4);
                    }
                }
            }
            g.setColor(15198183);
            if (this.pressedKey == 1) {
                g.setColor(14079702);
            }
            // Soft-key bar below getContentBottom: the left and right zones each take half the
            // width minus a tenth, and the middle zone takes the fifth between them; with width
            // 240 that is 0-96, 96-144 and 144-240. Each zone shows the pressed colour while
            // pressedKey names it.
            g.fillRect(0, getContentBottom(), (super.getWidth() / 2) - (super.getWidth() / 10), TextCell.getLineHeight() + 1);
            g.setColor(15198183);
            if (this.pressedKey == 2) {
                g.setColor(14079702);
            }
            g.fillRect((super.getWidth() / 2) + (super.getWidth() / 10), getContentBottom(), (super.getWidth() / 2) - (super.getWidth() / 10), TextCell.getLineHeight() + 1);
            g.setColor(15198183);
            if (this.pressedKey == 3) {
                g.setColor(14079702);
            }
            g.fillRect((super.getWidth() / 2) - (super.getWidth() / 10), getContentBottom(), (super.getWidth() * 2) / 10, TextCell.getLineHeight() + 1);
            g.setColor(0);
            if (this.pointerSupported) {
                boolean showArrows = false;
                if (isPortrait()) {
                    int h = getContentBottom();
                    // Same test as getHeight's fallback: the toggle marks show only when a
                    // portrait keypad would leave at least a third of the height for content.
                    if (h - ((TextCell.boldFont.getHeight() << 2) + (TextCell.normalFont.getHeight() << 2)) >= super.getHeight() / 3) {
                        showArrows = true;
                    }
                } else {
                    int w = super.getWidth();
                    // Landscape counterpart matching getWidth: the keypad strip must leave at
                    // least a third of the width.
                    if (w - (TextCell.normalFont.stringWidth("abc->ABC ") * 3) >= super.getWidth() / 3) {
                        showArrows = true;
                    }
                }
                if (showArrows) {
                    for (int x = 0; x < 4; x++) {
                        // Four short dashed lines in the middle zone, at one to four fifths of the
                        // bar height, mark the keypad toggle.
                        int y = getContentBottom() + (x + 1) * (super.getHeight() - getContentBottom()) / 5;
                        g.drawLine((super.getWidth() / 2) - ((super.getWidth() * 4) / 80), y, (super.getWidth() / 2) - ((super.getWidth() * 2) / 80), y);
                        g.drawLine((super.getWidth() / 2) - ((super.getWidth() * 1) / 80), y, (super.getWidth() / 2) + ((super.getWidth() * 1) / 80), y);
                        g.drawLine((super.getWidth() / 2) + ((super.getWidth() * 2) / 80), y, (super.getWidth() / 2) + ((super.getWidth() * 4) / 80), y);
                    }
                }
            }
            g.setFont(TextCell.boldFont);
            if (this.leftCommand != null) {
                // Labels are centred vertically in the bar; anchor 20 pins the left label's
                // top-left corner and anchor 24 the right label's top-right corner to the screen
                // edge.
                g.drawString(this.leftCommand.getLabel(), 0, (getContentBottom() + super.getHeight() - TextCell.boldFont.getHeight()) / 2, 20);
            }
            if (this.rightCommand != null) {
                g.drawString(this.rightCommand.getLabel(), super.getWidth(), (getContentBottom() + super.getHeight() - TextCell.boldFont.getHeight()) / 2, 24);
            }
            g.setColor(16711680);
            g.drawLine(0, getContentBottom(), super.getWidth(), getContentBottom());
        }
    }

    /**
     * Keeps popupCommands in ascending priority, and an equal-priority command goes before the
     * ones already there. An OK command (type 4) stops before the first non-OK command it meets.
     */
    private void insertCommandSorted(Command cmd) {
        // The scan also stops at the first entry whose priority is not below cmd's, so the order
        // holds only if popupCommands was sorted already. Example: with non-OK entries of priority
        // 1 and 3, an OK command of priority 2 stops at position 0 and goes first, while a non-OK
        // one of priority 2 goes to position 1.
        int pos = 0;
        while (pos < this.popupCommands.size() && ((Command) this.popupCommands.elementAt(pos)).getPriority() < cmd.getPriority() && (((Command) this.popupCommands.elementAt(pos)).getCommandType() == Command.OK || cmd.getCommandType() != Command.OK)) {
            if (((Command) this.popupCommands.elementAt(pos)).getCommandType() == Command.OK && cmd.getCommandType() == Command.OK && ((Command) this.popupCommands.elementAt(pos)).getPriority() >= cmd.getPriority()) {
                break;
            }
            pos++;
        }
        this.popupCommands.insertElementAt(cmd, pos);
    }

    /**
     * Sends cmd to the listener from setCommandListener with this canvas as source, so one must
     * have been set first.
     */
    public final void dispatchCommand(Command cmd) {
        this.commandListener.commandAction(cmd, this);
    }

    /**
     * Clearing the overlay hands painting and input back to this canvas.
     */
    public final void resetOverlay() {
        this.overlay = null;
        repaint();
    }

    /**
     * Splits commands into the two soft keys and the option list. popupCommands ends as null when no
     * popup is needed.
     */
    private synchronized void rebuildCommands() {
        this.leftCommand = null;
        this.rightCommand = null;
        this.popupCommands = new Vector();
        Enumeration e = this.commands.elements();
        while (e.hasMoreElements()) {
            Command c = (Command) e.nextElement();
            // Options-on-left layout: a BACK, CANCEL or STOP command takes the right key and
            // pushes any earlier right-key command into the popup, so the last such command in
            // list order wins; EXIT takes the right key only while it is free.
            if (optionsOnLeft) {
                if (c.getCommandType() == Command.BACK || c.getCommandType() == Command.CANCEL || c.getCommandType() == Command.STOP) {
                    if (this.rightCommand != null) {
                        insertCommandSorted(this.rightCommand);
                    }
                    this.rightCommand = c;
                } else if (c.getCommandType() != Command.EXIT || this.rightCommand != null) {
                    insertCommandSorted(c);
                } else {
                    this.rightCommand = c;
                }
            } else if (c.getCommandType() == Command.OK) {
                if (this.leftCommand != null) {
                    insertCommandSorted(this.leftCommand);
                }
                this.leftCommand = c;
            } else {
                insertCommandSorted(c);
            }
        }
        if (optionsOnLeft) {
            // With no back-type command, the last popup entry moves to the right key. Example:
            // three SCREEN commands of priority 1, 2 and 3 put 3 on the right, and the two left
            // over make the left key the options entry.
            if (this.rightCommand == null && this.popupCommands.size() > 1) {
                this.rightCommand = (Command) this.popupCommands.lastElement();
                this.popupCommands.setSize(this.popupCommands.size() - 1);
            }
            // Zero entries leave the left key empty and one entry goes straight to the left key,
            // so a popup never holds a single command.
            if (this.popupCommands.size() == 0) {
                this.popupCommands = null;
                return;
            } else if (this.popupCommands.size() == 1) {
                this.leftCommand = (Command) this.popupCommands.firstElement();
                this.popupCommands = null;
                return;
            } else {
                this.leftCommand = this.optionCommand;
                return;
            }
        }
        // Here the first entry, the one with the lowest priority value, moves to the left key when
        // no OK command claimed it.
        if (this.leftCommand == null && this.popupCommands.size() > 1) {
            this.leftCommand = (Command) this.popupCommands.firstElement();
            this.popupCommands.removeElementAt(0);
        }
        if (this.popupCommands.size() == 0) {
            this.popupCommands = null;
        } else if (this.popupCommands.size() == 1) {
            this.rightCommand = (Command) this.popupCommands.firstElement();
            this.popupCommands = null;
        } else {
            this.rightCommand = this.optionCommand;
        }
    }

    public void addCommand(Command cmd) {
        if (cmd != null) {
            // Created on the first non-null command; later calls reuse it.
            if (this.optionCommand == null) {
                this.optionCommand = new Command(LocalizedText.getText("CMD_OPTION"), Command.OK, 0);
            }
            // A duplicate is not listed twice; the platform's addCommand also has no effect for a
            // command already on the screen.
            if (!this.commands.contains(cmd)) {
                this.commands.addElement(cmd);
            }
            // In full-screen mode the soft keys are rebuilt on every change; otherwise the
            // platform menu shows the command.
            if (fullScreenMode) {
                rebuildCommands();
            } else {
                super.addCommand(cmd);
            }
        }
    }

    public final void clearCommands() {
        // Outside full-screen mode each listed command is also taken off the platform menu before
        // the list is dropped.
        if (!fullScreenMode) {
            Enumeration e = this.commands.elements();
            while (e.hasMoreElements()) {
                super.removeCommand((Command) e.nextElement());
            }
        }
        this.commands = new Vector();
        if (fullScreenMode) {
            rebuildCommands();
        }
    }

    public void removeCommand(Command cmd) {
        if (this.commands.contains(cmd)) {
            this.commands.removeElement(cmd);
        }
        if (fullScreenMode) {
            rebuildCommands();
        } else {
            super.removeCommand(cmd);
        }
    }

    /**
     * Content width for subclasses. In full-screen landscape with the keypad shown, three widths
     * of the widest label plus a space are reserved for the keypad; if that would leave less than
     * a third of the screen, the full width comes back and the keypad is neither drawn nor
     * hit-tested. Example: width 320 and label width 50 give 170.
     */
    public int getWidth() {
        if (!fullScreenMode) {
            return super.getWidth();
        }
        int width = super.getWidth();
        if (this.keypadVisible && this.pointerSupported && !isPortrait()) {
            width -= TextCell.normalFont.stringWidth("abc->ABC ") * 3;
        }
        if (width < super.getWidth() / 3) {
            return super.getWidth();
        }
        return width;
    }

    private boolean isPortrait() {
        return super.getHeight() >= super.getWidth();
    }

    /**
     * Content height: the area above the soft-key bar, minus four bold and four normal line
     * heights for a portrait keypad, with the same one-third fallback as getWidth.
     */
    public int getHeight() {
        if (!fullScreenMode) {
            return super.getHeight();
        }
        int height = getContentBottom();
        if (this.keypadVisible && this.pointerSupported && isPortrait()) {
            height -= (TextCell.boldFont.getHeight() << 2) + (TextCell.normalFont.getHeight() << 2);
        }
        if (height < super.getHeight() / 3) {
            return getContentBottom();
        }
        return height;
    }

    /**
     * Top edge of the soft-key bar, one line height plus one pixel above the bottom; with height
     * 320 and line height 20 it is 299.
     */
    private int getContentBottom() {
        return (super.getHeight() - TextCell.getLineHeight()) - 1;
    }

    protected void onKeyRepeated(int keyCode) {
    }

    protected final void keyRepeated(int keyCode) {
        if (this.overlay != null) {
            this.overlay.keyRepeated(keyCode);
            repaint();
            return;
        }
        onKeyRepeated(keyCode);
    }

    protected void onKeyPressed(int keyCode) {
    }

    protected final void keyPressed(int keyCode) {
        if (this.overlay != null) {
            this.overlay.keyPressed(keyCode);
            repaint();
        } else if (fullScreenMode) {
            // Soft keys -6 (left) and -7 (right) only mark their zone as held here, and the
            // command runs on release; a soft key with no command is ignored.
            switch (keyCode) {
                case -7:
                    if (this.rightCommand != null) {
                        this.pressedKey = 2;
                        repaint();
                        return;
                    }
                    return;
                case -6:
                    if (this.leftCommand != null) {
                        this.pressedKey = 1;
                        repaint();
                        return;
                    }
                    return;
                default:
                    onKeyPressed(keyCode);
                    return;
            }
        } else {
            onKeyPressed(keyCode);
        }
    }

    protected void onKeyReleased(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        if (this.overlay != null) {
            this.overlay.keyReleased(keyCode);
            repaint();
        } else if (fullScreenMode) {
            // Any held zone is cleared first, so the highlight goes away even when the release
            // runs a command.
            if (this.pressedKey != 0) {
                this.pressedKey = 0;
                repaint();
            }
            switch (keyCode) {
                // Key -11 runs the last BACK, CANCEL or STOP command in list order, or nothing if
                // there is none.
                case -11:
                    Command menuCommand = null;
                    Enumeration e = this.commands.elements();
                    while (e.hasMoreElements()) {
                        Command c = (Command) e.nextElement();
                        if (c.getCommandType() == Command.BACK || c.getCommandType() == Command.CANCEL || c.getCommandType() == Command.STOP) {
                            menuCommand = c;
                        }
                    }
                    if (menuCommand != null) {
                        this.commandListener.commandAction(menuCommand, this);
                        return;
                    }
                    return;
                case -7:
                    if (this.rightCommand != null) {
                        // The options entry opens the popup instead of going to the listener.
                        if (this.rightCommand == this.optionCommand) {
                            openOptionMenu();
                            return;
                        } else {
                            this.commandListener.commandAction(this.rightCommand, this);
                            return;
                        }
                    }
                    return;
                case -6:
                    if (this.leftCommand != null) {
                        if (this.leftCommand == this.optionCommand) {
                            openOptionMenu();
                            return;
                        } else {
                            this.commandListener.commandAction(this.leftCommand, this);
                            return;
                        }
                    }
                    return;
                default:
                    onKeyReleased(keyCode);
                    return;
            }
        } else {
            onKeyReleased(keyCode);
        }
    }

    protected void onContentPressed(int x, int y) {
    }

    protected void pointerPressed(int x, int y) {
        if (this.overlay != null) {
            this.overlay.pointerPressed(x, y);
            repaint();
        } else if (fullScreenMode) {
            int p;
            int h;
            int w;
            // Portrait keypad hit: the row is (y - getHeight()) / (h / 4) and the column is x * 3
            // / w. Example: with h 80 and w 240, a tap 45 pixels into the strip at x 130 gives row
            // 2, column 1, index 7, key '8'.
            if (this.keypadVisible && isPortrait() && y >= getHeight() && y < getContentBottom()) {
                h = getContentBottom() - getHeight();
                w = super.getWidth();
                this.pressedKey = "123456789*0#".charAt((((y - getHeight()) / (h / 4)) * 3) + (x * 3 / w));
                this.lastKeyTime = new TimeValue().getMillis();
                // Star (42) is delivered as Integer.MAX_VALUE; digits and hash pass their
                // character codes, which equal the Canvas KEY_NUM and KEY_POUND codes.
                if (this.pressedKey == 42) {
                    p = Integer.MAX_VALUE;
                } else {
                    p = this.pressedKey;
                }
                // Goes through keyPressed, so the on-screen key reaches onKeyPressed by the same
                // path as a hardware key.
                keyPressed(p);
                repaint();
            } else if (this.keypadVisible && !isPortrait() && x >= getWidth() && y < getContentBottom()) {
                h = getContentBottom();
                w = super.getWidth() - getWidth();
                this.pressedKey = "123456789*0#".charAt((((y * 4 / h) * 3) + ((x - getWidth()) / (w / 3))));
                this.lastKeyTime = new TimeValue().getMillis();
                if (this.pressedKey == 42) {
                    p = Integer.MAX_VALUE;
                } else {
                    p = this.pressedKey;
                }
                keyPressed(p);
                repaint();
            } else if (y < getContentBottom()) {
                onContentPressed(x, y);
            } else if (this.pointerSupported && x >= (super.getWidth() / 2) - (super.getWidth() / 10) && x <= (super.getWidth() / 2) + (super.getWidth() / 10)) {
                this.pressedKey = 3;
                repaint();
            } else if (x < super.getWidth() / 2) {
                if (this.leftCommand != null) {
                    this.pressedKey = 1;
                    repaint();
                }
            } else if (this.rightCommand != null) {
                this.pressedKey = 2;
                repaint();
            }
        } else {
            onContentPressed(x, y);
        }
    }

    protected void onContentDragged(int x, int y) {
    }

    protected void pointerDragged(int x, int y) {
        if (this.overlay != null) {
            this.overlay.pointerDragged(x, y);
            repaint();
        } else if (this.pressedKey == 0) {
            onContentDragged(x, y);
        }
    }

    protected void onContentReleased(int x, int y) {
    }

    protected void pointerReleased(int x, int y) {
        if (this.overlay != null) {
            this.overlay.pointerReleased(x, y);
            repaint();
        } else if (fullScreenMode) {
            if ("123456789*0#".indexOf((char) this.pressedKey) != -1) {
                // A digit held more than 700 ms gets keyRepeated before keyReleased, as a long
                // press.
                if (this.pressedKey >= 48 && this.pressedKey <= 57 && new TimeValue().getMillis() - this.lastKeyTime > 700) {
                    keyRepeated(this.pressedKey);
                }
                if (this.pressedKey == 42) {
                    keyReleased(Integer.MAX_VALUE);
                } else {
                    // keyReleased also clears pressedKey and repaints.
                    keyReleased(this.pressedKey);
                }
            } else if (y >= getContentBottom()) {
                // The middle zone toggles the keypad only if the press also began there; otherwise
                // the release falls to the half it is in. The new state becomes the default for
                // canvases built later.
                if (this.pressedKey == 3 && this.pointerSupported && x >= (super.getWidth() / 2) - (super.getWidth() / 10) && x <= (super.getWidth() / 2) + (super.getWidth() / 10)) {
                    if (this.keypadVisible) {
                        this.keypadVisible = false;
                    } else {
                        this.keypadVisible = true;
                    }
                    keypadVisibleDefault = this.keypadVisible;
                    sizeChanged(getWidth(), getHeight());
                } else if (x < super.getWidth() / 2) {
                    // A soft-key command runs only when press and release land on the same side,
                    // so sliding off cancels it.
                    if (this.pressedKey == 1 && this.leftCommand != null) {
                        if (this.leftCommand == this.optionCommand) {
                            openOptionMenu();
                        } else {
                            this.commandListener.commandAction(this.leftCommand, this);
                        }
                    }
                } else if (this.pressedKey == 2 && this.rightCommand != null) {
                    if (this.rightCommand == this.optionCommand) {
                        openOptionMenu();
                    } else {
                        this.commandListener.commandAction(this.rightCommand, this);
                    }
                }
            } else {
                onContentReleased(x, y);
            }
            if (this.pressedKey != 0) {
                this.pressedKey = 0;
                repaint();
            }
        } else {
            onContentReleased(x, y);
        }
    }

    /**
     * Forwards the new size only to an open overlay.
     */
    protected void sizeChanged(int w, int h) {
        if (this.overlay != null) {
            this.overlay.sizeChanged(w, h);
        }
    }

    /**
     * The popup lists popupCommands, which is never null while the option command holds a soft
     * key.
     */
    private void openOptionMenu() {
        this.overlay = new CommandPopup(this, this.popupCommands, optionsOnLeft);
        repaint();
    }

    private void applyFullScreenMode() {
        // Entering full-screen mode: commands leave the platform menu, the soft keys are computed,
        // and the platform listener is removed so only this canvas dispatches commands.
        if (fullScreenMode) {
            Enumeration e = this.commands.elements();
            while (e.hasMoreElements()) {
                super.removeCommand((Command) e.nextElement());
            }
            rebuildCommands();
            super.setCommandListener(null);
        } else {
            // Leaving it: every listed command goes back to the platform menu along with the
            // stored listener.
            Enumeration e = this.commands.elements();
            while (e.hasMoreElements()) {
                super.addCommand((Command) e.nextElement());
            }
            super.setCommandListener(this.commandListener);
        }
        // Recording the applied mode lets showNotify skip this step when nothing changed.
        this.fullScreenState = fullScreenMode;
        setFullScreenMode(fullScreenMode);
    }

    protected void showNotify() {
        // Another instance may have changed the shared mode while this one was hidden; it is
        // applied before the canvas shows.
        if (fullScreenMode != this.fullScreenState) {
            applyFullScreenMode();
        }
        super.showNotify();
    }

    /**
     * Changes the mode for every instance but applies it only to this one; the others catch up in
     * showNotify.
     */
    public final void setFullScreen(boolean flag) {
        fullScreenMode = flag;
        applyFullScreenMode();
    }

    public static boolean isFullScreen() {
        return fullScreenMode;
    }

    /**
     * Unlike the middle-zone toggle, this does not change the default for new canvases.
     */
    protected final void showKeypad(boolean visible) {
        this.keypadVisible = visible;
        sizeChanged(getWidth(), getHeight());
        repaint();
    }
}
