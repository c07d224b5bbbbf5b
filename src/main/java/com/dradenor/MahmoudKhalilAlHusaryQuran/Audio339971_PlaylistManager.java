/*
 * Runs playlist load, expand and save jobs as a background service, one queued intent at a time,
 * chosen by the LOAD, EXPAND, SAVE and CANCEL actions. Each job records its progress through
 * setStatus, which keeps a field and a SharedPreferences entry in step, so the static query
 * helpers can report state from any context. Results leave the service only as broadcasts. A
 * static playlist links the jobs: LOAD or setCurrentPlaylist fills it, and EXPAND and SAVE then
 * work from it. CANCEL is caught in onStartCommand, on the main thread, so it can mark a running
 * loader or expander as cancelled while the worker is still busy.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339971_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service. LOAD and EXPAND replace it only on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the stored status. broadcastError and the PLAYLIST_NOT_LOADED extra
	 * read it, so it must be set before those broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio339971_PlaylistManager()
	{
		super("Audio339971_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is young
	 * enough; a maxAgeMillis of zero or less turns off the age check. Example: now 1,000,000 and
	 * timestamp 900,000 give an age of 100,000 ms, which is FRESH under the 86,400,000 default but
	 * STALE under 50,000. A timestamp after now gives a negative age, which counts as STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			PlaylistStatus statusOnError = PlaylistStatus.UNKNOWN;
			try
			{
				// Taken before load, so time spent loading does not add to the file's age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					long fileAge = now - this.loader.timestamp;
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
					{
						playlist = this.loader.readPlaylist(this);
						statusOnError = PlaylistStatus.FRESH;
					}
					else
					{
						playlist = null;
						statusOnError = PlaylistStatus.STALE;
					}
				}
				else if (this.loader.hasFailed())
				{
					statusOnError = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e)
			{
				playlist = null;
				statusOnError = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				playlist = null;
				statusOnError = PlaylistStatus.ERROR_LOADING;
			}
			// UNKNOWN here means open was cancelled, so the stored status stays LOADING.
			if (statusOnError != PlaylistStatus.UNKNOWN)
			{
				setStatus(statusOnError);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads whatever setStatus last committed, so callers can check progress without the service
	 * running. The stored string has to be a PlaylistStatus constant name for valueOf to accept
	 * it.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy in both combined checks, because an expand may go on to save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * On success it stores SAVED, broadcasts PLAYLIST_SAVED with the file name and returns. A null
	 * playlist, an empty name or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			// SAVING must be in place before the write starts, because onDestroy leaves the loader
			// alone while the status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStoredStatus sees the new value as soon as
				// this returns, before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the current field, which is why every caller sets the error
	 * status first. The file name and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null)
		{
			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Any running or pending load is marked cancelled,
		// and any running or pending expansion is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before the file name is checked, so isLoadingOrExpanding turns
				// true at once.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// 86,400,000 ms is 24 hours.
				final long maxAgeMillis = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Check if cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// After a successful load the stored status stays FRESH, as loadPlaylist set it.
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status is whatever loadPlaylist stored: NOT_FOUND, STALE or ERROR_LOADING.
					// It is FRESH if read returned null.
					broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistID = origPlaylist.id;
				Playlist playlist = null;
				// All four extras must be valid string-array resource IDs for getStringArray, and
				// the default of 0 is not one.
				final int trackFilesResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
				final int trackTitlesResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int trackDescriptionsResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// A save follows only for a non-empty file name.
				final boolean autoSaveToFile = (fileName != null && !"".equals(fileName) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				// The shown code never clears cancelled, so once a CANCEL arrives, every later
				// LOAD or EXPAND in the same instance ends as cancelled.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				}
				else if (origPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expanded playlist keeps the id, title and metadata of the original,
						// while its tracks come from the four resource arrays.
						expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
						if (expander != null)
						{
							final String[] files = resources.getStringArray(trackFilesResID);
							final String[] titles = resources.getStringArray(trackTitlesResID);
							final String[] descriptions = resources.getStringArray(trackDescriptionsResID);
							final String[] types = resources.getStringArray(trackTypesResID);
							expander.author = origPlaylist.author;
							expander.category = origPlaylist.category;
							expander.description = origPlaylist.description;
							expander.image = origPlaylist.image;
							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// Check if cancelled
				if (cancelled || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (playlist != null)
				{
					// EXPANDED is stored and broadcast before the optional save, so listeners get
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcastIntent);
					}
					if (autoSaveToFile)
					{
						savePlaylist(playlist, fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.action.SAVE".equals(action))
			{
				// If the file name is empty or no current playlist exists, savePlaylist replaces
				// this with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can stop
	 * work that is already running on the worker. super still queues the CANCEL intent, but
	 * onHandleIntent does nothing with it. stopSelf then ends the service, and onDestroy repeats
	 * the cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
