/*
 * Shows the journey favorites kept in the "favoritenlist1" record store and lets the user open,
 * refresh, delete, pin or filter them; the static addFavorite keeps that store within its size
 * limit. Each key joins the origin and destination names. Its value joins seven fields: timestamp,
 * remark, intermediates, label, via name, a kind flag ("1" for kind 1) and a fixed flag.
 * showNotify starts a worker whose run calls buildList, which turns keys into sorted TextCell rows
 * through addEntry and insertSorted. Deletions pass through ConfirmScreen and onConfirm, which
 * restart run with a task code. Sort order, fixed count and oldest timestamp are shared across
 * instances in the "relsettings" store.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Screen displaying JourneyKey-objects saved in a cache to
 *  be (re)selected for a new connection.
 */
public final class FavoritesScreen extends MultiTapTextScreen implements SettingsListener, Runnable, CommandListener {

	/**
	 * All rows built by the last buildList, including the sync button and the legend rows; null
	 * means showNotify must rebuild the list.
	 */
	private TextCell[] items = null;
    /**
     * Starts true, so entry commands are ignored until the first buildList finishes; onConfirm
     * sets it again before each background rebuild.
     */
    private boolean busy = true;
    /**
     * Key of the entry awaiting delete confirmation; run consumes it for task 1.
     */
    private String pendingKey = null;
    private Displayable parent = null;
    /**
     * 0 orders rows by time (fixed entries first), 1 groups them under origin names, 2 groups them
     * under destination names; read from "relsettings" in the constructor.
     */
    private int sortOrder;
    /**
     * 0 shows every entry, 2 only entries whose kind field is set, any other value only entries
     * whose kind field is empty.
     */
    private int viewMode = 0;
    private Command timeCommand = new Command(LocalizedText.getText("CMD_TIME"), Command.SCREEN, 4),//soritierung nach Zeit
            startCommand = new Command(LocalizedText.getText("CMD_START"), Command.SCREEN, 5),//soritierung nach Startbahnhof
            destCommand = new Command(LocalizedText.getText("CMD_DEST"), Command.SCREEN, 6),//Zielbahnhof
            deleteCommand = new Command(LocalizedText.getText("CMD_DELETE"), Command.SCREEN, 8),//löschen
            deleteAllCommand = new Command(LocalizedText.getText("CMD_DELETEALL"), Command.SCREEN, 10),
            updateCommand = new Command(LocalizedText.getText("CMD_CR_UPDATE"), Command.SCREEN, 3);
    private static Command markFavCommand = new Command(LocalizedText.getText("CMD_MARKFAV"), Command.SCREEN, 0);
    /**
     * Work code for run: 1 deletes pendingKey, 2 deletes everything, 3 builds the list, 4 only
     * drops pendingKey.
     */
    private int task;
    /**
     * Row placed at the top by buildList when some entry has a pending sync request; OK on it
     * opens SyncScreen.
     */
    private TextCell syncItem = new TextCell(new Icon("buttons", "WEITER"), LocalizedText.getText("REQ_SYNC_MULTIPLE"));
    /**
     * Set by addEntry during buildList when any entry has a pending sync request.
     */
    private boolean hasSync;

	public FavoritesScreen(Displayable parent) {
		this(0, parent);
	}

	/**
	 * The mode argument becomes viewMode; the list stays empty apart from a wait text until
	 * showNotify triggers the build.
	 */
	public FavoritesScreen(int mode, Displayable parent) {
		this.parent = parent;
		this.viewMode = mode;

		RecordCache cache = RecordCache.getStore("relsettings");
        // A missing "sortorder" setting means order 0; a stored non-numeric value would make
        // parseInt throw here.
        sortOrder = (cache.getString("sortorder")!=null) ? Integer.parseInt(cache.getString("sortorder")) : 0;
		addCommand(backCommand);
		addCommand(okCommand);
		addCommand(timeCommand);
		addCommand(startCommand);
		addCommand(destCommand);
		addCommand(deleteCommand);
		addCommand(updateCommand);
		addCommand(deleteAllCommand);
		addCommand(markFavCommand);

		setCommandListener(this);

		String text = LocalizedText.getText("AW_MOMENT");
		setContentItem(new TextCell(text));
        // In the grouped orders the list is reached through the typed filter text, so the parent's
        // help display is switched on.
        if (sortOrder!=0) super.helpVisible=true;
		// set the title
		TextCell title = new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("FAVORITEN"));
		title.setMarked(true);
		title.setLineStyles(new String[]{"B"});
		setHeaderItem(title);
	}

    /**
     * Initiales laden des Screens
     */
    public final void showNotify(){
        // The list is built only once per instance: later showNotify calls keep items unless a
        // command has set it to null.
        super.showNotify();
        if (items!=null) return;
        task = 3;
        new Thread(this).start();
    }

    /**
     * Verhalten des ListScreen bei betätigen eines Commands
     * @param c Command
     * @param d Displayable
     */
    public final void commandAction(Command c, Displayable d) {
        //wenn das zurück-Kommando betätigt wird -> zurückkehren zum alten Screen
        if(c==backCommand) {
            // With a filter text typed in a grouped order, Back doesn't leave; it sends the key
            // code Integer.MAX_VALUE through keyPressed and keyReleased, which the parent class
            // handles.
            if (getInputText().length()>0 && sortOrder!=0) {
                keyPressed(Integer.MAX_VALUE);
                keyReleased(Integer.MAX_VALUE);
            } else {
                Talnolor.showScreen(parent);
            }
            return;
        } else if(c==confirmCommand && sortOrder!=0 && items!=null) {
            // Filters in the grouped orders, where every row's label is its group's station name.
            // Matches are sorted into a front group and a tail group, and the list shown becomes
            // front followed by tail.
            String sText = getInputText();
            Vector bTemp = new Vector();
            Vector sTemp = new Vector();
            String[] splitText=Codec.split(sText," ");
            TextCell tc;
            for (int i=0;i<items.length;i++) {
                tc = items[i];
                // Label-less rows are never filtered out. The sync button stays in front; the
                // legend rows join the tail.
                if (tc.getLabel()==null) {
                    if (tc==syncItem){
                        bTemp.addElement(tc);
                    } else {
                        sTemp.addElement(tc);
                    }
                    continue;
                }
                // An empty text keeps every labelled row; a case-insensitive prefix match goes to
                // the front group.
                if (sText.length()==0) {
                    bTemp.addElement(tc);
                } else if (tc.getLabel().toUpperCase().startsWith(sText.toUpperCase())) {
                    bTemp.addElement(tc);
                } else {
                    // Otherwise every space-separated word must occur somewhere in the label. For
                    // example, "HBF BER" matches "Berlin Hbf" and goes to the tail.
                    boolean success = true;
                    for (int j=0;j<splitText.length;j++) {
                        if (tc.getLabel().toUpperCase().indexOf(splitText[j].toUpperCase())==-1) {
                            success=false;
                        }
                    }
                    if (success) {
                        sTemp.addElement(tc);
                    }
                }
            }
            for (int i=0;i<sTemp.size();i++) {
                bTemp.addElement(sTemp.elementAt(i));
            }
            TextCell[] tcArray = new TextCell[bTemp.size()];
            bTemp.copyInto(tcArray);
            // Only the screen's displayed rows change; items keeps the full list, so the next
            // filter starts from everything again.
            setItems(tcArray);
            setSelectedIndex(0);
            return;
        }
        if (c == deleteAllCommand) {
            Talnolor.showScreen(new ConfirmScreen(this,LocalizedText.getText("RL_ASK_DELETEALL"),2));
            return;
        }
        if(c==timeCommand) {
            // Each sort command stores its order and replaces this screen with a fresh instance,
            // whose constructor reads the new order and rebuilds.
            setSortOrder(0);
            Talnolor.showScreen(new FavoritesScreen(viewMode, parent));
            return;
        } else if(c==startCommand) {
            setSortOrder(1);
            Talnolor.showScreen(new FavoritesScreen(viewMode, parent));
            return;
        } else if(c==destCommand) {
            setSortOrder(2);
            Talnolor.showScreen(new FavoritesScreen(viewMode, parent));
            return;
        }

        // These commands are not acted on here, and the confirm command only reaches this point
        // when filtering does not apply.
        if( c==selectCommand || c==MultiTapTextScreen.changeCommand || c == MultiTapTextScreen.confirmCommand) {
            return;
        }
        if(busy) {
            return;
        }
        TextCell item = getSelectedItem();

        if(item == null) {
            String text = LocalizedText.getText("RL_NOREL");
            Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), text, new ConnectionRequestForm()));
            return;
        }
        if (c == okCommand && syncItem == item) {
            // Clearing items makes showNotify rebuild the list when the user returns from
            // SyncScreen.
            items=null;
            Talnolor.showScreen(new SyncScreen(this));
            return;
        }
        // A row without a hint (addEntry gives group headers none) stands for the row directly
        // below it.
        if(item.getHint() == null) {
            item = getItem(getSelectedIndex()+1);
            if(item == null || item.getHint() == null) {
                String text = LocalizedText.getText("RL_NOREL");
                Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), text, new ConnectionRequestForm()));
                return;
            }
        }
        if(c == okCommand) { // show connection
            // Forces a rebuild when the screen is shown again. No later branch matches okCommand,
            // so the missing return changes nothing.
            items = null;
            openFavorite(item.getHint(), false);
        }

        if(c == updateCommand) {
            openFavorite(item.getHint(), true);
            return;
        }

        if(c == deleteCommand) {
            pendingKey = item.getHint();
            // The hint is the store key, so splitting it yields the origin and destination names
            // for the question. ConfirmScreen calls back onConfirm with code 1.
            String[] fields = Codec.split(item.getHint());
            Talnolor.showScreen(new ConfirmScreen(this,LocalizedText.getText("RL_ASK_DELETE1")+fields[0]+" -> "+fields[1]+LocalizedText.getText("RL_ASK_DELETE2"),1));
            return;
        }

        if(c == markFavCommand) {
            String key = item.getHint();
            RecordCache cache = RecordCache.getStore("favoritenlist1");
            String[] fields;
            // Values with six or fewer fields are padded with empty fields to seven, with an
            // unfixed flag. For example, a six-field value gets "0" as its seventh field before
            // being toggled.
            if ((fields = Codec.split(cache.getString(key))).length<=6) {
                String[] newFields = new String[7];
                for (int i=0;i<newFields.length;i++) {
                    newFields[i]="";
                }
                for (int i=0;i<fields.length;i++) {
                    newFields[i]=fields[i];
                }
                newFields[6]="0";
                fields = newFields;
            }
            if (fields[6].equals("1")) {
                item.setRightElement(new Icon("buttons", "FAV_OFF"));
                fields[6] = "0";
                // The fixfav count raises the capacity limit used in addFavorite, so pinned
                // entries do not crowd out unpinned ones.
                setFixFav(getFixFav()-1);
            } else {
                item.setRightElement(new Icon("buttons", "FAV"));
                fields[6] = "1";
                setFixFav(getFixFav()+1);
            }
            cache.putString(key, Codec.join(fields));
            repaint();
        }
    }

	/**
	 * Reads every key from the store and builds the rows in the current sort order and view mode,
	 * then stores them in items and clears busy. Runs on the worker thread started by showNotify
	 * or onConfirm.
	 */
	private void buildList() {
		Vector items = new Vector();
        Vector alter = new Vector();
        hasSync=false;
		RecordCache cache = RecordCache.getStore("favoritenlist1");
        // Kind entries are kept apart whenever grouping or a view filter applies. In order 0 with
        // view 0 they go straight into the main list.
        boolean temp = ((sortOrder==2 || sortOrder==1 ||  viewMode!=0));
        String key;
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            // A value without a remark field counts as corrupt and is removed from the store.
            if(getField(key, 1) == null) { // corrupt element
                removeFavorite(key);
                continue;
            }
            if (temp && isReverse(key)) {
                addEntry(alter,key);
                continue;
            }
            addEntry(items,key);
        }
        if (viewMode == 2) {
            items = alter;
        }
        // In view 0 the kind entries are merged back. In order 2 they are appended after the
        // sorted rows; in order 1 they go under the matching origin group.
        if (viewMode == 0) {
            TextCell temp2;
            for (int i=0;i<alter.size();i++) {
                temp2=(TextCell)alter.elementAt(i);
                if (sortOrder==2) {
                    items.addElement(temp2);
                } else if (sortOrder==1) {
                    // Searches backwards for the last row with the same origin label and inserts
                    // the entry just after it. Header rows from the separate list (hint null) are
                    // dropped when the group already exists.
                    int ht = items.size()-1;
                    while (ht>=0) {
                        TextCell temp3 = (TextCell) items.elementAt(ht);
                        if (!temp2.getLabel().equals(temp3.getLabel())) {
                            ht--;
                            continue;
                        }
                        if (!(temp2.getHint()==null || (temp2.getHint()!= null && temp2.getHint().equals("no select")))) {
                            items.insertElementAt(temp2, ht+1);
                        }
                        break;
                    }
                    // No group with this label exists yet, so the row is placed by the normal
                    // sorted insertion.
                    if (ht<0)insertSorted(items, temp2);
                }
            }

        }
        // The sync button gets a null label so the filter keeps it in front.
        if (hasSync) {
            syncItem.setStyle(LayoutStyles.nextKey);
            syncItem.setLabel(null);
            items.insertElementAt(syncItem,0);
        }
        //Separator
        TextCell temp4 = new TextCell("");
        // Separator and legend rows carry the hint "no select", which insertSorted treats like a
        // missing hint.
        temp4.setHint("no select");
        temp4.setStyle(LayoutStyles.separatorKey);
        items.addElement(temp4);
        //Card
        temp4 = new TextCell(new Icon("buttons", "CARD"), LocalizedText.getText("FAV_DESCR_CARD"));
        temp4.setMarked(true);
        temp4.setHint("no select");
        temp4.setTopLineColor(0xff0000);
        temp4.setLabel(null);
        items.addElement(temp4);
        //sync
        temp4 = new TextCell(new Icon("buttons", "SYNC"), LocalizedText.getText("FAV_DESCR_SYNC"));
        temp4.setMarked(true);
        temp4.setHint("no select");
        temp4.setLabel(null);
        items.addElement(temp4);

		this.items = new TextCell[items.size()];
		items.copyInto(this.items);
		// Only order 0 hands the rows to the display here. For the other orders the input text is
		// reset, and the filter branch of commandAction calls setItems.
		if (sortOrder == 0) {
            setItems(this.items);
		} else {
            setText("");
        }
		setContentItem(new TextCell(LocalizedText.getText("LIST_INIT")));

		busy = false;
		repaint();
	}

    /**
     * Adds one store entry to the vector in sorted position, first creating its group header row
     * when the order is 1 or 2. Also sets hasSync when the entry has a pending sync request.
     */
    private void addEntry(Vector items, String key) {
        String[] fields = Codec.split(key);
        String mark;
        // The group label is the origin for order 1 and the destination otherwise; order 0 never
        // uses it.
        if (sortOrder==1) {
            mark = fields[0];
        } else {
            mark = fields[1];
        }
        TextCell temp;
        if (sortOrder==1 || sortOrder==2) {
            int ht = 0;
            // Linear search for an existing header; a new header gets only a label and no hint, so
            // commandAction and insertSorted can tell it from an entry.
            while (ht<items.size()) {
                temp = (TextCell) items.elementAt(ht);
                if (temp.getLabel().equals(mark)) {
                    break;
                }
                ht++;
            }
            if(ht == items.size()) { // entry not yet present
                temp=new TextCell(mark);
                temp.setLabel(mark);
                insertSorted(items, temp);
            }
        }
        if (sortOrder==1) {
            // Kind entries show the destination without the arrow.
            String strTemp= (!isReverse(key)) ? " -> "+fields[1] : " "+fields[1];
            temp = new TextCell(strTemp);
            temp.setLineStyles(new String[] { " L", " R" });
            temp.setLabel(mark);
        } else if (sortOrder==2){
            temp = new TextCell(" <- "+fields[0]);
            temp.setLineStyles(new String[] { " L", " R" });
            temp.setLabel(mark);
        } else {
            // create element
            String[] lines = new String[] { fields[0], "" };
            // Order 0 rows show the origin on the first line and the destination as a note. These
            // rows get no label, which is why filtering is restricted to the grouped orders.
            String[] styles = new String[] { "BL", "BR" };
            temp = new TextCell(null, lines, styles);
            temp.setNote((!isReverse(key)) ? " -> "+fields[1] : ""+fields[1]);
        }
        if(RelationListScreen.isRelationValid(parseFavorite(key), null)) { // relation valid
            temp.setLeftElement(new Icon("buttons","CARD"));
        } else { //relation invalid
            temp.setLeftElement(new Icon("buttons","UNKNOWN"));
        }
        // A pending sync icon replaces the validity icon set just above.
        if (SyncScreen.hasRequest(fields[0],fields[1])) {
            temp.setLeftElement(new Icon("buttons","SYNC"));
            hasSync=true;
        }
        temp.setHint(key);
        insertSorted(items, temp);
    }

    /**
     * Binary search for the first row that should follow newItem, assuming the vector is already
     * ordered by the same rule. Ties insert after the equal rows, because res is false when both
     * compare equal.
     */
    private void insertSorted(Vector items, TextCell newItem) {
            // do a binary search for the position where to insert
            int i1 = 0, i2 = items.size();
            while(i1 != i2) {
                int middle = (i1+i2)/2;
                TextCell cur = (TextCell)items.elementAt(middle);
                boolean res;

                // Grouped orders compare labels first, then the other station name from the hint
                // (destination in order 1, origin in order 2). Headers and "no select" rows use an
                // empty second name.
                if (sortOrder==1 || sortOrder==2) {
                    String hint = cur.getHint();
                    String s1="",s2="";
                    if (!(hint==null || (hint!=null && hint.equals("no select")) )) {
                        String[] search = Codec.split(hint);
                        if (sortOrder==1) {
                            s1=search[1];
                        } else {
                            s1=search[0];
                        }
                    }
                    hint = newItem.getHint();
                    if (!(hint==null || (hint!=null && hint.equals("no select")) )) {
                        String[] search = Codec.split(hint);
                        if (sortOrder==1) {
                            s2=search[1];
                        } else {
                            s2=search[0];
                        }
                    }
                    if (StationChooser.compareNames(cur.getLabel(),newItem.getLabel())>0) {
                        res=true;
                    } else if (cur.getLabel().equals(newItem.getLabel())) {
                        if (StationChooser.compareNames(s1,s2)>0) {
                            res=true;
                        } else {
                            res=false;
                        }
                    } else {
                        res=false;
                    }
                } else {
                    // Order 0 puts fixed entries before unfixed ones. Within each class, newer
                    // timestamps come first; for example, cur at 100 and new at 200 gives res
                    // true, so new goes before cur.
                    String curFixed = getField(cur.getHint(), 6);
                    String newFixed = getField(newItem.getHint(), 6);
                    boolean curUnfixed = curFixed == null || curFixed.equals("0");
                    boolean newUnfixed = newFixed == null || newFixed.equals("0");
                    if(!curUnfixed && newUnfixed)
                        res = false;
                    else if(curUnfixed && !newUnfixed)
                        res = true;
                    else
                        res = Long.parseLong(getField(cur.getHint(),0)) <
                                Long.parseLong(getField(newItem.getHint(),0));
                }
                if(res) {
                    i2 = middle;
                }else {
                    i1 = middle+1;
                }
            }
            items.insertElementAt(newItem, i1);

    }

	// --------------- cache operations ------------------------------------------

	/* public static methods for adding and removing favorites */

	// add a favorite
	public static void addFavorite(JourneyKey rs) {
		// Saves a request as a favorite under its origin/destination key. It refreshes only the
		// timestamp of a fixed entry, and otherwise replaces the entry after trimming the store.
		RecordCache cache = RecordCache.getStore("favoritenlist1");
		// Seeds the oldest-timestamp setting with the current time when the first entry is stored.
		if(cache.size() == 0) // empty
			setOldestFav((new TimeValue()).toDate().getTime());

		// if we already have this entry, refresh it when fixed, otherwise remove it first
		String key = makeKey(rs.origin, rs.destination);
		// A fixed entry keeps all its fields and only gets a new timestamp. An unfixed one is
		// removed and rebuilt below.
		if (cache.containsKey(key)) {
			String s = getField(key, 6);
			if (s!=null &&  s.equals("1")) {
				key = makeKey(rs.origin, rs.destination);
				if (key!=null) {
					cache = RecordCache.getStore("favoritenlist1");
					String[] fields = Codec.split(cache.getString(key));
					fields[0] = String.valueOf((new TimeValue()).toDate().getTime());
					cache.putString(key, Codec.join(fields));
				}
				return;
			} else {
				removeFavorite(key);
			}
		}

		try {
            //überprüfen, ob Platz im Cache ausreichend
			while (Integer.parseInt((String)Talnolor.config.get("MAX_FAV"))+getFixFav() <= cache.size()) {
				RecordCache favorites = RecordCache.getStore("favoritenlist1");
				RecordCache newCache = RecordCache.getStore("relsettings");
				// Each pass removes unfixed entries no newer than the stored oldest timestamp. It
				// then stores the smallest timestamp seen among the remaining unfixed ones, so the
				// next pass removes that generation.
				long oldest = (newCache.getString("oldestFav")!=null)? Long.parseLong(newCache.getString("oldestFav"))	:0;
				long oldest2 = (new TimeValue()).toDate().getTime();
				if(!favorites.isEmpty()) {
					// the cache is full - delete oldest
					Enumeration keys = favorites.keys();
					while(keys.hasMoreElements()) {
						String candidate = (String)keys.nextElement();
						String s = getField(candidate, 6);
						if (s!=null && s.equals("1")) continue;
						long age = Long.parseLong(getField(candidate, 0));

						if (oldest >= age) {
							removeFavorite(candidate);
						} else {
							if (oldest2>age){
								oldest2=age;
							}
						}
					}
				}
				setOldestFav(oldest2);
			}
		} catch(Exception e) { }

		// Field layout read back by parseFavorite and getField; intermediates are stored as
		// "info#name" pairs joined with "&".
		String[] fields = new String[7];
		fields[0] = String.valueOf((new TimeValue()).toDate().getTime()); // date
		fields[1] = rs.remark; // remark
		if (rs.intermediates != null && rs.intermediates.length != 0) {
			String[] parts = new String[rs.intermediates.length];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = Codec.join(new String[] { rs.intermediates[i].getInfo(), rs.intermediates[i].getName() },
						"#");
			}
			fields[2] = Codec.join(parts, "&");
		} else {
			fields[2] = "";
		}
		fields[3] = rs.label != null ? rs.label : ""; // label
		fields[4] = rs.via != null ? rs.via.getName() : ""; // vianame;
        fields[5] = (rs.kind == 1) ? "1" : "";
        fields[6] = "0";
		cache.putString(key, Codec.join(fields));
	}

	/**
	 * Number of fixed favorites, kept in "relsettings"; 0 when never stored.
	 */
	private static int getFixFav() {
		RecordCache cache = RecordCache.getStore("relsettings");
        if (cache.getString("fixfav") != null) {
            return Integer.parseInt(cache.getString("fixfav"));
        }
        return 0;
    }

    private static void setFixFav(int p) {
        RecordCache cache = RecordCache.getStore("relsettings");
        cache.putString("fixfav",String.valueOf(p));

    }

    private static void setSortOrder(int s) {
        RecordCache cache = RecordCache.getStore("relsettings");
        cache.putString("sortorder",String.valueOf(s));
    }

	private static void setOldestFav(long date) {
		RecordCache cache = RecordCache.getStore("relsettings");
		cache.putString("oldestFav", String.valueOf(date));

	}

	// delete a favorite
	private static void removeFavorite(String key) {
		// Reads the fixed flag before removal, since getField reads the value from the store.
		RecordCache cache = RecordCache.getStore("favoritenlist1");
		// A fixed favorite takes its share of the size limit (fixfav) along.
		if ("1".equals(getField(key, 6))) setFixFav(getFixFav()-1);
		cache.remove(key);
	}

	/**
	 * Removes everything from the cache that matches the given location item.
	 *
     * @param item location whose favorites are removed
     */
    public static void removeFavoritesOf(LocationItem item) {
        // Deletes every favorite whose origin or destination name equals the item's name.
        RecordCache cache = RecordCache.getStore("favoritenlist1");
        if (cache.isEmpty()) return;

        String key;
        Enumeration keys = cache.keys();
        while(keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            String[] fields=Codec.split(key);
            if ((fields[0]!=null && fields[0].equals(item.getName())) || (fields[1]!=null && fields[1].equals(item.getName()))) {
                removeFavorite(key);
            }
        }
    }

	/* private helper methods for cache operations */

    /**
     * Build a JourneyKey-Object from a cache String
     *
     * @param key cache key of the favorite
     * @return JourneyKey
     */
    private static JourneyKey parseFavorite(String key) {
        // Turns a stored entry back into a JourneyKey. An empty kind field gives an
        // origin/destination request with via and remark. Otherwise the destination key part is
        // passed as a string, along with label, intermediates and remark.
        JourneyKey result;
        String[] parts = Codec.split(key);
        if(getField(key, 5).length() == 0) {
            result = new JourneyKey(new LocationItem(parts[0]), new LocationItem(parts[1]), null);
            if(getField(key, 4).length() != 0)
                result.via = new LocationItem(getField(key, 4));
            result.setRemark(getField(key, 1));
        } else {
            result = new JourneyKey(new LocationItem(parts[0]), parts[1], null);
            result.setLabel(getField(key, 3));
            String intermediateStr = getField(key, 2);
            if (!(intermediateStr == null || intermediateStr.length() == 0) ) {
            	String[] intermediateParts = Codec.split(intermediateStr, "&");
            	if (intermediateParts.length != 0) {
            		LocationItem[] i = new LocationItem[intermediateParts.length];
                    for (int hy=0;hy<intermediateParts.length;hy++) {
                        // Each intermediate is "info#name"; the name is optional, so a part
                        // without '#' sets only the info.
                        String[] sub = Codec.split(intermediateParts[hy], "#");
                        i[hy] = new LocationItem();
                        i[hy].setInfo(sub[0]);
                        if (sub.length==2) {
                            i[hy].setName(sub[1]);
                        }
                    }
                    result.setIntermediates(i);
            	}
            }
            result.setRemark(getField(key, 1));
        }

        return result;
    }

	private void openFavorite(String key, boolean update) {
		// Station names are looked up again in StationChooser. A name not found keeps the stored
		// item and marks it selected.
		JourneyKey rs = parseFavorite(key);

		// do as if we searched ourselves
		LocationItem found = StationChooser.findStation(rs.origin.getName());
		if (found==null) {
			rs.origin.setSelected(true);
		} else {
			rs.origin = found;
		}
		// Kind 0 also resolves destination and via and is loaded into startScreen; other kinds go
		// to departureScreen.
		if (rs.kind==0) {
			LocationItem foundDestination = StationChooser.findStation(rs.destination.getName());
			if (foundDestination==null) {
				rs.destination.setSelected(true);
			} else {
				rs.destination = foundDestination;
			}
			if (rs.via!=null) {
				LocationItem foundVia = StationChooser.findStation(rs.via.getName());
				if (foundVia==null) {
					rs.via.setSelected(true);
				} else {
					rs.via = foundVia;
				}
			}
			// kind 0 requests go to startScreen, all others to departureScreen.
			if (Talnolor.startScreen!=null) {
                Talnolor.startScreen.applyRequest(rs);
			}
		} else {
			if (Talnolor.departureScreen!=null) {
				Talnolor.departureScreen.loadRequest(rs);
			}
		}

		if(update) { // delete and search
			// Refresh deletes cached relations for this pair and starts a new search reporting
			// back to this screen; otherwise the request opens with parent as the return screen.
			RelationListScreen.deleteMatching(rs.origin, rs.destination, null);
			new TripSearchTask(rs, this, 10);
		} else {
			Talnolor.openRequest(rs, parent);
		}
	}

	/**
	 * Returns field i of the stored value for key, or null when the value splits to null or has
	 * fewer than i+1 fields.
	 */
	private static String getField(String key, int i) {
		RecordCache cache = RecordCache.getStore("favoritenlist1");
		String[] fields;
		if((fields = Codec.split(cache.getString(key))) == null || i >= fields.length)
			return null;
		return fields[i];
	}

	private static String makeKey(LocationItem source, LocationItem target) {
		return Codec.join(new String[] { source.getName(), target.getName() });
	}

    private static boolean isReverse(String key){
        // True when the kind field is non-empty.
        return !(getField(key, 5).length() == 0);
    }

	// --------------- confirmation ----------------------------------------------

	public final void onConfirm(boolean ok, int which) {
		// Cancel only returns to this screen. Code 1 (delete one) and code 2 (delete all) clear
		// the display and rebuild on a new thread, and other codes do nothing.
		if(!ok) {
			Talnolor.showScreen(this);
			return;
		}

		switch(which) {
			case 1:
            case 2:
                task=which;
				busy = true;
				String text = LocalizedText.getText("AW_MOMENT");
				setContentItem(new TextCell(text));
				setItems(null);
				repaint();
				Talnolor.showScreen(this);
				(new Thread(this)).start(); // update asynchronously
		}
	}

	// --------------- wait thread ------------------------------------------------

	public final void run() {
        // Runs on a worker thread. Every task except 4 shows this screen again at the end.
        switch (task) {
            case 4:
                pendingKey=null;
                return;
            case 1:
                // delete entry and update relations list
                if (pendingKey!=null) {
                    // also delete any relations that will be thus unnecessary
                    JourneyKey rs = parseFavorite(pendingKey);
                    // Relations cached for the deleted pair are removed together with the
                    // favorite.
                    RelationListScreen.deleteMatching(rs.origin, rs.destination, null);

                    removeFavorite(pendingKey);
                    pendingKey = null;
                    buildList();
                }
                break;
            case 2:
                // Removing through removeFavorite also lowers the fixed count for each pinned
                // entry.
                RecordCache cache = RecordCache.getStore("favoritenlist1");
                String key;
                if (!cache.isEmpty()) {
                    Enumeration keys = cache.keys();
                    while(keys.hasMoreElements()) {
                        key = (String) keys.nextElement();
                        removeFavorite(key);
                    }
                }
                buildList();
                break;
            case 3:
                buildList();
                break;
        }
        Talnolor.showScreen(this);
    }

}
