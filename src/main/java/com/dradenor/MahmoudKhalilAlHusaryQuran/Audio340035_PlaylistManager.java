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
 * Load and save saved playlist files and expand concise playlists.
 */
public class Audio340035_PlaylistManager extends IntentService {

    /**
     * Action to load a saved playlist.
     */
    private static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.action.LOAD";
    /**
     * Action to save the current playlist.
     */
    private static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.action.SAVE";
    /**
     * Action for the play list manager to cancel any current load or expand operation and exit.
     */
    private static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.action.CANCEL";
    /**
     * Action to expand a concise playlist.
     */
    private static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.action.EXPAND";
    /**
     * Broadcast action to signal that a playlist has been successfully loaded.
     */
    public static final String PLAYLIST_LOADED_ACTION = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action to signal that a saved playlist could not be loaded.
     * The reason can be obtained from the intent's STATUS extra.
     */
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action to signal that a playlist has been successfully expanded.
     */
    public static final String PLAYLIST_EXPANDED_ACTION = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action to signal that a playlist has been successfully saved.
     */
    public static final String PLAYLIST_SAVED_ACTION = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action to signal that an error occurred during one of the manager's requested operations.
     * The type of operation failed can be obtained from the intent's STATUS extra.
     */
    public static final String ERROR_BROADCAST_ACTION = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager.broadcast.ERROR";
    /**
     * Extra field name for ACTION_LOAD, ACTION_SAVE and ACTION_EXPAND intents to specify the name of the playlist file to load or save.
     */
    public static final String FILENAME_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    /**
     * Extra field name for ACTION_EXPAND intents to specify resource ID of string arrays required to expand a concise playlist.
     */
    public static final String FILES_RES_ID_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra field name for ACTION_EXPAND intents to specify resource ID of string arrays required to expand a concise playlist.
     */
    public static final String TITLES_RES_ID_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra field name for ACTION_EXPAND intents to specify resource ID of string arrays required to expand a concise playlist.
     */
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra field name for ACTION_EXPAND intents to specify resource ID of string arrays required to expand a concise playlist.
     */
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra field name for ACTION_EXPAND intents to specify whether the playlist should be saved after expanding.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra field name for ACTION_LOAD intents to specify the max age of the saved playlist, in milliseconds, before it's considered stale.
     * Default value is 24 hours. A negative value means it never expires.
     */
    public static final String MAX_AGE_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus constant name, so receivers can turn it back with
     * PlaylistStatus.valueOf.
     */
    public static final String STATUS_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    /**
     * Carried by EXPANDED broadcasts and by errors from expanding; it is the id of the playlist
     * that was expanded.
     */
    public static final String PLAYLIST_ID_EXTRA = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Status is kept in this preference file rather than only in the field, so the static readers
     * can query it from any component without the running service instance.
     */
    private static final String PREFERENCE_FILE_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340035.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance; an IntentService is destroyed once
     * its queue drains.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because it is replaced on the worker thread and read on the main thread in
     * onStartCommand and onDestroy to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the persisted status; broadcasts read their STATUS extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and never reset, so after a cancel every later LOAD or EXPAND handled
     * by this instance reports as cancelled.
     */
    private volatile boolean cancelled;


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio340035_PlaylistManager() {
        super("Audio340035_PlaylistManager");
    }

    /**
     * Returns null when stale, not found, on I/O error, or when the header read was cancelled or
     * failed; a cancel leaves the status unchanged, a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // Taken before reading the header, so time spent reading does not add to the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = now - playlistLoader.timestamp;
            // if playlist is too old, or dated in the future, discard it
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Persists with commit(), not apply(), so the value is on disk before the next broadcast goes
     * out; this runs on the worker thread, where blocking is acceptable.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCE_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * UNKNOWN when nothing was ever stored; valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREFERENCE_KEY)) {
            String value = sharedPreferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    /**
     * These read the last persisted status, which stays in place after the service is destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted, so a file write is not cut short; only header or
        // playlist reads are cancelled.
        if (status != PlaylistStatus.SAVING) {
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
     * Handle intents sent to the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(FILENAME_EXTRA);
            // Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before
            // widening.
            final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 24 * 60 * 60 * 1000);
            // A missing or empty file name fails at once; a null name leaves out the FILENAME
            // extra from the error.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Load the specified play list.
            // This operation will block until it completes or is interrupted
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Only report the load result if neither the loader nor the expander was cancelled
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                // Checked after the load returns, so a playlist read in full is still dropped if a
                // cancel arrived meanwhile.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // The STATUS extra here is whatever loadPlaylist set: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
                // Playlist load failed; broadcast why
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(Audio340035_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(Audio340035_PlaylistManager.STATUS_EXTRA, status.name());
                notLoadedIntent.putExtra(Audio340035_PlaylistManager.FILENAME_EXTRA, fileName);
                sendBroadcast(notLoadedIntent);
            } else {
                // playlist loaded
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(FILENAME_EXTRA, fileName);
                    sendBroadcast(loadedIntent);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the current playlist is now; null gives ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always works on the current playlist; with none, the error carries neither
            // file name nor id.
            Playlist concisePlaylist = currentPlaylist;
            if (concisePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = concisePlaylist.id;
            // Each id must name a string array resource; 0 from a missing extra is not a valid id,
            // and getStringArray throws for it.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            boolean saveAfterExpanding = false;
            String fileName = intent.getStringExtra(FILENAME_EXTRA);
            // Only a non-empty name reads the flag.
            if (fileName != null && !"".equals(fileName)) {
                saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, saveAfterExpanding);
            }
            // Expand the concise playlist.
            // This operation will block until it completes or is interrupted
            Playlist expandedPlaylist = null;
            // Only a cancel that arrived before expansion starts is caught here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, concisePlaylist.id);
                return;
            } else if (concisePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(concisePlaylist.id, concisePlaylist.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        // Copies index, position, repeat and shuffle, so the expanded playlist
                        // resumes where the concise one was.
                        expander.repeatMode = concisePlaylist.repeatMode;
                        expander.shuffleMode = concisePlaylist.shuffleMode;
                        expandedPlaylist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancel during expansion drops the result, even if build() returned one.
            if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // The expander wasn't cancelled, so the result can be reported
            if (expandedPlaylist == null) {
                // Playlist expansion failed; broadcast why
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                // playlist expanded
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before broadcasting, for the same reason as after a load.
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                    Audio340035_PlaylistManager.this.sendBroadcast(expandedIntent);
                }
                // Runs after the EXPANDED broadcast, so status then moves on to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            }
        }
        // Cancel any current operation and exit service
        else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; onStartCommand() has already cancelled any current operation
        }
    }

    /**
     * Rejects a null playlist and a null or empty name, with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Save the playlist
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        IOException fileError = null;

        // Set again because the expand path calls this too; onDestroy relies on SAVING to leave
        // the write alone.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, fileName);
        } catch (IOException e) {
            fileError = e;

            e.printStackTrace();
        }
        if (fileError == null) {
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(FILENAME_EXTRA, fileName);
            sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            errorIntent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches running work at once
        // instead of waiting behind it in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the loader and expander again; super
                // still queues the CANCEL intent, which onHandleIntent ignores.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
