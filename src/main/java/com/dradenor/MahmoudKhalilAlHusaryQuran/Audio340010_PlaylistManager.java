/*
 * Runs playlist work on the IntentService worker thread and reports each outcome by broadcast.
 * LOAD reads a saved playlist file, EXPAND builds a larger playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. The current playlist is
 * kept in a static field that callers read through getLoadedPlaylist. The status goes both to a
 * volatile field and to SharedPreferences, so the static is* helpers can read it from any
 * component. EXPAND and SAVE work on whatever playlist is currently held, so a LOAD or
 * setLoadedPlaylist call must come first. CANCEL is handled on the main thread in onStartCommand,
 * so it can interrupt a request that is already running.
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

public class Audio340010_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent assigns loader and expander on the worker thread, while
	 * onStartCommand and onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and nothing here clears it, so once a CANCEL arrives, later
	 * LOAD and EXPAND requests in this instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus, and broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy it into their extras.
	 */
	private volatile PlaylistStatus status;
	
	// needed for IntentService
	public Audio340010_PlaylistManager() {
		super("Audio340010_PlaylistManager");		
		cancelled = false;
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Static, so it outlives a single service instance. A successful LOAD, a successful EXPAND or
	 * setLoadedPlaylist replace it.
	 */
	private static Playlist loadedPlaylist = null;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns null unless the file loaded, was not cancelled or failed, and is within maxAge. A
	 * cancelled load leaves the status untouched; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist loaded = null;
		if (loader != null) {
			try {
				// try to load the saved file
				long now = System.currentTimeMillis();
				loader.load(Audio340010_PlaylistManager.this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing usable was loaded
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// playlist loaded successfully
					long age = now - loader.timestamp;
					// A maxAge of zero or less turns the check off. Example: with the default
					// 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE and loaded stays
					// null, as does a timestamp ahead of now.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// saved playlist is either too old OR has a time stamp in the future
						setStatus(PlaylistStatus.STALE);
					} else {
						// saved playlist is not too old
						loaded = loader.readPlaylist(Audio340010_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return loaded;
	}
	
	// reads the status last written to SharedPreferences by this service
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager", 
				Context.MODE_PRIVATE); 
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist loaded) {
		loadedPlaylist = loaded;
	}

	/**
	 * Status goes to SAVING, then SAVED or ERROR_SAVING, and every failure also sends an ERROR
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader. onDestroy skips cancelling the loader while the status is
		// SAVING, so a save in progress is not interrupted.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(Audio340010_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);

			// saving leaves loadedPlaylist intact! 
			// send a broadcast that playlist has been saved 
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
			return;

		} catch (IOException e) {								
			e.printStackTrace();
            // fall through
		}
	
		// in case of an IOException...
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); 
	}
	
	/** set status and also write that to SharedPreferences so other activities can access it **/
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager", 
				Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra tells receivers which step failed. FILENAME and PLAYLIST_ID are added only
	 * when they are not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Each helper reads the stored status rather than the field, so it works without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {		
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Sets the loader state directly, while the expander is stopped through its cancel method.
	 */
	@Override
	public void onDestroy() {
		// stop any current loader or expander from running
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// this is run in its own thread AFTER onStartCommand
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		
		if (ACTION_LOAD.equals(action)) {    		    	
			// LOADING is stored before the filename is checked, so an empty name moves straight to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			// The default is 24 hours: 1000*60*60*24 = 86,400,000 ms, which still fits in an int.
			long maxAge = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A cancel that arrives during the load wins: it replaces whatever status loadPlaylist
			// set, and the result is thrown away.
			Playlist loaded = loadPlaylist(filename, maxAge);
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			 
			// send a BROADCAST back to main app indicating if the loading was OK
			if (loaded != null) {
				if (loaded != null) {
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Assigned before sending, so a receiver that calls getLoadedPlaylist sees the
	    			// new playlist. The status stays FRESH from loadPlaylist.
	    			loadedPlaylist = loaded;
	    			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
	    			// don't need to store the loaded playlist because global static var loadedPlaylist is already set
	    			sendBroadcast(broadcastIntent);
				}
			} else {
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			// The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
    			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS",status.name());
    			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
    			sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion works on the playlist currently held, not on a file.
			setStatus(PlaylistStatus.EXPANDING);		
			Playlist loaded = loadedPlaylist;
			if (loaded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expanded = null;
			// Kept so error broadcasts can name the playlist even when no expander was created.
			String playlistID = loaded.id;
			
			// Each extra must name a string-array resource. getStringArray throws
			// Resources.NotFoundException for an ID that does not exist, including the default 0.
			int urlsResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			// A null or empty filename disables saving.
			boolean doSave = filename != null && !"".equals(filename) &&
				intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// Checked before the resources are read, so a cancel that came earlier avoids the
			// work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loaded.id);
				return;
			} else if (loaded != null) {
				Resources res = this.getResources();
				if (res != null) {
					// The expander takes the id and title, then copies description, info, author
					// and image from the loaded playlist. expand and then build produce a new
					// playlist.
					expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
					if (expander != null) {
						String[] streams = res.getStringArray(urlsResID);
						String[] titles = res.getStringArray(titlesResID);						
						String[] descriptions = res.getStringArray(descResID);						
						String[] trackTypes = res.getStringArray(trackTypesResID);						
						expander.description = loaded.description;
						expander.info = loaded.info;
						expander.author = loaded.author;
						expander.image = loaded.image;
						expanded = expander.expand(streams, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The expander's own cancel flag, and a cancel that came before the expander existed,
			// are checked before its result is trusted.
			if (cancelled || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}

			// loadedPlaylist is replaced before the broadcast. If doSave is set, savePlaylist then
			// moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// send a BROADCAST back to main app indicating if the expanding was OK
				if (expanded != null) {
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			loadedPlaylist = expanded;
	    			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	    			// don't need to store the expanded playlist because global static var loadedPlaylist is already set
	    			sendBroadcast(broadcastIntent);
				}

				// save the playlist if desired
				if (doSave) { 
					savePlaylist(expanded, filename);
				}
			} else {
				// Reached when getResources returned null or the expander produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID); 
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is currently held. A null playlist leads to ERROR_SAVING
			// inside savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static final String ACTION_LOAD = 
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.action.CANCEL";
}
