package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.<br/><br/>
 *
 * It provides 4 actions:
 * <ul>
 * <li>{@link #ACTION_SAVE}</li>
 * <li>{@link #ACTION_LOAD}</li>
 * <li>{@link #ACTION_EXPAND}</li>
 * <li>{@link #ACTION_CANCEL}</li>
 * </ul>
 */
public class Audio340093_PlaylistManager extends IntentService {
	
	// actions
	
	/**
	 * Starts this service to save a playlist in a given file. If the service is already performing a save task next one will be queued.
	 * <ul>
	 * <li>pass "{@link #EXTRA_FILENAME}" extra to define the file name to save the playlist to.</li>
	 * </ul>
	 * 
	 * @category Playlist save
	 * @see #ACTION_LOAD
	 * @see #ACTION_EXPAND
	 * @see #ACTION_CANCEL
	 */
	public static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340093.PlaylistManager.action.SAVE";

	/**
	 * Starts this service to load a playlist in background. If the service is already performing a load task next one will be queued.
	 * <ul>
	 * <li>pass "{@link #EXTRA_FILENAME}" extra to define the file containing the playlist</li>
	 * <li>pass optional "{@link #EXTRA_MAX_AGE_MILLISECS}" extra to define the maximum age for the playlist in milliseconds. Default is 24h.</li>
	 * </ul>
	 * 
	 * @category Playlist load
	 * @see #ACTION_SAVE
	 * @see #ACTION_EXPAND
	 * @see #ACTION_CANCEL
	 */
	public static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340093.PlaylistManager.action.LOAD";

	/**
	 * Starts this service to expand a playlist in background. If the service is already performing a fill task next one will be queued.
	 * <ul>
	 * <li>pass "{@link #EXTRA_FILES_RES_ID}" extra to provide the resource array ID containing the list of tracks to use/fill.
	 * <li>pass "{@link #EXTRA_TITLES_RES_ID}" extra to provide the resource array ID containing the list of titles to use/fill.
	 * <li>pass "{@link #EXTRA_DESCRIPTIONS_RES_ID}" extra to provide the resource array ID containing the description for every track in <b>{@link #EXTRA_FILES_RES_ID}</b>.
	 * <li>pass "{@link #EXTRA_TRACK_TYPES_RES_ID}" extra to provide the resource array ID indicating the type of track for every item in <b>{@link #EXTRA_FILES_RES_ID}</b>.
	 * <li>pass "<b>{@link #EXTRA_FILENAME}</b>" extra to provide the name of the internal file name used to cache the playlist (optional).
	 * <li>pass "<b>{@link #EXTRA_SAVE_AFTER_EXPANDING}</b>" extra to indicate (true/false) whether the playlist expanded should be saved to internal storage (default is false).
	 * </ul>
	 * 
	 * @category Playlist expand
	 * @see #ACTION_LOAD
	 * @see #ACTION_SAVE
	 * @see #ACTION_CANCEL
	 */
	public static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340093.PlaylistManager.action.EXPAND";
	
	/**
	 * Handled in onStartCommand on the main thread, so it takes effect while a queued task is
	 * still running.
	 */
	public static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340093.PlaylistManager.action.CANCEL";
	
	// broadcasts
	public final static String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340093.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340093.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340093.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340093.PlaylistManager.broadcast.ERROR";
	
	// extras
	public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	
	// indicates the current status of the PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because these are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;
	
	/**
	 * The persisted status outlives the process. After the process dies mid-task, it can still
	 * read LOADING, EXPANDING or SAVING.
	 */
	private static final String SETTINGS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340093.PlaylistManager";
	private static final String SETTINGS_KEY_STATUS = "STATUS";

	// the playlist previously loaded/generated if any
	private static Playlist currentPlaylist;
	
	/**
	 * Retrieves the playlist previously loaded/generated if any
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every instance in this process and is not persisted; it is
		// null after a process restart until a LOAD or EXPAND succeeds.
		return currentPlaylist;
	}
	
	/**
	 * Loads a playlist from a given file path
	 * 
	 * @param filename
	 * 		The filename of playlist file to load
	 * 
	 * @param maxAgeInMillisecs
	 * 		The maximum age (in milliseconds) a cached playlist can be 	
	 * 
	 * @return
	 * 		A playlist object containing all tracks loaded or null if unable to load the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null; 
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore == null)
			return null;
		
		try {
			// Taken before load() so the time spent reading the file does not count towards the
			// playlist's age.
			long now = System.currentTimeMillis();
			
			playlistStore.load(this, filename);
			
			// check if file is loaded			
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				// a failed load is an error, a cancelled one is reported by the caller
				if (!playlistStore.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			
			// A negative age means the stored timestamp is later than now; the check below treats
			// that as stale.
			long age = now - playlistStore.timestamp; // age in milliseconds
			
			// age = -1, maxAgeInMillisecs = 24h -> result is stale
			// age = 15h, maxAgeInMillisecs = 24h -> result is ok
			// age = 215h, maxAgeInMillisecs = 24h -> result is stale
			// maxAgeInMillisecs <= 0 -> age is ignored
			if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {					
				// create playlist
				playlist = playlistStore.readPlaylist(this);
				
				// indicate we have a fresh playlist ready
				setStatus(PlaylistStatus.FRESH);
			} else
				// indicate cache is stale
				setStatus(PlaylistStatus.STALE);
		}
		catch(FileNotFoundException e) {
			// indicate file was not found
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			
			// indicate unable to load file
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Null when the playlist is stale, missing or unreadable; the status tells which. If the
		// loader was cancelled, null is returned and the status stays LOADING.
		return playlist;
	}
		
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus prevState = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(SETTINGS_KEY_STATUS)) 
			prevState = PlaylistStatus.valueOf(settings.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return prevState;
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a file
	 * 
	 * @param playlist
	 * 		The playlist to save
	 * @param filename
	 * 		The file name used to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
				
			playlistStore = new Playlist.PlaylistLoader(playlist);	
			
			if (playlistStore == null)
				return;
			
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast file was saved
				final Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				
				// Returns early so the error handling below runs only on a failed or skipped save.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// if we get here we got an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// broadcast error 	    
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the status of the PlaylistManager. Persists the <b>status</b> field and its value to a preferences file
	 * 
	 * @param status
	 * 		The new status of the PlaylistManager
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// save value to settings
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SETTINGS_KEY_STATUS, status.name());
				// commit writes synchronously, so the static is* checks called from other
				// components see the new status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the status field as it is at the time of the call, so callers set the error
    	// status first.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) 
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	sendBroadcast(broadcastIntent); 	    
	}
	
	
	/** 
	 * Indicates whether or not the playlist manager is currently expanding a playlist.
	 * 
	 * @return
	 * 		Whether or not the playlist manager is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/** 
	 * Indicates whether or not the playlist manager is currently loading or generating a playlist.
	 * 
	 * @return
	 * 		Whether or not the playlist manager is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/** 
	 * Indicates whether or not the playlist manager is currently saving a playlist.
	 * 
	 * @return
	 * 		Whether or not the playlist manager is either expanding or saving
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The name is given to IntentService's worker thread, which handles one intent at a time in
	 * arrival order.
	 */
	public Audio340093_PlaylistManager() {
		super("Audio340093_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	@Override
	public void onDestroy() {	
		// cancel loaders, unless a save is in progress
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			// The state is set directly. A save in progress is left running; only loading or
			// pending loader work is marked cancelled.
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// cancel expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent == null) 
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// indicate we are loading the playlist
			setStatus(PlaylistStatus.LOADING);
			
			// read extras
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default 86400000 ms is 24 h (24 × 60 × 60 × 1000). A value of zero or less turns
			// off the age check.
			final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if (filename == null || "".equals(filename)) {
				// indicate error loading, missing filename
				setStatus(PlaylistStatus.ERROR_LOADING);				
				
				broadcastError(filename, null);
				
				return;
			}
			
			// load
			Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);			
						
			// A cancel can arrive from the main thread while loading, so it is checked only after
			// loadPlaylist returns.
			if (cancelRequested || 
				(playlistStore != null && playlistStore.isCancelled()) || 
				(expander != null && expander.isCancelled())) 
			{
										
				// indicate cancel by user
				setStatus(PlaylistStatus.CANCELLED_LOADING);				
				
				broadcastError(filename, null);
				
				return;
			}	
			
			if (playlist != null) {

		    	// assume we have a playlist to return
		    	if (playlist != null) {
		    		final Intent broadcastIntent = new Intent();
			    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Set before the broadcast so receivers can read it through
			    	// getCurrentPlaylist. The status remains FRESH, as set by loadPlaylist.
			    	currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    	sendBroadcast(broadcastIntent); 
		    	} 
			}
			else {
				final Intent broadcastIntent = new Intent();
		    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	// The status here is STALE, NOT_FOUND or ERROR_LOADING.
		    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on the playlist from an earlier LOAD or EXPAND. Without one, it fails
			// with ERROR_EXPANDING.
			Playlist oldPlaylist = currentPlaylist;
			Playlist newPlaylist = null;
			
			if (oldPlaylist == null) {
				// nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				
				return;
			}
			
			// Kept so error broadcasts can still name the source playlist.
			final String oldPlaylistId = oldPlaylist.id;
			
			// read extras
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null or empty filename blocks saving.
			boolean saveAfter = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelRequested) {
				// indicate cancel by user
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
				
				broadcastError(null, oldPlaylist.id);
				return;
			}	
			else {
				// get resources
				Resources resources = getResources();
				
				if (resources != null) {
					// create new expander
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
				
					if (expander != null) {
						
						// read resources
						String[] files = resources.getStringArray(filesResId);
				    	String[] titles = resources.getStringArray(titlesResId);
				    	String[] descriptions = resources.getStringArray(descriptionsResId);
				    	String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// set attributes from original playlist
						expander.description = oldPlaylist.description;
						expander.image = oldPlaylist.image;
						expander.author = oldPlaylist.author;
						expander.category = oldPlaylist.category;
						
						// create expanded playlist	    
				    	newPlaylist = expander
				    			.expand(files, titles, descriptions, trackTypes)
				    			.build();
					}
				}
			}
			
			// check if canceled
			if ((expander != null && expander.isCancelled()) || (cancelRequested && newPlaylist != null)) {
				// indicate cancel by user
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
				
				broadcastError(null, oldPlaylistId);
				
				return;
			}
				
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

		    	// assume we have a new playlist to return
		    	if (newPlaylist != null) {
		    		final Intent broadcastIntent = new Intent();
			    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	// Replaces the shared playlist before receivers are told. The broadcast
			    	// carries only the new id.
			    	currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			    	sendBroadcast(broadcastIntent); 
		    	}

		    	// Runs after the EXPANDED broadcast, so receivers later see the status change to
		    	// SAVING and then SAVED or ERROR_SAVING.
		    	if (saveAfter) {
		    		// save playlist to filename, this is a blocking operation
		    		savePlaylist(newPlaylist, filename);	 

		    	}
			}
			else {
				// indicate we have error while expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, oldPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// indicate we are saving
			setStatus(PlaylistStatus.SAVING);
				
			// this is also a blocking operation	
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));	
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
			
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel request
		// takes effect while onHandleIntent is still busy on the worker thread
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// process operation canceled						
			if (ACTION_CANCEL.equals(action)) {
				// Set on the main thread while the worker may still be inside loadPlaylist or
				// expand. The worker checks this flag after loading, and before and after
				// expanding.
				cancelRequested = true;
				
				// cancel loaders
				if (playlistStore != null) {					
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// cancel expander
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service makes IntentService quit its worker looper, so intents
				// still queued behind the current one are dropped. onDestroy then repeats the
				// cancellation of the loader and expander.
				stopSelf();
				
			}
		} 
		
		// The CANCEL intent is still passed on and queued, so onHandleIntent also receives it and
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
