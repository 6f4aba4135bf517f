package app.ui;

import de.talnolor.j2me.Talnolor;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Static helpers for byte arrays, splitting and joining text, Latin-1 and UTF-8 conversion, image
 * scaling and small value mappings.
 */
public final class Codec {

  /**
   * Base64 alphabet.
   */
  private static char[] base64Chars;

  static {
    byte[] alphabet = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78,
        79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101,
        102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115,
        116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56,
        57, 43, 47};
    // Filled in the order A-Z, a-z, 0-9, '+', '/', so index i is the character for the 6-bit value
    // i; exactly 64 entries, and i ends at 63.
    base64Chars = new char[64];
    int i = 0;
    for (char c = 'A'; c <= 'Z'; c++) {
      base64Chars[i++] = c;
    }
    for (char c = 'a'; c <= 'z'; c++) {
      base64Chars[i++] = c;
    }
    for (char c = '0'; c <= '9'; c++) {
      base64Chars[i++] = c;
    }
    base64Chars[i++] = '+';
    base64Chars[i] = '/';
  }

  /**
   * End is exclusive. Returns an empty array when start equals end and null when start is past
   * end; copyRange(x, 2, 5) gives 3 bytes.
   */
  public static byte[] copyRange(byte[] from, int start, int end) {
    byte[] bb = null;
    if (start == end) {
      bb = new byte[0];
    } else if (start < end) {
      bb = new byte[end - start];
      System.arraycopy(from, start, bb, 0, end - start);
    }
    return bb;
  }

  /**
   * Neither argument may be null; the result holds all of a followed by all of b.
   */
  public static byte[] concat(byte[] a, byte[] b) {
    byte[] result = new byte[a.length + b.length];
    System.arraycopy(a, 0, result, 0, a.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  private static String newline = "\n";

  public static String join(String[] l) {
    return join(l, newline);
  }

  /**
   * Null or empty input gives "". The separator goes only between elements, so {"a", "b"} with ","
   * gives "a,b".
   */
  public static String join(String[] l, String sep) {
    String r = "";
    if (l == null || l.length < 1) {
      return r;
    }
    r += l[0];
    for (int i = 1; i < l.length; i++) {
      r += sep;
      r += l[i];
    }
    return r;

  }

  private static String rowSeparators = "\n\r";

  public static String[] split(String what) {
    return split(what, rowSeparators);
  }

  /**
   * Each splitter character counts as its own separator, so "a\r\nb" gives {"a", "", "b"} and a
   * trailing separator gives a trailing "". Null or empty input gives {""}, never null.
   */
  public static String[] split(String what, String splitter) {
    String[] r = null;
    if (what != null && what.length() > 0) {
      int n = 1;
      for (int i = 0; i < what.length(); i++) {
        if (splitter.indexOf(what.charAt(i)) != -1) {
          n++;
        }
      }

      r = new String[n];
      int start = 0;
      // This pass fills the first n-1 slots; the piece after the last separator is stored below.
      for (int i = 0, j = 0; j < what.length(); j++) {
        if (splitter.indexOf(what.charAt(j)) != -1) {
          r[i] = what.substring(start, j);
          start = j + 1;
          i++;
        }
      }
      r[r.length - 1] = what.substring(start, (what.length()));
    } else {
      r = new String[1];
      r[0] = "";
    }
    return r;
  }

  public static Hashtable parseProperties(byte[] source) {
    return parseProperties(source, "=");
  }

  /**
   * Returns null for null source. Lines with no separator, or with it at position 0 (empty key),
   * are skipped. Only the first separator splits, key and value are trimmed, and a repeated key
   * keeps the last value.
   */
  public static Hashtable parseProperties(byte[] source, String separator) {
    String s = null;
    Hashtable h = null;
    if (source == null) {
      return null;
    }
    h = new Hashtable();

    s = decodeText(source);

    String[] ts = split(s, rowSeparators);

    for (int i = 0; i < ts.length; i++) {
      String t = ts[i];
      int j = 0;
      String key = null;
      String v = null;
      int index = 0;
      if ((j = t.indexOf(separator)) > 0) {
        key = t.substring(index, j);
        key = key.trim();
        v = t.substring(j + 1);
        v = v.trim();
        StringBuffer buffer = new StringBuffer(v);
        // Correction of "\\n" to "\n"
        while ((j = buffer.toString().indexOf("\\n")) != -1) {
          // Removes the backslash, then turns the 'n' now at j into a newline, so "a\\nb" becomes
          // "a\nb".
          buffer.deleteCharAt(j);
          buffer.setCharAt(j, '\n');
        }

        v = buffer.toString();
        h.put(key, v);
      }
    }
    return h;
  }

  /**
   * Converts a byte array containing latin-1 data into a string.
   * 
   * @param b
   *                the bytes to convert
   * @return the converted string
   */

  public static String toLatin1String(byte[] b) {
    return toLatin1String(b, 0, b.length);
  }

  /**
   * Converts a byte array containing latin-1 data into a string.
   * 
   * @param b
   *                the bytes to convert
   * @param off
   *                the start offset
   * @param len
   *                number of bytes
   * @return the converted string
   */

  public static String toLatin1String(byte[] b, int off, int len) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < len; i++) {
      // The mask stops sign extension: byte -23 becomes char 0xE9, not a negative value.
      sb.append((char) (b[i + off] & 0xFF));
    }
    return sb.toString();
  }

  /**
   * Use UTF-8 or not.
   */
  private static boolean useUtf8 = false;

  /**
   * Is the UTF-8 flag already checked?
   */
  private static boolean utf8Checked = false;

  /**
   * Initializes the UTF-8 flag.
   */
  private static void initUtf8Flag() {
    // Reads the flag once, and only after Talnolor.config exists; earlier calls use Latin-1 and check
    // again next time. Only the value "1" turns UTF-8 on.
    if (!utf8Checked && Talnolor.config != null) {
      utf8Checked = true;
      String val;
      if ((val = (String) Talnolor.config.get("useUTF8")) != null
          && val.equals("1")) {
        useUtf8 = true;
      }
    }
  }

  /**
   * Converts byte array to string.
   * 
   * @param b
   *                the byte array
   * @return the string
   */
  public static String decodeText(byte[] b) {
    initUtf8Flag();
    if (useUtf8)
      return decodeUtf8(b, 0, b.length);
    else
      return toLatin1String(b, 0, b.length);
  }

  /**
   * Converts a string to a byte array.
   * 
   * @param s
   *                string
   * @return byte array
   */
  public static byte[] encodeText(String s) {
    initUtf8Flag();
    if (useUtf8) {
      try {
        return s.getBytes("UTF-8");
      } catch (UnsupportedEncodingException ex) {
        // Falls back to Latin-1 if the runtime lacks UTF-8.
        return toLatin1Bytes(s);
      }
    } else {
      return toLatin1Bytes(s);
    }
  }

  /**
   * Converts the string to a latin-1 byte array.
   * 
   * @param s
   *                the string to convert
   * @return the byte array
   */
  private static byte[] toLatin1Bytes(String s) {
    byte[] buffer = null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        // Characters above 255 are dropped, so the result can be shorter than the string.
        if (c <= 255)
          out.write((byte) c);
      }
      buffer = out.toByteArray();
      out.close();
    } catch (Exception ex) {
    }
    return buffer;
  }

  /**
   * Convert UTF-8 byte array into a string.
   * 
   * @param bytes
   *                the bytes
   * @return the string
   */
  public static String decodeUtf8(byte[] bytes) {
    return decodeUtf8(bytes, 0, bytes.length);
  }

  /**
   * Converts UTF-8 bytes into a string.
   * 
   * @param bytes
   *                the bytes to convert
   * @param off
   *                start offset
   * @param len
   *                number of bytes
   * @return the converted string
   */
  public static String decodeUtf8(byte[] bytes, int off, int len) {
    // Handles 1- to 3-byte sequences only. Four-byte lead bytes, stray continuation bytes and
    // truncated sequences throw a RuntimeException. Example: 0xC3 0xA9 gives (3 << 6) | 0x29 =
    // 0xE9.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < len; i++) {
      int c1 = -1;
      int b1 = bytes[i + off] & 0xff;
      if (b1 < 0x80)
        c1 = b1;
      else
        if ((b1 & 0xe0) == 0xc0) {
        int b2 = 0;
        int c = (b1 & 0x1f) << 6;
        // ++i consumes the continuation byte; input cut short here leaves c1 at -1.
        if (++i < len && (((b2 = bytes[i + off] & 0xff) & 0xc0) == 0x80)) {
          c1 = c | (b2 & 0x3f);
        }
      } else
        if ((b1 & 0xf0) == 0xe0) {
        int b2 = 0;
        int c = (b1 & 0x0f) << 12;
        if (++i < len && (((b2 = bytes[i + off] & 0xff) & 0xc0) == 0x80)) {
          int b3 = 0;
          c |= (b2 & 0x3f) << 6;
          if (++i < len && (((b3 = bytes[i + off] & 0xff) & 0xc0) == 0x80)) {
            c1 = c | (b3 & 0x3f);
          }
        }
      }
      if (c1 == -1)
        throw new RuntimeException("Wrong UTF-8 encoding.");
      sb.append((char) c1);
    }
    return sb.toString();
  }

  /**
   * Scales an image.
   * 
   * @param image
   *                the image to scale
   * @param width
   *                the new width
   * @param height
   *                the new height
   * @return the scale image
   */
  public static Image scaleImage(Image image, int width, int height) {
    // Nearest-neighbour scaling with alpha kept. One source row is read per target row; halving a
    // height of 10 samples source row 2y for target row y.
    int w0 = image.getWidth();
    int h0 = image.getHeight();
    int[] src = new int[w0];
    int[] dst = new int[width * height];
    for (int y = 0; y < height; y++) {
      image.getRGB(src, 0, w0, 0, y * image.getHeight() / height, w0, 1);
      for (int x = 0; x < width; x++)
        dst[x + y * width] = src[x * image.getWidth() / width];
    }
    return Image.createRGBImage(dst, width, height, true);
  }

  /**
   * Identity function.
   * 
   * @param x
   *                argument of function
   * @return function value
   */
  public static int identity(int x) {
    return x;
  }

  /**
   * "cancel" gives -2, and null or unparsable text gives -3. A leading "+" is stripped, so "+5"
   * gives 5. The literal "-2" also gives -2.
   */
  public static int parseIntOrCode(String s) {
    try {
      if (s.equals("cancel"))
        return -2;
      else if (s.startsWith("+"))
        return Integer.parseInt(s.substring(1).trim());
      else
        return Integer.parseInt(s.trim());
    } catch (Exception ex) {
      return -3;
    }
  }

  public static int colorFor(int delay) {
    // The -2 code and values of 5 or more give red; everything else, including -3, gives green.
    if (delay == -2 || delay >= 5)
      return 0xff0000;
    else
      return 0x00aa00;
  }
}
