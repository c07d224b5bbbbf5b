/*
 * An IntentService that loads, expands and saves one playlist held in a static field, and reports
 * progress through a status saved in SharedPreferences and through broadcasts. onHandleIntent runs
 * each queued intent on a worker thread and branches on its action. LOAD reads a file through a
 * loader and keeps the result only if it is fresh enough. EXPAND builds a new playlist from the
 * current one plus four string-array resources, and can then save it. SAVE writes the current
 * playlist to a file. A CANCEL intent is seen first in onStartCommand on the main thread, which
 * sets a volatile flag and cancels the loader and expander that the worker may be using.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339977_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last value passed to setStatus. It is volatile because onDestroy reads
	 * it on the main thread while the worker thread writes it.
	 */
	private	volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save. onStartCommand and onDestroy read it from the main thread
	 * to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent in onStartCommand. The LOAD and EXPAND branches check it after
	 * their work to choose the cancelled outcome.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared across service instances and with other classes through the
	 * accessors. A successful LOAD or EXPAND replaces it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist;

	public Audio339977_PlaylistManager() {
		super("Audio339977_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load succeeds and its age passes the check; otherwise it
	 * returns null and records why. A maxAgeMillisecs of zero or less turns the age check off. For
	 * example, with 86,400,000 and a loader timestamp 90,000,000 ms before now, the age exceeds
	 * the limit, so the result is STALE and null. A timestamp in the future gives a negative age,
	 * which is also STALE.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {
		Playlist		playlist = null;
		PlaylistStatus	loadStatus = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				long lTimeNow = System.currentTimeMillis();
				
				this.loader.load(this, filename);

				// A cancelled loader that has not failed falls through both branches and leaves
				// loadStatus null.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long lTimeAge = lTimeNow - this.loader.timestamp;
					
					if ((maxAgeMillisecs <= 0) ||
							((lTimeAge >= 0) && (lTimeAge <= maxAgeMillisecs))) {
						playlist			= this.loader.readPlaylist(this);
						loadStatus	= PlaylistStatus.FRESH;
					} else {
						loadStatus = PlaylistStatus.STALE;
					}
				} else if (this.loader.hasFailed()) {
					loadStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException fnfe) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// a cancelled read leaves the status unchanged
			if (loadStatus != null) {
				setStatus(loadStatus);
			}
		}

		return (playlist);
	}

	/**
	 * Reads the status that setStatus wrote to the same preference file, so components without a
	 * service instance can query it. Returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// get the preference file
		SharedPreferences myPreferences =
				context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager", MODE_PRIVATE);
		
		// get the status setting, if saved
		if ((myPreferences != null) && myPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(myPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return (status);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, skips the save and ends in ERROR_SAVING with
	 * an error broadcast. On success the status becomes SAVED and a PLAYLIST_SAVED broadcast
	 * carries the filename. An IOException ends the same way as bad input.
	 */
	private void savePlaylist(Playlist playlist, String filename)	{
		boolean saved = false;

		if ((playlist != null) &&
			(filename != null) &&
			!"".equals(filename)) {
			// Set here as well as by the SAVE action, so a save that follows an expansion also
			// reports SAVING.
			setStatus(PlaylistStatus.SAVING);

			this.loader	= new Playlist.PlaylistLoader(playlist);
			
			if (this.loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					
					// broadcast a status change message
					Intent intent = new Intent();
					intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);

					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}
	
	/**
	 * Writes the memory field first, so broadcastError reports the new value even before the
	 * preference write finishes. commit writes synchronously, so getStatus sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)	{
		this.status	= newStatus;

		// get the preference file
		SharedPreferences myPreferences =
				getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager", MODE_PRIVATE);
		
		if (myPreferences != null) {
			SharedPreferences.Editor prefEditor = myPreferences.edit();
			
			if (prefEditor != null) {
				prefEditor.putString("STATUS", newStatus.name());
				
				prefEditor.commit();
			}
		}
	}

	/**
	 * Takes its STATUS extra from the current status, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistID)	{
		// broadcast an error message
		Intent intent = new Intent();
		intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
	    return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also returns true while EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
	    return ((status == PlaylistStatus.LOADING) ||
	    		(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Also returns true while EXPANDING, because an expansion may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
	    return ((status == PlaylistStatus.SAVING) ||
	    		(status == PlaylistStatus.EXPANDING));
	}

    @Override
	public void onCreate() {
    	super.onCreate();
	}
      
    @Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so only a pending or running load
		// is marked cancelled here.
		if ((this.status != PlaylistStatus.SAVING) &&
			(this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
    		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
    
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action			= intent.getAction();

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.action.LOAD".equals(action)) {
				// set the status to "Loading..."
				setStatus(PlaylistStatus.LOADING);
				
				// read the filename to load from the extras
				final String	filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// read the maximum age of the cached playlist from the extras
				final long		maxAgeMillisecs = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", (24*60*60*1000));

				if ((filename == null) ||
					"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				} else {
					final Playlist playlist =
							loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result. A playlist that loaded anyway is
					// thrown away and does not become the current playlist.
					if (this.cancelled ||
							((this.loader != null) && this.loader.isCancelled()) ||
							((this.expander != null) && this.expander.isCancelled())) {
						// we've been cancelled! Broadcast a cancelled message
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if (playlist != null){
						// broadcast a status change message
						Intent broadcast = new Intent();
						broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						if (playlist != null) {
							setCurrentPlaylist(playlist);
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
						}
						
						sendBroadcast(broadcast);
					} else {
						// broadcast a status change message
						Intent broadcast = new Intent();
						broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left.
						broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.action.EXPAND".equals(action)) {
				// set the status to "Expanding..."
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist source = getCurrentPlaylist();
				String	playlistID = null;
				Playlist expandedPlaylist = null;

				if (source != null) {
					// note the playlist we are about to expand
					playlistID = source.id;
					
					// Each ID defaults to 0 when its extra is absent, and each is passed to
					// getStringArray below.
					final int	filenamesResID	= intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
					final int	titlesResID		= intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int	descriptionsResID	=
							intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int	trackTypesResID	=
							intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String	filename =
							intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty filename.
					final boolean saveAfterExpanding =
							(filename == null || "".equals(filename)) ? false :
							intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

					// Taken once, so the later check can tell a cancel already reported here from
					// one that arrives during the expansion.
					final boolean cancelledOnEntry = this.cancelled;
					if (cancelledOnEntry) {
						// we've been cancelled! Broadcast a cancelled message
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, source.id);
					} else if (source != null) {
						final Resources resources	= getResources();
						
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(source.id,
									source.title);
							
							if (this.expander != null) {
								final String[] filenames	= resources.getStringArray(filenamesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								// copy over a few expander settings from the original playlist
								this.expander.author	= source.author;
								this.expander.image	= source.image;
								this.expander.info	= source.info;
								this.expander.category	= source.category;

								// expand is given the four arrays as they were read; build turns
								// the result into the new playlist.
								expandedPlaylist	=
										this.expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (cancelledOnEntry) {
						// the cancellation was already reported above
					} else if (this.cancelled || ((this.expander != null) && this.expander.isCancelled())) {
						// we've been cancelled! Broadcast a cancelled message
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						// EXPANDED is set before the broadcast. If a save follows, savePlaylist
						// then moves the status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							// broadcast a status change message
							Intent broadcast = new Intent();
							broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistID);
					}
				} else {
					// Reached when there is no current playlist, so the error broadcast carries no
					// playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistID);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.action.SAVE".equals(action)) {
				// set the status to "Saving..."
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.action.CANCEL".equals(action)) {
				// we don't do anything here, the cancel flag in onStartCommand does the business
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. This lets CANCEL reach a worker that is
	 * busy with an earlier intent. The loader is cancelled by setting its state directly, the
	 * expander through cancel(). super.onStartCommand still queues the CANCEL intent, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action			= intent.getAction();

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.action.CANCEL".equals(action)) {
				// first, set the cancelled flag
				this.cancelled = true;
				
				// then, cancel any services we're using
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				// finally, stop this service
				stopSelf();
			}
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}

}
