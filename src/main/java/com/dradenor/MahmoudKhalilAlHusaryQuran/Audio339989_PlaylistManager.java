/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcast intents. Each step records a PlaylistStatus both in
 * the instance field and in private shared preferences, so the static is* helpers can check
 * progress from any context without a reference to the service. The playlist being worked on lives
 * in a static field: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it out. EXPAND
 * and SAVE therefore depend on an earlier LOAD or setCurrentPlaylist. A CANCEL is acted on in
 * onStartCommand on the main thread, where it sets flags that the worker checks after each long
 * step.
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

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio339989_PlaylistManager extends IntentService {
	/**
	 * Last status given to setStatus, which also supplies the STATUS extra in broadcasts. It is
	 * volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so once it is true every later
	 * LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save and is replaced on each call. onStartCommand and
	 * onDestroy set its state from the main thread, and onHandleIntent checks isCancelled after
	 * loading.
	 */
	private volatile PlaylistLoader fileStore;
	private volatile PlaylistExpander expander;

	/**
	 * Shared by every instance in the process and kept only in memory. This is how an EXPAND or
	 * SAVE finds the playlist produced by an earlier LOAD.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the loader is cancelled or failed, the file is stale, missing or
	 * unreadable. Only a cancelled loader leaves status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fn, long ttl) {
		// read the specified file
		Playlist result = null;
		fileStore = new PlaylistLoader();
		if (fileStore != null) {
			try {
				// The time is taken before load, so the age computed below also counts the time
				// spent loading.
				long now = System.currentTimeMillis();
				fileStore.load(this, fn);
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					if (fileStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Age of the stored data in milliseconds. With the default ttl of 86400000, a
				// timestamp 90000000 ms before now gives an age over ttl, so the result is STALE.
				// A timestamp after now gives a negative age and is also STALE. A ttl of zero or
				// less skips this check.
				long lastModified = now - fileStore.timestamp;
				if (ttl > 0
						&& (lastModified < 0 || lastModified > ttl)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Reached only when the data passed the age check, so readPlaylist is never called
				// for stale data.
				result = fileStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status, not an instance field, so callers see the last status that any
	 * instance wrote. With nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper masterContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = masterContext.getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				String statusString = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf needs the stored text to match a constant name exactly; setStatus stores
				// name(), which keeps the two in step.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * Lets callers hand a playlist to EXPAND or SAVE without a LOAD, replacing whatever LOAD or
	 * EXPAND stored.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio339989_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Audio339989_PlaylistManager() {
		super("Audio339989_PlaylistManager");
	}

	/**
	 * A missing playlist or an empty or null name fails before any loader is created. When fn is
	 * null, the error broadcast carries no FILENAME extra.
	 */
	private void savePlaylist(Playlist playlist, String fn) {
		if (playlist == null || fn == null || "".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
			return;
		}

		// SAVING is set before the write, so isSavingOrExpanding is true while it runs and
		// onDestroy leaves this loader running.
		setStatus(PlaylistStatus.SAVING);
		fileStore = new PlaylistLoader(playlist);
		if (fileStore != null) {
			try {
				fileStore.save(this, fn);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fn);
				sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fn, null);
			}
		}
	}

	/**
	 * Updates the field first and then the preference. commit writes synchronously on the worker
	 * thread, so readStatus from another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = this.getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor prefsEditor = sharedPref.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers must set the error status before calling
	 * this. FILENAME and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String fn, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		String statusValue = status.name();
		errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", statusValue);
		if (fn != null) {
			errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fn);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * These helpers use only the persisted status, so they reflect whichever setStatus ran last in
	 * any instance.
	 */
	static boolean isExpanding(ContextWrapper masterContext) {
		PlaylistStatus status = readStatus(masterContext);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper masterContext) {
		PlaylistStatus status = readStatus(masterContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper masterContext) {
		PlaylistStatus status = readStatus(masterContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate () {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// An unfinished load is cancelled on destroy, but a save is left to finish because status
		// SAVING skips this branch.
		if (status != PlaylistStatus.SAVING &&
			fileStore != null &&
			(fileStore.isPending() || fileStore.isRunning())) {
			// stop an unfinished load
			fileStore.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			// stop an unfinished expansion
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf()}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// LOAD sets LOADING and checks the filename, then loads. It ends with PLAYLIST_LOADED,
		// PLAYLIST_NOT_LOADED or an error broadcast.
		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.action.LOAD".equals(action)) {
			// read the current playlist
			setStatus(PlaylistStatus.LOADING);
			String fn = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			// Maximum age in milliseconds, defaulting to 86400000 (one day). Zero or less turns
			// off the staleness check in loadPlaylist.
			long ttl = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (fn == null || "".equals(fn)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fn, null);
				return;
			}

			Playlist playlist = loadPlaylist(fn, ttl);
			// Checked after loading because a CANCEL can arrive on the main thread while load
			// runs. The expander may be left over from an earlier EXPAND in this instance, and if
			// it was cancelled this load counts as cancelled too.
			if (cancelled ||
				(fileStore != null && fileStore.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fn, null);
				return;
			}

			// Only a successful load replaces currentPlaylist; a failed load leaves the earlier
			// playlist in place.
			if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fn);
					sendBroadcast(loadedIntent);
				}
			} else {
				// The STATUS extra holds the reason loadPlaylist recorded, such as STALE or
				// NOT_FOUND, so receivers can tell why no playlist came back.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				String statusValue = status.name();
				notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", statusValue);
				notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fn);
				sendBroadcast(notLoadedIntent);
			}
			return;
		}

		// EXPAND builds a new playlist from currentPlaylist plus four string arrays named by
		// resource ids. It replaces currentPlaylist with the result and can save it afterwards.
		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.action.EXPAND".equals(action)) {
			// expand the current playlist
			setStatus(PlaylistStatus.EXPANDING);
			Playlist sourcePlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String pid = null;
			if (sourcePlaylist != null) {
				pid = sourcePlaylist.id;
				int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fn = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// A null or empty filename gives false here.
				boolean saveAfter = (fn != null && !"".equals(fn) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				// A CANCEL that arrived before expansion began stops here, before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pid);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// The expander takes id and title from the source, and the metadata fields
						// are copied below, so the expanded playlist keeps the source's identity.
						expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = sourcePlaylist.description;
							expander.source = sourcePlaylist.source;
							expander.category = sourcePlaylist.category;
							expander.image = sourcePlaylist.image;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						} else {
							expandedPlaylist = null;
						}
					}
				}
				// Checked again after the long expand step; a cancelled expansion discards its
				// result, and currentPlaylist keeps the source.
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pid);
					return;
				}
				// A null result, for example when getResources returned null, is reported as
				// ERROR_EXPANDING.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(expandedIntent);
					}
					// The save runs after the EXPANDED broadcast, so receivers get
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error. The persisted
					// status then moves on to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, fn);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				}
			} else {
				// With no current playlist there is nothing to expand, and pid stays null, so the
				// error carries no PLAYLIST_ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, pid);
			}
			return;
		}

		// Writes currentPlaylist to the given file; with no playlist set, savePlaylist reports
		// ERROR_SAVING.
		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fn = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, fn);
			return;
		}

		// onStartCommand has already acted on the CANCEL, so the queued copy only needs to be
		// consumed here.
		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.action.CANCEL".equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel the running work before the queued intent is handled
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
