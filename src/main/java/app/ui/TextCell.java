package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextCell {
	private Icon[] elements = null; // optional icons
	private Icon[] focusedElements = null; // icons used when focused
	private int[] alignments = null; // at which line the element is
	private String[] lines = null; // 1 or many lines
	private String[] lineStyles = null; // bold or left or right aligned text
	private String label = null; // label of the cell

	private String note = null; // note displayed below the text (in small font)
	protected String hint = null; // hint that is not displayed
	protected Object data = null; // just extra user data linked to this cell

	private int[] lineColors = null;
	private int[] focusLineColors = null;
	private int backColor, focusColor;

	private int layoutMode = 0; // 1 = expanded, 2 = shifted
	private int bottomLineColor = -1; // draw a bottom line
	private int topLineColor = -1; // draw a top line
	private int width = 0; // if specified, we use this also when drawing and as the width...
	private boolean marked = false; // is this cell "marked"
	protected boolean focused = false;
	private boolean visible = true;

	private Image backImage = null;
	private Image focusImage = null;
	private static Image cachedSource = null;
	private static Image cachedScaled = null;

	public static boolean fingerEnabled = false; // finger (touch) mode from the settings
	public static Font normalFont = null, boldFont=null;
	private static Font smallFont = null;

	public TextCell(String text) {
		this.lines = new String[] {text};
	}

	public TextCell(Icon icon, String text, String note) {
		setLeftElement(icon);
		this.lines = new String[] {text};
		this.label = text;
		this.note = note;
	}
	
	public TextCell(Icon icon, String text) {
		setLeftElement(icon);
		this.lines = new String[] {text};
		this.label = text;
	}

	public TextCell(String text, String note) {
		this.lines = new String[] {text};
		this.label = text;
		this.note = note;
	}
	
	public TextCell(Icon[] elements, String[] lines, String[] lineStyles) {
		setLeftElements(elements);
		this.lines = lines;
		this.lineStyles = lineStyles;
		// lines must hold at least one entry.
		this.label = this.lines[0];
	}
	
	public static void updateFingerFlag() {
		fingerEnabled = isFingerEnabled();
	}
	
	public static void setFingerEnabled(boolean enable) {
		RecordCache st = RecordCache.getStore("firststart");
		if (enable) st.putString("finger", "1"); else st.putString("finger", "0");
		fingerEnabled = isFingerEnabled();
	}
	
	public static boolean isFingerEnabled() {
		// Without pointer events finger mode is off, whatever is stored.
		if (!Talnolor.hasTouchScreen()) return false;
		
		RecordCache st = RecordCache.getStore("firststart");
		String v = st.getString("finger");
		// A missing entry means off, and any stored value other than "0" means on.
		if ((v != null) && !(v.equals("0"))) return true;
		return false;
	}
	
	public static void setFontSize(int size) {
		RecordCache st = RecordCache.getStore("Font");
		st.putString("size", "" + size);
		updateFonts();
	}
	
	public static int getFontSize() {
		RecordCache st = RecordCache.getStore("Font");
		String v = st.getString("size");
		// A stored non-numeric value makes parseInt throw NumberFormatException. A missing value
		// is stored as medium, so later calls read it back.
		if (v != null) return Integer.parseInt(v);
		// default is medium
		setFontSize(1);
		return 1;
	}
	
	/**
	 * Sizes outside 0 to 2 leave the fonts unchanged. The fonts start as null, so this must run
	 * before any cell is measured or drawn.
	 */
	public static void updateFonts() {
		switch (getFontSize()) {
		case 0: // small
			normalFont=Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
			boldFont=Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL);
			smallFont=Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
			break;
		case 1: // medium
			normalFont=Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			boldFont=Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			smallFont=Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
			break;
		case 2: // large
			normalFont=Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_LARGE);
			boldFont=Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE);
			smallFont=Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			break;
		}
		Icon.clearCache(); // clear the icon cache for the new size
	}
	
	public final void setNote(String newNote) {
		this.note = newNote;
	}
	
	public final void setText(String newText) {
		this.lines = new String[] {newText};
		this.label = newText;
	}

	public final void setLines(String[] newLines) {
		this.lines = newLines;
		// An existing label is kept, and only a cell without one takes the first new line. In that
		// case newLines must not be empty.
		if (this.label == null) this.label = lines[0];
	}

	/**
	 * elements and alignments are parallel arrays, and left elements carry alignment 0. Earlier
	 * left elements are replaced, others kept, and the new ones go in front in the given order. An
	 * empty result sets both arrays to null.
	 */
	private void setLeftElements(Icon[] elements) {
		Vector v = new Vector();
		Vector align = new Vector();
		if (this.elements != null) {
			for (int i=0;i<this.elements.length;i++) {
				v.addElement(this.elements[i]);
				align.addElement(new Integer(this.alignments[i]));
			}
			// delete all previous left elements (alignment 0), leave the others alone
			for (int i=0;i<v.size();) {
				if (((Integer) align.elementAt(i)).intValue() == 0) {
					v.removeElementAt(i);
					align.removeElementAt(i);
				} else i++;
			}
		}
		if (elements != null) {
			for (int i=0;i<elements.length;i++) {
				v.insertElementAt(elements[i], i);
				align.insertElementAt(new Integer(0), i); // insert in front
			}
		}
		if (v.size() == 0) {
			this.elements = null;
			this.alignments = null;
			return;
		}
		this.elements = new Icon[v.size()];
		v.copyInto(this.elements);
		this.alignments = new int[v.size()];
		for (int i=0;i<this.alignments.length;i++) this.alignments[i] = ((Integer)align.elementAt(i)).intValue();
	}

	public final void setLeftElement(Icon element) {
		if (element == null) {
			setLeftElements(null);
			return;
		}
		setLeftElements(new Icon[] {element});
	}

	/**
	 * Right elements carry Integer.MAX_VALUE, replace earlier right elements and go at the end,
	 * which keeps alignments ascending as the drawing loops require.
	 */
	public final void addRightElements(Icon[] elements) {
		Vector v = new Vector();
		Vector align = new Vector();
		if (this.elements != null) {
			for (int i=0;i<this.elements.length;i++) {
				v.addElement(this.elements[i]);
				align.addElement(new Integer(this.alignments[i]));
			}
			// delete all integer max value, leave the others alone
			for (int i=0;i<v.size();) {
				if (((Integer) align.elementAt(i)).intValue() == Integer.MAX_VALUE) {
					v.removeElementAt(i);
					align.removeElementAt(i);
				} else i++;
			}
		}
		if (elements != null) {
			for (int i=0;i<elements.length;i++) {
				v.addElement(elements[i]);
				align.addElement(new Integer(Integer.MAX_VALUE)); // append at the end
			}
		}
		if (v.size() == 0) {
			this.elements = null;
			this.alignments = null;
			return;
		}
		this.elements = new Icon[v.size()];
		v.copyInto(this.elements);
		this.alignments = new int[v.size()];
		for (int i=0;i<this.alignments.length;i++) this.alignments[i] = ((Integer)align.elementAt(i)).intValue();
	}

	public final void setRightElement(Icon element) {
		if (element == null) {
			addRightElements(null);
			return;
		}
		addRightElements(new Icon[] {element});
	}

	public final void setElements(Icon[] elements, Icon[] focusedElements, int[] alignments) {
		this.elements = elements;
		this.focusedElements = focusedElements;
		this.alignments = alignments;
	}

	public final void setShifted(boolean shifted) {
		this.layoutMode = 2;
	}
	
	public final void setExpandedLayout(int icon) {
		this.layoutMode = 1;
	}

	public final void setLabel(String newLabel) {
		this.label = newLabel;
	}
	public final String getLabel() {
		return this.label;
	}
	
	public final String getHint() {
		return hint;
	}

	public final void setHint(String newHint) {
		this.hint = newHint;
	}
	public final Object getData() {
		return this.data;
	}

	public void setData(Object o) {
		this.data = o;
	}

	public final void setWidth(int width) {
		this.width = width;
	}
	public final int getWidth() {
		if (width != 0) return width;
		return drawAt(null, 0, 0, this.width, getHeight());
	}

	public static int getLineHeight() {
		int h = normalFont.getHeight()+1;
		// Finger mode adds half a small-font line. A 14 px normal font and an 11 px small font
		// give 15 + 6 = 21.
		if (fingerEnabled) h += (smallFont.getHeight()+1)/2; // extra space
		return h;
	}
	
	public final int getHeight() {
		if (!this.visible) return 0;
		int h;
		if (width != 0) {
			h = drawAt(null, 0, this.width, 0, 20);
		} else {
			int norH = normalFont.getHeight()+1;
			
			h = norH;
			if (note != null) h += smallFont.getHeight()+1;
			
			if (elements != null && layoutMode == 1) {
				for (int i=0;i<elements.length;i++) {
					// An icon taller than the text sets the height to the icon height plus one
					// pixel.
					if (elements[i].getImageHeight() > h) h = elements[i].getImageHeight()+1;
				}
			}
		}
		if (topLineColor != -1) h++;
		// No cell is shorter than one line height, so finger mode rows keep their extra touch
		// space.
		if (h < getLineHeight()) h = getLineHeight();
		return h;
	}

	/**
	 * Sets the color of a line that is drawn below the control
	 * @param color
	 */
	public final void setBottomLineColor(int color) {
		this.bottomLineColor = color;
	}
	
	/**
	 * Sets the color of a line that is drawn above the control
	 * @param color
	 */
	public final void setTopLineColor(int color) {
		this.topLineColor = color;
	}

	/**
	 * Overridable hook, empty by default: OK on the selected item calls it with false, and code
	 * calls it with true to switch the item on.
	 */
	public void activate(boolean force) {
		
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	/**
	 * Draws the cell and returns its measured size
	 */
	public final int drawAt(Graphics g, int x, int y, int w, int h) {
		return drawWithCursor(g, x, y, w, h, null);
	}
	
	public final int drawWithCursor(Graphics g, int x, int y, int w, int h, String currentText) {
		int px=0, py=0, pw=0, ph=0;
		if (g != null) {
			// The caller's clip is saved here and restored before each return.
			px = g.getClipX();
			py = g.getClipY();
			pw = g.getClipWidth();
			ph = g.getClipHeight();
			g.clipRect(x, y, w, h);
		}

		// draw background
		if (g != null) {
			// first, sets the background color
			if (this.focused) {
				// The scaled copy is static and shared by all cells. It is rebuilt whenever
				// another image (compared by reference) or another size is drawn, so cells with
				// different images rescale on every paint.
				if (focusImage != null) {
					// adjust focus image to correct size if necessary
					if (cachedSource == null || !cachedSource.equals(focusImage) || cachedScaled.getWidth() != w || cachedScaled.getHeight() != h)
						cachedScaled = Codec.scaleImage(focusImage, w, h);
					cachedSource = focusImage;
					g.drawImage(cachedScaled, x, y, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(focusColor);
					g.fillRect(x, y, w, h);
				}
			} else { 
				if (backImage != null) {
					// adjust background image to correct size if necessary
					if (cachedSource == null || !cachedSource.equals(backImage) || cachedScaled.getWidth() != w || cachedScaled.getHeight() != h)
						cachedScaled = Codec.scaleImage(backImage, w, h);
					cachedSource = backImage;
					
					g.drawImage(cachedScaled, x, y, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setColor(backColor);
					g.fillRect(x, y, w, h);
				}
			}
			if (bottomLineColor != -1) {
				g.setColor(bottomLineColor);
				// draw just a line below the button, sort of "separator"
				g.drawLine(x, y+h-1, x+w, y+h-1);
			}
		}

		// if we have a top line, we'll want to draw it as well
		if (topLineColor != -1) {
			if (g != null) {
				g.setColor(topLineColor);
				// draw just a line above the button, sort of "separator"
				g.drawLine(x, y, x+w, y);
			}
			// The top line takes one pixel, so the content starts one row lower and gets one row
			// less.
			y++;
			h--;
		}

		// Without a fixed width the cell is one row and the return value is the used width. With a
		// fixed width the text wraps and the return value is the used height.
		if (width == 0) {
			int usedWidth = drawRow(g, x, y, w, h, currentText);
			if (g != null) {
				g.setClip(px, py, pw, ph);
			}
			return usedWidth;
		}
	
		Icon[] elements;
		if (focused && (focusedElements != null)) elements = focusedElements; else elements = this.elements;

		// position is sort of local to the button
		int dx = 0, rmw = 0, maxIconHeight = 0;

		// draw left and right elements first (towards the middle)
		if (elements != null)
		for (int i=0;i<elements.length;i++) {
			// j runs from the end, so left elements are placed from the left edge and right
			// elements from the right edge inward in one pass.
			int j = elements.length-i-1;
			if (elements[i] != null && alignments[i] == 0) {
				if (elements[i].getImageHeight() > maxIconHeight) maxIconHeight = elements[i].getImageHeight();
				int y2;
				// Left icons are centered on the taller of the text line and the minimum line
				// height.
				if (Math.max(normalFont.getHeight()+1, getLineHeight()) - elements[i].getImageHeight() > 0)
					y2 = y + (Math.max(normalFont.getHeight()+1, getLineHeight()) - elements[i].getImageHeight()) / 2;
				else
					y2 = y;
				// In the shifted layout icons move up by the full cell height, where the clip may
				// cut them.
				if (y2 < y) y2 = y;
				// must be in middle, even if stuff might stick over
				if (layoutMode == 2) y2 -= h;
				if (g != null) elements[i].draw(g, x+dx, y2, Graphics.LEFT | Graphics.TOP);
				dx += elements[i].getWidth()+1;
			}
			if (elements[j] != null && alignments[j] == Integer.MAX_VALUE) {
				if (elements[j].getImageHeight() > maxIconHeight) maxIconHeight = elements[j].getImageHeight();
				int y2, x2;
				
				// must be in middle, even if stuff might stick over
				y2 = y + (h - elements[j].getImageHeight()) / 2;
				if (y2 < y) y2 = y;
				if (layoutMode == 2) y2 -= h;
				if (g != null) {
					x2 = x + w - rmw - elements[j].getWidth();
					elements[j].draw(g, x2, y2, Graphics.LEFT | Graphics.TOP);
				 }
				rmw += elements[j].getWidth()+1;
			}
		}

		// draw text below or middle with already "prepared" Icon spaces
		if (dx > 0) dx += normalFont.stringWidth(" ");
		else dx++;
		// Next to icons the text gets a space of margin, without icons one pixel.
		if (rmw > 0) rmw += normalFont.stringWidth(" ");
		else rmw++;
		
		// starting position (in case we have right aligned text)
		int align = Graphics.LEFT | Graphics.TOP, rx = dx;
		if (lineStyles != null) {
			if (lineStyles.length > 0) {
				if (lineStyles[0].length() > 1) {
					if (lineStyles[0].charAt(1) == 'R') {
						// anchor the text at the right edge
						rx = w - rmw;
						align = Graphics.RIGHT | Graphics.TOP;
					}
				}
			}
		}
		// The wrap width comes from the fixed cell width, not from the passed w.
		int gw = this.width - dx - rmw;

		// draw all lines
		int endPosY = 0;
		// Lines are laid out only when there is no style array or it matches the lines one to one.
		// Otherwise endPosY stays 0.
		if (lines != null 
				 && (lineStyles == null || lines.length == lineStyles.length)) {
			endPosY = drawWrapped(g, lines, x+rx, y, gw, align);
		} else {
			endPosY = 0;
		}
		// cursor behind the current text
		if (currentText != null) {
			g.fillRect(x + rx + normalFont.stringWidth(currentText), y, 
					   2,	 
					   normalFont.getHeight());
		}

		// draw note with line break
		if (note != null) {
			if (g != null) {
				// Color slot lines.length belongs to the note.
				if (focused && focusLineColors != null && lines.length < focusLineColors.length) {
					g.setColor(focusLineColors[lines.length]);
				} else if (lineColors != null && lines.length < lineColors.length) {
					g.setColor(lineColors[lines.length]);
				}
				// switch to small font
				g.setFont(smallFont);
				g.drawString(note, x+dx, y+endPosY + 1, Graphics.LEFT|Graphics.TOP);
			}
			endPosY += smallFont.getHeight() + 1;
		}

		// The expanded layout is at least as tall as its tallest icon.
		if (layoutMode == 1)
			if (endPosY < maxIconHeight) endPosY = maxIconHeight;

		if (g != null) {
			g.setClip(px, py, pw, ph);
		}
		return endPosY;
	}

	// Draws the cell without a fixed width and returns the used width
	private int drawRow(Graphics g, int x, int y, int w, int h, String currentText) {

		Icon[] elements;
		if (focused && (focusedElements != null)) elements = focusedElements; else elements = this.elements;

		// position is sort of local to the button
		int dx = 0, rmw = 0, dx2 = 0;
		
		// shift in y for sufficient space of all labels in button
		int dy = (h-getHeight())/2;
		// && binds tighter than ||. The lines are centered on the bold line height when the note
		// is empty, or when there is no note and finger mode is on.
		if ((note != null && note.equals("")) || (note == null) && fingerEnabled) {
			dy = (h-(boldFont.getHeight()+1))/2;
		}
		
		// find last line that is not right aligned
		int line = lines.length-1;
			
		// In a style string, char 0 'B' means bold and char 1 'R' means right-aligned, so each
		// string needs at least two characters. The rest is a template whose width is reserved for
		// the line.
		if (lineStyles != null 
				&& lineStyles[lineStyles.length-1].charAt(1) == 'R') {
			// draw right elements first if at final line
			int i = -1;
			if (elements != null) i = elements.length-1;
			// Elements are taken from the end, so alignments must be ascending. Those at or past
			// lines.length sit at the far right, outside any right-aligned text.
			while (i >= 0 && alignments[i] >= lines.length) {
				int y2, x2;
				if (normalFont.getHeight()+1 - elements[i].getImageHeight() > 0)
					y2 = y + (normalFont.getHeight()+1 - elements[i].getImageHeight()) / 2;
				else
					y2 = y;
				if (y2 < y) y2 = y;
				// must be in middle, even if stuff might stick over
				if (layoutMode == 2) y2 -= h;
				if (g != null) {
					x2 = x + w - rmw - elements[i].getWidth();
					elements[i].draw(g, x2, y2+dy, Graphics.LEFT | Graphics.TOP);
				}
				rmw += elements[i].getWidth()+1;
				i--;
			}
			
			// right aligned lines are drawn from the right end backwards
			while (line >= 0 && lineStyles[line].charAt(1) == 'R') {

				// draw the right aligned text
				Font f1 = boldFont;
				if (lineStyles[line].charAt(0) != 'B') f1 = normalFont;

				int lineSize = f1.stringWidth(lines[line]);

				if (g != null) {
					// set the color for each line separately
					if (focused && focusLineColors != null) {
						if (line < focusLineColors.length) {
							g.setColor(focusLineColors[line]);
						} else {
							g.setColor(focusLineColors[focusLineColors.length-1]);
						}
					} else if (lineColors != null) {
						if (line < lineColors.length) {
							g.setColor(lineColors[line]);
						} else {
							g.setColor(lineColors[lineColors.length - 1]);
						}
					}
					g.setFont(f1);
					int dy2 = (normalFont.getHeight()-f1.getHeight()-1)/2;
					g.drawString(lines[line], x + w - rmw - lineSize, y + dy2 + dy + 1, Graphics.LEFT|Graphics.TOP);
				}
				// After a line's text, elements aligned at or above that line are placed to its
				// left.
				rmw += 1 + Math.max(f1.stringWidth(lineStyles[line].substring(2)), lineSize);
				
				// draw elements again if right aligned (on the left side of this!)
				while (i >= 0 && alignments[i] >= line) {
					int y2, x2;
					if (normalFont.getHeight()+1 - elements[i].getImageHeight() > 0)
						y2 = y + (normalFont.getHeight()+1 - elements[i].getImageHeight()) / 2;
					else
						y2 = y;
					if (y2 < y) y2 = y;
					// must be in middle, even if stuff might stick over
					if (layoutMode == 2) y2 -= h;
					if (g != null) {
						x2 = x + w - rmw - elements[i].getWidth();
						elements[i].draw(g, x2, y2+dy, Graphics.LEFT | Graphics.TOP);
					}
					rmw += elements[i].getWidth()+1;
					i--;
				}
				line--;
			}
			// One space separates the right-aligned block from the left part.
			rmw += normalFont.stringWidth(" ");
		}
		
		int px=0, py=0, pw=0, ph=0;
		if (g != null) {
			px = g.getClipX();
			py = g.getClipY();
			pw = g.getClipWidth();
			ph = g.getClipHeight();
			// The left part is clipped short of the right-aligned block so it cannot draw over it.
			g.clipRect(x, y, w-rmw, h);
		}

		// If the first element is not left-aligned, a one-pixel margin keeps the text off the
		// edge.
		if (alignments != null && alignments.length > 0 && alignments[0] != 0) dx++;

		// draw front aligned elements and text next
		int i = 0;
		for (int j=0;j<line+1;j++) {
			boolean found = false;
			
			// An element with alignment j is drawn just before line j. The shared index i draws
			// each element once, in array order.
			while (alignments != null && i < alignments.length && alignments[i] <= j) {
				if (elements[i] != null) {
					// line has to be in height of first (biggest) line, no effect on one liner
					int y2;
					if (j != 0) {
						y2 = y + (normalFont.getHeight()+1 - elements[i].getImageHeight()) / 2;
					} else {
						y2 = y + (h - elements[i].getImageHeight()) / 2;
					}
					if (y2 < y) y2 = y;
					// must be in middle, even if stuff might stick over
					if (layoutMode == 2) y2 -= h;
					if (g != null)
						elements[i].draw(g, x+dx, y2, Graphics.LEFT | Graphics.TOP);
					dx += elements[i].getWidth()+1;
					found = true;
				}
				i++;
			}
			// The note is indented to where the text of the first line starts.
			if (found) {
				dx += normalFont.stringWidth(" ");
				// note this after first line only
				if (j == 0) dx2 = dx;
			}

			int lineStart = dx;
			int lineEnd;

			// Draw one string here only
			Font f1 = boldFont;
			if (lineStyles != null) {
				if (lineStyles[j].charAt(0) != 'B') f1 = normalFont;

				int lineSize = f1.stringWidth(lines[j]);
				// A right-aligned line ends at the template width. A 40 px template with 30 px of
				// text starts the text 10 px further right.
				int textSize = f1.stringWidth(lineStyles[j].substring(2));

				// add offset for right alignment
				if (lineStyles[j].charAt(1) == 'R')
					lineStart += textSize - lineSize;

				lineEnd = dx + Math.max(lineSize, textSize);
			} else {
				lineEnd = dx + f1.stringWidth(lines[j]);
			}

			if (g != null) {
				if (focused && focusLineColors != null && j < focusLineColors.length) {
					g.setColor(focusLineColors[j]);
				} else if (lineColors != null && j < lineColors.length) {
					g.setColor(lineColors[j]);
				}
				g.setFont(f1);
				// Adjust vertical position to match baseline.
				int dy2 = (normalFont.getHeight()-f1.getHeight()-1)/2;
				g.drawString(lines[j], x + lineStart, y + dy2 + dy + 1, Graphics.LEFT|Graphics.TOP);
			}
			dx = lineEnd + normalFont.stringWidth(" ");

		}

		if (lineStyles == null || (lineStyles[lineStyles.length-1].charAt(1) != 'R')) {
			// draw rest of left aligned elements as final
			// (right aligned ones are handled above)
			while (alignments != null && i < alignments.length && alignments[i] >= lines.length) {
				int y2;
				if (normalFont.getHeight()+1 - elements[i].getImageHeight() > 0)
					y2 = y + (normalFont.getHeight()+1 - elements[i].getImageHeight()) / 2;
				else
					y2 = y;
				if (y2 < y) y2 = y;
				// must be in middle, even if stuff might stick over
				if (layoutMode == 2) y2 -= h;
				if (g != null)
					elements[i].draw(g, x+dx, y2+dy, Graphics.LEFT | Graphics.TOP);
				dx += elements[i].getWidth()+1;
				i++;
			}
		}

		if (note != null) {
			if (g != null) {
				if (focused && focusLineColors != null && lines.length < focusLineColors.length) {
					g.setColor(focusLineColors[lines.length]);
				} else if (lineColors != null && lines.length < lineColors.length) {
					g.setColor(lineColors[lines.length]);
				}
				// switch to small font
				g.setFont(smallFont);
				g.drawString(note, x+dx2, y+dy + 1 + (boldFont.getHeight()+1), Graphics.LEFT|Graphics.TOP);
				if (currentText != null) {
					g.fillRect(x + dx2 + smallFont.stringWidth(currentText), 
							   y + dy + 1 + (boldFont.getHeight()+1), 
							   2,	 
							   smallFont.getHeight());
				}				
			}
		}

		if (g != null) {
			g.setClip(px, py, pw, ph);
		}

		// final value is the maximum of both elements
		int max = 0;
		if (note != null) max = dx2 + smallFont.stringWidth(note);
		// The result is the wider of the note and the row of lines, icons and right-aligned block.
		return Math.max(max, dx + rmw);
	}

	public final void setLineColors(int[] lineColors) {
		this.lineColors = lineColors;
	}
	public final void setFocusLineColors(int[] focusLineColors) {
		this.focusLineColors = focusLineColors;
	}

	public final void setLineStyles(String[] lineStyles) {
		this.lineStyles = lineStyles;
	}

	/**
	 * Sets the background color for unfocused (normal state) buttons
	 * @param color is the new color
	 */
	public final void setBackColor(int color) {
		this.backColor = color;
	}
	public final int getBackColor() {
		return backColor;
	}
	/**
	 * Sets the background color for focused (selected) buttons
	 * @param color is the new color
	 */
	public final void setFocusColor(int color) {
		this.focusColor = color;
	}
	public final int getFocusColor() {
		return focusColor;
	}

	/**
	 * Marks this item; the parameter is not evaluated.
	 * @param marked
	 */
	public final void setMarked(boolean marked) {
		this.marked = true;
	}
	public final boolean isMarked() {
		return this.marked;
	}

	/**
	 * Sets the background image used when the cell is not focused
	 * @param image is the new image
	 */
	public final void setBackImage(Image image) {
		this.backImage = image;
	}

	/**
	 * Sets the background image used when the cell is focused
	 * @param image is the new image
	 */
	public final void setFocusImage(Image image) {
		this.focusImage = image;
	}

	public final void setLineColor(int newLineColor) {
		// The extra slot colors the note. The size follows the lines at the time of this call.
		this.lineColors = new int[this.lines.length+1]; // one is for the note
		for (int i=0;i<lineColors.length;i++) lineColors[i] = newLineColor;
	}

	public final void setFocusLineColor(int newFocusLineColor) {
		this.focusLineColors = new int[this.lines.length+1]; // one is for the note
		for (int i=0;i<focusLineColors.length;i++) focusLineColors[i] = newFocusLineColor;
	}

	/**
	 * Overridable hook, empty by default: a sideways scroll of the item reached its limit.
	 */
	public void onScrollLimit(boolean forward) {
		
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public final boolean isVisible() {
		return this.visible;
	}

	public final void setStyle(String style) {
		setStyle(style, false, true);
	}

	public final void setStyle(String style, boolean odd) {
		setStyle(style, odd, true);
	}

	public final void setStyle(String style, boolean odd, boolean withTextColors) {
		LayoutStyles.getInstance().applyStyle(this, style, odd, withTextColors);	
    }

	// layout cursor: pixel position in the current line and line number
	private int cursorX = 0, cursorY = 0;
	
	/**
	 * Lays out the given lines with word wrapping and draws them if g is not null
	 * @return the used height
	 */
	private int drawWrapped(Graphics g, String[] s, int x, int y, int w, int align) {
		cursorX = 0; cursorY = 0;
		for (int line=0;line<s.length;line++) {
			int ox = cursorX, oy = cursorY;

			Font f1;
			// Here a 'B' anywhere in the style string means bold, while drawRow looks at the
			// first character only.
			if (lineStyles != null && lineStyles[line].indexOf("B") != -1) f1 = boldFont;
			else f1 = normalFont;
			
			if (g != null) {
				if (focused && focusLineColors != null) {
					if (line < focusLineColors.length) {
						g.setColor(focusLineColors[line]);
					} else {
						g.setColor(focusLineColors[focusLineColors.length-1]);
					}
				} else if (lineColors != null) {
					if (line < lineColors.length) {
						g.setColor(lineColors[line]);
					} else {
						g.setColor(lineColors[lineColors.length - 1]);
					}
				}
				g.setFont(f1);
			}

			// white space, line feeds, ':' and '-' end the units used for wrapping
			Vector v = new Vector();
			StringBuffer buf = new StringBuffer();
			for (int i=0;i<s[line].length();i++) {
				char t = s[line].charAt(i);
				
				// a line feed becomes a unit of its own
				if (t == '\n') {
					// A line feed first flushes the pending text and then becomes a unit of its
					// own, which wrapUnits() turns into a row break. Other separators stay at the end
					// of their unit: "ab cd-ef" gives "ab ", "cd-", "ef".
					v.addElement(buf.toString());
					buf.setLength(0);
				}
				
				buf.append(t);
				if (t == '\n' || t == ' ' || t == ':' || t == '-') {
					v.addElement(buf.toString());
					buf.setLength(0);
				}
			}
			// The remainder is always added, possibly as an empty string, which wrapUnits() appends
			// without effect.
			v.addElement(buf.toString());
			buf.setLength(0);
			
			v = wrapUnits(v, w, f1);
			for (int i=0;i < v.size();i++) {		
				// Only the first fragment continues at the old cursorX. Later fragments start at
				// the left edge of a new row.
				if (i > 0) ox = 0; // first is rest of the line unwrapped
				
				if (g != null) {
					int avgy = (normalFont.getHeight() - f1.getHeight()-1) / 2;
					g.drawString( (String) v.elementAt(i), x + ox, y+avgy+ (oy + i)*(normalFont.getHeight()+1)+1, align);
				}
			} 
		}
		// Every row reached counts, including a partial last one. With a 14 px normal font and one
		// wrap (cursorY 1) this gives 2 * 15 = 30.
		return (cursorY+1) * (normalFont.getHeight()+1);
	}

	/**
	 * Wraps the units of the vector into lines that fit the given width
	 * and advances the layout cursor
	 * @param v the units of one line
	 * @param width available width
	 * @param f font used for measuring
	 */
	private Vector wrapUnits(Vector v, int width, Font f) {
		Vector v2 = new Vector();
		StringBuffer buf = new StringBuffer();

	    for (Enumeration e = v.elements();e.hasMoreElements();) {
			String s = (String) e.nextElement();
			if (s.equals("\n")) {
				v2.addElement(buf.toString());
				buf.setLength(0);
				cursorX = 0; cursorY++;
			} else {
				buf.append(s);
				
				// does it fit onto this line?
				while (f.stringWidth(buf.toString().trim()) > width - cursorX) {
					// Trailing blanks are trimmed before measuring, so the space that ends a unit
					// never forces a wrap by itself. When the buffer holds only the current unit,
					// it cannot shed an earlier one: it either moves to a fresh row or is cut
					// character by character.
					if (buf.length() == s.length())
					{
						if (cursorX > 0)
						{	
							// start the unit on a new line and check again
							v2.addElement("");
							// The empty entry stands for the row the unit did not fit on. The
							// caller advances one row per entry, so without it the unit would be
							// drawn over the previous text.
							cursorX = 0 ; cursorY++;
							continue;
						}
						
						// cut the unit until it fits
						do {
							buf.setLength(Math.max(0, buf.length()-1));
						} while (f.stringWidth(buf.toString()) > width - cursorX 
							  && buf.length()>0);
						
						v2.addElement(buf.toString());
						// keep the rest for the next line
						s = s.substring(buf.length());
					}
					else
					{	
						// remove the last unit and store the line
						buf.setLength(Math.max(0, buf.length() - s.length()));
						v2.addElement(buf.toString());
					}
					cursorX = 0; cursorY++;
					
					buf.setLength(0);
					buf.append(s);
				} 
			}
		}

		// The last fragment stays open: cursorX moves past it, so the next source line continues
		// on the same row.
		v2.addElement(buf.toString());
		cursorX += f.stringWidth(buf.toString());
		return v2;
	}

}
