/*
 * Runs playlist load, expand and save requests as an IntentService, handling one queued intent at
 * a time on a worker thread and reporting each outcome by broadcast. LOAD reads a playlist file
 * through a PlaylistLoader and rejects it when it is too old. EXPAND builds a new playlist from
 * the current one plus four string-array resources through a PlaylistExpander, and can save the
 * result. SAVE writes the current playlist to a file. The latest playlist is kept in a static
 * field, and every status change is also written to shared preferences so that static helpers can
 * query it, while CANCEL is handled in onStartCommand on the main thread.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340004_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared across the process and outlives each service instance;
     * onHandleIntent assigns it only non-null results, from a load or an expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because the worker thread assigns them, while onStartCommand and
     * onDestroy read them on the main thread to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * In-memory copy of the last status; setStatus keeps it equal to the persisted value, and the
     * broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL in onStartCommand and read by onHandleIntent; nothing here resets it, so it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled = false;
    
    public Audio340004_PlaylistManager() {
        super("Audio340004_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the loaded playlist only when the load was not cancelled, did not fail and passed
     * the age check; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Read before load starts, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // A maxAge of zero or less turns the check off; for example, with now 1000,
                    // timestamp 400 and maxAge 500, the age is 600, which gives STALE and no
                    // playlist, and a timestamp later than now gives a negative age and is also
                    // STALE.
                    if (maxAgeMillisecs <= 0 || (0 <= ageMillisecs && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
           }
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus, so callers get the last state even when no service
     * instance is running; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager", MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException when the stored name matches no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }
    
    /**
     * A null playlist or a null or empty file name reports ERROR_SAVING without writing anything;
     * a successful write sends PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets CANCEL act on this save, while onDestroy leaves it
            // alone during SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
    
    /**
     * The value is stored both in memory and in preferences, and commit writes synchronously on
     * the calling thread, so the new status is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the current status field, so callers must call setStatus before
     * calling this method; null file names or ids are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * This helper and the two after it read the persisted status, not the instance field, so they
     * work from any component with a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
   }
   
   @Override
   public void onDestroy() {
       // A loader is not cancelled while status is SAVING, so a save keeps running during teardown
       // while a load does not.
       if (status != PlaylistStatus.SAVING) {
           if ((loader != null) && (loader.isPending() || loader.isRunning())) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // if service is being destroyed while loading or saving a playlist, cancel the current load/save  
           }
       }
       if ((expander != null) && (expander.isPending() || expander.isRunning())) {
           expander.cancel(); // if service is being destroyed while expanding a playlist, cancel the current expansion 
       }
       super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first so that isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);              
                String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // The cancel checks come first, so a playlist that finished loading is still
                    // reported as CANCELLED_LOADING when CANCEL arrived during the load.
                    if (cancelled || 
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is stored before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
                           sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                Playlist expanded = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids are needed, because the default 0 names no resource
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                    // A null or empty file name turns saving off.
                    boolean saveAfter = (fileName != null) && (!"".equals(fileName)) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // When a cancel arrived before expansion started, the method returns at once,
                    // without building an expander or changing the current playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                        expanded = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that CANCEL or onDestroy can stop this
                            // expansion while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The expanded playlist keeps the description, base URL and author
                                // of the current playlist.
                                expander.description = playlist.description;
                                expander.baseUrl = playlist.baseUrl;
                                expander.author = playlist.author;
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled expansion is reported as cancelled even if it produced a result,
                    // also when the cancel came before the expander existed.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // A save after expanding overwrites EXPANDED with SAVING, then SAVED or
                        // ERROR_SAVING, and it sends its own broadcast after PLAYLIST_EXPANDED.
                        if (saveAfter) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries a null id,
                    // so it has no PLAYLIST_ID extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist then replaces SAVING with SAVED, or with ERROR_SAVING when there is
                // no current playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.action.CANCEL".equals(action)) {
                // this is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly marks the loader cancelled, which both
                    // loadPlaylist and onHandleIntent check through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues every intent, CANCEL included, and onHandleIntent takes no
        // action for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
