/*
 * Runs playlist work on a background worker: it loads a saved playlist from a file, expands the
 * current playlist from string-array resources and saves it. Each request arrives as an Intent,
 * and onHandleIntent handles them one at a time. Results go out as broadcasts that carry the
 * filename or the playlist id. Every status change is written to private SharedPreferences, so
 * other components can check progress through readStatus and the is... helpers. The loaded or
 * expanded playlist lives in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist.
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

public class Audio340032_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and kept after it is destroyed while the process
	 * lives. Only a successful load or expand, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it, so
	 * setStatus has to run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand sets it on the main thread while the worker thread reads it.
	 * Nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on each load or save. onStartCommand and onDestroy reach into it from the main
	 * thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private static final String PACKAGE_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager";
	private static final String EXTRA_PACKAGE_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra";
	public static final String ACTION_LOAD_PLAYLIST = PACKAGE_NAME + ".action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = PACKAGE_NAME + ".action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = PACKAGE_NAME + ".action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";
	public static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".PLAYLIST_ID";
	private static final String BROAD_PACKAGE_NAME = PACKAGE_NAME + ".broadcast";
	public static final String ACTION_PLAYLIST_LOADED = BROAD_PACKAGE_NAME + ".PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = BROAD_PACKAGE_NAME + ".PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROAD_PACKAGE_NAME + ".PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROAD_PACKAGE_NAME + ".PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = BROAD_PACKAGE_NAME + ".ERROR";
	private static final String PREFS_FILE = PACKAGE_NAME;
	private static final String STATUS_KEY = "STATUS";

    public Audio340032_PlaylistManager() {
        super("Audio340032_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns null when the file is stale, missing, cancelled or unreadable, and sets the status
     * to match. If the header fails without an exception, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;

    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			long milliNow = System.currentTimeMillis();

    			loader.load(this, filename);	// Header first, so the age can be checked before the actual loading
    			if (!loader.isCancelled() && !loader.hasFailed()) {
	                // Age is measured against the time taken before the header was read. For
	                // example, a file stamped two hours earlier gives 7,200,000 ms.
	                long ageMs = milliNow - loader.timestamp;
	                // With the one-day default of 86,400,000 ms, that 7,200,000 ms age passes and
	                // the body is read. An age of zero or less on the max disables the check. A
	                // negative age, where the timestamp is after milliNow, counts as stale.
	                if (maxAgeMillisecs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMillisecs)) { 
		                // Recent or no max age set => Do the actual loading...
		    			playlist = loader.readPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
	                } else {
	                	setStatus(PlaylistStatus.STALE);
	                }
    			} else if (!loader.isCancelled()) {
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

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent startIntent = new Intent();
					startIntent.setAction(ACTION_PLAYLIST_SAVED);
					startIntent.addCategory(Intent.CATEGORY_DEFAULT);
					startIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(startIntent);

					// The early return keeps a successful save off the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Save new status...
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
		        prefsEditor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so readStatus called from elsewhere sees the new
				// value once setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errIntent = new Intent();
		errIntent.setAction(ACTION_ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers set the failure status first.
		errIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
    	// An active save is left to finish. A pending or running load is cancelled by setting its
    	// state directly.
    	if (status != PlaylistStatus.SAVING) {
    		if ((loader != null) && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no extra is given, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMilli = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);	// 1 day default max age

				if ((filename != null) && (!"".equals(filename))) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMilli);
					
					// Cancellation is checked first, so a cancel wins even when loadPlaylist
					// returned a playlist. In that case the result is dropped and currentPlaylist
					// is not changed.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) { 
						if (newPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot of the static field, so a setCurrentPlaylist call during expansion
				// does not change which playlist is expanded.
				Playlist tmpPlaylist = currentPlaylist;
				if (tmpPlaylist != null) {
					Playlist newPlaylist = null;
					String id = tmpPlaylist.id;
					// Each of these ids must name a string-array resource. Otherwise
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty filename asks for a save.
					final boolean doSave = (filename != null) && (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tmpPlaylist.id);
						return;
					} else if (tmpPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title, and
							// its metadata is copied over before expand. The built playlist
							// therefore keeps the same id, which is why id was saved earlier for
							// the error broadcasts.
							expander = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.title);
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = tmpPlaylist.description;
								expander.category = tmpPlaylist.category;
								expander.author = tmpPlaylist.author;
								expander.image = tmpPlaylist.image;
								newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during expansion throws away the built playlist.
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(playlistExpandedIntent);
						}

						// The save runs after the expanded broadcast. The stored status then moves
						// on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist also sets SAVING, but only after its argument checks pass. Setting
				// it here first means a failing check still goes from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, while IntentService would otherwise queue this
		// intent behind the running work. Handling cancel here lets it flag the active loader and
		// expander at once.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
