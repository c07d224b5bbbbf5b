/*
 * Runs playlist work on the background worker thread of an IntentService: loading a playlist file,
 * expanding the current playlist from four string-array resources, and saving it. Each step
 * records its progress as a PlaylistStatus in shared preferences, so other components can poll it
 * through the static helpers, and reports its result with a broadcast. A loaded or expanded
 * playlist is kept in a static field that expand and save read, so a load or setCurrentPlaylist
 * must come before either. Cancel requests are handled in onStartCommand on the main thread, so
 * they can reach a load or expansion that is already running.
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

public class Audio340030_PlaylistManager extends IntentService {
	
	// Static
	public static final String PREFERENCES = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager";
	/**
	 * Key under which updateStatus stores the enum name of the latest status; readStatus parses it
	 * back.
	 */
	public static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_ERROR =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_STATUS =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Shared by every instance and by callers of the static accessors; only a successful load or
	 * expand in this class replaces it.
	 */
	private static Playlist currentPlaylist = null;
	
	// Instance
	private volatile Playlist.PlaylistLoader fileStore;
	/**
	 * Both fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread; they hold the current loader and expander so
	 * a cancel can reach them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last persisted status; broadcastError reads it for EXTRA_STATUS, so
	 * updateStatus must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	public Audio340030_PlaylistManager() {
		super("Audio340030_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader was cancelled
	 * or failed. Only a successful read sets FRESH; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// A new loader is made for each load and published to the field, replacing any earlier
		// one, so a cancel stops this load.
		fileStore = new Playlist.PlaylistLoader();
		
		Playlist result = null;
		if (fileStore != null) {
			try {
				// The clock is read before the load, so time spent reading the file does not add
				// to the age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long lastModded = fileStore.timestamp;
					// With the default maxAge of 86400000 (one day), a file last modified 25 hours
					// before now has an age of 90000000 and is reported STALE.
					long age = now - lastModded;
					
					// a negative age (clock out of sync) or an age over maxAge makes the playlist stale
					if (maxAge > 0) {
						if (age < 0 || age > maxAge) {
							updateStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					
					result = fileStore.readPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
				} else if (!fileStore.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; a missing file is reported
				// as NOT_FOUND, not as a load error.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and goes straight to the
		// error path at the end.
		boolean saveFailed = (playlist == null) || (filename == null) || ("".equals(filename));
		if (!saveFailed) {
			updateStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// This return means the ERROR_SAVING tail below runs only on bad input or an
					// IOException.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus from another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus existingStatus = readStatus(context);
		return (existingStatus == PlaylistStatus.LOADING || existingStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus existingStatus = readStatus(context);
		return (existingStatus == PlaylistStatus.SAVING || existingStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	@Override public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so only a pending or running load is
		// marked cancelled on shutdown.
		if (status != PlaylistStatus.SAVING && fileStore != null &&
				(fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on one worker thread, one intent at a time, so a second load waits
	 * until the current request finishes.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written first so isLoadingOrExpanding reports true for the whole load.
			updateStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the sender gives no maximum age.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			boolean loadFailed = (filename == null) || ("".equals(filename));
			
			if (loadFailed) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Checked after the load because a cancel can arrive on the main thread while the file
			// is being read.
			if (cancelled ||
					(fileStore != null && fileStore.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Intent broadcast = new Intent();
			if (playlist == null) {
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status explains why no playlist came back: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
			} else {
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
			}
			
			sendBroadcast(broadcast);
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			
			// Expansion always starts from the playlist stored by an earlier load or by
			// setCurrentPlaylist.
			Playlist playlist = currentPlaylist;
			boolean expansionFailed = (playlist == null);
			
			if (expansionFailed) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is taken before playlist is replaced by the expanded copy, so the error
			// broadcasts below name the source playlist.
			String playlistId = playlist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only a non-empty filename asks for a save.
			boolean save = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				// reported once, as cancelled
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				expansionFailed = (res == null);
				
				if (!expansionFailed) {
					// Published to the field so onStartCommand or onDestroy can cancel it during
					// expand.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					expansionFailed = (expander == null);
					
					if (!expansionFailed) {
						String[] files = null;
						String[] titles = null;
						String[] descs = null;
						String[] trackTypes = null;
						
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descs = res.getStringArray(descsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						
						// The expander is built from only the id and title, so info and image are
						// copied over from the source playlist.
						expander.info = playlist.info;
						expander.image = playlist.image;
						playlist = expander.expand(files, titles, descs, trackTypes).build();
					}
				}
			}
			
			// Checked again because a cancel can arrive while expand is running.
			if (cancelled || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expansionFailed || playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				updateStatus(PlaylistStatus.EXPANDED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before the optional save, so a
				// later ACTION_SAVE writes the expanded version.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				sendBroadcast(broadcast);
				
				if (save) {
					// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, and sends its own
					// broadcast.
					savePlaylist(playlist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With a null current playlist or an empty filename, savePlaylist records ERROR_SAVING
			// and broadcasts an error.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel stop work already
	 * running in onHandleIntent instead of waiting behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to super and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
