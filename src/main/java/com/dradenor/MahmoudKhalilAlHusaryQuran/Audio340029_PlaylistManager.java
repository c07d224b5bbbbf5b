/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. A load reads a stored playlist file through
 * Playlist.PlaylistLoader, rejects it if it is too old, and puts it in a static slot shared by the
 * process. An expand rebuilds the playlist in that slot from four string-array resources with
 * Playlist.PlaylistExpander and can then save it, and a save writes the slot to a file, so both
 * need a prior successful load or setLoadedPlaylist. Every step records a PlaylistStatus in shared
 * preferences, which the static helpers read from other components.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340029_PlaylistManager extends IntentService {

    public static final String INTENT_ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.action.LOAD";
    public static final String INTENT_ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.action.EXPAND";
    public static final String INTENT_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.action.SAVE";
    public static final String INTENT_ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.action.CANCEL";

    public static final String INTENT_ACTION_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String INTENT_ACTION_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_ACTION_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_ACTION_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.ERROR";

    public static final String INTENT_EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    public static final String INTENT_EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String INTENT_EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    public static final String INTENT_EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    public static final String INTENT_EXTRA_DESC_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String INTENT_EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 24 hrs

    /**
     * Static, so the playlist outlives this service instance; set only after a successful load or
     * expand, and null until then.
     */
    private static Playlist mLoadedPlaylist = null;

    /**
     * Status is stored under this file and key as the enum constant's name, so readStatus can turn
     * it back with valueOf.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. A new loader is put here for each load and each save, so a cancel
     * reaches whichever one is current.
     */
    private volatile Playlist.PlaylistLoader mPlaylistStore;
    private volatile Playlist.PlaylistExpander mExpander;
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; the load and expand branches read it.
     */
    private volatile boolean mCancelled;

    public Audio340029_PlaylistManager() {
        super("Audio340029_PlaylistManager");
    }
    
    static Playlist getLoadedPlaylist() {
        return mLoadedPlaylist;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
     * tells callers which case happened, except on a cancel, where it stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // A fresh loader per call, published in the field before load starts so a cancel arriving
        // mid-read can mark it.
        mPlaylistStore = new Playlist.PlaylistLoader();
        if (mPlaylistStore != null) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            try {
                // Taken before the read so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                mPlaylistStore.load(this, filename);

                if (!mPlaylistStore.isCancelled() && !mPlaylistStore.hasFailed()) {
                    // A stored playlist older than maxAge (or dated in the future) is not used
                    long lastRefreshElapsed = now - mPlaylistStore.timestamp;
                    // A maxAge of zero or less turns the age check off. With the default
                    // 86,400,000 and a timestamp 90,000,000 ms before now, elapsed exceeds maxAge,
                    // the status becomes STALE and null is returned.
                    if (maxAge > 0 && (lastRefreshElapsed < 0 || lastRefreshElapsed > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                    	// Only a fresh file has its playlist body read.
                    	playlist = mPlaylistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    // A cancelled header read leaves the status unchanged, which is LOADING when
                    // called from onHandleIntent. A failed one sets ERROR_LOADING.
                    if (!mPlaylistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            // UNKNOWN here means no exception was thrown and the status was already set above.
            if (status != PlaylistStatus.UNKNOWN) {
                setStatus(status);
            }
        }

        return playlist;
    }

    /**
     * A missing key reads as UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            // The default is not used because the key was checked first; valueOf throws
            // IllegalArgumentException if the stored text is not a constant name.
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        mLoadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once, without touching the loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Written before the write starts, so isSavingOrExpanding is true during it and onDestroy
        // leaves the loader running.
        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist to write and replaces the field, so a cancel or onDestroy now acts on
        // this save loader.
        mPlaylistStore = new Playlist.PlaylistLoader(playlist);
        if (mPlaylistStore == null) {
            return;
        }
        
        try {
            mPlaylistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
            // Sent only after SAVED is stored, so a receiver calling readStatus sees the final
            // status.
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is what broadcastError and onDestroy read; the preference copy serves
        // other components through readStatus.
        mStatus = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MANAGER_STATUS_KEY, status.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows; blocking is acceptable on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from mStatus, so every caller sets the status first.
        intent.putExtra(INTENT_EXTRA_STATUS, mStatus.name());

        if (filename != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader whose status is SAVING is left to finish its write; otherwise a pending or
        // running load is marked cancelled.
        if (mStatus != PlaylistStatus.SAVING &&
                mPlaylistStore != null &&
                (mPlaylistStore.isPending() || mPlaylistStore.isRunning())) {
            mPlaylistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        if (INTENT_ACTION_LOAD.equals(action)) {
            // Stored first so isLoading is true during the read, and a cancelled read leaves
            // LOADING in place.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist also returns null on a cancel, so this check comes first to report
            // CANCELLED_LOADING instead of NOT_LOADED. An expander left from an earlier expand by
            // this instance counts too.
            if (mCancelled ||
                    (mPlaylistStore != null && mPlaylistStore.isCancelled()) ||
                    (mExpander != null && mExpander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } 
            
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The slot is filled before the broadcast so receivers calling
                    // getLoadedPlaylist find the new playlist.
                    setLoadedPlaylist(playlist);

                    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(INTENT_EXTRA_STATUS, mStatus.name());
                broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }
        } else if (INTENT_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding works only on a playlist already in the static slot.
            Playlist loadedPlaylist = getLoadedPlaylist();
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept for the error broadcasts below, which carry the id of the playlist being
            // expanded.
            String playlistId = loadedPlaylist.id;
            
            // Each resource id defaults to 0, so all four extras must name string-array resources
            // for getStringArray to succeed.
            int fileNamesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESC_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // Only a non-empty filename asks for a save.
            boolean saveAfterExpand = filename != null && !"".equals(filename) &&
                    intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist playlist = null;
            if (mCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist keeps the loaded one's id, title, description,
                        // category, author and language, and takes its tracks from the four
                        // arrays.
                        mExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (mExpander != null) {
                            String[] fileNames = resources.getStringArray(fileNamesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            mExpander.description = loadedPlaylist.description;
                            mExpander.category = loadedPlaylist.category;
                            mExpander.author = loadedPlaylist.author;
                            mExpander.language = loadedPlaylist.language;
                            playlist = mExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // Checked again because a cancel can arrive while expand runs on this thread.
            if (mCancelled || (mExpander != null && mExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaces the loaded playlist in the static slot with the expanded one.
                    setLoadedPlaylist(playlist);

                    broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                    sendBroadcast(broadcastIntent);
                }

                // Runs after the EXPANDED broadcast and moves the status on to SAVING, then SAVED
                // or ERROR_SAVING.
                if (saveAfterExpand) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (INTENT_SAVE.equals(action)) {
            // Set here and again inside savePlaylist unless the filename or playlist is missing,
            // where ERROR_SAVING replaces it.
            setStatus(PlaylistStatus.SAVING);
            
            String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // Saves whatever is in the static slot, which may be null if nothing was loaded.
            Playlist playlist = getLoadedPlaylist();
            
        	savePlaylist(playlist, filename);
        } else if (INTENT_ACTION_CANCEL.equals(action)) {
            // Nothing to do
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent waits for queued work, so a cancel has to be handled here to reach a load
        // or expand in progress.
        if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
            if (mPlaylistStore != null) {
                mPlaylistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy.
            stopSelf();
        }
        
        // The cancel intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
