/*
 * An IntentService that loads a playlist from a file, expands it from string-array resources and
 * saves it back, running one request at a time on its worker thread. LOAD and EXPAND put their
 * result in a static current playlist, which EXPAND and SAVE then read. Each step writes a status
 * to SharedPreferences, so other components can poll it through the static helpers, and results
 * are reported by broadcast. CANCEL is handled in onStartCommand, where it sets flags that the
 * worker thread checks between steps.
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

public class Audio340089_PlaylistManager extends IntentService {

	/**
	 * Request actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts, each sent with the default category; ERROR carries the current status
	 * name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_PLAYLIST_MANAGER = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so cancel and onDestroy act on whichever file operation
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to updateStatus; the broadcasts take their
	 * EXTRA_STATUS from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared across service instances; it is set only after a successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;

	public Audio340089_PlaylistManager() {
		super("Audio340089_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return Audio340089_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio340089_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist from the specified file.
	 * 
	 * @param filename
	 *            Name of playlist file without leading path info.
	 * @param maxAgeMillisecs
	 *            If value is greater than zero file must have been
	 *            modified within specified number of milliseconds.
	 * @return the loaded playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.fileHandler = new Playlist.PlaylistLoader();
		if (this.fileHandler != null) {
			try {
				// Time is taken before the read, so the file's age is measured from the start of
				// the load.
				long currentTime = System.currentTimeMillis();
				this.fileHandler.load(this, filename);
				// A cancelled read returns null without writing a new status. The caller's LOADING
				// status is left in place. A failed read writes ERROR_LOADING.
				if (this.fileHandler.isCancelled()
						|| this.fileHandler.hasFailed()) {
					playlist = null;
					if (!this.fileHandler.isCancelled()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: currentTime 1,000,000 and timestamp 900,000 give an age of 100,000
					// ms, which is within a one-day limit, so the file is read and marked FRESH. A
					// timestamp later than the current time gives a negative age, which is also
					// treated as stale. A maxAgeMillisecs of zero or less skips the age check.
					long fileAgeMillisecs = currentTime - this.fileHandler.timestamp;
					if (maxAgeMillisecs > 0
							&& (fileAgeMillisecs < 0L || fileAgeMillisecs > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.fileHandler.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				playlist = null;
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				playlist = null;
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been written. valueOf throws
	 * IllegalArgumentException if the stored string names no PlaylistStatus constant. The value
	 * may have been written by an earlier run, since preferences persist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusString = preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusString);
		}
		return playlistStatus;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any context in the
	 * app without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone, so the file write is not marked cancelled when the
		// service is destroyed.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileHandler != null && (this.fileHandler.isRunning() || this.fileHandler.isPending())) {
				this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before anything else, so isLoadingOrExpanding reports true
				// for the whole request, including the empty-filename case.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A missing or empty filename produces BROADCAST_ERROR, not PLAYLIST_NOT_LOADED.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns and takes priority over its
					// result, so even a loaded playlist is discarded if any cancel flag is set.
					if (this.cancelled || 
							(this.fileHandler != null && this.fileHandler.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent successIntent = new Intent();
								successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								successIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers can
								// fetch it with getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								successIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(successIntent);
							}
						} else {
							Intent failureIntent = new Intent();
							failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here can be STALE, NOT_FOUND or ERROR_LOADING.
							failureIntent.putExtra(EXTRA_STATUS, this.status.name());
							failureIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(failureIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier LOAD or EXPAND; without one
				// it fails at once with ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					Playlist expandedPlaylist = null;
					// All four IDs must name string-array resources. The default 0 names none, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the filename is neither null nor empty.
					if (filename != null && !"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Cancellation is checked before the resources are read and expanded, so a
					// cancel that arrives early skips that work.
					if (this.cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, 
									playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypeIds = resources
										.getStringArray(trackTypesResId);
								// The expander is built from the id and title only, so the other
								// metadata is copied over by hand before expand and build produce
								// the new playlist.
								Playlist.PlaylistExpander playlistExpander = this.expander;
								playlistExpander.author = playlist.author;
								playlistExpander.image = playlist.image;
								playlistExpander.description = playlist.description;
								playlistExpander.info = playlist.info;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, 
										trackTypeIds).build();
							}
						}
					}
					// A cancel wins over success: if the expander was cancelled, or the flag was
					// set while a result was produced, the result is not published.
					if ((this.expander != null && this.expander.isCancelled())
							|| (this.cancelled && expandedPlaylist != null)) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a later SAVE writes the expanded version.
							setCurrentPlaylist(expandedPlaylist);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(successIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// A null current playlist is passed on, and savePlaylist reports it as
				// ERROR_SAVING.
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, before it is queued, so
		// a cancel can reach a request that is already running in onHandleIntent. The CANCEL
		// intent itself is still passed to super and queued, where onHandleIntent does nothing
		// with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.fileHandler != null) {
				this.fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is blocking.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING, just as an IOException does; only a successful save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Assigned to the field so that a CANCEL or onDestroy during the save can reach this
			// loader.
			this.fileHandler = new Playlist.PlaylistLoader(playlist);
			if (this.fileHandler == null) {
				return;
			}
			try {
				this.fileHandler.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a reader calling readStatus on another thread sees the new
	 * value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences preferences = this.getSharedPreferences(
				PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so each caller runs updateStatus first; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent failureIntent = new Intent();
		failureIntent.setAction(BROADCAST_ERROR);
		failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
		failureIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			failureIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			failureIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(failureIntent);
	}

}
