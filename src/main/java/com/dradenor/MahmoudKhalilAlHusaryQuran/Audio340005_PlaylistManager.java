package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for loading, expanding and saving Playlist data. The
 * service can be told to cancel its current work, and it stores its status in
 * shared preferences so that the status outlives an Activity being destroyed.
 * <p>
 * Results are reported by broadcast Intents.
 * </p>
 */
public class Audio340005_PlaylistManager extends IntentService {
	/** Playlist status shared preference name */
	private static final String PREFS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager";
	/** Persisted value name for playlist status */
	private static final String PREFS_STATUS = "STATUS";
	/** Action to load a playlist from file */
	public static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.action.LOAD";
	/** Action to expand the current playlist */
	public static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.action.EXPAND";
	/** Action to save the current playlist */
	public static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.action.SAVE";
	/** Action to cancel the current work */
	public static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.action.CANCEL";
	/** Intent extra param to pass a filename */
	public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
	/** Intent extra param to pass the max allowed checkpoint age in ms */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Intent extra param to pass the resource Id holding valid track filenames */
	public static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
	/** Intent extra param to pass the resource Id holding valid track titles */
	public static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
	/** Intent extra param to pass the resource Id holding valid track descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Intent extra param to pass the resource Id holding valid track TrackType identifiers */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Intent extra param to pass the playlist identifier */
	public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
	/** Intent extra flag telling whether the playlist is to be saved once it has been expanded */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Intent extra param to pass the playlist manager status */
	public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
	/** Intent broadcast when a playlist has been loaded into memory */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Intent broadcast when a playlist cannot be found/read */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Intent broadcast when a playlist has been expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Intent broadcast when an in-memory playlist has been written to file */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Intent broadcast for generic errors */
	public static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.ERROR";
	/** The 'current' playlist maintained by this service */
	private static Playlist currentPlaylist;
	/** Current load/save status of the playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Has the service been advised to immediately cancel what it is doing */
	private volatile boolean cancelled = false;
	/** Used during loading and saving */
	private volatile Playlist.PlaylistLoader loader = null;
	/** Used during playlist expansion */
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Create a new instance.
	 */
	public Audio340005_PlaylistManager() {
		// The name given to IntentService names the worker thread on which onHandleIntent runs.
		super("Audio340005_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Get the internally held current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// The static field outlives any single service instance, so activities can read the last
		// loaded or expanded playlist after the service has stopped.
		return currentPlaylist;
	}

	/**
	 * Set the internally held current playlist.
	 * @param playlist that is to be held as the current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio340005_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Ascertain from the stored status whether the playlist manager is
	 * currently loading or expanding a playlist.
	 * @param context the application context
	 * @return true if a playlist is being loaded or expanded, else false
	 */
	static boolean isLoading(final ContextWrapper context) {
		// The persisted status is read, so it still answers after the service is gone. EXPANDING
		// counts as loading and saving because an expansion may end with a save.
		final PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Ascertain from the stored status whether the playlist manager is
	 * currently saving or expanding a playlist.
	 * @param context the application context
	 * @return true if a playlist is being saved or expanded, else false
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Ascertain from the stored status whether the playlist manager is
	 * currently expanding a playlist.
	 * @param context the application context
	 * @return true if a playlist is being expanded, else false
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get the status value stored in a SharedPrefs store for this playlist
	 * manager.
	 * @param context the application context
	 * @return playlist manager status value if stored, else PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A missing key yields UNKNOWN; a stored name matching no PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
					status.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/*
		 * Stop any unfinished loader work unless a save is in progress, and
		 * cancel any unfinished expansion.
		 */
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isRunning()
					|| loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the CANCEL action directly on arrival: flags the service as
	 * cancelled, stops the current loader and expander and stops the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while another intent is still being handled on the worker thread; hence the
		// volatile fields. The flag is never cleared, so later LOAD or EXPAND work on this
		// instance ends as cancelled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() leads to onDestroy, which also cancels any unfinished load or
				// expansion.
				stopSelf();
			}
		}
		// CANCEL is still queued by super, but onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is persisted before any work, so isLoading() from other components
				// sees LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				/*
				 * The max age is the maximum number of ms a checkpoint may
				 * have before it is no longer used. Defaults to a day.
				 */
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																								86400000); //24 * 3600 * 1000 = 86400000 ms = 1 day
				// Missing filename: ERROR broadcast with ERROR_LOADING and no filename extra when
				// it is null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the null test, so a cancelled load reports
				// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
				if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers calling
							// getCurrentPlaylist() see the new playlist.
							Audio340005_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// return playlist not loaded with REASON stored in the status value
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds the reason set by loadPlaylist, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once, so the whole expansion uses one playlist even if setCurrentPlaylist
				// runs meanwhile.
				final Playlist source = Audio340005_PlaylistManager.currentPlaylist;
				if (source != null) {
					final String playlistId = source.id;
					// These ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four extras are required.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					/*
					 * The saveAfter flag is only set if a non-empty filename
					 * has been passed in too.
					 */
					final boolean saveAfter = ((filename != null) && !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						if (source != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before expanding so CANCEL or onDestroy can
								// cancel it mid-run.
								expander = new Playlist.PlaylistExpander(source.id,
										source.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] types = resources.getStringArray(typesResId);
									// Metadata is copied from the source so the expanded playlist
									// keeps it.
									expander.description = source.description;
									expander.created = source.created;
									expander.author = source.author;
									expander.updated = source.updated;
									playlist = expander.expand(files, titles, descriptions,
											types).build();
								}
							}
						}
					}
					// Checked before the result, so a cancelled expansion never replaces the
					// current playlist, also when the cancel came before the expander existed.
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Audio340005_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcast);
							}
							// The save runs after EXPANDED is broadcast, so the stored status then
							// moves on to SAVING and SAVED or ERROR_SAVING.
							if (saveAfter) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// EXPAND needs a current playlist, so a LOAD must have succeeded first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; null gives ERROR_SAVING.
				savePlaylist(Audio340005_PlaylistManager.currentPlaylist, filename);
			}
		}
	}

	/**
	 * Read a playlist from permanent storage. Runs on the IntentService's
	 * worker thread. A null result means that the playlist is not loaded.
	 * @param filename of the playlist to load
	 * @param maxAge in ms the playlist checkpoint can have to be used. A value
	 *          of 0 or less means "do not check aging"
	 * @return Playlist the loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the load's own duration is not counted in the age.
				final long checkpointTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long checkpointAge = (checkpointTime - loader.timestamp);
					// With maxAge 86400000, a timestamp 90000000 ms old is stale. A negative age,
					// meaning a checkpoint in the future, is stale too. maxAge 0 or less skips the
					// check.
					if ((maxAge > 0) && ((checkpointAge < 0) || (checkpointAge > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Save the in-memory playlist to a permanent store.
	 * @param playlist the in-memory playlist
	 * @param filename the name of the file to save the playlist to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Bad input is rejected before a loader replaces the field.
		if ((playlist == null) || (filename == null)
				|| ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// onDestroy leaves this loader alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Persist the current status of the Playlist this Service has been tasked
	 * to manage.
	 * @param status set
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field serves in-process reads and broadcast extras; commit() writes synchronously,
		// which is acceptable on the worker thread and makes the status visible at once to
		// getStoredStatus().
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error together with the current status.
	 * @param filename of the playlist, may be null
	 * @param playlistId of the playlist, may be null
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the last status set, so callers set the error status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
}
