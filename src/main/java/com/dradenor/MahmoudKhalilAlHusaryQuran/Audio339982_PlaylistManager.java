/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a broadcast. Every status change goes both into a field and into private
 * SharedPreferences, so other components can query it through the static helpers without holding
 * the service. LOAD reads a file and keeps it only if it is young enough, then publishes it as the
 * shared static currentPlaylist. EXPAND builds a new playlist from four string-array resources,
 * using the current playlist's metadata, and can then save it. SAVE writes the current playlist.
 * CANCEL is handled in onStartCommand on the main thread, which sets a volatile flag and cancels
 * the live loader or expander; the handlers check that flag after their work.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339982_PlaylistManager extends IntentService
{
	
	/**
	 * Static, so it is shared by every instance and by callers of setCurrentPlaylist. On the
	 * worker thread it is written only after a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent replaces them on the worker thread. Both loadPlaylist and savePlaylist
	 * reassign loader, so it holds whichever of them ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only onStartCommand sets this, and nothing here sets it back to false. After a CANCEL, every
	 * later LOAD or EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio339982_PlaylistManager()
	{
		super("Audio339982_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value, so it works whether or not the service is running, and a missing
	 * key gives UNKNOWN. valueOf would throw on a string that is not an enum name, but only
	 * setStatus writes this key, and it stores status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	    SharedPreferences prefs = context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager", MODE_PRIVATE);

	    if (prefs != null && prefs.contains("STATUS"))
	    {
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so during an expand both isLoading and isSaving
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	    status = getStatus(context);
	    
	    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	    status = getStatus(context);
	    
	    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * The field is set first, then commit writes synchronously, so the preference is stored before
	 * any broadcast that follows. A receiver that calls getStatus therefore sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{		
		this.status = status;
		
	    SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager", MODE_PRIVATE);

	    if (prefs != null)
	    {
	        SharedPreferences.Editor ed = prefs.edit();

	        if (ed != null)
	        {
	        	ed.putString("STATUS", status.name());
	        	
	        	ed.commit();
	        }
	    }
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
	
		if (intent != null)
		{

			final String action = intent.getAction();
		
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				
				// defaults to one day
				long maxAge = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if ((filename != null) && ( ! "".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after loadPlaylist returns, so it wins over any
					// playlist that was read. An expander cancelled by an earlier EXPAND also
					// counts.
					boolean loadbusy = ((loader != null) && (loader.isCancelled()));
	
	                if (cancelled || (loadbusy) || ((expander != null) && (expander.isCancelled())))
	                {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		
	    				broadcastError(filename, null);
	                }

	                else if (playlist != null)
	                {
		                final Intent loadedIntent = new Intent();
						
						loadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Only this path publishes the loaded playlist, and the status stays FRESH
						// as loadPlaylist left it.
						currentPlaylist = playlist;
		
						loadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		
						sendBroadcast(loadedIntent);
	                }
	                
	                else
	                {
        				// The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND or
        				// ERROR_LOADING. ERROR_LOADING also covers a loader that failed while opening.
        				final Intent notLoadedIntent = new Intent();
        				
        				notLoadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	               	    
	                	notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());

	                	notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
	                    
	                	sendBroadcast(notLoadedIntent);
	                }
				}
				
				else
				{
					
					// A null or empty filename fails before any loader is made. The FILENAME extra
					// is left out of the error broadcast when the name is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}	
			}
			
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				String playlistid = null;
				
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change which
				// playlist is expanded partway through.
				final Playlist playlist = currentPlaylist;
				
				Playlist newplaylist = null;
				
				if (playlist != null) 
				{
					playlistid = playlist.id;
					
					String filename;
					int filescode = 0;
					int titlescode = 0;
					int descriptionscode = 0;
					int typescode = 0;
					
					boolean saveresult = false;
										
					// All four resource ids must be supplied. With the default of 0,
					// getStringArray throws Resources.NotFoundException, which this method does
					// not catch.
					filescode = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
					titlescode = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionscode = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typescode = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
					// A null or empty filename means no save.
					saveresult = ((filename != null) && ( ! "".equals(filename)) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// This early check skips reading the resources when a CANCEL has already
					// arrived.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}	
					
					else if (playlist != null)
					{
						final Resources res = getResources();
						
						if (res != null)
						{
							// The expander is stored in the field before expand runs, so
							// onStartCommand can cancel it while it works.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (expander != null)
							{
								final String[] files = res.getStringArray(filescode);							
								final String[] titles = res.getStringArray(titlescode);
								final String[] descriptions = res.getStringArray(descriptionscode);
								final String[] types = res.getStringArray(typescode);
								
								// The new playlist gets its tracks from the resource arrays; only
								// the id, title and these four metadata fields come from the
								// current playlist.
								expander.author = playlist.author;
								expander.source = playlist.source;
								expander.category = playlist.category;
								expander.version = playlist.version;
								
								newplaylist = expander.expand(
										files,
										titles,
										descriptions,
										types
									)
									.build();
	
							}
						}
					}
						
					// This is checked again after expanding, so a CANCEL that arrives mid-expand
					// throws away the built playlist.
					if (cancelled || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistid);
					}
					
					else if (newplaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
		
		                final Intent loadedIntent = new Intent();
		                
		                loadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    
	                	if (newplaylist != null)
	                	{
	                		// currentPlaylist is replaced before the broadcast, so a receiver
	                		// calling getCurrentPlaylist gets the expanded list.
	                		currentPlaylist = newplaylist;
	                		loadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", newplaylist.id);
	                	}
	                	
	                    sendBroadcast(loadedIntent);
						
						// The save runs after the EXPANDED broadcast. savePlaylist then moves the
						// status on to SAVING and then SAVED or ERROR_SAVING, so after a save the
						// final status is not EXPANDED.
						if (saveresult)
						{
							savePlaylist(newplaylist, filename);
						}
					}
					
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistid);
					}

				}
				
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				
			}
			
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.action.SAVE".equals(action))
			{
				// With a null currentPlaylist or an empty filename, savePlaylist falls through to
				// ERROR_SAVING and an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
			}
			
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file is young enough; every other outcome returns null and
	 * is recorded in status. For example, with maxage 86400000, a file saved 2 hours ago has
	 * fileexpiry 7200000, so it is read and marked FRESH. A file saved 25 hours ago is marked
	 * STALE. A timestamp in the future makes fileexpiry negative, which is also STALE unless
	 * maxage is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			long fileexpiry;
			
			try 
			{
				// The time is taken before load, so the time spent loading does not add to the
				// file's age.
				final long currenttime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A loader that was cancelled but did not fail leaves the status at LOADING, and
				// onHandleIntent then takes its cancelled branch through loader.isCancelled().
				if (((loader != null) && (loader.isCancelled())) || ((loader != null) && (loader.hasFailed())))
				{
					// cancelled or failed while opening: nothing to read
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				else
				{					
					fileexpiry = currenttime - loader.timestamp;
					
					// NOTE: a maxage of zero (or less) means the playlist never expires
					
					if ((maxage <= 0) || ((fileexpiry >= 0) && (fileexpiry <= maxage)))
					{

						playlist = loader.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
			
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		
		return playlist;
		
	}

	/**
	 * A successful save returns early after the SAVED broadcast. A null playlist, an empty
	 * filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{	
		if ((playlist != null) && (filename != null) && ( ! "".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field, so a CANCEL during a save marks this writer
			// cancelled, while onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			
            try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent savedIntent = new Intent();
				
				savedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				savedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                    
		    	sendBroadcast(savedIntent);
		    	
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
	 * Runs on the main thread as soon as the intent arrives, while an earlier intent may still be
	 * in onHandleIntent, so a CANCEL can reach work already in progress. The CANCEL intent is
	 * still passed to super and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A running or pending loader is cancelled unless a save is under way, so a save in
		// progress is not cut off. The expander is cancelled whatever the status.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers must set the status before calling
	 * this. FILENAME and PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistid)
	{
		final Intent errorIntent = new Intent();
		
		errorIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
			errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        }
            
        if (playlistid != null)
        {
        	errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistid);
        }
            
        sendBroadcast(errorIntent);
		
	}
}
