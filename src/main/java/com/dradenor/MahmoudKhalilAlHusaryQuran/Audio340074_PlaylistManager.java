/*
 * Runs playlist work on a background worker: loading a saved playlist, building a new one from a
 * template plus string-array resources, and saving the current one. onHandleIntent picks the
 * branch by intent action and reports each outcome by broadcast. The static currentPlaylist passes
 * data between steps: a successful load or expand replaces it, and expand and save read it, so
 * expand needs a load or setCurrentPlaylist first. Each step writes its status to
 * SharedPreferences, so the static helpers can read progress without a service instance. A cancel
 * request is handled in onStartCommand, which sets a flag and cancels the active loader or
 * expander while the worker is still busy.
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

public class Audio340074_PlaylistManager extends IntentService {
	//-----
	private volatile boolean cancelled;
	/**
	 * Copy of the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	//--- private data members -----
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	//--- enums, union, structures, constants ---
	private static final String
		PREFS_NAME="com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager",
		PREFS_KEY_STATUS="STATUS";
	private static final String
		ACTION_LOAD="com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.action.LOAD",
		ACTION_EXPAND="com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.action.EXPAND",
		ACTION_SAVE="com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.action.SAVE",
		ACTION_CANCEL="com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.action.CANCEL",
		ACTION_BROADCAST_PLAYLIST_LOADED="com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_LOADED",
		ACTION_BROADCAST_PLAYLIST_NOT_LOADED="com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		ACTION_BROADCAST_PLAYLIST_EXPANDED="com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		ACTION_BROADCAST_PLAYLIST_SAVED="com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_SAVED",
		ACTION_BROADCAST_ERROR="com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.ERROR",
		EXTRA_FILENAME="com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
		EXTRA_STATUS="com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID="com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS="com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID="com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID="com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID="com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID="com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING="com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * 24 * 60 * 60 * 1000, one day; a LOAD intent without EXTRA_MAX_AGE_MILLISECS uses it.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	//--- private static data members -----
	static private Playlist currentPlaylist;
	//--- constructor, initialization, shutdown methods ---

	public Audio340074_PlaylistManager() {
		super("Audio340074_PlaylistManager");
	}

	//--- private instance data access methods ---------
	
	static Playlist getCurrentPlaylist() {
		return Audio340074_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	//--- public static calculation methods -----

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	//--- private instance calculation methods ---
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			PlaylistStatus newStatus;
			try {
				// The clock is read before loading so the age is measured from the moment the
				// request started.
				long timestamp=System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					// For example, with the default limit 86400000 and a file stamped 90000000 ms
					// before now, age is 90000000, which exceeds the limit, so the result is STALE
					// and null; a stamp later than now gives a negative age and is also stale.
					long age=timestamp-this.playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						//-- file exists but is out-of-date
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else if (!this.playlistLoader.isCancelled()) {
					//-- the loader failed without an exception
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING plus an
	 * error broadcast, whose filename extra is left out when filename is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean noError=false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loading loader in the field, so a later cancel reaches the save
			// instead.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				noError=true;
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			}
			catch (IOException e) {
				e.printStackTrace();
			} //end catch
		}
		if (!noError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, unlike apply, so getStatus in another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences	prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_KEY_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Both extras are optional and are left out when null, so receivers must cope with either
	 * missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	//-- static utility methods -----
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//------ IntentService overrides ----------
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	//----- Service override methods ---------
	@Override
	public void onDestroy() {
		// Only a pending or running load is marked cancelled; while status is SAVING the loader is
		// left alone so its save can finish.
		if (this.status != PlaylistStatus.SAVING &&
				this.playlistLoader != null &&
				(this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
		{
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null &&
				(this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist	playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that did finish
					// loading is still reported as CANCELLED_LOADING.
					if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so that receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This status is whatever loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename fails at once without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=null;
				// The template is read once, so a concurrent setCurrentPlaylist does not change it
				// during this expansion.
				Playlist templatePlaylist=currentPlaylist;
				String playlistId=null;
				if (templatePlaylist != null) {
					playlistId = templatePlaylist.id;
					boolean savePlaylist=false;
					// Each id defaults to 0 when its extra is absent, so callers must supply all
					// four string-array ids.
					int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// SAVE_AFTER_EXPANDING defaults to false through savePlaylist.
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					// The expanded playlist is saved only when the extra asks for it and the
					// filename is neither null nor empty.
					if (filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, savePlaylist)) {
						savePlaylist = true;
					}
					// A cancel that arrives before the resources are read stops the expansion with
					// no expander created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						playlist=null;
						return;
					}
					else if (templatePlaylist != null) {
						Resources res=getResources();
						if (res != null) {
							this.playlistExpander=new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
							if (this.playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypeStrings = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = this.playlistExpander;
								// Template metadata is copied onto the expander before expand, so
								// the built playlist carries the template's description, author,
								// category and image.
								expander.description = templatePlaylist.description;
								expander.author = templatePlaylist.author;
								expander.category = templatePlaylist.category;
								expander.image = templatePlaylist.image;
								playlist = expander.expand(files, titles, descs, trackTypeStrings)
									.build();
							}
						}
					}
					// If cancelled is set but no playlist was built, this test fails and the
					// result is ERROR_EXPANDING, not CANCELLED_EXPANDING.
					if ((this.playlistExpander != null && this.playlistExpander.isCancelled()) || (cancelled && playlist != null)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template, and the optional save
							// after the broadcast writes this new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (savePlaylist) {
							// The save overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes SAVING again on the valid path; this earlier write covers
				// the time before it starts.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio340074_PlaylistManager.currentPlaylist, filename);
			} //endif ACTION_SAVE
			else if (ACTION_CANCEL.equals(action)) { // cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or expander now being run by onHandleIntent instead of waiting behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on and queued; CANCEL then does nothing
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
