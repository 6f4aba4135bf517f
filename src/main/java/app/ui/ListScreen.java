/*
 * Draws a vertically scrolling list of TextCell rows on a MenuCanvas, with optional header rows
 * above it and footer rows below it, and turns key and pointer input into selection, scrolling and
 * commands. layoutItems works out the list viewport height and the row widths from the header,
 * footer and content bounds. paint draws everything relative to that viewport and records the
 * total height and scroll bar visibility that the pointer handlers read back. Key handling goes
 * through the selection methods, which skip rows hinted "no select" or invisible and keep
 * scrollOffset so the selected row stays in view. FIRE, taps and '*' end in handleCommand, which
 * forwards to the listener given to setCommandListener. Every item, header, footer and content
 * setter calls layoutItems, but setContentBounds does not, so bounds should be set before those
 * setters or be followed by a relayout.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply rows through the protected setters and read the selection back through
 * getSelectedIndex and getSelectedItem. They react to selection changes and activation through the
 * commands delivered to their listener.
 */
public abstract class ListScreen extends MenuCanvas {

    /**
     * Receives every command routed through handleCommand. It stays null until setCommandListener
     * is called.
     */
    private CommandListener screenListener = null;

    private TextCell[] footerItems = null;
    private TextCell[] headerItems = null;

    private TextCell[] items = null;
    private TextCell contentItem = null;

    /**
     * Vertical scroll position in content pixels: the y of the list content that appears at the
     * top of the viewport. It is kept at 0 or above by the selection and drag code.
     */
    private int scrollOffset = 0;

    /**
     * Set while FIRE is held or a tap is armed on a row. paint uses it for the pressed focus
     * colour, and the release handlers send okCommand only while it is still true.
     */
    private boolean pressed = false;
    private boolean showLeftLine = false;
    private boolean showRightLine = false;
    protected boolean wrapAround = true;
    protected boolean scrollRowsTogether = false;
    private int maxItemWidth;

    protected boolean styleRows = true;
    protected boolean scrollArrows = false;
    /**
     * Index into items of the selected row, or -1 when there are no rows.
     */
    private int selectedIndex = -1;
    private int lastSelectedIndex = -1;

    /**
     * Horizontal shift of the selected row, or of every row when scrollRowsTogether is set. It is
     * 0 or negative: -40 draws the row starting 40 px left of the viewport edge.
     */
    protected int itemOffset = 0;
    private int scrollStep = 20;

    private int scrollBarWidth = 7;

    /**
     * Target under the last press, as returned by findItemAt: a row index, -2 for back, -3 or -4
     * for the right edge, or -1 for nothing.
     */
    private int pressedIndex = -1;

    /**
     * Height of the list viewport. layoutItems sets it to the content height minus all header and
     * footer heights.
     */
    private int viewHeight = 0;
    private int headerHeight = 0;

    /**
     * Sum of the heights of the visible rows, written by paint. The drag handlers clamp
     * scrollOffset to it, so it is only meaningful after the first paint.
     */
    private int totalHeight;
    /**
     * scrollOffset at the moment of the press. Vertical drags are applied relative to it, not
     * incrementally.
     */
    private int savedScrollOffset;

    private boolean scrollBarVisible = false;

    private int originX = 0;
    private int originY = 0;

    private int overrideWidth = 0;
    private int overrideHeight = 0;

    private int dragStartX = -1;
    private int dragStartY = -1;

    /**
     * Drag gesture state: 0 is undecided, 1 is vertical list scrolling, 2 is horizontal row
     * scrolling. onContentReleased resets it to 0.
     */
    private int dragMode = 0;

    private boolean customHighlight = false;
    private TextCell highlightedItem = null;

    /**
     * Sent to the listener whenever the selection is set or moves. Its empty label and SCREEN type
     * are never shown, because the superclass only gets a CommandForwarder.
     */
    protected static final Command selectCommand = new Command("", Command.SCREEN, 2);
    protected static final Command okCommand = new Command(LocalizedText.getText("CMD_OK"), Command.OK, 0);
    protected final Command backCommand = new Command(LocalizedText.getText("CMD_BACK"), Command.BACK, 1);

    /**
     * Must run again whenever the header, footer, rows or content bounds change, since paint and
     * the hit tests rely on headerHeight and viewHeight. Example: a 320 px content height with a
     * 30 px header and a 20 px footer gives headerHeight 30 and viewHeight 270.
     */
    public void layoutItems() {
        // Without pointer input, the arrow strip is never drawn, so the right margin is released.
        // Nothing in this class sets it back to 7 afterwards.
        if (scrollArrows && !hasPointerEvents()) {
            scrollBarWidth = 0;
        }

        headerHeight = 0;
        viewHeight = getContentHeight();

        // Only marked rows are stretched. Unmarked rows keep their own widths, and only the header
        // and footer heights are taken out of the viewport.
        if (headerItems != null) {
            for (int i = 0; i < headerItems.length; i++) {
                if (headerItems[i].isMarked()) {
                    headerItems[i].setWidth(getContentWidth());
                }

                int h = headerItems[i].getHeight();

                headerHeight += h;
                viewHeight -= h;
            }
        }

        if (footerItems != null) {
            for (int i = 0; i < footerItems.length; i++) {
                if (footerItems[i].isMarked()) {
                    footerItems[i].setWidth(getContentWidth());
                }

                viewHeight -= footerItems[i].getHeight();
            }
        }

        // maxItemWidth collects the largest getWidth() of unmarked rows. scrollSideways uses it as
        // the shared row width when scrollRowsTogether is set.
        maxItemWidth = 0;

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // Marked rows fill the width left of the scroll bar. Unmarked rows keep their own
                // width and may be wider than the viewport, which is what horizontal scrolling is
                // for.
                if (items[i].isMarked()) {
                    items[i].setWidth(getContentWidth() - scrollBarWidth);
                } else if (scrollRowsTogether && items[i].getWidth() > maxItemWidth) {
                    maxItemWidth = items[i].getWidth();
                }
            }
        }

        if (contentItem != null && contentItem.isMarked()) {
            contentItem.setWidth(getContentWidth() - scrollBarWidth);
        }
    }

    /**
     * f is true for RIGHT, which moves the text left, and false for LEFT. When a row can move no
     * further, the row's onScrollLimit is called instead. Example with a 233 px wide area, a 300
     * px row and a step of 20: offsets go 0, -20, -40, -60, -80. At -80 the row ends at 220 ≤ 233,
     * so the next RIGHT calls onScrollLimit(true). Going right may therefore overshoot by up to
     * one step.
     */
    private void scrollSideways(boolean f) {
        int size = 0;

        if (selectedIndex == -1) {
            return;
        }

        // With scrollRowsTogether every row shares itemOffset, so the widest unmarked row sets the limit.
        if (scrollRowsTogether) {
            size = maxItemWidth;
        } else {
            size = items[selectedIndex].getWidth();
        }

        if (f) {
            if (itemOffset + size > getContentWidth() - scrollBarWidth) {
                itemOffset -= scrollStep;
            } else {
                items[selectedIndex].onScrollLimit(f);
            }
        } else {
            // Moving back is clamped at 0, which is the row's natural position. Reaching 0 reports
            // the left limit.
            itemOffset += scrollStep;

            if (itemOffset > 0) {
                itemOffset = 0;
                items[selectedIndex].onScrollLimit(f);
            }
        }

        repaint();
    }

    // Moves the selection to the next selectable item, scrolling by at most a third of the view.
    private void selectNext() {
        if (!scrollRowsTogether) {
            itemOffset = 0;
        }

        lastSelectedIndex = selectedIndex;

        if (items == null || items.length == 0) {
            selectedIndex = -1;

            repaint();
            return;
        }

        int j = 0;
        // nextBottom becomes the bottom of the next selectable item, including the unselectable
        // items skipped on the way.
        int currentTop = 0;
        // Walks every row down to the selection, visible or not, so heights here match
        // setSelectedIndex but not paint, which skips invisible rows.
        for (; j < selectedIndex; j++) {
            currentTop += items[j].getHeight();
        }

        int nextBottom = currentTop + items[j].getHeight();

        j++;

        while (j < items.length && (
                (items[j].getHint() != null && items[j].getHint().equals("no select")) || !items[j].isVisible())) {
            nextBottom += items[j].getHeight();
            j++;
        }

        if (j < items.length) {
            nextBottom += items[j].getHeight();
        }

        int nextIndex = j;

        // No selectable row lies below the current one. If content still hangs below the viewport,
        // it scrolls by at most a third of the view. Otherwise, with wrapAround, the selection
        // jumps to the top.
        if (nextIndex >= items.length) {
            if (nextBottom > this.scrollOffset + viewHeight) {
                this.scrollOffset = Math.min(nextBottom - viewHeight, this.scrollOffset + viewHeight / 3);

                // Once the current row's top has scrolled out of view, the selection moves onto
                // the unselectable row right after it, so the highlight follows the content being
                // revealed.
                if (currentTop < this.scrollOffset &&
                    (selectedIndex + 1) < items.length && (
                            (items[(selectedIndex + 1)].getHint() != null && items[(selectedIndex + 1)].getHint().equals("no select")) || !items[
                                    (selectedIndex + 1)].isVisible())) {
                    selectedIndex++;
                }
            } else if (wrapAround) {
                setSelectedIndex(0);

                return;
            }
        } else if (nextBottom > this.scrollOffset + viewHeight) {
            // The current row and the next one fit in the view together, so the view aligns the
            // next row's bottom with the viewport bottom and selects it in one step.
            if (nextBottom - currentTop <= viewHeight) {
                this.scrollOffset = nextBottom - viewHeight;
                selectedIndex = nextIndex;
            } else {
                // The span is taller than the view, so the list scrolls in steps of a third and
                // the selection moves only once the next row's bottom is in view. Example with
                // viewHeight 300, scrollOffset 0, currentTop 200 and nextBottom 600: offsets
                // become 100, then 200, then 300, and the third press selects the next row.
                this.scrollOffset = Math.min(nextBottom - viewHeight, this.scrollOffset + viewHeight / 3);

                if (nextBottom > this.scrollOffset + viewHeight) {
                    if (currentTop < this.scrollOffset &&
                        (selectedIndex + 1) < items.length && (
                                (items[(selectedIndex + 1)].getHint() != null && items[(selectedIndex + 1)].getHint().equals("no select")) || !items[
                                        (selectedIndex + 1)].isVisible())) {
                        selectedIndex++;
                    }
                } else {
                    selectedIndex = nextIndex;
                }
            }
        } else {
            selectedIndex = nextIndex;
        }

        // Listeners hear selectCommand only for a real change. setSelectedIndex, by contrast,
        // always sends it.
        if (lastSelectedIndex != selectedIndex) {
            handleCommand(selectCommand);
        }

        repaint();
    }

    /**
     * Matches by reference, not by equals. An item that is not among the rows leaves the selection
     * unchanged.
     */
    protected final void selectItem(TextCell item) {
        if (items == null) {
            return;
        }

        for (int i = 0; i < items.length; i++) {
            if (item == items[i]) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Clamps i into the row range, then looks forward for a selectable row, and if none is found
     * looks backward. If no row is selectable, the clamped index is kept. Afterwards it scrolls
     * the chosen row into view and always sends selectCommand, even if the index did not change.
     */
    protected void setSelectedIndex(int i) {
        if (selectedIndex != i) {
            itemOffset = 0;
        }

        lastSelectedIndex = selectedIndex;

        if (items == null || items.length == 0) {
            selectedIndex = -1;
            repaint();

            return;
        }

        // Out-of-range values are clamped rather than rejected: -5 selects 0, and 99 on a 10-row
        // list selects 9.
        if (i < 0) {
            selectedIndex = 0;
        } else {
            if (i >= items.length) {
                selectedIndex = items.length - 1;
            } else {
                selectedIndex = i;
            }
        }

        int j = selectedIndex;

        while (j < items.length && (
                (items[j].getHint() != null && items[j].getHint().equals("no select")) || !items[j].isVisible())) {
            j++;
        }

        if (j >= items.length) {
            j = selectedIndex;

            while (j >= 0 && (
                    (items[j].getHint() != null && items[j].getHint().equals("no select")) || !items[j].isVisible())) {
                j--;
            }

            if (j >= 0) {
                selectedIndex = j;
            }
        }

        // selectedTop is the content y of the selected item's top; this.scrollOffset is the view
        // position. All items count here, visible or not.
        int selectedTop = 0;

        for (j = 0; j < selectedIndex; j++) {
            selectedTop += items[j].getHeight();
        }

        int selectedItemHeight = 0;

        while (j < items.length && (
                (items[j].getHint() != null && items[j].getHint().equals("no select")) || !items[j].isVisible())) {
            selectedItemHeight += items[j].getHeight();
            j++;
        }

        if (j < items.length) {
            selectedItemHeight += items[j].getHeight();
            j++;
        }

        // heightBelow is all content after the selection. It lets the centring step avoid leaving
        // empty space under the last row.
        int heightBelow = 0;

        while (j < items.length) {
            heightBelow += items[j].getHeight();
            j++;
        }

        // A row taller than the view is shown from its top, and the rest of it is reached by
        // stepping with the direction keys.
        if (selectedItemHeight > viewHeight) {
            this.scrollOffset = selectedTop;
        } else {
            if (selectedTop < this.scrollOffset || selectedTop + selectedItemHeight > this.scrollOffset + viewHeight) {
                // Centres the row in the view. Example with viewHeight 300, selectedTop 500, a row
                // 100 high and 50 px below it: the offset is 500 - 100 = 400, but 400 + 300 passes
                // the content end at 650, so it becomes 350.
                this.scrollOffset = (selectedTop - (viewHeight - selectedItemHeight) / 2);

                if (this.scrollOffset + viewHeight > selectedTop + selectedItemHeight + heightBelow) {
                    this.scrollOffset = (selectedTop + selectedItemHeight + heightBelow - viewHeight);
                }

                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }

            // After the scroll, the index is advanced past any unselectable rows and capped at the
            // last row.
            while (selectedIndex < items.length && (
                    (items[selectedIndex].getHint() != null && items[selectedIndex].getHint().equals("no select")) || !items[selectedIndex].isVisible())) {
                selectedIndex++;
            }

            if (selectedIndex >= items.length) {
                selectedIndex = items.length - 1;
            }
        }

        handleCommand(selectCommand);

        repaint();
    }

    protected final int getSelectedIndex() {
        return selectedIndex;
    }

    protected final TextCell getSelectedItem() {
        if (items != null && selectedIndex >= 0 && items.length > selectedIndex) {
            return items[selectedIndex];
        }
        return null;
    }

    protected final TextCell getItem(int index) {
        // Range-checked access. Out-of-range indices give null instead of throwing.
        if (index >= 0 && index < items.length) {
            return items[index];
        } else {
            return null;
        }
    }

    public final int getItemOffset() {
        return itemOffset;
    }

    /**
     * Returns -1, not 0, for a null or empty list. handleCommand relies on this when it compares
     * against getItemCount() - 1.
     */
    protected final int getItemCount() {
        if (items != null && items.length != 0) {
            return items.length;
        }
        return -1;
    }

    /**
     * The header is marked so layoutItems stretches it to full width. The back image is
     * added only with pointer input.
     */
    protected void setHeaderItem(TextCell item) {
        headerItems = new TextCell[]{item};

        headerItems[0].setBottomLineColor(0xFF0000);
        headerItems[0].setMarked(true);
        headerItems[0].setLineStyles(new String[]{"B"});
        headerItems[0].setStyle(LayoutStyles.titleKey);
        headerItems[0].setExpandedLayout(1);

        if (hasPointerEvents() && Talnolor.backImage != null) {
            Icon imageLoader = new Icon(Talnolor.backImage);
            headerItems[0].setRightElement(imageLoader);
        }

        layoutItems();
        repaint();
    }

    /**
     * The array must hold at least one cell. The first becomes the title, with the back image when
     * pointer input exists. Any others get the header style, and only the last gets the bottom
     * rule. Unlike setHeaderItem, none are marked, so their widths are not stretched.
     */
    protected void setHeaderItems(TextCell[] items) {
        headerItems = items;

        if (hasPointerEvents() && Talnolor.backImage != null) {
            Icon imageLoader = new Icon(Talnolor.backImage);
            headerItems[0].setRightElement(imageLoader);
        }

        headerItems[0].setStyle(LayoutStyles.titleKey);
        headerItems[0].setExpandedLayout(1);

        for (int i = 1; i < headerItems.length; i++) {
            headerItems[i].setStyle(LayoutStyles.headerKey);
        }

        headerItems[(headerItems.length - 1)].setBottomLineColor(0xFF0000);

        layoutItems();
        repaint();
    }

    /**
     * The single footer gets a top rule and the footer style. paint places it at the bottom edge
     * of the content area.
     */
    protected final void setFooterItem(TextCell item) {
        footerItems = new TextCell[]{item};
        footerItems[0].setTopLineColor(0xFF0000);
        footerItems[0].setStyle(LayoutStyles.footerKey);

        layoutItems();
        repaint();
    }

    protected final void setItems(TextCell[] items) {
        setItemsAt(items, 0);
    }

    /**
     * The selectedIndex parameter shadows the field. A value of -1 selects the first row. Styles
     * are refreshed before selection so that layout widths are current when setSelectedIndex
     * measures heights.
     */
    protected final void setItemsAt(TextCell[] items, int selectedIndex) {
        this.items = items;

        if (selectedIndex == -1) {
            selectedIndex = 0;
        }

        refreshItemStyles();
        setSelectedIndex(selectedIndex);
    }

    protected final void refreshItemStyles() {
        // Stripes alternate across visible selectable rows. The first visible selectable row gets
        // false, and a "no select" row resets the pattern, so the first visible selectable row
        // after it gets true. Invisible rows take the current flag without flipping it.
        if (items != null && styleRows) {
            boolean highlight = true;

            for (int i = 0; i < items.length; i++) {
                if (items[i].getHint() != null && items[i].getHint().equals("no select")) {
                    items[i].setStyle(LayoutStyles.noSelectKey);

                    highlight = false;
                } else {
                    if (items[i].isVisible()) {
                        highlight = !highlight;
                    }

                    items[i].setStyle(LayoutStyles.defaultPrefix, highlight);
                }
            }
        }

        // Layout runs even when styleRows is off, so row widths are still recomputed.
        layoutItems();
    }

    /**
     * The content item is drawn only when there are no rows. Passing null removes it.
     */
    protected final void setContentItem(TextCell item) {
        contentItem = item;

        if (contentItem != null) {
            contentItem.setStyle(LayoutStyles.noSelectKey);
            contentItem.setMarked(true);
        }

        layoutItems();
        repaint();
    }

    /**
     * Only stores the bounds; they take effect at the next layoutItems and repaint. A
     * width or height of 0 means the full canvas size.
     */
    public final void setContentBounds(int x, int y, int width, int height) {
        originX = x;
        originY = y;

        overrideWidth = width;
        overrideHeight = height;
    }

    /**
     * An override width of 0 falls back to the canvas width. getContentHeight below treats the
     * height the same way.
     */
    private int getContentWidth() {
        if (overrideWidth == 0) {
            return getWidth();
        } else {
            return overrideWidth;
        }
    }

    private int getContentHeight() {
        if (overrideHeight == 0) {
            return getHeight();
        } else {
            return overrideHeight;
        }
    }

    /**
     * Graphics translation is cumulative, so the incoming translation is saved here and undone at
     * the end. That way super.paint draws in the caller's coordinates.
     */
    public void paint(Graphics g) {
        int translateBackX = g.getTranslateX();
        int translateBackY = g.getTranslateY();

        g.translate(originX, originY);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getContentWidth(), getContentHeight());

        if (headerItems != null) {
            int headerTop = 0;

            for (int i = 0; i < headerItems.length; i++) {
                int itemHeight = headerItems[i].getHeight();

                if (customHighlight && highlightedItem == headerItems[i] && (this instanceof MultiTapTextScreen)) {
                    headerItems[i].drawWithCursor(g, 0, headerTop, getContentWidth(), itemHeight, ((MultiTapTextScreen) this).getInputText());
                } else {
                    headerItems[i].drawAt(g, 0, headerTop, getContentWidth(), itemHeight);
                }

                headerTop += itemHeight;
            }
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Rows, side lines and the scroll bar are clipped to the viewport between header and
        // footer. The original clip is restored before the footer is drawn.
        g.clipRect(0, headerHeight, getContentWidth(), viewHeight);

        if (items != null && items.length > 0) {
            // itemTop is relative to the viewport top. Invisible rows are skipped and take no
            // space, and rows are only drawn when they overlap the viewport.
            int itemTop = -scrollOffset;

            for (int i = 0; i < items.length; i++) {
                if (items[i].isVisible()) {
                    int itemHeight = items[i].getHeight();

                    if (itemTop + itemHeight > 0 && itemTop < viewHeight) {
                        int xOffset = 0;
                        int textOffset = 0;
                        int focusColor = items[i].getFocusColor();

                        if (i == selectedIndex && (items[i].getHint() == null || !items[i].getHint().equals("no select"))) {
                            xOffset = textOffset + itemOffset;

                            // The pressed colour is applied only for this draw. The saved
                            // focusColor is put back after the row is painted.
                            if (pressed) {
                                items[i].setFocusColor(0xD6D6D6);
                            }

                            items[i].setFocused(true);
                        } else {
                            items[i].setFocused(false);
                        }

                        if (scrollRowsTogether) {
                            xOffset = textOffset + itemOffset;
                        }

                        if (customHighlight && (i == selectedIndex) && (getSelectedItem() instanceof InputDialog)) {
                            // A negative xOffset widens the passed width by the same amount, so
                            // the shifted row still reaches the scroll bar on the right.
                            items[i].drawWithCursor(g, xOffset, headerHeight + itemTop, getContentWidth() - xOffset - scrollBarWidth, items[i].getHeight(), ((InputDialog) items[i]).getDisplayText());
                        } else {
                            items[i].drawAt(g, xOffset, headerHeight + itemTop, getContentWidth() - xOffset - scrollBarWidth, items[i].getHeight());
                        }

                        items[i].setFocusColor(focusColor);
                    }

                    itemTop += itemHeight;
                }
            }

            // With pointer input and scrollArrows, a 7 px arrow strip replaces the
            // proportional bar. Up chevrons sit above the midline and down chevrons below it,
            // matching the -3 and -4 halves in findItemAt.
            if (scrollArrows && hasPointerEvents()) {
                g.setColor(0xEEEEEE);
                g.fillRect(getContentWidth() - 7, headerHeight, 7, viewHeight);

                g.setColor(0);
                g.drawLine(getContentWidth() - 7, headerHeight + viewHeight / 2, getContentWidth(), headerHeight + viewHeight / 2);

                // Draws nine chevrons per half, spaced viewHeight / 20 apart. With viewHeight 200
                // the upper chevrons sit 10, 20 and so on up to 90 px above the midline, and the
                // lower ones mirror them.
                for (int i = 1; i < 10; i++) {
                    int topArrowY = headerHeight + viewHeight / 2 - viewHeight * i / 20;
                    int bottomArrowY = headerHeight + viewHeight / 2 + viewHeight * i / 20;

                    g.drawLine(getContentWidth() - 1, topArrowY + 3, (getContentWidth() - 3) - 1, topArrowY);
                    g.drawLine((getContentWidth() - 3) - 1, topArrowY, getContentWidth() - 7, topArrowY + 3);

                    g.drawLine(getContentWidth() - 1, bottomArrowY - 3, (getContentWidth() - 3) - 1, bottomArrowY);
                    g.drawLine((getContentWidth() - 3) - 1, bottomArrowY, getContentWidth() - 7, bottomArrowY - 3);
                }
            } else {
                // itemTop now equals the summed visible height minus scrollOffset, so adding
                // scrollOffset back gives the full content height stored for the drag handlers.
                totalHeight = itemTop + scrollOffset;

                paintScrollBar(g, getContentWidth() - scrollBarWidth, headerHeight, scrollBarWidth, viewHeight, itemTop + scrollOffset, scrollOffset, viewHeight);

                // The bar counts as visible when content extends past the viewport or is already
                // scrolled. Pointer handling only acts on the right edge in that case.
                if (itemTop > viewHeight || scrollOffset > 0) {
                    scrollBarVisible = true;
                } else {
                    scrollBarVisible = false;
                }
            }
        } else if (contentItem != null) {
            contentItem.drawAt(g, 0, headerHeight, getContentWidth() - scrollBarWidth, contentItem.getHeight());
        }

        // The side lines are feedback for a press in the left strip or on the scroll bar.
        // onContentReleased clears them.
        if (showLeftLine) {
            g.setColor(0);
            g.setStrokeStyle(1);
            g.drawLine(TextCell.getLineHeight(), 0, TextCell.getLineHeight(), getContentHeight());
            g.setStrokeStyle(0);
        }

        if (showRightLine) {
            g.setColor(0);
            g.setStrokeStyle(1);
            g.drawLine(getContentWidth() - TextCell.getLineHeight(), 0, (getContentWidth() - TextCell.getLineHeight()), getContentHeight());
            g.setStrokeStyle(0);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        if (footerItems != null) {
            // Footers are stacked upward from the bottom edge, last array entry lowest.
            int footerTop = getContentHeight();

            for (int i = footerItems.length - 1; i >= 0; i--) {
                footerTop -= footerItems[i].getHeight();

                footerItems[i].drawAt(g, 0, footerTop, getContentWidth(), footerItems[i].getHeight());
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.translate(translateBackX - g.getTranslateX(), translateBackY - g.getTranslateY());

        super.paint(g);
    }

    // Draws the scroll bar track and a thumb sized to the visible part of the content.
    private static void paintScrollBar(Graphics g, int x, int y, int width, int height, int total, int offset, int visible) {
        g.setColor(0xEEEEEE);
        g.fillRect(x, y, width, height);
        g.setColor(0);

        if (total > visible || offset > 0) {
            if (height > width) {
                g.fillRect(x + 1, y + 1 + offset * height / total, width - 2, visible * height / total - 2);
            } else {
                g.fillRect(x + 1 + offset * width / total, y + 1, visible * width / total - 2, height - 2);
            }
        }
    }

    /**
     * A held FIRE is not repeated, so one press triggers at most one OK on release. Other keys
     * repeat by being fed back into keyPressed.
     */
    protected void onKeyRepeated(int keyCode) {
        int action = safeGameAction(this, keyCode);

        if (action != Canvas.FIRE) {
            keyPressed(keyCode);
        }
    }

    protected void onKeyPressed(int keyCode) {
        if (items == null) {
            return;
        }

        int action = safeGameAction(this, keyCode);

        // FIRE only arms the press and shows the pressed colour. The OK command follows in
        // onKeyReleased.
        if (action == Canvas.FIRE) {
            pressed = true;
            repaint();

            return;
        } else {
            pressed = false;
        }

        // Mirrors selectNext with heights measured upward: previousTop is the top of the previous
        // selectable row, less any unselectable rows skipped in between.
        if (action == Canvas.UP) {
            // Moves the selection to the previous selectable item, scrolling by at most a third of the view.
            if (!scrollRowsTogether) {
                itemOffset = 0;
            }

            lastSelectedIndex = selectedIndex;

            if (items == null || items.length == 0) {
                selectedIndex = -1;

                repaint();
                return;
            }

            // Mirrors the downward move. previousTop becomes the top of the previous selectable
            // item, counting the unselectable items skipped above the current one.
            int i = 0;
            int currentTop = 0;
            for (; i < selectedIndex; i++) {
                currentTop += items[i].getHeight();
            }

            int currentBottom = currentTop + items[i].getHeight();

            i--;
            int previousTop = currentTop;

            while (i >= 0 && (
                    (items[i].getHint() != null && items[i].getHint().equals("no select")) || !items[i].isVisible())) {
                previousTop -= items[i].getHeight();
                i--;
            }

            if (i >= 0) {
                previousTop -= items[i].getHeight();
            }

            int previousIndex = i;

            // No selectable row lies above. Hidden content above is revealed a third of the view
            // at a time, and once the top is reached wrapAround jumps to the last row.
            if (previousIndex < 0) {
                if (previousTop < this.scrollOffset) {
                    this.scrollOffset = Math.max(previousTop, this.scrollOffset - viewHeight / 3);

                    // Once the current row's bottom leaves the view, the selection moves onto the
                    // unselectable row just above it, matching the downward case.
                    if (currentBottom > this.scrollOffset + viewHeight &&
                        selectedIndex - 1 >= 0 && (
                                (items[(selectedIndex - 1)].getHint() != null && items[(selectedIndex - 1)].getHint().equals("no select")) || !items[
                                        (selectedIndex - 1)].isVisible())) {
                        selectedIndex--;
                    }
                } else {
                    if (wrapAround) {
                        setSelectedIndex(items.length - 1);

                        return;
                    }
                }
            } else if (previousTop < this.scrollOffset) {
                // If the previous row and the current one fit together, the view snaps to the
                // previous row's top and selects it in one step.
                if (currentBottom - previousTop <= viewHeight) {
                    this.scrollOffset = previousTop;
                    selectedIndex = previousIndex;
                } else {
                    // Here the limit is 0 rather than previousTop. The previous item is selected
                    // only if its top is now in view.
                    this.scrollOffset = Math.max(0, this.scrollOffset - viewHeight / 3);

                    if (previousTop < this.scrollOffset) {
                        if (currentBottom > this.scrollOffset + viewHeight &&
                            selectedIndex - 1 >= 0 && (
                                    (items[(selectedIndex - 1)].getHint() != null && items[(selectedIndex - 1)].getHint().equals("no select")) || !items[
                                            (selectedIndex - 1)].isVisible())) {
                            selectedIndex--;
                        }
                    } else {
                        selectedIndex = previousIndex;
                    }
                }
            } else {
                selectedIndex = previousIndex;
            }

            if (lastSelectedIndex != selectedIndex) {
                handleCommand(selectCommand);
            }

            repaint();
        } else if (action == Canvas.DOWN) {
            selectNext();
        } else if (action == Canvas.RIGHT) {
            scrollSideways(true);
        } else if (action == Canvas.LEFT) {
            scrollSideways(false);
        } else if (keyCode == '*') {
            handleCommand(backCommand);
        }
    }

    /**
     * OK is sent only when the FIRE press was seen by this screen, so a release carried over from
     * another screen does nothing.
     */
    protected void onKeyReleased(int keyCode) {
        if (pressed && safeGameAction(this, keyCode) == Canvas.FIRE) {
            pressed = false;

            handleCommand(okCommand);

            repaint();
        }
    }

    protected void handleCommand(Command c) {
        TextCell selectedItem = getSelectedItem();

        // An OK on an unselectable item that is not the last one advances the selection instead of
        // reaching the listener. setCommandListener must have been called first, since
        // screenListener is used directly.
        if (c.equals(okCommand) && selectedItem != null) {
            if (selectedItem != null && selectedItem.getHint() != null && selectedItem.getHint().equals("no select") &&
                selectedIndex < getItemCount() - 1) {
                selectNext();
            } else {
                // The row is activated before the listener is told, so the listener sees its new
                // state.
                selectedItem.activate(false);

                screenListener.commandAction(c, this);
                repaint();
            }
        } else {
            screenListener.commandAction(c, this);
        }
    }

    public void setCommandListener(CommandListener commandListener) {
        // The superclass gets a CommandForwarder for this screen. The listener passed in receives
        // every command sent through handleCommand.
        super.setCommandListener(new CommandForwarder(this));

        screenListener = commandListener;
    }

    protected void sizeChanged(int width, int height) {
        super.sizeChanged(width, height);

        layoutItems();
        repaint();
    }

    /**
     * getGameAction may throw for key codes that have no mapping. The 0 returned instead matches
     * none of the Canvas game action constants, so such keys fall through every action branch.
     */
    public static int safeGameAction(Canvas canvas0, int key) {
        int action;

        try {
            action = canvas0.getGameAction(key);
        } catch (Exception e) {
            action = 0;
        }

        return action;
    }

    /**
     * Records where the gesture started and the scroll position at that point, then decides
     * whether the tap may activate. A press in the left strip, TextCell.getLineHeight() wide, on
     * an ordinary row only shows the left line. Checkbox, expandable, radio and "back" rows arm
     * the press wherever they are hit.
     */
    protected void onContentPressed(int x, int y) {
        pressedIndex = findItemAt(x, y);

        int relX = x - originX;
        int relY = y - originY;

        dragStartX = relX;
        dragStartY = relY;

        savedScrollOffset = scrollOffset;

        if (pressedIndex >= 0) {
            showLeftLine = true;

            if (relX > TextCell.getLineHeight() || (items[pressedIndex] instanceof CheckBoxItem) ||
                (items[pressedIndex] instanceof ExpandableList) || (items[pressedIndex] instanceof RadioItem) ||
                (items[pressedIndex].getHint() != null && items[pressedIndex].getHint().equals("back"))) {
                showLeftLine = false;
                pressed = true;
            }

            if (items != null && items.length > 0) {
                int itemTop = -scrollOffset;

                for (int i = 0; i < items.length; i++) {
                    int itemHeight = items[i].getHeight();

                    // Finds the row under the point using all rows, including invisible ones, the
                    // same way findItemAt does.
                    if (itemTop + itemHeight + headerHeight > relY) {
                        if (items[i].getHint() != null && items[i].getHint().equals("no select")) {
                            // A "no select" row that runs past the viewport bottom is selected
                            // directly, without going through setSelectedIndex, so it scrolls no
                            // further. One that fits only disarms the tap.
                            if (itemTop + itemHeight > viewHeight) {
                                lastSelectedIndex = selectedIndex;
                                selectedIndex = pressedIndex;

                                handleCommand(selectCommand);
                            } else {
                                pressed = false;
                            }

                            return;
                        }

                        // A partly hidden row is scrolled into view by this tap instead of being
                        // activated.
                        if (itemTop < 0 || itemTop + itemHeight > viewHeight) {
                            pressed = false;
                        }

                        setSelectedIndex(pressedIndex);
                        // setSelectedIndex may move past unselectable rows, so the press is bound
                        // to the index actually selected. Release then has to land on that same
                        // index.
                        pressedIndex = selectedIndex;

                        return;
                    }

                    itemTop += itemHeight;
                }
            }

            return;
        }

        if ((pressedIndex == -3 || pressedIndex == -4) && scrollBarVisible) {
            showRightLine = true;

            repaint();
        }
    }

    protected final void onContentDragged(int x, int y) {
        int relX = x - originX;
        int relY = y - originY;

        int shiftX = relX - dragStartX;
        int shiftY = relY - dragStartY;

        // Dragging the proportional bar maps pointer pixels to content pixels by totalHeight /
        // viewHeight. Example: with viewHeight 200 and totalHeight 800, a 10 px drag scrolls 40
        // px. The result is clamped to the range 0 to totalHeight - viewHeight.
        if (!scrollArrows && (pressedIndex == -3 || pressedIndex == -4) && scrollBarVisible) {
            scrollOffset = savedScrollOffset + (shiftY * totalHeight / viewHeight);

            if (scrollOffset > totalHeight - viewHeight) {
                scrollOffset = totalHeight - viewHeight;
            }

            if (scrollOffset < 0) {
                scrollOffset = 0;
            }

            repaint();
            return;
        }

        if (pressedIndex >= 0) {
            // A gesture's direction is fixed by the first axis that moves more than 15 px.
            // Vertical wins when both qualify. Horizontal is chosen only if the row is wider than
            // the area or already shifted.
            if (dragMode == 0 && !scrollArrows &&
                scrollBarVisible && Math.abs(shiftY) > 15) {
                dragMode = 1;
            } else if (dragMode == 0 && Math.abs(shiftX) > 15 &&
                       (itemOffset != 0 ||
                        items[pressedIndex].getWidth() > getContentWidth() - scrollBarWidth)) {
                dragMode = 2;
            }

            if (dragMode == 2) {
                // The horizontal start is moved to the current point, so shiftX is applied as an
                // increment. itemOffset is then kept between area width minus row width and 0.
                dragStartX = relX;

                itemOffset += shiftX;

                if (itemOffset + items[pressedIndex].getWidth() < getContentWidth() - scrollBarWidth) {
                    itemOffset = getContentWidth() - scrollBarWidth - items[pressedIndex].getWidth();
                }

                if (itemOffset > 0) {
                    itemOffset = 0;
                }

                pressed = false;

                repaint();
            } else if (dragMode == 1) {
                // Vertical drag is absolute from savedScrollOffset and only follows the pointer
                // while it is inside the viewport.
                if (relY > headerHeight && relY < headerHeight + viewHeight) {
                    scrollOffset = savedScrollOffset - shiftY;
                }

                if (scrollOffset > totalHeight - viewHeight) {
                    scrollOffset = totalHeight - viewHeight;
                }

                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }

                // Any drag disarms the tap, so releasing on the same row does not activate it.
                pressed = false;
                repaint();
            }
        }
    }

    protected final void onContentReleased(int x, int y) {
        int pressedIndexNow = findItemAt(x, y);
        int relX = x - originX;

        dragStartX = -1;
        dragStartY = -1;
        dragMode = 0;

        if (showRightLine || showLeftLine) {
            showLeftLine = false;
            showRightLine = false;

            repaint();
        }

        // A release on nothing, or on a different target than the press, cancels the gesture.
        if (pressedIndexNow == -1 || pressedIndexNow != pressedIndex) {
            pressed = false;
            pressedIndex = -1;

            repaint();
            return;
        }

        if (pressedIndex >= 0) {
            // A release does not activate if it lands in the left strip on an ordinary row, or if
            // the press was disarmed by a drag or a partly hidden row.
            if (relX <= TextCell.getLineHeight() && !(items[pressedIndex] instanceof CheckBoxItem) &&
                !(items[pressedIndex] instanceof ExpandableList) &&
                !(items[pressedIndex] instanceof RadioItem) &&
                (items[pressedIndex].getHint() == null ||
                 !items[pressedIndex].getHint().equals("back")) || !pressed) {
                pressed = false;

                repaint();
                return;
            }

            pressed = false;

            handleCommand(okCommand);
            repaint();
        } else if (pressedIndex == -2) {
            pressed = false;

            handleCommand(backCommand);
        } else if (pressedIndex == -3) {
            // The arrow halves act like the UP and DOWN keys. Without arrows, the right edge only
            // serves for dragging the bar.
            if (scrollArrows) {
                keyPressed(getKeyCode(UP));
            }
        } else if (pressedIndex == -4) {
            if (scrollArrows) {
                keyPressed(getKeyCode(DOWN));
            }
        }
    }

    // Returns the item index under the point, -2 for the back area or outside the screen,
    // -3 or -4 for the upper or lower half of the right edge, otherwise -1.
    private int findItemAt(int x, int y) {
        int relX = x - originX;
        int relY = y - originY;

        // The right corner of the header, TextCell.getLineHeight() wide, is where setHeaderItem
        // places the back image.
        if (relY < headerHeight && relX > getContentWidth() - TextCell.getLineHeight()) {
            return -2;
        } else {
            if (relY < 0 || relY >= getContentHeight() || relX < 0 || relX >= getContentWidth()) {
                return -2;
            }

            // The strict comparison leaves the row exactly at headerHeight returning -1. The
            // right-edge strip takes priority over the rows beneath it.
            if (relY > headerHeight && relY < headerHeight + viewHeight) {
                if (relX > getContentWidth() - TextCell.getLineHeight()) {
                    if (relY < headerHeight + (viewHeight / 2)) {
                        return -3;
                    } else {
                        return -4;
                    }
                } else {
                    int itemTop = -scrollOffset;

                    if (items != null && items.length > 0) {
                        for (int i = 0; i < items.length; i++) {
                            itemTop += items[i].getHeight();

                            if (itemTop + headerHeight > relY) {
                                return i;
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    protected final void setCustomHighlight(boolean v) {
        customHighlight = v;
    }

    protected final void setHighlightedItem(TextCell item) {
        highlightedItem = item;
    }

}
