package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread, so queued
 * intents run one at a time. Cancel is handled on the main thread in onStartCommand. Every status
 * change is also persisted so other components can read it through getStoredStatus.
 */
public class Audio340011_PlaylistManager
	extends IntentService
{
	public static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340011.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340011.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340011.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340011.PlaylistManager.action.EXPAND";
	public static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340011.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340011.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340011.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340011.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String FILENAME_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	
	public static final String MAX_AGE_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String FILES_RES_ID_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	private static final String PREFS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340011.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Static so the playlist outlives this service instance. It is replaced only after a
	 * successful load or expand, and ACTION_SAVE and ACTION_EXPAND read it.
	 */
	private static Playlist currentPlaylist; 
	
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Set this to true to halt an in-progress load or expand. */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value given to setStatus. Error and not-loaded broadcasts copy its name
	 * into STATUS_EXTRA, so set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Names the worker thread after this class.
	 */
	public Audio340011_PlaylistManager()
	{
		super(Audio340011_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Accessor function for the currentPlaylist object.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Loads a Playlist from the specified filename.
	 * 
	 * @param filename  The name of the file containing the Playlist settings.
	 * @param maxAgeMilliSecs  The max age of the Playlist, in milliseconds, or zero for no limit.
	 * @return The loaded Playlist, or null if the Playlist could not be loaded or was stale. Errors are
	 * stored in the "status" member of this service. 
	 */
	private Playlist loadPlaylist(String filename,
		long maxAgeMilliSecs)
	{
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null)
		{
			PlaylistStatus errorStatus = null;
			try 
			{
				// The time is taken before the read, so a slow read does not age the file. For
				// example, with a max age of 86400000 ms and a timestamp 90000000 ms old, the
				// status is STALE. A future timestamp (negative age) is also stale, and a max age
				// of zero or less skips the check.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On a cancelled read the status is left unchanged, on a failed one it becomes
				// ERROR_LOADING, and null is returned.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long ageInMilliSecs = now - playlistFile.timestamp;
					if (maxAgeMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed())
				{
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} 
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND without a stack trace, unlike other IO
				// errors.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} 
			if (errorStatus != null)
				setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Return the stored status of the most recent playlist manager operation.
	 * @param context  The current context.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		// A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored
		// string is not a PlaylistStatus name.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
			storedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		return storedStatus;
	}

	/**
	 * Accessor function for the currentPlaylist object.
	 * @param playlist  The current playlist to be set.
	 */
	static void setCurrentPlaylist(
		Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the specified Playlist to the specified filename.
	 * 
	 * @param playlistInfo  The Playlist to be saved.
	 * @param filename  The name of the file to receive the Playlist settings.
	 */
	private void savePlaylist(
			Playlist playlistInfo,
			String filename)
	{
		// A null playlist, a null or empty filename, or a write IOException all end in
		// ERROR_SAVING plus an error broadcast. Only a successful write returns early with SAVED.
		if (playlistInfo != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlistInfo);
			if (playlistFile == null)
			{
				return;
			}
			try 
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Notify any clients that are listening for a broadcast Intent.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		        sendBroadcast(broadcastIntent); // Broadcasts the Intent to the system.
				return;
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here, and then the broadcast carries no FILENAME_EXTRA.
		broadcastError(filename, null);
	}
	
	/**
	 * Set the current status in memory and presistently.
	 * @param newStatus  The status to be set.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// Store the status in persistent memory.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null)
		    {
				editor.putString(STATUS_PREF, newStatus.name());
		    	editor.commit();
		    }
		}
	}
	
	/**
	 * Broadcast an error.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Notify any clients that are listening for a broadcast Intent.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
        sendBroadcast(broadcastIntent); // Broadcasts the Intent to the system.
	}
	
	
	/**
	 * Test if a worker thread is currently in an expanding operation.
	 * @param context  The current context.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// These checks read the persisted status, not the in-memory field, so any component with a
		// context can call them. EXPANDING counts as loading and as saving.
		PlaylistStatus storedStatus = getStoredStatus(context);
		return (storedStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Test if a worker thread is currently in a loading operation.
	 * @param context  The current context.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus storedStatus = getStoredStatus(context);
		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Test if a worker thread is currently in a save operation.
	 * @param context  The current context.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus storedStatus = getStoredStatus(context);
		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
	}

	/** {@inheritDoc} **/
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/** {@inheritDoc} **/
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// An unfinished load is cancelled by setting its state directly. A save in progress is
		// left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.isPending() || playlistFile.isRunning()))
		{
			// Cancel incomplete load.
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			// Cancel incomplete expand.
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/** {@inheritDoc} **/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Defaults to one day.
				long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
				// A missing or empty filename fails before any load is attempted.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancelled load never
					// replaces currentPlaylist even if a playlist was read.
					if (cancelled || 
						(playlistFile != null && playlistFile.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers can read
							// it through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					        sendBroadcast(broadcastIntent); // Broadcasts the Intent to the system.
						}
					}
					else
					{
						// Stale, not-found and failed loads end here. STATUS_EXTRA tells receivers
						// which case it was.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
				        sendBroadcast(broadcastIntent); // Broadcasts the Intent to the system.
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Only one instance of this worker thread can run at a time.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String oldPlaylistId = oldPlaylist.id; 
					// The four ids must name string-array resources. getStringArray throws
					// Resources.NotFoundException for an id that is not one.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					boolean isSaveAfterExpanding = false;
					// Saves only when SAVE_AFTER_EXPANDING_EXTRA is true and the filename is neither
					// null nor empty.
					if (filename == null || "".equals(filename) || 
						!intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false))
					{
						isSaveAfterExpanding = false;
					}
					else
					{
						isSaveAfterExpanding = true;
					}
					Resources res = null;
					String[] fileNames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					Playlist expandedPlaylist = null;
					// Catches a cancel that arrived before the expander was created.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if ((res = getResources()) == null)
					{
						expandedPlaylist = null;
					}
					else if ((playlistExpander = 
						new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title)) == null)
					{
						expandedPlaylist = null;
					}
					else
					{
						fileNames = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						// The expanded playlist keeps the old creator, info, location and image.
						// Id and title go through the constructor.
						playlistExpander.author = oldPlaylist.author;
						playlistExpander.info = oldPlaylist.info;
						playlistExpander.location = oldPlaylist.location;
						playlistExpander.image = oldPlaylist.image;
						expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
					// Expander cancellation, or a cancel that came before the expander existed,
					// takes priority over any result.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the save below, so the save writes the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
					        sendBroadcast(broadcastIntent); // Broadcasts the Intent to the system.
						}
						if (isSaveAfterExpanding)
						{
							// Save file if requested.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever currentPlaylist holds. A null playlist yields ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread even while onHandleIntent is busy, so the flags set
			// here reach a running load or expand.
			if (ACTION_CANCEL.equals(action))
			{
				// Must cancel earlier in this method than in onHandleIntent(). 
				cancelled = true;
				// Ask any pending load or expand to terminate.
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
				if (playlistExpander != null)
					playlistExpander.cancel();	
				// Stopping leads to onDestroy, which also cancels any loader or expander still
				// running.
				stopSelf();
			}
		}
		// Calling super queues every intent for onHandleIntent, including CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
