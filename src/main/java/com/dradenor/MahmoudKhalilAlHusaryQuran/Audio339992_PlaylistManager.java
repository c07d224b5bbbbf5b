/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A LOAD intent reads
 * a saved playlist and keeps it only if it is no older than a maximum age. An EXPAND intent
 * rebuilds the current playlist from four string-array resources and may then save it, and a SAVE
 * intent writes the current playlist to a file. The result sits in a static field read through
 * getPlaylist, and each step records its status in a volatile field and in private shared
 * preferences, which the static queries read, and announces its outcome by broadcast. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach work that is already running.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists.
 */
public class Audio339992_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by outside callers through getPlaylist and setPlaylist; this
	 * service replaces it only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; savePlaylist also stores its saving loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by onStartCommand on the main thread and checked by onHandleIntent after loading and
	 * before and after expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, which broadcastError and the not-loaded broadcast report;
	 * the static queries read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio339992_PlaylistManager() {
		super("Audio339992_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Works without a service instance by reading the preferences that setStatus commits, and
	 * yields UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here as well because an expansion may end with a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is under way, so a save is
		// left to finish; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours; zero or a negative value turns the
				// age check off in loadPlaylist.
				final long maxPlaylistAgeInMillisecs = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeInMillisecs);
				// Checked before the result is used, so a playlist read just before a cancel is
				// dropped and the current playlist stays as it was.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Broadcast success intent
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast is sent, so a receiver that calls
						// getPlaylist sees the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedIntent);
					}
				} else {
					// Broadcast error intent
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers apart: NOT_FOUND, STALE or ERROR_LOADING,
					// which a failed loader also reports.
					notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notLoadedIntent);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				boolean saveAfterExpanding = false;
				// Taken once so that a concurrent setPlaylist cannot swap the source during
				// expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					// Get the arrays from the application's resources
					final int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int commentsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
					// A null or empty filename means no save.
					if (filename != null && !"".equals(filename)) {
						// Only read when a usable filename is present, so a missing or empty
						// filename always means no save.
						saveAfterExpanding = intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checked before any resources are read so that an early cancel costs nothing.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs so that a CANCEL arriving
							// meanwhile can reach it; id and title go in here, the other metadata
							// is copied below.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(commentsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = sourcePlaylist.author;
								expander.info = sourcePlaylist.info;
								expander.description = sourcePlaylist.description;
								expander.image = sourcePlaylist.image;
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during expansion discards the result even when one was
					// built.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (result != null) {
							// Broadcast success intent
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							expandedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(expandedIntent);
						}
						// Runs after the expanded broadcast, so receivers hear EXPANDED first,
						// then SAVED or ERROR from savePlaylist.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// No current playlist to expand, so the error carries neither filename nor
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.action.SAVE".equals(action)) {
				// Status becomes SAVING before validation; a null current playlist or empty
				// filename then ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	

	/**
	 * Returns a playlist only when loading neither failed nor was cancelled and the data is fresh
	 * enough; it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and a cancelled load returns null
	 * with the status still LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillisecs) {
		Playlist result = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent loading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					// Loading cancelled
				} else if (loader.hasFailed()) {
					// Loading failed, don't replace the current playlist
					errorStatus = PlaylistStatus.ERROR_LOADING;
				} else {
					long playlistAge = now - loader.timestamp;
					// With a maximum of 86400000 and a timestamp 3600000 ms before now, the age is
					// 3600000 and the playlist is read; a timestamp later than now gives a
					// negative age, which counts as stale unless the maximum is zero or less.
					if (maxPlaylistAgeInMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAgeInMillisecs)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return result;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist == null || filename == null || "".equals(filename)) {
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later CANCEL marks this saving loader, while
			// onDestroy leaves it alone as long as the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				// Broadcast success intent
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
			}
		}
		// Covers both invalid input and an IOException from save; the error broadcast omits the
		// filename extra when it is null.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast error intent
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * The field is set first, then the name is written with commit, which finishes before
	 * returning, so getStatus called elsewhere afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Always carries the current status name; the filename and playlist id extras are added only
	 * when they are not null.
	 */
	private void broadcastError(String filename, String sourcePlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		}
		if (sourcePlaylistId != null) {
			errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
		}
		sendBroadcast(errorIntent);
	}
	
	
	/**
	 * Runs on the main thread while onHandleIntent may still be busy, so cancellation flags reach
	 * running work; the CANCEL intent is still passed on to super, and onHandleIntent then ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339992.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancellation
				// checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
