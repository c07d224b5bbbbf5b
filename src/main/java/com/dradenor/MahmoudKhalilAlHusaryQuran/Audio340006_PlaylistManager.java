/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, driven
 * by LOAD, EXPAND, SAVE and CANCEL intent actions. The static currentPlaylist carries the playlist
 * between requests: LOAD replaces it with one read from a file, EXPAND builds a new playlist from
 * it plus string-array resources and replaces it, and SAVE writes it to a file. Each step records
 * its progress as a PlaylistStatus in a field and in private SharedPreferences, so the static
 * query methods can report it to other components, and each outcome is announced with a broadcast
 * intent. CANCEL is acted on in onStartCommand, which raises flags on the service and on any
 * active loader or expander while a queued request is still running.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340006_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    /**
     * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread; volatile makes those writes visible across the two threads.
     */
    private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value last stored by setStatus; broadcastError sends it, and onDestroy checks
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Constructor
	public Audio340006_PlaylistManager() {
		super("Audio340006_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    // Load the playlist from the given file; a file older than maxAgeMillis
    // (when maxAgeMillis > 0) is reported as stale and not used
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can cancel the load
        // in progress.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so age is measured from the start of the request to the
                // loader's timestamp. Example with the default one-day limit: a file stamped two
                // hours earlier gives age 7,200,000, which is at most 86,400,000, so it is read
                // and marked FRESH.
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancellation neither branch runs and the status stays LOADING; onHandleIntent
                // then reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {  // if loading was neither cancelled nor failed
                    long age = timestamp - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than now, counts as stale whenever
                    // expiry is on.
                    if ((maxAgeMillis <= 0) ||  // if file doesn't expire
                        ((age >= 0) && (age <= maxAgeMillis))) {  // file does expire but hasn't expired yet
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
    	        ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

    	// Null when the file is stale, missing, unreadable or the load was cancelled; the status
    	// set above tells these cases apart.
    	return playlist;
	}

    // Retrieve the stored playlist status.
    // Status is also used by this service to keep track of its progress and notify
    // any activities that are awaiting the outcome of its work
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		 // UNKNOWN is returned when nothing has been stored yet.
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 SharedPreferences prefs =
		     contextWrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager", MODE_PRIVATE);
		 if ((prefs != null) && prefs.contains("STATUS")) {
		     status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		 }
	     return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
		       (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts here too because an expansion with SAVE_AFTER_EXPANDING goes on to save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
		       (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    // Write playlist to the specified file
	private void savePlaylist(Playlist playlist, String filename) {

        // On invalid input the ERROR broadcast carries ERROR_SAVING, and a null filename is simply
        // left out of the extras.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

    	// Set again here because the EXPAND path reaches this method with status EXPANDED; while
    	// SAVING, onDestroy leaves the loader running.
    	setStatus(PlaylistStatus.SAVING);
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
	        return;
		}
		
		try {
			playlistLoader.save(this, filename);
    		// Status is committed before the broadcast, so a receiver that calls getStatus sees
    		// SAVED.
    		setStatus(PlaylistStatus.SAVED);
	    	Intent broadcastIntent = new Intent();
	    	broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
	    	sendBroadcast(broadcastIntent);
		} catch (IOException e) {
	        e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
    }

	/**
	 * commit writes synchronously on the calling thread, so a broadcast sent right after always
	 * follows the stored value it depends on.
	 */
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
	}

	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries whatever status the caller set just before, e.g. ERROR_SAVING or
    	// CANCELLED_EXPANDING.
    	broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
        	broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        }
    	if (playlistId != null) {
    		broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	sendBroadcast(broadcastIntent);
	}

    @Override
	public void onCreate() {
		super.onCreate();

	}

    @Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress can finish; an expander
		// is cancelled whenever it is pending or running.
		if ((status != PlaylistStatus.SAVING) &&  // unless saving, it's safe to cancel it
			(playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, one queued intent at a time.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		// Loading the playlist from a file
		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.action.LOAD".equals(action)) {
			// Set before validating the filename so isLoadingOrExpanding reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
    		long maxAgeMillis =
    			intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if ((filename == null) || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
	            broadcastError(filename, null);
	            return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    		// Cancellation wins over the result: even a playlist that was read is dropped and
    		// reported as CANCELLED_LOADING.
    		if (cancelled ||
				((playlistLoader != null) && playlistLoader.isCancelled()) ||
				((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
	            broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
			    	Intent broadcastIntent = new Intent();
			    	broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Replaced before the broadcast so receivers can fetch the new playlist
			    	// through getCurrentPlaylist.
			    	currentPlaylist = playlist;
			    	broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
			    	sendBroadcast(broadcastIntent);
				}
			} else {  // couldn't get playlist, so broadcast info about it
		    	// The status extra tells why, e.g. STALE, NOT_FOUND or ERROR_LOADING as set by
		    	// loadPlaylist.
		    	Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		    	broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		    	sendBroadcast(broadcastIntent);
			}

		// Expanding the current playlist with the items of the given resource arrays
		} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
	    	Playlist expandedPlaylist = null;
            // Read once into a local so the whole expansion works from one playlist even if
            // setCurrentPlaylist is called meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
            }
	    	final String playlistId = playlist.id;
            final int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            // A null or empty filename turns saving after expanding off.
            final boolean saveAfterExpanding = (filename != null) && !"".equals(filename) &&
            	intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

    		// Checked before any resources are read, so a request cancelled early does no work.
    		if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlist.id);
        		return;
            }
    		else if (playlist != null) {
    	    	Resources resources = getResources();
    	    	if (resources != null) {
        			// The expander gets the current id and title, and the fields copied below
        			// carry category, image, description and version into the built playlist;
        			// currentPlaylist itself is untouched until the expansion succeeds.
        			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        			if (playlistExpander != null) {
        				String[] files = resources.getStringArray(filesResId);
        				String[] titles = resources.getStringArray(titlesResId);
        				String[] descriptions = resources.getStringArray(descriptionsResId);
        				String[] trackTypesStr = resources.getStringArray(trackTypesResId);
        				playlistExpander.category = playlist.category;
        				playlistExpander.image = playlist.image;
        				playlistExpander.description = playlist.description;
        				playlistExpander.version = playlist.version;
        				expandedPlaylist = playlistExpander.expand(files, titles,
        						                              descriptions, trackTypesStr).build();
        			}
                }
            }
		
			// Checked again after expanding; a cancelled expansion's result is dropped and
			// currentPlaylist keeps its old value.
			if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
	    		setStatus(PlaylistStatus.EXPANDED);
	    		if (expandedPlaylist != null) {
			    	Intent broadcastIntent = new Intent();
			    	broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Replaced before the broadcast so receivers see the expanded playlist.
			    	currentPlaylist = expandedPlaylist;
			    	broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID",
			    			                  expandedPlaylist.id);
			    	sendBroadcast(broadcastIntent);
	    		}
	    		// The save runs right away on the same worker thread, moving the status from
	    		// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
	    		if (saveAfterExpanding) {  // save updated playlist
	    			savePlaylist(expandedPlaylist, filename);
	    		}
			} else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
			}

        // Saving the playlist
		} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Uses whatever playlist is current when this intent reaches the queue; if it is null,
			// savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;

			// Get filename to save playlist to
			String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filename);
		} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Unlike onHandleIntent, this runs on the main thread as soon as each intent arrives, so
		// CANCEL can reach the request the worker is busy with instead of waiting its turn.
		if ((intent != null) && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340006.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Asks the service to stop; onDestroy then runs its own cancel checks.
			stopSelf();
		}
		// Every intent, CANCEL included, is still passed on to be queued; onHandleIntent does
		// nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
