/*
 * Runs playlist jobs in the background in response to intent actions: LOAD reads a playlist asset,
 * EXPAND builds a larger playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to an asset file. Each job runs on the IntentService worker thread,
 * records its progress in a status that is also written to SharedPreferences, and reports the
 * outcome by broadcast. The static current playlist links the jobs: a successful LOAD or EXPAND
 * sets it, and EXPAND and SAVE read it, so one of those or setCurrentPlaylist must come first.
 * CANCEL is caught in onStartCommand on the main thread, which raises a flag and cancels the
 * active loader or expander; the worker checks that state after each step.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339980_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers. Only a successful LOAD, a successful EXPAND
     * or setCurrentPlaylist writes it, and it stays null until one of them does.
     */
    private static Playlist currentPlaylist;

    /**
     * These three fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread. Once cancelled is set, nothing in this class
     * clears it, so later intents handled by the same instance also see it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * Holds the same value setStatus last wrote to preferences. broadcastError reads it for the
     * STATUS extra, so each setStatus call has to come before its broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio339980_PlaylistManager() {
        super("Audio339980_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it loaded and is young enough. Otherwise it returns null and
     * leaves a status the caller reports. On cancellation it sets no status here, so status stays
     * LOADING until the caller handles it.
     */
    private Playlist loadPlaylist(String assetFilename, long maxAgeMillis) {
        // Storing the new loader in the field lets CANCEL and onDestroy reach it while load is
        // running.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, assetFilename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // A non-positive max age disables the staleness check
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is only read after the age check passes, so a stale file is
                    // never parsed.
                    Playlist result = playlistStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return result;
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. Enum valueOf throws IllegalArgumentException
     * for a stored name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the STATUS key must match the ones setStatus writes, or
        // readers will always get UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast. A
     * null filename is simply left out of that broadcast.
     */
    private void savePlaylist(Playlist playlist, String assetFilename) {
        if (playlist == null || assetFilename == null || "".equals(assetFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(assetFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a new loader held in the field. onDestroy skips cancelling it
            // while status is SAVING, so a save in progress is not marked cancelled.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, assetFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", assetFilename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(assetFilename, null);
                }
            }
        }
    }

    /**
     * The field is set first, so the next broadcastError sees the new value. commit writes
     * synchronously, so other components polling readStatus see the change once it returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status and adds the filename and playlist ID only when they are non-null,
     * so receivers must allow for either being absent.
     */
    private void broadcastError(String assetFilename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
        if (assetFilename != null) {
            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", assetFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving. Example: with EXPANDING stored,
     * isExpanding, isLoading and isSaving all return true; with SAVED stored, all three return
     * false.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is only marked cancelled when it is pending or running and status is not
        // SAVING.
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so pollers see the service
                // as busy right away.
                setStatus(PlaylistStatus.LOADING);
                String assetFilename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                // An absent extra gives 86400000 ms, which is 24 hours. A zero or negative value
                // turns off the staleness check.
                long maxAgeMillis = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (assetFilename == null || "".equals(assetFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(assetFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(assetFilename, maxAgeMillis);
                    // Any cancel signal wins, even if a playlist was read. It can come from the
                    // flag, from the loader, or from an expander left by an earlier EXPAND in this
                    // instance. The playlist is then dropped and currentPlaylist is kept.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(assetFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The shared playlist is replaced before the broadcast is
                                    // sent, so receivers calling getCurrentPlaylist get the new
                                    // one.
                                    currentPlaylist = playlist;
                                    broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", assetFilename);
                                    sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra carries whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", assetFilename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the shared playlist once into a local, so a later change to the static
                // field does not affect this job. newPlaylistId stays null when there is no
                // playlist to expand.
                Playlist source = currentPlaylist;
                String newPlaylistId = null;
                if (source != null) {
                    newPlaylistId = source.id;
                    // Each missing resource-ID extra gives 0, and that value is passed to
                    // getStringArray as is.
                    int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveAsAssetFilename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null or empty filename blocks the save flag.
                    if (saveAsAssetFilename != null && !"".equals(saveAsAssetFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expanded;
                    // A CANCEL that arrived before this point skips the expansion and is reported
                    // with the source ID.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expanded = null;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field so CANCEL and onDestroy can
                            // cancel it. The source metadata is copied onto it before expand runs,
                            // and build produces the new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = source.description;
                                playlistExpander.info = source.info;
                                playlistExpander.author = source.author;
                                playlistExpander.image = source.image;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A second cancel check catches cancels made during expansion. The status
                    // guard stops a second error broadcast when the early branch has already
                    // reported CANCELLED_EXPANDING.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, source.id);
                        }
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the shared one before the
                                    // broadcast, which carries the playlist ID rather than a
                                    // filename.
                                    currentPlaylist = expanded;
                                    broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                    sendBroadcast(broadcast);
                            }
                            if (saveAfterExpanding) {
                                // The save runs in the same worker call, after the expanded
                                // broadcast. Status then moves from EXPANDED to SAVING and ends at
                                // SAVED or ERROR_SAVING.
                                savePlaylist(expanded, saveAsAssetFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, newPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist, the ID is null, so the error broadcast has no
                    // PLAYLIST_ID extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, newPlaylistId);
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String assetFilename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                // When no playlist has been loaded or expanded, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, assetFilename);
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
     * instead of waiting behind queued work. The super call still queues the intent, and
     * onHandleIntent later ignores the CANCEL action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
