/*
 * Runs playlist work on the IntentService worker thread. A LOAD reads a playlist file and checks
 * its age, an EXPAND builds a new playlist from four string-array resources for the playlist in
 * the static current slot, and a SAVE writes the current playlist to a file. Each step records its
 * progress as a status name in private shared preferences, so the static helpers can report it
 * without binding to the service. Results go out as broadcasts carrying the filename, the playlist
 * id or the status as extras. EXPAND and SAVE read the shared current playlist, which a successful
 * LOAD or EXPAND, or setCurrentPlaylist, must fill first.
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

/**
 * A {@link IntentService} subclass for manipulating and managing playlist files.
 */
public class Audio340048_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent uses them on the worker thread; keeping the current loader and expander here
     * is what lets a cancel reach them mid-task.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, by a CANCEL intent, so once set every later check in this service
     * instance treats the work as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; it feeds the STATUS extra of
     * broadcasts and lets onDestroy spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with the rest of the process,
     * but it is not persisted anywhere.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers can query it with any
     * ContextWrapper even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; setStatus stores enum names, so the
     * valueOf call maps the stored string back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The field is updated first and the preferences are written with commit, which writes
     * synchronously, so a getStatus call made right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra uses the current field, so each caller sets the failure status before
     * calling this; null filename or playlist id extras are simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * The name passed to the superclass is used for the worker thread.
     */
    public Audio340048_PlaylistManager() {
        super("Audio340048_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so a partial write is not abandoned; an
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * onStartCommand() is called when the startService(...) method is used
     * to start the service. It doesn't get called when the bindService(...)
     * is used (which actually does bind to the service).
     *
     * The onStartCommand() is called even before onHandleIntent(...) is
     * called so we should intercept Intents here and process asap, even
     * modifying the "workflow" if necessary. onStartCommand() needs to
     * run asap to set the cancelled = true booleans if user cancels the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is still handed to the superclass afterwards, which queues it for
        // onHandleIntent, where a CANCEL does nothing.
        if (intent != null) {
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.action.CANCEL".equals(
                    intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is stored in the field, so onStartCommand can mark it cancelled and onDestroy can
     * see it during a save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, as when SAVE runs before anything was loaded or expanded, or a missing
        // or empty filename, fails at once with ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            // On success the method returns before the error path; an IOException falls through to
            // ERROR_SAVING and an error broadcast with the filename.
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                    filename);
            sendBroadcast(broadcast);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is fresh; every null
     * return leaves a status saying why, except a cancel, which keeps the caller's status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // On a cancel this returns null without changing status, so the status stays
                // whatever the caller set (LOADING from onHandleIntent). A failure sets
                // ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (!this.loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // playlist file older than maxAgeMillis are "stale"
                long lastModified = this.loader.timestamp;
                // Example: with the one-day default of 86,400,000 ms and a file written 25 hours
                // earlier, age is 90,000,000, above the limit, so the result is STALE; a timestamp
                // in the future gives a negative age and is also stale, while maxAgeMillis of 0 or
                // less turns the check off.
                long age = now - lastModified;
                if (maxAgeMillis > 0 &&
                        (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist contents are only read after the freshness check passes, so a stale
                // file is never parsed.
                playlist = this.loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                return playlist;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent is handled in turn on the worker thread and picked by its action string; an
        // intent with no or unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                // A caller can pass 0 or a negative value to skip the staleness check in
                // loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000L /*default is one day*/);
                // An absent or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist stopPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Three cancel signals are checked: the instance flag, the loader just used,
                    // and an expander left over from an earlier EXPAND in this instance; any one
                    // of them turns the result into CANCELLED_LOADING.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {
                        if (stopPlaylist == null) {
                            // The STATUS extra says why nothing was loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcast.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcast);
                        } else {
                            if (stopPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only after a successful load;
                                // the broadcast carries just the filename, so receivers fetch the
                                // playlist itself through getCurrentPlaylist.
                                currentPlaylist = stopPlaylist;
                                broadcast.putExtra(
                                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcast);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.action.EXPAND".equals(action)) {
                // The status is set before the current playlist is checked, so isExpanding and
                // isSavingOrExpanding report true for the whole EXPAND request.
                setStatus(PlaylistStatus.EXPANDING);
                // get the playlist
                final Playlist stopPlaylist = getCurrentPlaylist();
                if (stopPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is taken from the source playlist so that error broadcasts after
                    // expansion still name the playlist the request was about.
                    String playlistId = stopPlaylist.id;

                    // get the resource ids
                    int filesResId = intent.getIntExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // get the filename, if user wants to save playlist
                    final String filename =
                            intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                    // Only a non-empty filename can request saving.
                    boolean bSave = ((filename != null) && (!"".equals(filename)) &&
                            intent.getBooleanExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    final Playlist loadPlaylist;
                    // A cancel received before this point stops the request before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stopPlaylist.id);
                        return;
                    } else {
                        Playlist expandPlaylist = stopPlaylist;
                        if (expandPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander gets the source playlist's id and title and is
                                // stored in the field, so onStartCommand and onDestroy can cancel
                                // it while expand runs.
                                this.expander = new Playlist.PlaylistExpander(stopPlaylist.id,
                                                        stopPlaylist.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);
                                    // The four arrays are passed in the fixed order files, titles,
                                    // descriptions, track types, and build turns the expander's
                                    // result into the new playlist.
                                    loadPlaylist = this.expander.expand(files, titles,
                                            descriptions, trackTypes).build();
                                } else {
                                    loadPlaylist = null;
                                }
                            } else {
                                loadPlaylist = null;
                            }
                        }
                        else {
                            loadPlaylist = null;
                        }
                    }
                    // The cancelled field is checked again, since a cancel can arrive after the
                    // check above but before the expander exists.
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // On success the expanded playlist replaces the current one before the
                        // broadcast, so a receiver calling getCurrentPlaylist sees the new
                        // playlist.
                        if (loadPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (loadPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadPlaylist;
                                broadcast.putExtra(
                                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID",
                                        loadPlaylist.id);
                                sendBroadcast(broadcast);
                            }
                            // Saving runs after the EXPANDED broadcast and moves the status on to
                            // SAVING and then SAVED or ERROR_SAVING, so the stored status no
                            // longer reads EXPANDED.
                            if (bSave) {
                                savePlaylist(loadPlaylist, filename);
                            }
                        } else {
                            // A null result covers missing resources, a missing expander and a
                            // null build result, all reported as ERROR_EXPANDING with the source
                            // playlist id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the filename is checked; savePlaylist overwrites it with
                // ERROR_SAVING when the filename or current playlist is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.action.CANCEL".equals(action)) {
                // the onStartCommand should intercept this
                // do nothing
            }
        }
    }

}
