/*
 * Runs playlist work as an Android IntentService: load intents read a stored playlist and check
 * its age, expand intents rebuild the current playlist from four string-array resources, and save
 * intents write it to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through the static helpers. Results leave
 * the service as broadcasts carrying a filename, status name or playlist id, while the playlist
 * object itself passes through a static field. A cancel intent, handled on the main thread, marks
 * the running loader and expander, and the worker thread checks those marks after each step.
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

public class Audio340039_PlaylistManager extends IntentService {

	/**
	 * Intent actions this service accepts; callers set one as the intent action.
	 */
	private static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the broadcasts sent back; each is sent with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys shared by incoming intents and outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared-preferences file that holds the last status under KEY_STATUS, readable without a
	 * bound service.
	 */
	private static final String PREFERENCES_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the loaded or expanded playlist outlives this service instance; receivers of the
	 * loaded and expanded broadcasts read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent and never cleared here, so it stays set for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio340039_PlaylistManager() {
		super("Audio340039_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader is left alone while status is SAVING, so a save in progress is not marked
	 * cancelled; a pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A max age of zero or less accepts a playlist of any age; see loadPlaylist.
			final long maxLastModifiedAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxLastModifiedAgeMillisecs);
				// Cancellation is checked after the load, because a cancel intent can arrive on
				// the main thread while loadPlaylist runs.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent so a receiver calling
							// getCurrentPlaylist already sees the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist tells receivers why nothing loaded, for
						// example STALE or NOT_FOUND.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding needs a playlist already set by an earlier load or by setCurrentPlaylist.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist currPlaylist = currentPlaylist;
			if (currPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			// Kept so the error broadcasts below can report the id even after currentPlaylist is
			// replaced.
			final String currPlaylistId = currPlaylist.id;
			// The four array ids default to 0 when missing; callers must supply every one, since
			// getStringArray needs a valid resource id.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean savePlaylist = false;
			// Only a non-empty filename can request a save.
			if (filename != null && !"".equals(filename)) {
				savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, currPlaylist.id);
				return;
			} else {
				if (currPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(currPlaylist.id, currPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander builds a new playlist, so it copies these fields from
							// the current playlist before expanding.
							expander.language = currPlaylist.language;
							expander.category = currPlaylist.category;
							expander.version = currPlaylist.version;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// Checked again after expand, since a cancel intent may have arrived while it ran.
			if (cancelled || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, currPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.sendBroadcast(expandedIntent);
				}
				// savePlaylist is only true when a non-empty filename came with the intent, so the
				// save below has a name to write to.
				if (savePlaylist) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, currPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it is
			// null or the filename is empty.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, which lets a cancel reach work that
	 * onHandleIntent is still doing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service; onDestroy then cancels any expander still pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
		
	/**
	 * Loads the file through a new PlaylistLoader and returns the playlist only when it is fresh;
	 * every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxLastModifiedAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age check measures from when loading started.
				final long currTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long millis = currTime - loader.timestamp;
					// Example: with the default one-day limit of 86,400,000 ms, a file timestamped
					// 90,000,000 ms before currTime gives STALE and no playlist; a timestamp after
					// currTime gives a negative age and is also STALE.
					if (maxLastModifiedAgeMillisecs <= 0 || (millis >= 0 && millis <= maxLastModifiedAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the status last written by setStatus, returning UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				final String statusName = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	/**
	 * Writes the playlist through a new PlaylistLoader, then sends PLAYLIST_SAVED on success or an
	 * error broadcast with ERROR_SAVING otherwise.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, so a cancel from now on targets this save loader.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		boolean saved = false;
		try {
			loader.save(this, filename);
			saved = true;
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			this.sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// saved is only true when save returned without an IOException.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Updates the field and preferences together, so the static readers see the same status as
	 * this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the value is stored before the next step runs on
				// the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status name, so setStatus must be called before
	 * it; filename and playlist id are added only when not null.
	 */
	private void sendErrorBroadcast(String filename, String playListId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playListId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);
		}
		this.sendBroadcast(errorIntent);
	}
	
	/**
	 * Reads the stored status, so the answer reflects the most recent step recorded by any
	 * instance of this service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true for LOADING and for EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
}
