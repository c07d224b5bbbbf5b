/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports every outcome as a broadcast that carries a filename, a playlist
 * id or a status name. Each step records its progress both in the status field and in private
 * SharedPreferences, so other components can poll it through the static read helpers without
 * binding. A static current playlist links the steps: a successful load or expand replaces it,
 * while expand and save read from it, so they need a prior load or a call to setCurrentPlaylist. A
 * cancel request is handled on the main thread by flagging the active loader or expander, and the
 * worker checks those flags once the blocking call returns.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340037_PlaylistManager extends IntentService {
	// Intent actions handled by this service:
	private static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.action.SAVE";
	// Internal action, not broadcasted, handled in onStartCommand():
	private static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.action.CANCEL";
	
	// Broadcast actions:
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// --- broadcasts that include the status as additional information (see broadcastError() and onHandleIntent(Intent intent))
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// --- failed or cancelled status changes (see broadcastError() )
	private static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.ERROR";

	// Intent extras:
	private static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can reach it
	 * from the main thread and cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by every instance of the service and outlives the service itself;
	 * the caller reads it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio340037_PlaylistManager() {
		super("Audio340037_PlaylistManager");
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancel has to be caught here, on the main thread, because onHandleIntent handles intents in
	 * order and would only see a cancel after the running load or expand had finished. The intent
	 * is still passed to super, which queues it, and it then reaches the empty branch in
	 * onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is left alone while SAVING, because savePlaylist reuses the same field and a save
	 * in progress must not be marked cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call made right after this returns
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no step has stored a status yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The status extra is whatever status holds at the moment of the call, so callers must call
	 * setStatus first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
    
	/*
	 * Loading of playlist:
	 * 1) call onHandleIntent()
	 * 2) call loadPlaylist()
	 * 3) within that, call the - blocking - PlaylistLoader.load() method.
	 * 		It can be cancelled by onStartCommand() for ACTION_CANCEL or by onDestroy()
	 * 4) loadPlaylist() sets the resulting status
	 * 5) if loading was successful back in onHandleIntent(Intent intent) for ACTION_LOAD, broadcast BROADCAST_PLAYLIST_LOADED.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 60000 × 60 × 24 = 86,400,000 ms, which is one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60000 * 60 * 24);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// loadPlaylist returns null on a cancel without changing the status, which is
					// still LOADING, so this branch is where the cancel gets recorded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						broadCastPlaylistLoaded(fileName, playlist);
					} else {
						// Receivers read the reason (stale, not found, error) from the status extra
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				
				// The static field is read once, so a later setCurrentPlaylist cannot change the
				// source partway through the expansion.
				Playlist originPlaylist = currentPlaylist;
				if (originPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = originPlaylist.id;
					// Each missing extra falls back to id 0, so callers should supply all four
					// resource ids, since getStringArray needs a real array resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null or empty filename disables saving.
					boolean saveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This check lets a cancel that arrived before the resources were read skip
					// the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originPlaylist.id);
						return;
					} else if (originPlaylist == null) {
						playlist = null;
					} else {
						final Resources res = getResources();
						if (res == null)
							playlist = null;
						else {
							// The expander is stored in the field before expand runs, so a cancel
							// from the main thread can stop it while the build is under way.
							playlistBuilder = new Playlist.PlaylistExpander(originPlaylist.id, originPlaylist.title);
							if (playlistBuilder == null) {
								playlist = null;
							} else {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copy other variables of origin playlist to playlistBuilder
								playlistBuilder.version = originPlaylist.version;
								playlistBuilder.updated = originPlaylist.updated;
								playlistBuilder.created = originPlaylist.created;
								playlistBuilder.source = originPlaylist.source;
								// The four arrays go to expand as read, with no check that their
								// lengths match.
								playlist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after the build because a cancel can arrive during expand; in that
					// case a non-null result is discarded.
					if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// EXPANDED is broadcast first, but a save that follows at once sets the
						// status to SAVING and then to SAVED or ERROR_SAVING, so a later
						// readStatus may no longer show EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand()
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled, and the status
	 * tells which, except on a cancel. Only FRESH comes with a playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// A maxAgeMillisecs of zero or less turns off the age check. A timestamp that
					// lies in the future gives a negative age and also counts as stale. For
					// example, with the one-day default and a timestamp 90,000,000 ms in the past,
					// the age is above 86,400,000 and the result is STALE.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success it sets SAVED and broadcasts BROADCAST_PLAYLIST_SAVED. On a null playlist, an
	 * empty name or an IOException it sets ERROR_SAVING and calls broadcastError.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = false;
		if (playlist == null || fileName == null || "".equals(fileName))
			error = true;
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to be written and replaces any loader left from an
			// earlier step.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			else {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
					
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Makes the loaded playlist the current one and broadcasts BROADCAST_PLAYLIST_LOADED.
	 */
	private void broadCastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is assigned before sendBroadcast, so a receiver that calls
			// getCurrentPlaylist gets the new playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			sendBroadcast(broadcast);
		}
	}
	
	/**
	 * Makes the expanded playlist the current one and broadcasts BROADCAST_PLAYLIST_EXPANDED.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			// Only the id is sent; receivers get the playlist itself from getCurrentPlaylist.
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(broadcast);
		}
	}

}
