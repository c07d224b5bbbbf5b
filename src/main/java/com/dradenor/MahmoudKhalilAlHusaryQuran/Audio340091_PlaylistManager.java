/*
 * Runs playlist work on an IntentService worker thread, dispatching on the LOAD, EXPAND, SAVE and
 * CANCEL actions. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static query methods can report progress from any context. A static
 * playlist field links the steps: LOAD or EXPAND fills it, EXPAND builds from it, and SAVE writes
 * it out. Results go out as broadcasts in the default category, carrying file name, playlist id or
 * status extras. CANCEL is caught in onStartCommand on the main thread and sets flags that the
 * worker checks after loading or expanding.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistExpander;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio340091_PlaylistManager
 * Reading playlists from resources or files in background in a IntentService
 */
public class Audio340091_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any single service instance for as long as the process lives. A
	 * successful LOAD or EXPAND sets it, as does setCurrentPlaylist; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted STATUS value; broadcastError reads this field, so setStatus must run
     * before each error broadcast.
     */
    private volatile PlaylistStatus status =
    		PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so onDestroy and CANCEL only reach the most recent
     * loader.
     */
    private volatile PlaylistLoader fileLoader;
    private volatile PlaylistExpander expander;

    public Audio340091_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio340091_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and sets the matching status. If
     * the loader ends cancelled, it also returns null but leaves the status as the caller set
     * it; if it fails without throwing, the status becomes ERROR_LOADING.
     */
    private Playlist loadPlaylist(String mFileName, long maxAgeInMilliseconds) {
		Playlist playlist = null;
        fileLoader = new PlaylistLoader();
		if (fileLoader != null) {
	    	try {
	    		// The time is taken before loading, so a file's age is measured from when the load
	    		// started.
	    		long nowInMilliseconds = System.currentTimeMillis();
				fileLoader.load(this, mFileName);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
		    		// With the default maximum of DateUtils.DAY_IN_MILLIS (86,400,000), a
		    		// timestamp 25 hours old gives 90,000,000 and counts as STALE. A timestamp in
		    		// the future gives a negative age and is also STALE, and a maximum of zero or
		    		// less turns the age check off.
		    		long fileAgeInMilliseconds = nowInMilliseconds - fileLoader.timestamp;
		    		if (maxAgeInMilliseconds > 0
		    				&& (fileAgeInMilliseconds < 0 || fileAgeInMilliseconds > maxAgeInMilliseconds)) {
		    			setStatus(PlaylistStatus.STALE);
		    			playlist = null;
		    		} else {
		    			// The playlist is read only after the age check passes, so stale data is
		    			// never parsed.
		    			playlist = fileLoader.readPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
		    		}
				} else if (!fileLoader.isCancelled()) {
					// The loader failed without throwing
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so it has to be caught first
	    		// to get NOT_FOUND rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    		playlist = null;
			} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		playlist = null;
			}
		}
        return playlist;
    }

	/**
	 * Reads the persisted value rather than a live field, so it answers even when the service is
	 * not running. It returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will then use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String mFileName) {
		// A missing playlist or an empty name ends in ERROR_SAVING and an error broadcast carrying
		// the name as given.
		if (playlist == null || mFileName == null || "".equals(mFileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(mFileName, null);
		} else {
    		setStatus(PlaylistStatus.SAVING);
			// The new loader replaces any earlier one. While the status is SAVING, onDestroy
			// leaves the loader alone.
			fileLoader = new PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, mFileName);
		    		// SAVED is stored before PLAYLIST_SAVED is sent, so receivers that query the
		    		// status see the final value.
		    		setStatus(PlaylistStatus.SAVED);
		            Intent mIntent = new Intent();
		            mIntent.setAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            mIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", mFileName);
		            sendBroadcast(mIntent);
				} catch (IOException e) {
					e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(mFileName, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the stored status is already in place before any broadcast
	 * that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
	        final SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", status.name());
	        	editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, while the file name and playlist id extras are added
	 * only when non-null.
	 */
	private void broadcastError(String mFileName, String playlistID) {
		Intent mIntent = new Intent();
        mIntent.setAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
        if (mFileName != null) {
	        mIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", mFileName);
		}
        if (playlistID != null) {
	        mIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
        sendBroadcast(mIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
			return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while saving, so destroying the service mid-save does not flag
		// the write. Only running or pending loaders are marked.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isRunning() || fileLoader.isPending()) {
				fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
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
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the extras are checked, so isLoadingOrExpanding is
				// true from the start.
				setStatus(PlaylistStatus.LOADING);
				final String mFileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
	    		// Without the extra, a saved playlist older than one day is treated as stale.
	    		final long maxAgeInMilliseconds =
	    				intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    				DateUtils.DAY_IN_MILLIS);
	    		if (mFileName == null || "".equals(mFileName)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
    	    		broadcastError(mFileName, null);
	    		} else {
	    			Playlist playlist = loadPlaylist(mFileName, maxAgeInMilliseconds);
				    // Any cancellation flag, whether on the service, the loader or the expander,
				    // turns the result into CANCELLED_LOADING, even when a playlist was read.
				    if (!cancelled
				    		&& (fileLoader == null || !fileLoader.isCancelled())
				    		&& (expander == null || !expander.isCancelled())) {
	    			    if (playlist != null) {
		    			    if (playlist != null) {
		    			        Intent mIntent = new Intent();
		    			        mIntent.setAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    			        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			        // The static playlist is replaced before the broadcast goes out,
		    			        // so receivers calling getCurrentPlaylist get the new one.
		    			        currentPlaylist = playlist;
		    			        mIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", mFileName);
		    			        sendBroadcast(mIntent);
		    			    }
	    			    } else {
	    			        Intent mIntent = new Intent();
	    			        mIntent.setAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    			        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
	    			        mIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
	    			        mIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", mFileName);
	    			        sendBroadcast(mIntent);
	    			    }
				    } else {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    			broadcastError(mFileName, null);
				    }
	    		}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
			  	// Expansion builds on whatever playlist LOAD or setCurrentPlaylist last stored.
			  	Playlist shallowPlaylist = currentPlaylist;
			  	Playlist fullPlaylist;
			  	String shallowPlaylistId = null;
			  	if (shallowPlaylist != null) {
			  		shallowPlaylistId = shallowPlaylist.id;
					final int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String mFileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
					// A null or empty file name turns off saving after expanding.
					boolean saveFullPlaylist = (mFileName == null || "".equals(mFileName));
					// Worked case: with the name "list.json" and SAVE_AFTER_EXPANDING set to true,
					// the first test gives false and the extra then gives true. A null name gives
					// true first, which then forces false.
					saveFullPlaylist = (saveFullPlaylist ? false
						: intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				    if (cancelled) {
	    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	    			broadcastError(null, shallowPlaylist.id);
				    	fullPlaylist = null;
				    	return;
				    } else {
				        if (shallowPlaylist != null) {
					        Resources res = getResources();
					        if (res != null) {
				            	// The expander takes its id and title from the shallow playlist,
				            	// and the lines below copy over author, info, description and
				            	// image.
				            	expander = new PlaylistExpander(shallowPlaylist.id, shallowPlaylist.title);
				              	if (expander != null) {
				                	String[] files = res.getStringArray(filesResId);
				                	String[] titles = res.getStringArray(titlesResId);
				                	String[] descriptions = res.getStringArray(descriptionsResId);
				                	String[] trackTypes = res.getStringArray(trackTypesResId);
				                	expander.author = shallowPlaylist.author;
				                	expander.info = shallowPlaylist.info;
				                	expander.description = shallowPlaylist.description;
				                	expander.image = shallowPlaylist.image;
				            		// The four resource arrays are passed together as parallel
				            		// inputs for the full track list.
				            		fullPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			            		} else {
			            			fullPlaylist = null;
			            		}
			            	} else {
			            		fullPlaylist = null;
			            	}
				        } else {
				        	fullPlaylist = null;
				        }
				    }
		    		// An expander flagged as cancelled wins over a built result. If only the
		    		// service flag is set and nothing was built, the case falls through to
		    		// ERROR_EXPANDING.
		    		if ((expander != null && expander.isCancelled()) || (cancelled && fullPlaylist != null)) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, shallowPlaylistId);
		    		} else if (fullPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
		    			if (fullPlaylist != null) {
		    		        Intent mIntent = new Intent();
		    		        mIntent.setAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    		        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		        // The expanded playlist replaces the shallow one before the broadcast,
		    		        // so a later SAVE writes the full list.
		    		        currentPlaylist = fullPlaylist;
		    		        mIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.id);
		    		        sendBroadcast(mIntent);
		    			}
	    				if (saveFullPlaylist) {
	    		    		// Saving runs on the same worker thread right after the broadcast, so
	    		    		// the status moves from EXPANDED to SAVING and then to SAVED or
	    		    		// ERROR_SAVING.
	    		    		savePlaylist(fullPlaylist, mFileName);
	    				}
		    		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, shallowPlaylistId);
		    		}
			  	} else {
	    			// With no current playlist there is no id to report, so the error broadcast
	    			// carries neither extra.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
		  		}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the static playlist; savePlaylist sets SAVING again or replaces it
				// with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
    			final String mFileName = intent.getStringExtra(
    					"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, mFileName);
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each start request arrives, so CANCEL sets its flags while a
	 * queued task may still be running on the worker. The CANCEL intent is still passed to super
	 * and queued, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	            cancelled = true;
				if (fileLoader != null) {
		            fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
		            expander.cancel();
				}
	            stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
