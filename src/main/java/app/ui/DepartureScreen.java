/*
 * Builds and drives the departure board request form: a station field, a date and time field, an
 * expandable option block with products, direction and free text, a search button, and links to
 * favorites and saved requests. The constructor lays out the items, restores the last known
 * station from the AbfahrtRequest record store and seeds the product selection from the ANAB_DEF
 * config default. refreshState runs whenever the form is shown and after most edits. It toggles
 * the reset buttons, stores the station and decides whether the update command is offered.
 * buildRequest turns the current fields into a JourneyKey, which submitRequest hands to
 * Talnolor.openRequest; loadRequest does the reverse when a saved request is shown again.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Input form for a departure board request.
 */
public final class DepartureScreen extends MultiTapTextScreen
    implements SettingsListener, DirectionListener, CommandListener {
    /**
     * Screen shown again by the back command.
     */
    private Displayable returnScreen;

    /**
     * Offered only while state is STATE_READY. Selecting it deletes stored relations that match
     * the request's origin and destination, then searches again.
     */
    private Command updateCommand = new Command(LocalizedText.getText("CMD_CR_UPDATE"),
                                        Command.SCREEN, 5);

    private TextCell searchButton = new TextCell(new Icon("buttons", "WEITER_W"),
                                        LocalizedText.getText("CR_SEARCH"));

    /**
     * Gets label "1" in the constructor, matching id 1 in onDirectionChosen, which fills the
     * station and moves focus to the search button.
     */
    private InputDialog stationField;

    /**
     * Its expanded flag decides whether products, direction and text go into the request and the
     * summary. When it is collapsed, only the config default products are sent.
     */
    private ExpandableList optionBlock;

    private TextCell productButton = new TextCell(new Icon("buttons", "LISTE"),
                                         LocalizedText.getText("CR_PROD"));

    /**
     * Gets label "3" in the constructor, matching id 3 in onDirectionChosen. A non-empty value
     * becomes the single intermediate stop of the request.
     */
    private InputDialog directionField = new InputDialog(LocalizedText.getText("AN_AB_DIRECTION"),
                                         "dirItem", "", 3, 0, this);

    private InputDialog textField = new InputDialog(LocalizedText.getText("AN_AB_TEXT"),
                                    "texItem", "", 0, 100, this);

    private TextCell delDirButton = new TextCell(new Icon("buttons", "DELETE"),
                                        LocalizedText.getText("AN_AB_RESET_DIRECTION"));

    private TextCell prodResetButton = new TextCell(new Icon("buttons",
            "DELETE"),
                                           LocalizedText.getText("AN_AB_RESET_PRODUCTS"));

    private TextCell timeButton = new TextCell(new Icon("buttons", "JETZT"),
                                      LocalizedText.getText("TIM_NOW"));

    private TextCell requestsButton = new TextCell(new Icon("buttons", "OTHERS"),
                                             LocalizedText.getText("REQ_TITLE"));

    private TextCell favoritesButton = new TextCell(new Icon("buttons", "OTHERS"),
                                             LocalizedText.getText("FAVORITEN"));

    private DateTimeInput dateField;

    private TimeValue timeData = null;

    /**
     * Product picker; onConfirm copies its selection back only when called with vb true and id 0.
     */
    private TextEditor productEditor;

    /**
     * Editor state string. It is fed back into productEditor before the picker is shown, so the
     * picker opens on the last accepted choice.
     */
    private String productData = "";
    /**
     * Product code sent as the request remark while the option block is expanded.
     */
    private String productHeader = "";
    /**
     * Display text of the current selection, shown as the product button note and in the expanded
     * summary.
     */
    private String productString = "";
    /**
     * Display text of the default selection captured at construction. The product reset button
     * shows only while productString differs from it, and the collapsed summary uses it.
     */
    private String productTitle = "";

    /**
     * READY offers the update command. PARTIAL has station text but no known station with a valid
     * relation. INVALID has no station text, and only INVALID stops the search button.
     */
    private static int STATE_READY = 1;
    private static int STATE_PARTIAL = 2;
    private static int STATE_INVALID = 3;

    private int state;

    /**
     * Registers this form as Talnolor.departureScreen. The product selection starts from the ANAB_DEF
     * config default, or from nothing when that key is absent.
     */
    public DepartureScreen(Displayable ret) {

        timeData = new TimeValue();

        Talnolor.departureScreen = this;
        returnScreen = ret;
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);

        productEditor = new TextEditor(this, 0, false);

        // Clears the editor first, so that without ANAB_DEF nothing is selected.
        productEditor.setState("");

        if (Talnolor.config.containsKey("ANAB_DEF")) {
            productEditor.setProducts(0, (String) Talnolor.config.get("ANAB_DEF"));
        }

        productData = productEditor.getSelection();
        productString = productEditor.toString();
        productHeader = productEditor.getProductCode();


        // headline
        setHeaderItem(new TextCell(new Icon(Talnolor.logoImage),
                                   LocalizedText.getText("ANAB_TITLE1")));

        // footer
        Vector fields = new Vector();

        stationField = new InputDialog(LocalizedText.getText("LOC_STATION"), "locItem", "", 3, 0,
                                       this);
        stationField.setLabel("1");
        stationField.choices = new int[] { 1
        };

        String lastId;
        RecordCache dataStore = RecordCache.getStore("AbfahrtRequest");
        // The stored station is restored only if StationChooser still knows it. The lookup runs
        // once to test and once to fetch.
        if (((lastId = dataStore.getString("station")) != null) &&
            (StationChooser.findStation(lastId) != null)) {
            stationField.setData(StationChooser.findStation(lastId));
        }

        textField.setLines(new String[] {
                           LocalizedText.getText("AN_AB_TEXT"),
                           LocalizedText.getText("AN_AB_TEXT_HELP") });
        textField.setLineStyles(new String[] { "B ", "  " });

        directionField.setLines(new String[] {
                                LocalizedText.getText("AN_AB_DIRECTION"),
                                LocalizedText.getText("AN_AB_DIRECTION_HELP") });
        directionField.setLineStyles(new String[] { "B ", "  " });
        directionField.setLabel("3");
        directionField.choices = new int[] { 1
        };

        // Items appear in insertion order: station, date, the option block, its members, search, a
        // separator, favorites and requests.
        fields.addElement(stationField);

        dateField = new DateTimeInput(
                LocalizedText.getText("CAL_TIMEDATE"),
                "inputDate", "", "", "", this);
        dateField.setData(LocalizedText.formatDate(timeData));

        fields.addElement(dateField);

        Vector optionFields = new Vector();

        optionFields.addElement(productButton);

        optionFields.addElement(prodResetButton);

        optionFields.addElement(directionField);

        optionFields.addElement(delDirButton);
        optionFields.addElement(textField);

        // The same option cells go both into the ExpandableList and into the screen's own item
        // list below.
        optionBlock = new ExpandableList(false, optionFields);
        fields.addElement(optionBlock);
        fields.addElement(productButton);
        fields.addElement(prodResetButton);
        fields.addElement(directionField);
        fields.addElement(delDirButton);
        fields.addElement(textField);

        textField.setBottomLineColor(0);

        searchButton.setStyle(LayoutStyles.nextKey);
        fields.addElement(searchButton);

        // Separator cell, hinted "no select", placed between the search button and the two
        // navigation buttons.
        TextCell dummy = new TextCell("");
        dummy.setHint("no select");
        dummy.setStyle(LayoutStyles.separatorKey);
        fields.addElement(dummy);

        favoritesButton.setStyle(LayoutStyles.buttonType2Key);
        fields.addElement(favoritesButton);

        requestsButton.setStyle(LayoutStyles.buttonType2Key);
        fields.addElement(requestsButton);

        TextCell[] footerItems;

        // setItems takes an array, so the Vector is copied out.
        footerItems = new TextCell[fields.size()];
        fields.copyInto(footerItems);
        setItems(footerItems);

        searchButton.setStyle(LayoutStyles.nextKey);
        // The search button starts selected, so OK submits straight away.
        selectItem(searchButton);


        // resetSelection repeats the default product setup and also writes the product button
        // note. Direction and text then start empty.
        resetSelection();
        directionField.setData(null);
        textField.setData("");

        // Baseline for the reset button and the collapsed summary. Later selections change only
        // productString.
        productTitle = productString;



    }

    /**
     * Syncs item visibility and the update command with the field contents, then repaints. It also
     * stores the station text whenever StationChooser knows it, so the next constructor restores
     * it.
     */
    private void refreshState() {

        if (optionBlock.expanded) {
            // The delete-direction button shows when the typed raw text is non-empty or the data
            // is anything other than the empty string, so a null data value also shows it. The two
            // branches are exact opposites, so one of them always applies.
            if (((directionField.getRawValue() != null) &&
                     (directionField.getRawValue().length() > 0)) ||
                    (!"".equals(directionField.getData()))) {
                delDirButton.setVisible(true);
            } else
            if (("".equals(directionField.getData())) &&
                    ((directionField.getRawValue() == null) ||
                     (directionField.getRawValue().length() == 0))) {
                delDirButton.setVisible(false);
            }
            prodResetButton.setVisible(!productTitle.equals(productString));
            refreshItemStyles();
            searchButton.setStyle(LayoutStyles.nextKey);
        }
        productButton.setNote(productString);

        RecordCache dataStore = RecordCache.getStore("AbfahrtRequest");
        if (StationChooser.findStation((String) stationField.getData()) != null) {
            dataStore.putString("station", (String) stationField.getData());
        }

        // Null or empty station text makes the state INVALID, so the search button alerts instead
        // of submitting.
        if ((stationField.getData() == null) ||
            (((String) stationField.getData()).length() == 0)) {
            state = STATE_INVALID;
            removeCommand(updateCommand);
        } else {

                JourneyKey d = (buildRequest());
                // the update command needs a known station and a valid relation
                if ((StationChooser.findStation((String) stationField.getData()) != null) &&
                        ((StationChooser.findStation((String) stationField.getData()) == null) ||
                         (RelationListScreen.isRelationValid(d, null)))) {
                    state = STATE_READY;
                    addCommand(updateCommand);
                } else {
                    state = STATE_PARTIAL;
                    removeCommand(updateCommand);
                }
        }

        repaint();
    }

    /**
     * Station text that StationChooser does not know becomes a new LocationItem of type 1 marked
     * selected, so a typed name can still be sent. The summary passed to JourneyKey comes from
     * buildSummary with the current direction.
     */
    private JourneyKey buildRequest() {
        LocationItem start =
            StationChooser.findStation((String) stationField.getData());

        if (start == null) {
            start = new LocationItem((String) stationField.getData());
            start.setSelected(true);
            start.setType(1);
        }

        JourneyKey d = new JourneyKey(start,
                                            buildSummary((String) directionField.getData()),
                                            (TimeValue) dateField.getData());

        // When the block is collapsed, the request has neither label nor intermediates, and typed
        // direction and text are ignored. Only the ANAB_DEF default is used as remark, if it is
        // configured.
        if (optionBlock.expanded) {
            d.setRemark(productHeader);
            d.setLabel((String) textField.getData());
            // A non-empty direction becomes the only intermediate. It is built the same way as the
            // origin when StationChooser does not know it.
            if ((directionField.getData() != null) &&
                   (((String) directionField.getData()).length() != 0)) {
               LocationItem dest =
               StationChooser.findStation((String) directionField.getData());
               if (dest == null) {
                     dest = new LocationItem((String) directionField.getData());
                     dest.setSelected(true);
                     dest.setType(1);
               }

               LocationItem[] vias = {
                     (dest)
               };
               d.setIntermediates(vias);
            }
        } else {
            if (Talnolor.config.containsKey("ANAB_DEF")) {
                d.setRemark((String) Talnolor.config.get("ANAB_DEF"));
            }
        }

        return d;

    }

    /**
     * Dispatches on the command and on the item selected at that moment.
     */
    public final void commandAction(Command c, Displayable d) {
        TextCell item = getSelectedItem();
        if (c.equals(backCommand)) {
            Display.getDisplay(Talnolor.app).setCurrent(returnScreen);
        } else
        if ((c == changeCommand) || ((c == okCommand) &&
                                          (item == optionBlock))) {
            if (c == changeCommand) {
                if (item != dateField) {
                    dateField.setData(new TimeValue());
                }
            }

            refreshState();
        } else
        if (c.equals(okCommand)) {
                // STATE_PARTIAL still submits. Only a missing station stops the search, with a
                // modal alert that returns to this form.
                if (item == searchButton) {
                    if (state == STATE_INVALID) {
                        Alert alert =
                            new Alert(LocalizedText.getText("CR_TITEL"),
                                      LocalizedText.getText("CR_UNVOLLST"),
                                      null, null);
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(Talnolor.app).setCurrent(alert, this);
                    } else {

                        submitRequest();
                    }
                } else
                if (item == delDirButton) {
                    directionField.setData(null);
                    refreshState();
                } else
                if (item == productButton) {

                    // Seeded with the last accepted selection. The product fields stay unchanged
                    // unless onConfirm receives vb true and id 0.
                    productEditor.setState(productData);
                    Talnolor.showScreen(productEditor);

                } else
                if (item == prodResetButton) {
                    resetSelection();
                    refreshState();
                } else
                if (item == timeButton) {
                    timeData = new TimeValue();
                    dateField.setData(timeData);
                    selectItem(searchButton);
                } else
                if (item == requestsButton) {
                    Talnolor.showScreen(new MainMenuScreen());
                } else
                if (item == favoritesButton) {
                    Talnolor.showScreen(new FavoritesScreen(2, this));
                }

        } else if (c.equals(updateCommand)) {
            // Deletes stored relations matching the key's origin and destination, passing null as
            // the third argument, and then submits a fresh request.
            JourneyKey key = buildRequest();
                LocationItem origin = key.origin;
                LocationItem destination = key.destination;

                RelationListScreen.deleteMatching(origin, destination, null);
                submitRequest();
            }
    }

    /**
     * Re-runs refreshState whenever the form becomes visible, so changes made on sub-screens are
     * reflected.
     */
    public final void showNotify() {
        super.showNotify();
        refreshState();
    }

    /**
     * Callback from the product editor. With vb true and id 0, the three product fields and the
     * button note are copied from the editor; in every case this form is shown again. productTitle
     * is left alone, so the reset button can appear once the text differs from the default.
     */
    public final void onConfirm(boolean vb, int id) {
        if ((vb) && (id == 0)) {
            productData = productEditor.getSelection();
            productHeader = productEditor.getProductCode();
            productString = productEditor.toString();
            productButton.setNote(productString);
        }

        Talnolor.showScreen(this);

    }

    /**
     * Ids 1 and 3 fill the station or the direction, reset the date to now and show this form; id
     * 1 also focuses the search button. Ids 2 and 4 only store the location, without changing
     * screens.
     */
    public final void onDirectionChosen(LocationItem dest, int id) {
        if (id == 1) {
            dateField.setData(new TimeValue());
            stationField.setData(dest);
            selectItem(searchButton);
            Talnolor.showScreen(this);
        } else if (id == 3) {
            dateField.setData(new TimeValue());
            directionField.setData(dest);
            Talnolor.showScreen(this);
        } else if (id == 2) {
            stationField.setData(dest);
        } else if (id == 4) {
            directionField.setData(dest);
        }

    }

    /**
     * Every part after the first one behind the prefix is preceded by ", ". Example with
     * products "Bus", direction "Main" and text "x": prefix + ": Bus, " + direction label + "
     * Main, " + text label + " x".
     */
    public final String buildSummary(String direction) {
        StringBuffer summary = new StringBuffer();

        summary.append(LocalizedText.getText("AN_AB_ABFAHRTEN" + "") + ": ");
        // prefixLength marks the end of the fixed prefix, so a later part adds ", " only if
        // something was already appended. Example: with no products but direction "Main", the
        // result is prefix + direction label + " Main" with no comma.
        int prefixLength = summary.length();

        if (optionBlock.expanded) {

            if (productString.length() > 0) {
                summary.append(productString);
            }

            if ((direction != null) && (direction.length() != 0)) {
                if (summary.length() > prefixLength) {
                    summary.append(", ");
                }

                summary.append(LocalizedText.getText(
                    "AN_AB_DIRECTION"));
                summary.append(' ');
                summary.append(direction);
            }

            if ((textField.getData() != null) &&
                    (((String) textField.getData()).length() != 0)) {
                if (summary.length() > prefixLength) {
                    summary.append(", ");
                }

                summary.append(LocalizedText.getText("MAP_TEXT"));
                summary.append(' ');
                summary.append((String) textField.getData());
            }
        } else {
            // A collapsed summary shows the default product text from construction, not the
            // current selection.
            if (productTitle.length() > 0) {
                summary.append(productTitle);
            }
        }

        return summary.toString();
    }

    /**
     * Builds the key from the fields as they are now and hands it, with this form, to
     * Talnolor.openRequest.
     */
    private void submitRequest() {
        JourneyKey dat = buildRequest();
        Talnolor.openRequest(dat, this);
    }

    /**
     * Restores the ANAB_DEF default, or an empty selection without it, and updates the product
     * button note. Callers refresh the state afterwards.
     */
    private void resetSelection() {

        productEditor.setState("");

        if (Talnolor.config.containsKey("ANAB_DEF")) {
            productEditor.setProducts(0, (String) Talnolor.config.get("ANAB_DEF"));
        }

        productData = productEditor.getSelection();
        productString = productEditor.toString();
        productHeader = productEditor.getProductCode();

        productButton.setNote(productString);
    }

    /**
     * Fills the form from a saved request. The final activate call is false only when products,
     * direction and text all match a plain default request.
     */
    public final void loadRequest(JourneyKey dat) {

        stationField.setData(dat.origin);
        String remark;

        // Records whether the options need to be shown.
        boolean customized = false;

        remark = dat.remark;

        productEditor.setState("");

        // With a default configured, a remark that differs from it, or equals it but contains '0',
        // is used and marks the request customized; otherwise the default is applied. Without a
        // default, only a remark containing '0' is used. Example: default "11" and remark "10"
        // differ, so the remark is taken; remark "11" falls back to the default.
        if (remark != null) {
            if (Talnolor.config.containsKey("ANAB_DEF")) {
                if (!remark.equals(Talnolor.config.get("ANAB_DEF"))) {
                    customized = true;
                    productEditor.setProducts(0, remark);
                } else if (remark.indexOf('0') != -1) {
                    customized = true;
                    productEditor.setProducts(0, remark);
                } else {
                    productEditor.setProducts(0, (String) Talnolor.config.get("ANAB_DEF"));
                }
            } else {
                if (remark.indexOf('0') != -1) {
                    customized = true;
                    productEditor.setProducts(0, remark);
                }
            }
        } else {
            if (Talnolor.config.containsKey("ANAB_DEF")) {
                productEditor.setProducts(0, (String) Talnolor.config.get("ANAB_DEF"));
            }
        }

        productData = productEditor.getSelection();
        productString = productEditor.toString();
        productHeader = productEditor.getProductCode();

        // Direction and text typed earlier are cleared, so only the request's own are kept.
        directionField.setData(null);
        textField.setData("");

        // Only the first intermediate is read, matching the single one buildRequest writes. A null
        // name counts as no direction.
        if ((dat.intermediates != null) && (dat.intermediates[0] != null) &&
                (dat.intermediates[0].getName() != null)) {
            customized = true;
            directionField.setData(dat.intermediates[0]);
        }

        if (dat.label != null) {
            customized = true;
            textField.setData(dat.label);
        }

        optionBlock.activate(true);

        if (!customized) {
            optionBlock.activate(false);
        }
        selectItem(searchButton);

    }


}
