package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * A list screen for showing a (mostly HTML) text with clickable links.
 */
public final class LinkScreen extends ListScreen implements CommandListener
{
  private Displayable target;
  private TextCell backItem = Talnolor.createBackItem();

  /** 
   * Create a new LinkScreen.
   * @param caption The caption of the screen. Can be <code>null</code>.
   * @param text The text to be displayed in the footer of the screen.
   * @param target The screen to display when back is pressed.
   */
  public LinkScreen(String caption, String text, Displayable target)
  {
    this(caption,text,target,null);
  }

  /** 
   * Create a new LinkScreen.
   * @param caption The caption of the screen. Can be <code>null</code>.
   * @param text The text to be displayed in the footer of the screen.
   * @param target The screen to display when back is pressed.
   * @param img not used, no image is passed on.
   */
  private LinkScreen(String caption, String text, Displayable target, Image img)
  {
    this(caption,text,target,null,false);
  }

  /** 
   * Create a new LinkScreen.
   * @param caption The caption of the screen. Can be <code>null</code>.
   * @param text The text to be displayed in the footer of the screen.
   * @param target The screen to display when back is pressed.
   * @param img image to display below the text. Can be <code>null</code>.
   * @param showLogo not used.
   */
  private LinkScreen(String caption, String text, Displayable target, Image img,boolean showLogo)
  {
    super();

    // The commands
    addCommand(okCommand);
    addCommand(backCommand);

    setCommandListener(this);

    this.target = target;

    styleRows = false;
    wrapAround = false;

    if (caption != null) setHeaderItem(new TextCell(new Icon(Talnolor.logoImage),caption));

    Vector v = parseLinks(text);
    
    // Panel with the back button
    v.insertElementAt(backItem,0);
    
    // Graphic footer
    if (img != null)
    {
      TextCell imageItem = new TextCell(new Icon(img),"");
     scrollRowsTogether = true;
      imageItem.setHint("no select");
      imageItem.setExpandedLayout(1);
      imageItem.setStyle(LayoutStyles.noSelectKey);
      v.addElement(imageItem);      
    }

    TextCell[] items = new TextCell[v.size()];
    v.copyInto(items);
    setItems(items);
  }

  public void commandAction(Command c, Displayable d)
  {
    if (c == backCommand) Talnolor.showScreen(target);
    else if (c == okCommand)
    {
      // handle link etc.
      TextCell current = getSelectedItem();
      if (current == null) return;

      // OK on a link opens it. OK on any other item returns to the target screen.
      if (handlePlatformRequest(current)) return;

      Talnolor.showScreen(target); // Return to current Display
    }
  }

  /** 
   * Handles a platform request. This method checks if the item has the hint 'plattformrequest'
   * and if so, the item label is interpreted as an URL and the request is sent 
   * by platformRequest().
   * If the platform request was successful the MIDlet is terminated.
   * @param item A TextCell with a (platformrequest hint).
   * @return true, if the item has the platformrequest hint, else false.
   */
  public static boolean handlePlatformRequest(TextCell item)
  {
    boolean handled = false;

    // handle links
    if (item.getHint() != null && item.getHint().equals("plattformrequest"))
    {
      boolean ok = false;
      // Any exception counts as failure. The MIDlet only exits when platformRequest returns true,
      // which in MIDP means the request is served after the MIDlet exits.
      try { ok = Talnolor.app.platformRequest(item.getLabel()); }
      catch (Exception ex) { ok = false; }
      if (ok) Talnolor.app.exitApp();
      // A link item is reported as handled even if the request failed, so callers do not treat it
      // as a normal selection.
      handled = true;
    }
    return handled;
  }
  
  /**
   * Splits the text into ListItems that represent text, links and phone numbers.
   * HTML links typically consist of three parts: &lt;a, &gt; and &lt;/a&gt;. 
   * The scanned links are returned as a list of elements.
   * @param str The string to be parsed.
   * @return A Vector containing the ListItems, empty if the string is null or blank
   */
  public static Vector parseLinks(String str)
  {
    // parse text for potential links
    Vector items = new Vector();
    if (str == null || str.trim().length() == 0) return items;
    // Every branch moves pos forward, and the loop stops once pos reaches the string length.
    int pos = skipWhitespace(str,0);
    do
    {
      // check if next text is a potential link
      if (str.startsWith("http://",pos) || str.startsWith("www.",pos)) // plain link
      {
        int end = findLinkEnd(str,pos); // link ends with whitespace
        if (end == -1) end = str.length();
        TextCell item = new TextCell(str.substring(pos,end));
        item.setHint("plattformrequest");
        String lbl = str.substring(pos,end);
        if (!lbl.startsWith("http://")) lbl = "http://" + lbl;
  
        // strip special character at end of string, caused by sentence structure
        char c = lbl.charAt(lbl.length()-1);
        if (c >= 'a' && c <= 'z' ||
            c >= 'A' && c <= 'Z' ||
            c >= '0' && c <= '9')
        {
          // nothing
        }
        else lbl = lbl.substring(0,lbl.length()-1);
  
        item.setLabel(lbl);
        item.setStyle(LayoutStyles.extLinkKey);
        items.addElement(item);
        
        pos = skipWhitespace(str,end);
      }
      else if (str.startsWith("<a",pos)) // HTML link
      {
        int hrefStart = str.indexOf(" href=\"",pos);
        // An href found only past this tag's '>' belongs to a later tag.
        if (hrefStart > str.indexOf('>',pos)) hrefStart = -1;
        if (hrefStart == -1)
        {
          // Unsupported link format: filter out link tag (from pos to end of link tag)
          int tagEnd = str.indexOf('>',pos);
          // With no '>', tagEnd+1 equals the string length, so the rest of the text is discarded
          // and the loop ends.
          if (tagEnd == -1) tagEnd = str.length() - 1;
          pos = skipWhitespace(str,tagEnd+1);
        }
        else
        {
          hrefStart += " href=\"".length();
          int hrefEnd = str.indexOf("\"",hrefStart);
          if (hrefEnd == -1)
          {
            // Unsupported link format: filter out link tag (from pos to end of link tag)
            int tagEnd = str.indexOf('>',pos);
            if (tagEnd == -1) tagEnd = str.length() - 1;
            pos = skipWhitespace(str,tagEnd+1);
          }
          else
          {
            String link = str.substring(hrefStart,hrefEnd);
            pos = str.indexOf('>',pos);
            // A tag with no closing '>' ends parsing without adding an item.
            if (pos == -1) pos = str.length();
            else
            {
              pos = skipWhitespace(str,pos+1);
  
              int linkEnd = str.indexOf("</a>",pos);
              // Without "</a>", no item is added and pos stays just past '>' and the whitespace
              // after it. The link text is then parsed as ordinary text in the next round.
              if (linkEnd != -1)
              {
                TextCell item = new TextCell(str.substring(pos,linkEnd).trim());
                item.setHint("plattformrequest");
                item.setLabel(link.trim());
                item.setStyle(LayoutStyles.extLinkKey);
                items.addElement(item);
      
                pos = skipWhitespace(str,linkEnd + "</a>".length());
              }
            }
          }
        }
      }
      else // check if text is potential phone number
      {
        // Phone numbers are only recognised when they start with '+' or '0'.
        if ((str.startsWith("+",pos) || str.startsWith("0",pos)) && isPhoneNumber(str,pos))
        {
          int phoneEnd = findNumberEnd(str,pos);
          String number = str.substring(pos,phoneEnd);

          TextCell item = new TextCell(number);
          item.setHint("plattformrequest");

          // The dialed label is "tel:" plus the number without formatting. For example, "+49 (0)30
          // 123-456" drops "(0)", then its spaces and dash, and becomes "tel:+4930123456". The
          // visible text keeps the original form.
          item.setLabel("tel:" + stripPhoneFormatting(number));
          item.setStyle(LayoutStyles.extLinkKey);
          items.addElement(item);

          pos = skipWhitespace(str,phoneEnd);
        }
        else
        {
          /* The current string doesn't start with a link: find next potential start of the link
           * by searching for next index of valid start points.
           * Note: valid start points: <a, http://, www., phone numbers starting with + or 0
           */
          int end = str.indexOf("<a",pos);
          if (end == -1) end = str.length();
          int hidx = str.indexOf("http://",pos);
          if (hidx == -1) hidx = str.length();
          int widx = str.indexOf("www.",pos);
          if (widx == -1) widx = str.length();
          int pidx = str.indexOf("+",pos);
          while (pidx != -1 && !isPhoneNumber(str,pidx)) pidx = str.indexOf("+",findNumberEnd(str,pidx));
          if (pidx == -1) pidx = str.length();
          int zidx = str.indexOf("0",pos);
          while (zidx != -1 && !isPhoneNumber(str,zidx)) zidx = str.indexOf("0",findNumberEnd(str,zidx));
          if (zidx == -1) zidx = str.length();
          // The text run ends at the nearest possible link or number start, or at the end of the
          // string.
          end = Math.min(Math.min(end,hidx),Math.min(pidx,zidx));
          end = Math.min(end,widx);
  
          TextCell item = buildTextItem(str.substring(pos,end).trim(),false);
          item.setMarked(true);
          item.setHint("no select");
          item.setStyle(LayoutStyles.noSelectKey);
          items.addElement(item);
          // pos is not whitespace-skipped here, because end already points at the next candidate
          // that the following round has to handle.
          pos = end;
        }
      }
    }
    while (pos < str.length());

    return items;
  }
  
  /**
   * Locates the end of a link starting from position pos (next whitespace or '&lt;').
   */
  private static int findLinkEnd(String string, int pos)
  {
    int end = pos;
    while (end < string.length() && string.charAt(end) > ' ' && string.charAt(end) != '<') end++;

    return end;
  }

  /**
   * Skips whitespace starting from position pos and returns the next position.
   */
  private static int skipWhitespace(String string, int pos)
  {
    int end = pos;
    while (end < string.length() && string.charAt(end) <= ' ') end++;

    return end;
  }

  /**
   * Extends the number across single separators that are followed by a digit. For example, "030
   * 123-456 x" yields "030 123-456", since the space before "x" stops it. The result is then cut
   * at the first ',' or '.'.
   */
  private static int findNumberEnd(String string, int pos) 
  {
    int end = findLinkEnd(string,pos);
    // With a single character after the number there is nothing to extend across, but the comma
    // and dot below are still stripped.
    if (end != string.length()-1) while (end + 1 < string.length() &&
           (Character.isDigit(string.charAt(end+1)) || "- /()*".indexOf(string.charAt(end+1)) != -1) &&
           ("- /()*".indexOf(string.charAt(end+1)) == -1 || end + 2 >= string.length() || Character.isDigit(string.charAt(end+2))))
    {
      end = findLinkEnd(string,end+1);
    }

    // strip comma at the end of phone number, that is usually used to separate numbers from further text
    if (string.substring(pos,end).indexOf(',') != -1) end = pos + string.substring(pos,end).indexOf(',');

    // strip dot at the end of phone number, that is usually used to terminate numbers but isn't part of the number
    else if (string.substring(pos,end).indexOf('.') != -1) end = pos + string.substring(pos,end).indexOf('.');

    return end;
  }

  /**
   * Rejects a start that follows a digit, so a '0' inside "2010" is never a number. The span must
   * hold only digits, separators and a leading '+'. '*' may appear only last, the first three
   * characters must be digits or a leading '+', and at least 6 digits are required.
   */
  private static boolean isPhoneNumber(String str, int startPos)
  {
    if (startPos != 0 && Character.isDigit(str.charAt(startPos - 1))) return false;

    int pos = startPos;
    String sub = str.substring(pos,findNumberEnd(str,pos));
    int len = 0;
    for (int i = 0; i < sub.length(); i++)
    {
      char c = sub.charAt(i);
      if (Character.isDigit(c)) len++;
      else if ("- /()*".indexOf(c) != -1 || c == '+') ; // ok
      else return false;

      if (c == '+' && i != 0) return false; 
      if (c == '*' && i != sub.length() - 1) return false;
      if (i < 3 && !Character.isDigit(c) && c != '+') return false;
    }

    return len < 6 ? false : true;
  }
  
  private static String stripPhoneFormatting(String str)
  {
    // Only a one-character group in parentheses such as "(0)" is removed, judged by the first '('
    // and first ')'. All remaining separators, including '*', are removed afterwards.
    int open = str.indexOf('(');
    int close = str.indexOf(')');
    if (open != -1 && close != -1 && close - open == 2)
    {
      str = str.substring(0,open) + str.substring(close+1);
    }

    String chars = " -/()*";
    for (int i = 0; i < chars.length(); i++)
    {
      int idx;
      while ((idx = str.indexOf(chars.charAt(i))) != -1)
      {
        str = str.substring(0,idx) + str.substring(idx+1);
      }
    }

    return str;
  }

  private static TextCell buildTextItem(String text, boolean collapseWhitespace)
  {
    if (text == null || text.length() == 0) return null; // don't create a link item for NULL-Display or empty strings
  
    int match = 0;
    int pos = 0;
    int start = 0;
  
    Vector nodes = new Vector();
    Vector styles = new Vector();
    Vector lineColorStyles = new Vector();
  
    String currentStyle = "";
    int currentLineColorStyle = 0;
    
    
      // remove linebreaks from text first
      if (collapseWhitespace)
      {
        StringBuffer sb = new StringBuffer(text);
        
        for (int i = 0; i < sb.length(); i++)
        {
          if (sb.charAt(i) < ' ') sb.setCharAt(i,' ');
        }
  
        // Collapses each run of spaces to a single space.
        for (int i = 0; i < sb.length(); i++)
        {
          if (sb.charAt(i) == ' ')
          {
            while (i+1 < sb.length() && sb.charAt(i+1) == ' ') sb.deleteCharAt(i+1);
          }
        }
        text = sb.toString().trim();
      }
      else // remove windows/mac linebreaks as well
      {
        // "\r\n" is replaced first so that it produces one break, not two. Line breaks become <br>
        // so the tag loop turns them into "\n" nodes.
        while ((match = text.indexOf("\r\n")) >= 0)
        {
          text = text.substring(0,match) + "<br>" + (match + 2 < text.length() ? text.substring(match + 2) : "");
        }
    
        while ((match = text.indexOf("\r")) >= 0)
        {
          text = text.substring(0,match) + "<br>" + (match + 1 < text.length() ? text.substring(match + 1) : "");
        }
    
        while ((match = text.indexOf("\n")) >= 0)
        {
          text = text.substring(0,match) + "<br>" + (match + 1 < text.length() ? text.substring(match + 1) : "");
        }
    
        while ((match = text.indexOf("\t")) >= 0)
        {
          text = text.substring(0,match) + " " + (match + 1 < text.length() ? text.substring(match + 1) : "");
        }
      }
  
    // run through text looking for tags
    

    while (pos < text.length())
    {
      int mid = text.indexOf("<",pos);
    
      int end = text.indexOf(">",(mid >= 0 ? mid : pos));
      String tag;
      String tagStr;
    
      if (mid == -1 || end == -1 || mid >= end) // no more tags in text, strip remaining text as label
      {
        String sub = text.substring(pos);
    
        if (sub.length() > 0) // beware of adding empty strings
        {
          nodes.addElement(XmlParser.unescape(sub));
          styles.addElement(currentStyle.equals("B") ? "B" : "");
          lineColorStyles.addElement(new Integer(currentLineColorStyle));
        }
        
        break; // end of the party
      }
    
      // found something:
      // check for next space and cancel it if it's outside tag => end of tag is then the closing >
      match = text.indexOf(" ",mid);
      // The tag name ends at the first space inside the tag, or at '>'. For example, <font
      // color="#FF0000"> gives "font".
      match = ((match > end) || (match == -1)) ? end : match;
    
      // get tag itself and find out what is it
      tag = text.substring(mid + 1,match).trim();
      tagStr = tag.toLowerCase();
    
      // get string between last tag and current one, unescape it and add it
      String sub = text.substring(pos,mid);
    
      if (sub.length() > 0) // beware of adding empty strings
      {
        nodes.addElement(XmlParser.unescape(sub));
        styles.addElement(currentStyle.equals("B") ? "B" : "");
        lineColorStyles.addElement(new Integer(currentLineColorStyle));
      }
    
      // insert additional elements if tag is <br>
      if (tagStr.equals("br") || tagStr.equals("br/"))
      {
        nodes.addElement("\n");
        styles.addElement("");
        lineColorStyles.addElement(new Integer(currentLineColorStyle));
      }
      else if (tagStr.equals("font"))
      {
        start = text.indexOf("color=\"#",match);
    
        // A colour found only past this tag's '>' belongs to a later tag.
        if (start != -1 && start < end)
        {
          start += "color=\"#".length();
          int colorEnd = text.indexOf('\"',start);
          if (colorEnd != -1)
          {
            try 
            {
              // The colour is parsed as hex: "FF0000" gives 16711680. If parsing fails, the
              // previous colour is kept.
              currentLineColorStyle = Integer.parseInt(text.substring(start,colorEnd),16);
            }
            catch (Exception ex)
            {
            }
          }
        }
      }
      else if (tagStr.equals("/font"))
      {
        // There is no colour stack: </font> always resets to 0, even after nested font tags.
        currentLineColorStyle = 0;
      }
      else if (tagStr.equals("b"))
      {
        currentStyle = "B";
      }
      else if (tagStr.equals("/b"))
      {
        currentStyle = "";
      }
    
      // Unknown tags are dropped, and parsing resumes after '>'.
      pos = end + 1;
    }
    
      // give user some generic string if content is empty
    if (nodes.size() == 0)
    {
      // Guarantees at least one node, so the item never gets empty arrays.
      nodes.addElement("");
      styles.addElement("");
      lineColorStyles.addElement(new Integer(currentLineColorStyle));
    }
  
    String[] str = new String[nodes.size()];
    nodes.copyInto(str);
  
    String[] strStyles = new String[styles.size()];
    styles.copyInto(strStyles);

    int[] strLineColorStyles = new int[lineColorStyles.size()];
    for (int k = 0; k < lineColorStyles.size(); k++)
    {
      strLineColorStyles[k] = ((Integer)lineColorStyles.elementAt(k)).intValue();
    }
    
    // nodes, styles and line colours are parallel arrays: entry k describes node k.
    TextCell item = new TextCell(null,str,strStyles);
    item.setStyle(LayoutStyles.noSelectKey);
    item.setLineColors(strLineColorStyles);
    
    return item;
  }
}
