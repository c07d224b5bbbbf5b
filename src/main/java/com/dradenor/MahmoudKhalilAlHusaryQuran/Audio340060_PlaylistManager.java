/*
 * An IntentService that loads, expands and saves one shared playlist on a worker thread and
 * reports each outcome by broadcast. onHandleIntent reads the intent's action and sends LOAD to
 * loadPlaylist, EXPAND to a Playlist.PlaylistExpander fed from four string-array resources, and
 * SAVE to savePlaylist. Each of these reads or replaces the static currentPlaylist. Every step
 * records a PlaylistStatus in a field and in private SharedPreferences, so other components can
 * query it through getStatus and the is* helpers. A CANCEL intent is acted on in onStartCommand on
 * the main thread, so it can reach a loader or expander while a request is running.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread; the instance fields below are volatile because both threads read them.
 */
public class Audio340060_PlaylistManager extends IntentService {
	
	/**
	 * Preferences file shared by setStatus and getStatus; under the STATUS key it holds the name
	 * of a PlaylistStatus constant.
	 */
	private static final String PREFS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340060.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private static final String ACTION_BASE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340060.PlaylistManager.action.";
	public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	public static final String ACTION_SAVE = ACTION_BASE + "SAVE";

	public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Resource ids of the four string arrays that an EXPAND request turns into tracks.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String BROADCAST_BASE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340060.PlaylistManager.broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	
	/**
	 * Default value for how long a playlist will remain fresh, in milliseconds
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000; // 1 day
	
	/**
	 * Set only by onStartCommand when a CANCEL intent arrives; the LOAD and EXPAND branches read
	 * it.
	 */
	private volatile boolean cancelled;
	/**
	 * The expander of the latest expansion, kept in a field so that a cancel or onDestroy can
	 * reach it.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Static, so the playlist outlives a single service instance and other classes can use it
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the loader of the latest load or save; onDestroy and a cancel look at it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the last status; broadcastError, the NOT_LOADED broadcast and onDestroy
	 * read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio340060_PlaylistManager() {
		super("Audio340060_PlaylistManager");
	}
	
	/**
	 * Returns the current Playlist. If it hasn't been loaded,
	 * this will return null.
	 * 
	 * @return The current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Stays null until a load or expansion succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from the specified file.
	 * 
	 * @param filename
	 * 			Filename to load the playlist from.
	 * 
	 * @param maxPlaylistAgeMillisecs
	 * 			Maximum age of the saved playlist; zero or less accepts any age.
	 * 
	 * @return The loaded Playlist, or null if it could not be loaded or was stale.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before loading, so the age is measured from when this request began.
				long taskStart = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load is cancelled, the status stays LOADING and null is returned;
				// onHandleIntent's cancel check then reports it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the saved playlist. For example, a playlist saved 90000000 ms before
					// the start with the default limit of 86400000 ms is stale, and so is a
					// timestamp later than the start, which gives a negative age.
					long elapsed = taskStart - loader.timestamp;
					if (maxPlaylistAgeMillisecs > 0
							&& (elapsed < 0 || elapsed > maxPlaylistAgeMillisecs)) {
						// The stale file is not read; the caller then sends
						// BROADCAST_PLAYLIST_NOT_LOADED carrying STALE.
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					// The loader failed without an exception
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gets the status of the last Playlist operation.
	 * 
	 * @param context
	 * 			An instance of ContextWrapper, such as an Activity.
	 * 
	 * @return The PlaylistStatus value describing the result or current state
	 * 			of the last Playlist operation.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs && prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the given playlist under the specified filename.
	 * 
	 * @param playlist
	 * 			Playlist to save.
	 * 
	 * @param filename
	 * 			Filename to save this playlist as.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;
		// A null playlist (nothing loaded yet) or a missing filename goes straight to
		// ERROR_SAVING, and the error broadcast may then carry a null filename.
		if (null == playlist || null == filename || "".equals(filename)) {
			errorSaving = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast is sent, so a receiver that calls getStatus
				// sees it.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcast);
			} catch (IOException ioe) {
				errorSaving = true;
				ioe.printStackTrace();
			}
		}		
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status of the current/last Playlist operation.
	 * 
	 * @param status
	 * 			A PlaylistStatus value. In the case of a successful operation, it should
	 * 			describe the status of the operation completed. In the case of a failure,
	 * 			it should indicate the operation that failed.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first, so broadcastError and the broadcasts still report the status
		// even if the preferences cannot be written.
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null == prefs) {
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		if (null == editor) {
			return;
		}
		
		editor.putString(STATUS, status.name());
		// commit writes before it returns, so the new status is already stored when the broadcasts
		// that follow are sent.
		editor.commit();
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so each caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast(broadcast);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so a running expansion
		// shows as busy to either check.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running; only a pending or running load is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING
				&& null != loader && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != builder && (builder.isRunning() || builder.isPending())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if(null == intent) {
			return;
		}
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra, the limit is one day; a value of zero or less accepts a saved
			// playlist of any age.
			long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			if(null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
				// Cancellation is checked before the result, so a cancelled request reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled
						|| (null != loader && loader.isCancelled())
						|| (null != builder && builder.isCancelled())
						) {
					// The load or a running expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if(null != playlist) {
					if (null != playlist) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only when the load succeeds; on any failure
						// the previous playlist stays.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is the one loadPlaylist set, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcast);
				}
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist left by an earlier LOAD or EXPAND, so one of those
			// must have finished first; the queue handles intents in the order they arrive.
			Playlist source = Audio340060_PlaylistManager.currentPlaylist;
			if (null == source) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null , null);
				return;
			}			
			final String sourceId = source.id;
			Playlist expandedPlaylist = null;
			// Each id must name a string-array resource; getStringArray throws
			// Resources.NotFoundException for any id that doesn't, including the default used when
			// an extra is missing.
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty filename turns saving off.
			boolean saveAfterExpand = null == filename || "".equals(filename)
					? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// A cancel that arrived before this point ends the request before any resources are
			// read.
			if (cancelled) {
				// We were told to cancel
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				expandedPlaylist = null;
				return;
			} else if (null != source) {
				Resources resources = this.getResources();
				if (null != resources) {
					builder = new Playlist.PlaylistExpander(source.id,
										source.title);
					if (null != builder) {
						// The arrays are passed to expand in the order files, titles,
						// descriptions, track types.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes =resources.getStringArray(trackTypesResId);
						
						expandedPlaylist = builder.expand(files, titles, descriptions, trackTypes)
									.build();
					}
				}
			}
			// Checked after building because a cancel from onStartCommand can arrive while build()
			// runs, or before the builder exists.
			if((null != builder && builder.isCancelled()) || (cancelled && null != expandedPlaylist)) {
				// The expansion was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
			} else if(null != expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				if (null != expandedPlaylist) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before receivers hear about
					// it, so getCurrentPlaylist already returns it when they react.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.sendBroadcast(broadcast);
				}
				// Saving uses the same filename, so the status moves from EXPANDED to SAVING to
				// SAVED or ERROR_SAVING, with its own broadcast.
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// Reached when no playlist was built, for example when getResources returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds when this intent is handled, which may include
			// the result of an expansion queued earlier.
			savePlaylist(Audio340060_PlaylistManager.currentPlaylist, filename);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel command doesn't update status
		if(null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag and the direct state change take effect while the worker thread is still
			// inside a load or expansion.
			cancelled = true;
			if(null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(null != builder) {
				builder.cancel();
			}
			// stopSelf ends the service, and onDestroy checks the loader and expander once more.
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent matches none of its
		// branches for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
