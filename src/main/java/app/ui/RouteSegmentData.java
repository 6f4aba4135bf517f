/*
 * Requests a route's segment descriptions and coordinate points from the server configured under
 * the URL_FW_* keys, and keeps them for indexed lookup. fetchData builds the URL from fixed config
 * pairs, the connection's secondary reader (load token, sequence, session), the element number and
 * the record's checksum and version. It then downloads the data and runs an XmlParser with this
 * object as the callback. handleElement stores "segment" and "koord" elements in document order.
 * getSegmentField and getCoords need a successful fetchData first; until then the lists stay null.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fetches a route's segment list and coordinates. The data is collected through the XML callbacks
 * in handleElement.
 */
public final class RouteSegmentData implements ActionHandler {
   /**
    * Each entry is an int[]{x, y} from one koord element, in document order.
    */
   Vector segmentCoords;
   /**
    * Each entry is a String[5] of icon, text1, text2, startIdx and endIdx.
    */
   Vector segments;

   public final boolean fetchData(TimetableRecord record, int element, ProgressScreen progress) {
      // This is a three-step segment: step 1 once the URL is built, step 2 after the download, and
      // step 3 after parsing.
      progress.addSegment(3);
      UrlBuilder url = new UrlBuilder((String)Talnolor.config.get("URL_FW_SERVER"), (String)Talnolor.config.get("URL_FW_DOCUMENT"));
      Talnolor.addClientHeaders(url);

      int i;
      for(i = 0; Talnolor.config.containsKey("URL_FW_KEY_" + i); ++i) {
         url.setParameter((String)Talnolor.config.get("URL_FW_KEY_" + i), (String)Talnolor.config.get("URL_FW_VAL_" + i));
      }

      // Without a secondary reader, the method returns false before any network access.
      if (Talnolor.connection.getSecondaryReader() == null) {
         return false;
      } else {
         // A load token of "---" means the load parameter is left out.
         if (!Talnolor.connection.getSecondaryReader().getLoadToken().equals("---")) {
            url.setParameter((String)Talnolor.config.get("URL_FW_LD"), Talnolor.connection.getSecondaryReader().getLoadToken());
         }

         url.setParameter((String)Talnolor.config.get("URL_FW_SEQNR"), Talnolor.connection.getSecondaryReader().getSequence() + "");
         url.setParameter((String)Talnolor.config.get("URL_FW_IDENT"), Talnolor.connection.getSecondaryReader().getSession());
         url.setParameter((String)Talnolor.config.get("URL_FW_ELEMENT"), element + "");
         // the record's checksum has the form "<checksum>_<version>"
         String checksumAndVersion = record.getChecksum();
         String checksum = checksumAndVersion.substring(0, checksumAndVersion.indexOf(95));
         String version = checksumAndVersion.substring(checksumAndVersion.indexOf(95) + 1);
         url.setParameter((String)Talnolor.config.get("URL_FW_CHECKSUM"), checksum);
         url.setParameter((String)Talnolor.config.get("URL_FW_VERSION"), version);
         progress.updateLastSegment(1);

         byte[] data;
         try {
            // substituteLang is applied to the whole URL; any network failure makes the fetch
            // return false.
            data = HttpClient.fetch(LocalizedText.substituteLang(url.toUrl()), progress);
         } catch (InetException e) {
            return false;
         }

         progress.updateLastSegment(2);
         // Segments and coordinates of an earlier fetch are dropped, so only this one's count.
         this.segmentCoords = null;
         this.segments = null;
         XmlParser parser = new XmlParser(this);

         // A parse failure clears both lists, so no partial data from this response is kept.
         try {
            parser.parse(data);
         } catch (Exception e) {
            e.printStackTrace();
            this.segmentCoords = null;
            this.segments = null;
            return false;
         }

         progress.updateLastSegment(3);
         progress.finishSegment();
         // Success needs at least one segment; coordinates alone do not count.
         if (this.segments == null) {
            return false;
         } else {
            return true;
         }
      }
   }

   public final void startDocument() {
   }

   public final void endDocument() {
   }

   public final boolean handleElement(String tag, Hashtable attributes) {
      String[] fields;
      if (tag.equals("segment")) {
         // These are the defaults for missing attributes; an index that does not parse keeps its
         // default, so startIdx="abc" is stored as "0".
         String icon = "UNKNOWN";
         String text1 = "";
         String text2 = "";
         int startIdx = 0;
         int endIdx = 1;
         Enumeration keys = attributes.keys();

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = (String)attributes.get(key);
            if (key.equals("icon")) {
               icon = value;
            } else if (key.equals("text1")) {
               text1 = value;
            } else if (key.equals("text2")) {
               text2 = value;
            } else {
               if (key.equals("startIdx")) {
                  try {
                     startIdx = Integer.parseInt(value);
                  } catch (Exception e) {
                  }
                  continue;
               }

               if (key.equals("endIdx")) {
                  try {
                     endIdx = Integer.parseInt(value);
                  } catch (Exception e) {
                  }
               }
            }
         }

         fields = new String[5];
         fields[0] = icon;
         fields[1] = text1;
         fields[2] = text2;
         fields[3] = startIdx + "";
         fields[4] = endIdx + "";
         if (this.segments == null) {
            this.segments = new Vector();
         }

         this.segments.addElement(fields);
      } else if (tag.equals("koord")) {
         Enumeration keys = attributes.keys();
         // A missing x or y stays 0. Unlike the segment indices, a non-numeric value here throws
         // out of parseInt.
         int[] coords = new int[2];

         while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String value = (String)attributes.get(key);
            if (key.equals("x")) {
               coords[0] = Integer.parseInt(value);
            } else if (key.equals("y")) {
               coords[1] = Integer.parseInt(value);
            }
         }

         if (this.segmentCoords == null) {
            this.segmentCoords = new Vector();
         }

         this.segmentCoords.addElement(coords);
      }

      return false;
   }

   /**
    * field follows the segment layout, 0 to 4; the indices come back as decimal strings.
    */
   public final String getSegmentField(int segment, int field) {
      return ((String[])this.segments.elementAt(segment))[field];
   }

   public final int[] getCoords(int index) {
      return (int[])this.segmentCoords.elementAt(index);
   }
}
