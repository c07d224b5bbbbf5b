/*
 * Runs playlist requests one at a time on a worker thread: loading a playlist from a file,
 * expanding the current playlist into tracks from string-array resources, and saving it back to a
 * file. Each step writes its status name to private SharedPreferences, so static helpers can read
 * it from any context, and reports its outcome by broadcast. Loaded or expanded playlists go into
 * a static field, which EXPAND and SAVE read, so those requests need a successful LOAD or EXPAND
 * first. A CANCEL request is caught in onStartCommand before queueing; it sets a flag, cancels any
 * loader or expander, and stops the service.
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

public class Audio340057_PlaylistManager extends IntentService {
	// Static fields
	private static Playlist currentPlaylist;
	// Non-static fields
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand; onHandleIntent checks it after loading or
	 * around expanding.
	 */
	private volatile boolean cancelled;
	// The IntentService requires a constructor with no parameters.
	public Audio340057_PlaylistManager() {
		super("Audio340057_PlaylistManager");
	}
	/**
	 * Returns null for a stale, missing, failed or cancelled file, leaving the reason in status. A
	 * cancelled load sets no status here, so it stays LOADING until onHandleIntent records
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in the field so that a CANCEL arriving on the main thread can reach this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long timeNow = System.currentTimeMillis();
				// Open the playlist file
				playlistLoader.load(this, filename);
				// If loading was cancelled or failed, don't load the playlist.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillisecs = timeNow - playlistLoader.timestamp; 
					// Load it if any age is allowed or the saved playlist
					// is not older than the maximum age.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					// Failed without an exception
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException, its superclass, so a missing file is reported as
				// NOT_FOUND rather than as a loading error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Needs a non-null playlist and a non-empty filename; ends with a PLAYLIST_SAVED broadcast or
	 * an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves a loader alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the playlist has been saved.
					Intent sentIntent = new Intent();
					sentIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_SAVED");
					sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sentIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(sentIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * The field and the stored preference are both updated; commit writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * The STATUS extra is read from the field, so callers set the failing status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error intent.
		Intent sentIntent = new Intent();
		sentIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.ERROR");
		sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sentIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) sentIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) sentIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(sentIntent);
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancellation, whether the service flag, the loader or the expander,
					// routes to CANCELLED_LOADING even when a playlist was read.
					if (!cancelled && ((playlistLoader == null) || (playlistLoader != null && !playlistLoader.isCancelled())) 
							&& ((playlistExpander == null) || (playlistExpander != null && !playlistExpander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that the playlist has been loaded.
								Intent sentIntent = new Intent();
								sentIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_LOADED");
								sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so receivers can fetch it with
								// getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								sentIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(sentIntent);
							}
						} else {
							// Broadcast that the playlist has not been loaded.
							Intent sentIntent = new Intent();
							sentIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells why: STALE, NOT_FOUND or ERROR_LOADING.
							sentIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
							sentIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(sentIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails before any file is opened.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist collapsedPlaylist = getCurrentPlaylist();
				if (collapsedPlaylist != null) {
					Playlist expandedPlaylist = null;
					// Captured up front so every later error broadcast can name the playlist.
					String playlistId = collapsedPlaylist.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for an id it can't find, such as the default 0.
					int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
					// A null or empty filename turns saving off.
					boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Cancelled before expanding started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, collapsedPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
							if (playlistExpander != null) {
								String[] audioFilenames = resources.getStringArray(filesResId);
								String[] audioTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the collapsed playlist so the built
								// playlist keeps it alongside the new tracks.
								playlistExpander.description = collapsedPlaylist.description;
								playlistExpander.author = collapsedPlaylist.author;
								playlistExpander.category = collapsedPlaylist.category;
								playlistExpander.image = collapsedPlaylist.image;
								expandedPlaylist = playlistExpander
										.expand(audioFilenames, audioTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancelled while expanding.
					if ((playlistExpander != null && playlistExpander.isCancelled()) || (cancelled && expandedPlaylist != null)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// Broadcast that the playlist has been expanded.
							Intent sentIntent = new Intent();
							sentIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							sentIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers reading getCurrentPlaylist
							// get the expanded version.
							setCurrentPlaylist(expandedPlaylist);
							sentIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(sentIntent);
						}
						// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}
		}
	}
	/* 
	 Handles a cancel command as soon as it arrives instead of queueing it
	 for onHandleIntent, and calls stopSelf when it receives one.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread as the request arrives, possibly while the worker thread
				// is still inside onHandleIntent.
				cancelled = true;
				// Cancel the playlist loader.
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state directly; isCancelled on it
					// then reports true.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel the playlist expander.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop the service.
				stopSelf();
			}
		}
		// The superclass queues every intent, so CANCEL also reaches onHandleIntent later, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled unless status is SAVING, in which case a save
		// under way is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Reads the persisted status, so it works from any context without a running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Also true while EXPANDING.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Also true while EXPANDING, since an expansion may be followed by a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * Null until a load or expansion has succeeded in this process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Gives UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager", Context.MODE_PRIVATE); 
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
}
