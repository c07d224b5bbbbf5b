package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the results as broadcasts.
 * The status of the last operation is kept in the shared preferences
 * {@link #PREFS_CATEGORY_PLAYLIST_MANAGER} under the key {@link #PREFS_KEY_PLAYLIST_STATUS}.
 */
public class Audio339965_PlaylistManager
extends IntentService {
	//actions
	/**
	 * Action to request that the playlist manager load a {@link Playlist} from the file given in
	 * {@link #EXTRA_FILENAME}.  The result is reported with {@link #BROADCAST_PLAYLIST_LOADED} or
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED}.
	 */	
	static final String ACTION_LOAD		= "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.action.LOAD";
	
	/**
	 * Action to request that the playlist manager expand the currently-loaded playlist.  The id of 
	 * the playlist will be reported in an intent with action {@link #BROADCAST_PLAYLIST_EXPANDED}.
	 */
	static final String ACTION_EXPAND		= "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.action.EXPAND";
	
	/**
	 * Action to request that the playlist manager save the currently-loaded playlist to the file
	 * given in {@link #EXTRA_FILENAME}.  An intent with action {@link #BROADCAST_PLAYLIST_SAVED}
	 * will be issued if the playlist is saved.
	 */
	static final String ACTION_SAVE			= "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.action.SAVE";
	
	/**
	 * Action to request that the playlist manager cancel loading or expanding.
	 */
	static final String ACTION_CANCEL		= "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.action.CANCEL";
	
	//extras
	/**
	 * Extra holding the name of the playlist file that is loaded or saved. 
	 */
	static final String EXTRA_FILENAME				= "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	
	/**
	 * The maximum age, in milliseconds, of a saved playlist that is still loaded.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS		= "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra in an intent with action {@link #ACTION_EXPAND} specifying the resource
	 * id of the string array holding the filenames of the tracks.
	 */
	static final String EXTRA_FILES_RES_ID				= "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra in an intent with action {@link #ACTION_EXPAND} specifying the resource
	 * id of the string array holding the types of the tracks.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID		= "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra in an intent with action {@link #ACTION_EXPAND} specifying the resource
	 * id of the string array holding the titles of the tracks.
	 */
	static final String EXTRA_TITLES_RES_ID				= "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra in an intent with action {@link #ACTION_EXPAND} specifying the resource
	 * id of the string array holding the descriptions of the tracks.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID				= "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra in an intent with action {@link #ACTION_EXPAND} set to true if the
	 * expanded playlist should be saved to the file specified by {@link #EXTRA_FILENAME}.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra holding the name of the current {@link PlaylistManagerStatus}. 
	 */
	static final String EXTRA_STATUS				= "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	
	/**
	 * Extra in the intents with actions {@link #BROADCAST_PLAYLIST_EXPANDED} and {@link #BROADCAST_ERROR},
	 * specifying the id of the playlist. 
	 */
	static final String EXTRA_PLAYLIST_ID	= "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Broadcast from the playlist manager if it finished loading a playlist.  The playlist can be
	 * retrieved by calling {@link #getCurrentPlaylist()}.  The file it was loaded from is stored in
	 * the extra {@link #EXTRA_FILENAME}.
	 */
	static final String BROADCAST_PLAYLIST_LOADED	= "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast from the playlist manager if it could not load a playlist.  The file is stored in
	 * the extra {@link #EXTRA_FILENAME} and the status in the extra {@link #EXTRA_STATUS}.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast from the playlist manager if it finished expanding a playlist.  The playlist can be
	 * retrieved by calling {@link #getCurrentPlaylist()}.  Its id is stored in the extra
	 * {@link #EXTRA_PLAYLIST_ID}.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED	= "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast from the playlist manager if it finished saving a playlist to a file.
	 * The file is stored in the extra {@link #EXTRA_FILENAME}. 
	 */
	static final String BROADCAST_PLAYLIST_SAVED	= "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast from the playlist manager if there was an error in any action.  This intent stores
	 * the status in the {@link #EXTRA_STATUS} extra, and, if known, the file in {@link #EXTRA_FILENAME}
	 * and the playlist id in {@link #EXTRA_PLAYLIST_ID}.
	 */
	static final String BROADCAST_ERROR				= "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the shared preferences file holding the last status.
	 */
	private static final String PREFS_CATEGORY_PLAYLIST_MANAGER	= "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager";
	
	/**
	 * Key of the last status in the shared preferences.
	 */
	private static final String PREFS_KEY_PLAYLIST_STATUS		= "STATUS";
	
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * so it must be volatile. This class only ever sets it to true, so once a cancel arrives, the
	 * rest of this instance's work is treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Also replaced and read across threads: onStartCommand and onDestroy cancel whichever loader
	 * or expander is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last written to the preferences; broadcastError reads this field, so
	 * setStatus must run before it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, which is destroyed once its queue is
	 * empty, and stays readable by other components.
	 */
	private static Playlist currentPlaylist;
	

	/**
	 * Initializes a new PlaylistManager.  Creates an IntentService with the name 'Audio339965_PlaylistManager'.
	 */
	public Audio339965_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio339965_PlaylistManager");
	}
	
	/**
	 * Retrieves the most recently loaded {@link Playlist} object.
	 * @return the current {@link Playlist} or null if there is none. 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads the playlist saved in the given file.
	 * @param filename the name of the file to load the playlist from.  
	 * @param maxAgeMillisecs the maximum age of the file; not checked if it isn't positive.
	 * @return the loaded playlist, or null if it couldn't be loaded or is too old.  
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A new loader per request, so a cancel in onStartCommand reaches the load now running.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// If the loader was cancelled, status stays LOADING; if it failed, status is
				// ERROR_LOADING. Null is returned in both cases.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A modification time in the future gives a negative age and counts as stale.
					// Example: max age 86400000 and a file changed 90000000 ms before now gives
					// STALE.
					long fileage = now - loader.timestamp; 
					if (maxAgeMillisecs <= 0 || 
						(fileage >= 0 && fileage <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						//file is stale            	
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, as FileNotFoundException is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();            
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Retrieves the most recently saved status.
	 * @return the status of the last requested operation
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		//the last status is stored in the shared preferences
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_CATEGORY_PLAYLIST_MANAGER, MODE_PRIVATE);
		// With nothing stored yet, UNKNOWN is returned.
		if (prefs != null && prefs.contains(PREFS_KEY_PLAYLIST_STATUS)) {
			// valueOf throws IllegalArgumentException for a stored name that is no longer an enum
			// constant. Renaming a constant breaks reading an old stored value.
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		} 
		
		return status;
	}
	
	/**
	 * Updates the playlist this PlaylistManager has cached.
	 * @param pl the playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Saves a playlist to a given filename.
	 * @param pl the {@link Playlist} instance to be saved.  The operation fails if it is <code>null</code>.
	 * @param filename the name of the file to save.  The operation fails if it is <code>null</code>
	 * or the empty string.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader to save it. While status is SAVING, onDestroy
			// leaves this loader alone.
			loader = new Playlist.PlaylistLoader(pl);
			
			if (loader != null) { 
				boolean saved = false;
				
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					
					//broadcast playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);	                
					sendBroadcast(broadcastIntent);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);                
				} 
			}
		}
	}
	
	/**
	 * Sets the current status of this PlaylistManager.  This stores the given status
	 * in the PlaylistManager's SharedPreferences file and updates its local status.
	 * This is not broadcast.
	 * @param status the new status 
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_CATEGORY_PLAYLIST_MANAGER, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {                    
				ed.putString(PREFS_KEY_PLAYLIST_STATUS, status.name());
				// commit writes synchronously, so readStatus and the is... checks see the new
				// status before any broadcast that follows.
				ed.commit();                        
			}
		}
	}
	
	/**
	 * Broadcasts an error that happened in the playlist manager.
	 * @param filename the file used in the failed operation.  If this is
	 * null, the filename extra is left out of the intent
	 * @param playlistId the id of the playlist.  If this is null, the id extra is left out of the intent
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		           
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Based on the persisted status, which outlives the process. A value left by an interrupted
	 * operation is returned until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels a running load (unless saving) or expansion before this PlaylistManager is destroyed.
	 */
	@Override
    public void onDestroy() {
		// A loader doing a save is not marked cancelled; only pending or running loads and
		// expansions are stopped.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() ||
			loader.isRunning())) {
			// Loaders are cancelled by setting their state directly; expanders through cancel().
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null &&
			(expander.isPending() ||
			expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * {@inheritDoc}
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {	
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so the is... checks see the
				// request at once.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);            
				//one day by default
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist pl = null;            
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				//this checks for cancellation
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()) 
					) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (pl != null) {                            
						//broadcast the loaded playlist (only if it's non-null)
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers can fetch it with
							// getCurrentPlaylist().
							setCurrentPlaylist(pl);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(broadcastIntent);
					}
				}                        
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist from an earlier load or expand; with none,
				// ERROR_EXPANDING is broadcast without an id.
				Playlist sourceBkgPlaylist = getCurrentPlaylist();
				Playlist expandedBkgPlaylist = null;
				
				boolean saveAfterExpanding = false;
				
				if (sourceBkgPlaylist != null) {
					// All four ids must name string arrays. A missing extra gives 0, for which
					// getStringArray throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only for a non-empty filename.
					if (filename != null && !"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					final boolean cancelledBefore = cancelled;
					if (cancelledBefore) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceBkgPlaylist.id);
						
					} else {                    
						if (sourceBkgPlaylist != null) {
							Resources res = getResources();

							if (res != null) {
								expander = new Playlist.PlaylistExpander(sourceBkgPlaylist.id, sourceBkgPlaylist.title);

								if (expander != null) {
									String[] playlistFiles = res.getStringArray(filesResId); 
									String[] playlistTitles = res.getStringArray(titlesResId);
									String[] playlistDescriptions = res.getStringArray(descsResId);
									String[] playlistTrackTypes = res.getStringArray(typesResId);
									
						        	//copy the source playlist's properties to the expander
									expander.author = sourceBkgPlaylist.author;
									expander.description = sourceBkgPlaylist.description;
									expander.info = sourceBkgPlaylist.info;
									expander.image = sourceBkgPlaylist.image;
									
									//the actual work is done here
									expandedBkgPlaylist = expander.expand(
																	playlistFiles, 
																	playlistTitles, 
																	playlistDescriptions, 
																	playlistTrackTypes
																   ).build();
								}
							}
						}
					}                    
					
					// Cancellation wins over a finished result: the expanded playlist is dropped
					// and the current one kept.
					if (cancelledBefore) {
						// The cancellation was already reported above.
					} else if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);                            
						broadcastError(null, sourceBkgPlaylist.id);
					} else if (expandedBkgPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedBkgPlaylist  != null) {
							//broadcast the expanded playlist                     
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers get the expanded playlist from
							// getCurrentPlaylist().
							setCurrentPlaylist(expandedBkgPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedBkgPlaylist.id);
							
							sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast. The save sends its own SAVED or ERROR
						// broadcast and leaves status at SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedBkgPlaylist, filename);
						}                                              
					} else {                      
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceBkgPlaylist.id);                        
					}                     
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);                    
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);                     
				
				// savePlaylist rejects a null or empty name and a missing current playlist.
				String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), extraFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				//nothing is necessary here.  The cancelled flag has already been
				//set in onStartCommand()
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the running job.
		if (intent != null) {
			final String action = intent.getAction();			
			boolean cancel = ACTION_CANCEL.equals(action);
			
			if (cancel) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service ends its worker queue. The running job only notices the
				// flags set above.
				stopSelf();
			}
		}
		
		// Every intent, a cancel included, is still handed to IntentService as usual.
		return super.onStartCommand(intent, flags, startId);
	}
}
