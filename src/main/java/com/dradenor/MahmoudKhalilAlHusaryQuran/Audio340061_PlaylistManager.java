/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome as a broadcast. A static playlist links the requests: a successful load or expansion
 * replaces it, and expand and save read it as their input. Every status change is written to
 * SharedPreferences, so other components can read progress through the static status helpers
 * without a service instance. A cancel request is handled in onStartCommand on the main thread,
 * before it is queued. It marks the running loader or expander cancelled, sets a flag that later
 * load and expand requests see, and stops the service.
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
 * <p>
 * An {@link android.app.IntentService} subclass that loads, expands and saves the current playlist
 * on a background thread. Requests are contained in the {@link android.content.Intent}s passed into
 * {@link android.content.Context#startService(Intent)}; results are reported by broadcasts.
 */
public class Audio340061_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file that setStatus writes and readStoredStatus reads; both must use
	 * it for the static status helpers to see the worker's progress.
	 */
	public static final String SHARED_PREFERENCES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager";

	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	public static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.action.SAVE";

	public static final String BROADCAST_PLAYLIST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340061.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives each service instance; it is the only input to EXPAND and SAVE, which
	 * fail when it is still null.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the same holds for the fields below.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Set only by the cancel handling in onStartCommand and never cleared in this class, so every
	 * later LOAD or EXPAND handled by this instance reports a cancellation; SAVE ignores it.
	 */
	private volatile boolean cancelled;

	/**
	 * The string names the IntentService worker thread.
	 */
	public Audio340061_PlaylistManager() {
		super("Audio340061_PlaylistManager");
	}

	/**
	 * Package-level access to the shared playlist, which may be null before any load or expansion
	 * succeeds.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale or unreadable, and the status records which. If
	 * the loader reports cancelled, it returns early with the status left unchanged; if it reports
	 * an error, the status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();

				storage.load(this, filename);

				if (storage.isCancelled() || storage.hasFailed()) {
					if (!storage.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long age = now - storage.timestamp;

				// A maxAgeMillis of zero or less turns the age check off. With the default
				// 86,400,000 and a file stamped 25 hours ago, age is 90,000,000, which is too old,
				// so the status becomes STALE and null is returned. A timestamp later than now
				// gives a negative age and is also treated as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// The playlist body is read only when the timestamp passes the age check.
					playlist = storage.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * @param context (required)
	 * @return one of the {@link PlaylistStatus} values
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		// When the key is absent the result is UNKNOWN. A stored string that names no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_ID, MODE_PRIVATE);
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests will read.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio340061_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * On bad input it sets ERROR_SAVING and sends an error broadcast carrying only the status.
	 * Otherwise the status goes SAVING, then SAVED with a BROADCAST_PLAYLIST_SAVED carrying the
	 * filename, or ERROR_SAVING plus an error broadcast if save throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {	// check preconditions
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			storage = new Playlist.PlaylistLoader(playlist);

			if (storage != null) {
				try {
					storage.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// The status is also persisted so that the static helpers can see it, and commit writes
		// synchronously, so the new value is readable once this method returns.
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_ID, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast takes its EXTRA_STATUS from the current status field, so callers must call
	 * setStatus first. Null filename or playlist id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component that has a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStoredStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStoredStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The expander is cancelled whatever the status; only the loader is spared while a save is
		// under way.
		if (status != PlaylistStatus.SAVING) {	// if saving - cannot cancel
			if (storage != null) {
				if (storage.isPending() || storage.isRunning()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits
				// in an int before it is widened to long.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

				if (filename == null || "".equals(filename)) {	// check preconditions
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked first, so a playlist that was read successfully is
					// still discarded if a cancel arrived during loading.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						// process cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// we've got the playlist
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The shared playlist is replaced only on a successful load; on
							// failure the previous one stays.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// we don't have the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells the receiver why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;	// intent extras don't supply the playlist

				if (playlist == null) {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// The id is captured now because playlist is reassigned below, and may become
					// null, while the error broadcasts still need it.
					String playlistId = playlist.id;

					// A missing extra yields resource id 0, and getStringArray then throws
					// Resources.NotFoundException on the worker thread.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);			// will fail if not supplied
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);			// will fail if not supplied
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);	// will fail if not supplied
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);		// will fail if not supplied

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving off.
					boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// expansion cancelled before started
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								// Id and title go into the constructor; the remaining metadata is
								// copied so the built playlist keeps the source's description,
								// image, author and info.
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = playlist.description;
								playlistExpander.image = playlist.image;
								playlistExpander.author = playlist.author;
								playlistExpander.info = playlist.info;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}

					// A cancel during expansion is caught either by the expander's own state or by
					// the service flag; the flag alone counts only when a playlist was built, so a
					// null result with only the flag set falls through to ERROR_EXPANDING.
					if ((expander != null && expander.isCancelled()) || (cancelled && playlist != null)) {
						// expand process cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// we've got the playlist
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the shared one before the broadcast
							// is sent, so receivers that read it see the new list.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// and then the status moves on to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						// we don't have the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is persisted before the preconditions are checked; savePlaylist then sets
				// it again or replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;	// intent extras don't supply the playlist

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which is why a cancel can reach work
	 * already running on the worker thread. The cancel intent is still passed to super and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intercept cancel (and flag as cancelled until next launch to prevent response to outstanding tasks)
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// again unless a save is in progress.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
