package com.dradenor.MahmoudKhalilAlHusaryQuran;

import static com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL is handled in
 * onStartCommand on the main thread so it can reach the job already running. Status is mirrored to
 * SharedPreferences so the static checks can read it from other components.
 */
public class Audio340031_PlaylistManager extends IntentService {

	// Internal status of PlaylistManager. 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set when the client asks to cancel the operation in progress.
	private volatile boolean cancelled;

	// Current Playlist loaded/expanded/saved via PlaylistManager.
	private static Playlist loadedPlaylist;

	// Playlist loader (also used for saving).
	private volatile Playlist.PlaylistLoader loader;

	// Playlist expander.
	private volatile Playlist.PlaylistExpander expander;

	// Default constructor.
	public Audio340031_PlaylistManager() {
		super("Audio340031_PlaylistManager");
	}
	
	/*
	 * Checks the status value in Prefs
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String strStatus;
		SharedPreferences prefs = cw
				.getSharedPreferences(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager",
						Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				strStatus = prefs.getString("STATUS", status.name());
				// valueOf throws IllegalArgumentException for a string that names no constant, so
				// renaming a PlaylistStatus constant breaks values already stored.
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}



	// Sends a broadcast indicating the error occurred.
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers set the error status before
		// calling this.
		broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}

	// Method to check if expanding.
	static boolean isExpanding(ContextWrapper cw) {
		boolean result = false;
		// Reads the persisted value, so it reflects the last setStatus of any instance.
		PlaylistStatus prevStatus = readStatus(cw);
		result = prevStatus == EXPANDING;
		return result;
	}

	// Method to check if loading or expanding.
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus prevStatus = readStatus(cw);
		result = prevStatus == LOADING
		|| prevStatus == EXPANDING
		;
		return result;
	}

	// Method to check if saving or expanding.
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus prevStatus = readStatus(cw);
		result = prevStatus == SAVING
		|| prevStatus == EXPANDING
		;
		return result;
	}

	// Default maximum age of a loaded playlist file (one day).
	private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop the active loader (unless saving) and expander.
		if (this.status != SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Sets the status over the PlaylistManager.
	private void setStatus (PlaylistStatus value) {
		// commit() writes synchronously, so the stored status is already updated when the
		// following broadcast goes out.
		this.status = value;
		SharedPreferences prefs = this.getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager",
                Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * 
	 * Getter for PlaylistManager's LoadedPlaylist.
	 * 
	 * @return The LoadedPlaylist object.
	 * 
	 */

	static Playlist getLoadedPlaylist() {
		// Static, so the playlist outlives this service instance. EXPAND and SAVE both act on
		// whatever is held here.
		return loadedPlaylist;
	}

	/**
	 * 
	 * Setter for PlaylistManager's LoadedPlaylist.
	 * 
	 * @param playlist The Playlist to be used as LoadedPlaylist.
	 * 
	 */

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * 
	 * Loads a Playlist from a file.
	 * 
	 * @param fileName Filename of the file to load.
	 * @param maxAgeMillisecs Maximum accepted time difference between the file's date 
	 * and the current time (zero or less accepts any age). If exceeded, the status
	 * is set to STALE.
	 * @return The loaded Playlist, or <code>NULL</code> if the file is too old,
	 * cannot be found, the load was cancelled or an error occurs during 
	 * the load process.  
	 * 
	 */

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		// A new loader per load. CANCEL and onDestroy reach it through this field.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// On cancel the status stays LOADING, on failure it is ERROR_LOADING, and null is
				// returned. The caller picks the broadcast.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long lastModifiedMillisecs = loader.timestamp;
					// Example: with a max age of 86,400,000 and a file changed 90,000,000 ms ago,
					// the status becomes STALE and null is returned. A negative difference is also
					// stale unless the max age is zero or less.
					long diffInAge = now - lastModifiedMillisecs;
					if (maxAgeMillisecs <= 0
							|| (diffInAge >= 0 && diffInAge <= maxAgeMillisecs)) {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(FRESH);
					} else {
						setStatus(STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay before IOException, its superclass.
				setStatus(NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Saves the playlist to a file.
	 * 
	 * @param playlist The playlist to be saved.
	 * @param fileName will be the final filename of the Playlist file.
	 * If an error occurs, it's broadcasted.
	 */

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty name, is reported as ERROR_SAVING without writing
		// anything.
		if (playlist != null 
				&& fileName != null 
				&& !"".equals(fileName)) {
			setStatus(SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.action.LOAD".equals(action)) {
				// LOAD action: Retrieves info from extras and starts Loading
				// process.
				setStatus(LOADING);
				String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// A missing extra falls back to one day. Pass zero or less to accept any age.
				long maxAgeMillisecs = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				boolean loadCancelled = false;
				if (fileName != null && !"".equals(fileName)) {
					loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Checked after the load returns, so a cancel that arrived during reading reports
				// CANCELLED_LOADING.
				loadCancelled = cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled());
				if (loadCancelled) {
					setStatus(CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before sending, so receivers can fetch
						// it via getLoadedPlaylist.
						setLoadedPlaylist(loadedPlaylist);
						broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				}   
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND action: Retrieves info from extras and starts
				// Expanding process.
				setStatus(EXPANDING);
				// Local snapshot, so a later setLoadedPlaylist does not change the source
				// mid-expansion.
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				int filesResID = 0;
				int titlesResID = 0;
				int descrsResID = 0;
				int typesResID = 0;
				String ID = currentPlaylist.id;
				// All four IDs must name array resources. getStringArray throws
				// Resources.NotFoundException for the default 0.
				filesResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
				descrsResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				typesResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// Only a non-empty name enables saving.
				boolean saveAfterExpansion = fileName != null && !"".equals(fileName)
				&& intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				Resources res = null;
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else {
					res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descrs = res
									.getStringArray(descrsResID);
							String[] types = res.getStringArray(typesResID);
							Playlist.PlaylistExpander currentExpander = expander;
							// The metadata is copied so the expanded playlist keeps the source's
							// creator, info, annotation and image.
							currentExpander.author = currentPlaylist.author;
							currentExpander.info = currentPlaylist.info;
							currentExpander.description = currentPlaylist.description;
							currentExpander.image = currentPlaylist.image;
							expandedPlaylist = currentExpander.expand(files, titles, descrs, types).build();
						}
					}
				}
				if (cancelled || (expander != null && expander.isCancelled())) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, ID);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					// PLAYLIST_EXPANDED is sent before saving starts, so receivers see EXPANDED
					// before SAVING or SAVED.
					if (saveAfterExpansion) {
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, ID);
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVE action: Retrieves info from extras and starts Saving
				// process.
				setStatus(SAVING);
				String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// Saves the playlist currently held statically. If none is held, the result is
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL action: Cancels the loading/expanding operation in progress.
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340031.PlaylistManager.action.CANCEL".equals(action)) {
				// Volatile, so the worker thread sees it on its next check.
				cancelled = true;
				if (loader != null) {
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // we use a LoaderState to mark the cancellation.
					} 
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service.
				stopSelf();
			}
		}
		// The default return also queues CANCEL to onHandleIntent, where it matches no action and
		// is ignored.
		return super.onStartCommand(intent, flags, startID);
	}

}
