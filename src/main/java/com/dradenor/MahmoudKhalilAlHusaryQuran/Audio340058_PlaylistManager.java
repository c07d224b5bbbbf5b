/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome by broadcast. Load reads a stored playlist by filename, treats it as stale when its
 * timestamp is outside a maximum age, and on success puts it in a static current playlist. Expand
 * rebuilds that current playlist from four string-array resources and can save it afterwards,
 * while save writes the current playlist to a file. Each step records a status in a field and
 * mirrors it to shared preferences, so the static helpers can query it from any context. A cancel
 * request is caught in onStartCommand, which sets a flag and cancels the active loader or
 * expander.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340058_PlaylistManager extends IntentService {

	/**
	 * Intent actions that callers start this service with; ACTION_CANCEL also reaches
	 * onHandleIntent but has its effect in onStartCommand.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.action.LOAD";	
	public static final String ACTION_EXPAND_PLAYLIST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions; every broadcast sent here adds CATEGORY_DEFAULT, and only NOT_LOADED and
	 * ERROR carry EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long; when absent the load uses 86400000 ms (one day), and zero or a negative
	 * value turns the staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Status is stored under PREF_STATUS as the enum constant's name, so getStatus can turn it
	 * back with valueOf.
	 */
	private static final String PREFS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Shared by every instance and by package callers through the accessors; written on load
	 * success, expand success and setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;			
	
	/**
	 * A worker thread that processes the intents sent to the onHandleIntent() method.
	 * If an instance is already running, subsequent intents are queued and processed in turn.
	 */
	public Audio340058_PlaylistManager() {
		super("Audio340058_PlaylistManager");
	}
		
	@Override
	public void onCreate() {

		super.onCreate();		
		
	}
	
	@Override
	public void onDestroy() {

		// The loader is left alone while SAVING because savePlaylist reuses this field for the
		// save, and cancelling it would abort the write.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)) {
			if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}			
		}
		
		if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}		
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();	
		
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			
			this.setStatus(PlaylistStatus.LOADING);					
			
			// Get parameters from the intent
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a playlist older than one day counts as stale.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
				86400000L);
			
			// A null filename leaves EXTRA_FILENAME out of the error broadcast.
			if ((filename == null) || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			boolean allOK = true;	
			
			// Load the playlist from storage
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);	
			
			// Cancellation wins even when a playlist was read: it is discarded, currentPlaylist is
			// unchanged, and the status becomes CANCELLED_LOADING.
			if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled()) 
				|| ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				allOK = false;
			} else if (playlist == null) {
				
				// Loading failed -- broadcast the appropriate intent
				
				Intent broadcast = new Intent();
				// EXTRA_STATUS tells the receiver why nothing was loaded, as set in loadPlaylist,
				// such as STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcast);
				
				allOK = false;
				
			}
			
			// Broadcast the "loaded" intent, and store a reference to the loaded playlist
			
			if (allOK && playlist != null) {
				
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so that a receiver calling getCurrentPlaylist
					// sees the new playlist; the status stays FRESH from loadPlaylist.
					Audio340058_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcast);	
				}
				
			}
			
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {							
			
			this.setStatus(PlaylistStatus.EXPANDING);
			
			Playlist currExpandingPlaylist = null;
			String currExpandingPlaylistID = null;
			Playlist expandedPlaylist = null;
			
			currExpandingPlaylist = Audio340058_PlaylistManager.currentPlaylist;
			
			if (currExpandingPlaylist != null) {
				
				// Get parameters from the intent and the current playlist
				
				currExpandingPlaylistID = currExpandingPlaylist.id;
				
				// Each ID falls back to 0 when its extra is missing, so callers must pass all four
				// array resources.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);		
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A save needs the flag set and a filename other than null or "".
				boolean saveAfterExpanding = ((filename != null) && (!"".equals(filename)) && 
						(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
			
				// A cancel flag set before expansion starts ends the request with no expander
				// created.
				if (this.cancelled) {
					
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currExpandingPlaylist.id);
					return;
					
				} else {
					
					// Expand the playlist
					
					if (currExpandingPlaylist != null) {
						
						Resources curRes = this.getResources();
						
						if (curRes != null) {
							// The new expander starts from the current playlist's id and title,
							// and the next lines copy its other metadata so the expanded playlist
							// keeps them.
							this.playlistExpander = new Playlist.PlaylistExpander(
									currExpandingPlaylist.id, currExpandingPlaylist.title);
							
							if (this.playlistExpander != null) {
														
								String[] files = curRes.getStringArray(filesResID);
								String[] titles = curRes.getStringArray(titlesResID);
								String[] descriptions = curRes.getStringArray(descriptionsResID);
								String[] trackTypes = curRes.getStringArray(trackTypesResID);
								
								this.playlistExpander.description = currExpandingPlaylist.description;
								this.playlistExpander.info = currExpandingPlaylist.info;
								this.playlistExpander.author = currExpandingPlaylist.author;
								this.playlistExpander.image = currExpandingPlaylist.image;
								expandedPlaylist = this.playlistExpander
									.expand(files, titles, descriptions, trackTypes)
									.build();							
		
							}
							
						}
						
					}
					
				}
				
				// A cancel during expand() marks the expander cancelled through onStartCommand, so
				// the result is dropped and currentPlaylist keeps its earlier value.
				if (((this.playlistExpander != null) && 
						this.playlistExpander.isCancelled()) ||
						(this.cancelled && (expandedPlaylist != null))) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currExpandingPlaylistID);
					
				} else {
					
					// Broadcast the "expanded" intent
					
					if (expandedPlaylist == null) {
						
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);						
						this.broadcastError(null, currExpandingPlaylistID);
						
					} else {
						
						this.setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the current playlist before the broadcast so receivers read
							// the expanded version.
							Audio340058_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.sendBroadcast(broadcast);		
						}
							
						// Save the expanded playlist if requested
						
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}							
						
					}
						
				}								
				
			} else {
				
				// With no current playlist there is nothing to expand, and the error broadcast
				// carries neither filename nor playlist id.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				
			}
			
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {			
			
			// A null current playlist or a missing filename makes savePlaylist end in
			// ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);	
			
			this.savePlaylist(Audio340058_PlaylistManager.currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
			
		} else if (ACTION_CANCEL.equals(action)) {			
			// Cancellation is handled in onStartCommand(), not here.
		}
		
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches a worker that
		// is busy with an earlier intent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {			
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}	
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
		
	}	

	/**
	 * Keeps the new loader in the field so that a cancel or onDestroy can reach it while load()
	 * runs. Returns null unless the file is read and fresh, and the status records why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;		
		
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if (this.playlistLoader != null) {
			
			try {
				
				long loadingStartTime = System.currentTimeMillis();
				
				this.playlistLoader.load(this, filename);
				
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					
					// Age is measured from when loading began. For example, with the default
					// maximum of 86400000 and a timestamp 90000000 ms before the start, the age
					// exceeds the maximum, so the status is STALE and null is returned. A negative
					// age (timestamp in the future) is also stale.
					long playlistAge = loadingStartTime - this.playlistLoader.timestamp;
										
					if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
						
						this.setStatus(PlaylistStatus.STALE);
						
					} else {
											
						playlist = this.playlistLoader.readPlaylist(this);						
						this.setStatus(PlaylistStatus.FRESH);
					
					}					
					
				} else if (!this.playlistLoader.isCancelled()) {
					// Failed without an exception
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException ex) {
				// Caught before IOException, of which it is a subclass, so a missing file is
				// reported as NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}					
		
		return playlist;
		
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename, otherwise it goes straight to
	 * ERROR_SAVING. The loader built around the playlist replaces the field, and because the
	 * status is SAVING, onDestroy leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {	
		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			
			this.setStatus(PlaylistStatus.SAVING);
	    	
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (this.playlistLoader == null) {
				return;
			}
			
			// Save the playlist to storage
			
			try {
				
				this.playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcast);	
				
				return;
				
			} catch (IOException e) {
				
				// Falls through to the error status and broadcast below.
				e.printStackTrace();	
				
			}
			
		}		
		
		// If we get here, something went wrong
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);		
		
	}
	
	/**
	 * Sets the in-memory field, which the broadcasts read, and the persisted copy, which the
	 * static helpers read.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		// commit() writes synchronously, so a later getStatus sees
		// the new value.
		SharedPreferences settings = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null) {
			
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {					
				editor.putString(PREF_STATUS, status.name());	
				editor.commit();
			}
			
		}
		
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise the last status that any
	 * instance wrote.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);	
		
		if (settings != null) {
			
			if (settings.contains(PREF_STATUS)) {
				
				status = PlaylistStatus.valueOf(settings.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
			
		}
		
		return status;
		
	}	
	
	/**
	 * Reports the status field as it stands, so callers set the status first. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		this.sendBroadcast(broadcast);
		
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		boolean loading = false;
		
		PlaylistStatus status = getStatus(context);
		
		loading = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
		
		return loading;
		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return (getStatus(context) == PlaylistStatus.EXPANDING);
		
	} 
	
	/**
	 * True during every expand, whether or not a save follows it.
	 */
	static boolean isSaving(ContextWrapper context) {
		
		boolean saving = false;	
		
		PlaylistStatus status = getStatus(context);
		
		saving = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
			
		return saving;
		
	}

}
