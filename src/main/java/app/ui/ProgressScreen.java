package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Der ProgressScreen zeigt entweder im Vollbildmodus oder mit einem Bestätigungs-
 * fenster den aktuellen Fortschritt des übergebenen Tasks und seinen HTTP-Status
 * an.
 */
public final class ProgressScreen extends MenuCanvas implements SettingsListener,
		ResultListener, Runnable, CommandListener {
	private Command okCommand =
		new Command(LocalizedText.getText("CMD_OK"),Command.OK,1);
	private Command abortCommand =
		new Command(LocalizedText.getText("CMD_ABORT"),Command.CANCEL,2);
	/**
	 * Type 6 is Command.STOP; it replaces OK and abort once the task runs.
	 */
	private Command stopCommand =
		new Command(LocalizedText.getText("CMD_ABORT"),Command.STOP,2);

	private Displayable nextScreen;
	private Runnable task;
	private TextCell headerItem;//Kopf
	private String message;//warte-Text
	private TextCell momentItem;
	//Item, das die Anzahl der geladenen Bytes anzeigt
	private TextCell sizeItem;
	/**
	 * Die Segmente bestimmen die Breite des bunten Balkens mit dem 
	 * Progress-Status. ein Eintrag besteht aus zwei int-Werten:
	 * [0] der Fortschritt (Zähler)
	 * [1] Nenner, Segmentgröße (1 = Standard-Segmentgröße)
	 */
	private Vector segments = new Vector();
	/**
	 * bisher geladene Bytes
	 */
	private int byteCount = 0;
	/**
	 * Letzte Zeile in Anzeigebereich (unten über Item mit Byteanzeige)
	 */
	private TextCell lastLine;
	/**
	 * Restliche Zeilen in Anzeigebereich
	 */
	private Vector lines = new Vector();
	/**
	 * Der zur Zeit angezeigte Screen-Option<br>
	 * @ 0 Nachfrage, Bestätigung
	 * @ 1 Fortschrittbalken und Statusanzeige
	 * @ 2 Abbruch abgeschlossen
	 */
	private int state = 0;
	/**
	 * Kann man den aktuellen Prozess abbrechen
	 */
	private boolean abortable = true;
	private ConfirmScreen dialog = null;
	/**
	 * die Höhe des Fortschrittsbalkens.
	 */
	private int barHeight = 15;
	/**
	 * Thread für den Task
	 */
	private Thread worker;

	/**
	 * Starts in state 0 with a single root segment of size 1, so nested segments always have a
	 * parent.
	 */
	public ProgressScreen(String message, Runnable task,
			Displayable nextScreen) {
		headerItem = new TextCell(new Icon(Talnolor.logoImage), 
				LocalizedText.getText("AW_TITLE"));
		headerItem.setBottomLineColor(0xff0000);
		headerItem.setWidth(getWidth());
		headerItem.setLineStyles(new String[]{"B "});
		headerItem.setStyle(LayoutStyles.titleKey);
		headerItem.setExpandedLayout(1);

		this.message = message + "\n\n" +
				LocalizedText.getText("AW_INTVERB");
		this.task = task;
		this.nextScreen = nextScreen;
		this.setCommandListener(this);
		
		momentItem = new TextCell(LocalizedText.getText("AW_MOMENT"));
		momentItem.setWidth(getWidth());
		momentItem.setStyle(LayoutStyles.internetKey);
		
		sizeItem = new TextCell(formatByteCount());
		sizeItem.setLineStyles(new String[]{" R"});
		sizeItem.setStyle(LayoutStyles.internetKey);

		state = 0;
		addSegment(1);
		lastLine = new TextCell("");
		lastLine.setStyle(LayoutStyles.internetKey);
		lastLine.setLineStyles(new String[]{" R"});
	}
	
	public final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		int yPos = headerItem.getHeight();
		//y-Position, an der der Rest gemalt wird
		headerItem.drawAt(g, 0, 0, getWidth(), headerItem.getHeight());
		// State 1 draws the bar; items below it are anchored to the bottom and stacked upward.
		if (state==1) {
			momentItem.drawAt(g, 0, yPos+1, getWidth(), 
					momentItem.getHeight());
			yPos = yPos+1+momentItem.getHeight();
			//Fortschrittbalken malen
			g.setColor(0xff0000);
			//Breite gibt vorhandenen und benötigten Fortschritt an
			int current = 0;
			// Segments are mixed-radix digits: [0,1],[2,4],[1,3] give need 12 and current
			// (0*4+2)*3+1 = 7, so the bar fills 7/12 of the width.
			int need = 1;
			Enumeration e = segments.elements();
			while (e.hasMoreElements()) {
				int[] ti = (int[])e.nextElement();
				need = need * ti[1];
				current = current*ti[1] + ti[0];
			}
			int barWidth = (getWidth()*current)/need;
			g.fillRect(0, yPos + 1, barWidth, barHeight);
			g.setColor(0);
			g.drawRect(0, yPos + 1, getWidth()-1, barHeight);
			//Byteanzahl anzeigen
			sizeItem.setText(formatByteCount());
			// Each item overlaps the one below by one pixel.
			yPos = getHeight() - (sizeItem.getHeight())-1 ;
			sizeItem.drawAt(g, 0, yPos, getWidth(), 
					sizeItem.getHeight());
			if (lastLine != null) {
				yPos = yPos-(lastLine.getHeight()-1);
				lastLine.drawAt(g, 0, yPos, getWidth(), 
						lastLine.getHeight());
			}
			TextCell act = null;
			// Walks from newest to oldest, so the newest line sits just above lastLine and the
			// oldest is highest.
			for (int i=lines.size()-1;i>=0;i--) {
				act =(TextCell) lines.elementAt(i);
				act.setStyle(LayoutStyles.internetKey);
				yPos = yPos-(act.getHeight()-1);
				act.drawAt(g, 0, yPos, getWidth(), 
						act.getHeight());
			}
		} else if (state == 2) {
			//Abbruchanzeige malen
			TextCell abort = new TextCell(LocalizedText.getText("AW_ABORTPASSIV"));
			abort.setWidth(getWidth());
			abort.setStyle(LayoutStyles.internetKey);
			abort.drawAt(g, 0, yPos + 1, getWidth(), 
					abort.getHeight());
		}
		super.paint(g);
	}

	public final void showNotify() {
		// The confirm dialog is opened from run on a separate thread; without asking, the task
		// starts as soon as the screen is shown.
		if (isAskEnabled() && state==0) {
			//Nachfrage wird im eigenen Thread angezeigt
			new Thread(this).start();
		} else {
			super.showNotify();
			if (!isAskEnabled() && state==0) startTask();
		}
	}
	
	public final void onKeyPressed(int k) {
		int action = getGameAction(k);
		if (action == Canvas.FIRE) {
			commandAction(okCommand, this);
		}
	}

	private void startTask() {
		// State changes to 1 before painting so the bar is drawn before the task starts.
		state = 1;
		removeCommand(okCommand);
		removeCommand(abortCommand);
		if (abortable) addCommand(stopCommand);
		repaint();
		serviceRepaints();
		worker = new Thread(task);
		// The task starts once this screen is current, so an alert it shows at once is not
		// covered by the screen being made current after showNotify.
		Display.getDisplay(Talnolor.app).callSerially(new Runnable() {
			public void run() {
				worker.start();
				//Warten auf den Worker-Thread
				new Thread(ProgressScreen.this).start();
			}
		});
	}
	
	public final void commandAction(Command c, Displayable d) {
		// Only stop during state 1 is handled; OK sent on FIRE is ignored here.
		if (state == 1 && c == stopCommand) {
			state = 2;
			this.removeCommand(stopCommand);
			//erstmal alles ausgeben
			repaint();
			serviceRepaints();
			//Anfrage abbrechen
			HttpClient.abort();
		}
	}	
	/**
	 * Startet einen neuen Fortschrittsabschnitt. Mit 
	 * {@link #updateLastSegment(int)} oder alternativ mit {@link #finishSegment()}
	 * kann er gefüllt werden.
	 * @param sizeParam  Nenner des neuen Fortschrittsabschnitts; bei 0 wird ein
	 * bereits vollständiger Abschnitt angelegt.
	 */
	public final void addSegment(int sizeParam) {
		// A size of 0 adds {1,1}, a segment that already counts as complete.
		if (sizeParam==0) {
			int[] ti = {1,1};
			segments.addElement(ti);
		} else {
			int[] ti = {0,sizeParam};
			segments.addElement(ti);
		}
		repaint();
		serviceRepaints();
	}
	/**
	 * Gibt mit einen int-Wert (> 0) an, wie weit die ProgressBar gefüllt werden
	 * soll. Zuvor muss über {@link #addSegment(int)} ein neuer Fortschrittsabschnitt
	 * begonnen werden.
	 * @param progress der Wert, bis zu dem die ProgressBar gefüllt wird
	 */
	public final void updateLastSegment(int progress) {
		int[] ti = (int[])segments.lastElement();
		ti[0] = progress;
		repaint();
		serviceRepaints();
	}
	/**
	 * Entfernt den letzten Fortschrittsabschnitt und erhöht den Fortschritt
	 * des vorherigen um 1.
	 */
	public final void finishSegment() {
		// Needs at least two segments; e.g. [0,1],[1,3],[2,5] becomes [0,1],[2,3].
		segments.removeElement(segments.lastElement());
		int[] ti = (int[])segments.lastElement();
		ti[0]++;
		repaint();
		serviceRepaints();
	}
	/**
	 * Hintergrundmessage: Mehr Bytes empfangen
	 */
	public final void onByteRead() {
		byteCount++;
		// Repaints only every 256 bytes to limit painting cost.
		if (byteCount%256 == 0) {
			repaint();
			serviceRepaints();
		}
	}


	private String formatByteCount() {
		StringBuffer b = new StringBuffer("");
		// Integer division: 2047 bytes show "1 KByte", and exactly 1024 still shows "1024 Byte".
		if (byteCount > 1024) {
			b.append(""+(byteCount/1024)+" KByte");
		} else {
			b.append(""+(byteCount)+" Byte");
		}
		return b.toString();
	}
	
	public final void onResult(String message) {
		if (lastLine == null) {
			lastLine = new TextCell(message);
			lastLine.setStyle(LayoutStyles.internetKey);
			lastLine.setLineStyles(new String[]{" R"});
		} else {
			lastLine.setText(message);
		}
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Falls nicht dieses bereits letztes Element in {@link #lines} ist, wird die
	 * <code>message</code> als neue letzte Zeile gesetzt.
	 */
	public final void addLine(String message) {
		//Wenn die neue message leer ist oder die letzte Zeile schon die 
		//aktuelle Message ist, wird abgebrochen
		if (message == null ||
				message.length() == 0 || 
				(lines.size() > 0 &&  
						message.equals(((TextCell)lines.lastElement()).getHint()))) {
			return;
		}
		// maxSpace is the height still free for lines; the oldest lines are dropped until the new
		// line fits.
		int maxSpace = getHeight() - (headerItem.getHeight() 
				+ momentItem.getHeight() + sizeItem.getHeight() + barHeight);
		if (lastLine!=null) maxSpace = maxSpace - lastLine.getHeight();
		for (int i=0; i<lines.size(); i++) {
			maxSpace -= ((TextCell)(lines.elementAt(i))).getHeight();
		}
		TextCell newLine = new TextCell(message);
		newLine.setWidth(getWidth());
		newLine.setStyle(LayoutStyles.internetKey);
		// The hint keeps the message for the duplicate check above.
		newLine.setHint(message);
		while (lines.size() != 0 && maxSpace < newLine.getHeight()) {
			TextCell act = (TextCell)(lines.elementAt(0));
			maxSpace = maxSpace + act.getHeight();
			lines.removeElementAt(0);
		}
		// A line taller than all the free space is dropped without being shown.
		if (lines.size() == 0 && newLine.getHeight() > maxSpace) {
			return;
		}
		lines.addElement(newLine);
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Gibt an, ob der Vorgang abgebrochen wurde.
	 */
	public final boolean isAborted() {
		if (state == 2) return true;
		else return false;
	}
	
	/**
	 * Falls vor dem Start nachgefragt werden soll ("&lt;Ask&gt;"=1)
	 * wird true ausgegeben
	 * sonst (auch wenn Parameter nicht gesetzt oder &lt;Ask&gt;=0)
	 * wird false ausgegeben
	 */
	public static boolean isAskEnabled() {
		RecordCache rcs = RecordCache.getStore("ask");
		String s = rcs.getString("ask");
		// A missing value or "0" means no confirmation is asked.
		if (s==null || s.equals("0")) return false;
		else return true;
	}
	
	public static void setAskEnabled(boolean enabled) {
		RecordCache rcs = RecordCache.getStore("ask");
		rcs.putString("ask", enabled?"1":"0");
	}

	public final void onConfirm(boolean yes, int id) {
		if (yes) {
			// A true result from the dialog switches asking off for later runs.
			if (dialog.isNotAskChecked()) setAskEnabled(false);
			startTask();
			Talnolor.showScreen(this);
		} else {
			Talnolor.showScreen(nextScreen);
		}
	}
	
	/**
	 * Before the start there is no worker and the confirm dialog is shown; afterwards the worker
	 * is joined and only an abort (state 2) leads on to nextScreen.
	 */
	public final void run() {
		if (worker!=null) {
			try {
				worker.join();
			} catch (InterruptedException e) {
				// An interruption is handled like the user stopping the task.
				state = 2;
				HttpClient.abort();
			}
		}
		if (isAskEnabled() && state==0) {
			dialog = new ConfirmScreen(this, 
					LocalizedText.getText("AW_TITLE"), message, 
					0, 
					LocalizedText.getText("CMD_YES"),
					LocalizedText.getText("CMD_NO"), true);
			Talnolor.showScreen(dialog);
		} else if (state == 2) {
			HttpClient.finish();
			Display.getDisplay(Talnolor.app).setCurrent(nextScreen);
		}
	}
}
