/*
 * Runs load, expand and save jobs for one shared playlist on the worker thread of an Android
 * IntentService and reports each outcome with broadcasts. onHandleIntent dispatches on the intent
 * action: LOAD reads a stored playlist through a Playlist.PlaylistLoader and checks its age,
 * EXPAND builds a new playlist from four string-array resources through a
 * Playlist.PlaylistExpander, and SAVE writes the shared playlist to a file. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so other components can
 * poll progress through the static helpers without binding to the service. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it flags the running loader and expander so
 * the worker drops its result.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339964_PlaylistManager extends IntentService {
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, so it is volatile.
     * It is never reset here; onStartCommand also calls stopSelf right after setting it.
     */
    private volatile boolean cancelled;
    /**
     * The expander of the latest EXPAND job, kept in a field so onStartCommand and onDestroy can
     * cancel it while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The loader of the latest load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Copy of the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance; LOAD and EXPAND store their results
     * here, and EXPAND and SAVE read it.
     */
    private static Playlist playlist;

    public Audio339964_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio339964_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Reads the value setStatus persisted, so it works from any component, even after the service
     * has stopped. Returns UNKNOWN if no status was ever stored; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager", MODE_PRIVATE);
        return (preferences != null) && (preferences.contains("STATUS"))
                ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Returns null if the load is stale, cancelled, failed or missing, or hits an I/O error. A
     * cancelled load leaves the status the caller set; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader is stored in the field before load starts, so a CANCEL that arrives during
        // the load can reach it.
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist loaded = null;
        if (currentLoader != null) {
            PlaylistStatus failureStatus;
            try {
                // Age is measured from the start of the call. Example: with the default limit of
                // 86,400,000 ms and a timestamp 90,000,000 ms before now, age 90,000,000 exceeds
                // the limit, so the result is STALE and null. A limit of zero or below turns the
                // check off.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long age = now - loader.timestamp;
                    // A stored playlist older than maxAgeMillis (or dated in the future) is treated as stale
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is built only after the age check passes.
                    loaded = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return loaded;
                }
                // A cancelled loader leaves the status at LOADING; onHandleIntent then reports
                // CANCELLED_LOADING.
                if ((!loader.isCancelled()) && (loader.hasFailed()))
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return loaded;
            } catch (FileNotFoundException notFound) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from a catch block, since every path in the try returns.
            setStatus(failureStatus);
        }
        return loaded;
    }

    /**
     * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
     * with an error broadcast; an IOException from save ends the same way. The new loader wraps
     * the playlist and sits in the field, where onDestroy leaves it running because the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then the value is stored with commit, which writes synchronously on
     * the calling thread, so the stored status is on disk before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failing status first. Filename and playlist id
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for LOADING and also for EXPANDING.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = getStatus(wrapper);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = getStatus(wrapper);
        // True for SAVING and also for EXPANDING.
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when no save is under way, so a running write is not cut
        // short; a pending or running expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            // With no extra the limit is 86,400,000 ms, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename != null) && (!"".equals(filename))) {
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals discards the loaded result, even a successful
                // one, and reports CANCELLED_LOADING instead.
                if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                    if (loaded == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The status says why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } else if (loaded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is set before the broadcast goes out, so a receiver
                        // calling getPlaylist sees the new one.
                        setPlaylist(loaded);
                        broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // Reached when the filename extra is missing or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            return;
        }
        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist already loaded; with none, it ends in ERROR_EXPANDING
            // with no filename or id.
            Playlist source = playlist;
            if (source != null) {
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // All four ids must name string-array resources: getStringArray throws
                // Resources.NotFoundException for an unknown id such as the default 0, and nothing
                // here catches it.
                int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                // A save follows only for a non-empty filename.
                if ((filename != null) && (!"".equals(filename))
                        && (intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                    saveAfterExpanding = true;
                Playlist expanded;
                // Cancellation is checked once before any expander is built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    expanded = null;
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs, so CANCEL can
                        // reach it; it takes the id, title, author, image and description of the
                        // source, while the tracks come from the four arrays.
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.author = source.author;
                            currentExpander.image = source.image;
                            currentExpander.description = source.description;
                            expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // Checked again because a CANCEL can arrive while expand runs; the result is
                // dropped and the shared playlist stays the old one.
                if (cancelled || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast, as in LOAD.
                        setPlaylist(expanded);
                        broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The status then moves from EXPANDED to SAVING and ends at SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expanded, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no shared playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(playlist, intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancellation is handled in onStartCommand
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.action.CANCEL".equals(action);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, unlike onHandleIntent, which waits its
        // turn in the queue, so a CANCEL takes effect while an earlier job is still running.
        if ((intent != null) && ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The superclass queues every intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
}
