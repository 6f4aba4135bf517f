/*
 * Loads the timetable data for one journey request and keeps a TimetableCache built from it. The
 * constructor loads the data through RelationListScreen.touchAndLoad, copies remark, via or
 * direction details into the request when it is not yet selectable, then builds the cache. Each
 * update call refreshes the cache for a time. When the cache finds nothing, the data is reloaded
 * for that time and the cache is rebuilt.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.lcdui.Display;

public final class RequestHandler {

   public ResourceReader parser;
   public TimetableCache connectionTree;
   private JourneyKey request;


   public RequestHandler(JourneyKey request) {
      try {
         this.request = request;

         try {
            // A load failure becomes a Throwable whose message starts with the ERR_HC_DATA text;
            // rethrow at the end passes it on without a throws clause.
            this.parser = new ResourceReader(RelationListScreen.touchAndLoad(request.origin, request.destination, null));
         } catch (Throwable e) {
            throw new Throwable(LocalizedText.getText("ERR_HC_DATA") + e.getMessage());
         }

         String text;
         // Both inner branches end by setting selectable to true, so later handlers for the same
         // request leave its kind, remark and via unchanged.
         if(!request.selectable) {
            if(!this.parser.hasNamedDestination()) {
               request.kind = 0;
               if(!(text = this.parser.getRemark()).equals("---")) {
                  request.setRemark(text);
               }

               if(!(text = this.parser.getViaName()).equals("---")) {
                  ResourceReader reader = this.parser;
                  String viaName = "---";
                  int offset;
                  // The via's second name is read only when the int at 70 is a nonzero offset, the
                  // data has no named destination and the int at that offset is at least 30; the
                  // name's position is then the short 28 bytes further on.
                  if((offset = reader.readInt(70)) != 0 && !reader.hasNamedDestination() && reader.readInt(offset) >= 30) {
                     offset += 28;
                     viaName = reader.readString(reader.readShort(offset));
                  }

                  LocationItem via = new LocationItem(text, viaName);
                  request.via = via;
               }

               request.selectable = true;
            } else if(this.parser.hasNamedDestination()) {
               request.kind = 1;
               if(!(text = this.parser.getRemark()).equals("---")) {
                  request.setRemark(text);
               }

               if(!this.parser.getDirectionId().equals("---")) {
                  LocationItem intermediate = new LocationItem("dummy", this.parser.getDirectionId());
                  request.setIntermediates(new LocationItem[]{intermediate});
               }

               if(!this.parser.getTextFilter().equals("---")) {
                  request.setLabel(this.parser.getTextFilter());
               }

               request.selectable = true;
            }
         }

         this.connectionTree = new TimetableCache(this.parser);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public final synchronized boolean update(TimeValue time) {
      boolean result = this.connectionTree.update(time);
      int[] validity;
      // A reload happens only when the cache has no entries, the relation is valid at that time
      // and either value from getValidity differs from the shorts stored at 40 and 42.
      if(this.connectionTree.entryCount == 0 && RelationListScreen.isRelationValid(this.request, time)
            && ((validity = RelationListScreen.getValidity(this.request.origin, this.request.destination, time))[0] != this.parser.readShort(40)
            || validity[1] != this.parser.readShort(42))) {
         // Old references are cleared during the reload; if it fails they are put back, so the
         // handler keeps its previous data.
         ResourceReader oldParser = this.parser;
         TimetableCache oldTree = this.connectionTree;
         RealtimeLoader.realtimeCache = null;
         this.connectionTree = null;
         this.parser = null;

         try {
            this.parser = new ResourceReader(RelationListScreen.touchAndLoad(this.request.origin, this.request.destination, time));
         } catch (Throwable e) {
            this.parser = oldParser;
            this.connectionTree = oldTree;
            Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("ERR_HC_DATA") + e, null));
            // The result of the first update is returned, and the restored old data stays in use.
            return result;
         }

         this.connectionTree = new TimetableCache(this.parser);
         result = this.connectionTree.update(time);
      }

      return result;
   }

   // throws any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast makes the compiler treat the throw as unchecked, so the caller receives
      // the original Throwable unchanged.
      throw (T) thrown;
   }
}
