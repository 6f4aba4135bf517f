/*
 * Lets the user edit a ticket profile (travel class, username, password and up to five travellers
 * with a type and a reduction), stores it in the "rmstickprof" record, and optionally sends it to
 * a server. The `mode` field picks the page: 0 is the main list, 1 and 2 are forms for username
 * and password, 3 picks the class and 4 edits one traveller. `commandAction` moves between pages
 * and copies edited values back into the shared fields. On Back from the main page, `saveEntries`
 * writes those fields; if a base URL is set, `startTicketRequest` then hands control to `run`,
 * which fetches the URL built by `buildUrl` and opens the returned link.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class TicketProfileScreen extends MultiTapTextScreen implements Runnable, CommandListener, ItemStateListener {
    /**
     * Current page: 0 main list, 1 username form, 2 password form, 3 class list, 4 traveller
     * editor; it starts at 0, so the first showPage call saves the main-list selection.
     */
    private int mode;
    /**
     * Index, from 0 to 4, of the traveller slot that page 4 edits; set from the main list before
     * page 4 opens.
     */
    private int travellerIndex;
    private Displayable returnScreen;
    private String baseUrl;
    private ProgressScreen wapScreen;
    /**
     * Main-list selection saved whenever showPage runs in mode 0, so returning from a sub-page can
     * restore the cursor through setItemsAt.
     */
    private int selectedIndex2;
    /**
     * Class as a digit string, "1" or "2", used both as a text-key suffix and as the request
     * value.
     */
    private String classCode;
    /**
     * Five slots in which "0" marks an empty traveller; the first slot is only ever offered type
     * "1" on page 4.
     */
    private String[] travellerTypes;
    private String[] reductions;
    private String username;
    private String password;
    private TextCell usernameItem;
    private TextCell passwordItem;
    private TextCell classItem;
    private TextCell[] travellerItems;
    private TextField usernameField;
    private ChoiceGroup passwordOptions;
    private TextField passwordField;
    /**
     * Radio group vectors rebuilt each time page 4 opens; commandAction reads the chosen value
     * back from them.
     */
    private Vector typeChoices;
    private Vector reductionChoices;

    public TicketProfileScreen(String baseUrl, Displayable returnScreen) {
      this.selectedIndex2 = -1;
        this.baseUrl = baseUrl;
        this.returnScreen = returnScreen;
        this.setCommandListener(this);
        // The profile must be loaded before showPage(0), which reads every profile field to build
        // its rows.
        this.loadProfile(false);
        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.showPage(0, false);
    }

    /**
     * Record layout, shared with saveEntries: UTF class, five UTF pairs of type and reduction, UTF
     * username, an int count, then that many longs from encodeChars. A missing record or any read
     * error leaves the method at the defaults below, which overwrite every field, so a partly read
     * record never survives.
     */
    private void loadProfile(boolean resetToDefaults) {
      this.travellerTypes = new String[5];
        this.reductions = new String[5];
        if (!resetToDefaults) {
            ByteArrayInputStream bais = null;
            DataInputStream dis = null;

            try {
              byte[] buffer;
                if ((buffer = RecordCache.getStore("rmstickprof").getBytes("rmstickprof")) != null) {
                    bais = new ByteArrayInputStream(buffer);
                    dis = new DataInputStream(bais);
                    this.classCode = dis.readUTF();

                    for (int i = 0; i < 5; i++) {
                        this.travellerTypes[i] = dis.readUTF();
                        this.reductions[i] = dis.readUTF();
                    }

                    this.username = dis.readUTF();
                    long[] passwordChars = new long[dis.readInt()];

                    for (int i = 0; i < passwordChars.length; i++) {
                        passwordChars[i] = dis.readLong();
                    }

                    this.password = decodeChars(passwordChars);
                    // Returning here skips the defaults; the finally block still closes both
                    // streams.
                    return;
                }
            } catch (Exception e) {
                // fall back to the defaults below
            } finally {
                try {
                    if (dis != null) {
                        dis.close();
                    }
                } catch (Exception e4) { 
                	// ignore
                }

                try {
                    if (bais != null) {
                        bais.close();
                    }
                } catch (Exception e5) { 
                	// ignore
                }

            }
        }

        // Defaults: class "2", slot 0 holds one type "1" traveller with reduction "0", and the
        // other four slots are empty.
        this.classCode = "2";
        this.travellerTypes[0] = "1";
        this.reductions[0] = "0";

        for (int i = 1; i < 5; i++) {
            this.travellerTypes[i] = "0";
            this.reductions[i] = "0";
        }

        // Empty username and password leave both out of the request URL in buildUrl.
        this.username = "";
        this.password = "";
    }

    private void showPage(int newMode, boolean showDisplay) {
        // Save the cursor only while still on the main list, because getSelectedIndex on page 3 or
        // 4 refers to a different item set.
        if (this.mode == 0) {
            this.selectedIndex2 = this.getSelectedIndex();
        }

        this.mode = newMode;
        int i;
        TextCell[] mainItems;
				if (this.mode == 0) {
            this.styleRows = true;
            TextCell tempTextCell = new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("TICKET_ENTER_PROFILE"));
            this.setHeaderItem(tempTextCell);
            tempTextCell.setTopLineColor(-1);
            Vector vecItems = new Vector();
            tempTextCell = new TextCell(LocalizedText.getText("TICKET_PROFILE_DECSR"));
            tempTextCell.setMarked(true);
            // The hint string marks this description row; RESET and ACCEPT rows are found by their
            // hints in commandAction in the same way.
            tempTextCell.setHint("no select");
            vecItems.addElement(tempTextCell);
            String buffer = wrapInAngles(this.username);
            this.usernameItem = new TextCell(LocalizedText.getText("TICKET_USERNAME"), buffer);
            this.usernameItem.setTopLineColor(16711680);
            vecItems.addElement(this.usernameItem);
            // Only a fixed row of eight asterisks is shown, whatever the password length, so the
            // length does not appear on screen.
            buffer = this.password.length() > 0 ? "********" : "";
            this.passwordItem = new TextCell(LocalizedText.getText("TICKET_PASSWORD"), wrapInAngles(buffer));
            vecItems.addElement(this.passwordItem);
            String localizedClass = LocalizedText.getText("TICKET_CLASS_" + this.classCode);
            this.classItem = new TextCell(LocalizedText.getText("TICKET_CLASS"), wrapInAngles(localizedClass));
            vecItems.addElement(this.classItem);
            this.travellerItems = new TextCell[5];

            for (i = 0; i < 5; i++) {
                // Empty slots show "< >"; a filled slot shows e.g. type "2", reduction "3" as "1 "
                // plus the text for TICKET_TRAVELLER_TYPE_2, a comma, and the text for
                // TICKET_REDUCTION_3.
                String travellerInfo = this.travellerTypes[i].equals("0") ? "" : "1 " + LocalizedText.getText("TICKET_TRAVELLER_TYPE_" + this.travellerTypes[i]) + ", " + LocalizedText.getText("TICKET_REDUCTION_" + this.reductions[i]);
                this.travellerItems[i] = new TextCell((i + 1) + ". " + LocalizedText.getText("TICKET_TRAVELLER"), wrapInAngles(travellerInfo));
                vecItems.addElement(this.travellerItems[i]);
            }

            tempTextCell = new TextCell(LocalizedText.getText("RESET"));
            tempTextCell.setHint("RESET");
            vecItems.addElement(tempTextCell);
            mainItems = new TextCell[vecItems.size()];
            vecItems.copyInto(mainItems);

            // Rebuilding the list resets the cursor, so the saved index puts it back on the row
            // the user came from.
            if (this.selectedIndex2 >= 0) {
                this.setItemsAt(mainItems, this.selectedIndex2);
            } else {
                this.setItems(mainItems);
            }

            if (showDisplay) {
                Talnolor.showScreen(this);
            }
        } else {
          	String attributes;
            if (this.mode == 1) {
                Form passwordForm = new Form(LocalizedText.getText("TICKET_USERNAME"));
                attributes = LocalizedText.getText("TICKET_LOGIN_HINT");
                passwordForm.append(attributes + " " + LocalizedText.getText("TICKET_USERNAME_HINT"));
                // Field starts with the current username, at most 40 characters, constraint 0
                // (TextField.ANY).
                this.usernameField = new TextField("", this.username, 40, 0);
                passwordForm.append(this.usernameField);
                passwordForm.addCommand(okCommand);
                passwordForm.addCommand(backCommand);
                passwordForm.setCommandListener(this);
                if (showDisplay) {
                    Talnolor.showScreen(passwordForm);
                }
            } else if (this.mode == 2) {
                Form passwordForm = new Form(LocalizedText.getText("TICKET_PASSWORD"));
                String temp = LocalizedText.getText("TICKET_LOGIN_HINT");
                passwordForm.append(temp);
                // Type 2 is Choice.MULTIPLE, giving a single checkbox that itemStateChanged
                // watches to show or mask the password.
                this.passwordOptions = new ChoiceGroup("", 2, new String[]{LocalizedText.getText("TICKET_PASSWD_CLEARTXT")}, null);
                passwordForm.append(this.passwordOptions);
                // Constraint 65536 is TextField.PASSWORD, so input starts masked; the field starts
                // empty, so OK with no input clears the stored password.
                this.passwordField = new TextField("", "", 40, 65536);
                passwordForm.append(this.passwordField);
                passwordForm.addCommand(okCommand);
                passwordForm.addCommand(backCommand);
                passwordForm.setCommandListener(this);
                passwordForm.setItemStateListener(this);
                if (showDisplay) {
                    Talnolor.showScreen(passwordForm);
                }
            } else {
              	TextCell[] classItems;
                if (this.mode == 3) {
                    this.styleRows = true;
                    this.setHeaderItem(new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("TICKET_CLASS")));
                    TextCell class1Item = new TextCell(LocalizedText.getText("TICKET_CLASS_1"));
                    TextCell class2Item = new TextCell(LocalizedText.getText("TICKET_CLASS_2"));
                    // List order fixes the mapping used in commandAction: index 0 becomes class
                    // "1", index 1 class "2".
                    classItems = new TextCell[]{class1Item, class2Item};
                    this.setItems(classItems);
                    if (showDisplay) {
                        Talnolor.showScreen(this);
                    }
                } else if (this.mode == 4) {
                    this.styleRows = false;
                    this.setHeaderItem(new TextCell(new Icon(Talnolor.logoImage), (this.travellerIndex + 1) + ". " + LocalizedText.getText("Reisender")));
                    Vector accpetItems = new Vector();
                    this.typeChoices = new Vector();
                    RadioItem item;
                    // Slot 0 offers only type "1", so the first traveller can never be emptied;
                    // other slots offer types 0 to 3, where 0 empties the slot.
                    if (this.travellerIndex == 0) {
                        item = new RadioItem(LocalizedText.getText("TICKET_TRAVELLER_TYPE_1"), "", "1", "1", this.typeChoices);
                        item.setStyle(LayoutStyles.defaultPrefix, false);
                        accpetItems.addElement(item);
                    } else {
                        for (i = 0; i < 4; i++) {
                            // Each radio item receives its own value and the slot's current value,
                            // and it joins the shared group vector that commandAction scans.
                            item = new RadioItem(LocalizedText.getText("TICKET_TRAVELLER_TYPE_" + i), "", i + "", this.travellerTypes[this.travellerIndex], this.typeChoices);
                            item.setStyle(LayoutStyles.defaultPrefix, false);
                            accpetItems.addElement(item);
                        }
                    }

                    this.reductionChoices = new Vector();

                    // Reductions 0 to 4 are offered for every slot, slot 0 included.
                    for (i = 0; i < 5; i++) {
                        item = new RadioItem(LocalizedText.getText("TICKET_REDUCTION_" + i), "", i + "", this.reductions[this.travellerIndex], this.reductionChoices);
                        item.setStyle(LayoutStyles.defaultPrefix, true);
                        accpetItems.addElement(item);
                    }

                    TextCell okItem = new TextCell(LocalizedText.getText("ACCEPT"));
                    okItem.setStyle(LayoutStyles.defaultPrefix, false);
                    // Accepting is done by choosing this row with OK, not by OK on a radio row.
                    okItem.setHint("ACCEPT");
                    accpetItems.addElement(okItem);
                    classItems = new TextCell[accpetItems.size()];
                    accpetItems.copyInto(classItems);
                    this.setItems(classItems);
                    if (showDisplay) {
                        Talnolor.showScreen(this);
                    }
                }
            }
        }

    }

    /**
     * Ticking the checkbox sets constraint 0 (plain text); clearing it goes back to 65536
     * (masked). The flag array only receives getSelectedFlags output and is sized to the group.
     */
    public final void itemStateChanged(Item item) {
      boolean[] temp;
        if (item == this.passwordOptions) {
            temp = new boolean[this.passwordOptions.size()];
            this.passwordField.setConstraints(this.passwordOptions.getSelectedFlags(temp) > 0 ? 0 : 65536);
        }

    }

    public final void commandAction(Command cmd, Displayable disp) {
        // Read once up front; on form pages 1 and 2 it belongs to the list page and is not used.
        TextCell selectedItem = this.getSelectedItem();
        if (this.mode == 0) {
            // With no row selected, neither OK nor Back does anything on the main page.
            if (selectedItem == null) {
                return;
            }

            if (cmd == okCommand) {
                if ("RESET".equals(selectedItem.getHint())) {
                    // Reset reloads defaults without reading storage, and nothing is written until
                    // the user leaves with Back.
                    this.loadProfile(true);
                    this.showPage(0, true);
                } else if (selectedItem == this.usernameItem) {
                    this.showPage(1, true);
                } else if (selectedItem == this.passwordItem) {
                    this.showPage(2, true);
                } else if (selectedItem == this.classItem) {
                    this.showPage(3, true);
                } else {
                    // The loop has no break, but at most one row can match the selected item.
                    for (int i = 0; i < this.travellerItems.length; i++) {
                        if (selectedItem == this.travellerItems[i]) {
                            this.travellerIndex = i;
                            this.showPage(4, true);
                        }
                    }
                }
            } else if (cmd == backCommand) {
                // Saving happens before both exits, so the stored record matches what is sent.
                this.saveEntries();
                // A null or empty base URL means edit-only use: the screen just returns to the
                // caller.
                if (this.baseUrl != null && this.baseUrl.length() != 0) {
                    this.startTicketRequest();
                } else {
                    Talnolor.showScreen(this.returnScreen);
                }
            }
        } else {
            if (this.mode == 1) {
                if (cmd == okCommand) {
                    // OK keeps the typed text and Back drops it; both go back to the main list,
                    // where showPage rebuilds the rows from the fields.
                    this.username = this.usernameField.getString();
                    this.showPage(0, true);
                } else if (cmd == backCommand) {
                    this.showPage(0, true);
                }
            } else if (this.mode == 2) {
                if (cmd == okCommand) {
                    this.password = this.passwordField.getString();
                    this.showPage(0, true);
                } else if (cmd == backCommand) {
                    this.showPage(0, true);
                }
            } else if (this.mode == 3) {
                if (cmd == okCommand) {
                    if (this.getSelectedIndex() >= 0) {
                        // Index 0 gives "1" and index 1 gives "2"; with no selection the class
                        // stays as it was.
                        this.classCode = this.getSelectedIndex() + 1 + "";
                    }

                    this.showPage(0, true);
                } else if (cmd == backCommand) {
                    this.showPage(0, true);
                }
            } else if (this.mode == 4) {
                if (cmd == okCommand && selectedItem != null && "ACCEPT".equals(selectedItem.getHint())) {
                    // The first item in the group whose getData() is non-null gives the new value;
                    // if none has data, the slot keeps its old value.
                    for (int i = 0; i < this.typeChoices.size(); i++) {
                        if (((TextCell) this.typeChoices.elementAt(i)).getData() != null) {
                            this.travellerTypes[this.travellerIndex] = ((TextCell) this.typeChoices.elementAt(i)).getData().toString();
                            break;
                        }
                    }

                    for (int i = 0; i < this.reductionChoices.size(); i++) {
                        if (((TextCell) this.reductionChoices.elementAt(i)).getData() != null) {
                            this.reductions[this.travellerIndex] = ((TextCell) this.reductionChoices.elementAt(i)).getData().toString();
                            break;
                        }
                    }

                    // move empty traveller slots (after the first) to the end
                    for (int i = 1; i < 5; ++i) {
                        for (int j = i + 1; j < 5; ++j) {
                            if (this.travellerTypes[i].equals("0") && !this.travellerTypes[j].equals("0")) {
                                this.travellerTypes[i] = this.travellerTypes[j];
                                this.reductions[i] = this.reductions[j];
                                this.travellerTypes[j] = "0";
                                this.reductions[j] = "0";
                            }
                        }
                    }

                    this.showPage(0, true);
                } else if (cmd == backCommand) {
                    this.showPage(0, true);
                }
            }
        }

    }

    /**
     * Writes the same layout that loadProfile reads; any failure is ignored, so the record keeps
     * its previous contents.
     */
    private void saveEntries() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(this.classCode);

            for (int i = 0; i < 5; i++) {
                dos.writeUTF(this.travellerTypes[i]);
                dos.writeUTF(this.reductions[i]);
            }

            dos.writeUTF(this.username);
            long[] passwordChars = encodeChars(this.password);
            dos.writeInt(passwordChars.length);

            for (int i = 0; i < passwordChars.length; i++) {
                dos.writeLong(passwordChars[i]);
            }
            byte[] buffer = baos.toByteArray();
            // Record store and key share the name "rmstickprof", matching loadProfile.
            RecordCache rs = RecordCache.getStore("rmstickprof");
            rs.put("rmstickprof", buffer);
            return;
        } catch (Exception e) {
          	// ignore
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e2) {
            	// ignore
            }

            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e3) {
            	// ignore
            }

        }

    }

    /**
     * The progress screen gets this object, which implements Runnable; run below does the fetch
     * and reports progress and abort state through wapScreen.
     */
    public final void startTicketRequest() {
        this.wapScreen = new ProgressScreen(LocalizedText.getText("CMD_WAP"), this, this);
        Talnolor.showScreen(this.wapScreen);
    }

    /**
     * Appends parameters straight onto baseUrl, with parameter names taken from Talnolor.config,
     * each followed by '&'. Example: class "2", types [1,0,2,0,0], reductions [0,0,3,0,0] give
     * KL=2&ERM.1=0&RTYPE.1=E&ERM.2=3&RTYPE.2=K&, with the configured names in place of KL, ERM and
     * RTYPE.
     */
    private String buildUrl(boolean includePassword) {
        String urlToUse = this.baseUrl;
        StringBuffer postData = new StringBuffer();
        postData.append(Talnolor.config.get("URL_TICKET_KL") + "=" + this.classCode + "&");
        // Running traveller number in the request, counting only non-empty slots and starting at
        // 1, separate from the slot index i2.
        int i = 0;

        String urlEncodedUsername;
        Object erm;
        for (int i2 = 0; i2 < 5; i2++) {
            if (!this.travellerTypes[i2].equals("0")) {
                ++i;
                erm = Talnolor.config.get("URL_TICKET_ERM");
                urlEncodedUsername = erm + "." + i + "=" + this.reductions[i2] + "&";
                postData.append(urlEncodedUsername);
                Object rtype = Talnolor.config.get("URL_TICKET_RTYPE");
                String rtypeEntry = rtype + "." + i + "=";
                postData.append(rtypeEntry);
                // Types 1, 2 and 3 map to the letters E, K and B; any other non-zero type leaves
                // the value after "=" empty.
                if (this.travellerTypes[i2].equals("1")) {
                    postData.append('E');
                } else if (this.travellerTypes[i2].equals("2")) {
                    postData.append('K');
                } else if (this.travellerTypes[i2].equals("3")) {
                    postData.append('B');
                }

                postData.append('&');
            }
        }

        if (this.username.length() > 0) {
            erm = Talnolor.config.get("URL_TICKET_USERNAME");
            urlEncodedUsername = erm + "=" + UrlBuilder.urlEncode(this.username) + "&";
            postData.append(urlEncodedUsername);
        }

        // The password is URL-encoded like the username, and only in the first attempt from run;
        // run rebuilds the URL without it after error code 17.
        if (includePassword && this.password.length() > 0) {
            erm = Talnolor.config.get("URL_TICKET_PASSWORD");
            urlEncodedUsername = erm + "=" + UrlBuilder.urlEncode(this.password) + "&";
            postData.append(urlEncodedUsername);
            if (urlToUse.startsWith("http://")) {
                urlToUse = "https://" + urlToUse.substring("http://".length());
            }
        }

        return urlToUse + postData.toString();
    }

    public final void run() {
    // First attempt includes the password; the outer while(true) runs once, since every path
    // returns.
    String urlToUse = this.buildUrl(true);
      byte[] respData = null;

        while (true) {
            // A fetch that returns null without an exception is simply retried.
            while (respData == null) {
                try {
                	// fetch the URL
                    respData = HttpClient.fetch(urlToUse, this.wapScreen);
                } catch (InetException e) {
                    // If the user aborted, stop silently and leave the current display unchanged.
                    if (this.wapScreen.isAborted()) {
                        return;
                    }

                    // For error code 17 the request is rebuilt without the password and retried,
                    // with a note added to the progress screen; any other error shows the
                    // exception's error screen.
                    if (e.errorCode == 17) {
                        urlToUse = this.buildUrl(false);
                        this.wapScreen.addLine(LocalizedText.getText("INET_ERR_17"));
                    } else {
                        Talnolor.showScreen(e.toErrorScreen(this.returnScreen));
                        return;
                    }
                }
            }

            String resultUrl = null;
            Hashtable result;
            // The response is parsed as properties; a "url" entry means success, and its absence
            // leads to the error screen.
            if ((result = Codec.parseProperties(respData)) != null) {
                resultUrl = (String) result.get("url");
            }

            if (resultUrl == null) {
                String errorCaption = LocalizedText.getText("CP2W_CAP_ERR_HTTP");
                String errorText = LocalizedText.getText("CP2W_ERR_SRV");
                if (result != null && result.containsKey("error")) {
                    // A non-zero "error" value selects the localized TALNOLOR_SERVER_ERROR_ text
                    // for that code; zero keeps the generic server error text.
                    int errorCode = Integer.parseInt((String) result.get("error"));
                    if (errorCode != 0) {
                        errorText = LocalizedText.getText("TALNOLOR_SERVER_ERROR_" + errorCode);
                    }
                } else if (respData != null) {

                    String decodedText = Codec.decodeText(respData);
                    // Searching an upper-cased copy makes the tag match case-insensitive, and the
                    // indices are then used on the original text to keep its casing.
                    String decodedTextUpper = decodedText.toUpperCase();
                    int start = decodedTextUpper.indexOf("<TITLE>");
                    int end = decodedTextUpper.indexOf("</TITLE>");
                    if (start >= 0 && end >= start) {
                        // Adding 7 skips the length of "<TITLE>", so only the title text goes into
                        // the message.
                        errorText = LocalizedText.getText("CP2W_ERR_HTTP") + " " + decodedText.substring(start + 7, end);
                    } else {
                        start = decodedTextUpper.indexOf("<!DOCTYPE ");
                        // Searching for PUBLIC starts at the DOCTYPE index; if there is no
                        // DOCTYPE, start is -1 and the start >= 0 check rejects the match.
                        end = decodedTextUpper.indexOf("PUBLIC", start);
                        if (start >= 0 && end >= start) {
                            // Adding 10 skips "<!DOCTYPE " including its trailing space.
                            errorText = LocalizedText.getText("CP2W_ERR_HTTP") + " " + decodedText.substring(start + 10, end);
                        }
                    }
                }

                // A server "errortext" is appended on a new line to whichever message was chosen
                // above.
                if (result != null && result.containsKey("errortext")) {
                    errorText = errorText + "\n" + result.get("errortext");
                }

                Talnolor.showScreen(new LinkScreen(errorCaption, errorText, this.returnScreen));
                return;
            }

            // Return to the caller first so it is on screen if the platform request does not take
            // over.
            Talnolor.showScreen(this.returnScreen);

            boolean done = false;

            try {
                // In MIDP, platformRequest returns true when the app must exit before the link can
                // be opened; a missing handler is ignored and the app stays open.
                done = Talnolor.app.platformRequest(resultUrl);
            } catch (ConnectionNotFoundException ex) {
            	// ignore
            }

            if (done) {
                Talnolor.app.exitApp();
            }

            return;
        }

    }

    /**
     * Null or empty gives "< >"; "abc" gives "< abc >".
     */
    private static String wrapInAngles(String s) {
        return s != null && s.length() != 0 ? "< " + s + " >" : "< >";
    }

    // shifts each character by its position so the password is not stored as plain text
    private static long[] encodeChars(String password) {
        // Each char is widened to long and offset by its index: "ab" gives [97, 99]. A long holds
        // any char plus index without overflow.
        char[] passwordChars = password.toCharArray();
        long[] passwordBytes = new long[passwordChars.length];

        for (int i = 0; i < passwordChars.length; i++) {
            passwordBytes[i] = (long) passwordChars[i] + (long) i;
        }

        return passwordBytes;
    }

    /**
     * Reverses encodeChars by subtracting the index: [97, 99] gives "ab"; values are cast back
     * through int to char.
     */
    private static String decodeChars(long[] passwordBytes) {
        char[] passwordChars = new char[passwordBytes.length];

        for (int i = 0; i < passwordChars.length; i++) {
            passwordChars[i] = (char) ((int) (passwordBytes[i] - (long) i));
        }

        return new String(passwordChars);
    }
}
