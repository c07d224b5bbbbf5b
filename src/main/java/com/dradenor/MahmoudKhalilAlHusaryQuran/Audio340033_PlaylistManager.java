/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome by broadcast. Progress is also written as a status name to shared
 * preferences, so other components can poll it through readStatus and its helpers. LOAD reads a
 * file through a Playlist.PlaylistLoader and keeps it only if it is fresh enough. EXPAND builds a
 * new playlist from four string-array resources, on top of the current one. SAVE writes the
 * current playlist to a file. A successful load or expand replaces the static current playlist.
 * CANCEL is handled in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks after each long step.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340033_PlaylistManager extends IntentService {

    /**
     * Request actions. onHandleIntent picks its branch with these.
     */
    static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.action.CANCEL";

    /**
     * Result actions. Each broadcast built here also carries the DEFAULT category.
     */
    static final String PLAYLIST_LOADED_BROADCAST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_ERROR_BROADCAST = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less accepts a file of any age; see loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which setStatus stores the status name and readStatus reads
     * it back.
     */
    static final String PREFS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager";
    static final String KEY_STATUS = "STATUS";

    /**
     * Shared by every instance and by the static accessors. It is replaced only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the main thread marks this loader cancelled in onStartCommand or onDestroy
     * while the worker thread is still using it. A new loader is created for each load and each
     * save.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;

    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Set to true by CANCEL and never set back to false. Every later request handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last value passed to setStatus. broadcastError sends it as EXTRA_STATUS, so
     * setStatus must run before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio340033_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio340033_PlaylistManager");

    }

    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist installs a playlist.
     */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms.
                long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // 24 hours
                // A null filename gives an error broadcast with no EXTRA_FILENAME.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxCacheAge);


                // Checked after the load, because a cancel can arrive while loading.
                // playlistExpander may still hold the expander from an earlier EXPAND in this
                // instance.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                    return;
                }

                // The status sent here is the one loadPlaylist left: NOT_FOUND, STALE or
                // ERROR_LOADING.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                    broadcast.addCategory("android.intent.category.DEFAULT");

                    // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
                    // playlist.
                    currentPlaylist = playlist;

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Works on a snapshot, so a setCurrentPlaylist call during expansion does not
                // change which playlist is expanded.
                Playlist oldPlaylist = currentPlaylist;

                String oldPlaylistId;

                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each extra must name a string-array resource. The default of 0 is not a valid
                // resource id, and getStringArray throws Resources.NotFoundException for it.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a non-empty filename requests a save.
                boolean saveAfterExpanding = ((filename == null || "".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before expansion starts stops here, and the error
                // broadcast carries the old playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {

                    Resources res = this.getResources();
                    if (res == null) {
                    } else {
                        // The expander is seeded with the old id and title, and then given the old
                        // description, image, author and location. This way the built playlist
                        // keeps that metadata while expand takes the four arrays.
                        playlistExpander = new Playlist.PlaylistExpander
                                (oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {

                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);

                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.image = oldPlaylist.image;
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.location = oldPlaylist.location;
                            playlist = playlistExpander.expand(files, titles,
                                    descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked again, because a cancel can arrive while expand and build are running.
                if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        broadcast.addCategory("android.intent.category.DEFAULT");

                        // Replaced before the broadcast, so receivers read the expanded playlist.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        sendBroadcast(broadcast);
                    }

                    // Runs after the expanded broadcast, so the status moves from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED on success. A null
     * playlist, a null or empty filename, or an IOException from save ends with ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, so a cancel or onDestroy can reach the loader doing the
        // save.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread when the service stops. A loader is marked cancelled only while the
     * status is not SAVING, so a save in progress is left to finish. A pending or running expander
     * is cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect during a long
     * request instead of waiting behind it. The CANCEL intent is still passed to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load succeeded and the file is young enough; otherwise it
     * returns null. The status it sets tells the caller why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
        } else {
            try {
                // Read before the load, so the age is measured from when the load began.
                long currentDate = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load leaves the status at LOADING. The caller then sees the cancel
                // and reports CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, a timestamp of 3,600,000 ms before now with the default max age
                    // of 86,400,000 is FRESH. A timestamp in the future gives a negative age,
                    // which is STALE unless maxAge is zero or less.
                    long fileAge = currentDate - playlistStore.timestamp;
                    if (maxAge <= 0
                            || ((fileAge >= 0) && (fileAge <= maxAge))) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    /**
     * Updates the field and persists the status name. commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences stickyPrefs = getSharedPreferences
                (PREFS_NAME, MODE_PRIVATE);
        if (stickyPrefs != null) {
            SharedPreferences.Editor editor = stickyPrefs.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null. Receivers get at least the
     * action and EXTRA_STATUS.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR_BROADCAST);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf relies on the stored string being a
     * constant name written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences stickyPrefs = contextWrapper.getSharedPreferences
                (PREFS_NAME, MODE_PRIVATE);
        if (stickyPrefs != null && stickyPrefs.contains(KEY_STATUS)) {
            String statusStr = stickyPrefs.getString(KEY_STATUS,
                    status.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * These checks report only the last recorded status, not whether a worker is actually running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code install the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio340033_PlaylistManager.currentPlaylist = playlist;
    }
}
