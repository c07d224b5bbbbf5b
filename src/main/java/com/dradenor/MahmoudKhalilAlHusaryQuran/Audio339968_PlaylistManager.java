package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time, in arrival order, on a single worker thread. CANCEL is acted
 * on in onStartCommand on the main thread, which is why the worker fields below are volatile.
 */
public class Audio339968_PlaylistManager extends IntentService
{
	// intent actions, extras and preferences
	private static final String PLAYLIST_BROADCAST_ACTION_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339968.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_BROADCAST_ACTION_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339968.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_BROADCAST_ACTION_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339968.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_ACTION_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_BROADCAST_ACTION_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339968.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_EXTRA_FILE_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	private static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339968.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339968.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339968.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339968.PlaylistManager.action.CANCEL";
	private static final String MANAGER_PREFERENCES = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339968.PlaylistManager";
	private static final String MANAGER_PREFERENCE_STATUS = "STATUS";

	// current loaded playlist
	private static Playlist PLAYLIST = null;

	// worker tasks
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * This and loader are replaced by the worker thread and cancelled from the main thread in
	 * onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once set, this stays true for this service instance, so any later LOAD or EXPAND handled by
	 * it reports cancellation.
	 */
	private volatile boolean cancelled = false;

	// current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Construct a new PlaylistManager
	 */
	public Audio339968_PlaylistManager()
	{
		// The name is given to the worker thread.
		super("Audio339968_PlaylistManager");
	}


	/**
	 * Get the currently loaded playlist
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return PLAYLIST;
	}


	/**
	 * Load a playlist from the given file
	 * @param fileName of the serialized file to load
	 * @return the loaded playlist, or null if something goes wrong
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
	{
		// load playlist from the file
		Playlist newPlaylist = null;
		// A new loader is stored in the field before loading so that a cancel arriving during
		// load() reaches this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// load the file, or fail now if a cancel comes in
				final long initialTime = System.currentTimeMillis();
				// Blocks until the file is read or the loader's state is set to CANCELLED from the
				// main thread.
				loader.load(this, fileName);
				// A cancelled load returns without writing a status, so the status stays LOADING.
				// A failed load records ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled())
						writeStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// check whether the loaded file is newer than the threshold
				final long playlistAge = initialTime - loader.timestamp;
				// A maximum age of zero or less turns the check off. A negative age, meaning the
				// saved time is after now, counts as stale.
				if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
					writeStatus(PlaylistStatus.STALE);  // playlist is too old
					return null;
				}

				// otherwise attempt to create the playlist from the loaded data
				newPlaylist = loader.readPlaylist(this);
				writeStatus(PlaylistStatus.FRESH);  // playlist is loaded and fresh
			}
			catch (FileNotFoundException e) {
				// This catch must stay ahead of IOException, because FileNotFoundException is a
				// subclass of it.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Returns null on cancel, failure, stale data or an exception. Except on cancel, the
		// stored status says which one.
		return newPlaylist;
	}


	/**
	 * Read the playlist manager status
	 * @param context of the write operation
	 * @return the current manager status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// return previously stored status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status lives in preferences so that callers without a service instance can read it.
		SharedPreferences preferences = context.getSharedPreferences(MANAGER_PREFERENCES, MODE_PRIVATE);
		// Stored names must match PlaylistStatus constants, because valueOf throws on an unknown
		// name. Renaming a constant breaks reading values already stored.
		if ((preferences != null) && (preferences.contains(MANAGER_PREFERENCE_STATUS)))
			status = PlaylistStatus.valueOf(preferences.getString(MANAGER_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}


	/**
	 * Set the current PLAYLIST to the one passed
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static and shared across the process. It outlives this service instance.
		PLAYLIST = playlist;
	}


	/**
	 * Save a playlist to the file supplied
	 * @param playlist to save
	 * @param fileName to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// save the given playlist to a file
		boolean nopersist = playlist == null || fileName == null || "".equals(fileName);
		if (!nopersist) {
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				// attempt to persist the playlist to the file
				loader.save(this, fileName);
				writeStatus(PlaylistStatus.SAVED);

				// send saved notification
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_BROADCAST_ACTION_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PLAYLIST_EXTRA_FILE_NAME, fileName);
				sendBroadcast(broadcast);

				// Returning here keeps a successful save from reaching the error broadcast below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid input or when save() throws.
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}


	/**
	 * Writes playlist status to shared preferences
	 * @param status to write to preferences
	 */
	private void writeStatus(PlaylistStatus status) {
		// This in-memory copy is what the broadcasts and onDestroy read.
		this.status = status;

		// save current playlist status
		SharedPreferences preferences = getSharedPreferences(MANAGER_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(MANAGER_PREFERENCE_STATUS, status.name());
				// commit() writes synchronously, so readStatus right after returns this value.
				editor.commit();
			}
		}
	}


	/**
	 * Broadcast a playlist error
	 * @param fileName (optional) the file that failed to load or save
	 * @param playlistId (optional) the playlist that failed to expand
	 */
	private void broadcastError(String fileName, String playlistId) {
		// notify activity that the playlist operation failed
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the last written status, so callers must call writeStatus before this method.
		broadcast.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(PLAYLIST_EXTRA_FILE_NAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}


	/**
	 * Determine whether the playlist manager is currently expanding a playlist
	 * @param context ContextWrapper
	 * @return true if the playlist manager is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		// return whether the status is "expanding"
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * Determine whether the playlist manager is currently loading or expanding a playlist
	 * @param context ContextWrapper
	 * @return true if the playlist manager is currently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// return whether the status is "loading" or "expanding"
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Determine whether the playlist manager is currently saving or expanding a playlist
	 * @param context ContextWrapper
	 * @return true if the playlist manager is currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		// return whether the status is "saving" or "expanding"
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public void onDestroy()
	{
		// cancel background activities if we're not currently saving
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}


	/**
	 * Processes queued intents to perform playlist loading and status notifications.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before any work so that isLoadingOrExpanding is true for the whole load.
				writeStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(PLAYLIST_EXTRA_FILE_NAME);
				// The default age limit is 86,400,000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 86400000);
				if ((fileName != null) && (!"".equals(fileName))) {
					// load playlist saved at the given file
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING.
					if (!cancelled && !((loader != null) && loader.isCancelled()) && !((expander != null) && expander.isCancelled())) {
						// return the loaded playlist, or send an error code if it failed to load
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_BROADCAST_ACTION_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before sending so that receivers can fetch it through
								// getCurrentPlaylist.
								PLAYLIST = loadedPlaylist;
								broadcast.putExtra(PLAYLIST_EXTRA_FILE_NAME, fileName);
								sendBroadcast(broadcast);
							}
						}
						else {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_BROADCAST_ACTION_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn the reason from this, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
							broadcast.putExtra(PLAYLIST_EXTRA_FILE_NAME, fileName);
							sendBroadcast(broadcast);
						}
						return;
					}

					// loading was cancelled
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// invalid filename
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);

				// expand tracklists for the currently loaded playlist
				Playlist expandablePlaylist = getCurrentPlaylist();
				if (expandablePlaylist != null) {
					// Captured here so the error broadcasts can name the playlist.
					final String playlistId = expandablePlaylist.id;
					Playlist expandedPlaylist = null;

					// get expandable Playlist and options
					final int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(PLAYLIST_EXTRA_FILE_NAME);
					// A save follows only for a non-empty file name.
					final boolean saveAfterExpanding = (saveFileName != null) && (!"".equals(saveFileName)) && intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);

					// expand this playlist
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandablePlaylist.id);
						return;
					}
					else if ((expandablePlaylist != null)) {
						final Resources resources = getResources();
						if (resources != null) {
							// expand the playlist's tracklists from resources
							expander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.title);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								expander.description = expandablePlaylist.description;
								expander.author = expandablePlaylist.author;
								expander.category = expandablePlaylist.category;
								expander.language = expandablePlaylist.language;
								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// if we were cancelled, return a cancellation message
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expandedPlaylist != null) {
						// the expanded playlist replaces the loaded one
						writeStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_BROADCAST_ACTION_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// As with loading, the playlist is replaced before receivers are told.
							PLAYLIST = expandedPlaylist;
							broadcast.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}

						// if intent requested it, and user actually specified a filename, save the playlist now that it's been expanded
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveFileName);

						// return from the playlist expander thread
						return;
					}

					// expanding failed
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// no playlist loaded to expand
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PLAYLIST_EXTRA_FILE_NAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// All cancel handling happens in onStartCommand. Nothing is left to do once this
				// intent reaches the queue.
				return;
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel can interrupt a load or
		// expand already running on the worker.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service leads to onDestroy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
