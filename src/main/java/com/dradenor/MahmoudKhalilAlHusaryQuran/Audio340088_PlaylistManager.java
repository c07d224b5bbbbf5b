/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping the
 * result in a static field that later intents and other callers read. onHandleIntent dispatches on
 * the action. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND builds a new
 * playlist from the in-memory one plus four string-array resources, and SAVE writes the in-memory
 * playlist to a file. Each step records its status both in a volatile field and in
 * SharedPreferences, which the static getStatus helpers read back, and each outcome is sent as a
 * broadcast. A CANCEL intent is acted on in onStartCommand as it arrives, flagging the running
 * tasks and stopping the service.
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

public class Audio340088_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives this service instance. Successful LOAD and EXPAND replace it, and so
	 * does setCurrentPlaylist. EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent;
	 * volatile makes the write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError puts this field's name into its intent, so callers must set the error status
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onStartCommand and onDestroy, running on another thread, can cancel
	 * whichever task is in progress.
	 */
	private volatile Playlist.PlaylistLoader storageTask;
	private volatile Playlist.PlaylistExpander expandTask;
	
	public Audio340088_PlaylistManager() {
		super("Audio340088_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** <p>
	 * Load the playlist stored in the file whose name is passed as an argument.
	 * </p><p>
	 * Shall not be executed in the main thread.
	 * </p>
	 * 
	 * @param filename a non-null and non-empty file name
	 * @param timeoutMillisecs maximum number of millisecs since last modification of the file
	 * @return a non-null Playlist or null
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist loadPlaylist(final String filename, final long timeoutMillisecs) {
		Playlist playlist = null;
		
		storageTask = new Playlist.PlaylistLoader();
		if (storageTask == null) {
			return playlist;
		}
		
		try {
			// The clock is read before loading, so the age is measured from when the load began.
			final long now = System.currentTimeMillis();
			storageTask.load(this, filename);
			// A cancelled load returns null without changing the status, which then stays
			// LOADING. A failed one sets ERROR_LOADING.
			if (storageTask.isCancelled() || storageTask.hasFailed()) {
				if (!storageTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// With the default one-day timeout of 86,400,000 ms, a timestamp 25 hours before now
			// gives diff 90,000,000, so the playlist is STALE. A timestamp in the future gives a
			// negative diff and is also STALE, and a timeout of 0 or less skips the age check.
			final long diff = now - storageTask.timestamp;

			if (timeoutMillisecs > 0 && (diff < 0 || diff > timeoutMillisecs))	// threshold
			{
				setStatus(PlaylistStatus.STALE);	// Playlist is too old!
				playlist = null;
			} else {
				// The playlist is only read once the timestamp has passed the age check.
				playlist = storageTask.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}

			return playlist;
		} catch (final FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Reached only after an exception, so it returns null.
		return playlist;
	}
	
	/**
	 * Returns the status last set by this Audio340088_PlaylistManager or PlaylistStatus.UNKNOWN
	 * 
	 * @param context a non-null Context that can get SharedPreferences
	 * @return the current status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name and the "STATUS" key must match those written in setStatus.
		final SharedPreferences prefs = context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Enum valueOf throws IllegalArgumentException if the stored string is not a constant
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Store a playlist in memory
	 * 
	 * @param playlist a Playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 *  Store playlist in file <code>filename</code>
	 *  
	 *  @param playlist a Playlist
	 *  @param filename a non-null and non-empty file name
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// The error broadcast may carry a null filename, in which case broadcastError leaves that
		// extra out.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Setting SAVING here also makes onDestroy leave the storage task running.
		setStatus(PlaylistStatus.SAVING);
		
		storageTask = new Playlist.PlaylistLoader(playlist);
		if (storageTask == null) {
			return;
		}

		try {
			storageTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			final Intent intent = new Intent();
			intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
    /**
     * Write the status in the application's SharedPreferences.
     * 
     * @param status any non-null PlaylistStatus
     */
	private void setStatus(final PlaylistStatus status) {
		// commit writes synchronously, so a getStatus call after this returns sees the new status.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
    
	/**
	 * Send broadcast indicating an error
	 * 
	 * @param filename a String containing the file name or null
	 * @param playlistId a String containing the playlist identifier or null
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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
	 * Returns the expanding status
	 * 
	 * @param context a non-null Context that can get SharedPreferences
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// An EXPANDING status makes isExpanding, isLoading and isSaving all return true.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the loading status
	 * 
	 * @param context a non-null Context that can get SharedPreferences
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the saving status
	 * 
	 * @param context a non-null Context that can get SharedPreferences
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancel running tasks, except a playlist being saved
	 */
	@SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroy() {
		// While saving, the loader is left to finish. The expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (storageTask != null) {
				if (storageTask.isRunning() || storageTask.isPending()) {
					storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isRunning() || expandTask.isPending()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}
	
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			// A missing extra gives 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
			final long timeoutMillisecs = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, timeoutMillisecs);
			
			// CANCEL is handled on another thread while the load runs, so the flags are checked
			// only after it returns. An expander cancelled by an earlier EXPAND in this instance
			// also makes the load count as cancelled.
			if (cancelled || (storageTask != null && storageTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist == null) {
				final Intent intentBR = new Intent();
				intentBR.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentBR.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
				intentBR.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
				intentBR.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intentBR);
				return;
			}
			
			if (playlist != null) {
				final Intent intentBR = new Intent();
				intentBR.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intentBR.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced only on success and before the broadcast, so
				// receivers calling getCurrentPlaylist get the new one.
				currentPlaylist = playlist;
				intentBR.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intentBR);
			}
			return;
		}
		
		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Reads the static field once, so the rest of the expansion uses one source even if
			// the field changes.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = sourcePlaylist.id;
			
			// A missing resource id extra gives 0, which is not a valid resource id, so
			// getStringArray throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			// A null or empty filename turns saving off.
			final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist playlist = null;
			
			// Checks for a cancel that arrived before expansion started, so no work is done.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					// id and title go to the constructor; the remaining metadata is copied from
					// the source just below.
					expandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expandTask != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						expandTask.description = sourcePlaylist.description;
						expandTask.category = sourcePlaylist.category;
						expandTask.author = sourcePlaylist.author;
						expandTask.image = sourcePlaylist.image;

						// The four arrays are passed in a fixed order (files, titles,
						// descriptions, track types), and build produces the new playlist.
						playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Covers a cancel during expansion. If the flag is set but no playlist came back and
			// the expander is not cancelled, control falls through to ERROR_EXPANDING instead.
			if ((expandTask != null && expandTask.isCancelled()) || (cancelled && playlist != null)) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null) {
				// The status becomes EXPANDED before the broadcast, then SAVING and SAVED if a
				// save follows.
				setStatus(PlaylistStatus.EXPANDED);
			
				if (playlist != null) {
					final Intent intentBR = new Intent();
					intentBR.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intentBR.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intentBR.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(intentBR);
				}

				// Saving happens after the expanded broadcast, so receivers may see EXPANDED
				// before the file is written.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		
		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.action.SAVE".equals(action)) {
			// A null shared playlist or a null or empty filename makes savePlaylist set
			// ERROR_SAVING and broadcast an error.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
			return;
		}
		
		// The cancel work was already done in onStartCommand, so the queued CANCEL intent does
		// nothing here.
		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.action.CANCEL".equals(action)) {
            return;
		}
	}
	
	/**
	 * Handles the cancel action at once, before queued intents are processed
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
		// CANCEL takes effect while an earlier intent is still being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340088.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storageTask != null) {
					// The loader's state is set directly, the same way as in onDestroy.
					storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// stopSelf leads to onDestroy, which checks the tasks again.
				stopSelf();
			}
		}
		// Every intent, including CANCEL, is still passed on so the superclass queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
