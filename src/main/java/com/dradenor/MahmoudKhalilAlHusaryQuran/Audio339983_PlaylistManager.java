/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * keeps the resulting playlist in a process-wide static field and reports each outcome as a
 * broadcast. Every step records a PlaylistStatus both in memory and in shared preferences, so the
 * static helpers can read the current phase from any context without reaching the service
 * instance. A load accepts a saved playlist only if it is fresh. An expand builds a new playlist
 * from string-array resources, using the current playlist's metadata, and can save it afterward. A
 * cancel intent is handled on the main thread in onStartCommand and flags the loader and expander
 * that the worker checks after its long-running step.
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

public class Audio339983_PlaylistManager extends IntentService {
    /**
     * Shared by every service instance for as long as the process lives. It changes only on a
     * successful load or expand, or through setPlaylist, and is the input for expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and never cleared here; a new service instance starts with
     * false.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread. It
     * also supplies the status extra of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand and onDestroy on the main thread see the object the worker
     * most recently created and can cancel it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    public static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The expand branch reads the resource-id extras with a default of 0 when they are absent.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Status lives in its own private preferences file under a single key, holding a
     * PlaylistStatus constant name.
     */
    private static final String PREFERENCES_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    public Audio339983_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio339983_PlaylistManager");
    }

    static Playlist getPlaylist() {
        // Null until a load or expand succeeds or setPlaylist installs a playlist.
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when it is fresh. A cancelled loader returns null and leaves the
     * status as the caller set it (LOADING); a failed one sets ERROR_LOADING. With a max age of 86,400,000 ms, a file
     * saved 90,000,000 ms ago is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // The new loader replaces the field before loading, so a cancel arriving mid-load marks
        // this loader.
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        try {
            // The time is taken before the load, so the playlist's age is measured from the start
            // of the request.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long timestamp = this.playlistLoader.timestamp;
            // A positive maximum age marks saved playlists older than it (or from the future) as stale
            if (maxAge <= 0 || (currentTimeMillis - timestamp >= 0 && currentTimeMillis - timestamp <= maxAge)) {
                // The playlist is read only after it passes the freshness check, so a stale file
                // is never parsed.
                playlist = this.playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = null;
        // Reads the persisted value, so any component can query the status even when the service
        // is not running. A missing key yields UNKNOWN. valueOf would throw on a string that is
        // not a constant name, but setStatus only ever stores names.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCES_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        if (playlistStatus == null) {
            return PlaylistStatus.UNKNOWN;
        }
        return playlistStatus;
    }

    static void setPlaylist(Playlist playlist) {
        // Lets other code install the playlist that a later expand or save will use.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported without touching a loader. The error broadcast then carries
        // the status ERROR_SAVING, and a null filename is left out of it.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the expand path reaches this method with the status EXPANDED.
        // While the status is SAVING, onDestroy does not cancel the loader.
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            // SAVED is committed before the broadcast, so a receiver that calls getStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Keeps the status in memory and persists it so other components can query it
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREFERENCES_STATUS, playlistStatus.name());
                // commit writes synchronously. A broadcast sent after this call is therefore never
                // seen before the new status can be read back.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Takes the in-memory status, so callers must call setStatus first to say why the request
        // failed; every caller here does.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This and the next two helpers report whatever status was last persisted, not whether the
        // service is actually running.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left alone so that the file is not cut off mid-write. Other
        // loader work is cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Playlist newPlaylist;
        if (intent != null) {
            Intent broadcast;
            String action = intent.getAction();
            int filesResId;
            Resources resources;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The default maximum age is 86,400,000 ms, which is 24 hours.
                    newPlaylist = loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000));
                    // Cancellation is checked after the load returns. A cancelled load is reported
                    // as CANCELLED_LOADING, not as not-loaded, even though loadPlaylist also
                    // returned null.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast goes out, so
                            // receivers that call getPlaylist get the new one. Failed loads leave
                            // the previous playlist in place.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The status extra tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                PlaylistStatus playlistStatus;
                // EXPANDING is recorded first, so isExpanding, isLoadingOrExpanding and
                // isSavingOrExpanding all report true during the work.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId;
                if (playlist != null) {
                    // The id is captured up front so that cancel and error broadcasts can name the
                    // playlist even if no new one is built.
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    newPlaylist = null;
                    // A save after expanding needs both the flag and a non-null, non-empty
                    // filename.
                    boolean saveAfterExpanding = (filename == null || "".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this intent was handled stops the work before
                    // any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander gets the current playlist's id, title and metadata, so
                            // the expanded playlist keeps the same identity.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.category = playlist.category;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.image = playlist.image;
                                // The four arrays are passed in order: files, titles,
                                // descriptions, then track types. The track-types id is read
                                // inline with the same default of 0.
                                newPlaylist = this.playlistExpander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
                            }
                        }
                    }
                    // Cancellation is checked again after expanding, because a cancel may arrive
                    // during expand. If cancelled, the built playlist is discarded and
                    // currentPlaylist is unchanged.
                    if (!this.cancelled && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newPlaylist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The playlist is swapped before the broadcast, as in the load
                                // branch, so the broadcast id matches what getPlaylist returns.
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                // The save runs after the EXPANDED broadcast, so the status moves
                                // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and
                                // receivers get a separate saved or error broadcast.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        playlistStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(playlistStatus);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a current playlist. Without one, the error broadcast carries
                    // no id.
                    playlistStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(playlistStatus);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel can flag work that the worker thread
        // is in the middle of.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping the service also runs onDestroy, which cancels a loader or expander that is
            // still pending or running.
            stopSelf();
        }
        // The super call still queues the intent. A cancel intent reaches onHandleIntent but
        // matches no action there.
        return super.onStartCommand(intent, flags, startId);
    }
}
