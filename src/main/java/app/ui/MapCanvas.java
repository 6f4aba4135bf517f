package app.ui;

import de.talnolor.j2me.Talnolor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MapCanvas extends MenuCanvas implements SettingsListener, ResultListener, SelectionListener, Runnable, CommandListener {

	private Command okCommand = new Command(LocalizedText.getText("CMD_OK"), Command.OK, 0);

	private Command backCommand = new Command(LocalizedText.getText("CMD_BACK"), Command.BACK, 1);

	private Command gpsCommand = new Command(LocalizedText.getText("CMD_GPS"), Command.SCREEN, 3);

	private Command[] zoomCommands = new Command[5];

	private Command mapTextCommand = new Command(LocalizedText.getText("MAP_TEXT"), Command.SCREEN, 4);

	private Command mapTextMapCommand = new Command(LocalizedText.getText("MAP_TEXT_MAP"), Command.SCREEN, 5);

	private Command mapMapCommand = new Command(LocalizedText.getText("MAP_MAP"), Command.SCREEN, 6);

	private Command mapMapFocusCommand = new Command(LocalizedText.getText("MAP_MAP_FOCUS"), Command.SCREEN, 7);

	private Command mapTextFocusCommand = new Command(LocalizedText.getText("MAP_TEXT_FOCUS"), Command.SCREEN, 8);

	private Command verifyPoiCommand = new Command(LocalizedText.getText("MAP_VERIFY_POI"), Command.SCREEN, 9);

	private Displayable returnScreen;

	private LocationItem location;

	private LocationItem focusLocation;

	private int savedOriginY;

	private int savedOriginX;

	private int dragStartX;

	private int dragStartY;

	private int zoomIndex;

	private int[] bounds = null;

	private int scaleX;

	private int scaleY;

	private int scrollStep = 20;

	private static GpsReceiver gps = null;

	private TimetableRecord record;

	private int entryIndex;

	private int mode;

	private DetailScreen detailScreen;

	private MapResultScreen resultScreen;

	private static Hashtable iconTable;

	private static Image mapIcon;

	private int centerX;

	private int centerY;

	private int viewX;

	private int viewY;

	private int cacheCount = 0;

	private int tileSize = 50;

	private Integer[] visibleTiles = null;

	private Image emptyTile = null;

	private int subX;

	private int subY;

	private int columns;

	private int[] tileRecords = null;

	private Hashtable tileImages = new Hashtable();

	private String tileUrl = "";

	private Timer refreshTimer = null;

	private Timer loadTimer = null;

	private Timer timeoutTimer = null;

	private Timer keyTimer = null;

	private long bytesLoaded = 0;

	private long[] lastAccess = null;

	private Hashtable pendingTiles = new Hashtable();


	private DirectionListener directionListener = null;

	private int requestType = 0;

	private boolean resetCenter = false;

	private int targetX = -1;

	private int targetY = -1;

	private boolean requesting = false;

	private boolean savingTiles = false;

	private volatile boolean fetchActive = false;

	private volatile boolean loaderRunning = false;

	private boolean floorPlanMode = false;

	private String floorPlanUrl = null;

	private String floorPlanBase = null;

	private static Hashtable floorPlanTable = null;

	private int mapWidth = 1200;

	private int mapHeight = 1200;

	private volatile boolean needsReload = true;

	private static final Object storeLock = new Object();

	private long momentTime = 0;

	private volatile boolean mapReady = false;

	private Vector trackPoints = new Vector();

	private long lastTrackTime = -1;

	private boolean tracking = false;

	private Command trackOnCommand = new Command(LocalizedText.getText("MAP_TRACK_ON"), Command.SCREEN, 10);

	private Command trackOffCommand = new Command(LocalizedText.getText("MAP_TRACK_OFF"), Command.SCREEN, 11);

	private Command trackDeleteCommand = new Command(LocalizedText.getText("MAP_TRACK_DEL"), Command.SCREEN, 12);

	private ConfirmScreen connectDialog = null;

	private static boolean connectConfirmed = false;

	/**
	 * Map view anchored at the given result/focus location itself.
	 * 
	 * @param location where to center the first map view
	 * @param returnScreen the screen to return back
	 */
	public MapCanvas(LocationItem location, Displayable returnScreen) {
		this(location, location.getOriginX(), location.getOriginY(), returnScreen);
	}

	/**
	 * Generic main constructor of the map view; all public constructors
	 * delegate here.
	 * 
	 * @param location visual focus for markers, details & GPS overlay
	 * @param vpX viewport center x in map units
	 * @param vpY viewport center y in map units
	 * @param returnScreen the screen to go back
	 */
	private MapCanvas(LocationItem location, int vpX, int vpY, Displayable returnScreen) {

		this.location = location;
		centerX = vpX;
		centerY = vpY;
		// The view starts at the middle of the default 1200 by 1200 pixel map.
		viewX   = 600;
		viewY   = 600;
		this.returnScreen = returnScreen;
		// The view starts at the second largest zoom index, 3.
		zoomIndex = zoomCommands.length - 2;
		addCommand(backCommand);
		addCommand(gpsCommand);
		setCommandListener(this);
		mode         = 2;
		detailScreen = null;
		resultScreen = null;
		if (iconTable == null) {
			iconTable = LocalizedText.loadProperties("map");
		}
		try {
			mapIcon = Image.createImage("/map.png");
		} catch (Exception e) {
		}
		for (int i = 0; i < zoomCommands.length; i++) {
			// bounds is still null here, so the menu labels come from the zoomScale fallback in
			// formatDistance.
			zoomCommands[i] = new Command(LocalizedText.getText("MAP_ZOOM") + " " + (i + 1) + ": " + formatDistance(i, getWidth()), Command.SCREEN, 13);
			addCommand(zoomCommands[i]);
		}
		if (gps != null) {
			updateTrackCommands(null, true);
		}
		this.emptyTile = Image.createImage(tileSize, tileSize);
		Graphics graphics = emptyTile.getGraphics();
		graphics.setColor(0x888888);
		graphics.fillRect(0, 0, tileSize, tileSize);
		if (location != null) {
			targetX = location.getOriginX();
			targetY = location.getOriginY();
		}
		cleanupLegacyStores();
		loadCacheSettings();
		refreshTiles();
	}

	/**
	 * Snap position to grid, depending on zoom
	 */
	private int snapCoordinate(int value) {
		int gridSize = 2500;
		switch (zoomIndex) {
		case 0: gridSize = 72000; break;
		case 1: gridSize = 29000; break;
		case 2: gridSize = 9500;  break;
		case 3: gridSize = 4500;  break;
		case 4: gridSize = 3000;  break;
		default: gridSize = 2500; break;
		}
		int rem = value % gridSize;
		// Rounds to the nearest multiple of the zoom's grid size, so nearby positions share the
		// same center. Cached tiles and bounds keyed by center and zoom are then reused. Example
		// at zoom 3 (grid 4500): 10300 gives 9000, 12000 gives 13500, and -3000 gives -4500.
		int down = Math.abs(rem) <= (gridSize / 2) ? value - rem : value + ((gridSize - Math.abs(rem)) * (value < 0 ? -1 : 1));
		return down;
	}

	/**
	 * Recalculate the set of tiles to display, based on the view position
	 */
	private void refreshTiles() {
		//
		//  Calculate which tiles must be visible:
		//  First, the map upper left corner, in pixels, for relative positioning
		//
		int startX = viewX - getWidth() / 2;
		int startY = viewY - getViewHeight() / 2;
		//
		//  Now calculate which columns are visible, and at which offset;
		//  the last column is limited to the map width
		//
		Vector visible = new Vector();
		// Example with a 240 pixel wide screen, viewX 600 and tileSize 50: startX is 480, columns
		// 9 to 14 are visible, subX is 30, and columns is 6.
		int firstColumn = startX / tileSize;
		int lastColumn = Math.min(mapWidth / tileSize - 1, (startX + getWidth()) / tileSize);
		subX = startX % tileSize;
		columns = lastColumn - firstColumn + 1;
		//
		//  Same as above, for the y coordinate
		//
		int first = startY / tileSize;
		int end = Math.min(mapHeight / tileSize - 1, (startY + getViewHeight()) / tileSize);
		subY = startY % tileSize;
		//
		//  Build a hash table for all visible tiles.
		//  Start with the visible ones, then complete with
		//  an overlap of two tiles on each side
		//
		Hashtable matching = new Hashtable();
		// Two extra tiles on each side keep the neighbouring tiles in memory, so short scrolls
		// need no reload. Tiles outside this window are dropped, because tileImages is replaced by
		// this table.
		for (int y = Math.max(first - 2, 0); y <= Math.min(end + 2, mapHeight / tileSize - 1); y++) {
			for (int x = Math.max(firstColumn - 2, 0); x <= Math.min(lastColumn + 2, mapWidth / tileSize - 1); x++) {
				int index = y * (mapWidth / tileSize) + x;
				Image image = emptyTile;
				// A floor plan index may be smaller than the grid implied by the map size. Tiles
				// beyond it stay empty.
				if (!floorPlanMode || tileRecords == null || tileRecords.length > index) {
					if (index >= 0 && index < tileCount()) {
						Integer key = new Integer(index);
						Object data = tileImages.get(key);
						if (data != null) {
							image = (Image)data;
						} else {
							int meta = tileRecords == null ? -1 : tileRecords[index];
							if (meta >= 0) {
								//
								//  Tile is in the cache: mark it for loading
								//  from the record store
								//
								if (tileRecords != null && !needsReload) {
									// pendingTiles is used as a set of tile indices for the loader
									// task; the value is only a placeholder.
									pendingTiles.put(key, new byte[] {});
								}
							} else if (tileRecords != null && !needsReload) {
						  		// -2 marks a tile for download by fetchTiles. This is done only
						  		// when the index is current.
						  		tileRecords[index] = -2;
						  	}
						}
					}
				}
				//
				//  OK, make this the visible image
				//  by adding it to the hash table, using
				//  an Integer of the index as key
				//
				Image tile = image;
				// visibleTiles is filled row by row with "columns" entries per row. paint relies
				// on that order.
				if (y >= first && y <= end && x >= firstColumn && x <= lastColumn) {
					visible.addElement(new Integer(index));
				}
				// The grey placeholder is not stored, so a missing tile stays absent and is loaded
				// once available.
				if (!tile.equals(emptyTile)) {
					matching.put(new Integer(index), tile);
				}
			}
		}
		//
		//  Now we have our images in the hashtable of
		//  tile images. Replace them atomically
		//
		tileImages = matching;
		visibleTiles = new Integer[visible.size()];
		visible.copyInto(visibleTiles);
		repaint();
	}

	/**
	 * Returns the number of tiles for the current given map size
	 */
	private int tileCount() {
		return mapWidth / tileSize * (mapHeight / tileSize);
	}

	/**
	 * Store fetched tiles into the tile cache. The least recently used
	 * cache store is filled; a store that cannot take even a single
	 * further tile is deleted and created anew.
	 */
	private void saveTiles(Vector indices, Vector buffers) {
		if (tileRecords == null) {
			return;
		}
		savingTiles = true;
		// Repaints with savingTiles set, so the status line shows the record store text while
		// writing.
		refreshTiles();
		try {
			for (int i = 0; i < buffers.size();) {
				// fetchActive is cleared by zoom, move, back and screen changes. Saving stops at
				// the next tile and the remaining tiles are downloaded again later.
				if (!fetchActive) {
					return;
				}
				// The least recently used store is chosen. After a fresh install all lastAccess
				// values are 0, so store index 0 is filled first.
				int store = 0;
				long leastUsed = Long.MAX_VALUE;
				for (int k = 0; k < cacheCount; k++) {
					if (lastAccess[k] < leastUsed) {
						leastUsed = lastAccess[k];
						store = k;
					}
				}
				RecordStore tiles = null;
				RecordStore tileMeta = null;
				try {
					tiles = RecordStore.openRecordStore("tilestore" + (store + 1), true);
					synchronized (tiles) {
						tileMeta = RecordStore.openRecordStore("tilestoremeta" + (store + 1), true);
						// basei marks the first tile written to this store in this pass. The size
						// check uses it to tell "store full" from "single tile larger than the
						// free space".
						int basei = i;
						synchronized (tileMeta) {
							for (; i < buffers.size();) {
								if (!fetchActive) {
									return;
								}
								Thread.yield();
								int index = ((Integer)indices.elementAt(i)).intValue();
								byte[] buffer = (byte[])buffers.elementAt(i);
								//
								//  Prepare required  metadata; tile index at 0-3, xc at 4-7, yc 8-11, zoom 12-15
								//
								byte[] metabuf = new byte[] { (byte)(0xff & index >> 24), (byte)(0xff & index >> 16),
										(byte)(0xff & index >> 8), (byte)(0xff & index),
										(byte)(0xff & centerX >> 24), (byte)(0xff & centerX >> 16),
										(byte)(0xff & centerX >> 8), (byte)(0xff & centerX),
										(byte)(0xff & centerY >> 24), (byte)(0xff & centerY >> 16),
										(byte)(0xff & centerY >> 8), (byte)(0xff & centerY),
										(byte)(0xff & zoomIndex >> 24), (byte)(0xff & zoomIndex >> 16),
										(byte)(0xff & zoomIndex >> 8), (byte)(0xff & zoomIndex) };
								//
								//  Add record, if it fits, next time will be on the next store
								// 
								if (tiles.getSize() + buffer.length >= 30000) {
									//
									//  If nothing went in at all, this particular tile is just larger
									//  than the free space of this store - start it over empty,
									//  then add this tile
									//
									if (i != basei) {
										// The store is full after at least one tile went in.
										// Touching it makes it the most recently used, so the
										// outer loop picks a different store for the remaining
										// tiles.
										touchCache(store);
										break;
									} else {
										//
										//  Crude method, we just exterminate
										//  this store, and destroy the records
										//
										synchronized (storeLock) { // when deleting a store, no other thread must access *any* RMS store!!!
											// Both stores are closed before deleting, because a
											// record store can only be deleted once it is closed.
											try { tiles.closeRecordStore(); } catch (Exception ignore) { }
											try { tileMeta.closeRecordStore(); } catch (Exception ignore) { }
											try { RecordStore.deleteRecordStore("tilestore" + (store + 1)); } catch (Exception ignore) { }
											try { RecordStore.deleteRecordStore("tilestoremeta" + (store + 1)); } catch (Exception ignore) { }
											for (int k = 0; k < tileRecords.length; k++) {
												// Finds the index entries that point into the store
												// being deleted. The values -1 (not cached) and -2
												// (to download) are excluded by name so they keep
												// their meaning.
												if ((tileRecords[k] != -1) && (tileRecords[k] != -2) && (((tileRecords[k] & 0x0000ffff)) == (store + 1))) {
													tileRecords[k] = -1;
												}
											}
											// The store is recreated empty under the same number,
											// so the tile that did not fit is added to it directly
											// below.
											tiles = RecordStore.openRecordStore("tilestore" + (store + 1), true);
											tileMeta = RecordStore.openRecordStore("tilestoremeta" + (store + 1), true);
										}
									}
								}
								int rec = tiles.addRecord(buffer, 0, buffer.length);
								// One metadata record is added per tile record. The layout matches
								// the 16-byte decoding in loadTileIndex: big-endian index,
								// centerX, centerY and zoomIndex.
								tileMeta.addRecord(metabuf, 0, metabuf.length);
								// Index entry layout: the low 16 bits hold the store number (store
								// + 1, so 0 never appears), the high 16 bits hold the record id.
								// Example: store index 2 and record 7 give 3 + (7 << 16) = 458755.
								// loadTileIndex builds the same value, and the loader decodes it
								// with & 0xffff and >> 16.
								int final2 = ((store + 1) & 0x000000ff) + ((((store + 1) >> 8) & 0x000000ff) << 8) + ((rec & 0x000000ff) << 16) + (((rec >> 8) & 0x000000ff) << 24);
								if (tileRecords != null) {
									tileRecords[index] = final2;
								}
								i++;
								// When the last tile leaves the store at or over the 30000 byte
								// limit, the store is touched too, so the next save starts in
								// another store.
								if (i >= buffers.size() && tiles.getSize() + buffer.length >= 30000) {
									touchCache(store);
								}
							}
						}
					}
				} catch (Exception bad) {
					//
					//  The store could not be written: drop it and stop saving
					//
					try { tiles.closeRecordStore(); } catch (Exception ignore) { }
					try { tileMeta.closeRecordStore(); } catch (Exception ignore) { }
					try { RecordStore.deleteRecordStore("tilestore" + (store + 1)); } catch (Exception ignore) { }
					try { RecordStore.deleteRecordStore("tilestoremeta" + (store + 1)); } catch (Exception ignore) { }
					return;
				} finally {
					try { tiles.closeRecordStore(); } catch (Exception ignore) { }
					try { tileMeta.closeRecordStore(); } catch (Exception ignore) { }
				}
			}
		} finally {
			savingTiles = false;
			refreshTiles();
		}
	}

	/**
	 * Marks the given cache store as just used
	 */
	private void touchCache(int store) {
		lastAccess[store] = System.currentTimeMillis();
	}

	/**
	 * Loads the tile index from all tile caches. Returns an integer
	 * array with one element per map tile, where every element
	 * is either -1 for a tile not in the cache, or an integer encoded as follows:
	 * Bits 0-15 store the cache store number, bits 16-31 the cache record number
	 */
	private int[] loadTileIndex() {
		// Tiles shown so far belong to the previous center or zoom. They are dropped before the
		// view is reset.
		pendingTiles.clear();
		tileImages.clear();
		refreshTiles();
		//
		//  Before anything else, reset the view to the center.
		//  If no center explicitly set, snap the location's
		//  x,y (map units) to the grid as the map center
		//
		viewX   = mapWidth / 2;
		viewY   = mapHeight / 2;
		// resetCenter is set when the view was moved past the map edge. The center was then
		// already taken from the screen and is used unsnapped. Floor plans keep their name-derived
		// center.
		if (!resetCenter && !floorPlanMode) {
			centerX = snapCoordinate(targetX != -1 ? targetX : location.getOriginX());
			centerY = snapCoordinate(targetY != -1 ? targetY : location.getOriginY());
		}
		resetCenter = false;
		//
		// Try to get bounds from cache
		// 
		try {
			byte[] source;
			// The key is centerX, centerY and zoomIndex as decimal strings joined without a
			// separator. It must be built exactly as in fetchTiles and in the boundHash entries
			// below. Only a 16-byte entry is accepted.
			if ((source = RecordCache.getStore("mapbounds").getBytes("" + centerX + centerY + zoomIndex)) != null && source.length == 16) {
				int x1 = ((source[0] & 0xff) << 24) | ((source[1] & 0xff) << 16) | ((source[2] & 0xff) << 8) | (source[3] & 0xff);
				int y1 = ((source[4] & 0xff) << 24) | ((source[5] & 0xff) << 16) | ((source[6] & 0xff) << 8) | (source[7] & 0xff);
				int x2 = ((source[8] & 0xff) << 24) | ((source[9] & 0xff) << 16) | ((source[10] & 0xff) << 8) | (source[11] & 0xff);
				int y2 = ((source[12] & 0xff) << 24) | ((source[13] & 0xff) << 16) | ((source[14] & 0xff) << 8) | (source[15] & 0xff);
				bounds = new int[] { x1, y1, x2, y2 };
				// 120000000 is 1200 * 100000, the default map width times the fixed-point factor
				// that toScreen divides by. This matches the formula in fetchTiles for a 1200
				// pixel map. Example: a bounds width of 240000 gives scaleX 500, so a span of
				// 240000 maps to 1200 pixels.
				scaleX = 120000000/ Math.max(1,(bounds[2] - bounds[0]));
				scaleY = 120000000/(Math.max(1, bounds[3] - bounds[1]));
				//
				//  Flag map ready & calculate final center, based on target coordinates
				//
				mapReady = true;
				if (floorPlanMode) {
					// For floor plans, X1 and Y1 hold the tile counts rather than coordinates.
					// Example: 4 by 3 tiles of 150 pixels give a 600 by 450 pixel map.
					mapWidth  = x1 * tileSize;
					mapHeight = y1 * tileSize;
					viewX     = mapWidth / 2;
					viewY     = mapHeight / 2;
				} else if (targetX != -1 || targetY != -1) {
					if (floorPlanMode) {
						viewX = mapWidth / 2;
						viewY = mapHeight / 2;
					} else {
						int[] screen = toScreen(targetX, targetY);
						viewX = viewX + (screen[0] - getWidth() / 2);
						viewY = viewY + (screen[1] - getViewHeight() / 2);
					}
					targetY = -1;
					targetX = -1;
					refreshTiles();
				}
			}
		} catch (Exception e) {
		}
		//
		//  Now load the tile index from the cache
		//
		int[] result = new int[tileCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = -1;
		}
		//
		//  Fetch tile metadata from all caches; take all records with matching
		//  screen center and zoom factor, and remember all bound keys in use
		//
		Hashtable boundHash = new Hashtable();
		for (int store = 0; store < cacheCount; store++) {
			// The loader is aborted by zoom, move, back or screen change. The partial index is
			// returned and replaced on the next load.
			if (!loaderRunning) {
				return result;
			}
			RecordStore tileMeta = null;
			RecordEnumeration re = null;
			try {
				tileMeta = RecordStore.openRecordStore("tilestoremeta" + (store + 1), false);
				synchronized (tileMeta) {
				// storeLock is held while reading, because saveTiles deletes stores under the same
				// lock and no store may be accessed during a deletion.
				synchronized (storeLock) {
					re = tileMeta.enumerateRecords(null, null, false);
					while (re.hasNextElement()) {
						int recNo = re.nextRecordId();
						try {
							byte[] source = tileMeta.getRecord(recNo);
							int tileIndex = ((source[0] & 0xff) << 24) | (source[1] & 0xff) << 16 | (source[2] & 0xff) << 8 | (source[3] & 0xff);
							int tileXc = ((source[4] & 0xff) << 24) | (source[5] & 0xff) << 16 | (source[6] & 0xff) << 8 | (source[7] & 0xff);
							int tileYc = ((source[8] & 0xff) << 24) | (source[9] & 0xff) << 16 | (source[10] & 0xff) << 8 | (source[11] & 0xff);
							int tileZoom = ((source[12] & 0xff) << 24) | (source[13] & 0xff) << 16 | (source[14] & 0xff) << 8 | (source[15] & 0xff);
							// Only records for the current center and zoom go into the index.
							// Records for other views stay in the store, and their bounds key is
							// still registered below.
							if ((centerX != tileXc) || (centerY != tileYc) || (zoomIndex != tileZoom)) {
							} else {
								result[tileIndex] = (((store + 1) & 0x000000ff)) + (((((store + 1) >> 8) & 0x000000ff) << 8)) + (((recNo & 0x000000ff)) << 16) + (((recNo >> 8 & 0x000000ff)) << 24);
							}
							boundHash.put("" + tileXc + tileYc + tileZoom, "");
						} catch (Exception ex) {
							// A metadata record that cannot be read or decoded is deleted, so it
							// is not retried on every load.
							try { tileMeta.deleteRecord(recNo); } catch (Exception ignore) { }
						}
					}
				}
				}
			} catch (Exception ex) {
			} finally {
				try { if (re != null) re.destroy(); } catch (Exception ignore) { }
				try { if (tileMeta != null) tileMeta.closeRecordStore(); } catch (Exception ignore) { }
			}
		}
		try {
			for (Enumeration i = RecordCache.getStore("mapbounds").keys(); i.hasMoreElements();) {
				String key = (String)i.nextElement();
				// Bounds entries that no cached tile refers to any more are removed, so the bounds
				// cache does not grow without limit.
				if (!boundHash.containsKey(key)) {
					RecordCache.getStore("mapbounds").remove(key);
				}
			}
		} catch (Exception e) {
		}
		// The tiles queued while the index was still missing are discarded. The refresh then
		// queues them again against the new index.
		pendingTiles.clear();
		tileImages.clear();
		refreshTiles();
		return result;
	}

	/**
	 * Loads all tiles that are marked for download,
	 * please see loadTileIndex.
	 */
	private void fetchTiles() {
		Vector fetch = new Vector();
		// Only tiles marked -2 by refreshTiles are fetched. Nothing is fetched while a reload of
		// the index is pending.
		for (int i = 0; i < ((tileRecords == null || needsReload) ? 0 : tileRecords.length); i++) {
			if (tileRecords != null && !needsReload && tileRecords[i] == -2) {
				fetch.addElement(new Integer(i + 0));
			}
		}
		if (fetch.size() == 0) {
			return;
		}
		Thread.yield();
		// An empty tileUrl means the map metadata for the current center and zoom has not been
		// requested yet. Zoom, edge moves and re-centering clear it for that reason.
		if (tileUrl == null || tileUrl.length() == 0) {
			// The map size is reset to 1200 by 1200 before the metadata request. Floor plans
			// overwrite it from X1 and Y1 in the response.
			mapWidth  = 1200;
			mapHeight = 1200;
			tileUrl = "";
			String url;
			if (floorPlanMode) {
				url = replaceZoom(floorPlanUrl, zoomIndex);
			} else {
				UrlBuilder builder;
				//
				//  First, build the new URL if not FP mode and fetch the new tile URL; for FP, just calc it
				//
				Talnolor.addClientHeaders(builder = new UrlBuilder((String)Talnolor.config.get("URL_MAP_SERVER"), (String)Talnolor.config.get("URL_MAP_DOCUMENT")));
				// Extra server parameters come from config pairs URL_MAP_KEY_n and URL_MAP_VAL_n,
				// numbered from 0. Reading stops at the first missing key.
				for (int i = 0; Talnolor.config.containsKey("URL_MAP_KEY_" + i); i++) {
					builder.setParameter((String)Talnolor.config.get("URL_MAP_KEY_" + i), (String)Talnolor.config.get("URL_MAP_VAL_" + i));
				}
				builder.setParameter("REQMapWidth", "1200");
				builder.setParameter("REQMapHeight", "1200");
				builder.setParameter("REQMapCenterX", "" + centerX);
				builder.setParameter("REQMapCenterY", "" + centerY);
				builder.setParameter("REQMapTileWidth", "" + tileSize);
				builder.setParameter("REQMapTileHeight", "" + tileSize);
				builder.setParameter("REQMapScaling", "" + zoomScale(zoomIndex));
				url = builder.toUrl();
			}
			try {
				requesting = true;
				refreshTiles();
				if (!fetchActive) {
					return;
				}
				//
				//  Start a once-only timer that aborts the connection if the
				//  request takes longer than 30 seconds
				//
				timeoutTimer = new Timer();
				timeoutTimer.schedule(new DelayedTask(this, 2), 30000);
				byte[] source = HttpClient.fetch(url, this);
				timeoutTimer.cancel();
				requesting = false;
				Hashtable headers = Codec.parseProperties(source);
				//
				//  Parse the response of the map server
				//
				if (headers == null) {
					if (isShown()) {
						Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("MAP_ERR_NOT_AVAIL"), returnScreen));
					}
					return;
				}
				Object error;
				// The response may use either "Error" or "error". The value "0" counts as success.
				if (((error = headers.get("Error")) != null || (error = headers.get("error")) != null) && !error.equals("0")) {
					if (isShown()) {
						Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("MAP_ERR_ERRCODE"), returnScreen));
					}
					return;
				}
				int x1, y1, x2, y2;
				try {
					x1 = Integer.parseInt((String)headers.get("X1")); 
					y1 = Integer.parseInt((String)headers.get("Y1")); 
					x2 = Integer.parseInt((String)headers.get("X2")); 
					y2 = Integer.parseInt((String)headers.get("Y2"));
					tileUrl = (String)headers.get("TileUrl");
					if (floorPlanMode) {
						tileUrl = floorPlanBase + LocalizedText.substituteLang(tileUrl);
						mapWidth = x1 * tileSize;
						mapHeight = y1 * tileSize;
						viewX = mapWidth / 2;
						viewY = mapHeight / 2;
						// The floor plan grid differs from the current index. The index is rebuilt
						// empty and this round's fetch list is dropped; the next refresh marks the
						// tiles again against the new grid.
						if (tileRecords.length != x1 * y1) {
							tileRecords = new int[x1 * y1];
							for (int i = 0; i < tileRecords.length; i++) {
								tileRecords[i] = -1;
							}
							fetch.removeAllElements();
						}
					}
					//
					//  Fails if no tile URL was delivered
					//
					tileUrl.length();
				} catch (Exception badLook) {
					if (isShown()) {
						Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("MAP_ERR_INTERPR"), returnScreen));
					}
					return;
				}
				bounds = new int[] { x1, y1, x2, y2 };
				// The scale is pixels per map unit times 100000. Example: a 1200 pixel map over a
				// bounds width of 240000 gives 500.
				scaleX = (mapWidth * 100000) / Math.max(1,(bounds[2] - bounds[0]));
				scaleY = (mapHeight * 100000) / Math.max(1, bounds[3] - bounds[1]);
				//
				//  Flag map ready for upcoming draw ops
				//
				mapReady = true;
				//
				//  Store this bound set to cache, so we do not have to re-get it
				//
				try {
					RecordCache.getStore("mapbounds").put("" + centerX + centerY + zoomIndex, new byte[] { (byte)(0xff & x1 >> 24), (byte)(0xff & x1 >> 16), (byte)(0xff & x1 >> 8), (byte)(0xff & x1),
							(byte)(0xff & y1 >> 24), (byte)(0xff & y1 >> 16), (byte)(0xff & y1 >> 8), (byte)(0xff & y1),
							(byte)(0xff & x2 >> 24), (byte)(0xff & x2 >> 16), (byte)(0xff & x2 >> 8), (byte)(0xff & x2),
							(byte)(0xff & y2 >> 24), (byte)(0xff & y2 >> 16), (byte)(0xff & y2 >> 8), (byte)(0xff & y2) });
				} catch (Exception oops) {
				}
				//
				//  Final task: target defined => center on that
				//
				if (targetX != -1 || targetY != -1) {
					if (floorPlanMode) {
						viewX = mapWidth / 2;
						viewY = mapHeight / 2;
					} else {
						int[] screen = toScreen(targetX, targetY);
						viewX = viewX + (screen[0] - getWidth() / 2);
						viewY = viewY + (screen[1] - getViewHeight() / 2);
					}
					targetY = -1; 
					targetX = -1;
					refreshTiles();
				}
			} catch (InetException ie) {
				HttpClient.cancel();
				// The timeout task and hideNotify clear requesting before aborting. The exception
				// is then the result of that abort, so no error screen is shown.
				if (!requesting) {
					return;
				}
				if (isShown()) {
					ie.setErrorMessage(LocalizedText.getText("MAP_ERR_ERRCODE") + ": " + ie.getErrorMessage());
					Talnolor.showScreen(ie.toErrorScreen(returnScreen));
				}
				return;
			} catch (Exception ee) {
				if (isShown()) {
					Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("MAP_ERR_UNKNWN"), returnScreen));
				} 
				return;
			}
		}
		if (!needsReload && fetchActive && tileUrl != null && tileUrl.length() != 0) {
			Vector buffers = new Vector();
			StringBuffer buffer = new StringBuffer();
			try {
				for (int i = 0; i < fetch.size(); i++) {
					// Map tiles are requested in one call, with their numbers joined by '|', for
					// example "12|13|14". Floor plan tiles are requested one per call.
					if (i > 0 && !floorPlanMode) {
						buffer.append('|');
					}
					buffer.append(((Integer)fetch.elementAt(i)).intValue());
					//
					//  Floor plans are requested tile by tile, maps with all tiles in one request
					//
					if (floorPlanMode || i >= fetch.size() - 1) {
						String pattern = tileUrl;
						int substStart = pattern.indexOf("[TILENUMBER]");
						String url;
						if (substStart < 0) {
							if (isShown()) {
								Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("MAP_ERR_INTERPR"), returnScreen));
							}
							return;
						}
						// The [TILENUMBER] placeholder in the tile URL is replaced by the tile
						// number or the list of numbers.
						url = pattern.substring(0, substStart) + buffer.toString() + pattern.substring(substStart + "[TILENUMBER]".length());
						if (floorPlanMode) {
							buffer.setLength(0);
						}
						if (needsReload || !fetchActive || tileUrl == null || tileUrl.length() == 0) {
							return;
						}
						requesting = true;
						refreshTiles();
						timeoutTimer = new Timer();
						timeoutTimer.schedule(new DelayedTask(this, 2), 30000);
						byte[] source = HttpClient.fetch(url, this);
						timeoutTimer.cancel();
						requesting = false;
						if (source == null || source.length == 0) {
							if (isShown()) {
								Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("TILE_ERR_NOT_AVAIL"), this));
							}
							// Clearing tileUrl forces the metadata to be requested again on the
							// next fetch.
							tileUrl = "";
							return;
						}
						int start = 0;
						for (int j = 0; j < fetch.size(); j++) {
							if (!floorPlanMode || j == i) {
								if (needsReload || !fetchActive || tileUrl == null || tileUrl.length() == 0) {
									return;
								}
								Thread.yield();
								int index = ((Integer)fetch.elementAt(j)).intValue();
								byte[] content = null;
								//
								//  In floor plan mode, we do have only one tile, else split the response
								//
								if (floorPlanMode || fetch.size() <= 1) {
									content = source;
								} else {
									if (start + 3 >= source.length) {
										if (isShown()) {
											Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("TILE_ERR_LOAD"), this));
										}
										tileUrl = "";
										return;
									}
									// In a multi-tile response each image is preceded by a 4-byte
									// little-endian length. For example, bytes 0x10 0x02 0x00 0x00
									// give 528. This differs from the big-endian layout used in
									// the record stores.
									int length = (source[start] & 0xff) + ((source[start + 1] & 0xff) << 8) + ((source[start + 2] & 0xff) << 16) + ((source[start + 3] & 0xff) << 24);
									start += 4;
									// A zero or negative length, or one that runs past the end of
									// the response, ends the batch as a load error.
									if (length <= 0 || start + length > source.length) {
										if (isShown()) {
											Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("TILE_ERR_LOAD"), this));
										}
										tileUrl = "";
										return;
									}
									content = new byte[length];
									System.arraycopy(source, start, content, 0, length);
									start += length;
								}
								if (content != null) {
									buffers.addElement(content);
								}
							}
						}
					}
				}
				for (int j = 0; j < buffers.size(); j++) {
					if (needsReload || !fetchActive || tileUrl == null || tileUrl.length() == 0) {
						return;
					}
					byte[] data = (byte[])buffers.elementAt(j);
					// Buffer j belongs to fetch entry j, because each requested tile adds exactly
					// one buffer in order.
					tileImages.put(fetch.elementAt(j), Image.createImage(data, 0, data.length));
				}
				refreshTiles();
				// The images are shown first and written to the record stores afterwards, so the
				// display does not wait for the record store writes.
				saveTiles(fetch, buffers);
			} catch (InetException ie) {
				HttpClient.cancel();
				if (!requesting) {
					return;
				}
				if (isShown()) {
					ie.setErrorMessage(LocalizedText.getText("TILE_ERR_LOAD") + ": " + ie.getErrorMessage());
					Talnolor.showScreen(ie.toErrorScreen(this));
				}
				tileUrl = "";
				return;
			} catch (OutOfMemoryError inked) {
				if (isShown()) {
					Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("ERR_HC_NOMEMORY"), returnScreen));
				}
				tileUrl = "";
				return;
			} catch (Exception ee) {
				if (isShown()) {
					Display.getDisplay(Talnolor.app).setCurrent(new LinkScreen(LocalizedText.getText("CAP_ERROR"), LocalizedText.getText("TILE_ERR_UNKNWN"), returnScreen));
				}
				tileUrl = "";
				return;
			}
		}
	}

	/**
	 * Returns the map scaling value for the given zoom step. 
	 */
	private static int zoomScale(int zoom) {
		switch (zoom) {
		case 0: return 40000;
		case 1: return 16000;
		case 2: return 5300;
		case 3: return 2600; 
		case 4: return 1300;
		default: return 2600;
		}
	}

	/**
	 * Get all locations within the map bounds and the target box
	 * as index into the locations vector.
	 */
	private Vector visibleLocations() {
		Vector visible = new Vector();
		if (bounds == null) {
			return visible;
		}
		// Starts from the indices of all results, then removes those outside the map bounds or the
		// target box.
		if (resultScreen != null && resultScreen.locations != null) {
			for (int i = 0; i < resultScreen.locations.size(); i++) {
				visible.addElement(new Integer(i));
			}
		}
		//
		//  Calculate which POIs are within bounds
		//
		LocationItem location = null;
		//
		// Filter out objects not within visible area.
		// 
		for (int i = 0; i < visible.size();) {
			location = (LocationItem)resultScreen.locations.elementAt(((Integer)visible.elementAt(i)).intValue());
			if (!(location.getOriginX() >= bounds[0] && location.getOriginX() <= bounds[2] && location.getOriginY() >= bounds[1] && location.getOriginY() <= bounds[3])) {
				visible.removeElementAt(i);
				continue;
			}
			//
			//  Keep only items within the target box around the center
			//
			int[] screen = toScreen(location.getOriginX(), location.getOriginY());
			// The target box is 30 + scrollStep pixels wide and high, 50 by default, centered in
			// the map area.
			int deltaX = 30 + scrollStep; int deltaY = 30 + scrollStep;
			if (screen[0] >= (getWidth() - deltaX) / 2 && screen[0] <= (getWidth() + deltaX) / 2 
					&& screen[1] >= (getViewHeight() - deltaY) / 2 && screen[1] <= (getViewHeight() + deltaY) / 2) {
				i++;
			} else {
				visible.removeElementAt(i);
			}
		}
		return visible;
	}

	/**
	 * Show map for the given record entry, optionally together
	 * with its detail list.
	 */
	public final void setJourney(TimetableRecord record, int entry, DetailScreen detailScreen, boolean mapMode) {
		this.record  = record;
		this.entryIndex = entry;
		this.detailScreen = detailScreen;
		if (this.detailScreen != null) {
			this.detailScreen.setSelectedIndex(0);
			addCommand(mapTextCommand);
			if (mapMode) {
			    mode = 0;
				addCommand(mapMapCommand);
			} else {
				addCommand(mapTextMapCommand);
			}
			addCommand(okCommand);
			addCommand(mapMapFocusCommand);
			addCommand(mapTextFocusCommand);
		}
		String position;
		if (this.entryIndex == 0) {
			position = record.getDepartureStop(entry);
		} else {
			position = record.getArrivalStop(entry);
		}
		focusLocation = StationChooser.findStation(position);
	}

	/**
	 * Show the given results on the map, focused on the origin
	 */
	public final void showResults(MapResultScreen resultsScreen, LocationItem origin, DirectionListener directionListener, int requestType) {
		this.mode        = 1;
		this.resultScreen   = resultsScreen;
		this.focusLocation = origin;
		this.directionListener = directionListener;
		this.requestType = requestType;
		addCommand(okCommand);
		addCommand(verifyPoiCommand);
		//
		//  Set mode 1, then add the text and text/map commands
		//
		mode = 1;
		addCommand(mapTextCommand);
		addCommand(mapTextMapCommand);
		centerOnTarget();
		refreshTiles();
	}

	/**
	 * Retrieves the height of the screen area which is available for tiles:
	 * the screen height, minus the height of the selected list item if
	 * that is displayed below the map.
	 */
	private int getViewHeight() {
		// The selected list line is drawn below the map in the list modes, so its height is taken
		// from the map area.
		if (detailScreen != null && (mode == 0 || mode == 1)) {
			return getHeight() - detailScreen.getSelectedItem().getHeight();
		} else if (resultScreen != null && mode == 0) {
			return getHeight() - resultScreen.getSelectedItem().getHeight();
		} else {
			return getHeight();
		}
	}

	/**
	 * Paints the tiles which are currently scrolled into the display
	 * rectangle. "viewX" and "viewY" define the center of
	 * the screen window in map pixels.
	 */
	public final void paint(Graphics graphics) {
		graphics.setGrayScale(255);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		if (visibleTiles == null) {
			return;
		}
		for (int i = 0; i < visibleTiles.length; i++) {
			Image image = null;
			try {
				if (tileRecords != null && !needsReload) {
					image = (Image)tileImages.get(visibleTiles[i]);
				}
			} catch (Exception ouch) {
				image = null;
			}
			if (image == null) {
				image = emptyTile;
			}
			// Position from the row-major order of visibleTiles: i % columns is the column and i /
			// columns the row. The sub-tile offsets shift the whole grid.
			graphics.drawImage(image, (i % columns) * tileSize - subX, (i / columns) * tileSize - subY, Graphics.LEFT | Graphics.TOP);
		}
		//
		// Paint the back to user command in case it has no soft buttons
		// 
		if (hasPointerEvents()) {
			graphics.drawImage(Talnolor.backImage, getWidth() - 1, 1, Graphics.TOP | Graphics.RIGHT);
		}
		//
		//  Draw overlay stuff, origin POI, results POIs, rectangle
		//
		drawOverlay(graphics);
		//
		//  GPS: show the status string, and a crosshair at the current position
		//
		if (gps != null && bounds != null && bounds.length == 4) {
			graphics.setFont(Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL));
			String posText = gps.getPositionText();
			graphics.setColor(0xffffff);
			graphics.drawString(posText, 1, 1, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0x000000);
			graphics.drawString(posText, 0, 0, Graphics.TOP | Graphics.LEFT);
			//
			//  If no position set, no crosshair
			//
			if (gps.getLatitude() != 0 || gps.getLongitude() != 0) {
				int[] screen = toScreen(gps.getLongitude(), gps.getLatitude());
				graphics.drawLine(screen[0], 0, screen[0], getViewHeight());
				graphics.drawLine(0, screen[1], getWidth(), screen[1]);
			}
		}
		//
		//  Draw the selected item of the detail or result list below the map
		// 
		TextCell item = null;
		if (mode == 1 || mode == 0) {
			if (detailScreen != null) {
				item = detailScreen.getSelectedItem();
				int backColor = item.getBackColor();
				item.setBackColor(0xffffff);
				item.drawAt(graphics, detailScreen.getItemOffset(), getHeight() - item.getHeight(), getWidth() - detailScreen.getItemOffset(), item.getHeight());
				item.setBackColor(backColor);
			} else if (resultScreen != null) {
				item = resultScreen.getSelectedItem();
				int backColor = item.getBackColor();
				item.setBackColor(0xffffff);
				if (mode == 0) {
				    item.drawAt(graphics, resultScreen.getItemOffset(), getHeight() - item.getHeight(), getWidth() - resultScreen.getItemOffset(), item.getHeight());
				    item.setBackColor(backColor);
				} else {
					item.setBackColor(backColor);
					item = null;
				}
			}
			//
			//  Red frame around the focused part, only for the detail list
			//
			if (item != null && resultScreen == null) {
				graphics.setColor(255, 0, 0);
				if (mode == 1) {
					graphics.drawRect(0, 0, getWidth() - 1, getHeight() - item.getHeight() - 1);
				} else {
				    graphics.drawRect(0, getHeight() - item.getHeight(), getWidth() - 1, item.getHeight() - 1);
				}
			}
		}
		super.paint(graphics);
	}

	private static String typeKey(LocationItem location) {
		//
		//  Icon key for the location type
		// 
		int type = location.getType();
		String key;
		if (type == 1) {
			key = "STATION";
		} else if (type == 2) {
			key = "ADDRESS";
		} else {
			//
			//  If the address is not set in the record,
			//  just take "POI" as the default
			// 
			String address = location.getCategoryKey();
			// For other types, a non-empty address text is used as the icon key itself.
			if (address == null || address.equals("")) {
				key = "POI";
			} else {
				key = address;
			}
		}
		return key;
	}

	/**
	 * Draws the current location and the search results as markers
	 * on the map, and the connecting line; also the target box
	 * for the results that can be taken over.
	 * When showing a trip journey details, it draws the route. 
	 */
	private void drawOverlay(Graphics graphics) {
		//
		//  First, the route
		//
		drawRoute(graphics);
		Font small = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(small);
		int ySize = 0;
		if (mapReady) {
			if (resultScreen != null) {
				Vector locations = resultScreen.locations;
				for (int i = 0; locations != null && i < locations.size(); i++) {
					ySize = Math.max(ySize, drawMarker(graphics, ((LocationItem)locations.elementAt(i)).getOriginX(), ((LocationItem)locations.elementAt(i)).getOriginY(), typeKey((LocationItem)locations.elementAt(i))));
				}
				graphics.setColor(0x000000);
				int[] focus = toScreen(focusLocation.getOriginX(), focusLocation.getOriginY());
				int[] location = toScreen(this.location.getOriginX(), this.location.getOriginY());
				if (focus != null) {
					graphics.drawLine(focus[0] - 10, focus[1], focus[0] + 10, focus[1]);
					graphics.drawLine(focus[0], focus[1] - 10, focus[0], focus[1] + 10);
					if (location != null) {
						graphics.drawLine(focus[0], focus[1], location[0], location[1]);
					}
				}
			} else {
				drawMarker(graphics, location.getOriginX(), location.getOriginY(), typeKey(location));
			}
		}
		drawTrack(graphics);
		//
		//  Status text while loading
		//
		if (fetchActive || loaderRunning || momentTime > 0) {
			String text = "";
			if (requesting) {
				text = LocalizedText.getText("CR_INTERNET");
			} else if (savingTiles) {
				text = LocalizedText.getText("CR_RMS");
			} else if (loaderRunning || momentTime > 0) {
				text = LocalizedText.getText("AW_MOMENT");
				if (momentTime <= 0) {
					momentTime = System.currentTimeMillis();
				}
			}
			graphics.setColor(0xffffff);
			graphics.drawString(text, 1, 2 + small.getHeight(), Graphics.TOP | Graphics.LEFT);
			graphics.setColor(0x000000);
			graphics.drawString(text, 0, 1 + small.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		//
		//  If we have a markers screen, draw the locations in the target box
		//	as circles with the center being the exact location. Also draw a 30 x 30 pixel
		//	target box around the center of the view
		//
		if (resultScreen != null && mapReady && (mode == 2 || mode == 1)) {
			graphics.setColor(0xff0000);
			Vector visible = visibleLocations();
			LocationItem item = null;
			int markerSize = ySize * 3 / 2;
			for (int i = 0; i < visible.size(); i++) {
				int pos = ((Integer)visible.elementAt(i)).intValue();
				item = (LocationItem)resultScreen.locations.elementAt(pos);
				// Painting has a side effect: the first location in the target box becomes the
				// list selection and the focus.
				if (i == 0) {
					resultScreen.setSelectedIndex(pos + 1);
					focusLocation = item;
				}
				int[] screen = toScreen(item.getOriginX(), item.getOriginY());
				graphics.drawArc(screen[0] - markerSize / 2, screen[1] - markerSize / 2, markerSize, markerSize, 0, 360);
			}
			//
			//  Finally, draw the empty "target box":
			//  10 pixel corner segments, open in the middle of each edge
			//
			graphics.setColor(0x0000ff);
			graphics.drawLine((getWidth() - 30) / 2, (getViewHeight() - 30) / 2, ((getWidth() - 30) / 2) + 10, (getViewHeight() - 30) / 2);
			graphics.drawLine(((getWidth() - 30) / 2) + 20, (getViewHeight() - 30) / 2, ((getWidth() - 30) / 2) + 30, (getViewHeight() - 30) / 2);
			graphics.drawLine(((getWidth() - 30) / 2) + 30, (getViewHeight() - 30) / 2, ((getWidth() - 30) / 2) + 30, ((getViewHeight() - 30) / 2) + 10);
			graphics.drawLine(((getWidth() - 30) / 2) + 30, ((getViewHeight() - 30) / 2) + 20, ((getWidth() - 30) / 2) + 30, ((getViewHeight() - 30) / 2) + 30);
			graphics.drawLine(((getWidth() - 30) / 2) + 30, ((getViewHeight() - 30) / 2) + 30, ((getWidth() - 30) / 2) + 20, ((getViewHeight() - 30) / 2) + 30);
			graphics.drawLine(((getWidth() - 30) / 2) + 10, ((getViewHeight() - 30) / 2) + 30, (getWidth() - 30) / 2, ((getViewHeight() - 30) / 2) + 30);
			graphics.drawLine((getWidth() - 30) / 2, ((getViewHeight() - 30) / 2) + 30, (getWidth() - 30) / 2, ((getViewHeight() - 30) / 2) + 20);
			graphics.drawLine((getWidth() - 30) / 2, ((getViewHeight() - 30) / 2) + 10, (getWidth() - 30) / 2, (getViewHeight() - 30) / 2);
			//
			//  Draw the text of the first location item in bounds
			//  state. If no item in bounds, no name displayed
			//
			if (visible.size() > 0) {
				int pos = ((Integer)visible.elementAt(0)).intValue();
				item = (LocationItem)resultScreen.locations.elementAt(pos);
				int[] screen = toScreen(item.getOriginX(), item.getOriginY());
				graphics.setColor(0xffffff);
				// Space is twice the distance to the nearer screen edge. If the text is wider, it
				// is drawn from the left edge instead of centered.
				int space = Math.min(screen[0], getWidth() - screen[0]) << 1;
				int width = small.stringWidth(item.getName());
				int startX = space < width ? 0 : screen[0] - width / 2;
				graphics.drawString(item.getName(), startX + 1, screen[1] + markerSize / 2 + 1, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0x000000);
				graphics.drawString(item.getName(), startX, screen[1] + markerSize / 2, Graphics.TOP | Graphics.LEFT);
				String meters = "" + item.getDistance() + "m";
				space = Math.min(screen[0], getWidth() - screen[0]) << 1;
				width = small.stringWidth(meters);
				int meterX = startX == 0 || space < width ? 0 : screen[0] - width / 2;
				graphics.setColor(0xffffff);
				graphics.drawString(meters, meterX + 1, screen[1] + markerSize / 2 + 2 + small.getHeight(), Graphics.TOP | Graphics.LEFT);
				graphics.setColor(0x000000);
				graphics.drawString(meters, meterX, screen[1] + markerSize / 2 + small.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		//
		//  Draw copyright etc footline
		//
		if (!floorPlanMode) {
			String text = "PTV, NAVTEQ, AND";
			int length  = small.stringWidth(text);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, getViewHeight() - small.getHeight() - 6, length + 4, small.getHeight() + 5);
			graphics.setColor(0x000000);
			graphics.drawRect(0, getViewHeight() - small.getHeight() - 6, length + 4, small.getHeight() + 5);
			graphics.drawString(text, 2, getViewHeight() - small.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
		}
		//
		//  Draw kbyte loaded
		//
		String text = "" + (bytesLoaded / 1024L) + " KByte";
		int length = small.stringWidth(text);
		graphics.setColor(0xffffff);
		graphics.drawString(text, getWidth() - length, getViewHeight() - 2 * small.getHeight() - 7, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0x000000);
		graphics.drawString(text, getWidth() - length - 1, getViewHeight() - 2 * small.getHeight() - 8, Graphics.TOP | Graphics.LEFT);
		//
		//  Draw scale bar - not for floor plans
		//
		if (!floorPlanMode) {
			int max = Math.min(mapWidth, getWidth());
			int baseSize = max / 5;
			String distance = formatDistance(zoomIndex, baseSize);
			text = distance + " (" + (zoomIndex + 1) + ")";
			length = small.stringWidth(text);
			graphics.setColor(0xffffff);
			graphics.fillRect(getWidth() - length - baseSize - 8, getViewHeight() - small.getHeight() - 6, length + baseSize + 7, small.getHeight() + 5);
			graphics.setColor(0x000000);
			graphics.drawRect(getWidth() - length - baseSize - 8, getViewHeight() - small.getHeight() - 6, length + baseSize + 7, small.getHeight() + 5);
			graphics.drawLine(getWidth() - length - baseSize - 5, getViewHeight() - small.getHeight() / 2 - 3, getWidth() - length - 5, getViewHeight() - small.getHeight() / 2 - 3);
			graphics.drawLine(getWidth() - length - baseSize - 5, getViewHeight() - small.getHeight() / 2 - 5, getWidth() - length - baseSize - 5, getViewHeight() - small.getHeight() / 2 - 1);
			graphics.drawLine(getWidth() - length - 5, getViewHeight() - small.getHeight() / 2 - 5, getWidth() - length - 5, getViewHeight() - small.getHeight() / 2 - 1);
			graphics.drawString(text, getWidth() - length - 2, getViewHeight() - small.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the route of the current record and the marker
	 * of the focus location
	 */
	private void drawRoute(Graphics graphics) {
		if (record != null && mapReady) {
			//
			//  Draw record dark blue
			//
			graphics.setColor(0, 0, 160);
			//
			//  Outside the list modes, highlight all segments
			// 
			int start = 0;
			int end = 0;
			if (mode == 0 || mode == 1) {
				if (record.getPointCount(entryIndex) > 0 && detailScreen != null) {
					int index = detailScreen.getSelectedIndex();
				    start = record.getEntryStart(entryIndex, index);
				    end   = record.getEntryEnd(entryIndex, index);
				} else {
					start = 0;
					end   = 1;
				}
			} else {
				if (record.getPointCount(entryIndex) > 0) {
					start = 0;
					end   = record.getPointCount(entryIndex) - 1;
				} else {
					start = 0;
					end   = 1;
				}
			}
			int finish = record.getPointCount(entryIndex) > 0 ? record.getPointCount(entryIndex) - 1 : 1;
			for (int i = 0; i < finish; i++) {
				int stopStart[] = null;
				int stopEnd[]   = null;
				//
				//  Without stops, just draw the line from start to end
				// 
				if (record.getPointCount(entryIndex) > 0) {
					stopStart = record.getPoint(entryIndex, i);
				    stopEnd   = record.getPoint(entryIndex, i + 1);
				} else {
					stopStart = record.getArrivalPosition(entryIndex);
					stopEnd   = record.getDeparturePosition(entryIndex);
				}
				int start1[] = toScreen(stopStart[0], stopStart[1]);
				int end1[]   = toScreen(stopEnd[0], stopEnd[1]);
				//
				//  No map bounds yet -> never mind
				//
				if (start1 == null || end1 == null) {
					return;
				}
				graphics.drawLine(start1[0], start1[1], end1[0], end1[1]);
				//
				//  Draw leg bold, connecting
				// 
				if (i >= start && i < end) {
					graphics.drawLine(start1[0] + 1, start1[1], end1[0] + 1, end1[1]);
					graphics.drawLine(start1[0], start1[1] + 1, end1[0], end1[1] + 1);
					graphics.drawLine(start1[0] + 1, start1[1] + 1, end1[0] + 1, end1[1] + 1);
  				}
			}
			if (focusLocation != null) {
				drawMarker(graphics, focusLocation.getOriginX(), focusLocation.getOriginY(), typeKey(focusLocation));
			} else {
			    int[] bounds = null;
				if (entryIndex == 0) {
					bounds = record.getDeparturePosition(entryIndex);
				} else {
					bounds = record.getArrivalPosition(entryIndex);
				}
				drawMarker(graphics, bounds[0], bounds[1], "STATION");
			}
		}
	}

	/**
	 * Draw a marker for the given point. Key = icon index.
	 * Returns the height of the icon drawn, or 0.
	 */
	private int drawMarker(Graphics graphics, int x, int y, String key) {
		if (location != null && mapReady) {
			//
			//  Look up the icon index
			// 
			if (iconTable == null) {
				iconTable = LocalizedText.loadProperties("map");
			}
			Object iconIndex = iconTable.get(key);
			// Keys without an icon entry fall back to the "UNKNOWN" icon.
			if (iconIndex == null || !(iconIndex instanceof String)) {
				System.out.println("Missing Icon:" + key);
				iconIndex = iconTable.get("UNKNOWN");
			}
			//
			//  Draw icon
			// 
			int[] screen;
			if ((screen = toScreen(x, y)) == null) {
				return 0;
			}
			Icon icon = new Icon(mapIcon, Integer.parseInt((String)iconIndex));
			icon.draw(graphics, screen[0], screen[1], Graphics.HCENTER | Graphics.VCENTER);
			return icon.getImageHeight();
		}
		return 0;
	}

	/**
	 * Key presses: select in the list below the map, or move the map
	 */
	public final void onKeyPressed(int keyCode) {
       	if (ListScreen.safeGameAction(this, keyCode) == Canvas.FIRE) {
			if (detailScreen != null) {
				commandAction(mode == 1 ? mapTextFocusCommand : mapMapFocusCommand, this);
				return;
			} else if (resultScreen != null) {
				commandAction(verifyPoiCommand, this);
				return;
			}
		} else if (keyCode == KEY_STAR) {
			commandAction(backCommand, this);
			return;
		} else if (mode == 0 && detailScreen != null && mapReady) {
			if ((ListScreen.safeGameAction(this, keyCode) == Canvas.DOWN || ListScreen.safeGameAction(this, keyCode) == Canvas.LEFT 
				|| ListScreen.safeGameAction(this, keyCode) == Canvas.RIGHT || ListScreen.safeGameAction(this, keyCode) == Canvas.UP)) {
				if (ListScreen.safeGameAction(this, keyCode) == Canvas.DOWN && detailScreen.getSelectedIndex() == record.getEntryCount(entryIndex) - 1) {
					//
					//  We are an last entry, just do nothing instead
					//
				} else {
					detailScreen.onKeyPressed(keyCode);
					refreshTiles();
					return;
				}
			}
		} else if (mode == 0 && resultScreen != null && mapReady) {
			if (ListScreen.safeGameAction(this, keyCode) == Canvas.DOWN || ListScreen.safeGameAction(this, keyCode) == Canvas.LEFT
				|| ListScreen.safeGameAction(this, keyCode) == Canvas.RIGHT || ListScreen.safeGameAction(this, keyCode) == Canvas.UP) {
				int oldIndex = resultScreen.getSelectedIndex();
				resultScreen.onKeyPressed(keyCode);
				int index = resultScreen.getSelectedIndex();
				// List index 0 is not a location, so result i is at list position i + 1.
				if (index != -1 && index != 0) {
					focusLocation = (LocationItem)resultScreen.locations.elementAt(index - 1);
				}
				if (oldIndex != index && index != -1) {
					if (keyTimer != null) {
						keyTimer.cancel();
					}
					// Re-centering waits until no selection change has happened for 2 seconds, so
					// fast scrolling through the list does not reload the map for each item.
					keyTimer = new Timer();
					keyTimer.schedule(new DelayedTask(this, 3),2000);
				}
				refreshTiles();
				return;
			}
		} else {
			//
			//  All other keys; move normally:
			//
			moveView(keyCode);
		}
	}

	/**
	 * Handles the map commands
	 */
	public final void commandAction(Command command, Displayable returning) {
		boolean ok = false;
		if (command == backCommand) {
			// Clearing these flags makes a running load or fetch stop at its next check before the
			// screen is left.
			loaderRunning = false;
			fetchActive = false;
			Display.getDisplay(Talnolor.app).setCurrent(returnScreen);
		} else if (command == okCommand) {
			onKeyPressed(getKeyCode(FIRE));
		} else if (command == gpsCommand) {
			if (GpsSettingsScreen.detectGps() == 0) {
				loaderRunning = false;
				fetchActive = false;
				Display.getDisplay(Talnolor.app).setCurrent(new GpsSettingsScreen(this, null, 0, false));
			} else {
				gps = GpsReceiver.getInstance(GpsSettingsScreen.detectGps(), null); 
				ok = true;
				removeCommand(gpsCommand);
			}
			refreshTiles();
		} else if (command == mapTextMapCommand) {
			if (resultScreen != null) {
				this.mode = 0;
				removeCommand(mapTextMapCommand);
				addCommand(mapMapCommand);
				centerOnTarget();
			} else {
				this.mode = 1;
				removeCommand(mapTextMapCommand);
				addCommand(mapMapCommand);
				addCommand(mapTextCommand);
			}
			refreshTiles();
		} else if (command.equals(mapTextCommand)) {
			if (detailScreen != null) {
				loaderRunning = false;
				fetchActive = false;
				Display.getDisplay(Talnolor.app).setCurrent(detailScreen);
			} else if (resultScreen != null) {
				loaderRunning = false;
				fetchActive = false;
				Display.getDisplay(Talnolor.app).setCurrent(resultScreen);
			}
		} else if (command.equals(mapMapCommand)) {
			if (resultScreen != null) {
				mode = 1;
				removeCommand(mapMapCommand);
				addCommand(mapTextMapCommand);
			} else {
				mode = 2;
				removeCommand(mapMapCommand);
				addCommand(mapTextMapCommand);
				addCommand(mapTextCommand);
			}
			refreshTiles();
		} else if (command.equals(mapMapFocusCommand) && mode == 0) {
			mode = 1;
			refreshTiles();
		} else if (command.equals(mapTextFocusCommand) && mode == 1) {
			mode = 0;
			refreshTiles();
		} else if (command.equals(verifyPoiCommand) && resultScreen != null && mapReady) {
			if (resultScreen != null && resultScreen.locations != null) {
				if (directionListener == null) {
					return;
				}
				Vector visible = null;
				if (mode == 1) {
					visible = visibleLocations();
					if (visible.size() == 0) {
						//
						//  Nothing in the target box: take the map center as location
						// 
						int[] coords = toMap(getWidth() / 2, getViewHeight() / 2);
						TimeValue tmoment = new TimeValue();
						String mom = LocalizedText.getText("ORTUNG") + " " + LocalizedText.formatDate(tmoment) + " " + LocalizedText.formatTimeOf(tmoment);
						LocationItem location = new LocationItem(mom, "A=16@O=" + mom + "@X=" + coords[0] + "@Y=" + coords[1]);
						location.setOriginX(coords[0]);
						location.setOriginY(coords[1]);
						location.setType(3);
						visible.addElement(location);
					} else {
						for (int i = 0; i < visible.size(); i++) {
							visible.setElementAt(resultScreen.locations.elementAt(((Integer)visible.elementAt(i)).intValue()), i);
						}
					}
				} else if (mode == 0) {
					visible = new Vector();
					if (focusLocation != null) {
						visible.addElement(focusLocation);
					}
				}
				MapResultScreen screen = new MapResultScreen(location, directionListener, requestType, this);
				screen.setLocations(visible);
				loaderRunning = false;
				fetchActive = false;
				Display.getDisplay(Talnolor.app).setCurrent(screen);
			}
		} else {
			for (int i = 0; i < zoomCommands.length; i++) {
				if (command == zoomCommands[i]) {
				   if (zoomIndex != i) {
					   changeZoom(i);
				   }
				}
			}
		}
		// Runs after every command. With ok set, GPS was just enabled, so the track is cleared and
		// recording starts.
		updateTrackCommands(command, ok);
	}

	/**
	 * Sets a new zoom stage.
	 */
	private void changeZoom(int zoom) {
		if (!(zoom >= 0 && zoom < 8)) {
			return;
		}
		//
		//  Remember center point of screen to reset it after scroll
		//
		if (!floorPlanMode && bounds != null && targetX == -1 && targetY == -1) {
			// The map point under the screen center is remembered, so the view returns to it after
			// the new zoom's map is loaded.
			int[] center = toMap(getWidth() / 2, getViewHeight() / 2);
			targetX = center[0]; targetY = center[1];
		}
		zoomIndex = zoom;
		tileUrl = "";
		// needsReload makes the loader task rebuild the tile index, and clearing the two flags
		// stops any running fetch or load at its next check.
		needsReload = true;
		loaderRunning = false;
		fetchActive = false;
		refreshTiles();
	}

	/**
	 * Handle held down keys for repeat scrolling
	 */
	protected final void onKeyRepeated(int keyCode) {
		if (mode == 0 && detailScreen != null) {
			if ((ListScreen.safeGameAction(this, keyCode) == Canvas.DOWN || ListScreen.safeGameAction(this, keyCode) == Canvas.LEFT
				|| ListScreen.safeGameAction(this, keyCode) == Canvas.RIGHT || ListScreen.safeGameAction(this, keyCode) == Canvas.UP)) {
				if (ListScreen.safeGameAction(this, keyCode) == Canvas.DOWN && detailScreen.getSelectedIndex() == record.getEntryCount(entryIndex) - 1) {
					//
					//  We are an last entry, just do nothing instead
					//
				} else {
					detailScreen.onKeyRepeated(keyCode);
					repaint();
					return;
				}
			}
		} else if (mode == 0 && resultScreen != null) {
			if (ListScreen.safeGameAction(this, keyCode) == Canvas.DOWN || ListScreen.safeGameAction(this, keyCode) == Canvas.LEFT
				|| ListScreen.safeGameAction(this, keyCode) == Canvas.RIGHT || ListScreen.safeGameAction(this, keyCode) == Canvas.UP) {
				resultScreen.onKeyPressed(keyCode);
			    int index = resultScreen.getSelectedIndex();
			    if (index != -1 && index != 0) {
			    	focusLocation = (LocationItem)resultScreen.locations.elementAt(index - 1);
			    }
			    repaint();
			    return;
			}
		} else {
			moveView(keyCode);
		}
	}

	/**
	 * Handle moving of view due to key presses. This is the heart of map browsing.
	 */
	private void moveView(int keyCode) {
		//
		//  See up/down, left/right  movements
		// 
		boolean compass = false;
		switch (ListScreen.safeGameAction(this, keyCode)) {
		// The first press near the border clamps the view to the edge. A press while already at
		// the edge asks for a new map centered on the current screen center.
		case Canvas.UP:     if (viewY - getViewHeight() / 2 - scrollStep > 0) {
								viewY = viewY - scrollStep;
							} else {
								if (viewY == getViewHeight() / 2 && bounds != null) {
									compass = true;
								} else {
								    viewY = getViewHeight() / 2;
								}
							}
							break;
		case Canvas.DOWN:   if (viewY + getViewHeight() / 2 + scrollStep < mapHeight) {
								viewY = viewY + scrollStep;
							} else {
								if (viewY == mapHeight - getViewHeight() / 2 && bounds != null) {
									compass = true;
								} else {
								    viewY = mapHeight - getViewHeight() / 2;
								}
							}
							break;
		case Canvas.RIGHT:  if (viewX + getWidth() / 2 + scrollStep < mapWidth) {
								viewX = viewX + scrollStep;
							} else {
								if (viewX == mapWidth - getWidth() / 2 && bounds != null) {
									compass = true;
								} else {
								    viewX = mapWidth - getWidth() / 2;
								}
							}
							break;
		case Canvas.LEFT:   if (viewX - getWidth() / 2 - scrollStep > 0) {
								viewX = viewX - scrollStep;
							} else {
								if (viewX == getWidth() / 2 && bounds != null) {
									compass = true;
								} else {
								    viewX = getWidth() / 2;
								}
							}
							break;
		}
		//
		//  When already at the map border in the wanted direction, 
		//  use the screen center to re-calculate the map center 
		// 
		if (compass && !floorPlanMode) {
			//
			//  Remember where we are & forget the indicative coordinates
			//
			int[] center = toMap(getWidth() / 2, getViewHeight() / 2);
			// The center is taken exactly from the screen, and resetCenter keeps loadTileIndex
			// from snapping it to the grid.
			centerX = targetX = center[0];
			centerY = targetY = center[1];
			resetCenter = true;
			//
			//  Trigger re-load of map data
			//
			tileUrl = "";
			needsReload = true;
			loaderRunning = false;
			fetchActive = false;
		} else {
		    refreshTiles();
		}
	}

	/**
	 * Convert a location pair to screen pixel
	 */
	private int[] toScreen(int lon, int lat) {
		if (bounds == null || bounds.length != 4) {
			return null;
		}
		int dx = lon - bounds[0];
		int dy = lat - bounds[1];
		//
		//  Calculate the actual pixels in the "big" map
		// 
		int mx = (dx * scaleX) / 100000;
		int my = (dy * scaleY) / 100000;
		//
		//  As the map has it's y origin in the upper left,
		//  but the coordinates have the y origin in the lower left, we
		//  mirror the Y coordinate to get the screen coords; the view
		//  position is at the screen center, so also fix it from that
		//
		int x1 = mx - viewX + getWidth() / 2;
		// The map y axis grows upwards while screen y grows downwards, so y is mirrored against
		// mapHeight. toMap applies the inverse.
		int y1 = mapHeight - my - viewY + getViewHeight() / 2;
		return new int[] { x1, y1 };
	}

	/**
	 * From the screen coordinates, given in pixels, calculate the map point
	 */
	private int[] toMap(int x, int y) {
		if (bounds == null || bounds.length != 4) {
			return null;
		}
		int x1 = x - getWidth() / 2 + viewX;
		int y1 = y - getViewHeight() / 2 + viewY;
		y1 = mapHeight - y1;
		//
		//  This is the position in pixels, in "big world"
		// 
		int mxb = (x1 * 100000) / scaleX;
		// This is the inverse of the scaling in toScreen. With scaleX 500, a point 600 pixels
		// right of the map's left edge is 120000 units right of bounds[0].
		int myb = (y1 * 100000) / scaleY;
		//
		//  Translate to map units, offset by the lower left map corner
		//
		x1 = mxb + bounds[0];
		y1 = myb + bounds[1];
		return new int[] { x1, y1 };
	}

	/**
	 * Asks whether the internet connection may be used
	 */
	public final void run() {
		if (ProgressScreen.isAskEnabled() && !connectConfirmed) {
			connectDialog = new ConfirmScreen(this, LocalizedText.getText("AW_TITLE"), LocalizedText.getText("AW_INTVERB") , 2, LocalizedText.getText("CMD_YES"), LocalizedText.getText("CMD_NO"), true);
			Talnolor.showScreen(connectDialog);
		}
	}

	/**
	 * Start the loader timers, or ask first for the connection
	 */
	protected final void showNotify() {
		super.showNotify();
		if (ProgressScreen.isAskEnabled() && !connectConfirmed) {
			// When the connection must be confirmed first, the dialog is opened from a separate
			// thread and the timers start only after the screen is shown again.
			new Thread(this).start();
		} else {
			refreshTimer = new Timer();
			// Two tasks run every 500 ms: task 1 downloads tiles marked -2, and task 4 loads
			// cached tiles from the record stores.
			refreshTimer.schedule(new DelayedTask(this, 1), 0, 500);
			loadTimer = new Timer();
			loadTimer.schedule(new DelayedTask(this, 4), 0, 500);
		}
	}

	/**
	 * Stop timers, clean up
	 */
	protected final void hideNotify() {
		super.hideNotify();
		// Eight big-endian bytes are written per store. loadCacheSettings reads them back in the
		// same layout.
		byte[] data = new byte[lastAccess.length << 3];
		for (int i = 0; i < lastAccess.length; i++) {
			data[i << 3] = (byte)((lastAccess[i] & 0xff00000000000000L) >> 56);
			data[(i << 3) + 1] = (byte)((lastAccess[i] & 0x00ff000000000000L) >> 48);
			data[(i << 3) + 2] = (byte)((lastAccess[i] & 0x0000ff0000000000L) >> 40);
			data[(i << 3) + 3] = (byte)((lastAccess[i] & 0x000000ff00000000L) >> 32);
			data[(i << 3) + 4] = (byte)((lastAccess[i] & 0x00000000ff000000L) >> 24);
			data[(i << 3) + 5] = (byte)((lastAccess[i] & 0x0000000000ff0000L) >> 16);
			data[(i << 3) + 6] = (byte)((lastAccess[i] & 0x000000000000ff00L) >> 8);
			data[(i << 3) + 7] = (byte)((lastAccess[i] & 0x00000000000000ffL));
		}
		try {
			RecordCache.getStore("tilelastaccess").put("tilelastaccess", data);
		} catch (Exception e) {
		}
		requesting = false;
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (loadTimer != null) {
			loadTimer.cancel();
			loadTimer = null;
		}
	}

	/**
	 * A tap that started and ended on the back image
	 * triggers the back command.
	 */
	protected final void onContentReleased(int x, int y) {
		// Both the press and the release must fall on the back image in the top right corner.
		if (x > getWidth() - Talnolor.backImage.getWidth() - 1 && y < Talnolor.backImage.getHeight() + 1
				&& dragStartX > getWidth() - Talnolor.backImage.getWidth() - 1 && dragStartY < Talnolor.backImage.getHeight() + 1) {
			commandAction(backCommand, this);
		}
	}

	/**
	 * Click on empty content area: Remember point, as reference for
	 * subsequent drags.
	 */
	protected final void onContentPressed(int x, int y) {
     	savedOriginY = viewY;
    	savedOriginX = viewX;
    	this.dragStartX = x;
    	this.dragStartY = y;
	}

	/**
	 * Handle dragging of view due to pointer movements. This is the heart of map browsing.
	 */
	protected final void onContentDragged(int x, int y) {
		boolean compass = false;
		//
		//  Are we at a border?
		// 
		if ((viewX == getWidth() / 2) && (bounds != null) && !floorPlanMode) { 
			compass = true;
		} else if ((viewX - getWidth() / 2 + (dragStartX - x)) < 0) {
			viewX = getWidth() / 2;
		} else if ((viewX == mapWidth - getWidth() / 2) && (bounds != null) && !floorPlanMode) {
			compass = true;
		} else if ((viewX + getWidth() / 2 + (dragStartX - x)) > mapWidth) {
			viewX = mapWidth - getWidth() / 2;
		} else {
			// Drag offsets are relative to the position saved at the last press or drag event.
			viewX = this.savedOriginX + (dragStartX - x);
		}
		if ((viewY == getViewHeight() / 2) && (bounds != null) && !floorPlanMode) {
			compass = true;
		} else if ((viewY - getViewHeight() / 2 + (dragStartY - y)) < 0) {
			viewY = getViewHeight() / 2;
		} else if ((viewY == (mapHeight - getViewHeight() / 2)) && (bounds != null) && !floorPlanMode) {
			compass = true;
		} else if ((viewY + getViewHeight() / 2 + (dragStartY - y)) > mapHeight) {
			viewY = mapHeight - getViewHeight() / 2;
		} else {
			viewY = this.savedOriginY + (dragStartY - y);
		}
		if (compass && !floorPlanMode) {
			//
			//  Remember where we are & forget the indicative coordinates
			//
			int[] center = toMap(getWidth() / 2, getViewHeight() / 2);
			centerX = targetX = center[0];
			centerY = targetY = center[1];
			resetCenter = true;
			//
			//  Trigger re-load of map data
			//
			tileUrl = "";
			needsReload = true;
			loaderRunning = false;
			fetchActive = false;
		} else {
			refreshTiles();
		}
		//
		//  Upd saved, update x drag, y drag
		//
		onContentPressed(x, y);
	}

	/**
	 * Handles the answers of the confirm dialogs
	 */
	public final void onConfirm(boolean yes, int pos) {
		if (pos == 1) {
			if (yes) {
				Display.getDisplay(Talnolor.app).setCurrent(returnScreen);
			} else {
				Display.getDisplay(Talnolor.app).setCurrent(this);
			}
		} else if (pos == 2) {
			if (!yes) {
				Talnolor.showScreen(returnScreen);
			} else {
				// connectConfirmed is static, so the connection question is asked at most once per run of
				// the application.
				connectConfirmed = true;
				if (connectDialog.isNotAskChecked()) {
					ProgressScreen.setAskEnabled(false);
				}
    			Talnolor.showScreen(this);
			}
		}
	}

	/**
	 * Handle command triggered by the timer tasks
	 */
	public final void onTimer(int index) {
		if (index == 1) {
			//
			//  Fetch missing tiles from the net
			//
			if (fetchActive) {
				return;
			}
			fetchActive = true;
		    if (isShown()) {
				fetchTiles();
			}
		    fetchActive = false;
			return;
		} else if (index == 2) {
			//
			//  Connection timeout
			//
			requesting = false;
			HttpClient.abort();
			return;
		} else if (index == 3) {
			centerOnTarget();
			refreshTiles();
			return;
		} else if (index == 4) {
			//
			//  Load the tile index and cached tiles from the record stores
			//
			if (!loaderRunning) {
				loaderRunning = true;
				if (isShown()) {
					// The tile index is built on the first load and again after a zoom or center
					// change.
					if (tileRecords == null || needsReload) {
						if (needsReload) {
							mapReady = false;
						}
						tileRecords = loadTileIndex();
						// An aborted load keeps the flag, so its partial index is rebuilt for the
						// new view.
						needsReload = !loaderRunning;
						refreshTiles();
					}
					MapCanvas cache = this;
					Hashtable pending = cache.pendingTiles;
					if (pending.size() != 0) {
						// One extra slot per store is reserved, because each store's group is
						// closed by a -1. Each shift right pushes out one of the trailing -1
						// padding slots, so no tile index is lost.
						int batch[] = new int[pending.size() + cache.cacheCount];
						int count = 0;
						for (Enumeration i = cache.pendingTiles.keys(); i.hasMoreElements();) {
							Integer key = (Integer)i.nextElement();
							batch[count++] = key.intValue();
						}
						for (int i = count; i < batch.length; i++) {
							batch[i] = -1;
						}
						//
						//  Sort the tiles by store, each store's group ended by -1
						//
						for (int store = 0, tile = 0; store < cache.cacheCount; store++) {
							for (int j = tile; j < batch.length; j++) {
								if (batch[j] == -1) {
									continue;
								}
								// Groups pending tiles by cache store. For each store, the tiles
								// whose index entry has that store number in its low 16 bits are
								// swapped to the front. The rest is then shifted right by one so a
								// -1 can close the group. Example with pending {5, 9}, two stores,
								// tile 9 in store 1 and tile 5 in store 2: [5,9,-1,-1] becomes
								// [9,-1,5,-1].
								if ((cache.tileRecords[batch[j]] & 0x0000ffff) == store + 1) {
									int temp = batch[tile];
									batch[tile] = batch[j];
									batch[j] = temp;
									pending.remove(new Integer(batch[tile]));
									tile++;
								}
							}
							for (int j = batch.length - 2; j >= tile; j--) {
								batch[j+1] = batch[j];
							}
							batch[tile++] = -1;
						}
						if (cache.loaderRunning) {
							int start = 0;
							stores:
							for (int store = 0; store < cache.cacheCount && cache.loaderRunning; store++) {
								Thread.yield();
								// An empty group starts directly with its -1 terminator, so the
								// store is not opened at all.
								if (batch[start] != -1) {
									RecordStore tiles = null;
								    try {
								        tiles = RecordStore.openRecordStore("tilestore" + (store + 1), true);
								        synchronized (tiles) {
								        	synchronized (storeLock) {
										        while (true) {
										        	// A -1 ends this store's group. Start moves past it
										        	// so the outer loop begins at the next store's
										        	// group.
										        	if (batch[start] == -1) {
										        		cache.refreshTiles();
										        		start++;
										        		break;
										        	}
										            if (!cache.loaderRunning) {
										                break stores;
										            }
										            int coded = cache.tileRecords[batch[start]];
										            // A negative entry means the tile was invalidated
										            // after it was queued, for example by a store
										            // deletion in saveTiles. It is skipped instead of
										            // read.
										            if (coded < 0) {
										            	start++;
										                continue;
										            }
										            // The record id sits in the high 16 bits of the
										            // index entry; the store number is the loop
										            // variable.
										            int record = ((coded >> 16) & 0x0000ffff);
									                cache.touchCache(store);
									                byte[] recordBuffer = tiles.getRecord(record);
									                if (recordBuffer != null && recordBuffer.length > 0) {
									                    cache.tileImages.put(new Integer(batch[start]), Image.createImage(recordBuffer, 0, recordBuffer.length));
									                }
									                start++;
										        }
								        	}
								        }
								    } catch (Exception e) {
								    	// A read failure marks the tile as not cached. The next
								    	// refreshTiles turns -1 into -2 for tiles in range, and
								    	// fetchTiles then downloads it again.
								    	cache.tileRecords[batch[start]] = -1;
								    	break;
								    } finally {
								    	try { if (tiles != null) tiles.closeRecordStore(); } catch (Exception ignore) { }
								    }
								    continue;
								}
								start++;
							}
						}
					}
				}
				//
				//  Clear the wait message some moments after it was shown
				//
				if (momentTime > 0 && (System.currentTimeMillis() - momentTime) > 2000) {
					// The wait message is cleared once it has been shown for more than 2 seconds.
					momentTime = 0;
					refreshTiles();
				}
				loaderRunning = false;
			}
		}
	}

	/**
	 * Delete the record stores listed in the old "LcMap" store on startup
	 */
	private static void cleanupLegacyStores() {
		RecordCache oldTileCache = RecordCache.getStore("LcMap");
		// Each entry of the "LcMap" store holds an encoded store name. Every named store is
		// deleted, and the list is then emptied.
		for (Enumeration i = oldTileCache.elements(); i.hasMoreElements();) {
			try {
				RecordStore.deleteRecordStore(Codec.decodeText((byte[])i.nextElement()));
			} catch (RecordStoreException rse) {
				rse.printStackTrace();
			}
		}
		oldTileCache.clear();
	}

	public final void onResult(String data) {
	}

	/**
	 * Count loaded bytes and reset the timeout
	 */
	public final void onByteRead() {
		// Runs once per 1000 bytes, for example when the count goes from 999 to 1000. It restarts
		// the timeout and repaints the KByte counter.
		if (bytesLoaded / 1000 != (bytesLoaded + 1) / 1000) {
			timeoutTimer.cancel();
			timeoutTimer = new Timer();
			timeoutTimer.schedule(new DelayedTask(this, 2), 30000);
			repaint();
		}
		bytesLoaded = bytesLoaded + 1;
	}

	/**
	 * Build a string with the map distance covered by the given
	 * number of screen pixels at the given zoom level.
	 */
	private String formatDistance(int zoomIndex, int screenPixels) {
		int[] nw = toMap(0, 0);
		int[] se = toMap(0, screenPixels);
		long distance = 0;
		if (nw == null || se == null) {
			//
			//  Fallback in early stage: Calculate from map width
			// 
			distance = (screenPixels * zoomScale(zoomIndex)) / mapWidth;
		} else {
			//
			//  Calculate total distance, based on scaled unit value
			//
			distance = Math.abs((nw[1] - se[1])) * 40048 / (360000);
		}
		long visibleMeters = 0;
		String unit = "m";
		if (distance >= 1000) {
			//
			//  Display kilometers, in units that make sense
			// 
			visibleMeters = distance / 1000;
			unit = "km";
			if (visibleMeters > 100) {
				// Rounds to 50 km above 100 km, for example 137 becomes 150, and to 5 km above 10
				// km. The meter range rounds to 100 m or 10 m.
				visibleMeters = visibleMeters / 50 * 50 + (visibleMeters % 50 > 25 ? 50 : 0);
			} else if (visibleMeters > 10) {
				visibleMeters = visibleMeters / 5 * 5 + (visibleMeters % 5 > 2 ? 5 : 0);
			}
		} else if (distance >= 100) {
			visibleMeters = distance / 100 * 100 + (distance % 100 > 50 ? 100 : 0);
		} else {
			visibleMeters = distance / 10 * 10 + (distance % 10 > 5 ? 10 : 0);
		}
		return "" + visibleMeters + unit; 
	}

	/**
	 * Draw GPS track for this session.
	 */
	private void drawTrack(Graphics graphics) {
		if (!mapReady) {
			return;
		}
		if (tracking) {
			// A point is taken at most every 5 seconds, and only while painting. A 0,0 position
			// counts as "no fix" and is skipped.
			if (lastTrackTime == -1 || (System.currentTimeMillis() - lastTrackTime) >= 5000) {
				if (gps != null) {
					int latitude = gps.getLatitude(); int longitude = gps.getLongitude();
					int size = trackPoints.size();
					if (latitude != 0 || longitude != 0) {
						trackPoints.addElement(new int[] { longitude, latitude });
						if (size == 0) {
							addCommand(trackDeleteCommand);
						}
						// Only the newest 500 points are kept.
						while (trackPoints.size() > 500) {
							trackPoints.removeElementAt(0);
						}
					}
				    lastTrackTime = System.currentTimeMillis();
				}
			}
		}
		graphics.setColor(0xff0000);
		for (int i = 1; i < trackPoints.size(); i++) {
			int[] previous = (int[])trackPoints.elementAt(i - 1);
			int[] start = toScreen(previous[0], previous[1]);
			int[] next  = (int[])trackPoints.elementAt(i);
			int[] end   = toScreen(next[0], next[1]);
			graphics.drawLine(start[0], start[1], end[0], end[1]);
			graphics.drawLine(start[0] + 1, start[1], end[0] + 1, end[1]);
			graphics.drawLine(start[0], start[1] + 1, end[0], end[1] + 1);
			graphics.drawLine(start[0] + 1, start[1] + 1, end[0] + 1, end[1] + 1);
		}
	}

	/**
	 * Enable or disable main track commands
	 */
	private void updateTrackCommands(Command command, boolean gpsEnabled) {
		boolean change = false;
		if (gpsEnabled) {
			change = true;
			// The nested commandAction calls end in updateTrackCommands with gpsEnabled false, so
			// they do not come back here.
			commandAction(trackDeleteCommand, this);
			commandAction(trackOnCommand, this);
		} else if (command == null) {
			return;
		} else if (command.equals(trackOffCommand)) {
			change = true;
			tracking = false;
		} else if (command.equals(trackOnCommand)) {
			change = true;
			commandAction(trackDeleteCommand, this);
			tracking = true;
		} else if (command.equals(trackDeleteCommand)) {
			while (!trackPoints.isEmpty()) {
				trackPoints.removeElementAt(0);
			}
			removeCommand(trackDeleteCommand);
		}
		if (change) {
			removeCommand(trackOnCommand);
			removeCommand(trackOffCommand);
			addCommand(tracking ? trackOffCommand : trackOnCommand);
		}
	}
	
	/**
	 * Clear tile stores on RMS
	 */
	public static void clearTileStores() {
		int recno = 0;
		while (true) {
			try {
				while (true) {
				    // Stores are numbered from 1 upwards. Deletion stops at the first missing
				    // tilestore, and other errors move on to the next number.
				    RecordStore.deleteRecordStore("tilestore" + (++recno));
				    RecordStore.deleteRecordStore("tilestoremeta" + (recno));
				}
			} catch (RecordStoreNotFoundException rsss) {
				try {
					// An empty access list makes every store count as unused on the next start.
					RecordCache.getStore("tilelastaccess").put("tilelastaccess", new byte[0]);
				} catch (Exception e) {
				}
				return;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Read cache size and LRU info from RMS on startup and parse it
	 */
	private void loadCacheSettings() {
	    //
	    //  Read cache size: setting 1 and 2 select larger caches,
	    //  anything else the default of 10 stores
	    // 
	    cacheCount = 0;
	    try {
	    	byte[] buffer = RecordCache.getStore("tilecachesize").getBytes("tilecachesize");
	    	cacheCount = 10;
	    	if (buffer.length > 0) {
	    		// A setting byte of 1 selects 20 stores and 2 selects 53; any other value, or an
	    		// empty entry, gives 10.
	    		cacheCount = buffer[0];
	    		if (cacheCount == 1) {
	    			cacheCount = 20;
	    		} else if (cacheCount == 2){
	    			cacheCount = 53;
	    		} else {
	    			cacheCount = 10;
	    		}
	    	}
	    } catch (Exception cacheSize) {
	    	cacheCount = 10;
	    }
	    //
	    //  Read the last access times of the stores; without a version
	    //	entry, all tile stores are deleted once
	    // 
	    int recno = 0;
	    lastAccess = new long[cacheCount];
	    try {
	    	byte[] buffer = RecordCache.getStore("tilelastaccess").getBytes("tilelastaccess");
	    	for (int i = 0; i < lastAccess.length; i++) {
		    	if (buffer != null && buffer.length >= (i + 1) << 3) {
		    		lastAccess[i] = (((long)(buffer[i << 3] & 0xff)) << 56) | (((long)(buffer[(i << 3) + 1] & 0xff)) << 48) | (((long)(buffer[(i << 3) + 2] & 0xff)) << 40) | (((long)(buffer[(i << 3) + 3] & 0xff)) << 32)
		    		             | (((long)(buffer[(i << 3) + 4] & 0xff)) << 24) | (((long)(buffer[(i << 3) + 5] & 0xff)) << 16) | (((long)(buffer[(i << 3) + 6] & 0xff)) << 8) | ((long)(buffer[(i << 3) + 7] & 0xff));
		    	} else {
		    	    lastAccess[i] = 0;
		    	}
		    }
	    	// Without a version entry, tilestore1, tilestore2 and so on are deleted up to the
	    	// first missing store, and then version 1 is written.
	    	byte[] version = RecordCache.getStore("tilelastaccess").getBytes("version");
	    	if (version == null) {
	    		recno = 0;
	    		while (true) {
	    			try {
	    				while (true) {
	    				    RecordStore.deleteRecordStore("tilestore" + (++recno));
	    				}
	    			} catch (RecordStoreNotFoundException rsss) {
	    			    RecordCache.getStore("tilelastaccess").put("version", new byte[] { 1 });
	    			    break;
	    			} catch (Exception e) {
	    			}
	    		}
	    	}
	    } catch (Exception e) {
	    	for (int i = 0; i < lastAccess.length; i++) {
	    	    lastAccess[i] = 0;
	    	}
	    }
	}

	/**
	 * If visible on screen, center on given target, if out of bounds, mark as centereable on next fetch. 
	 */
	private void centerOnTarget() {
		if (focusLocation == null) {
			return;
		}
		int[] screen = toScreen(focusLocation.getOriginX(), focusLocation.getOriginY());
		if (screen != null) {
		    int newX = viewX + ((screen[0] - getWidth() / 2));
		    int newY = viewY + ((screen[1] - getViewHeight() / 2));
		    // Re-centering is done in place only when the view stays fully inside the 1200 pixel
		    // map. Otherwise the target is kept and the map is reloaded around it.
		    if (newX >= getWidth() / 2 && newX <= 1200 - getWidth() / 2 && newY >= getViewHeight() / 2 && newY <= 1200 - getViewHeight() / 2) {
		    	viewX = newX;
		    	viewY = newY;
		    	refreshTiles();
		        return; 
		    }
		}
	    // The target is used by loadTileIndex and fetchTiles to center the new map once its bounds
	    // are known.
	    targetX = focusLocation.getOriginX();
		targetY = focusLocation.getOriginY();
		tileUrl = "";
		needsReload = true;
		loaderRunning = false;
		fetchActive = false;
	}

	/**
	 * Builds a map display of the map for the given POI, in the given
	 * floor. Will show location marker & label
	 */
	public final boolean setupFloorPlan(int floor) {
		Hashtable table = LocalizedText.loadProperties("lageplan");
		if (table == null || location == null) {
			return false;
		}
		Object first = Talnolor.config.get("URL_BASE_LAGEPLAN");
		if (first == null) {
			return false;
		}
		floorPlanUrl  = (String)first;
		floorPlanBase = (String)first;
		first = table.get(location.getName());
		if (first == null) {
			return false;
		}
		//
		//  Build the URL, using the ZOOM std scheme, and insert the floor
		//	into the plan path of that POI.
		//
		int index = floor;
		String temp = (String)first;
		int substStart = temp.indexOf("[EBENE]");
		String plan = substStart != -1 ? temp.substring(0, substStart) + index + temp.substring(substStart + "[EBENE]".length()) : temp;
		floorPlanUrl = floorPlanUrl + plan;
		zoomIndex = 0;
		if (replaceZoom(floorPlanUrl, zoomIndex) == null) {
			return false;
		}
		// The center is derived from the plan name and the floor, so each plan and floor gets its
		// own cache key in the tile and bounds stores.
		centerX = location.getName().hashCode() + floor;
		centerY = location.getName().hashCode() + floor;
		// A target other than -1 makes the loading code take its re-centering branch, which for
		// floor plans centers the view on the plan.
		targetX = targetY = 1;
		floorPlanMode = true;
		// Floor plans use 150 pixel tiles, so the grey placeholder is rebuilt at that size.
		tileSize = 150;
		emptyTile = Image.createImage(tileSize, tileSize);
		Graphics graphics = emptyTile.getGraphics();
		graphics.setColor(0x888888);
		graphics.fillRect(0, 0, tileSize, tileSize);
		for (int i = 0; i < zoomCommands.length; i++) {
		    removeCommand(zoomCommands[i]);
		}
		removeCommand(gpsCommand);
		return true;
	}

	/**
	 * Sets up a default FLP display, using floor 0
	 */
	public final boolean setupDefaultFloorPlan() {
		return setupFloorPlan(0);
	}

	/**
	 * True on all POI with a map in DB
	 */
	public static boolean hasFloorPlan(LocationItem location) {
		if (location == null) {
			// A null location also drops the cached floor plan table, so it is read again on the
			// next call.
			floorPlanTable = null;
			return false;
		}
		if (floorPlanTable == null) {
			floorPlanTable = LocalizedText.loadProperties("lageplan");
		}
		if (floorPlanTable == null) {
			return false;
		}
		Object loc = floorPlanTable.get(location.getName());
		if (loc != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Standard map zoom replacement logic, used by map & floorplan mode
	 */
	private static String replaceZoom(String url, int zoomIndex) {
		int substStart = url.indexOf("[ZOOM]");
		String zoomCoeff = null;
		if (substStart != -1) {
			// The [ZOOM] placeholder needs a config entry ZOOMn. If it is missing, null is
			// returned and setupFloorPlan rejects the plan.
			if ((zoomCoeff = (String)Talnolor.config.get("ZOOM" + zoomIndex)) == null || zoomCoeff.length() == 0) {
				System.out.println("Kein ZOOM" + zoomIndex + " definiert!");
				return null;
			}
			url = url.substring(0, substStart) + zoomCoeff + url.substring(substStart + "[ZOOM]".length());
		}
		return url;
	}

}
