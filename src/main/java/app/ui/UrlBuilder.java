/*
 * Assembles an http URL from a host, a path and name/value parameters held in a Hashtable,
 * percent-encoding names and values with urlEncode. Parameters come out in the Hashtable's
 * enumeration order, not the order they were set, and setting a name again replaces its value.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;

public final class UrlBuilder
{

  private String scheme = "http";

  private String host;

  private String path;

  private Hashtable parameters = new Hashtable();

  public UrlBuilder(String host, String path)
  {
    this.host = host;
    this.path = path;
  }

  public final void setParameter(String name, String value)
  {
    parameters.put(name, value);
  }

  public final String toUrl()
  {
    StringBuffer url = new StringBuffer(scheme);
    url.append("://");
    url.append(host);
    // The path must not be empty; a slash is added when it lacks one.
    if (path.charAt(0) != '/')
    {
      url.append("/");
    }
    url.append(path);
    Enumeration keys = parameters.keys();
    if (parameters.size() > 0)
    {
      url.append('?');
    }
    while (keys.hasMoreElements())
    {
      String key = (String) keys.nextElement();
      String value = (String) parameters.get(key);
      url.append(urlEncode(key));
      // An empty value writes the name alone; every pair, the last one included, is followed by
      // '&'.
      if (value.length() > 0)
      {
        url.append('=');
        url.append(urlEncode(value));
      }
      url.append('&');
    }
    return url.toString();
  }

  public static final String urlEncode(String url)
  {
    char ch;
    StringBuffer encodedUrl = new StringBuffer();
    int l = url.length();

    for (int i = 0; i < l; i++)
    {
      ch = url.charAt(i);
      // Encodes space, # to &, the backtick, slash, : to @, [ to ^ and { up to U+00FF as '%' plus
      // lowercase hex, so ' ' becomes %20 and '{' becomes %7b; every other character is copied
      // unchanged.
      if ((ch == ' ') || ((ch >= '#') && (ch <= '&')) || (ch == '`') || (ch == '/') || ((ch >= ':') && (ch <= '@'))
          || ((ch >= '[') && (ch <= '^')) || ((ch >= '{') && (ch <= '\u00FF')))
      {
        encodedUrl.append("%").append(Integer.toHexString(ch));
      } else
      {
        encodedUrl.append(ch);
      }
    }

    return encodedUrl.toString();
  }

}
