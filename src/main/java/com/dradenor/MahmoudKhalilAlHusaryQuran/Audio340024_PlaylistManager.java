/*
 * Runs playlist jobs on a background worker, reporting each outcome by broadcast and recording
 * each status change in shared preferences. A LOAD request reads a playlist file through
 * PlaylistLoader and rejects it when it is older than a maximum age. An EXPAND request rebuilds
 * the current playlist from four string-array resources through PlaylistExpander and can then save
 * it. A SAVE request writes the current playlist to a file. A successful load or expansion goes
 * into a static field shared by every instance, and a CANCEL request is caught in onStartCommand,
 * ahead of the queue, where it flags the running job.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistExpander;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340024_PlaylistManager extends IntentService
{
	/**
	 * Shared across service instances and callers; it is replaced only by a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written from onStartCommand and read by the worker thread, hence volatile; nothing in this
	 * class clears it, so once set it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader was built last, for loading or for saving, so that onStartCommand and
	 * onDestroy can flag it from another thread.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistExpander expander = null;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the playlist, or null with the reason left in status: STALE, NOT_FOUND or
	 * ERROR_LOADING, or unchanged when the loader was cancelled; success sets FRESH.
	 */
	private Playlist loadPlaylist(String p_filename, long p_maxage)
	{
		Playlist result = null;
		
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the age is measured from the start of this call.
				long timestamp = System.currentTimeMillis();
				loader.load(this, p_filename);
				
				// If the loader was cancelled, this returns null and leaves the status as the
				// caller set it; if it failed, the status is ERROR_LOADING.
				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
			        // p_maxage > 0 - check cutoff date
			        if (p_maxage > 0)
			        {
			            // Example: with p_maxage 86400000 and a file stamped 3600000 ms before the
			            // call, age is 3600000 and the file is read; a stamp later than the clock
			            // gives a negative age and counts as stale.
			            long age = timestamp - loader.timestamp;
			            if ((age < 0) || (age > p_maxage))
			            {    // STALE
		                    setStatus(PlaylistStatus.STALE);    
			                return result;
			            }
			        }
			            					
					result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
                setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * On success broadcasts PLAYLIST_SAVED with the filename and returns early; a null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist p_playlist, String p_filename)
	{
		if ((p_playlist != null) && (p_filename != null) && (!"".equals(p_filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(p_playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, p_filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intBroadcast = new Intent();
					intBroadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intBroadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", p_filename);
					sendBroadcast(intBroadcast);
					
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(p_filename, null);
	}

	/**
	 * Persists the status with a synchronous commit so the static readers below see it from other
	 * components.
	 */
	private void setStatus(PlaylistStatus p_status)
	{
		status = p_status;
		// Must use the same preferences name as readStatus, or the static readers would never see
		// these writes.
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored by enum name so readStatus can restore it with valueOf.
				editor.putString("STATUS", p_status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the ERROR broadcast with the current status field; the filename and playlist id extras
	 * are added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String p_filename, String p_playlistId)
	{
		Intent intBroadcast = new Intent();
		intBroadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.ERROR");
		intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intBroadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (p_filename != null)
		{
			intBroadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", p_filename);
		}
		if (p_playlistId != null)
		{
			intBroadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", p_playlistId);
		}
		
		sendBroadcast(intBroadcast);
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; a stored string that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper p_context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = p_context.getSharedPreferences
		(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager",
			Context.MODE_PRIVATE
		);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * These helpers read preferences rather than the field, so any component with a context can
	 * poll the state without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper p_context)
	{
		return (readStatus(p_context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper p_context)
	{
		PlaylistStatus status = readStatus(p_context); 
		return 
		(
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper p_context)
	{
		PlaylistStatus status = readStatus(p_context);
		
		return 
		(
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}

	static void setCurrentPlaylist(Playlist p_playlist)
	{
		currentPlaylist = p_playlist;
	}
	
	public Audio340024_PlaylistManager()
	{
		super("Audio340024_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
        // While saving, the loader is left alone so the write can finish; otherwise only a pending
        // or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING)		// don't cancel if just saving
        {
			if (loader != null)
			{
				if ((loader.isPending()) ||
					(loader.isRunning())
				)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
        }
        // The expander is cancelled whatever the status.
        if (expander != null)
        {
        	if (expander.isPending() ||
        		expander.isRunning()
        	)
        	{
        		expander.cancel();
        	}
        }
        
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent p_intent) 
	{
		Playlist playlist = null;
		
		if (p_intent != null)
		{
			final String action = p_intent.getAction();
			
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.action.LOAD".equals(action))				// load playlist from file
			{
				String filename = null;
				
				setStatus(PlaylistStatus.LOADING);
				
				filename = p_intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				long maxAgeInMillisecs = p_intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
		
				playlist = loadPlaylist(filename, maxAgeInMillisecs);

				// The expander test also covers an expander left from an earlier EXPAND on this
				// instance.
				if ((!cancelled) &&
					((loader == null) || (!loader.isCancelled())) &&
					((expander == null) || (!expander.isCancelled()))
				)
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intBroadcast = new Intent();
							intBroadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers that call getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							intBroadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(intBroadcast);
						}
					}
					else
					{
						// Reached when loading gave null without cancellation; the STATUS extra
						// forwards the reason loadPlaylist left, such as STALE or NOT_FOUND.
						Intent intBroadcast = new Intent();
						intBroadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intBroadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
						intBroadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(intBroadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}		
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.action.EXPAND".equals(action))
			{
				String filename = null;

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				
				boolean savePlaylist = false;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the shared static playlist, so a LOAD or setCurrentPlaylist
				// must have supplied one first.
				playlist		= currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expanded = null;
				
				// Each extra should name a string-array resource; an absent extra reads as 0.
				filesResId		= p_intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",		0);
				titlesResId		= p_intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",		0);
				descriptionsResId	= p_intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",		0);
				trackTypesResId		= p_intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",		0);
				
				filename	= p_intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				
				// A save is only requested for a non-empty filename.
				if ((filename != null) && (!"".equals(filename)))
				{
					savePlaylist = p_intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
		
				// Checked before the resources are read, so a cancel that arrived early skips the
				// work.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							// load the resources
							final String[] files			= resources.getStringArray(filesResId);
							final String[] titles			= resources.getStringArray(titlesResId);
							final String[] descriptions		= resources.getStringArray(descriptionsResId);
							final String[] trackTypes		= resources.getStringArray(trackTypesResId);
							
							// copy info from playlist
							expander.author	=	playlist.author;
							expander.category	=	playlist.category;
							
							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation wins over a finished result: the expanded playlist is dropped and
				// currentPlaylist keeps its old value.
				if (cancelled || ((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					if (expanded != null)
					{
						Intent intBroadcast = new Intent();
						intBroadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast goes out, so receivers reading
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = expanded;
						intBroadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						this.sendBroadcast(intBroadcast);
					}
					
					// The save runs after the EXPANDED broadcast, moving status on to SAVING and
					// then SAVED or ERROR_SAVING.
					if (savePlaylist)
					{
						savePlaylist(expanded, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.action.SAVE".equals(action))		// save current playlist to file
			{
				String filename;
				
				// savePlaylist sets SAVING again and handles a null playlist or filename itself.
				setStatus(PlaylistStatus.SAVING);
				
				playlist	= currentPlaylist;
				filename	= p_intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job already in
	 * progress instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent p_intent, int p_flags, int p_startId)
	{
		if (p_intent != null)
		{
			final String action = p_intent.getAction();
			
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
		        // Stopping the service leads to onDestroy, which flags the loader and expander
		        // again by its own rules.
		        stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed on for queueing; onHandleIntent does
		// nothing for CANCEL.
		return super.onStartCommand(p_intent, p_flags, p_startId);
	}
}
