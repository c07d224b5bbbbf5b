/*
 * Runs playlist work in the background: it loads a saved playlist from a file, expands the loaded
 * playlist with track data from string-array resources, and saves a playlist to a file, one queued
 * intent at a time on the service's worker thread. The static currentPlaylist links the three
 * actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out, so EXPAND and SAVE
 * need a prior LOAD or setCurrentPlaylist. Every step writes its PlaylistStatus to
 * SharedPreferences and reports its outcome as a broadcast. CANCEL is caught in onStartCommand on
 * the main thread, where it sets flags that the busy worker checks.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339998_PlaylistManager extends IntentService {
    
    /**
     * Needs EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional and defaults to 86400000 ms, which
     * is 24 hours.
     */
    private static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339998.PlaylistManager.action.LOAD";
    
    /**
     * Reads four string-array resource ids, plus an optional EXTRA_FILENAME and
     * EXTRA_SAVE_AFTER_EXPANDING.
     */
    private static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339998.PlaylistManager.action.EXPAND";
    
    /**
     * Acted on in onStartCommand before queuing, so it can interrupt an intent that is already
     * running.
     */
    private static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339998.PlaylistManager.action.CANCEL";
    
    private static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339998.PlaylistManager.action.SAVE";
    
    /**
     * Carries EXTRA_FILENAME, and currentPlaylist is already set when it is sent.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339998.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Carries the expanded playlist's id in EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339998.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Always carries EXTRA_STATUS; the file name and playlist id are added only when non-null.
     */
    public static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339998.PlaylistManager.broadcast.ERROR";
    
    /**
     * Holds name() of a PlaylistStatus constant, so receivers can turn it back with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Status is kept in this preferences file so other components can query it through readStatus
     * without binding to the service.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339998.PlaylistManager";
    
    private static final String PREF_KEY_STATUS = "STATUS";
    
    /**
     * Static, so it outlives each service instance and is shared by every intent handled in the
     * process.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the main thread reads it in onStartCommand and onDestroy while the worker
     * thread assigns it; load and save both reuse this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Only ever set to true, so once a CANCEL arrives, later LOAD and EXPAND intents handled by
     * this same instance also report cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status written; broadcastError and onDestroy read it instead of
     * the preferences.
     */
    private volatile PlaylistStatus status;
    
    public Audio339998_PlaylistManager() {
        super("Audio339998_PlaylistManager");
        // Changes only memory; the preferences keep whatever an earlier instance wrote until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Returns null until a load, an expansion or setCurrentPlaylist has provided a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    // Loads a previously saved playlist from the given file, if any. A playlist older than
    // maxAge milliseconds is rejected as stale (maxAge <= 0 accepts any age).
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist foundPlaylist = null;
        // Stored in the field before loading so that CANCEL or onDestroy can reach this loader
        // while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader was cancelled, the status stays LOADING and null is returned. If it
                // failed without throwing, ERROR_LOADING is set and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Uses the time taken before load, so time spent reading is not counted. With
                    // maxAge 86400000, a file saved 25 hours earlier gives age 90000000 and is
                    // STALE; a timestamp in the future gives a negative age and is also STALE
                    // unless maxAge <= 0.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // The playlist is built only after the freshness check passes, so stale
                        // files are never parsed into a Playlist.
                        foundPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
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
        return foundPlaylist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    
    /**
     * Reflects the last persisted status, which can come from an earlier run that never wrote a
     * final status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * If the process died during a load or expansion, this keeps returning true until the next
     * setStatus call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    // Saves the given playlist to the given file.
    private void savePlaylist(Playlist playlist, String fileName) {
        // A missing playlist or file name ends in ERROR_SAVING, and the error broadcast carries
        // whatever file name was passed.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a loader and stores it in the shared field; onDestroy does not
        // cancel the loader while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            // SAVED is set only after save() returns, so a throwing save falls through to the
            // error path below.
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // We put the name of the playlist's file in the intent.
            savedIntent.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(savedIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save() threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    public void onCreate() {
        
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // If any of the resource-intensive computations are underway, let's cancel them.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is set before the write, so a broadcastError call right after sees the new
        // status. commit() writes at once, so readStatus called from another component sees the
        // value as soon as this returns.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field at send time, so callers must call setStatus first for
        // EXTRA_STATUS to be correct.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        String fileName = null;
        long maxAge;
        
        // Handle intent only if necessary.
        if (intent != null) {
            action = intent.getAction();
            // Load action.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any file access, so isLoadingOrExpanding is true for
                // the whole read.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // A CANCEL that came before the loader existed is caught through the cancelled
                    // flag; a later one through the loader's state.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(loadedIntent);
                    } else {
                        // EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A missing or empty file name ends in ERROR_LOADING without touching the file
                    // system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            
            // Expand action, which requires a playlist to be loaded already.
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy of the shared playlist; the static field is replaced only after a
                // successful expansion.
                Playlist playlist = currentPlaylist;
                String playlistId;
                if (playlist != null) {
                    // The id is captured before playlist may be replaced or set to null, so error
                    // broadcasts can still name it.
                    playlistId = playlist.id;
                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // below throws Resources.NotFoundException when any of the four extras is
                    // missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null or empty file name turns saving off whatever the flag says.
                    boolean saveExpandedPlaylist = ((expandedPlaylistFileName == null) || "".equals(expandedPlaylistFileName)
                            ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the volatile field before expand runs so CANCEL or
                            // onDestroy can stop it; the metadata is copied from the loaded
                            // playlist and the four arrays are handed over as read.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.image = playlist.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // The expander's own cancel flag, set by CANCEL or onDestroy(), or a CANCEL that
                    // came before this expander existed, decides the outcome here.
                    if (!cancelled && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so a later SAVE writes the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expandedIntent);
                            // If expansion was requested plus saving response, we do that too.
                            if (saveExpandedPlaylist) {
                                // Runs inline, so the status moves on from EXPANDED to SAVING and
                                // then SAVED or ERROR_SAVING; receivers of the EXPANDED broadcast
                                // may already see a later status.
                                savePlaylist(playlist, expandedPlaylistFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            // Save action, which requires a playlist to be loaded already.
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and a null currentPlaylist ends there in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            // Cancel action: handled in onStartCommand().
            } else if (ACTION_CANCEL.equals(action)) {
                
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (ACTION_CANCEL.equals(action)) {
                    // The flag is set first so the worker sees the cancel even if no loader or
                    // expander has been created yet.
                    cancelled = true;
                    if (loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still passed to super and queued, and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
