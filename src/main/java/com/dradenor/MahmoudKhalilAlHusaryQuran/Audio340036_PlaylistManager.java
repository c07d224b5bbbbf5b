/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, and
 * keeps the one in-memory playlist in a static field that other code reads through
 * getCurrentPlaylist. Each step records a status both in a field and in SharedPreferences, so the
 * static is… helpers can query progress from any component. Outcomes are reported as broadcasts.
 * Expand and save both work on the current playlist, so a load or setCurrentPlaylist must come
 * first. Cancel requests are intercepted in onStartCommand on the main thread, which flags the
 * running loader or expander.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in background.
 */
public class Audio340036_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file shared by writeStatus in the service and readStatus in any context.
	 */
	private static final String PREF_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager";
	
	/**
	 * Key under which the status is stored as its enum constant name.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_PLAYLIST_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.action.SAVE";
	
	/**
	 * Error broadcasts carry EXTRA_STATUS, plus the file name or playlist id when known.
	 */
	private static final String BROADCAST_PLAYLIST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.ERROR";
	/**
	 * Sent after the playlist has been expanded. 
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent after the playlist has been loaded. 
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent if the playlist has <b>not</b> been loaded. 
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Carries EXTRA_FILENAME of the file just written.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Name of the file to be loaded/saved.
	 */
	public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	/**
	 * Id of the playlist concerned. 
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Name of the manager's status. 
	 */
	public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	
	
	// Resources for the files, titles, descriptions, and type of tracks in the playlist
	private static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each of these four extras must name an existing string-array resource; a missing extra reads
	 * as 0.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * If this extra is absent, the age limit is one day; zero or a negative value turns off the
	 * age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only when EXTRA_FILENAME is non-empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 1000 * 3600 * 24 = 86,400,000, which still fits in an int before widening to long.
	 */
	private static final long MILLISECS_PER_DAY = 1000 * 3600 * 24;  
	
	
	
	// The manager's only playlist in memory.
	private static Playlist currentPlaylist;
	// Whether the playlist loading/expanding has been canceled.
	private volatile boolean cancelled;
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Reused by both load and save; onDestroy checks the status to tell which one it holds.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;

	/**
	 * Mirrors the last status written, so broadcastError can attach it without reading
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio340036_PlaylistManager() {
		super("Audio340036_PlaylistManager");
	}
	
	
	/**
	 * Stays null until a load, an expand or setCurrentPlaylist assigns it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the loader is done or failed, when the file is stale, missing or
	 * unreadable. Every outcome except a cancel also records a status; a failure records
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return null;
		}
		try {
			// Taken before the load, so the age is measured from when loading started.
			long now = System.currentTimeMillis();
			fileLoader.load(this, fileName);
			
			if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
				// A cancel leaves the status alone; onHandleIntent then writes CANCELLED_LOADING.
				if (!fileLoader.isCancelled()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long ageMillisecs = now - fileLoader.timestamp;
			// Example: a limit of 86,400,000 ms and a file stamped 90,000,000 ms ago gives STALE.
			// A timestamp in the future (negative age) is also STALE.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				writeStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = fileLoader.readPlaylist(this);
			writeStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			writeStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted value rather than the service field, so it also works while the service
	 * is not running. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Replaces the playlist that later expand and save requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Ends with SAVED and a SAVED broadcast, or ERROR_SAVING and an error broadcast. While SAVING
	 * is set, onDestroy lets the write finish.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		writeStatus(PlaylistStatus.SAVING);

		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null) return;
		
		try {
			fileLoader.save(this, fileName);
			
			writeStatus(PlaylistStatus.SAVED);
			
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(broadcast);
			
		} catch (IOException e) {
			e.printStackTrace();
			
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Sets the field first so a following broadcastError reports this status. commit writes
	 * synchronously, so other components see the new value at once.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the status field, so writeStatus must be called before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * Based on the persisted status, like the two checks below.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
		
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file is fully written; a load is cancelled by
		// setting the loader's state directly.
		if (status != PlaylistStatus.SAVING) { // don't stop save operation
			if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending())) {
	    		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
		}
    	// Expansion is cancelled whatever the status is.
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
	}

	/**
	 * Called by the system to run a load, expand or save operation on this service. 
	 * 
	 * @param intent	the Intent supplied to {@code startService} 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return; 
		}
		
		final String action = intent.getAction();
		
		if (ACTION_PLAYLIST_LOAD.equals(action)) {
			// LOADING is written before validation, so the error path below overwrites it.
			writeStatus(PlaylistStatus.LOADING);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			
			if (fileName == null || "".equals(fileName)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			
			// Covers a cancel that arrived during the load. In that case loadPlaylist returned
			// without writing a status.
			if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so receivers can fetch it through
					// getCurrentPlaylist; loadPlaylist has already written FRESH.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
				}
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcast);
			}
		}
		else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
			writeStatus(PlaylistStatus.EXPANDING);
			
			// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change the
			// source in the middle of an expand.
			Playlist planePlaylist = currentPlaylist;
			String planePlaylistId = null;
			Playlist playlist = null;
			
			if (planePlaylist != null) {
				planePlaylistId = planePlaylist.id;
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving can only be requested with a non-empty file name.
				boolean shouldSavePlaylist = fileName != null && !"".equals(fileName);
				// Example: file name "a.json" with the flag true saves; an empty name with the
				// flag true does not.
				shouldSavePlaylist = shouldSavePlaylist && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Checked before any resources are read, so a cancel that arrives earlier skips
				// the work.
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, planePlaylist.id);
					return;
				}
				else if (planePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(planePlaylist.id, planePlaylist.title);
						if (expander != null) {
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] files = res.getStringArray(filesResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the source playlist's base URL.
							expander.baseUrl = planePlaylist.baseUrl;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked again because a cancel may have come while expand was running.
				if (cancelled || (expander != null && expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, planePlaylistId);
					return;
				}
				if (playlist != null) {
					writeStatus(PlaylistStatus.EXPANDED);
					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the source playlist; the broadcast carries the new playlist's
						// id.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);
					}
					if (shouldSavePlaylist) {
						// Runs on the same worker thread after the broadcast, moving the status
						// from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(playlist, fileName);
					}
				}
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, planePlaylistId);
				}
			}
			else {
				// With no current playlist there is no id to report.
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_PLAYLIST_SAVE.equals(action)) {
			// savePlaylist writes SAVING again, or ERROR_SAVING if the playlist or name is
			// missing.
			writeStatus(PlaylistStatus.SAVING);
			
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
		}
		else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach work already
		// running on the worker thread. The super call still queues the cancel intent, where
		// onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				
		    	if (fileLoader != null) {
		    		fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
