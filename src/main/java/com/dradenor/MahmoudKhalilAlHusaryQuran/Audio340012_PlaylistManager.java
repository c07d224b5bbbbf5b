/*
 * Loads, expands and saves a Playlist on an IntentService worker thread and reports each outcome
 * by broadcast. A load or expand result is kept in the static currentPlaylist, which later EXPAND
 * and SAVE requests read, so a playlist must be loaded or set before those requests. setStatus
 * keeps the status in memory and also writes it to shared preferences, so the static query methods
 * can check progress from any ContextWrapper. ACTION_CANCEL is handled in onStartCommand, which
 * sets a flag and cancels the active loader or expander while the worker may still be busy.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistExpander;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340012_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key that hold the current PlaylistStatus name, written by setStatus and
	 * read by readStoredStatus.
	 */
	static final String PREFERENCE_FILE_KEY = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager";
	static final String PREFERENCE_FILE_STATUS_KEY = "STATUS";
    static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.action.LOAD";
    static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.action.SAVE";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.action.EXPAND";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.ERROR";
    static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.action.CANCEL";
    static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    /**
     * Honoured only when EXTRA_FILENAME is non-empty, because the save needs a file name.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
	/**
	 * Static, so it stays set beyond one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader = null; 
	private volatile PlaylistExpander expander = null;
	/**
	 * Never cleared once set, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio340012_PlaylistManager() {
		super("Audio340012_PlaylistManager");
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException; status records which one, except for a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so that onStartCommand and onDestroy can mark this loader cancelled
		// while it runs.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp 100,000,000 ms old gives STALE,
					// and the playlist is not read. A timestamp in the future gives a negative
					// age, which is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf throws if the stored string is not a
	 * PlaylistStatus constant name.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper cw) {
		PlaylistStatus setStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFERENCE_FILE_STATUS_KEY)) {
			setStatus = PlaylistStatus.valueOf(settings.getString(PREFERENCE_FILE_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return setStatus;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Any null playlist, empty filename or IOException ends in ERROR_SAVING with an error
	 * broadcast. Only a completed save sets SAVED and sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. While status is SAVING, onDestroy leaves this loader
			// uncancelled.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is on disk before any broadcast sent after
	 * this call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_FILE_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status name, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * These query methods read the stored status rather than the field, so they work without a
	 * reference to the service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus setStatus = readStoredStatus(cw);
		return setStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus setStatus = readStoredStatus(cw);
		return  setStatus == PlaylistStatus.LOADING ||
				setStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus setStatus = readStoredStatus(cw);
		return  setStatus == PlaylistStatus.SAVING ||
				setStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is not cancelled when the service is destroyed, but an expansion always
		// is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents here one at a time, so each load, expand or save finishes
		// before the next starts.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day: 24*60*60*1000 = 86,400,000 ms, which fits in an int.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The cancel can come from the service flag or from either worker object,
					// because onStartCommand may have set any of them.
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING, and also a load cancelled
						// only inside the loader. EXTRA_STATUS tells receivers which case applied.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// A missing or empty filename fails without trying a load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so a setCurrentPlaylist call during expansion does not change which
				// playlist is expanded.
				Playlist playListToBeExpanded = currentPlaylist;
				if (playListToBeExpanded != null) {
					String playlistId = playListToBeExpanded.id;
					// An absent extra gives 0, which is not a valid resource id, so getStringArray
					// would throw for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null or empty filename turns off saving after expanding.
					if (filename != null && !"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started returns early, so no expander
					// is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playListToBeExpanded.id);
						return;
					} else if (playListToBeExpanded != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so a cancel can reach it. The playlist's author,
							// image, description and extras are then copied onto it.
							expander = new PlaylistExpander(playListToBeExpanded.id, playListToBeExpanded.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playListToBeExpanded.author;
								expander.image = playListToBeExpanded.image;
								expander.description = playListToBeExpanded.description;
								expander.extras = playListToBeExpanded.extras;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build, so a cancelled expansion is not published even when
					// tracks were added, nor when the cancel came before the expander existed.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful, uncancelled
								// expansion.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcast);
							}
							// The save runs after the EXPANDED broadcast, so receivers get that
							// broadcast before SAVED, and status moves on to SAVING and then
							// SAVED.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There was no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, and with no current playlist it turns the
				// status into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy. The CANCEL intent itself is still queued by the super call, and
		// onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// Stopping leads to onDestroy, which cancels any expander that is still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
