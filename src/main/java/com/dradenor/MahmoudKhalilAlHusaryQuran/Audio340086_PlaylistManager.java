/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and keeps the result in a static currentPlaylist that other components read. Each step
 * records a PlaylistStatus twice: in the volatile status field, and under "STATUS" in private
 * SharedPreferences, where the static helpers read it from any ContextWrapper. Outcomes go out as
 * broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR
 * carrying the status name. A CANCEL intent is caught in onStartCommand on the main thread, so it
 * can flag the loader or expander that is working at that moment. EXPAND starts from
 * currentPlaylist, so a load or setCurrentPlaylist must come first.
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

/**
 * <p>The Audio340086.PlaylistManager service is the container of the Playlist model and offers to the UI and other components
 * some of the Playlist operations (load, expand, save), which execute asynchronously and
 * communicate with other components via broadcast intents.</p>
 */
public class Audio340086_PlaylistManager extends IntentService {

	/**
	 * The name given to super is the name of the IntentService worker thread.
	 */
	public Audio340086_PlaylistManager() {
		super("Audio340086_PlaylistManager");
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.action.CANCEL".equals(intent.getAction())) {			
			cancelled = true;
			if (this.store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// CANCEL still goes to super, so it is also queued and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Static, so the playlist outlives each service instance and is shared with every component in
	 * the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * broadcastError reads this field, so each caller sets the status before it reports.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
    }
    /**
     * Gives UNKNOWN when the key is absent; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish; a running or pending
		// expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.store != null) {
				if (this.store.isRunning() || this.store.isPending()) {
					this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// With no extra the maximum age is 86,400,000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty filename skips the loader and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load, whichever way it was signalled; any
					// playlist that was read is discarded and currentPlaylist stays as it was.
					if (cancelled || 
							(store != null && store.isCancelled()) 
							||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);					
							// currentPlaylist changes only on success; loadPlaylist has already
							// set the status to FRESH.
							currentPlaylist = playlist;								
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {				
						Intent broadcast = new Intent();
						broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());				
						broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static is read once here, so the whole expansion works on one source even if
				// another thread replaces currentPlaylist.
				Playlist source = currentPlaylist;
				if (source != null) {					
					String playlistId = source.id;
					// All four resource IDs default to 0 when the extra is missing.
					int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
					// Saving needs both SAVE_AFTER_EXPANDING set to true and a filename that is
					// neither null nor empty.
					boolean save = filename != null && !"".equals(filename);
					save = save && intent.getBooleanExtra(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field, not a local, so a CANCEL arriving during expand()
							// can reach it.
							expander = new Playlist.PlaylistExpander(
									source.id, source.title);
							if (expander != null) {
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								expander.author = source.author;
								expander.description = source.description;
								expander.info = source.info;
								// The four parallel string arrays are turned into tracks, and
								// build() gives the new Playlist.
								playlist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// The expander's own cancelled state is checked first, then the service flag,
					// before anything is published.
					if ((expander != null && expander.isCancelled()) || (cancelled && playlist != null)) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);					
							// currentPlaylist is replaced and PLAYLIST_EXPANDED is sent before the
							// save, so receivers may see that broadcast followed by PLAYLIST_SAVED
							// or ERROR.
							currentPlaylist = playlist;								
							broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, finds no file or throws an
	 * IOException; each of these cases except cancellation sets a matching status. The store field
	 * is replaced first so that CANCEL can mark this loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before the load, so the time the read takes does not count
				// towards the file's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled()) {
					return playlist;
				}
				if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long then = store.timestamp;
				long age = now - then;
				// A maxAgeMillis of 0 or less turns the age check off. With a max of 86,400,000:
				// now 1,000,000,000 and timestamp 913,600,000 give an age of exactly 86,400,000,
				// which is FRESH; a timestamp later than now gives a negative age, which is STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = store.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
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
	 * The saved flag sends every path that does not complete store.save to ERROR_SAVING with an
	 * ERROR broadcast, including a null playlist, a null or empty filename and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The store field now wraps the playlist being written; onDestroy reads it and spares
			// it while the status is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					Intent broadcast = new Intent();
					broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a component that calls getStoredStatus right after the
	 * broadcast already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist ID extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());				
		if (filename != null) {
			broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}


}
