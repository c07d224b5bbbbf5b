/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and hands results to the rest of the app through a static current playlist and broadcast
 * intents. LOAD reads a stored playlist with a PlaylistLoader and keeps it only if it is young
 * enough. EXPAND builds a new playlist from the current one plus four string-array resources, and
 * may then save it. SAVE writes the current playlist to a file. Each step records its status in a
 * field and in shared preferences, so the static helpers can answer from any component, and a
 * CANCEL intent is handled in onStartCommand before it is queued.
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

public class Audio339967_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives the service instance; it is the input for EXPAND and SAVE
	 * and is replaced after a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread but read by onDestroy on the main thread, hence volatile, as
	 * are the loader, expander and cancel flag that onStartCommand touches.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileStore;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so once set, every
	 * later LOAD or EXPAND handled by this instance reports a cancel.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistExpander expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null if the read was cancelled or failed, the file is missing or unreadable, or the
	 * stored copy is too old. A cancelled read leaves the status unchanged; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName,
			final long maxPlaylistAge) {
		Playlist result = null;
		// A fresh loader for each read, held in fileStore so that CANCEL and onDestroy act on the
		// read in progress.
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				long start = System.currentTimeMillis();
				fileStore.load(this, fileName);
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					if (!fileStore.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// Age is measured from the start of the read, so time spent loading does not
				// count. With the default limit of 86400000 ms, a file stamped 90000000 ms earlier
				// is STALE and null is returned. A negative age, meaning a timestamp in the
				// future, is also STALE, and a limit of zero or less turns the check off.
				final long age = start - fileStore.timestamp;
				if ((maxPlaylistAge <= 0) || (age >= 0 && age <= maxPlaylistAge)) {
					result = fileStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (final FileNotFoundException e) {
				// This handler comes before the general IOException one because it catches a
				// subclass, so a missing file yields NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Uses the same preferences name and key as setStatus, and returns UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty name fails at once with ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to
	 * ERROR_SAVING on an I/O failure.
	 */
	private void savePlaylist(Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the saving loader in fileStore lets onDestroy tell, through the SAVING status,
		// that it must not be cancelled.
		fileStore = new Playlist.PlaylistLoader(playlist);
		if (fileStore != null) {
			try {
				fileStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	// Keeps the status in memory and persists it so other components can query it
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * The reason sent is the current status, so callers must call setStatus before this. The file
	 * name and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * These predicates read the persisted status rather than the field, so any component with a
	 * ContextWrapper can ask, even while no service instance is running.
	 */
	static boolean isExpanding(final ContextWrapper wrapper) {
		boolean result = false;

		if (readStatus(wrapper) == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}

	public Audio339967_PlaylistManager() {
		super("Audio339967_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a write in progress can finish. Otherwise a
		// pending or running read is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null
					&& (fileStore.isPending() || fileStore.isRunning()))
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the file name is checked, so isLoadingOrExpanding reports busy at
				// once.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				final long maxPlaylistAge = intent.getLongExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxPlaylistAge);
					// Checked after the read returns, so any cancel flag outweighs the read's own
					// result and the caller gets CANCELLED_LOADING with an error broadcast.
					if (cancelRequested
							|| (fileStore != null && fileStore
									.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist is stored before the broadcast is sent, so
								// receivers can fetch it with getCurrentPlaylist; the status stays
								// FRESH, as set by loadPlaylist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist in = currentPlaylist, out = null;
				if (in != null) {
					String inPlaylistId = in.id;
					// Any missing resource id defaults to 0.
					int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0), titlesResId = intent
							.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0), descriptionsResId = intent
							.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0), trackTypesResId = intent
							.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0), saveAfterExpanding = 0;
					String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
					// A null or empty file name turns saving after expansion off.
					if (fileName != null && !"".equals(fileName)) {
						// Kept as an int flag: 1 means save to fileName once expansion succeeds.
						saveAfterExpanding = intent.getBooleanExtra(
								"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 1 : 0;
					}
					// Checked before resources are read, so a cancel that has already arrived
					// skips the expansion work.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, in.id);
						return;
					} else if (in != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(in.id, in.title);
							if (expander != null) {
								// The four arrays are passed in this order: files, titles,
								// descriptions, track types. The input's description, info, author
								// and image are copied so that the expanded playlist keeps them.
								final String files[] = resources
										.getStringArray(filesResId);
								final String titles[] = resources
										.getStringArray(titlesResId);
								final String descriptions[] = resources
										.getStringArray(descriptionsResId);
								final String trackTypes[] = resources
										.getStringArray(trackTypesResId);
								expander.description = in.description;
								expander.info = in.info;
								expander.author = in.author;
								expander.image = in.image;
								out = expander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked again because a CANCEL can arrive on the main thread while expand
					// runs here.
					if (cancelRequested || (expander != null
							&& expander.isCancelled())) {
						// result is junk or incomplete and should not be used
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylistId);
					} else {
						if (out != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (out != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = out;
								broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", out.id);
								sendBroadcast(broadcast);
							}
							if (saveAfterExpanding != 0) {
								// The save runs after the EXPANDED broadcast, moving the status on
								// to SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(out, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, inPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent joins the work queue,
				// so the cancel reaches work already in progress instead of waiting behind it.
				// stopSelf then ends the service, and onDestroy cancels anything still pending.
				cancelRequested = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
