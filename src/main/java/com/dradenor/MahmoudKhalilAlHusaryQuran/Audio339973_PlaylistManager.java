package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands playlists.  Playlist operations can be long running, so these are performed in a background thread.
 * This class extends IntentService so that this can be done easily.
 * 
 * To use this class, call startService with an Intent object, with either action PLAYLIST_ACTION_LOAD, PLAYLIST_ACTION_SAVE or PLAYLIST_ACTION_EXPAND.
 * For action PLAYLIST_ACTION_LOAD, set the extra PLAYLIST_EXTRA_FILENAME and optionally, PLAYLIST_EXTRA_MAX_AGE_MILLISECS on the intent.  The filename
 * is the complete path to the saved playlist.  If PLAYLIST_EXTRA_MAX_AGE_MILLISECS is greater than zero, and the file is older than this many
 * milliseconds, then it is considered Stale and is not loaded.
 * PLAYLIST_EXTRA_MAX_AGE_MILLISECS defaults to 24 hours.
 * 
 * For action PLAYLIST_ACTION_SAVE, first you must have loaded a playlist by using PLAYLIST_ACTION_LOAD or PLAYLIST_ACTION_EXPAND.
 * This class stores the Playlist object after it is loaded or expanded.
 * You must set PLAYLIST_EXTRA_FILENAME on the Intent.
 * 
 * For action PLAYLIST_ACTION_EXPAND, first you must have loaded a streaming playlist by using PLAYLIST_ACTION_LOAD.  You must set
 * PLAYLIST_EXTRA_FILES_RES_ID, PLAYLIST_EXTRA_TITLES_RES_ID, PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID and PLAYLIST_EXTRA_TRACK_TYPES_RES_ID
 * to the resource IDs of string-array resources.
 * If PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING is true, then this class will automatically save the expanded playlist to PLAYLIST_EXTRA_FILENAME. 
 * 
 * Loading and expanding are cancellable by calling startService on this class with an Intent having action PLAYLIST_ACTION_CANCEL.
 * 
 * Finally, this class will broadcast an Intent with a specific action when an operation completes or fails.  You may register an Intent Filter
 * to receive this.
 * 
 * Use getCurrentPlaylist() to get the current Playlist object stored in memory.  This is only set after a successful load or expand operation.
 */
public class Audio339973_PlaylistManager extends IntentService
{
	/**
	 * Extras use this prefix, while actions and broadcasts use TAG_AUDIO_PLAYLISTMANAGER. Senders
	 * and receivers must use these constants rather than rebuilding the strings.
	 */
	protected static final String TAG_PLAYLISTMANAGER = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager";
	protected static final String TAG_AUDIO_PLAYLISTMANAGER = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager";
	protected static final String PREF_NAME_PLAYLISTMANAGER = TAG_AUDIO_PLAYLISTMANAGER; // use the same name, just for convenience
	private static final String PREF_KEY_PLAYLISTMANAGER_STATUS = "STATUS";
	protected static final String PLAYLIST_ACTION_LOAD = TAG_AUDIO_PLAYLISTMANAGER + ".action.LOAD";
	protected static final String PLAYLIST_ACTION_EXPAND = TAG_AUDIO_PLAYLISTMANAGER + ".action.EXPAND";
	protected static final String PLAYLIST_ACTION_SAVE = TAG_AUDIO_PLAYLISTMANAGER + ".action.SAVE";
	protected static final String PLAYLIST_ACTION_CANCEL = TAG_AUDIO_PLAYLISTMANAGER + ".action.CANCEL";
	
	/**
	 * String value, the complete path to the playlist, including the extension.
	 */
	protected static final String PLAYLIST_EXTRA_FILENAME = TAG_PLAYLISTMANAGER + ".extra.FILENAME";
	/**
	 * Long value in milliseconds, default is 24 hours.
	 */
	protected static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = TAG_PLAYLISTMANAGER + ".extra.MAX_AGE_MILLISECS";
	/**
	 * Integer resource id of a string-array resource.
	 */
	protected static final String PLAYLIST_EXTRA_FILES_RES_ID = TAG_PLAYLISTMANAGER + ".extra.FILES_RES_ID";
	/**
	 * Integer resource id of a string-array resource.
	 */
	protected static final String PLAYLIST_EXTRA_TITLES_RES_ID = TAG_PLAYLISTMANAGER + ".extra.TITLES_RES_ID";
	/**
	 * Integer resource id of a string-array resource.
	 */
	protected static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = TAG_PLAYLISTMANAGER + ".extra.DESCRIPTIONS_RES_ID";
	protected static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = TAG_PLAYLISTMANAGER + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean value, if true then after expanding the playlist, we save, using the filename given by PLAYLIST_EXTRA_FILENAME.
	 */
	protected static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = TAG_PLAYLISTMANAGER + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter needs only the action to
	 * match.
	 */
	protected static final String PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED = TAG_AUDIO_PLAYLISTMANAGER + ".broadcast.PLAYLIST_NOT_LOADED"; 
	protected static final String PLAYLIST_BROADCAST_PLAYLIST_LOADED = TAG_AUDIO_PLAYLISTMANAGER + ".broadcast.PLAYLIST_LOADED"; 
	protected static final String PLAYLIST_BROADCAST_PLAYLIST_EXPANDED = TAG_AUDIO_PLAYLISTMANAGER + ".broadcast.PLAYLIST_EXPANDED"; 
	protected static final String PLAYLIST_BROADCAST_PLAYLIST_SAVED = TAG_AUDIO_PLAYLISTMANAGER + ".broadcast.PLAYLIST_SAVED";
	protected static final String PLAYLIST_BROADCAST_PLAYLIST_ERROR = TAG_AUDIO_PLAYLISTMANAGER + ".broadcast.ERROR"; 

	protected static final String PLAYLIST_EXTRA_STATUS = TAG_PLAYLISTMANAGER + ".extra.STATUS";
	protected static final String PLAYLIST_EXTRA_PLAYLIST_ID = TAG_PLAYLISTMANAGER + ".extra.PLAYLIST_ID";

	// We store the Playlist object here after loading or expanding.
	private static Playlist currentPlaylist = null;

	/**
	 * These volatile fields are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Reads the status last saved by setStatus, so callers can check progress without binding to
	 * the service. Returns UNKNOWN if no status has been saved yet.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper activity)
	{
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME_PLAYLISTMANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_PLAYLISTMANAGER_STATUS))
		{
			readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_PLAYLISTMANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return readStatus;
	}
	
	/**
	 * Returns true if this class is currently loading a Streaming playlist, and expanding it.
	 * @param activity An activity whose getSharedPreferences method will be called
	 */
	static boolean isExpanding(ContextWrapper activity)
	{
		return (readStoredStatus(activity) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if this class is currently loading a Playlist from persistent storage, or
	 * loading a Streaming playlist, and expanding it.
	 * @param activity An activity whose getSharedPreferences method will be called
	 */
	static boolean isLoading(ContextWrapper activity)
	{
		PlaylistStatus storedStatus = readStoredStatus(activity);
		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true if this class is currently saving the expanded Playlist to persistent storage, or
	 * loading a Streaming playlist, and expanding it.
	 * @param activity An activity whose getSharedPreferences method will be called
	 */
	static boolean isSaving(ContextWrapper activity)
	{
		PlaylistStatus storedStatus = readStoredStatus(activity);
		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The playlist is static, so it outlives each service instance. A later SAVE or EXPAND still
	 * finds what an earlier LOAD or EXPAND left. It is null until one succeeds.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio339973_PlaylistManager()
	{
		super("Audio339973_PlaylistManager");
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, or the loader was cancelled or
	 * failed. In those cases the reason is left in the stored status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		PlaylistStatus problem = null;
		
        // The loader is stored in a field so that onStartCommand and onDestroy can mark it
        // cancelled from the main thread.
        playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				long nowTimestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!(playlistFile.isCancelled() || playlistFile.hasFailed()))
				{
					// A stored playlist older than maxAgeMillis (or dated in the future) is treated as stale
					long ageMillis = nowTimestamp - playlistFile.timestamp;
					// Example: with maxAgeMillis 86400000 (24 h), a file written 25 h ago gives an
					// age of 90000000, which is STALE. A maxAgeMillis of zero or less turns the
					// age check off.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						playlist = null;
						problem = PlaylistStatus.STALE;
					}
					else
					{
						playlist = playlistFile.readPlaylist(this);
						problem = PlaylistStatus.FRESH;
					}
				}
				
			}
			catch (FileNotFoundException e)
			{
				problem = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				problem = PlaylistStatus.ERROR_LOADING;
			}
			
			// A loader that failed without an exception is reported as ERROR_LOADING. If the loader
			// was cancelled, problem stays null and the caller's LOADING status is kept.
			if (problem == null && playlistFile.hasFailed() && !playlistFile.isCancelled())
				problem = PlaylistStatus.ERROR_LOADING;
			if (problem != null)
				setStatus(problem);
		}
		
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and is reported as
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean success = false;
		PlaylistStatus problem = PlaylistStatus.ERROR_SAVING;
		
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		if (success)
		{
			setStatus(PlaylistStatus.SAVED);
			Intent extras = new Intent();
			extras.setAction(PLAYLIST_BROADCAST_PLAYLIST_SAVED);
			extras.addCategory(Intent.CATEGORY_DEFAULT);
			extras.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
			sendBroadcast(extras);
		}
		else
		{
			setStatus(problem);
			broadcastError(filename, null);
		}
	}

	/**
	 * The in-memory copy feeds broadcastError. The stored copy uses commit(), which writes before
	 * returning, so readStoredStatus sees the new value immediately.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME_PLAYLISTMANAGER, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_KEY_PLAYLISTMANAGER_STATUS, playlistStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status name in the broadcast is whatever setStatus stored last, so callers set the
	 * status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent extras = new Intent();
		extras.setAction(PLAYLIST_BROADCAST_PLAYLIST_ERROR);
		extras.addCategory(Intent.CATEGORY_DEFAULT);
		extras.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			extras.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
		}
		
		if (playlistId  != null)
		{
			extras.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(extras);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy() 
	{
		// Cancel any unfinished load so that the loader stops.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * This runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (PLAYLIST_ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filenameExtra = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
				final long maxAgeMillisExtra = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filenameExtra != null && !"".equals(filenameExtra))
				{
					final Playlist loadedPlaylist = loadPlaylist(filenameExtra, maxAgeMillisExtra);
					// Cancellation is checked after the load returns, because onStartCommand can
					// set these flags while the load is running.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameExtra, null);						
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							// Only broadcast if we actually loaded something, and set the currentPlaylist.
							Intent extras = new Intent();
							extras.setAction(PLAYLIST_BROADCAST_PLAYLIST_LOADED);
							extras.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							extras.putExtra(PLAYLIST_EXTRA_FILENAME, filenameExtra);
							
							sendBroadcast(extras);
						}
					}
					else
					{
						Intent extras = new Intent();
						extras.setAction(PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED);
						extras.addCategory(Intent.CATEGORY_DEFAULT);
						extras.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
						extras.putExtra(PLAYLIST_EXTRA_FILENAME, filenameExtra);
						
						sendBroadcast(extras);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameExtra, null);
				}
			} 
			else if (PLAYLIST_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on the playlist left by a previous LOAD. If there is none, the
				// result is ERROR_EXPANDING with no playlist id.
				Playlist streamingPlaylist = currentPlaylist;
				if (streamingPlaylist != null)
				{
					String streamingPlaylistId = streamingPlaylist.id;
					// A missing extra leaves 0, which is not a valid resource id for
					// getStringArray.
					int filesResIdExtra = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
					int titlesResIdExtra = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResIdExtra = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResIdExtra = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameForSave = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
					// A save follows only for a non-empty filename.
					boolean saveAfterExpanding = (filenameForSave != null && !"".equals(filenameForSave) && intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, streamingPlaylist.id);
						return;
					}
					else if (streamingPlaylist != null)
					{
						Resources res = getResources();
						String[] fileArray = null, descriptionArray = null, titleArray = null, trackTypeArray = null;
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(streamingPlaylist.id, streamingPlaylist.title);
							if (playlistExpander != null)
							{
								fileArray = res.getStringArray(filesResIdExtra);
								titleArray = res.getStringArray(titlesResIdExtra);
								descriptionArray = res.getStringArray(descriptionsResIdExtra);
								trackTypeArray = res.getStringArray(trackTypesResIdExtra);
								// Metadata is copied from the streaming playlist so the expanded
								// playlist keeps it.
								playlistExpander.description = streamingPlaylist.description;
								playlistExpander.author = streamingPlaylist.author;
								playlistExpander.version = streamingPlaylist.version;
								playlistExpander.language = streamingPlaylist.language;
								expandedPlaylist = playlistExpander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
							}
						}
					}
					
					// The expander can be cancelled from the main thread during expand(), so its
					// state is checked again afterwards.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, streamingPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent extras = new Intent();
							extras.setAction(PLAYLIST_BROADCAST_PLAYLIST_EXPANDED);
							extras.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							extras.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(extras);
						}
						// Only save if the playlist expanded correctly
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filenameForSave);						
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, streamingPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (PLAYLIST_ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_EXTRA_FILENAME));
			} 
			else if (PLAYLIST_ACTION_CANCEL.equals(action))
			{
				// no-op, this is checked for in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread when the intent arrives, before it is queued. That lets a
	 * cancel reach work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Cancel is handled here rather than in onHandleIntent, so that it takes effect while another intent is being handled.
		if (intent != null && PLAYLIST_ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which cancels the loader and expander as well. Intents
			// still queued are not handled.
			stopSelf();
		}
		// The cancel intent is still passed on, and it is ignored when it is handled.
		return super.onStartCommand(intent, flags, startId);
	}

}
