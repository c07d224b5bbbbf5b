/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It reports
 * each outcome through broadcasts and records a status that other components read back from shared
 * preferences. A load reads a named file, rejects it if it is older than the requested age, and
 * publishes the result as the process-wide loaded playlist. An expand rebuilds that loaded
 * playlist from four string-array resources and may then save it, and a save writes the loaded
 * playlist to a file, so both depend on a prior successful load. Cancel requests skip the worker
 * queue and flag the running loader or expander directly.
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
 * Each request is an intent whose action picks the operation; results go out as broadcasts in the
 * default category carrying the filename, playlist id or status name.
 */
public class Audio339981_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD_PLAYLIST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.action.LOAD";
    /**
     * Read by load and save, and by expand only when saving afterwards; it is echoed back in load
     * and save broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds for a load; absent means 86400000, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_EXPAND_PLAYLIST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.action.EXPAND";
    /**
     * All four resource-id extras default to 0 when absent and each is passed to getStringArray,
     * so an expand request needs a valid array id in every one.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE_PLAYLIST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_CANCEL_PLAYLIST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.ERROR";
    /**
     * Carries a PlaylistStatus constant name, taken from the status field at the moment of
     * sending.
     */
    public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the last status, so the status can be read through getStatus
     * without a service instance.
     */
    private static final String SHARED_PREFERENCES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the result of a load or expand outlives this service instance and can be read by
     * expand, save and other classes in the package while the process lives.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Set on the main thread by a cancel request and read on the worker thread between steps;
     * volatile makes the write visible there.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status this instance set; broadcasts and onDestroy read this
     * field rather than preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio339981_PlaylistManager() {
        super("Audio339981_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFERENCES_ID, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
            }
        }
        return status;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Replaced by each load or save, so a cancel request reaching onStartCommand acts on whichever
     * loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Returns the playlist and sets FRESH only when the file loads, was not cancelled and is young
     * enough; other paths return null with a status explaining why, except cancellation, which
     * leaves the status for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long validForMilliSeconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading so the age is measured from the request time, not from
                // after a possibly slow read.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // Cancellation returns without touching status; onHandleIntent detects it and sets
                // CANCELLED_LOADING.
                if (loader.isCancelled()) return null;

                if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
                // Example: a limit of 86400000 and a file stamp 90000000 ms before now gives age
                // 90000000, over the limit, so STALE; a stamp after now gives a negative age, also
                // STALE.
                long age = timestamp - loader.timestamp;
                // Timestamp check does nothing if validForMilliSeconds <= 0
                if (validForMilliSeconds > 0L) {
                    if (age < 0L || age > validForMilliSeconds) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // The playlist is built only after the age check passes, so a stale file is never
                // turned into a playlist.
                Playlist playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;

            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; otherwise, or when writing
     * throws, it falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before writing so that onDestroy sees SAVING and leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                // Status is committed before the broadcast, so a receiver calling getStatus sees
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set this class's local status field and put it to shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // commit writes synchronously, so getStatus called from any component right after this
        // returns the new value.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_ID, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first for the broadcast to report the
     * right failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so callers need no reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while a playlist is being saved
        if (!PlaylistStatus.SAVING.equals(status)) {
            // Only a loader that is pending or running is marked cancelled; a finished one is left
            // alone.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Written on the worker thread during expand and read on the main thread by onStartCommand and
     * onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so queued load, expand
        // and save requests never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Stored up front so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long validForMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, validForMilliSeconds);
                    // Checked after loading returns; any cancellation source overrides the status
                    // loadPlaylist set and reports CANCELLED_LOADING instead of a load result.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers can read it through
                            // getLoadedPlaylist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why no playlist came back.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename is reported as an error rather than as a
                    // not-loaded result.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loaded = getLoadedPlaylist();
                String playlistId = null;
                // Expanding needs a prior successful load; without one it fails at once.
                if (loaded != null) {
                    playlistId = loaded.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when the flag is set and the filename is neither null nor empty.
                boolean saveAfterExpanding =
                        filename != null && !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // A cancel that arrives before this point skips building the expander entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                    return;
                } else if (loaded != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes  = resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the loaded playlist; only the tracks come
                            // from the resource arrays.
                            expander.author = loaded.author;
                            expander.category = loaded.category;
                            expander.language = loaded.language;
                            expander.description = loaded.description;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked again after expand returns, because a cancel may have arrived while it
                // ran; a cancelled expand is never published.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later save request
                        // writes the expanded version.
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcast);
                    }
                    // Saving runs in the same worker call after the expanded broadcast, so the
                    // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist the last load or expand published; if there is none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // See onStartCommand() below
            }
        }
    }

    /*
     * When a long running operation needs to be cancelled, it can be done here.
     * We do NOT want to handle this in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for the worker,
        // which lets a cancel reach an operation already running in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super and queued, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
