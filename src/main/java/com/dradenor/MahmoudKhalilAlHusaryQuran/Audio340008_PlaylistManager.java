/*
 * Runs load, expand and save requests for one shared static playlist, one intent at a time on the
 * IntentService worker thread. onHandleIntent picks a branch by action string: loading and saving
 * go through a Playlist.PlaylistLoader, and expansion builds a Playlist.PlaylistExpander from the
 * current playlist, used as a template, plus four string-array resources. Each branch records its
 * progress with setStatus, which also writes the status to private SharedPreferences so the static
 * helpers can read it from any context. Results and errors go out as broadcasts. CANCEL is caught
 * in onStartCommand on the main thread, which flags and cancels the work the worker thread is
 * doing.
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
 * Loads a saved playlist from device storage; expands a playlist template;
 * and, saves a playlist to device storage.
 * <ul>
 * <li>Load: A saved playlist file is loaded into memory as a Playlist object.
 * <li>Expand: Produces an expanded Playlist object from a Playlist Template,
 * using string arrays, given by resource IDs, of 'Files', 'Titles' of files,
 * 'Descriptions' of files and 'Track' types. 
 * <li>Save: A Playlist object is saved to a file.
 * </ul>
 * 
 * PlaylistManager is not designed to be accessed simultaneously from multiple processes
 * or threads. If multiple requests are received, PlaylistManager will process them
 * sequentially.
 * 
 */
public class Audio340008_PlaylistManager extends IntentService {
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand; the LOAD and EXPAND branches check it once their
	 * work returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance: LOAD and EXPAND replace it on success, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Reads the persisted status, not the instance field, so it reflects the last setStatus call
	 * even after the service has stopped. An absent key gives UNKNOWN, and a stored name that
	 * matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = 
			context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager", 
					Context.MODE_PRIVATE);	
		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * True while a LOAD or EXPAND request is between its first status and its final one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a SAVE is running, or an EXPAND that may go on to save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an instance of PlaylistManager.
	 */
	public Audio340008_PlaylistManager() {
		super("Audio340008_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}	

	@Override
	public void onDestroy() {
	    // Stop any load or expansion still in progress; a save is left to finish.
		if (status != PlaylistStatus.SAVING) {
			// playlistLoader may also hold the saver created by savePlaylist, hence the status
			// check above.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Processes load, save and expand requests.
	 * Reads the action from the request Intent.
	 * This service will look for and handle these actions.<ul>
	 * <li>LOAD (com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.action.LOAD)</li>
	 * <li>EXPAND (com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.action.EXPAND)</li>
	 * <li>SAVE (com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.action.SAVE)</li>
	 * <li>CANCEL (com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.action.CANCEL)</li>
	 * </ul>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;
		String filename = "";

		// Returns without touching the status.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(
					"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			// Default maximum age is one day.
			final long maxAge = intent.getLongExtra(
					"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// A maxAge of 0 or less turns off the age check in loadPlaylist.
				newPlaylist = loadPlaylist(filename, maxAge);
				// A cancelled loader returns null and leaves the status at LOADING, so this branch
				// is what moves it to CANCELLED_LOADING. The expander test also catches an
				// expander left cancelled by an earlier EXPAND in this instance.
				if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(
							"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;						
						loadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedIntent);
					}
				} else {
					// The result is null with status STALE, NOT_FOUND or ERROR_LOADING from
					// loadPlaylist; the status name is sent so receivers can tell these apart.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notLoadedIntent);
				}
			}
		} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The template is whatever LOAD or setCurrentPlaylist last stored, so an EXPAND needs
			// one of those first.
			Playlist playlistTemplate = currentPlaylist;
			String templateId = "";
			if (playlistTemplate != null) {
				templateId = playlistTemplate.id;
				// A missing extra gives 0, which getStringArray below cannot resolve, so it throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
				// A null or empty filename turns saving after expanding off.
				final boolean saveAfterExpanding = 
					filename != null && !"".equals(filename) &&
					intent.getBooleanExtra(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				// Catches a CANCEL that arrived before this request started.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templateId);
					return;
				} else if (playlistTemplate != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = 
						new Playlist.PlaylistExpander(
								playlistTemplate.id, playlistTemplate.title);
						if (playlistExpander != null) {
							String[] files = 
								resources.getStringArray(filesResId);
							String[] titles =
								resources.getStringArray(titlesResId);
							String[] descriptions =
								resources.getStringArray(descriptionsResId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							// The id and title go to the constructor; the rest of the template's
							// metadata is copied here so the expanded playlist keeps it.
							playlistExpander.description = playlistTemplate.description;
							playlistExpander.baseUrl = playlistTemplate.baseUrl;
							playlistExpander.version = playlistTemplate.version;
							
							newPlaylist = playlistExpander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after expand returns, so a CANCEL during expansion, or before the
				// expander existed, is reported as CANCELLED_EXPANDING.
				if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templateId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
								"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later SAVE writes the
							// expanded list, not the template.
							currentPlaylist = newPlaylist;
							expandedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Runs after the EXPANDED broadcast, and savePlaylist moves the status on
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templateId);
					}
				}
			} else {
				// There is no template, so the error carries neither a filename nor a playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(
					"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
			// A null current playlist or an empty filename makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
    		// effect while the worker is busy with an earlier request. The intent is still passed
    		// to super and queued, where onHandleIntent ignores it.
    		if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.action.CANCEL".equals(action)) {
        		cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Asks the service to stop, so onDestroy then cancels whatever load or expansion
				// is left.
				stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;
		if (playlistLoader != null) {
			try {
				// Taken before the read, so the age is measured from when the request began.
				final long now = System.currentTimeMillis();
				playlistLoader.load(
					this, filename);
				// On a cancelled read the result is null and the status stays LOADING; a failed read
				// gives ERROR_LOADING.
				if (!playlistLoader.isCancelled() && 
						!playlistLoader.hasFailed()) {
					// For example, with the default maxAge of 86,400,000 ms, a file stamped two
					// hours earlier has age 7,200,000 and loads as FRESH, while one stamped 25
					// hours earlier (90,000,000) is STALE. A negative age, meaning a timestamp
					// after now, also counts as STALE.
					final long age = now - playlistLoader.timestamp;
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						newPlaylist = null;
					} else {
						// The timestamp is checked before readPlaylist, so a stale file is never
						// read into a Playlist.
						newPlaylist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Reported as NOT_FOUND rather than ERROR_LOADING; FileNotFoundException has to be
				// caught before IOException, its superclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}				
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets CANCEL and onDestroy reach the saver too; onDestroy
			// leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// Set before the broadcast so receivers that call readStatus see SAVED.
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					savedIntent.setAction(
						"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Keeps the instance field for this service's broadcasts and the SharedPreferences copy for
	 * the static readers. commit writes synchronously, so readStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences settings = 
			this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340008.PlaylistManager", 
					Context.MODE_PRIVATE);	
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
}
