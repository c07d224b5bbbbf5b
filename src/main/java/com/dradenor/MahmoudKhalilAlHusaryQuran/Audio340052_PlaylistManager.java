package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio340052_PlaylistManager extends IntentService {
	/**
	 * Status is persisted in this preferences file so the static helpers such as getStatus can
	 * read it without a service instance. Every setStatus call overwrites it.
	 */
	private static final String PREFS_NAME =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340052.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys leave out the Audio340052 segment that the action names carry, so senders must
	 * use these exact strings.
	 */
	private static final String EXTRA_FULLY_QUALIFIED_FILENAME =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000. This is the default maximum age when a LOAD intent carries
	 * none.
	 */
	private static final long MILLISECS_IN_A_DAY = 86400000L;

	/**
	 * Static so it outlives each service instance. It holds the last playlist that was loaded or
	 * expanded, and EXPAND and SAVE read their input from it.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	public Audio340052_PlaylistManager() {
		super("Audio340052_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns a playlist only when it loads and is fresh; otherwise returns null. Status becomes
	 * STALE, NOT_FOUND or ERROR_LOADING, or is left as the caller set it if the loader reports
	 * cancelled.
	 */
	private Playlist loadPlaylist(String fullyQualifiedPlaylistXmlFilename, long maxPlaylistAgeInMillisecs) {
		// Load the playlist from the specified filename.
		Playlist loadedPlaylist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file is reported as NOT_FOUND rather than ERROR_LOADING.
			try {
				// The time is taken before reading so the time spent loading doesn't add to the
				// computed age.
				long timeNowInMillisecs = System.currentTimeMillis();
				
				// Load the playlist from the XML file.
				loader.load(this, fullyQualifiedPlaylistXmlFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the age or timestamp of the playlist.
					long playlistAgeInMillisecs = 
						timeNowInMillisecs - loader.timestamp;
					// A maximum age of zero or less turns the check off. A negative age (timestamp
					// ahead of now) counts as stale. Example: with the one-day default, a
					// timestamp 90,000,000 ms old is STALE and no playlist is created.
					if (maxPlaylistAgeInMillisecs > 0L && 
						(playlistAgeInMillisecs < 0L || 
						playlistAgeInMillisecs > maxPlaylistAgeInMillisecs)) {						
						// Signal that the playlist is stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Create and return the playlist object.
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}			
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Notify that the playlist wasn't found.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Notify that an error occurred while loading.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}	

	/**
	 * Returns the status persisted by any instance, or UNKNOWN if none has been stored. valueOf
	 * throws IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Get and return the playlist status value from
		// the shared preferences.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				context.getSharedPreferences(
						PREFS_NAME, 
						Context.MODE_PRIVATE
				);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, sets ERROR_SAVING and broadcasts an error
	 * without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String fullyQualifiedPlaylistXmlFilename) {
		if (playlist == null || 
			fullyQualifiedPlaylistXmlFilename == null || 
			"".equals(fullyQualifiedPlaylistXmlFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Notify that an error occurred while saving the playlist.			
			this.broadcastError(fullyQualifiedPlaylistXmlFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Save the playlist into the specified filename.		
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				// Save/store the playlist to the XML file.
				loader.save(this, fullyQualifiedPlaylistXmlFilename);
				
				// SAVED is committed before the broadcast, so receivers calling getStatus already
				// see it.
				setStatus(PlaylistStatus.SAVED);
				
				// Notify that the playlist was saved.				
				Intent whatHappenedIntent = new Intent();
				// Set the action.
				whatHappenedIntent.setAction(
					ACTION_BROADCAST_PLAYLIST_SAVED
				);
				// Set the category.
				whatHappenedIntent.addCategory(
					Intent.CATEGORY_DEFAULT
				);
				// Add the parameters.
				whatHappenedIntent.putExtra(
					EXTRA_FULLY_QUALIFIED_FILENAME, 
					fullyQualifiedPlaylistXmlFilename
				);
				// Broadcast the intent.
				sendBroadcast(whatHappenedIntent);					
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				// Notify that an error occurred while saving the playlist.
				this.broadcastError(fullyQualifiedPlaylistXmlFilename, null);
			}
		}			
	}
	
	/**
	 * The field is set first for in-process readers such as broadcastError and onDestroy. commit()
	 * writes synchronously, so the value is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Save the status value in the shared preferences.
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor spe = prefs.edit();
			if (spe != null) {
				spe.putString(PREF_STATUS, status.name());
				spe.commit();
			}
		}		
	}
	
	/**
	 * The status extra comes from the current field, so callers set the status before calling
	 * this. A null filename or id is left out of the intent.
	 */
	private void broadcastError(String fullyQualifiedPlaylistXmlFilename, String playlistId) {
		// Broadcast an error.
		Intent whatHappenedIntent = new Intent();
		// Set the action.
		whatHappenedIntent.setAction(
			ACTION_BROADCAST_ERROR
		);
		// Set the category.
		whatHappenedIntent.addCategory(
			Intent.CATEGORY_DEFAULT
		);
		// Add the parameters.		
		whatHappenedIntent.putExtra(
			EXTRA_STATUS, 
			status.name()
		);		
		if (fullyQualifiedPlaylistXmlFilename != null) {
			whatHappenedIntent.putExtra(
				EXTRA_FULLY_QUALIFIED_FILENAME, 
				fullyQualifiedPlaylistXmlFilename
			);
		}
		if (playlistId != null) {
			whatHappenedIntent.putExtra(
				EXTRA_PLAYLIST_ID, 
				playlistId
			);		
		}
		// Broadcast the intent.
		sendBroadcast(whatHappenedIntent);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// Return true if the playlist is currently being expanded;
		// false otherwise.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also true during EXPANDING, not only LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		// Return true if the playlist is currently being loaded
		// or expanded; false, otherwise.
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		// Return true if the playlist is currently being saved
		// or expanded; false, otherwise.
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		// Call the superclass' onCreate().
		super.onCreate();
	}
	
	/**
	 * A save in progress is not cancelled here, so the write can finish. A running expansion is
	 * always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Handle the cancelling of loading a playlist, unless it is being saved.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() ||
					this.loader.isRunning()) {
					this.loader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Handle the cancelling of expanding a playlist.
		if (this.expander != null) {
			if (this.expander.isPending() ||
				this.expander.isRunning()) {
				this.expander.cancel();
			}				
		}
		
		// Call the superclass' onDestroy().
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so isLoading reports true
				// from this point on.
				setStatus(PlaylistStatus.LOADING);

				// Load the playlist.
				final String fullyQualifiedPlaylistXmlFilename = 
					intent.getStringExtra(
						EXTRA_FULLY_QUALIFIED_FILENAME
					);
				// A missing extra falls back to one day.
				final long maxPlaylistAgeInMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);
				if (fullyQualifiedPlaylistXmlFilename == null ||
					"".equals(fullyQualifiedPlaylistXmlFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					// Broadcast an error.
					this.broadcastError(fullyQualifiedPlaylistXmlFilename, null);
					return;
				}
				final Playlist loadedPlaylist =				
					loadPlaylist(
						fullyQualifiedPlaylistXmlFilename, 
						maxPlaylistAgeInMillisecs
					);
				
				// A cancel that arrives through onStartCommand during the load wins over any
				// loaded result, and that result is discarded.
				if (cancelled || 
					(this.loader != null && this.loader.isCancelled()) || 
					(this.expander != null && this.expander.isCancelled())) {					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					// Broadcast an error.
					this.broadcastError(fullyQualifiedPlaylistXmlFilename, null);
				} else {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Broadcast an intent indicating that the
							// playlist was loaded.							
							Intent whatHappenedIntent = new Intent();
							// Set the action.
							whatHappenedIntent.setAction(
								ACTION_BROADCAST_PLAYLIST_LOADED
							);
							// Set the category.
							whatHappenedIntent.addCategory(
								Intent.CATEGORY_DEFAULT
							);
							// Add the parameters.
							Audio340052_PlaylistManager.loadedPlaylist = 
								loadedPlaylist;							
							// The static playlist is assigned just above, before sending, so a
							// receiver calling getLoadedPlaylist sees the new one.
							whatHappenedIntent.putExtra(
									EXTRA_FULLY_QUALIFIED_FILENAME, 
									fullyQualifiedPlaylistXmlFilename
							);
							// Broadcast the intent.
							sendBroadcast(whatHappenedIntent);
						}
					} else {						
						// Broadcast an intent indicating that the
						// playlist was not loaded.
						Intent whatHappenedIntent = new Intent();
						// Set the action.
						whatHappenedIntent.setAction(
							ACTION_BROADCAST_PLAYLIST_NOT_LOADED
						);
						// Set the category.
						whatHappenedIntent.addCategory(
							Intent.CATEGORY_DEFAULT
						);
						// Add the parameters.
						whatHappenedIntent.putExtra(
							EXTRA_STATUS, 
							this.status.name()
						);
						// The status extra tells receivers why nothing was loaded, for example
						// STALE or NOT_FOUND.
						whatHappenedIntent.putExtra(
								EXTRA_FULLY_QUALIFIED_FILENAME, 
								fullyQualifiedPlaylistXmlFilename
						);						
						// Broadcast the intent.
						sendBroadcast(whatHappenedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs a playlist from an earlier LOAD. Without one, ERROR_EXPANDING is
				// broadcast with no id.
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four resource IDs must be supplied. A missing one defaults to 0, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filenamesId = 
						intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0
						);
					final int titlesId = 
						intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0
						);
					// The DESCRIPTIONS_RES_ID extra supplies the array passed to expand as
					// dateCreateds.
					final int dateCreatedsId = 
						intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID,
								0
						);
					final int trackTypesId = 
						intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0
						);
					final String fullyQualifiedPlaylistXmlFilename = 
						intent.getStringExtra(
								EXTRA_FULLY_QUALIFIED_FILENAME
						);
					// Saves only when the flag is true and the filename is not null or empty.
					final boolean save = (fullyQualifiedPlaylistXmlFilename != null &&
										 !"".equals(fullyQualifiedPlaylistXmlFilename) && 
										 intent.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING, 
											false
									   	 )
									);
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast an error.
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander =	new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title
							);
							if (this.expander != null) {
								// Get the arrays.
								String[] filenames = 
									resources.getStringArray(filenamesId);
								String[] titles = 
									resources.getStringArray(titlesId);
								String[] dateCreateds = 
										resources.getStringArray(dateCreatedsId);
								String[] trackTypes = 
										resources.getStringArray(trackTypesId);						

								// Copy the playlist's properties into the expander.
								Playlist.PlaylistExpander playlistExpander = this.expander;
								playlistExpander.description = playlist.description;		
								playlistExpander.created = playlist.created;
								playlistExpander.author = playlist.author;
								playlistExpander.version = playlist.version;
								
								// Expand the tracks and build the expanded playlist.
								expandedPlaylist = playlistExpander.expand(
									filenames, 
									titles, 
									dateCreateds,							
									trackTypes
								).build();
							}
						}
					}
					
					// A cancel during expansion wins over a built result, and the static playlist
					// stays unchanged.
					if (cancelled || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// Broadcast an error.
						this.broadcastError(null, playlistId);
					} else				
					if (expandedPlaylist != null) {
						// The EXPANDED broadcast goes out before any save, so SAVED or
						// ERROR_SAVING follows it.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast an intent indicating that the playlist
							// was expanded.
							Intent whatHappenedIntent = new Intent();
							// Set the action.
							whatHappenedIntent.setAction(
								ACTION_BROADCAST_PLAYLIST_EXPANDED
							);
							// Set the category.
							whatHappenedIntent.addCategory(
								Intent.CATEGORY_DEFAULT
							);
							// Add the parameters.
							Audio340052_PlaylistManager.loadedPlaylist = 
								expandedPlaylist;							
							whatHappenedIntent.putExtra(
									EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id
							);
							// Broadcast the intent.
							sendBroadcast(whatHappenedIntent);							
						}
						if (save) {
							// Save the newly expanded playlist.
							this.savePlaylist(expandedPlaylist, fullyQualifiedPlaylistXmlFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						// Broadcast an error.
						this.broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					// Broadcast an error.
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static playlist. If none is loaded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Save the specified playlist from the specified filename.
				savePlaylist(
					loadedPlaylist,
					intent.getStringExtra(
						EXTRA_FULLY_QUALIFIED_FILENAME					
					)
				);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while LOAD or
	 * EXPAND is still running on the worker thread. The CANCEL intent itself then does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// See if we should cancel the task.
		if (intent != null && 
			ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			// Stop the loading or expanding process.
			if (this.loader != null) {
				this.loader.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;				
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stop the service.
			this.stopSelf();			
		}
		
		// Call the superclass method.
		return super.onStartCommand(intent, flags, startId);
	}	
	
}
