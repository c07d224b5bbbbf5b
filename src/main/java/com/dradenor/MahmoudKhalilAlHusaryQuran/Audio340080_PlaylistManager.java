/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts that carry the filename, playlist id or status. A
 * load reads a file through Playlist.PlaylistLoader, turns away a file older than a maximum age,
 * and keeps the result in a static field. Expand and save later read that static field. Expand
 * rebuilds the playlist from four string-array resources through Playlist.PlaylistExpander and can
 * save it afterwards. Every status change is also written to shared preferences, so static helpers
 * can check progress from other components. Cancel requests are handled on the calling thread in
 * onStartCommand, which flags the current loader or expander while the worker is still busy.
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

public class Audio340080_PlaylistManager extends IntentService {
    /**
     * ACTION_* values are the intent actions this service accepts. BROADCAST_* values are the
     * actions of the intents it sends back, each with category DEFAULT.
     */
    final static String ACTION_CANCEL                                = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.action.CANCEL";
    final static String ACTION_EXPAND                                = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.action.EXPAND";
    final static String ACTION_LOAD                                  = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.action.LOAD";
    final static String ACTION_SAVE                                  = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.action.SAVE";
    final static String BROADCAST_ERROR                              = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.ERROR";
    final static String BROADCAST_PLAYLIST_EXPANDED                  = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_LOADED                    = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED                = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_SAVED                     = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * 3,600,000 ms is one hour, so the default is 86,400,000 ms, which is 24 hours. The product
     * fits in an int before it is widened to long.
     */
    final static long   DEFAULT_MAX_AGE_MILLISECS                    = 3600000 * 24;
    /**
     * Extra keys for request and broadcast intents. The *_RES_ID extras are string-array resource
     * ids, read with a default of 0.
     */
    final static String EXTRA_DESCRIPTIONS_RES_ID                    = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_FILENAME                               = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    final static String EXTRA_FILES_RES_ID                           = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_MAX_AGE_MILLISECS                      = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_PLAYLIST_ID                            = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING                   = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_STATUS                                 = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    final static String EXTRA_TITLES_RES_ID                          = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID                     = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preference file and key under which setStatus stores the status name.
     */
    private final static String SP_FILENAME                          = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager";
    private final static String SP_STATUS                            = "STATUS";
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist. ACTION_EXPAND and ACTION_SAVE need it to be set
     * already.
     */
    private static Playlist                                          loadedPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile boolean                                         cancelled;

    private volatile Playlist.PlaylistExpander         playlistExpander;

    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile PlaylistStatus                                  status = PlaylistStatus.UNKNOWN;

    public Audio340080_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio340080_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. Status
     * becomes NOT_FOUND, ERROR_LOADING, STALE or FRESH. On cancel inside the store it stays
     * LOADING; a failure inside the store gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAlgeMillisecs) {
        Playlist result = null;
        // A new loader is made on each load and stored in the field, so a cancel arriving through
        // onStartCommand or onDestroy reaches the loader that is running right now.
        playlistStore   = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The time is taken before load runs, so the time spent reading the file does not
                // count toward the playlist's age.
                long timeNow = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    //cancelled or failed: nothing is loaded.
                    if (!playlistStore.isCancelled()) {
                        // A cancelled load sets no status here. The caller checks for cancellation
                        // after this method returns.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long playlistAge = timeNow - playlistStore.timestamp;
                    // A maximum of 0 or less turns the age check off. A negative age means the
                    // timestamp is in the future, and it also counts as stale. For example, with
                    // the default 86,400,000 and a timestamp 90,000,000 ms before timeNow, the age
                    // is over the limit and the status becomes STALE.
                    if ((maxAlgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAlgeMillisecs))) {
                        //playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is built from the store only after the age check passes.
                        result = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            }
            catch(FileNotFoundException fnfEx) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException. That order lets a missing file be reported as
                // NOT_FOUND rather than as a load error.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioEx) {
                result = null;
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * Reads the status last written by setStatus. This works from any context, whether or not the
     * service is running, and gives UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(SP_STATUS)) {
                // If the stored string names no PlaylistStatus constant, valueOf throws
                // IllegalArgumentException.
                result = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;

    }

    /**
     * Lets other code supply the playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
     */
    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }


    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist means nothing was loaded or set. In that case, or with no filename, the
        // method reports ERROR_SAVING without touching the store.
        if ((pl == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The store is replaced with one that wraps the playlist. onDestroy leaves it alone
            // while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(pl);
            if (playlistStore == null) {
                return;
            }
            else {
                  try {
                      playlistStore.save(this, filename);
                      setStatus(PlaylistStatus.SAVED);
                      Intent broadcastIntent = new Intent();
                      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                      sendBroadcast(broadcastIntent);
                      // Returning here skips the error lines below. Those lines are reached only
                      // when save throws IOException.
                      return;
                  }
                  catch (IOException ioEx) {
                      ioEx.printStackTrace();
                  }

            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists its name, so that readStatus and the is* helpers
     * see the same value. broadcastError reads the field, so this must be called before any error
     * broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SP_STATUS, status.name());
                // commit writes synchronously, so the value is on disk before the next step runs
                // on the worker thread.
                prefsEditor.commit();
            }
        }


    }

    /**
     * Sends BROADCAST_ERROR with the current status name. Filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // True only while an ACTION_EXPAND request is running, as last persisted.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        // EXPANDING counts as loading here, and isSaving counts it as saving as well, because an
        // expand can end with a save.
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = readStatus(ctx);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the store is not marked cancelled. Only a pending or running
        // loader is flagged.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null)) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // The expander is cancelled only if it has not finished yet.
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            //: No cancel here, handled in onStartCommand()
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true before any file work
                // begins.
                setStatus(PlaylistStatus.LOADING);
                final String filename     = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is the 24-hour default.
                final long   maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, through the service flag, the
                    // loader's own state or an expander left from earlier. Any one of these turns
                    // the result into CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                           //broadcast playlist loaded
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before sending, so a receiver that calls
                                // getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            //broadcast playlist not loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                //: No cancel here, handled in onStartCommand()
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever a previous load or setLoadedPlaylist left in the
                // static field.
                Playlist playlist          = getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // The id is kept before expansion, because the playlist variable may become
                    // null and error broadcasts still need the id.
                    String   playlistId        = playlist.id;
                    // A missing resource-id extra gives 0, which names no resource, so the
                    // matching getStringArray call below throws Resources.NotFoundException.
                    int      filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID        , 0);
                    int      titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID       , 0);
                    int      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID , 0);
                    int      trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID , 0);
                    String   filename          = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty filename turns saving off.
                    boolean  saveAfterExpand   = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If a cancel arrived before expansion started, the method stops here, and the
                    // error broadcast carries the id of the loaded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else if ((playlist != null)) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander == null) {
                                playlist = null;
                            }
                            else {
                                final String[] files        = res.getStringArray(filesResId);
                                final String[] titles       = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes   = res.getStringArray(trackTypesResId);

                                // Metadata is copied from the loaded playlist, so the rebuilt
                                // playlist keeps its description, language, author and image.
                                playlistExpander.description = playlist.description;
                                playlistExpander.language    = playlist.language;
                                playlistExpander.author      = playlist.author;
                                playlistExpander.image    = playlist.image;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types, and the result of build replaces the
                                // playlist.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // A cancel from the expander takes priority over a null result. A late service
                    // cancel counts only when a playlist was actually built.
                    if (((playlistExpander != null) && playlistExpander.isCancelled()) || (cancelled && (playlist != null))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        //YES broadcast FIRST
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE writes the expanded version.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        //THEN save
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                //: No cancel here, handled in onStartCommand()
                setStatus(PlaylistStatus.SAVING);
                // The same static playlist is used here. If it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                String filename   = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
              //: No cancel here, handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so a cancel can reach work that
            // is already running on the worker.
            if (ACTION_CANCEL.equals(action)) { //: Release the cancel hound.
                cancelled = true;
                if (playlistStore != null) {
                    // Only the loader's state is set. The load checks isCancelled afterwards.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop. onDestroy then cancels any expander that is still
                // pending or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, so a CANCEL intent also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
