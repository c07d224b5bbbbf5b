/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. LOAD reads a stored playlist through
 * Playlist.PlaylistLoader and accepts it only within a maximum age. EXPAND rebuilds the shared
 * current playlist from four string-array resources with Playlist.PlaylistExpander and can then
 * save it, while SAVE writes the current playlist to a named file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll
 * progress through the static readers, and each broadcast is sent after the status it reports has
 * been stored. A CANCEL is handled in onStartCommand on the main thread, which flags the running
 * loader or expander while the worker is still busy.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339994_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist. LOAD
     * and EXPAND replace it only on success, and EXPAND and SAVE read it as their source.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by a CANCEL in onStartCommand and read by the worker thread, hence
     * volatile. Nothing in this class clears it, so once it is set, every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The expander and loader are kept in fields rather than locals so that onStartCommand and
     * onDestroy can cancel the work in progress from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status so any component with a context can see progress without talking
     * to the service. Returns UNKNOWN when the key is absent; a stored name matching no constant
     * would make valueOf throw IllegalArgumentException, but setStatus only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper prefsSource) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = prefsSource.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager", MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService needs a worker-thread name. The status starts as UNKNOWN in memory only, and
     * nothing is persisted until the first setStatus.
     */
    public Audio339994_PlaylistManager() {
        super("Audio339994_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Ends either in SAVED with a PLAYLIST_SAVED broadcast or in ERROR_SAVING with an error
     * broadcast. A null playlist, or a null or empty name, fails at once without touching any
     * file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // filename may be null here, in which case broadcastError leaves out the FILENAME
            // extra.
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy can see the save; onDestroy leaves a loader alone while
        // the status is SAVING.
        this.fileLoader = new Playlist.PlaylistLoader(playlist);
        try {
            if (this.fileLoader != null) {
                this.fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null on every failure, and the status says why: NOT_FOUND, STALE or ERROR_LOADING.
     * If the loader reports cancelled after load(), null is returned and the status is left as it
     * was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        this.fileLoader = new Playlist.PlaylistLoader();
        if (this.fileLoader != null) {
            try {
                // Taken before load() so the age is measured from when the request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                this.fileLoader.load(this, filename);
                if (this.fileLoader.isCancelled() || this.fileLoader.hasFailed()) {
                    if (this.fileLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with the default limit of 86400000 and a timestamp two hours old, age
                // is 7200000, which is within the limit, so the playlist is FRESH. A timestamp
                // later than now gives a negative age, which counts as STALE unless the limit is
                // non-positive.
                long age = now - this.fileLoader.timestamp;
                // A non-positive maximum age accepts a stored playlist of any age
                if (maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis)) {
                    playlist = this.fileLoader.readPlaylist(this);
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
        } else {
            return playlist;
        }
    }

    /**
     * Persists with commit(), which writes synchronously, so the new status is stored before the
     * caller sends any broadcast and a receiver calling readStatus sees it. Callers must set the
     * status before calling broadcastError, which reads the field.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences playlistPrefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager", MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor ed = playlistPrefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status as its cause. filename and playlistId are
     * added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These three checks read the persisted status, not the field, so they reflect whichever
     * instance wrote last.
     */
    static boolean isExpanding(ContextWrapper prefsSource) {
        return readStatus(prefsSource) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper prefsSource) {
        PlaylistStatus status = readStatus(prefsSource);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper prefsSource) {
        PlaylistStatus status = readStatus(prefsSource);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The negated condition cancels only when the status is not SAVING, a loader exists, and
        // it is pending or running, so a save already started is left to finish writing.
        if (!(this.status == PlaylistStatus.SAVING || this.fileLoader == null || (!this.fileLoader.isPending() && !this.fileLoader.isRunning()))) {
            this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A pending or running expander is stopped through cancel(), whereas the loader's state is
        // set directly.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap within this service. A null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expandedPlaylist;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked so pollers see LOADING even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is one day; passing zero or a negative value accepts
                // a stored playlist of any age.
                long maxAgeInMillis = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // A CANCEL request, or a loader or expander reporting cancelled, takes
                    // priority over any loaded result, and the result is discarded.
                    if (this.cancelled || ((this.fileLoader != null && this.fileLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast so a receiver calling getCurrentPlaylist
                        // already gets the new playlist. The status stays FRESH, as set by
                        // loadPlaylist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a setCurrentPlaylist call from another thread cannot swap
                // the source midway through the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String pendingPlaylistId = sourcePlaylist.id;
                    // All four resource IDs are needed. A missing extra leaves its ID at 0, for
                    // which getStringArray throws Resources.NotFoundException.
                    int playlistFilesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int playlistTitlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int playlistDescriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int playlistTrackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                    // An empty or missing name skips saving.
                    boolean save = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this work began ends the request here, without
                    // reading any resources.
                    if (this.cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pendingPlaylistId);
                        return;
                    } else {
                        expandedPlaylist = null;
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(playlistFilesResId);
                                    String[] titles = resources.getStringArray(playlistTitlesResId);
                                    String[] descs = resources.getStringArray(playlistDescriptionsResId);
                                    String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
                                    // Set before expand() and build() so the built playlist can
                                    // take the source's created and updated values.
                                    this.expander.created = sourcePlaylist.created;
                                    this.expander.updated = sourcePlaylist.updated;
                                    expandedPlaylist = this.expander.expand(files, titles, descs, trackTypes).build();
                                }
                            }
                        }
                    }
                    // An expander reporting cancelled after expand() returns is treated as
                    // cancelled.
                    if (!this.cancelled && (this.expander == null || !this.expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            // EXPANDED is stored and broadcast before any save, so receivers learn
                            // of the new playlist even if saving then fails. savePlaylist then
                            // moves the status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(expandedIntent);
                            }
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // A null result, for example when getResources returned null, reports
                            // ERROR_EXPANDING with the source playlist's id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, pendingPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pendingPlaylistId);
                    }
                } else {
                    // With no current playlist to expand, the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.action.SAVE".equals(action)) {
                // Set here and again inside savePlaylist; a null current playlist or a missing
                // name turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at this moment, as set by an earlier LOAD, an
                // EXPAND or setCurrentPlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, which is why CANCEL is
     * handled here: the worker may be busy in load() or expand() and would reach a queued CANCEL
     * only afterwards. The flags are set on the live loader and expander fields, which the worker
     * checks after each step.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileLoader != null) {
                this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() asks the system to stop the service. The CANCEL intent is still passed to
            // super and queued, and onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
