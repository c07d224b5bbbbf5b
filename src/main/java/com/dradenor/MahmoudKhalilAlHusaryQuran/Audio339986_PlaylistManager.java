/*
 * Runs playlist jobs on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks from four resource string arrays, and saves a playlist to a
 * file. onHandleIntent picks the job by action, reports results through broadcasts, and writes a
 * status to shared preferences so other components can poll it through the static helpers. The
 * static playlist field carries the result from one request to the next. Cancel requests arrive in
 * onStartCommand on the main thread, which sets volatile flags and cancels the active loader or
 * expander; the worker checks these after each long step.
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

public class Audio339986_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance for the life of the process; it holds the last successful load or
	 * expand result, or whatever setPlaylist stored.
	 */
	private static Playlist playlist;
	/**
	 * Replaced on each load or save; volatile because onStartCommand and onDestroy read it from
	 * the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Only ever set to true, so once a cancel arrives, every later LOAD or EXPAND handled by this
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; broadcastError reads it for the OPT_STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * OPT_STATUS carries a PlaylistStatus constant name, so receivers can turn it back with
	 * valueOf.
	 */
	static final String OPT_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", 
	OPT_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 
	OPT_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 
	OPT_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
	OPT_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
	OPT_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", 
	OPT_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", 
	OPT_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 
	OPT_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
	PREFS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager", 
	PREF_STATUS = "STATUS";

	/**
	 * Every broadcast sent below carries CATEGORY_DEFAULT.
	 */
	public static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.action.CANCEL", 
	ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.action.EXPAND",
	ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.action.LOAD",
	ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.action.SAVE",	 
	BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.ERROR", 
	BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339986.PlaylistManager.broadcast.PLAYLIST_SAVED";

	
	public Audio339986_PlaylistManager() {
		super("Audio339986_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// Cancel the loader if it's loading or unpacking, but don't cancel if it's saving
		if (status != PlaylistStatus.SAVING 
			&& store != null 
			&& (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Cancel the builder if it's expanding
		if (builder != null 
			&& (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
		// Load a playlist from a file on a background thread
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(OPT_FILENAME);
			
			// 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before it is widened to long.
			long maxAge = intent.getLongExtra(OPT_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24)); 
							// Default is 1 day
			
			if (filename == null || "".equals(filename)) {				
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
			} else {
				
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				
				// Checked after loadPlaylist returns, so a cancel that lands during the load still
				// turns the result into a cancel error instead of a loaded broadcast.
				if (cancelled || (store != null && store.isCancelled()) 
								|| (builder != null && builder.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if (loadedPlaylist == null) {
					
					// Reached for stale, missing or failed files; the OPT_STATUS extra (STALE,
					// NOT_FOUND or ERROR_LOADING) tells the receiver which.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(OPT_STATUS, status.name());
					broadcast.putExtra(OPT_FILENAME, filename);
					sendBroadcast(broadcast);
					
				} else {
					
					if (loadedPlaylist != null) {
						
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared field is set before the broadcast goes out, so a receiver
						// calling getPlaylist sees the new playlist; the status stays FRESH from
						// loadPlaylist.
						playlist = loadedPlaylist;
						broadcast.putExtra(OPT_FILENAME, filename);
						sendBroadcast(broadcast);
						
					}
					
				}
				
			}			
			
		} else if (ACTION_EXPAND.equals(action)) {
		// Expand the current playlist with tracks from resource arrays on a background thread
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Local snapshot, so a setPlaylist call during the expand does not change the base
			// being built on.
			Playlist basePlaylist = playlist;
			String basePlaylistId = null;
			
			if (basePlaylist != null) {
				
				basePlaylistId = basePlaylist.id;
				
				int filesResId = intent.getIntExtra(OPT_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(OPT_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(OPT_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(OPT_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(OPT_FILENAME);
				
				// A null or empty filename means no save.
				boolean saveAfterExpanding = filename != null && !"".equals(filename) && 
										intent.getBooleanExtra(OPT_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				
				// Checked before any resources are read, so a pending cancel skips the build
				// entirely.
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					
				} else if (basePlaylist != null) {
				
					Resources resources = getResources();
					
					if (resources != null) {
						
						// Stored in the field before expand runs so that onStartCommand or
						// onDestroy can cancel it partway through.
						builder = new Playlist.PlaylistExpander(
												basePlaylist.id,
												basePlaylist.title);
						
						if (builder != null) {
							
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							
							Playlist.PlaylistExpander expander = builder;
							expander.description = basePlaylist.description;
							expander.category = basePlaylist.category;
							expander.author = basePlaylist.author;
							expander.image = basePlaylist.image;
							// The base playlist's metadata is copied onto the expander first, so
							// the built playlist keeps it alongside the new tracks.
							expandedPlaylist = expander
												.expand(files, titles, descriptions, types)
												.build();
							
						}						
						
					}
										
				}
				
				// Empty so that the early-cancel error sent above is not broadcast a second time.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// Already reported before the build started.
				} else if (cancelled || (builder != null && builder.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					
				} else if (expandedPlaylist == null) {
					
					// Also reached when getResources returned null and nothing was built.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);			
					
				} else {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					if (expandedPlaylist != null) {
						
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist before the broadcast; if a save follows,
						// savePlaylist moves the status on to SAVED or ERROR_SAVING, so EXPANDED
						// does not remain.
						playlist = expandedPlaylist;
						broadcast.putExtra(OPT_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcast);
						
					}
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}		
					
				}					
				
			} else {
				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);			
				
			}

		} else if (ACTION_SAVE.equals(action)) {
		// Save a playlist to a file on a background thread
			
			setStatus(PlaylistStatus.SAVING);
		
			// SAVE always writes the shared playlist; if it is null or the filename is empty,
			// savePlaylist reports ERROR_SAVING.
			Playlist saveThisPlaylist = playlist;
			String filename = intent.getStringExtra(OPT_FILENAME);
			savePlaylist(saveThisPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
		// Cancelling is handled in onStartCommand
			
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once while
	 * the worker is still busy; stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Cancel the loader
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Cancel the builder
				if (builder != null) {
					builder.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist loadedPlaylist = null;
		store = new Playlist.PlaylistLoader();
		
		if (store != null) {
			try {
				
				// Taken before the load, so the file's age is measured from when loading began.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				
				if (!store.isCancelled() && !store.hasFailed()) {
				
					long fileAge = now - store.timestamp;
					
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, fileAge exceeds
					// maxAge and the file is STALE; a future timestamp gives a negative age and is
					// also STALE; maxAge 0 or less turns the check off.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						
						setStatus(PlaylistStatus.STALE);
						
					} else {
						
						// If the loader was cancelled, neither branch runs and the status stays
						// LOADING; onHandleIntent then reports the cancel.
						loadedPlaylist = store.readPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
			
		}
		
		return loadedPlaylist;
		
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean success = false;
		
		if (playlist != null 
			&& filename != null 
			&& !"".equals(filename)) {
	
			setStatus(PlaylistStatus.SAVING);
			// A fresh loader wraps the playlist and replaces store; because the status is SAVING,
			// onDestroy leaves this loader alone.
			store = new Playlist.PlaylistLoader(playlist);
			
			if (store != null) {
				
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);					
					broadcast.putExtra(OPT_FILENAME, filename);
					sendBroadcast(broadcast);
					
					success = true;
					
				} catch (IOException e) {
					e.printStackTrace();
				}				
			} else {
				return;
			}
			
		}
		
		// Covers a null playlist, an empty filename and an IOException, all reported as
		// ERROR_SAVING with the filename if present.
		if (!success) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
			
		}
		
	}

	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		// commit writes synchronously, so getStatus in another component sees the new value as
		// soon as this returns; the value stays in the preferences file after the service stops.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
			
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}			
		}		
		
	}

	/**
	 * Reads the status field, so callers call setStatus first, as every call site here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(OPT_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(OPT_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(OPT_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static void setPlaylist(Playlist playlist) {
		Audio339986_PlaylistManager.playlist = playlist;
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so they work from any context
	 * even when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The stored name must match a PlaylistStatus constant, since valueOf throws
			// IllegalArgumentException otherwise.
			status =  PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}			
		
		return status;
	}

}
