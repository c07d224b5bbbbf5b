/*
 * Loads, expands and saves a playlist on IntentService's worker thread and reports each result by
 * broadcast. Every step records a PlaylistStatus both in a field and in shared preferences, so
 * other components can poll progress through readStatus and the is… helpers without binding to the
 * service. The loaded or expanded playlist sits in a static field, and ACTION_EXPAND and
 * ACTION_SAVE work on that field, so a load or setCurrentPlaylist must come first. Cancel requests
 * are caught in onStartCommand on the main thread, which sets flags that onHandleIntent checks
 * once its work returns.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340041_PlaylistManager extends IntentService {
	
	/**
	 * Name of the preferences file that holds the status; setStatus writes it and readStatus reads
	 * it.
	 */
	private static final String PREFERENCES            				  = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager";
	   
	private static final String PREF_STATUS_KEY                       = "STATUS";
	
	static final String BROADCAST_PLAYLIST_LOADED                     = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED                 = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED                      = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED                   = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ERROR                                         = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.ERROR";
	                   
	static final String ACTION_LOAD                                   = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND                                 = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE                                   = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL                                 = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.action.CANCEL";
	
	static final String EXTRA_FILENAME                                = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID                             = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS                                  = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	
	static final String EXTRA_FILES_RES_ID							  = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID							  = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID					  = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID						  = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING 					  = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so that it outlives a service instance, which stops once its queue is empty. Load and
	 * expand write it on the worker thread, and save reads it there.
	 */
	private static Playlist currentPlaylist                           = null;
	
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status                            = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand and never reset, so it stays true for the
	 * rest of this instance.
	 */
	private volatile boolean cancelRequested                          = false;
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, well within int range; used when a load intent carries
	 * no max-age extra.
	 */
	public static final int MAX_PLAYLIST_AGE_MILLISECS                = 24 * 60 * 60 * 1000; // 1 day 
	private static final String EXTRA_MAX_AGE_MILLISECS               = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
	public Audio340041_PlaylistManager() {
		super("Audio340041_PlaylistManager");
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. On a cancel the status is not changed and stays LOADING; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		if ((this.loader = new Playlist.PlaylistLoader()) != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!(loader.isCancelled()) && !(loader.hasFailed())) {
					// Check whether the saved playlist is older than allowed.
					long age = now - loader.timestamp;
					
					// Example: with the one-day default and a file saved 25 hours ago, age is
					// 90,000,000 > 86,400,000, so the status is STALE and nothing is read. A
					// negative age, where the timestamp is later than now, is also STALE. A
					// maxAgeMillis of zero or less turns the check off.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is read only on this fresh path; every other branch returns
						// null.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!(loader.isCancelled())) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the stored value rather than the field, so it works from any context even when the
	 * service is not running. It returns UNKNOWN when no status has ever been written. Only
	 * setStatus writes the key, and it always stores an enum name, so valueOf gets a valid name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREF_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Lets callers install a base playlist that ACTION_EXPAND and ACTION_SAVE then use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio340041_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio340041_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename skips straight to the error path
	 * below. Success sets SAVED, broadcasts PLAYLIST_SAVED and returns early. An IOException falls
	 * through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (!((playlist == null) || (filename == null) || ("".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);
			
			if ((this.loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio340041_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio340041_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/*
		 * Arriving here means that the playlist could not be saved.
		 */
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Here the filename may be null, in which case the error broadcast carries no filename
		// extra.
		broadcastError(filename, null);
	}

	/**
	 * The field is set first and then persisted with commit, which writes synchronously. Once this
	 * returns, readStatus in another component sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra holds the current status name, so receivers can tell cancel, load, expand
	 * and save failures apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio340041_PlaylistManager.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return Audio340041_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the stored status, so it reports whatever setStatus last wrote in any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio340041_PlaylistManager.readStatus(wrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = Audio340041_PlaylistManager.readStatus(wrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running or pending loader is cancelled unless a save is under way, so an in-progress
		// save is left alone. An expander is cancelled in either case.
		if (!(status == PlaylistStatus.SAVING)) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Load playlist.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day limit applies.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
				Playlist playlist = null;

				// A missing or empty filename is reported as ERROR_LOADING right away, and no load
				// is tried.
				if (!((filename == null) || ("".equals(filename)))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
								
				// Any cancel flag wins over a playlist that did load, so a cancel during loading
				// never yields PLAYLIST_LOADED.
				if  (this.cancelRequested || ((loader != null) && loader.isCancelled()) 
				  || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio340041_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers can call
						// getCurrentPlaylist right away.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// The status extra is STALE, NOT_FOUND or ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio340041_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is whatever loadPlaylist last set.
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand (create) a playlist.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion starts from the current playlist, whose id, title, author, language,
				// category and version carry over to the result. Without one, ERROR_EXPANDING is
				// broadcast with no id.
				Playlist playlistToExpand = getCurrentPlaylist();
				
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					String filename = "";
					boolean saveAfterExpanding = false;
	
					// All four resource IDs are expected. An absent one yields 0, for which
					// getStringArray throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty filename allows saving.
					saveAfterExpanding = (filename != null) && !("".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					// A cancel seen here stops the work before any resource arrays are read.
					if (this.cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						
						if (res != null) {
							if ((expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title)) != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								// Copy data from the base (current) playlist:
								expander.author = playlistToExpand.author;
								expander.language = playlistToExpand.language;
								expander.category = playlistToExpand.category;
								expander.version = playlistToExpand.version;
								
								// The four arrays go to expand, and build then yields the new
								// playlist, or null, which leads to ERROR_EXPANDING below.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						} 
					}
	
					// A cancel that lands during expand wins over a built playlist, so the result
					// is thrown away.
					if (this.cancelRequested || ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio340041_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base one, so a later ACTION_SAVE
							// writes the expanded version.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}				
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves the static playlist left by an earlier load or expand. If there is none,
				// the save fails with ERROR_SAVING.
				savePlaylist(Audio340041_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while the worker is still busy with an earlier intent.
			if (ACTION_CANCEL.equals(action)) {
				/*
				 * Once the cancellation request is identified, set any
				 * associated flags so that further processing stops as
				 * soon as possible, then stop the service.
				 */
				this.cancelRequested = true;
				
				if (loader != null) {
					// Setting the state directly is the only cancel signal used for the loader;
					// loadPlaylist then leaves the status unchanged, and onHandleIntent reports
					// CANCELLED_LOADING.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which also cancels a loader or expander
				// that is still running.
				stopSelf();
			}
		}
		
	    // A cancel intent is still passed on and queued, and onHandleIntent then does nothing with
	    // it.
	    return super.onStartCommand(intent, flags, startId);
	}

}
