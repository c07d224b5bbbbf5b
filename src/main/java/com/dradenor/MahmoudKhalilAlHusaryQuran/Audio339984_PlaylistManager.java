/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * saves each change of status to a private SharedPreferences file and reports each outcome by
 * broadcast. A loaded or expanded playlist is kept in a static field, so EXPAND and SAVE only work
 * on whatever an earlier LOAD or EXPAND (or setCurrentPlaylist) left there. A CANCEL intent is
 * caught in onStartCommand on the main thread, where it sets the volatile cancelled flag and
 * cancels the active loader or expander. The worker checks these after each long step and reports
 * a cancelled status instead of a result.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistExpander;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio339984_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue of intents is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by CANCEL in onStartCommand and never cleared here, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; the error and PLAYLIST_NOT_LOADED
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio339984_PlaylistManager() {
        super("Audio339984_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file's
     * timestamp is within maxAgeMillis of the start time. Otherwise it returns null and leaves the
     * reason in status. A maxAgeMillis of 0 or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;


        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the moment the load starts.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader yields no playlist and no new status, so the caller's LOADING
                // stays stored. A failed one records ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp in the future) also counts as stale. Example:
                    // maxAgeMillis 86400000 and a timestamp 90000000 ms before now gives age
                    // 90000000 > 86400000, so STALE and null.
                    if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
                        // Only the fresh path reads the playlist contents; a stale file is left
                        // unread.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Reads the saved status, so any component can query it without a service instance. A missing
     * key gives UNKNOWN. Stored values come only from setStatus as enum constant names, which
     * valueOf turns back into constants.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. A successful save broadcasts PLAYLIST_SAVED with the filename. An IOException
     * falls through to the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy and CANCEL can reach it; onDestroy leaves it
            // alone while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell the kind of error from the STATUS extra, so setStatus must run before this.
     * The filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * This and the two queries below read the saved value, not the status field, so they answer
     * even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While saving, the loader is left running so the save can finish. Otherwise a pending or
     * running loader is marked cancelled. Any running or pending expander is cancelled in both
     * cases.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for one queued intent at a time; a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Resources res;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                // The default max age is 24 * 60 * 60 * 1000 = 86400000 ms, one day.
                long maxAge = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns because CANCEL can arrive on the main thread
                    // while it runs. An expander cancelled during an earlier EXPAND also makes
                    // this LOAD report CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent ia = new Intent();
                            ia.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            ia.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            this.currentPlaylist = playlist;
                            ia.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(ia);
                        }
                    } else {
                        Intent ia = new Intent();
                        ia.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        ia.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        ia.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
                        ia.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(ia);
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources named by id in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                // The id is captured before expanding, so the cancel and error broadcasts name the
                // source playlist.
                String playlistId = source.id;
                // An absent resource id extra gives 0, which is not a valid resource id; each of
                // the four must name a string-array resource.
                int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int tracktypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                // A null or empty filename means no save.
                boolean doSave = (filename != null && !"".equals(filename) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Cancellation is checked once before the work and again after it.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if ((res = this.getResources()) != null) {
                    // expand playlist
                    expander = new PlaylistExpander(source.id, source.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] tracktypes = res.getStringArray(tracktypesResId);
                        // The four arrays are handed to the expander in the order files, titles,
                        // descriptions, track types.
                        playlist = expander.expand(files, titles, descriptions, tracktypes).build();
                    }
                }
                // Cancellation wins over a finished result: a playlist built before CANCEL arrived
                // is discarded and not stored.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent ia = new Intent();
                        ia.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        ia.addCategory(Intent.CATEGORY_DEFAULT);
                        this.currentPlaylist = playlist;
                        ia.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(ia);
                    }
                    // The save runs after the EXPANDED broadcast, so the saved status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (doSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; a null current
                // playlist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the intent being handled. The intent is still passed to super and reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marks the loader cancelled, which loadPlaylist and the check after it in
                    // onHandleIntent read through isCancelled.
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
