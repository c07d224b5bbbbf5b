package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistExpander;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Sends a broadcast when playlist is loaded, expanded, or saved.
 */
public class Audio340056_PlaylistManager extends IntentService
{
	// Intent broadcast actions
	protected static final String ACTION_BASE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.action.";
	/**
	 * Request actions this service accepts. ACTION_CANCEL is acted on in onStartCommand, before
	 * the intent reaches the worker queue.
	 */
	final public static String ACTION_LOAD = ACTION_BASE + "LOAD";
	final public static String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	final public static String ACTION_SAVE = ACTION_BASE + "SAVE";
	final public static String ACTION_CANCEL = ACTION_BASE + "CANCEL";
	
	
	// Activity broadcasts
	protected static final String BROADCAST_ACTION_BASE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.broadcast.";
	/**
	 * Result broadcasts sent back to listeners; every one carries CATEGORY_DEFAULT.
	 */
	public static final String PLAYLIST_LOADED_ACTION = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR_ACTION = BROADCAST_ACTION_BASE + "ERROR";
	
	
	// Extras
	private static final String EXTRA_ACTION_BASE = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_ACTION_BASE + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_ACTION_BASE + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_ACTION_BASE + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_ACTION_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_ACTION_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ACTION_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ACTION_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ACTION_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ACTION_BASE + "MAX_AGE_MILLISECS";
	
	/**
	 * Mirrored into shared preferences by setStatus, so other components can read it through
	 * readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so once set it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private static final String PREFS_PLAYLIST_MANAGER = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	// Current playlist: application singleton
	private static Playlist currentPlaylist;
	
	// Miliseconds in 1 day 60s * 60m * 24h * 1000ms = 86400000ms
	private static final long MILISECS_IN_1_DAY = 86400000;
	
	public Audio340056_PlaylistManager()
	{
		super("Audio340056_PlaylistManager");
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	/**
	 * Cancels a running load or expand when the service goes away. A save in progress is left to
	 * finish.
	 */
	@Override
	public void onDestroy() 
	{
		// If playlist being saved to the device flash drive, don't cancel
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning()))
		{   // Cancel the loader (set the state to CANCELLED)
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work that onHandleIntent is still doing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{   // If a manager cancel request put in the queue, cancel
			cancelled = true;
			if (loader != null)
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handles load, expand, save and cancel requests. Loading reads a
	 * saved playlist from a file if it is not older than the given maximum
	 * age. Expanding builds the tracks of the current playlist from
	 * string-array resources and may save the result to a file afterwards.
	 * Saving writes the current playlist to a file.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Update status
			setStatus(PlaylistStatus.LOADING);
			
			// Get arguments
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (86400000 ms). A value of zero or less turns off the age check
			// in loadPlaylist.
			long maxAgeInMilliSecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, MILISECS_IN_1_DAY);
			
			// A null filename gives an error broadcast with no filename extra.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist result = loadPlaylist(filename, maxAgeInMilliSecs);
			// Checked after the read, because a cancel can arrive while loadPlaylist is blocked in
			// the read.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
			{   // Cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Did we succeed in loading the playlist?
			if (result == null)
			{   // If no, broadcast fail
				// The status extra is whatever loadPlaylist left, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);			
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(notLoadedIntent);
				return;
			}
			
			// If yes, save a reference
			if (result != null)
			{   // Broadcast success
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);				
				// Set the playlist singleton
				currentPlaylist = result;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(loadedIntent);							
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Update status
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get the current playlist
			Playlist toBeExpanded = currentPlaylist;
			
			if (toBeExpanded == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept here so that cancel and failure broadcasts can still name the playlist.
			String playlistId = toBeExpanded.id;
			
			// Callers must supply all four array ids. The default 0 is not a valid resource id for
			// getStringArray.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save happens only if the extra is true and the filename is neither null nor
			// empty.
			boolean saveAfterExpanding = 
					(filename == null || "".equals(filename)) ? false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false);
			
			Playlist expandedPlaylist = null;
			
			if (cancelled)
			{   // Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toBeExpanded.id);
				return;
			}
			else if (toBeExpanded != null)
			{
				Resources res = getResources();
				if (res != null)
				{   // Expand the playlist
					expander = new PlaylistExpander(toBeExpanded.id,
							toBeExpanded.title);
					if (expander != null)
					{   // Expand the playlist so tracks can be accessed
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(
								descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Carries the playlist-level metadata over so the expanded playlist keeps
						// it.
						expander.author = 
								toBeExpanded.author;
						expander.info = 
								toBeExpanded.info;
						expander.description = 
								toBeExpanded.description;
						expander.image = 
								toBeExpanded.image;				
						expandedPlaylist = expander.expand(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			if ((expander != null && expander.isCancelled()) ||
					(cancelled && expandedPlaylist != null))
			{
				// Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null)
			{   // Expanding succeeded
				setStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null)
				{ 
					Intent expandedIntent = new Intent();
					//Broadcast expanded
					expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);				
					// Set the playlist singleton
					currentPlaylist = expandedPlaylist;
					// Add playlist ID to broadcast intent
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					sendBroadcast(expandedIntent);							
				}
				// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
				{
					// Save the playlist to the device flash drive
					savePlaylist(expandedPlaylist, filename);
				}
				
			}
			else
			{   // Expanding failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Update status
			setStatus(PlaylistStatus.SAVING);
			
			// Save the playlist to the device flash drive
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns null if unable to load playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
	{	
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so the time spent reading does not add to the playlist's
				// age.
				long now = System.currentTimeMillis();
				
				// Now try to load it
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{   // Cancelled or interrupted during read file
					if (!loader.isCancelled())
					{   // A failed read is a load error
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Example: a file saved two days ago under the default limit gives 172800000 >
				// 86400000, so it is STALE. A negative age, from a saved time after now, is also
				// STALE.
				long playlistAge = now - loader.timestamp;
				if (maxAgeInMilliSecs > 0L && 
						(playlistAge < 0L || playlistAge > maxAgeInMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = loader.readPlaylist(this);	
				
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e)
			{   // No saved playlist file
				// Not an error broadcast. The caller sends PLAYLIST_NOT_LOADED with status
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Returns the last status written by setStatus, or UNKNOWN if none has been stored. The value
	 * persists across service instances.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(
						PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			// The stored string must match a PlaylistStatus constant name, otherwise valueOf
			// throws. Renaming a constant makes previously stored values unreadable.
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{   
		currentPlaylist = playlist;
	}
	
	/**	
	 * 
	 * @return true if the service is currently expanding a playlist
	 */
	// The contextWrapper argument must not be null.
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**	
	 * 
	 * @return true if the service is currently loading or expanding a
	 * 		playlist
	 */
	// The contextWrapper argument must not be null.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**	
	 * 
	 * @return true if the service is currently saving or expanding a
	 * 		playlist
	 */
	// The contextWrapper argument must not be null.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
				
		// Write the playlist to a file
		setStatus(PlaylistStatus.SAVING);
		if (playlist != null)
		{
			// Kept in the loader field while status is SAVING, which onDestroy checks so it does
			// not cancel the write.
			loader = new PlaylistLoader(playlist);
		}
		if (loader != null)
		{
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(PLAYLIST_SAVED_ACTION);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);		
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistSavedIntent);
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * The status field is set before the preference is written, so broadcasts sent afterwards
	 * report the new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status  = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, 
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edPrefs = prefs.edit();
			if (edPrefs != null)
			{
				edPrefs.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				edPrefs.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status that was set just before this call.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{   // Add playlist ID to broadcast intent
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
