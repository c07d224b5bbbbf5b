/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a saved playlist
 * and rejects it if it is older than a maximum age. EXPAND builds a fuller playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a file. A
 * loaded or expanded playlist becomes the process-wide current playlist held in a static field, so
 * EXPAND and SAVE act on whatever the last successful LOAD or EXPAND left there. Each step writes
 * its status to a field and to private shared preferences, and each outcome is announced by a
 * broadcast; CANCEL is caught on the main thread and flags the running job through volatile fields
 * the worker checks.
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

public class Audio339987_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the worker thread but read by onStartCommand and onDestroy on the main thread, hence
	 * volatile; it holds the most recent load or save job.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;  // Enable cancellation
	private volatile Playlist.PlaylistExpander expander;  // Enable cancellation
	/**
	 * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled = false;  // Enable cancellation
	/**
	 * Mirrors the last status written; broadcastError and the not-loaded broadcast read it, and
	 * onDestroy uses it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread
	 */
	public Audio339987_PlaylistManager() {
		super("Audio339987_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale file, missing file or I/O error. A cancelled
	 * loader writes no status, so it stays LOADING. A failed loader writes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist rc = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		
		// Create new PlaylistLoader
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return rc;
		}
		
		try {
			// The clock is read before loading, so time spent loading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			
			// If loading the playlist was cancelled, do nothing. If it failed, set ERROR_LOADING
			if (playlistFile.isCancelled() ||
				playlistFile.hasFailed()) {
				if (!playlistFile.isCancelled()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
				return rc;
			}
			
			// Get age of file in milliseconds
			long age = now - playlistFile.timestamp;
						
			// If file too old, then return null
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				// File is too old, set status so that user can be notified
				// and then return
				newStatus = PlaylistStatus.STALE;
				// A maxAge of zero or less skips this check, and a timestamp in the future gives a
				// negative age that is also stale. With the default maxAge of 86,400,000 ms, a
				// file stamped 25 hours earlier has an age of 90,000,000 ms and is rejected.
				writeStatus(newStatus);
				return rc;
			}
			
			// FRESH is written only if readPlaylist returns; if it throws, a catch below writes
			// NOT_FOUND or ERROR_LOADING instead.
			rc = playlistFile.readPlaylist(this);
			newStatus = PlaylistStatus.FRESH;
			writeStatus(newStatus);
		}
		catch (FileNotFoundException e) {
			// Not found, set status to NOT_FOUND
			newStatus = PlaylistStatus.NOT_FOUND;
			writeStatus(newStatus);
		}
		catch (IOException e) {
			e.printStackTrace();
			// Error loading, set status to ERROR_LOADING
			newStatus = PlaylistStatus.ERROR_LOADING;
			writeStatus(newStatus);
		}
		
		return rc;
	}

	/**
	 * Reads the persisted status, so any component sees the last state written, even one left by a
	 * process that stopped mid-job. A missing key yields UNKNOWN; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings =
			context.getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				rc = PlaylistStatus.valueOf(statusName);
			}
		}
		return rc;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio339987_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or an empty or null filename gives ERROR_SAVING and an error broadcast, and
	 * no save is attempted.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null ||
			filename == null ||
			"".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);  // ERROR_SAVING
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is written before the save starts, so onDestroy does not mark this loader
		// cancelled while it writes.
		this.writeStatus(PlaylistStatus.SAVING);  // SAVING
		
		// Create new PlaylistLoader
		playlistFile = new Playlist.PlaylistLoader(pl);
		if (playlistFile == null) {
			return;
		}
		
		// Save playlist to filename
		try {
			playlistFile.save(this, filename);
			writeStatus(PlaylistStatus.SAVED);
			
			Intent saveCompleteIntent = new Intent();
			saveCompleteIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveCompleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(saveCompleteIntent);
		} catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);  // ERROR_SAVING
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first so broadcasts on this thread see the new value; commit writes
	 * synchronously, so a readStatus call made after this returns sees it.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings =
			getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the last status written, so writeStatus must come first; a
	 * null filename or playlist id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifyErrorIntent = new Intent();
		notifyErrorIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.ERROR");
		notifyErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyErrorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			notifyErrorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			notifyErrorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(notifyErrorIntent);
	}
	
	/**
	 * These read only the persisted status, so they need a context but no running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean rc = false;
		
		PlaylistStatus status = readStatus(context);
		rc =
			status == PlaylistStatus.EXPANDING;
		return rc;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean rc = false;
		
		PlaylistStatus status = readStatus(context);
		rc =
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
		return rc;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean rc = false;
		
		PlaylistStatus status = readStatus(context);
		rc =
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
		return rc;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone, while a pending or running load is marked cancelled; the
		// expander is cancelled whatever the status.
		if (status == PlaylistStatus.SAVING) {
			// Don't interrupt saving
		} else if (playlistFile != null &&
				  (playlistFile.isPending() ||
				   playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() ||
			 expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is written before the filename is checked, so an invalid request moves from
			// LOADING to ERROR_LOADING.
			writeStatus(PlaylistStatus.LOADING);  // LOADING
			
			String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			// Without the extra, the maximum age is 24 hours in milliseconds; passing zero or less
			// turns off the staleness check.
			long maxAgeMillisecs = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

			if (filename == null || "".equals(filename)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);  // ERROR_LOADING
				broadcastError(filename, null);
				return;
			}
			
			// Load playlist
			Playlist loadedPl = loadPlaylist(filename, maxAgeMillisecs);
			// A cancelled loader writes no status of its own, so cancellation is reported here;
			// the flag also catches a CANCEL that came after loading finished, which discards the
			// loaded playlist.
			if (cancelled ||
				(playlistFile != null && playlistFile.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				writeStatus(PlaylistStatus.CANCELLED_LOADING);  // CANCELLED_LOADING
				broadcastError(filename, null);
				return;
			}

			if (loadedPl != null) {
				// Notify that playlist has been loaded
				if (loadedPl != null) {
					Intent loadCompleteIntent = new Intent();
					loadCompleteIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					setCurrentPlaylist(loadedPl);
					loadCompleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(loadCompleteIntent);
				}
			} else {
				// Notify that playlist was not loaded
				Intent loadErrorIntent = new Intent();
				loadErrorIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loadErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING.
				loadErrorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
				loadErrorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(loadErrorIntent);
			}
		} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.action.EXPAND".equals(action)) {
			this.writeStatus(PlaylistStatus.EXPANDING);  // EXPANDING

			// With no current playlist from an earlier LOAD or EXPAND, there is nothing to expand.
			Playlist pl = getCurrentPlaylist();
			if (pl == null) {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);  // ERROR_EXPANDING
				broadcastError(null, null);
				return;
			}
			Playlist expPl = null;
			String plId = pl.id;
			// All four array IDs are needed: a missing extra defaults to 0, which names no
			// resource, so getStringArray below throws Resources.NotFoundException.
			int filesArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesArrayResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String loadFilename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			// An empty or missing filename turns saving off.
			boolean saveAfterExpanding =
				loadFilename != null && !"".equals(loadFilename) &&
				intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			if (cancelled) {
				// User cancelled
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);  // CANCELLED_EXPANDING
				broadcastError(null, pl.id);
				return;
			} else if (pl != null) {
				Resources res = this.getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(pl.id, pl.title);
					if (expander != null) {
						String[] filenames = res.getStringArray(filesArrayResId);
						String[] titles = res.getStringArray(titlesArrayResId);
						String[] descriptions = res.getStringArray(descriptionArrayResId);
						String[] trackTypes = res.getStringArray(trackTypesArrayResId);
						// Metadata is copied from the source playlist, so the expanded one keeps
						// its description, created value, author and info.
						expander.description = pl.description;
						expander.created = pl.created;
						expander.author = pl.author;
						expander.info = pl.info;
						expPl = expander.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel flag set during the build counts here only if something was built; if
			// expansion also returned nothing, the else branch below reports ERROR_EXPANDING
			// instead.
			if ((expander != null && expander.isCancelled()) ||
				(cancelled && expPl != null)) {
				// User cancelled
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);  // CANCELLED_EXPANDING
				broadcastError(null, plId);
				return;
			}

			if (expPl != null) {
				writeStatus(PlaylistStatus.EXPANDED);  // EXPANDED
				
				if (expPl != null) {
					Intent expandCompleteIntent = new Intent();
					expandCompleteIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expPl);
					expandCompleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID",
													expPl.id);
					sendBroadcast(expandCompleteIntent);
				}
				
				// Saving follows the expanded broadcast, so its SAVING and SAVED statuses replace
				// EXPANDED and a PLAYLIST_SAVED broadcast follows.
				if (saveAfterExpanding) {
					// Save expanded playlist
					savePlaylist(expPl, loadFilename);
				}
			} else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);  // ERROR_EXPANDING
				broadcastError(null, plId);
			}
			
		} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist writes SAVING again, or ERROR_SAVING when there is no current playlist
			// or no filename.
			writeStatus(PlaylistStatus.SAVING);  // SAVING
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
			
		} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.action.CANCEL".equals(action)) {
			// Handled in onStartCommand()

		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so cancellation reaches a
			// job the worker is already running instead of waiting behind it.
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339987.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel loading or expanding, if in progress
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent still goes to super.onStartCommand and is queued, but
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
