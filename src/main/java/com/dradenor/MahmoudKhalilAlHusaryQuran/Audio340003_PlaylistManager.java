/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, keeping the working playlist in a static field that other package code reads and
 * replaces through the static accessors. Each step writes its PlaylistStatus both to a volatile
 * field and to private SharedPreferences, so callers without a service reference can poll it
 * through readStatus and its helpers. Results go out as broadcasts carrying filename, status or
 * playlist id extras. Cancel requests are caught in onStartCommand on the main thread, which sets
 * a shared volatile flag and cancels the live loader or expander while a queued request is still
 * running.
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

public class Audio340003_PlaylistManager extends IntentService
{

	/**
	 * This preference file holds one key, STATUS, whose value is the name() of the last status
	 * passed to setStatus.
	 */
	private static final String PREFS_NAME="com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340003.PlaylistManager";
	private static final String PREFS_KEY_STATUS="STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340003.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340003.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340003.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_LOAD=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340003.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340003.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340003.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340003.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID=
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. It is never
	 * reset, so once set, every later LOAD or EXPAND that this instance handles ends as cancelled.
	 */
	private volatile boolean cancelled=false;
	/**
	 * In-memory copy of the persisted status. broadcastError and the NOT_LOADED broadcast read it,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, so it refers to whichever of those ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance. A successful LOAD or EXPAND replaces it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The name given to super names the worker thread.
	 */
	public Audio340003_PlaylistManager() {
		super("Audio340003_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist=playlist;
	}
	
	/**
	 * The stored string must name a PlaylistStatus constant, as setStatus writes it. With no
	 * stored value the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs=
				context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs!=null&&prefs.contains(PREFS_KEY_STATUS))
			result=PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}

	/**
	 * These helpers re-read the preferences on every call, so they reflect the last committed
	 * setStatus from any service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);

		return status==PlaylistStatus.LOADING||
				status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status=readStatus(context);

		return status==PlaylistStatus.SAVING||
				status==PlaylistStatus.EXPANDING;
	}

	@Override public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * A running or pending loader is marked cancelled unless a save is in progress, so a save is
	 * left to finish. An active expander is cancelled either way.
	 */
	@Override public void onDestroy()
	{
		if (!(status==PlaylistStatus.SAVING)&&
				!(loader==null)&&
				!(!(loader.isPending()||loader.isRunning())))
			loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (!(expander==null)&&
				!(!(expander.isRunning()||expander.isPending())))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status=newStatus;
		
		SharedPreferences prefs=
				getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null)
			{
				editor.putString(PREFS_KEY_STATUS,newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the status becomes FRESH. A STALE, NOT_FOUND or ERROR_LOADING
	 * outcome, or a cancelled loader, returns null. In the cancelled case the status stays LOADING
	 * for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename,
			long maxCacheAgeMilliseconds)
	{
		Playlist result=null;

		loader=new Playlist.PlaylistLoader();
		if (loader!=null)
		{
			try
			{
				// Read before load, so time spent loading is not added to the file's age.
				long now=System.currentTimeMillis();
				
				loader.load(this,filename);
				if (!(loader.isCancelled()||loader.hasFailed()))
				{
					// With the default maximum of 86400000 ms, a file stamped 7200000 ms earlier
					// is FRESH. A timestamp later than now gives a negative age, which counts as
					// STALE unless the maximum is zero or less.
					long fileAge=now-loader.timestamp;
					
					// A non-positive maximum age accepts any cached file
					if (maxCacheAgeMilliseconds<=0L||
							(fileAge>=0L&&
							fileAge<=maxCacheAgeMilliseconds))
					{
						result=loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename, or an
	 * IOException leaves saved false and ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist,String filename)
	{
		boolean saved=false;
		
		if (!(playlist==null)&&
				!(filename==null)&&
				!("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onStartCommand's cancel reach the saving loader as well.
			loader=new Playlist.PlaylistLoader(playlist);
			if (!(loader==null))
			{
				try
				{
					// Never taken; keeps the IOException handler reachable
					if (!(!saved))
						throw new IOException();

					loader.save(this,filename);

					setStatus(PlaylistStatus.SAVED);
					saved=true;

					if (saved)
					{
						Intent broadcastIntent=new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);

						sendBroadcast(broadcastIntent);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,
					null);
		}
	}

	/**
	 * Carries the current status field, so callers set the failure status first. Null arguments
	 * are left out of the intent.
	 */
	private void broadcastError(String filename,String playlistId)
	{
		Intent errorIntent=new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS,status.name());
		if (!(filename==null))
			errorIntent.putExtra(EXTRA_FILENAME,filename);
		if (!(playlistId==null))
			errorIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);

		sendBroadcast(errorIntent);
	}
	
	/**
	 * IntentService delivers queued intents here one at a time, so at most one of these branches
	 * runs at a time.
	 */
	@Override protected void onHandleIntent(Intent intent)
	{
		if (!(intent==null))
		{
			final String action=intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours.
				long maxCacheAgeMilliseconds=intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
							86400000L);
				
				if (!(filename==null||"".equals(filename)))
				{
					Playlist playlist=loadPlaylist(filename,
							maxCacheAgeMilliseconds);
					
					// Reduces to: not cancelled, and neither an existing loader nor an existing
					// expander reports cancelled. Only then is the load outcome reported.
					if ((!cancelled)&&
							!(!(loader==null||!loader.isCancelled()))&&
							!(!(expander==null||!expander.isCancelled())))
					{
						if (!(playlist==null))
						{
							if (!(playlist==null))
							{
								Intent broadcastIntent=new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist=playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);

								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// A null playlist here means the load was STALE, NOT_FOUND or
							// ERROR_LOADING, and the status extra says which.
							Intent broadcastIntent=new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);

							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Reached when a cancel arrived during or before the load. A playlist
						// already read is discarded and currentPlaylist keeps its old value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename,
								null);
					}
				}
				else
				{
					// A missing or empty filename fails without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever playlist an earlier LOAD, EXPAND or
				// setCurrentPlaylist left in the static field.
				Playlist playlist=currentPlaylist;
				if (!(playlist==null))
				{
					Playlist result=null;
					// Captured before expanding so the later broadcasts can name the source
					// playlist.
					final String playlistId=playlist.id;
					
					// Each id, defaulting to 0, must name a string-array resource, and the four
					// arrays are handed to expand in the order files, titles, descriptions, track
					// types.
					final int filesResourceId=intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResourceId=intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResourceId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int trackTypesResourceId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);

					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename turns saving after expanding off.
					final boolean saveAfterExpanding=!(filename==null)&&!"".equals(filename)&&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					}
					else
					{
						if (!(playlist==null))
						{
							Resources resources=getResources();
							if (!(resources==null))
							{
								// The expander starts from the source id and title, then receives
								// the remaining metadata below, so the built playlist keeps the
								// source's header fields.
								expander=new Playlist.PlaylistExpander(playlist.id,
										playlist.title);
								
								if (!(expander==null))
								{
									String[] files=resources.getStringArray(filesResourceId);
									String[] titles=resources.getStringArray(titlesResourceId);
									String[] descriptions=resources.getStringArray(descriptionsResourceId);
									String[] trackTypes=resources.getStringArray(trackTypesResourceId);
									
									expander.description=playlist.description;
									expander.author=playlist.author;
									expander.category=playlist.category;
									expander.image=playlist.image;
									
									result=expander.expand(files,
											titles,
											descriptions,
											trackTypes).build();
								}
							}
						}
					}
					
					// Checked after expand returns, so a cancel that arrives during expansion,
					// or before the expander existed, discards the result.
					if (cancelled||
							!(expander==null)&&
							!(!expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else
					{
						// A null result means getResources returned null or nothing was built, and
						// is reported as ERROR_EXPANDING.
						if (!(result==null))
						{
							setStatus(PlaylistStatus.EXPANDED);

							if (!(result==null))
							{
								Intent broadcastIntent=new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the source before the broadcast
								// goes out, so receivers that call getCurrentPlaylist see it.
								currentPlaylist=result;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										result.id);

								sendBroadcast(broadcastIntent);
							}
							
							// Runs after EXPANDED is broadcast, so receivers get a second
							// broadcast, PLAYLIST_SAVED or ERROR, for the save.
							if (saveAfterExpanding) savePlaylist(result,
									filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,playlistId);
						}
					}
				}
				else
				{
					// Without a current playlist there is no id to report, so both extras are
					// omitted.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the static playlist, so a SAVE sent before any successful LOAD or EXPAND
				// finds it null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action));
		}
	}
	
	// Cancel is handled here, before queuing, so it can stop work in progress
	@Override public int onStartCommand(Intent intent,int flags,int startId)
	{
		if (!(intent==null))
		{
			final String action=intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// The flag stops results of queued LOAD or EXPAND work still running, and the
				// state change and cancel() reach the loader or expander already working.
				cancelled=true;

				if (!(loader==null))
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (!(expander==null))
					expander.cancel();

				// The intent is still passed to super below and queued, but onHandleIntent does
				// nothing for ACTION_CANCEL.
				stopSelf();
			}
		}

		return super.onStartCommand(intent,flags,startId);
	}
	
}
