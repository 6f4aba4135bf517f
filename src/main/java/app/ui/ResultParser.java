/*
 * Turns an XML response into a Vector of LocationItem results. XmlParser calls handleElement for
 * each element with its key/value table; each MLc element becomes a LocationItem through
 * buildResult and is kept unless an earlier result has the same name, and the values of an Err
 * element are printed. A parse failure is printed and the results collected up to that point are
 * returned.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResultParser implements ActionHandler
{

  private Vector results;

  // names of the results already collected, to skip duplicates
  private Hashtable seen;

  public final Vector parse(byte[] bytes)
  {
    XmlParser parser;
    parser = new XmlParser(this);
    results = new Vector();
    // Both collections are made anew on each call, so one parser can be reused for several
    // responses.
    seen = new Hashtable();
    try
    {
      parser.parse(bytes);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return results;
  }

  public final void startDocument()
  {
  }

  public final boolean handleElement(String name, Hashtable interests)
  {
    LocationItem item;
    Enumeration keys;
    if (name.equals("MLc"))
    {
      item = buildResult(interests);
      // Results buildResult rejects come back as null and are skipped; for duplicate names the
      // first one wins.
      if (item != null && !seen.containsKey(item.getName()))
      {
        results.addElement(item);
        seen.put(item.getName(), "");
      }
    }
    else if (name.equals("Err"))
    {
      keys = interests.elements();
      while (keys.hasMoreElements())
        System.out.println(keys.nextElement());
    }
    return false;
  }

  private static LocationItem buildResult(Hashtable interests)
  {
    LocationItem item;
    Enumeration keys;
    String key, value;
    int state;
    String[] cats, subcat;
    int j;
    item = new LocationItem();

    // Keys come in hashtable order, so when both "i" and "r" are present the one read last decides
    // the selected flag.
    keys = interests.keys();
    while (keys.hasMoreElements())
    {
      key = (String) keys.nextElement();
      value = (String) interests.get(key);

      if (key.equals("n"))
        item.setName(value);
      else if (key.equals("i"))
      {
        item.setInfo(value);
        item.setSelected(false);
      }
      else if (key.equals("t"))
      {
        // ST maps to 1, ADR to 2, POI to 3 and any other value to 0.
        state = 0;
        if (value.equals("ST"))
          state = 1;
        else if (value.equals("ADR"))
          state = 2;
        else if (value.equals("POI"))
          state = 3;
        item.setType(state);
      }
      else if (key.equals("r"))
      {
        item.setSelected(true);
        item.setInfo(value);
      }
      else if (key.equals("x"))
      {
        try
        {
          // A coordinate that is not a whole number becomes 0.
          item.setOriginX(Integer.parseInt(value));
        }
        catch (NumberFormatException nfe)
        {
          item.setOriginX(0);
        }
      }
      else if (key.equals("y"))
      {
        try
        {
          item.setOriginY(Integer.parseInt(value));
        }
        catch (NumberFormatException nfe)
        {
          item.setOriginY(0);
        }
      }
      else if (key.equals("o"))
      {
        item.setSubtitle(value);
      }
      else if (key.equals("cat"))
      {
        // take the name of the first category that matches a configured POIn entry
        cats = Codec.split(value, "|");
        for (int i = 0; i < cats.length; i++)
        {
          j = 1;
          while (Talnolor.config.containsKey("POI" + j))
          {
            subcat = Codec.split((String) Talnolor.config.get("POI" + j), ":");
            // Only entries with exactly three parts whose code equals the category match; e.g.
            // "a|b" with POI2 set to "V:b:K" gives the key K.
            if (subcat.length == 3 && subcat[1].equals(cats[i]))
            {
              item.setCategoryKey(subcat[2]);
              // Together with the break this ends both loops at the first match.
              i = cats.length;
              break;
            }
            j++;
          }
        }
      }
      else if (key.equals("dist"))
      {
        item.setDistance(Integer.parseInt(value));
      }

    }

    // A result needs both a non-blank info and a non-blank name, otherwise it is dropped.
    if (item.getInfo() == null || item.getInfo().trim().equals("")
        || item.getName() == null || item.getName().trim().equals(""))
      item = null;

    return item;
  }

  public final void endDocument()
  {
  }
}
