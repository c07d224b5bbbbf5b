/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file through a PlaylistLoader and checks how old it is. EXPAND builds a new playlist
 * from the current one plus four string-array resources. SAVE writes the current playlist to a
 * file. A successful LOAD or EXPAND is stored in the static currentPlaylist and announced by
 * broadcast, and failures send the ERROR broadcast carrying the status name. Progress is kept as a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static getStatus helpers
 * work without a service instance. CANCEL is handled in onStartCommand on the calling thread,
 * where it raises the cancelled flag and cancels the active loader or expander.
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

public class Audio340013_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file that holds the status under PREFS_KEY_STATUS; setStatus writes it and
     * getStatus reads it through any ContextWrapper.
     */
    private static final String PREFS_TAG =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.action.CANCEL";

    /**
     * All broadcasts carry CATEGORY_DEFAULT; LOADED and SAVED add EXTRA_FILENAME, EXPANDED adds
     * EXTRA_PLAYLIST_ID, NOT_LOADED and ERROR add EXTRA_STATUS.
     */
    private static final String INTENT_BROADCAST_PLAYLIST_LOADED =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_PLAYLIST_SAVED =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_ERROR =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Audio340013 segment that the actions carry, so senders
     * and receivers must use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_FILENAME =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance; getCurrentPlaylist and
     * setCurrentPlaylist reach it from outside.
     */
    private static Playlist
        currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in the shown code resets it to false.
     */
    private volatile boolean
        cancelled;

    /**
     * Holds the latest loader, whether from a load or a save; onStartCommand and onDestroy mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader
        loader;

    /**
     * Kept after EXPAND finishes, so the cancel check after a later LOAD also consults this
     * expander.
     */
    private volatile Playlist.PlaylistExpander
        expander;

    /**
     * Mirrors the value persisted by setStatus; broadcastError and the NOT_LOADED broadcast send
     * its name.
     */
    private volatile PlaylistStatus
        status = PlaylistStatus.UNKNOWN;

    public Audio340013_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audio340013_PlaylistManager");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);
                // Defaults to 86400000 ms, which is 24 hours; loadPlaylist treats 0 or a negative
                // value as no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);
                // A null name sends an ERROR broadcast with no filename extra, because
                // broadcastError skips null values.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // Checked after loading: a CANCEL flag, a cancelled loader or a cancelled expander
                // left from an earlier EXPAND each turn the result into CANCELLED_LOADING and drop
                // the playlist.
                if (cancelled || loader != null && loader.isCancelled() ||
                                 expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // On null, loadPlaylist has set NOT_FOUND, STALE or ERROR_LOADING.
                if (playlist != null) {
                    // The status stays FRESH as loadPlaylist set it; currentPlaylist is replaced
                    // before sending, so a receiver that calls getCurrentPlaylist sees the new
                    // playlist.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                }
                else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcast);
                }
            }
            else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so every later step works on the same source even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;                    
                    // Missing extras default to 0, and getStringArray rejects that with
                    // Resources.NotFoundException, which nothing here catches, so all four must be
                    // valid array ids.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty name turns saving after expanding off.
                    final boolean save =
                        fileName != null && !"".equals(fileName) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came in before any resources were read stops here, with the
                    // source id in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else {
                        if (sourcePlaylist != null) {
                            final Resources resources =
                                getResources();
                            if (resources != null) {
                                // Stored in the field before expanding so onStartCommand and
                                // onDestroy can cancel it mid-build; the new playlist takes the
                                // source's id, title and location.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    final String[] files =
                                        resources.getStringArray(filesResId);
                                    final String[] titles =
                                        resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    final String[] types =
                                        resources.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistExpander current = expander;
                                    current.location = sourcePlaylist.location;
                                    playlist = current
                                        .expand(files, titles, descriptions, types)
                                        .build();
                                }
                            }
                        }
                    }
                    // Catches a cancel that arrived during addTracks/build, or before the expander
                    // existed. The built playlist is discarded and currentPlaylist is left as it
                    // was.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        // A null playlist, such as when getResources returned null, falls to
                        // ERROR_EXPANDING below.
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            final Intent broadcast = new Intent();
                            broadcast.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the EXPANDED broadcast; the optional save runs
                            // afterwards, so receivers get EXPANDED before SAVED or ERROR.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                            if (save) {
                                savePlaylist(playlist, fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                }
                else {
                    // No playlist has been loaded or set yet, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else
            if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist or a
                // null or empty name into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist sourcePlaylist = currentPlaylist;
                savePlaylist(sourcePlaylist, fileName);
            }
            else
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start, before the intent reaches the worker queue, so
     * CANCEL takes effect while an earlier intent is still being handled. The CANCEL intent is
     * still passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough. Example: with maxAge
     * 86400000 and a timestamp 90000000 ms before the start, age is 90000000, which exceeds the
     * limit, so the status is STALE and the result is null. A timestamp later than the start gives
     * a negative age and is also STALE. If the loader is cancelled without failing, the status
     * stays LOADING and null is returned; the caller's cancel check then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load, so time spent reading the file does not count toward the age.
                final long started = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = started - loader.timestamp;
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException x) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Shared by SAVE and by EXPAND when it saves afterwards. On success it sets SAVED, broadcasts
     * and returns. A null playlist, a null or empty name, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one that wraps the playlist, so cancellation and
            // onDestroy reach the loader doing the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcast);
                return;
            }
            catch (final IOException iox) {
                iox.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first; commit writes synchronously, so a getStatus call made right after
     * this returns reads the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(
            PREFS_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(INTENT_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING; in any other status a pending or
        // running loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they give the last value written
     * even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(final android.content.ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final android.content.ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final android.content.ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
            PREFS_TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
