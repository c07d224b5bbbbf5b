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
 * A service responsible for working with a {@link Playlist} via a background
 * thread.<br/>
 * <br/>
 * The thread can either load a playlist, save a playlist to a file, or expand
 * a playlist. Expanding a playlist adds information and lists of tracks to a
 * playlist from string-array resources. Any thread task can be aborted.<br/>
 * <br/>
 * Intent can tell the service to either load a playlist, expand the current
 * playlist, save the current playlist, or cancel a task.
 * 
 * @see Playlist
 */
public class Audio340017_PlaylistManager extends IntentService {
	/**
	 * One preferences file holds the status, so readStatus() can read it from any component
	 * without a service instance.
	 */
	static final String PREFS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340017.PlaylistManager";
	private static final String STATUS_PREF_ID = "STATUS";
	protected static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340017.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340017.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340017.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340017.PlaylistManager.action.CANCEL";
	protected static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String ACTION_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340017.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String ACTION_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340017.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String ACTION_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340017.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String ACTION_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String ACTION_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340017.PlaylistManager.broadcast.ERROR";
	protected static final long ONE_MINUTE_MILLISECS = 60000;
	protected static final long ONE_HOUR_MILLISECS = 60 * ONE_MINUTE_MILLISECS;
	protected static final long TWELVE_HOURS_MILLISECS = 12 * ONE_HOUR_MILLISECS;
	/**
	 * 2 * 12 * 60 * 60,000 = 86,400,000 ms, the default max age for ACTION_LOAD.
	 */
	protected static final long ONE_DAY_MILLISECS = 2 * TWELVE_HOURS_MILLISECS;
	/**
	 * Static so the playlist outlives each short-lived service instance; ACTION_EXPAND and
	 * ACTION_SAVE work on whatever was last loaded or expanded.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand() writes these fields on the main thread while
	 * onHandleIntent() reads them on the worker thread. cancelled is never cleared, so a later
	 * LOAD or EXPAND on this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a file. Handles the case if the file does not
	 * exist, or the playlist is too old and stale to be used.
	 * 
	 * @param filename
	 *            The filename of the playlist to load.
	 * @param maxAge
	 *            The maximum age in milliseconds of the playlist to be loaded.
	 *            The playlist will not be loaded and should be refreshed from
	 *            resources if older than this age.
	 * @return Loaded playlist, or null if there was a problem. A problem can be
	 *         the playlist cannot be found, or the playlist is too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before open(), so the time spent opening does not add to the age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null. A cancel leaves whatever status the caller set; a failure sets
				// ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long playlistAge = timeNow - loader.timestamp;
				// Playlist is too old to be used
				if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The stored name must match a PlaylistStatus constant, or valueOf() throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio340017_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(STATUS_PREF_ID))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_ID, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to a file.
	 * 
	 * @param playlist
	 *            The playlist to be saved to file. If this is null, then an
	 *            error will be broadcast.
	 * @param filename
	 *            The name of the file for which to save the playlist. If this
	 *            is null, then an error will be broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is rejected the same way as null.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status is kept in the field for broadcasts and in preferences for other components.
	 * commit() writes synchronously, so readers see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_ID, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS takes the current field, so setStatus() must run before this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * EXPANDING also counts as loading and as saving in the two checks below.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio340017_PlaylistManager() {
		super("Audio340017_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A running save is left to finish; only reads and expansions are cancelled here.
	 */
	@Override
	public void onDestroy() {
		// A save task is not cancelled
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs through the specified "intent" command. Possible commmands are load
	 * a playlist, expand loaded playlist, save loaded playlist. A cancel
	 * command is handled in onStartCommand(). Upon completing, or failing a
	 * task, an intent broadcast is sent.
	 * 
	 * @param intent
	 *            The intent to process, like "load" a playlist, "save" a
	 *            playlist, "expand" playlist, cancel task.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs these one at a time on its single worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading, so a cancel that arrives mid-load yields
				// CANCELLED_LOADING rather than LOADED.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Playlist was loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Playlist was not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
			    // Expand the playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = getCurrentPlaylist();
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so error broadcasts can name the playlist even if expansion fails.
				String playlistID = source.id;
				// Every resource id extra must be supplied; getStringArray() throws for id 0.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null or empty filename turns saving off.
				final boolean saveAfterExpanding = ((filename != null) && !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander != null) {
							String files[] = resources.getStringArray(filesResID);
							String titles[] = resources.getStringArray(titlesResID);
							String descriptions[] = resources.getStringArray(descriptionsResID);
							String trackTypes[] = resources.getStringArray(trackTypesResID);
							// Metadata is copied so the expanded playlist keeps the source's
							// version, description, revision and source.
							expander.version = source.version;
							expander.description = source.description;
							expander.source = source.source;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build(), so a cancel during expansion, or before the expander
				// existed, discards the result.
				if (cancelled || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						// Playlist was expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the optional save, so the save writes the expanded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save the playlist
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand() runs at once on the main thread. Through
		// onHandleIntent() it would wait behind the running task. super still queues the intent,
		// which onHandleIntent() then ignores.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}

}
