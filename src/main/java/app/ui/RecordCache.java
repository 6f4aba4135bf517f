package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Spezialisierte Map, deren Inhalt sowohl im Speicher als auch persistent als RecordStore vorgehalten wird.
 * Alle Methoden sind syncronisiert, um Konzistenzprobleme zu vermeiden.
 */
public final class RecordCache {
    // Statische Variablen
    private static Hashtable stores;
    // nicht statische Variablen
    private Hashtable entries;
    private String storeName;

    /**
     * Privater Konstruktor. Erstelle einen RecordCache, der den angegebenen RecordStore verwendet, und lade den
     * Store-Inhalt ein. Gespeicherte Einträge ohne Trennbyte werden ignoriert.
     */
	private RecordCache (String storeName) {
		/*
		 * Variabeln initialisieren
		 */
		this.entries = new Hashtable();

		this.storeName = storeName;
		// Loaded once, when the store is first requested through getStore.
		load();
	}

    // -------------
	// "static" Methoden
	// -------------

    /**
     * Gibt eine Instanz des Recordstores zurück.
     * Existiert dieser noch nicht, wird er angelegt.
     */
	public static synchronized RecordCache getStore(String storeName) {

        // One cache per store name. It is kept until deleteAll drops the whole map or deleteStore
        // drops its entry.
        if (stores == null)
            stores = new Hashtable();

        RecordCache instance;
        if ((instance = (RecordCache) stores.get(storeName)) == null) {
            instance = new RecordCache(storeName);
            stores.put(storeName, instance);
        }

        return instance;
	}

    /**
     * Lege den gegebenen Inhalt im Record-Store ab.
     * Damit kann der Store mit Default-Einstellungen initialisiert werden.
     */
	public final synchronized void populate (Hashtable map) {

        Enumeration keys = map.keys();

        while (keys.hasMoreElements()) {
            try {
                String key = (String) keys.nextElement();
                Object value = map.get(key);
                byte[] b;
                try {
                    // A String is encoded as text, a byte[] is stored as is, and anything else
                    // goes through toString(). A failing entry is logged and skipped; the rest are
                    // still stored.
                    b = Codec.encodeText((String) value);
                } catch (ClassCastException e) {
                    try {
                        b = (byte[]) value;
                    } catch (ClassCastException e1) {
                        b = Codec.encodeText(value.toString());
                    }
                }
                entries.put(key, b);

            } catch (Exception e) {
                System.out.println("RMS-populate: Exception "
                    + e.toString() + " caught.");
            }
        }

        // The store is rewritten once after all entries, not once per entry.
        save();
	}

	public final synchronized void clear() {
        entries.clear();
        save();
	}

	public final synchronized boolean containsKey (String key) {
        return entries.containsKey(key);
	}

	public final synchronized Enumeration elements () {
        return entries.elements();
	}

	public final synchronized byte[] getBytes (String key) {
        return (byte[]) entries.get(key);
	}

	public final synchronized String getString (String key) {
        byte[] bytes = getBytes(key);
        if (bytes == null)
            return null;
        return Codec.decodeText(bytes);
	}

	public final synchronized boolean isEmpty () {
        return entries.isEmpty();
	}

	public final synchronized Enumeration keys () {
        return entries.keys();
	}

	public final synchronized void put (String key, byte[] value) {
        // Records cannot be found by key, so changing an existing key rewrites the whole store. A
        // new key is appended as a single record.
        if (entries.containsKey(key)) {
            entries.put(key, value);
            save();
        }
        else {
            entries.put(key, value);

            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(storeName, true);
                // Record layout is key bytes, one 0 byte, then value bytes. The encoded key must
                // contain no 0 byte, or load splits it wrongly. The value may contain 0.
                byte[] zero = new byte[1];
                zero[0] = 0;
                byte[] record = Codec.concat(Codec.encodeText(key),
                                           Codec.concat(zero, value));
                recordStore.addRecord(record, 0, record.length);
            } catch (Exception e) {
                // The entry is already in memory even when writing it throws.
                throw new RuntimeException(e.toString());
            }
            finally {
                try {
                    if (recordStore != null)
                        recordStore.closeRecordStore();
                } catch (Exception e) { }
            }
        }
	}

	public final synchronized void putString (String key, String value) {
        put(key, Codec.encodeText(value));
	}

	public final synchronized void remove (String key) {
        entries.remove(key);
        save();
	}

	public final synchronized int size () {
        return entries.size();
	}

    /**
     * Löscht *alle*! Stores
     */
	public static synchronized void deleteAll() {
        // Caches held elsewhere keep their old content. The next getStore reloads from the now
        // empty storage.
        stores = null;

        // listRecordStores returns null when no stores exist.
        String[] recordStores = RecordStore.listRecordStores();
        if (recordStores != null) {
            for (int i = 0; i < recordStores.length; i++) {
                try {
                    System.out.print("Delete RecordStore " + recordStores[i]
                        + "...");
                    RecordStore.deleteRecordStore(recordStores[i]);
                    System.out.println(" done");
                } catch (RecordStoreException e) {
                    System.out.println("Couldn't delete RecordStore " +
                        recordStores[i]);
                }
            }
        }
	}

    /**
     * Löscht einen Store; wenn der existiert.
     */
	public static synchronized void deleteStore(String name) {
		// Drops only this store's cache, so the next getStore reloads it. The other caches stay
		// the single instances of their stores.
		if (stores != null)
			stores.remove(name);
		try {
			System.out.print("Delete RecordStore " + name + "...");
			RecordStore.deleteRecordStore(name);
			System.out.println(" done");
		} catch (RecordStoreException e) {
			System.out.println("Couldn't delete RecordStore " + name);
		}
	}

    // ------------------------------------------------
    // Private Methoden für den Zugriff auf den RecordStore
    // ------------------------------------------------

    /**
     * Lade den Store-Inhalt ein. Gespeicherte Einträge ohne Trennbyte werden ignoriert.
     */
    private void load() {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;

        entries.clear();

        try {
            try {
                // Speicher öffnen
                recordStore = RecordStore.openRecordStore(storeName, false);
            }
            catch (RecordStoreNotFoundException e) {
                // Store leer
                return;
            }

            recordEnumeration = recordStore.enumerateRecords(null, null, false);

            while (recordEnumeration.hasNextElement()) {
                byte[] record = recordEnumeration.nextRecord();

                // Trennbyte 0 zwischen Schlüssel und Wert suchen
                for (int i = 0; i < record.length; i++) {
                    // Splits at the first 0 byte. A record without one is skipped.
                    if (record[i] == 0) {
                        byte[] key = Codec.copyRange(record, 0, i);
                        byte[] value = Codec.copyRange(record, i + 1, record.length);
                        entries.put(Codec.decodeText(key), value);
                        break;
                    }
                }

            }

        } catch (Throwable e) {
            throw new RuntimeException(e.toString());
        }
        finally {
            if (recordEnumeration != null) {
                recordEnumeration.destroy();
            }
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception e) { }
        }

    }

    /**
     * Speichere den Inhalt im RecordStore.
     */
    private void save() {
        RecordStore recordStore = null;
        try {
            try {
                // Delete then recreate, so only current entries remain. A failure in between
                // leaves the store partly written, while memory keeps everything.
                RecordStore.deleteRecordStore(storeName);
            }
            catch (RecordStoreNotFoundException e) { }
            recordStore = RecordStore.openRecordStore(storeName, true);
            // keys() and getBytes() are synchronized. The caller already holds the lock, so these
            // reentrant calls do not block.
            Enumeration keys = keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                byte[] value = getBytes(key);

                byte[] zero = new byte[1];
                zero[0] = 0;
                byte[] record = Codec.concat(Codec.encodeText(key),
                                           Codec.concat(zero, value));
                recordStore.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception e) { }
        }
    }

}
