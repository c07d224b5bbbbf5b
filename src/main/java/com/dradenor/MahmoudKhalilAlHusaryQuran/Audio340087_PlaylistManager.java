/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and keeps the result in a static playlist that the static getters expose to other
 * components. Each step records a PlaylistStatus through setStatus, which writes it both to a
 * field and to private shared preferences, so getStatus, isLoading, isSaving and isExpanding can
 * read it without a running instance. Results go out as broadcasts with the default category, and
 * failures go through broadcastError. A CANCEL intent is handled in onStartCommand on the main
 * thread, where it sets flags and cancels the active loader or expander that the worker thread
 * checks.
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

public class Audio340087_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and read through getCurrentPlaylist; onHandleIntent replaces it
	 * only after a load or expand that finished and was not cancelled.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent runs on the worker thread; loadPlaylist and savePlaylist each replace it with
	 * a new loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and read on the worker thread during LOAD and
	 * EXPAND.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Kept in step with the stored preference by setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read this field rather than the preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio340087_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio340087_PlaylistManager");
	}

	/**
	 *  Returns the current playlist that is stored in memory.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the last stored status of the playlist manager.
	 * @param context The calling context.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preference file and key that setStatus writes with status.name(), so valueOf maps
		// the stored text back to the enum; with no stored key the result stays UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340087.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			String file = "";
			long maxAgeInMillisecs = 86400000;
			Playlist playlist = null;
			final String action = intent.getAction();
			
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340087.PlaylistManager.action.LOAD".equals(action)) {
				
				// If no max age is given, assume a default of 24 hrs (in millisecs).
				
				setStatus(PlaylistStatus.LOADING);
				
				// Filename extra; a null or empty value skips loading and ends in ERROR_LOADING
				// below.
				file = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				maxAgeInMillisecs = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		
				if (file != null && !"".equals(file)) {
					playlist = loadPlaylist(file, maxAgeInMillisecs);
					// The result is published only if neither the service flag nor the loader
					// reports a cancel; an expander left over from an earlier EXPAND in this
					// instance also counts. A cancelled load returns null from loadPlaylist, so
					// without this check it would be reported as not loaded instead of cancelled.
					if ((!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
					    		broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340087.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    		// Assigned before sendBroadcast so receivers calling
					    		// getCurrentPlaylist already see the new playlist; status is FRESH
					    		// at this point, set by loadPlaylist.
					    		currentPlaylist = playlist;
					    		broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", file);
					    		sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// Carries the status loadPlaylist left: STALE, NOT_FOUND or
				    		// ERROR_LOADING.
				    		broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
				    		broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", file);
				    		sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340087.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Determine the contents of the expanded playlist.
				
				Playlist expandedPlaylist = null;
				// Local copy shadows the static field, so the expansion works from one snapshot
				// even if another caller sets a new current playlist meanwhile.
				Playlist currentPlaylist = Audio340087_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					
					// A missing extra yields 0, which is not a resource id, so the matching
					// getStringArray call below would throw Resources.NotFoundException.
					final int resourceIdForFilePlaylist = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resourceIdForTitlePlaylist = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resourceIdForDescriptionPlaylist = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resourceIdForTrackTypesPlaylist = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String expandedPlaylistFilePath = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
					
					boolean savePlaylistAfterExpanding = false;
					
					// A null or empty path turns saving off.
					if (expandedPlaylistFilePath != null && !"".equals(expandedPlaylistFilePath))
						savePlaylistAfterExpanding = intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before building; a cancel during the build is caught through the
					// expander or the flag below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						expandedPlaylist = null;
						return;
					} else {
					
						if (currentPlaylist != null) {
							
							// Build the expanded playlist from the string array resources given in the extras.
							
							final Resources resourceManager = getResources();
							if (resourceManager != null) {
								// Stored in the field before building so a CANCEL arriving on the
								// main thread can call cancel on it; it reuses the current id and
								// title, so the expanded playlist keeps the id sent with
								// PLAYLIST_EXPANDED.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (playlistExpander != null) {
									
									final String[] files = resourceManager.getStringArray(resourceIdForFilePlaylist);
									final String[] titles = resourceManager.getStringArray(resourceIdForTitlePlaylist);
									final String[] descriptions = resourceManager.getStringArray(resourceIdForDescriptionPlaylist);
									final String[] trackTypes = resourceManager.getStringArray(resourceIdForTrackTypesPlaylist);
									
									// Copy the properties of the current playlist to the expanded playlist.
									
									playlistExpander.author = currentPlaylist.author;
									playlistExpander.info = currentPlaylist.info;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.image = currentPlaylist.image;
									
									// Runs synchronously on the worker thread; a cancel during
									// this call shows up through isCancelled or the cancelled flag
									// in the check that follows.
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// If the flag was set but the build produced nothing, this test fails and the
					// null result is reported as ERROR_EXPANDING instead.
					if ((playlistExpander != null && playlistExpander.isCancelled()) ||
						(cancelled && expandedPlaylist != null)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Replaced before broadcasting, as in LOAD, so receivers see the
				    		// expanded playlist.
				    		Audio340087_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
				    		broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				    		sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the EXPANDED broadcast, and savePlaylist moves the
						// stored status on to SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding)
							savePlaylist(expandedPlaylist, expandedPlaylistFilePath);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no playlist in memory there is nothing to expand, so neither a filename
					// nor an id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340087.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				file = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is in memory; a null playlist or a missing filename ends
				// in ERROR_SAVING inside savePlaylist.
				savePlaylist(Audio340087_PlaylistManager.getCurrentPlaylist(), file);
			}
		}
	}
	
	/**
     * Handles the sending of Intent messages to the service.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action = "";
		
		if (intent != null) {
			action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// reach a load or expand that onHandleIntent is still working on.
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340087.PlaylistManager.action.CANCEL".equals(action)) {
				
				cancelled = true;
				
				// The state is written directly, which isCancelled on the loader is then expected
				// to report.
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		
		// A CANCEL intent is still queued here; onHandleIntent has no branch for its action, so it
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		// While saving, the loader holds the playlist being written, so it is not cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Loads the specified playlist file into memory.
	 * @param filePath
	 * @param maxAgeInMillisecs
	 */
	private Playlist loadPlaylist(final String filePath, final long maxAgeInMillisecs) {
		
		Playlist loadedPlaylist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel this load from the main
		// thread.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Read before load so the age covers the file's timestamp up to the start of this
				// load.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filePath);
				
				// A cancelled load returns null without setting a status, leaving LOADING in place
				// for the caller's broadcast. A failed one sets ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (!playlistLoader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return loadedPlaylist;
				} else {
					
					// Example: with the default max age of 86400000 and a timestamp 90000000 ms
					// earlier, the difference exceeds the limit and the result is STALE; a
					// negative difference, meaning a timestamp ahead of the clock, is also STALE.
					long timeSinceFileSave = currentTime - playlistLoader.timestamp;
					
					// Check whether the file is stale. A max age of 0 millisecs or less disables the check.
					
					if (maxAgeInMillisecs > 0 && (timeSinceFileSave < 0 || timeSinceFileSave > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return loadedPlaylist;
					} else {
						loadedPlaylist = playlistLoader.readPlaylist(this);
					}
				}
				
				// Reached only after readPlaylist returns; if it throws, the catches below set the
				// status instead.
				setStatus(PlaylistStatus.FRESH);
				
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; the method then returns
				// null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Saves the given playlist to the file specified.
	 * @param file The name of the file to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String file) {
		
		if (playlist == null || file == null || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field, and status is SAVING by now, so onDestroy leaves this save running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340087.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", file);
	    		sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(file, null);
			}
		}
	}
	
	/**
	 * Sets the status for the playlist manager instance and stores it in the shared preferences.
	 * @param status The status code to set for the operation.
	 */
	private void setStatus(final PlaylistStatus status) {
		// commit writes synchronously, so getStatus in another component sees the new value as
		// soon as this returns.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340087.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 *  Sets the current playlist that is stored in memory.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio340087_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Broadcasts an error with the current status.
	 */
	private void broadcastError(final String fileName, final String id) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340087.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so each caller sets the status before calling this.
		broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
		
		if (id != null)
			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", id);
		
		sendBroadcast(broadcastIntent);
	}
	
	/**
     * True if the playlist is currently expanding, false otherwise.
     */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Based on the last stored status, which persists until the next setStatus, not on whether
		// an instance is running.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
     * True if the playlist is currently loading or expanding, false otherwise.
     */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading too.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
     * True if the playlist is currently saving or expanding, false otherwise.
     */
	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving, whether or not a save was requested.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
     * Called by the system when the service is first created.
     */
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
