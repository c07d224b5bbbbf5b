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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand on the main thread, so it takes effect while other work is running. The
 * playlist is static, so it outlives this service instance, and the status is persisted so callers
 * can query it without binding.
 */
public class Audio339983_PlaylistManager extends IntentService {
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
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
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFERENCES_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    public Audio339983_PlaylistManager() {
        super("Audio339983_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when it is fresh. A cancelled loader returns null and leaves the
     * status as the caller set it (LOADING); a failed one sets ERROR_LOADING. With a max age of 86,400,000 ms, a file
     * saved 90,000,000 ms ago is STALE.
     */
    private Playlist loadPlaylist(String str, long j) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.load(this, str);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long j2 = this.playlistLoader.timestamp;
            // A positive maximum age marks saved playlists older than it (or from the future) as stale
            if (j <= 0 || (currentTimeMillis - j2 >= 0 && currentTimeMillis - j2 <= j)) {
                // FRESH is recorded only after read succeeds. If read throws, the catch below sets
                // ERROR_LOADING instead.
                playlist = this.playlistLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    /**
     * If nothing is stored, this returns UNKNOWN. valueOf throws IllegalArgumentException for a
     * stored name with no matching constant, so renaming enum constants breaks values already
     * saved.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = null;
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
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * without a playlist id. Success broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, str);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, str);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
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
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows. Receivers calling getStatus then see it.
                edit.commit();
            }
        }
    }

    /**
     * The status extra is taken from this.status, so setStatus must run before every call. Null
     * arguments are left out of the intent.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (str != null) {
            intent.putExtra(EXTRA_FILENAME, str);
        }
        if (str2 != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, str2);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so they report the last status any instance wrote,
     * even when no service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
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

    /**
     * A loader is not cancelled while SAVING, so a save already under way can finish. An active
     * expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Null intents and unrecognised actions, including CANCEL when it arrives here, are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String dataString;
        Playlist loadPlaylist;
        if (intent != null) {
            Intent intent2;
            String action = intent.getAction();
            int intExtra;
            Resources resources;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                dataString = intent.getStringExtra(EXTRA_FILENAME);
                if (dataString == null || "".equals(dataString)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(dataString, null);
                } else {
                    // The default maximum age is 86,400,000 ms, which is 24 hours.
                    loadPlaylist = loadPlaylist(dataString, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000));
                    // Cancellation is checked after loading returns. A playlist read before the
                    // cancel is discarded and reported as CANCELLED_LOADING.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(dataString, null);
                    } else if (loadPlaylist != null) {
                        if (loadPlaylist != null) {
                            intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced only on a successful load and before
                            // the broadcast, so receivers calling getPlaylist see the new one.
                            currentPlaylist = loadPlaylist;
                            intent2.putExtra(EXTRA_FILENAME, dataString);
                            sendBroadcast(intent2);
                        }
                    } else {
                        // The status extra tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra(EXTRA_STATUS, this.status.name());
                        intent2.putExtra(EXTRA_FILENAME, dataString);
                        sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                PlaylistStatus playlistStatus;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String str;
                if (playlist != null) {
                    str = playlist.id;
                    // Each resource id defaults to 0 when the extra is absent. getStringArray
                    // throws Resources.NotFoundException for that id, so all four id extras are
                    // required.
                    intExtra = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int intExtra2 = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    dataString = intent.getStringExtra(EXTRA_FILENAME);
                    loadPlaylist = null;
                    // A save after expanding needs both the flag and a non-null, non-empty
                    // filename.
                    boolean booleanExtra = (dataString == null || "".equals(dataString)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the id, name and metadata of the current
                            // one. The arrays are passed as files, titles, descriptions, then
                            // track types.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                this.playlistExpander.description = playlist.description;
                                this.playlistExpander.category = playlist.category;
                                this.playlistExpander.author = playlist.author;
                                this.playlistExpander.image = playlist.image;
                                loadPlaylist = this.playlistExpander.expand(resources.getStringArray(intExtra), resources.getStringArray(intExtra2), resources.getStringArray(intExtra3), resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
                            }
                        }
                    }
                    // Cancellation of the expander wins over any result it built.
                    if (!this.cancelled && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (loadPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (loadPlaylist != null) {
                                intent2 = new Intent();
                                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                intent2.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = loadPlaylist;
                                intent2.putExtra(EXTRA_PLAYLIST_ID, loadPlaylist.id);
                                sendBroadcast(intent2);
                            }
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and SAVED or ERROR_SAVING.
                            if (booleanExtra) {
                                savePlaylist(loadPlaylist, dataString);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, str);
                        }
                    } else {
                        playlistStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(playlistStatus);
                        broadcastError(null, str);
                    }
                } else {
                    // Expanding needs a current playlist from an earlier LOAD or setPlaylist.
                    playlistStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(playlistStatus);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Called on the main thread before the intent is queued, so CANCEL reaches running work. The
     * intent is still passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }
}
