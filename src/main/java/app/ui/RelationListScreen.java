/*
 * Keeps a saved list of timetable relations and shows it on a screen that can be ordered by last
 * use, by start station or by destination station. Each saved relation has three parts: a record
 * store "R<n>" holding its plan data, an entry in the "relationlist" cache, and optional marker
 * numbers in "relationtypes". The entry's key joins origin, destination, first day and last day;
 * its value joins record name, description, last-use time and journey key. The static methods
 * save, look up, refresh and delete these entries, and every change keeps the static
 * origin–destination index in step. Slow work runs on a background thread chosen through runMode,
 * which must be set before each thread starts.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RelationListScreen extends MultiTapTextScreen implements SettingsListener, Runnable, CommandListener
{
	/**
	 * Entries built by loadList; null until the first load, which is how showNotify knows to start
	 * loading just once.
	 */
	private TextCell[] items = null;
	/**
	 * True while a background task rebuilds the list; item commands are ignored while it is set,
	 * so they never read a half-built list.
	 */
	private boolean loading = true;
	/**
	 * Relation key passed from the command handler to the background thread for delete (mode 1)
	 * and info (mode 5); cleared after use.
	 */
	private String selectedKey = null;
	private Displayable previousScreen = null;
	/**
	 * 0 orders by last use, newest first; 1 groups by start station; 2 groups by destination
	 * station. Read from "relsettings" in the constructor.
	 */
	private int sortOrder;
	
	private Command assumeCommand	= new Command(LocalizedText.getText("CMD_ASSUME"), Command.SCREEN, 2);
	private Command infoCommand		= new Command(LocalizedText.getText("CMD_INFO"), Command.SCREEN, 3);
	private Command timeCommand		= new Command(LocalizedText.getText("CMD_TIME"), Command.SCREEN, 4);
	private Command startCommand	= new Command(LocalizedText.getText("CMD_START"), Command.SCREEN, 5);
	private Command destCommand		= new Command(LocalizedText.getText("CMD_DEST"), Command.SCREEN, 6);
	private Command updateCommand	= new Command(LocalizedText.getText("CMD_CR_UPDATE"), Command.SCREEN, 7);
	private Command updateAllCommand= new Command(LocalizedText.getText("CMD_CR_UPDATEALL"), Command.SCREEN, 7);
	private Command deleteCommand	= new Command(LocalizedText.getText("CMD_DELETE"), Command.SCREEN, 8);
	private Command deleteOutOfDateCommand = new Command(LocalizedText.getText("CMD_DELETEOUTOFDATE"), Command.SCREEN, 9);
	private Command deleteAllCommand = new Command(LocalizedText.getText("CMD_DELETEALL"), Command.SCREEN, 10);
	/**
	 * Task number read by run(); its comment lists the values.
	 */
	private int runMode;
	/**
	 * The update-all choice list while it is shown; commandAction compares the displayable with it
	 * to tell its commands apart from this screen's.
	 */
	private List selectList;

	/**
	 * Maps the joined origin and destination names to a Vector of all list keys for that pair; two
	 * day ranges for one route give two keys under one entry. Null means the next lookup rebuilds
	 * it.
	 */
	private static Hashtable relationIndex = null;
	
	/**
	 * Reads the saved sort order, registers every command and shows a wait message; the list
	 * itself is filled later by the thread started in showNotify.
	 */
	public RelationListScreen(Displayable prev)
	{
		previousScreen = prev;
		RecordCache settings = RecordCache.getStore("relsettings");
		// A missing setting gives the time order; a non-numeric value would throw
		// NumberFormatException here.
		if (settings.getString("sortorder") != null)
		{
			sortOrder = Integer.parseInt(settings.getString("sortorder"));
		}
		else
		{
			sortOrder = 0;
		}
		addCommand(backCommand);
		addCommand(ListScreen.okCommand);
		addCommand(assumeCommand);
		addCommand(timeCommand);
		addCommand(startCommand);
		addCommand(destCommand);
		addCommand(updateCommand);
		addCommand(updateAllCommand);
		addCommand(deleteCommand);
		addCommand(deleteOutOfDateCommand);
		addCommand(deleteAllCommand);
		addCommand(infoCommand);
		setCommandListener(this);
		setContentItem(new TextCell(LocalizedText.getText("AW_MOMENT")));
		// Grouped views are navigated by typing a station filter, so the input help is turned on
		// for them.
		if (sortOrder != 0)
		{
			helpVisible = true;
		}
		TextCell title = new TextCell(new Icon(Talnolor.logoImage), LocalizedText.getText("RL_REL"));
		title.setMarked(true);
		title.setLineStyles(new String[] { "B" });
		setHeaderItem(title);
	}
	
	/**
	 * On first display loads the list on a background thread; later displays reuse the loaded
	 * items.
	 */
	public final void showNotify()
	{
		super.showNotify();
		if (items == null)
		{
			runMode = 4;
			new Thread(this).start();
		}
	}
	
	/**
	 * Handles both this screen's commands and those of the update-all choice list. Each handled
	 * command returns, so the item commands further down only run with a selected entry.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if (d == selectList)
		{
			if (c == backCommand)
			{
				Display.getDisplay(Talnolor.app).setCurrent(this);
				selectList = null;
			}
			else if (c == List.SELECT_COMMAND)
			{
				// The first option (RL_UPDALL_NEXT) becomes run mode 7, the second mode 6; a wait
				// form stays current until the search task takes over.
				if (0 == selectList.getSelectedIndex())
				{
					runMode = 7;
				}
				else
				{
					runMode = 6;
				}
				Form f = new Form(LocalizedText.getText("RL_REL"));
				f.append(LocalizedText.getText("AW_MOMENT"));
				Display.getDisplay(Talnolor.app).setCurrent(f);
				new Thread(this).start();
				selectList = null;
			}
			return;
		}
		if(c == backCommand)
		{
			// In grouped views, Back with typed text passes the key code Integer.MAX_VALUE to the
			// key handlers instead of leaving; with no text, or in the time view, it returns to
			// the previous screen.
			if (getInputText().length() > 0 && sortOrder != 0)
			{
				keyPressed(Integer.MAX_VALUE);
				keyReleased(Integer.MAX_VALUE);
			}
			else
			{
				Display.getDisplay(Talnolor.app).setCurrent(previousScreen);
			}
			return;
		}
		// Confirm applies the typed text as a filter only in the grouped views.
		if (c == MultiTapTextScreen.confirmCommand && sortOrder != 0)
		{
			filterList(getInputText());
			return;
		}
		else if (c == deleteOutOfDateCommand)
		{
			Display.getDisplay(Talnolor.app).setCurrent(new ConfirmScreen(this, LocalizedText.getText("RL_ASK_DELETEOUTOFDATE"), 3));
			return;
		}
		else if (c == deleteAllCommand)
		{
			Display.getDisplay(Talnolor.app).setCurrent(new ConfirmScreen(this, LocalizedText.getText("RL_ASK_DELETEALL"), 2));
			return;
		}
		else if (c == timeCommand)
		{
			// Each sort command stores the new order and replaces this screen with a fresh one,
			// whose constructor reads the order back and reloads.
			setSortOrder(0);
			Display.getDisplay(Talnolor.app).setCurrent(new RelationListScreen(previousScreen));
			return;
		}
		else if (c == startCommand)
		{
			setSortOrder(1);
			Display.getDisplay(Talnolor.app).setCurrent(new RelationListScreen(previousScreen));
			return;
		}
		else if (c == destCommand)
		{
			setSortOrder(2);
			Display.getDisplay(Talnolor.app).setCurrent(new RelationListScreen(previousScreen));
			return;
		}
		else if (c == ListScreen.selectCommand
			|| c == MultiTapTextScreen.changeCommand
			|| c == confirmCommand
			|| loading)
		{
			// Commands handled by the parent end here, as does any item command while loading is
			// true.
			return;
		}
		// An empty list leads to an error screen whose link opens a new connection request form.
		TextCell selItem = getSelectedItem();
		if (selItem == null)
		{
			Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("RL_NOREL"), new ConnectionRequestForm()));
			return;
		}
		// Station header rows in grouped views carry no hint, so the entry below the header is
		// used instead.
		if (selItem.getHint() == null)
		{
			selItem = getItem(getSelectedIndex() + 1);
		}
		if (c == assumeCommand || c == ListScreen.okCommand)
		{
			if (c == assumeCommand)
			{
				// Assume on a marked relation (placeholder destination) opens the result list for
				// the origin station instead of a request form.
				if (isMarked(selItem.getHint(), 1)) // 1 = Zieltyp
				{
					String[] rdata = Codec.split(selItem.getHint());
					
					LocationItem ort = StationChooser.findStation(rdata[0]);
					Display.getDisplay(Talnolor.app).setCurrent(new ResultListScreen(ort, new MainMenuScreen()));
					return;
				}
				else
				{
					// Otherwise a new request form replaces the previous screen, so the code below
					// fills that form rather than opening a request.
					previousScreen = new ConnectionRequestForm();
				}
			}
			String key = selItem.getHint();
			String[] rdata = Codec.split(key);
			LocationItem origin = StationChooser.findStation(rdata[0]);
			LocationItem dest = StationChooser.findStation(rdata[1]);
			
			// marked relation: use a placeholder destination of type 99
			if (isMarked(key, 1 /*= to */))
			{
				dest = new LocationItem(rdata[1], "-1");
				dest.setType(99);
			}
			
			ConnectionRequestForm form = null;
			try
			{
				// A previous screen that is not a ConnectionRequestForm makes the cast throw and
				// leaves form null; a null previous screen also leaves it null.
				form = (ConnectionRequestForm)previousScreen;
			}
			catch (ClassCastException ex)
			{
				// ignore
			}
			if (form == null)
			{
				// Without a form the journey is opened directly, with selection turned off.
				JourneyKey journey = new JourneyKey(origin, dest, null);
				journey.selectable = false;
				Talnolor.openRequest(journey, this);
			}
			else
			{
				// Sides 1 and 2 set the start and the destination of the form.
				form.onDirectionChosen(origin, 1);
				form.onDirectionChosen(dest, 2);
				Display.getDisplay(Talnolor.app).setCurrent(form);
			}
		}
		else if (c == updateCommand)
		{
			searchConnection(selItem.getHint(), this);
		}
		else if (c == updateAllCommand)
		{
			// Asks which update-all variant to run; the answer is handled at the top of this
			// method.
			selectList = new List(LocalizedText.getText("CMD_CR_UPDATEALL"), List.IMPLICIT);
			selectList.addCommand(backCommand);
			selectList.append(LocalizedText.getText("RL_UPDALL_NEXT"), null);
			selectList.append(LocalizedText.getText("RL_UPDALL_CURRENT"), null);
			selectList.setCommandListener(this);
			selectList.setSelectedIndex(0, true);
			Display.getDisplay(Talnolor.app).setCurrent(selectList);
		}
		else if (c == deleteCommand)
		{
			// The key is kept for run mode 1, which starts only after the ConfirmScreen answers
			// with action 1.
			selectedKey = selItem.getHint();
			String[] rdata = Codec.split(selItem.getHint());
			Display.getDisplay(Talnolor.app).setCurrent(new ConfirmScreen(this, LocalizedText.getText("RL_ASK_DELETE1") + rdata[0] + " -> " + rdata[1] + LocalizedText.getText("RL_ASK_DELETE2"), 1));
		}
		else if (c == infoCommand)
		{
			
			// Info reads the plan record, so it runs on a thread behind a wait form; showInfo then
			// replaces the form.
			runMode = 5;
			selectedKey = selItem.getHint();
			Form f = new Form(LocalizedText.getText("RL_REL"));
			f.append(LocalizedText.getText("AW_MOMENT"));
			Display.getDisplay(Talnolor.app).setCurrent(f);
			new Thread(this).start();
		}
	}
	
	/**
	 * Builds the entry array for the current sort order from all stored keys. In grouped views
	 * each station gets a header row followed by its entries; marked relations are gathered apart
	 * and merged afterwards.
	 */
	private void loadList()
	{
		RecordCache store = RecordCache.getStore("relationlist");
		Vector v = new Vector();
		Vector markedStationList = new Vector();
		
		// Marked relations are set aside only in the grouped views.
		boolean setMarkedAside = sortOrder == 2 || sortOrder == 1;
		Enumeration e = store.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			if (setMarkedAside && isMarked(key, 1 /*dest*/))
			{
				addRelation(markedStationList, key);
			}
			else
			{
				addRelation(v, key);
			}
		}
		
		// In order 2 the marked entries, along with their own headers, are appended after all
		// others. In order 1 each one goes right after the last row with the same station label,
		// scanning from the end; if no row has that label, it is inserted sorted.
		for (int i = 0;i < markedStationList.size();i++)
		{
			TextCell item = (TextCell) markedStationList.elementAt(i);
			if(sortOrder == 2)
			{
				v.addElement(item);
			}
			else if(sortOrder == 1)
			{
				int j;
				for (j = v.size() - 1;j >= 0;j--)
				{
					TextCell tmpItem = (TextCell) v.elementAt(j);
					if(item.getLabel().equals(tmpItem.getLabel()))
					{
						// Rows whose hint is null or "no select", such as a header for a station
						// already present, are not inserted, but the loop still stops at the first
						// label match.
						if(item.getHint() != null && (item.getHint() == null || !item.getHint().equals("no select")))
						{
							v.insertElementAt(item, j + 1);
						}
						break;
					}
				}
				// j below zero means v has no row for this station yet.
				if(j < 0)
				{
					insertSorted(v, item);
				}
			}
		}
		items = new TextCell[v.size()];
		v.copyInto(items);
		// Only the time view shows the entries at once; grouped views show them through filterList
		// when a filter is confirmed.
		if (sortOrder == 0)
		{
			setItems(items);
		}
		else
		{
			setText("");
		}
		setContentItem(new TextCell(LocalizedText.getText("LIST_INIT")));
		// loading is cleared only after items is set, which re-enables item commands.
		loading = false;
		repaint();
	}
	
	/**
	 * Adds one row for key to v in sorted position, first creating a header row for the grouping
	 * station if v has none. The label holds the grouping station, which filterList and
	 * insertSorted rely on.
	 */
	private void addRelation(Vector v, String key)
	{
		TextCell c, header;
		String[] rdata = Codec.split(key);
		// Order 1 groups by start (key field 0); any other order uses the destination (field 1),
		// which only matters for order 2.
		String stationName = sortOrder == 1 ? rdata[0] : rdata[1];
		int elementIndex;
		
		// when sorted by start or destination, add a header for the station
		if (sortOrder == 1 || sortOrder == 2)
		{
			for (elementIndex = 0; elementIndex < v.size();elementIndex++)
			{
				header = (TextCell) v.elementAt(elementIndex);
				if (header.getLabel().equals(stationName))
				{
					break;
				}
			}
			if (elementIndex == v.size())
			{
				header = new TextCell(stationName);
				header.setLabel(stationName);
				insertSorted(v, header);
			}
		}
		if (sortOrder == 1)
		{
			// A relation from A to B with description "Mon-Fri" gives " -> B | Mon-Fri" under
			// header A; a marked relation shows a blank instead of the arrow.
			String text = (isMarked(key, 1) ? " " : " -> ") + rdata[1] + " | " + getEntryField(key, 1);
			c = new TextCell(text);
			c.setLineStyles(new String[] { "  " });
			c.setLabel(stationName);
		}
		else if (sortOrder == 2)
		{
			// The destination view lists the start station instead: " <- A | Mon-Fri" under header
			// B.
			String text = " <- " + rdata[0] + " | " + getEntryField(key, 1);
			c = new TextCell(text);
			c.setLineStyles(new String[] { "  " });
			c.setLabel(stationName);
		}
		else
		{
			// Time view: the start name is the text, the destination and description form the
			// note, and no label is set.
			c = new TextCell(rdata[0]);
			c.setNote((isMarked(key, 1) ? "" : " -> ") + rdata[1] + " | " + getEntryField(key, 1));
		}
		// The hint holds the full list key; commands and deletes find the relation again through
		// it.
		c.setHint(key);
		insertSorted(v, c);
	}
	
	/**
	 * Binary insertion that keeps v ordered. The time view orders by last-use timestamp, newest
	 * first; grouped views order by station label, then by the relation's other station. An item
	 * equal to existing ones goes after them.
	 */
	private void insertSorted(Vector v, TextCell item)
	{
		int imin = 0;
		int imax = v.size();
		boolean insMin;
		
		while (imin != imax)
		{
			int i = (imin + imax) / 2;
			TextCell cur = (TextCell) v.elementAt(i);
			
			if (sortOrder == 1 || sortOrder == 2)
			{
				String currKey = cur.getHint();
				String curStart = cur.getLabel();
				String[] rdata;
				String curDest = "";
				if (currKey != null && !currKey.equals("no select"))
				{
					rdata = Codec.split(currKey);
					if (sortOrder == 1)
					{
						curDest = rdata[1];
					}
					else
					{
						curDest = rdata[0];
					}
				}
				String nextKey = item.getHint();
				String nextStart = item.getLabel();
				String nextDest = "";
				if (nextKey != null && !nextKey.equals("no select"))
				{
					rdata = Codec.split(nextKey);
					if (sortOrder == 1)
					{
						nextDest = rdata[1];
					}
					else
					{
						nextDest = rdata[0];
					}
				}
				// insMin means the item belongs before cur. Header rows have no hint, so their
				// second name is the empty string in this comparison.
				insMin = StationChooser.compareNames(curStart, nextStart) > 0
					|| (curStart.equals(nextStart)
						&& StationChooser.compareNames(curDest, nextDest) > 0);
			}
			else
			{
				// The item goes before cur when cur is older. Trace with v = [500, 300] and new
				// 400: i=1, 300 < 400, so imax=1; i=0, 500 < 400 is false, so imin=1; inserted at
				// 1, giving [500, 400, 300].
				insMin = Long.parseLong(getEntryField(cur.getHint(), 2)) < Long.parseLong(getEntryField(item.getHint(), 2));
			}
			if (insMin)
			{
				imax = i;
			}
			else
			{
				imin = i + 1;
			}
		}
		// imin equals imax here: the first position whose element the item must precede.
		v.insertElementAt(item, imin);
	}
	
	/**
	 * Stores plan data as a relation from origin to dest, replacing one with the same stations and
	 * day range. Throws when the record store can't be created or written; the list entry is
	 * written only after the data is stored.
	 */
	public static void saveRelation(LocationItem origin, LocationItem dest, byte[] data) throws Exception
	{
		RecordCache store = RecordCache.getStore("relationlist");
		ResourceReader reader = new ResourceReader(data);
		// Offsets 40 and 42 of the plan data hold the first and last valid day numbers, which
		// become part of the key.
		int firstDay = reader.readShort(40);
		int lastDay = reader.readShort(42);
		String listKey = Codec.join(new String[] { origin.getName(), dest.getName(), String.valueOf(firstDay), String.valueOf(lastDay) });
		
		// Replacing deletes the old record store as well, so a repeated save leaves no orphan
		// store.
		if (store.containsKey(listKey))
		{
			deleteRelation(listKey);
		}
		
		// Record names count up from lastIndex: a stored "7" gives "R8", and with no setting the
		// first name is "R1".
		int recordIndex = 1;
		RecordCache settings = RecordCache.getStore("relsettings");
		if (settings.getString("lastIndex") != null)
		{
			recordIndex = Integer.parseInt(settings.getString("lastIndex")) + 1;
		}
		String recordName = "R" + recordIndex;
		RecordStore buffer;
		// Passing true creates the store; record 1 receives the plan data, which loadRecord reads
		// back.
		buffer = RecordStore.openRecordStore(recordName, true);
		try
		{
			buffer.addRecord(data, 0, data.length);
			byte dummy[] = new byte[0];
			buffer.addRecord(dummy, 0, dummy.length); // second, empty record
		}
		finally
		{
			buffer.closeRecordStore();
		}
		
		// Entry value fields: 0 record name, 1 description with line breaks flattened, 2 last-use
		// time in milliseconds, 3 journey key string.
		String[] parts = new String[4];
		parts[0] = recordName;
		parts[1] = reader.getName().replace('\n', ' ');
		parts[2] = String.valueOf((new TimeValue()).getMillis());
		JourneyKey jk;
		// For a named destination the journey key uses the destination name alone; otherwise
		// remark and via are copied unless the plan stores "---" for them.
		if (reader.hasNamedDestination())
		{
			jk = new JourneyKey(origin, dest.getName(), null);
		}
		else
		{
			jk = new JourneyKey(origin, dest, null);
			String param = reader.getRemark();
			if (!param.equals("---"))
			{
				jk.setRemark(param);
			}
			param = reader.getViaName();
			if (!param.equals("---"))
			{
				jk.via = new LocationItem(reader.getViaName());
			}
		}
		parts[3] = jk.getKey();
		
		// A destination of type 99 marks both the relation key and its origin station in
		// "relationtypes".
		if (dest != null && dest.getType() == 99)
		{
			markEntry(listKey);
			if (origin != null)
			{
				markEntry(origin.getName());
			}
		}
		
		store.putString(listKey, Codec.join(parts));
		settings.putString("lastIndex", String.valueOf(recordIndex));
		// The index already holds the new key before the trim; if the trim deletes an entry,
		// deleteRelation rebuilds the index again.
		rebuildIndex();
		removeOldestIfFull();
	}
	
	/**
	 * Removes the least recently used relation when the count exceeds MAX_REL. It removes at most
	 * one entry per call, which is enough when each save adds one.
	 */
	private static void removeOldestIfFull()
	{
		RecordCache store = RecordCache.getStore("relationlist");
		try
		{
		// A missing or non-numeric MAX_REL throws and skips the trim. With MAX_REL 20, 21 entries
		// go on to removal, while 20 entries return here.
		if (Integer.parseInt((String)(Talnolor.config.get("MAX_REL"))) >= store.size())
		{
			return;
		}
		} catch (Exception ex) {
			// ignore
			return;
		}
		// Starting from now, only entries used strictly before now can be chosen, and the smallest
		// timestamp wins.
		long oldest = (new TimeValue()).getMillis();
		String oldestKey = null;
		Enumeration keys = store.keys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			long ts = Long.parseLong(getEntryField(key, 2));
			if (oldest > ts)
			{
				oldest = ts;
				oldestKey = key;
			}
		}
		if (oldestKey != null)
		{
			deleteRelation(oldestKey);
		}
	}
	
	/**
	 * Makes findRelationKey rebuild the index from the store on its next call.
	 */
	public static void clearRelationIndex()
	{
		relationIndex = null; // reset relation index
	}
	
	private static void setSortOrder(int value)
	{
		RecordCache settings = RecordCache.getStore("relsettings");
		settings.putString("sortorder", String.valueOf(value));
	}
	
	/**
	 * Shows the entries whose label matches filter, ignoring case: labels that start with the
	 * whole filter come first, then labels that contain every space-separated word. For "ma st",
	 * "MAIN STATION" lands in the second group. Labels exist only in the grouped views.
	 */
	private void filterList(String filter)
	{
		Vector exactVec = new Vector();
		Vector similarVec = new Vector();
		String[] subKeys = Codec.split(filter, " ");
		for (int i = 0; i < items.length; i++)
		{
			TextCell currTextCell = items[i];
			// An empty filter shows every entry in stored order.
			if (filter.length() == 0)
			{
				exactVec.addElement(currTextCell);
			}
			else if (currTextCell.getLabel().toUpperCase().startsWith(filter.toUpperCase()))
			{
				exactVec.addElement(currTextCell);
			}
			else
			{
				boolean matches = true;
				for (int j = 0; j < subKeys.length; j++)
				{
					if (currTextCell.getLabel().toUpperCase().indexOf(subKeys[j].toUpperCase()) == -1)
					{
						matches = false;
					}
				}
				if (matches)
				{
					similarVec.addElement(currTextCell);
				}
			}
		}
		for (int i = 0; i < similarVec.size(); i++)
		{
			exactVec.addElement(similarVec.elementAt(i));
		}
		TextCell[] arr = new TextCell[exactVec.size()];
		exactVec.copyInto(arr);
		setItems(arr);
		// Selection moves to the first match.
		setSelectedIndex(0);
	}
	
	// deletes a relation by id (key) from the store
	private static void deleteRelation(String key)
	{
		// Removes the record store, the list entry and the markers for key, then restores markers
		// that other relations still need and rebuilds the index.
		RecordCache store = RecordCache.getStore("relationlist");
		String recordName = getEntryField(key, 0);
		String[] stationNames = Codec.split(key);
		
		LocationItem start = StationChooser.findStation(stationNames[0]);
		LocationItem dest = StationChooser.findStation(stationNames[1]);

		try
		{
			// The list entry and its type markers are removed below even if deleting the record
			// store throws, so deleteMatching does not find the same entry again.
			RecordStore.deleteRecordStore(recordName);
		}
		catch (RecordStoreNotFoundException recordstorenotfoundexception)
		{
		}
		catch (RecordStoreException recordstoreexception)
		{
		}
		finally
		{
			store.remove(key);
			// remove destination type of the deleted relation
			RecordCache.getStore("relationtypes").remove(key);
			// remove the start station's type
			if(start != null)
			{
				// Station markers are removed by name even when other relations use that station;
				// cleanupTypes below re-marks the origins of the remaining marked relations. A
				// station findStation doesn't know keeps its marker.
				RecordCache.getStore("relationtypes").remove(start.getName());
			}
			// remove the destination station's type
			if(dest != null)
			{
				RecordCache.getStore("relationtypes").remove(dest.getName());
			}
			cleanupTypes();
		}
		
		rebuildIndex();
	}

	/**
	 * Deletes every relation whose start or destination name equals the name of ort.
	 */
	public static void deleteRelationsOf(LocationItem ort)
	{
		RecordCache store = RecordCache.getStore("relationlist");
		if (store.isEmpty())
		{
			return;
		}
		Enumeration keys = store.keys();
		while (keys.hasMoreElements())
		{
			String currentKey = (String) keys.nextElement();
			String[] stationNames = Codec.split(currentKey);
			if ((stationNames[0] != null && stationNames[0].equals(ort.getName())) || (stationNames[1] != null && stationNames[1].equals(ort.getName())))
			{
				deleteRelation(currentKey);
			}
		}
	}
	
	public static void deleteMatching(LocationItem origin, LocationItem dest, TimeValue time)
	{
		String key;
		// Each delete rebuilds the index, so the next lookup returns the next matching key until
		// none is left. With a null time, entries outside their day range are also found through
		// the fallback.
		while ((key = findRelationKey(origin, dest, time)) != null)
		{
			deleteRelation(key);
		}
	}
	
	/**
	 * Header rows without a hint are ignored.
	 */
	public static void deleteItem(TextCell item)
	{
		if (item.getHint() != null)
		{
			deleteRelation(item.getHint());
		}
	}
	
	// searches a connection based on the key (connection key)
	private static void searchConnection(String key, Displayable screen)
	{
		// Looks up both stations; an unknown destination becomes a plain item with that name. The
		// request handler is created first, so a failure shows an error linking back to screen and
		// no search task is made.
		Talnolor.clearState();
		String[] rdata = Codec.split(key);
		LocationItem origin = StationChooser.findStation(rdata[0]);
		LocationItem dest = StationChooser.findStation(rdata[1]);
		if (dest == null)
		{
			dest = new LocationItem(rdata[1]);
		}
		JourneyKey requestKey = new JourneyKey(origin, dest, null);
		requestKey.selectable = false;
		try
		{
			new RequestHandler(requestKey);
		}
		catch (Throwable t)
		{
			Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), t.getMessage(), screen));
			return;
		}
		// The task gets the request key, the return screen and 10; the reference is not kept.
		TripSearchTask task = new TripSearchTask(requestKey, screen, 10);
	}
	
	/**
	 * Empty or missing hints are ignored.
	 */
	public static void searchSelected(TextCell textCell, Displayable screen)
	{
		if (textCell == null || textCell.getHint() == null || textCell.getHint().length() <= 0)
		{
			return;
		}
		searchConnection(textCell.getHint(), screen);
	}
	
	/**
	 * Searches full relation list
	 *
	 * @param triptype 7 for the first update-all option, 6 for the second
	 */
	private void searchAllRelations(int triptype)
	{
		Talnolor.clearState();
		// Builds one request key per stored relation; if any one fails, the error is shown and the
		// whole run stops before a task is created.
		Vector keyList = new Vector();
		RecordCache store = RecordCache.getStore("relationlist");
		if (!store.isEmpty())
		{
			Enumeration keySet = store.keys();
			while (keySet.hasMoreElements())
			{
				String currentKey = (String) keySet.nextElement();
				JourneyKey requestKey;

				String[] rdata = Codec.split(currentKey);
				LocationItem start, dest;
				start = StationChooser.findStation(rdata[0]);
				dest = StationChooser.findStation(rdata[1]);
				if (dest == null)
				{
					dest = new LocationItem(rdata[1]);
				}
				requestKey = new JourneyKey(start, dest, null);
				requestKey.selectable = false;
				try
				{
					new RequestHandler(requestKey);
				}
				catch (Throwable t)
				{
					Talnolor.showScreen(new LinkScreen(LocalizedText.getText("CAP_ERROR"), t.getMessage(), previousScreen));
					return;
				}
				keyList.addElement(requestKey);
			}
		}
		// Mode 7 (the first choice) passes -10 and 2 to the task, mode 6 passes -20 and 1; both
		// return to the previous screen.
		if(triptype == 7)
		{
			TripSearchTask task = new TripSearchTask(keyList, previousScreen, -10, 2);
		}
		else
		{
			TripSearchTask task = new TripSearchTask(keyList, previousScreen, -20, 1);
		}
		
	}
	
	/**
	 * Returns the description (field 1) of the relation that findRelationKey picks.
	 */
	public static String findRelationText(LocationItem start, LocationItem dest, TimeValue time)
	{
		return getEntryField(findRelationKey(start, dest, time), 1);
	}
	
	/**
	 * Loads the plan data of the matching relation and resets its last-use time, which moves it up
	 * in the time view and away from removal by removeOldestIfFull. Returns null when nothing
	 * matches or the record can't be read.
	 */
	public static byte[] touchAndLoad(LocationItem start, LocationItem dest, TimeValue time)
	{
		String key = findRelationKey(start, dest, time);
		if (key != null)
		{
			RecordCache store = RecordCache.getStore("relationlist");
			String value = store.getString(key);
			String[] parts = Codec.split(value);
			parts[2] = String.valueOf((new TimeValue()).getMillis());
			store.putString(key, Codec.join(parts));
		}
		return loadRecord(key, 1);
	}
	
	/**
	 * Returns the first and last valid day numbers held in fields 2 and 3 of the matching key.
	 */
	public static int[] getValidity(LocationItem start, LocationItem dest, TimeValue time)
	{
		String[] parts = Codec.split(findRelationKey(start, dest, time));
		return new int[]
		{
			Integer.parseInt(parts[2]), Integer.parseInt(parts[3])
		};
	}
	
	/**
	 * type picks the key field to compare: 0 for the start, 1 for the destination.
	 */
	public static boolean hasRelationWith(LocationItem loc, int type)
	{
		boolean result = false;
		RecordCache store = RecordCache.getStore("relationlist");
		if (store.isEmpty())
		{
			return result;
		}
		else
		{
			Enumeration keySet = store.keys();
			while (keySet.hasMoreElements())
			{
				String[] rdata = Codec.split((String) keySet.nextElement());
				if (rdata[type] != null && rdata[type].equals(loc.getName()))
				{
					return true;
				}
			}
		}
		return result;
	}
	
	// checks if the journey plan is valid
	public static boolean isRelationValid(JourneyKey jk, TimeValue time)
	{
		String key, idOld;
		// With no relation for these stations at that time, the journey is invalid.
		if ((key = findRelationKey(jk.origin, jk.destination, time)) == null)
		{
			return false;
		}
		// For a selectable journey, a stored journey key that differs from jk.getKey() also makes
		// it invalid; an entry without field 3 is accepted.
		if (jk.selectable && (idOld = getEntryField(key, 3)) != null && !idOld.equals(jk.getKey()))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Regroups every list key under its joined start and destination names.
	 */
	private static void rebuildIndex()
	{
		relationIndex = new Hashtable();
		RecordCache store = RecordCache.getStore("relationlist");
		Enumeration enKeys = store.keys();
		while (enKeys != null && enKeys.hasMoreElements())
		{
			String key = (String) enKeys.nextElement();
			String[] rdata = Codec.split(key);
			String index = Codec.join(new String[] { rdata[0], rdata[1] });
			Vector v = (Vector) relationIndex.get(index);
			if (v == null)
			{
				v = new Vector();
			}
			v.addElement(key);
			relationIndex.put(index, v);
		}
	}
	
	/**
	 * Picks one list key for start and dest. Among entries whose day range contains the day of
	 * time (now if time is null), a later entry replaces the current best when its first or last
	 * day is larger. With day 100 and ranges 50–120 then 90–110, the first is taken, then 90 > 50
	 * replaces it, giving 90–110.
	 */
	private static String findRelationKey(LocationItem start, LocationItem dest, TimeValue time)
	{
		if (start == null || dest == null)
		{
			return null;
		}
		if (relationIndex == null)
		{
			rebuildIndex();
		}
		String searchKey = Codec.join(new String[] { start.getName(), dest.getName() });
		Vector v = (Vector) relationIndex.get(searchKey);
		
		if (v == null)
		{
			return null;
		}
		else
		{
			TimeValue timeval = time;
			if(time == null)
			{
				timeval = new TimeValue();
			}
			int from, to;
			int day = LocalizedText.dayNumber(timeval);
			int bestFrom = 0;
			int bestTo = 0;
			String bestresult = null;
			
			int fromFallback = 0;
			int toFallback = 0;
			String fallback = null;
			for (int i = 0; i < v.size(); i++)
			{
				String addFields[] = Codec.split((String) v.elementAt(i));
				from = Integer.parseInt(addFields[2]);
				to = Integer.parseInt(addFields[3]);
				if (day >= from && day <= to)
				{
					if (bestFrom < from || bestTo < to)
					{
						bestFrom = from;
						bestTo = to;
						bestresult = (String) v.elementAt(i);
					}
				}
				else if (fromFallback < from || toFallback < to)
				{
					// Entries outside their range are tracked the same way, as the fallback.
					fromFallback = from;
					toFallback = to;
					fallback = (String) v.elementAt(i);
				}
			}
			
			// without a given time and no matching relation, use the latest non-matching one
			if (bestresult == null && time == null)
			{
				bestresult = fallback;
			}
			return bestresult;
		}
	}
	
	// extracts a specific field from an connection entry (returns null if fieldIndex isn't found)
	private static String getEntryField(String key, int fieldIndex)
	{
		RecordCache store = RecordCache.getStore("relationlist");
		// Reads the stored value for key and returns the field at fieldIndex; an index past the
		// last field is caught and gives null.
		String[] fields = Codec.split(store.getString(key));
		try
		{
			return fields[fieldIndex];
		}
		catch (Exception ex)
		{
		}
		return null;
	}
	
	/**
	 * Reads record 1 of the store named in the entry, where saveRelation put the plan data; a null
	 * key or any record store error gives null.
	 */
	private static byte[] loadRecord(String key, int index)
	{
		byte[] b = null;
		if (key != null)
		{
			String recordName = getEntryField(key, 0);
			try
			{
				RecordStore buffer = RecordStore.openRecordStore(recordName, false);
				b = buffer.getRecord(1);
				buffer.closeRecordStore();
			}
			catch (RecordStoreException e)
			{
				b = null;
			}
		}
		return b;
	}

	/**
	 * Deletes every relation and drops lastIndex, so the next save starts again at "R1".
	 */
	public static void deleteAllRelations()
	{
		RecordCache store = RecordCache.getStore("relationlist");
		if (!store.isEmpty())
		{
			Enumeration enKeys = store.keys();
			while (enKeys.hasMoreElements())
			{
				String key = (String) enKeys.nextElement();
				deleteRelation(key);
			}
		}
		RecordCache settings = RecordCache.getStore("relsettings");
		if (!settings.isEmpty())
		{
			settings.remove("lastIndex");
		}
	}
	
	/** Called with the answer of a ConfirmScreen. */
	public final void onConfirm(boolean result, int aktion)
	{
		if (result)
		{
			// Action codes match those passed to ConfirmScreen and equal the run modes: 1 deletes
			// one, 2 deletes all, 3 deletes out-of-date relations.
			switch (aktion)
			{
				case 1:
				case 2:
				case 3:
					runMode = aktion;
					// The list is emptied and loading is set before the thread starts, so no
					// command acts on entries being deleted.
					loading = true;
					setContentItem(new TextCell(LocalizedText.getText("AW_MOMENT")));
					setItems(null);
					repaint();
					Display.getDisplay(Talnolor.app).setCurrent(this);
					(new Thread(this)).start();
					break;
				default:
					// Unknown codes leave the current screen as it is.
					return;
			}
		}
		else
		{
			// Cancel returns to this screen.
			Display.getDisplay(Talnolor.app).setCurrent(this);
		}
	}
	
	// creates a linkscreen with detailed information for the relation indicated by key
	private static void showInfo(String key, Displayable activeScreen)
	{
		try
		{
			Talnolor.clearState();
			RecordCache store = RecordCache.getStore("relationlist");
			byte plandata[] = null;
			
			// Get "von" and "nach" location names from key
			String rdata[] = Codec.split(key);
			String startName = rdata[0];
			String destName = rdata[1];
			// A missing record gives null, and plandata.length then throws; the catch below shows
			// RL_NOPLAN with the error.
			plandata = loadRecord(key, 1);
			ResourceReader reader = new ResourceReader(plandata);
			
			// Size in whole kilobytes, rounded down: 2500 bytes shows "2KB".
			int i = plandata.length / 1024;
			String infoText = startName + (isMarked(key, 1) ? " " : " -> ") + destName + "\n" + "\n";
			infoText = infoText + reader.getName().replace('\n', ' ') + "\n" + "\n";

			// erstellt am
			infoText = infoText + LocalizedText.getText("RL_INFO_ERST.AM") + "\n";
			// Values from the plan header: the creation date as a day number at offset 44, a
			// 6-character string at 48, and the connection count at 30.
			infoText = infoText + LocalizedText.formatDate(LocalizedText.dateFromDays(reader.readShort(44))) + "\n" + "\n";
			infoText = infoText + LocalizedText.getText("RL_INFO_PLANKEN") + "\n";
			infoText = infoText + reader.getHeaderString(48, 6) + "\n" + "\n";
			infoText = infoText + i + "KB" + "\n" + "\n";
			infoText = infoText + LocalizedText.getText("RL_INFO_ANZVERB") + "\n";
			infoText = infoText + reader.readShort(30);
			Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_INFO"), infoText, activeScreen));
		}
		catch (Throwable t)
		{
			Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("RL_NOPLAN") + t, activeScreen));
		}
	}
	
	/**
	 * Ignores cells without a hint.
	 */
	public static void showInfoFor(TextCell textCell, Displayable activeScreen)
	{
		if(textCell == null || textCell.getHint() == null || textCell.getHint().length() == 0)
		{
			return;
		}
		showInfo(textCell.getHint(), activeScreen);
	}
	
	/**
	 * Number of the last record store created, or 0 when there is none.
	 */
	public static int getLastRelationIndex()
	{
		RecordCache store = RecordCache.getStore("relsettings");
		if (store.getString("lastIndex") == null)
		{
			return 0;
		}
		return Integer.parseInt(store.getString("lastIndex"));
	}
	
	/**
	 * Imports a bundled relation resource: saves both stations described in its header, then the
	 * relation and a favorite. Returns false only when the resource can't be read; later failures
	 * stop the import but still return true.
	 */
	public static boolean importRelation(String resourceName)
	{
		byte[] resourceBytes;
		
		resourceBytes = LocalizedText.readResource(resourceName);
		if (resourceBytes == null)
		{
			return false;
		}
		
		ResourceReader testReader;
		try
		{
			testReader = new ResourceReader(resourceBytes);
		}
		catch (Throwable t)
		{
			return true;
		}

		LocationItem startLoc, destLoc;
		// Start station: a name and a second string at the offsets stored at 2 and 4, the type at
		// 6, coordinates at 8 and 12. The destination follows the same layout from offset 16.
		startLoc = new LocationItem(testReader.readString(testReader.readShort(2)), testReader.readString(testReader.readShort(4)));
		startLoc.setType(testReader.readShort(6));
		int[] coords = new int[] { testReader.readInt(8), testReader.readInt(12) };
		startLoc.setOriginX(coords[0]);
		startLoc.setOriginY(coords[1]);
		StationChooser.saveStation(startLoc);

		destLoc = new LocationItem(testReader.readString(testReader.readShort(16)), testReader.readString(testReader.readShort(18)));
		destLoc.setType(testReader.readShort(20));
		coords = new int[] { testReader.readInt(22), testReader.readInt(26) };
		destLoc.setOriginX(coords[0]);
		destLoc.setOriginY(coords[1]);
		StationChooser.saveStation(destLoc);
		
		try
		{
			RelationListScreen.saveRelation(startLoc, destLoc, resourceBytes);
		}
		catch (Throwable t)
		{
			return true;
		}
		JourneyKey jk = new JourneyKey(startLoc, destLoc, null);
		jk.selectable = false;
		try
		{
			// The journey is added to favorites only if its request handler is created.
			new RequestHandler(jk);
		}
		catch (Throwable t)
		{
			return true;
		}
		
		FavoritesScreen.addFavorite(jk);
		return true;
	}
	
	/**
	 * Runs the task selected by runMode: 1 = delete selected item, 2 = delete all,
	 * 3 = delete out-of-date relations, 4 = load list, 5 = show info, 6 and 7 = update all
	 */
	public final void run()
	{
		RecordCache mainStore = null;
		// Modes 1–4 end by showing this screen; modes 5–7 return early because they show their own
		// result screens.
		switch (runMode)
		{
			case 1:
				if (selectedKey != null)
				{
					deleteRelation(selectedKey);
					selectedKey = null;
					loadList();
				}
				break;
			case 2:
				deleteAllRelations();
				loadList();
				break;
			case 3:
				mainStore = RecordCache.getStore("relationlist");
				if (!mainStore.isEmpty())
				{
					Enumeration iEnum = mainStore.keys();
					while (iEnum.hasMoreElements())
					{
						String key = (String) iEnum.nextElement();
						String[] parts = Codec.split(key);
						// Out-of-date means today's day number is past the last valid day in the
						// key: on day 200, a relation valid to day 199 is removed.
						if (LocalizedText.dayNumber(new TimeValue()) > Integer.parseInt(parts[3]))
						{
							deleteRelation(key);
						}
					}
				}
				loadList();
				break;
			case 4:
				loadList();
				break;
			case 5:
				showInfo(selectedKey, this);
				selectedKey = null;
				return;
			case 6:
				searchAllRelations(6);
				return;
			case 7:
				searchAllRelations(7);
				return;
		}
		
		Display.getDisplay(Talnolor.app).setCurrent(this);
	}
	
	/**
	 * Sets bit value 1 in the number stored under index, keeping other bits: missing becomes "1",
	 * "2" becomes "3", and a non-numeric value becomes "1".
	 */
	private static void markEntry(String index)
	{
		int newState = 1;
		String value = RecordCache.getStore("relationtypes").getString(index);
		if(value == null)
		{
			RecordCache.getStore("relationtypes").putString(index, newState + "");
			return;
		}
		// read the current state
		try
		{
			newState = Integer.parseInt(value);
		}
		catch(Exception ex)
		{
			newState = 0;
		}
		// set the marker bit
		newState = newState | 1;
		// save the new value
		RecordCache.getStore("relationtypes").putString(index,newState + "");
	}
	
	// is specified station marked
	private static boolean isMarked(String name, int destinationType)
	{
		// True only when the stored number has bit value 1: "1" and "3" give true, while "2", a
		// missing value or a non-numeric value give false.
		String value = RecordCache.getStore("relationtypes").getString(name);
		int state;
		if(value == null)
		{
			return false;
		}
		try
		{
			state = Integer.parseInt(value);
		}
		catch(Exception ex)
		{
			return false;
		}
		// check the marker bit (bitwise and)
		if((state & 1) == 1)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * A null location counts as unmarked.
	 */
	public static boolean isMarkedStation(LocationItem loc)
	{
		if(loc != null)
		{
			return isMarked(loc.getName(), 1);
		}
		return false;
	}

	/**
	 * After station markers have been removed, re-marks the origin station of every remaining
	 * marked relation, so a station shared with another marked relation keeps its marker.
	 */
	private static void cleanupTypes()
	{
		RecordCache store = RecordCache.getStore("relationlist");
		Enumeration e = store.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			LocationItem l1;
			LocationItem l2;
			String[] stationNames = Codec.split(key);
			l1 = StationChooser.findStation(stationNames[0]);
			l2 = StationChooser.findStation(stationNames[1]);
			if(isMarked(key, 1) && l1 != null)
			{
				markEntry(l1.getName());
			}
		}
	}
	
	/**
	 * Returns cells (destination name, description, hint = key) for the marked relations whose
	 * start station name equals that of ort.
	 */
	public static Vector listRelationsOf(LocationItem ort)
	{
		RecordCache store = RecordCache.getStore("relationlist");
		Vector v = new Vector();
		Enumeration e = store.keys();
		while (e.hasMoreElements())
		{
			String currentKey = (String) e.nextElement();
			String[] fields = Codec.split(currentKey);
			// Keys without a destination field are skipped.
			if (fields.length <= 1)
			{
				continue;
			}
			LocationItem l1 = StationChooser.findStation(fields[0]); 
			if (l1 != null && l1.getName().equals(ort.getName()) && isMarked(currentKey, 1))
			{
				TextCell tc = new TextCell(fields[1], getEntryField(currentKey, 1));
				tc.setHint(currentKey);
				v.addElement(tc);
			}
		}
		return v;
	}
	
	/**
	 * Opens a request from the cell's start station to a placeholder destination of type 99, as
	 * commandAction does for marked relations. Does nothing when the key has no destination or the
	 * start station is unknown.
	 */
	public static void openRouteFor(TextCell textCell, Displayable activeScreen)
	{
		if (textCell == null)
		{
			return;
		}
		String key = textCell.getHint();
		String[] fields = Codec.split(key);
		if (fields.length <= 1)
		{
			return;
		}
		LocationItem l1 = StationChooser.findStation(fields[0]); 
		if (l1 == null)
		{
			return;
		}
		LocationItem l2 = new LocationItem(fields[1], "-1");
		l2.setType(99);
		JourneyKey jk = new JourneyKey(l1, l2, null);
		jk.selectable = false;
		Talnolor.openRequest(jk, activeScreen);
	}
}
