package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages a playlist in the background, while the main UI of the
 * application remains responsive, by unloading playlist handling from the main
 * UI thread. A playlist can be loaded, expanded (i.e. files, titles,
 * descriptions and track types are added from string array resources) and
 * saved. A running load or expansion can be cancelled.
 * 
 * An indication of the progress is provided at each step, through broadcast
 * events.
 * 
 * The component can be in different (mutually exclusive) status, that are
 * represented by PlaylistStatus enum. The status is saved in
 * SharedPreferences to make it available always, even when the instance of the
 * service is destroyed.
 */
public class Audio339999_PlaylistManager extends IntentService {

	/**
	 * Playlist managed by this class
	 */
	private static Playlist currentPlaylist;

	/**
	 * During execution, can be stopped, so let's have the object available
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * During execution, can be stopped, so let's have the object available
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * During execution, can be canceled
	 */
	private volatile boolean cancelled;

	/**
	 * During execution we need to broadcast situations related to errors
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name passed to super names the IntentService worker thread that runs onHandleIntent.
	 */
	public Audio339999_PlaylistManager() {
		super("Audio339999_PlaylistManager");
	}

	/**
	 * Returns the currentPlaylist, if set. Null if not set yet!
	 * 
	 * @return the currentPlaylist instance
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file opened, was not cancelled or failed, and is fresh enough. Each
	 * null path except cancel sets its own status (STALE, NOT_FOUND, ERROR_LOADING).
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is taken before open, so time spent opening does not count
				// against the playlist's age.
				long tsStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Use the playlist only if it's not older than maxAge
					long diff = tsStart - loader.timestamp;
					// A maxAge of zero or less turns the age check off. A negative diff (timestamp
					// later than the start) also counts as stale. Example: maxAge 86400000 and a
					// timestamp 90000000 ms before start gives STALE.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						// playlist exists but is too old
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// should terminate with error
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so it must stay caught first
				// or a missing file would report ERROR_LOADING.
				e.printStackTrace();
				// should terminate with error
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads status from SharedPreferences
	 * 
	 * @param context
	 *            to access SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status was ever stored. A stored name that matches no
		// PlaylistStatus constant makes valueOf throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name must stay identical to the one in setStatus, or status written
		// there is never read here.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String result = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(result);
		}
		return status;
	}

	/**
	 * Sets the currentPlaylist
	 * 
	 * @param playlist
	 *            the new currentPlaylist
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips SAVING entirely and goes straight to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean errorSaving = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					errorSaving = false;
					// Status is stored before the broadcast, so receivers that call readStatus
					// already see SAVED.
					setStatus(PlaylistStatus.SAVED);
					// Save done: send a broadcast with appropriate content
					Intent intent = new Intent();
					intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets status
	 * 
	 * @param status
	 *            the new value
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads it. commit writes synchronously,
		// so the stored value is in place before any broadcast that follows.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			// write status to preferences
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Send an error broadcasting info for a filename and an optional playlist
	 * id
	 * 
	 * @param filename
	 *            can be null
	 * @param playlistId
	 *            can be null
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast event with the status, plus the filename and the
		// playlist id, if they are not null
		Intent intent = new Intent();
		intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the current status field, so callers must call setStatus before
		// broadcastError.
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Checks the stored status
	 * 
	 * @param context
	 *            to read preferences from
	 * @return true if the status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These static checks read the stored status, not the field, so they work after the
		// service instance is gone.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the stored status
	 * 
	 * @param context
	 *            to read preferences from
	 * @return true if the status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the stored status
	 * 
	 * @param context
	 *            to read preferences from
	 * @return true if the status is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel load and expansion, but not saving: a user will expect once
		// initiated this will be done
		if (status != PlaylistStatus.SAVING && loader != null) {
			boolean canceling = loader.isPending() || loader.isRunning();
			if (canceling) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			boolean canceling = expander.isPending() || expander.isRunning();
			if (canceling) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored even for a request that is rejected just below for lacking a
			// filename.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			// The default max age is 86400000 ms, i.e. 24 hours.
			final long maxAge = intent.getLongExtra(
					"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					// Playlist loaded: send a broadcast with the filename
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent
								.putExtra(
										"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Playlist not loaded: send a broadcast with the status
					// and the filename
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent
							.putExtra(
									"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(broadcastIntent);
				}
			}
		} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist kept by an earlier LOAD or setPlaylist. Without one it
			// ends in ERROR_EXPANDING with no id.
			Playlist playlist = Audio339999_PlaylistManager.getPlaylist();
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
				// A missing resource id extra yields 0, which getStringArray cannot resolve and
				// rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int description2sResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent
						.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// A null or empty filename turns saving after expanding off.
				boolean saveAfterExpanding = filename != null && !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				// Expand
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (playlist == null || resources == null) {
						expandedPlaylist = null;
					} else {
						// build an expander for the current playlist
						expander = new Playlist.PlaylistExpander(playlist.id,
								playlist.title);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(description2sResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// The expander constructor takes only id and title, so the remaining
							// metadata is copied over from the current playlist.
							expander.author = playlist.author;
							expander.info = playlist.info;
							expander.description = playlist.description;
							expander.image = playlist.image;
							expandedPlaylist = expander
									.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// Expansion done: send a broadcast and then save
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded playlist
							// through getPlaylist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							// Do not set extra data about status, filename
							sendBroadcast(broadcastIntent);
						}
						// Save now
						if (saveAfterExpanding) {
							// Saving follows the EXPANDED broadcast, so status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// only save no expand
			final String filename = intent
					.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			// Saves whatever getPlaylist holds. If nothing was loaded this ends in ERROR_SAVING.
			savePlaylist(Audio339999_PlaylistManager.getPlaylist(),
					filename);
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent runs queued on the worker, so CANCEL acts
	 * here at once on the running work. That cross-thread access is why the shared fields are
	 * volatile. The intent still reaches the queue, where onHandleIntent ignores its action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel intent stops the running loader and expander and the
		// service itself
		if (intent != null
				&& "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.action.CANCEL".equals(intent
						.getAction())) {
			// Never reset, so every later LOAD or EXPAND handled by this instance reports
			// cancellation.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which repeats the loader and expander cancellation.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
