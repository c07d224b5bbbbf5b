/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. The working playlist is kept in a static field, so a playlist
 * that one request loads or expands becomes the input of a later expand or save request. Each step
 * records its status both in a volatile field and in private SharedPreferences, which lets static
 * helpers such as isLoading read progress from any component. Cancel requests are handled in
 * onStartCommand before queuing: they set a flag and cancel the loader and expander held in
 * fields, and the worker checks these after each load or expansion.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340015_PlaylistManager extends IntentService {
	/**
	 * Kept in memory so broadcastError and the PLAYLIST_NOT_LOADED extra can report the latest
	 * status without reading preferences back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single request and is shared with callers of
	 * getCurrentPlaylist; LOAD and EXPAND replace it on success, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Held in fields rather than locals so onStartCommand and onDestroy, which run off the worker
	 * thread, can cancel the current load or expansion; volatile makes the new reference visible
	 * to them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written by onStartCommand and read by the worker thread between steps.
	 */
	private volatile boolean cancelRequested;
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from a file, rejects it if it is older than
	 * maxAgeMillisecs (when that is positive) and returns the playlist
	 * to the caller, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// The new loader is published to the field before loading starts, so a cancel arriving
		// mid-load can reach it.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader==null) {
			return null;
		}
		
		try {
			// The time is taken before loading, so age is measured from when the request started
			// rather than after the read.
			long currentTimeMillisecs = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			/* File exists, but check age - if too old, then reject */
			long ageMillisecs = currentTimeMillisecs - loader.timestamp;
			if (maxAgeMillisecs>0 && (ageMillisecs<0 || ageMillisecs>maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// FRESH is set even if readPlaylist returns null, so onHandleIntent then broadcasts
			// PLAYLIST_NOT_LOADED with status FRESH.
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

		} catch (FileNotFoundException fe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (	status==PlaylistStatus.LOADING ||
					status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, because an expand request can end by saving the result.
		return (	status==PlaylistStatus.SAVING ||
					status==PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the persisted status, so it works from any component without a reference to the
	 * service; the result is UNKNOWN until setStatus has run at least once.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager", MODE_PRIVATE);
		if (preferences!=null) {
			if (preferences.contains("STATUS")) {
				// setStatus stores the enum constant's name, which valueOf maps back to the
				// constant.
				ret = PlaylistStatus.valueOf(
						preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	/**
	 * Sets the current playlist to that specified
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio340015_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist to file
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist!=null && filename!=null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// A save replaces the loader field, and onDestroy leaves a loader alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader==null) {
				return;
			}

			try {

				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	
	}
	
	/**
	 * Update the status - note we don't do any broadcasts of status
	 * information here
	 */
	private void setStatus(PlaylistStatus status) {
		/*
		 * Update preferences and local variable, so the status can be
		 * read back through getStatus()
		 */
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager", MODE_PRIVATE);
		if (preferences!=null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor!=null) {
				preferencesEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a receiver that calls getStatus after the
				// broadcast that follows sees this value.
				preferencesEditor.commit();
			}
		}		
	}

	public Audio340015_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio340015_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Only a pending or running load is marked cancelled; a save in progress is left to
		// finish.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Broadcast details of an error
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra lets receivers tell a cancellation from a loading, expanding or saving
		// error.
		broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) {
			broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId!=null) {
			broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	
		if (intent!=null) {
			final String action = intent.getAction();
			
			// Requests arrive here one at a time on the worker thread, in the order onStartCommand
			// queued them.
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// With no extra, the maximum age defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename!=null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading and wins over a successful read: the
					// playlist is dropped and CANCELLED_LOADING is broadcast.
					if (cancelRequested
							|| (loader!=null && loader.isCancelled())
							|| (expander!=null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist!=null) {
							if (playlist!=null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist says why nothing loaded, such as
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on whatever playlist a previous LOAD or EXPAND left in the
				// static field; with none, it reports ERROR_EXPANDING with no ID.
				Playlist original = currentPlaylist;

				if (original!=null) {
					// The ID is captured up front so error broadcasts can name the source
					// playlist.
					String originalId = original.id;
				
					// The four array resource IDs default to 0 when absent, and getStringArray
					// throws Resources.NotFoundException for an ID it cannot find, so callers must
					// supply all four.
					int filesArrayId = intent.getIntExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesArrayId = intent.getIntExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",0);
					int descriptionsArrayId = intent.getIntExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesArrayId = intent.getIntExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					String saveFilename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
					// A null or empty filename turns saving off.
					boolean saveAfterExpanding = (saveFilename==null || "".equals(saveFilename))
							? false 
							: intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expanded = null;
					// A cancel that has already arrived stops the request before any resources are
					// read.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, original.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources!=null) {
							// The expander is published to the field before expanding so
							// onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(original.id, original.title);
		
							if (expander!=null) {
								String[] files = resources.getStringArray(filesArrayId);
								String[] titles = resources.getStringArray(titlesArrayId);
								String[] descriptions = resources.getStringArray(descriptionsArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								// Metadata is copied from the original so the expanded playlist
								// keeps it.
								expander.description = original.description;
							    expander.version = original.version;
								expander.author = original.author;
								expander.location = original.location;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building, so a cancel that arrives during expansion, or before
					// the expander existed, discards the result.
					if (cancelRequested || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (expanded!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded!=null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}
						// Saving happens after the EXPANDED broadcast, and savePlaylist moves the
						// status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static current playlist; savePlaylist sets SAVING again and then
				// reports SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing (handled in onStartCommand())
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the service's main thread before the intent is queued, so a cancel can act
		// while the worker is busy with an earlier request.
		if (intent!=null) {
			/* 
			 * Cancel request - set flag and interrupt load activity
			 */
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340015.PlaylistManager.action.CANCEL".equals(intent.getAction())
					) {
				cancelRequested = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


}
