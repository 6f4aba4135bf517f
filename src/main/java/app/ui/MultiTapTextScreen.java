package app.ui;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/**
 * A ListScreen that implements a MultiTap text input method.
 */
public abstract class MultiTapTextScreen
extends ListScreen
implements SelectionListener
{
	// the text shown in this form
	private String inputText = "";

	// index of the character within the characters of the current key
	private int inputState = 0;

	// 0 : small letters, 1 : capital letters, 2 : direct input
	private static int inputMode = 0;

	// digit of the last pressed key (-1 = nothing pressed)
	private int inputCode = -1;

	private long confirmDelay = 700; // 700 milliseconds

	// confirms the current character after the delay
	private Timer confirmTimer = null;
	private boolean timerIsRunning = false;

	// blinks the highlight after input
	private Timer blinkTimer = null;
	private int blinkCounter = 0;

	protected boolean helpVisible = false;
	private TextCell helpCell = null;


	/**
	 * Repeated presses of one key cycle through its row; the digit itself is reached in the cycle
	 * and also by holding the key.
	 */
	private static final char[][][] keyMap={
		{ // non-capital letters
			{' ','*','#','0'}, // 0
			{'.',',','?','!','1'}, // 1
			{'a','b','c','2','ä','à','â','æ','ç'}, // 2
			{'d','e','f','3','è','é','ê','ë'}, // 3
			{'g','h','i','4','ì','í','î','ï'}, // 4
			{'j','k','l','5','ł'}, // 5
			{'m','n','o','6','ö','ò','ó','ô'}, // 6
			{'p','q','r','s','7','ß'}, // 7
			{'t','u','v','8','ü','ù','ú','û'}, // 8
			{'w','x','y','z','9'} // 9
		},
		{ // capital letters
			{' ','*','#','0'}, // 0
			{'.',',','?','!','1'}, // 1
			{'A','B','C','2','Ä','À','Â','Æ','Ç'}, // 2
			{'D','E','F','3','È','É','Ê','Ë'}, // 3
			{'G','H','I','4','Ì','Í','Î','Ï'}, // 4
			{'J','K','L','5'}, // 5
			{'M','N','O','6','Ö','Ò','Ó','Ô'}, // 6
			{'P','Q','R','S','7','ß'}, // 7
			{'T','U','V','8','Ü','Ù','Ú','Û'}, // 8
			{'W','X','Y','Z','9'} // 9
		}
	};

	
	// mode suffixes shown while editing text
	private static final String[] modeStrings = { 
		" abc(#)", " ABC(#)" 
	};

	protected static final Command changeCommand = new Command("", Command.SCREEN, 2);
	protected static final Command confirmCommand = new Command("", Command.SCREEN, 2);

	/** Returns the stored input */
	protected final String getInputText()
	{
		return inputText;
	}

	/**
	 * Takes over the given text and confirms it.
	 */
	public final void setText(String s)
	{
		stopConfirmTimer();
		if(!(inputText.equals(s)))
		{
			inputText = s;
			handleCommand(changeCommand);
		}
		handleCommand(confirmCommand);
	}
	
	
	/**
	 * Passes the input to the selected item or the help line
	 * and handles the select and back commands.
	 */
	protected final void handleCommand(Command cmd)
	{
		if((cmd == changeCommand) || ((cmd == confirmCommand) && (getSelectedItem() instanceof InputDialog) && (((InputDialog)getSelectedItem()).mode==2)))
		{
			if(getSelectedItem() instanceof InputDialog)
			{
				if((getSelectedItem() instanceof DateInputForm) || (getSelectedItem() instanceof TimeEditor) || (getSelectedItem() instanceof DateTimeInput))
				{
					try{
						// Date and time editors get only the last typed character; on empty text
						// the exception is swallowed and the text stays empty.
						inputText = inputText.substring(inputText.length() - 1);
					} catch(Exception e){}
				}
				((InputDialog)getSelectedItem()).updateText(inputText);
				repaint();
			}
			else if(helpVisible)
			{
				String tmp = new StringBuffer().append(inputText).append("<").toString();
				// A length of 1 means only the cursor mark is present, so the input hint is
				// appended.
				if(tmp.length() == 1)
					tmp = new StringBuffer().append(tmp).append(" ").append(LocalizedText.getText("SL_INPUT_INIT_HELP")).toString();
				helpCell.setText(tmp);
				repaint();
			}
		}
		else if(cmd == selectCommand)
		{
			if(getSelectedItem() instanceof InputDialog)
			{
				inputText = ((InputDialog)getSelectedItem()).getRawValue();
				((InputDialog)getSelectedItem()).resetLastInput();
			}

			repaint();
		}
		// With text present, back deletes a character through the same path as a backspace key
		// instead of leaving the screen.
		if((cmd == backCommand) && (getSelectedItem() instanceof InputDialog) && (inputText.length() != 0))
		{
			// back deletes the last character first
			keyPressed(Integer.MAX_VALUE);
			keyReleased(Integer.MAX_VALUE);
		}
		else
		{
			super.handleCommand(cmd);
		}
	}

	
	/*
	 * starts the timer that confirms the current character
	 */
	private synchronized void startConfirmTimer()
	{
		// The earlier timer is stopped first. A cancelled java.util.Timer cannot be rescheduled, so
		// each start creates a new one.
		stopConfirmTimer();
		confirmTimer = new Timer();
		confirmTimer.schedule(new DelayedTask(this), confirmDelay);
		timerIsRunning = true;
	}

	private synchronized void stopConfirmTimer()
	{
		if(confirmTimer != null)
			confirmTimer.cancel();
		// Clearing the flag makes a task that already fired do nothing, because onTimer checks
		// it first.
		timerIsRunning = false;
	}

	/**
	 * Restarts the blinking of the highlight
	 */
	private synchronized void restartBlinking()
	{
		if(blinkTimer != null)
			blinkTimer.cancel();
		blinkCounter = 0;
		setCustomHighlight(true);
		blinkTimer = new Timer();
		// Ticks every 500 ms; after 60 ticks, about 30 seconds, the highlight stays on and the
		// timer stops.
		blinkTimer.schedule(new DelayedTask(this, 1), 500, 500);
	}



	/**
	 * A click restarts the blinking of the highlight.
	 */
	protected final void onContentPressed(int x, int y)
	{
		restartBlinking();
		super.onContentPressed(x, y);
	}


	protected final void onKeyRepeated(int key)
	{
		if((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9))
		{
			// Only a hold of the key just tapped enters its digit; clearing inputCode makes the
			// next press start a new character.
			if(inputCode == (key - Canvas.KEY_NUM0))
			{
				inputCode = -1;
				// a held key enters the digit itself
				if(inputText.length() > 0)
				{
					stopConfirmTimer();
					// Canvas key codes KEY_NUM0 to KEY_NUM9 equal the character codes of '0' to
					// '9', so the cast yields the digit.
					inputText = new StringBuffer().append(inputText.substring(0, inputText.length()-1)).append((char) key).toString();
					handleCommand(changeCommand);
					startConfirmTimer();
				}
			}
		}
		else
		{
			super.onKeyRepeated(key);
		}
	}


	protected final void onKeyPressed(int key)
	{
		restartBlinking();
		int game = ListScreen.safeGameAction(this, key);

		if((key < 32) && ((game == Canvas.DOWN) || (game == Canvas.LEFT) || (game == Canvas.UP) || (game == Canvas.RIGHT) || (game == Canvas.FIRE)))
		{
			stopConfirmTimer();
			super.onKeyPressed(key);
			return;
		}
		else if((key >= 57344) && (key <= 63743))
		{
			return;
		}
		else if(key == Canvas.KEY_STAR)
		{
			// Star does nothing on press; its release acts as back.
			return;
		}
		else if((key == 8) || (key == -8))
			key = Integer.MAX_VALUE;

		if((key > 31) || ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) || (key == Integer.MAX_VALUE))
		{
			// capital letters only stay while an InputDialog is selected
			if((inputMode == 1) && !(getSelectedItem() instanceof InputDialog))
				inputMode = 0;
			int prevInputMode = inputMode;

			// Date, time and mode-1 dialogs force direct input for this key only; the previous
			// mode is restored below.
			boolean forcedDirect = (getSelectedItem() instanceof DateInputForm) || (getSelectedItem() instanceof TimeEditor) || (getSelectedItem() instanceof DateTimeInput) ||
					(getSelectedItem() instanceof InputDialog) && (((InputDialog)getSelectedItem()).mode==1);
			if(forcedDirect)
			{
				inputMode = 2;
			}

			stopConfirmTimer();

			if(key == Integer.MAX_VALUE)
			{
				inputCode = -1;	// delete character
				if(inputText.length() > 0)
				{
					inputText = inputText.substring(0, inputText.length()-1);
				}
			}
			else if((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9) && (inputMode != 2))
			{
				int code = key - Canvas.KEY_NUM0;
				if(inputCode != code)
				{
					inputCode = code;
					inputState = 0;
				}
				else if(inputText.length() > 0)
				{
					// replace the last character by the next one of this key
					inputText = inputText.substring(0, inputText.length()-1);
					// For key 2 in small letters, presses 1 to 3 give a, b, c, the fourth gives 2,
					// and the tenth wraps to a.
					inputState=(inputState + 1) % keyMap[inputMode][inputCode].length;
				}
				// The text never grows beyond 50 characters.
				if(inputText.length() < 50)
					inputText = new StringBuffer().append(inputText).append(keyMap[inputMode][inputCode][inputState]).toString();
			}
			else
			{
				inputCode = -1;
				if(key == Canvas.KEY_POUND)
				{
					// change from small letters to capital letters and vice versa
					if(inputMode == 0)
						inputMode = 1;
					else
						inputMode = 0;

					// repaint immediately, no help label within Dialogs
					if(getSelectedItem() instanceof InputDialog)
					{
						((InputDialog)getSelectedItem()).setSuffix(modeStrings[inputMode]);
						if(forcedDirect)
							inputMode = prevInputMode;
						repaint();
						return;
					}
					else
					{
						if(inputText.length() < 50)
							inputText = new StringBuffer().append(inputText).append(' ').toString();
					}
				}
				else
				{
					// Any other character key switches to direct input and is appended unchanged.
					inputMode = 2;
					if(inputText.length() < 50)
						inputText = new StringBuffer().append(inputText).append((char)key).toString();
				}
			}
			if(forcedDirect)
				inputMode = prevInputMode;

			handleCommand(changeCommand);
		}
	}

	
	protected final void onKeyReleased(int key)
	{
		int game = ListScreen.safeGameAction(this, key);

		if((key < 32) && ((game == Canvas.DOWN) || (game == Canvas.LEFT) || (game == Canvas.UP) || (game == Canvas.RIGHT) || (game == Canvas.FIRE)))
			super.onKeyReleased(key);
		else if((key >= 57344) && (key <= 63743))
		{}
		else if(key == Canvas.KEY_STAR)
		{
			handleCommand(backCommand);
		}
		else
		{
			if((key == 8) || (key == -8))
				key = Integer.MAX_VALUE;
			// The confirm timer starts on release, so another press of the same key within the
			// delay still cycles.
			if((key > 31) || ((key >= Canvas.KEY_NUM0) && (key <= Canvas.KEY_NUM9)) || (key == Integer.MAX_VALUE))
				startConfirmTimer();
		}
	}



	/**
	 * SelectionListener
	 * called by the timers: 0 confirms the current character,
	 * any other index advances the blinking of the highlight
	 */
	public void onTimer(int index)
	{
		synchronized(this)
		{
			if(index == 0)
			{
				if(!timerIsRunning)
					return;
				
				inputCode = -1;
				handleCommand(confirmCommand);
			}
			else
			{
				if((blinkCounter < 60))
				{
					// The highlight is on for odd counts and off for even ones.
					setCustomHighlight((blinkCounter % 2) != 0);

					blinkCounter++;
					repaint();
				}
				else
				{
					setCustomHighlight(true);
					blinkTimer.cancel();
				}
			}
		}
	}
	
	
	public void showNotify()
	{
		super.showNotify();
		if(getSelectedItem() instanceof InputDialog)
			inputText = ((InputDialog)getSelectedItem()).getRawValue();
		restartBlinking();
	}
	
	public void hideNotify()
	{
		if(blinkTimer != null)
			blinkTimer.cancel();
		super.hideNotify();
	}
	
	protected final void setHeaderItems(TextCell[] tArr)
	{
		if(helpVisible)
		{
			// The help cell is appended as the last header cell and highlighted.
			final TextCell[] copy=new TextCell[tArr.length+1];
			for(int i=0;i<tArr.length;i++)
				copy[i]=tArr[i];
			helpCell = new TextCell(new StringBuffer().append("< ").append(LocalizedText.getText("SL_INPUT_INIT_HELP")).toString());
			helpCell.setMarked(true);
			copy[tArr.length]=helpCell;
			setHighlightedItem(helpCell);
			super.setHeaderItems(copy);
		}
		else
			super.setHeaderItems(tArr);
	}
	
	
	protected final void setHeaderItem(TextCell hCell)
	{
		if(helpVisible)
			setHeaderItems(new TextCell[]{hCell});
		else
			super.setHeaderItem(hCell);
	}
}
