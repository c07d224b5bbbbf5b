/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each outcome goes out as a broadcast carrying
 * the file name, playlist id or status name. A loaded or expanded playlist becomes the static
 * current playlist, which later expand and save requests read. Every status change is also written
 * to a private SharedPreferences file, so the static helpers such as isLoading can check progress
 * from any context. CANCEL intents are handled in onStartCommand before they are queued, which
 * flags the running loader and expander and stops the service.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading and saving playlists
 * on a background thread.
 */
public class Audio340067_PlaylistManager extends IntentService {

    /**
     * Shared by all instances of the service. It is set by a successful load or expansion or by
     * setCurrentPlaylist, and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last value passed to setStatus, and the broadcast extras read it. It is volatile
     * because onStartCommand and onDestroy read it on the main thread while onHandleIntent writes
     * it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The most recent loader, created fresh for each load and each save. Cancellation marks
     * whichever one is held here.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, when a CANCEL intent arrives. It is checked after loading and
     * before and after expansion.
     */
    private volatile boolean cancelRequested;

    /**
     * Creates a new {@link IntentService}.
     *
     */
    public Audio340067_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio340067_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel any ongoing load
        if ((status != PlaylistStatus.SAVING) && (storage != null)) {
            if (storage.isRunning() || storage.isPending()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel any ongoing expansion
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null intent, which leaves nothing to do.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, which is 24 hours.
            final long maxAge = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            // A null name gives an error broadcast without a FILENAME extra, while an empty name
            // is still included.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // loadPlaylist sets the status itself to FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
            // returns null in every case but FRESH.
            final Playlist plist = loadPlaylist(fileName, maxAge);

            // Cancel?
            if (cancelRequested || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                // A cancel that arrives after a successful load still discards the result, and the
                // current playlist is left unchanged.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (plist == null) {
                Intent broadcastNotFound = new Intent();
                broadcastNotFound.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastNotFound.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name lets receivers tell a stale file from a missing or unreadable
                // one.
                broadcastNotFound.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
                broadcastNotFound.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcastNotFound);

            } else {

                if (plist != null) {
                    Intent broadcastLoaded = new Intent();
                    broadcastLoaded.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    Audio340067_PlaylistManager.currentPlaylist = plist;

                    broadcastLoaded.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(broadcastLoaded);
                }
            }

        } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the current playlist
            Playlist plist = Audio340067_PlaylistManager.currentPlaylist;
            // The id is kept so that the later error broadcasts can name the playlist.
            String plistId = null;

            if (plist != null) {
                plistId = plist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Resources res = getResources();

            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;

            // Each of these ids must name a string-array resource. A missing extra reads as 0.
            filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // If a non-empty file name is given and saving is requested, the
            // expanded playlist will be saved after expansion
            String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            // A null name counts as no name, so no save is requested without one.
            boolean saveAfterExpanding = fileName != null && !"".equals(fileName) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // Stays null unless expansion runs and builds a playlist, and null leads to
            // ERROR_EXPANDING below.
            Playlist expandedPlaylist = null;
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plist.id);
                return;
            } else if ((plist != null) && (res != null)) {
                // Kept in a field so that onStartCommand or onDestroy can cancel it in the middle
                // of an expansion.
                expander = new Playlist.PlaylistExpander(plist.id, plist.title);

                if (expander != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] types = res.getStringArray(trackTypesResId);

                    // The id and title go to the constructor, while the description and author are
                    // copied over from the source playlist.
                    expander.description = plist.description;
                    expander.author = plist.author;

                    // The four arrays are read together as tracks, one entry from each array per
                    // track.
                    expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                }
            }

            // Is expansion being cancelled?
            if ((expander != null && expander.isCancelled()) || (cancelRequested && expandedPlaylist != null)) {
                // A cancelled expansion is thrown away, so the current playlist is not replaced.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plistId);
                return;
            }

            // Broadcast expansion status
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                if (expandedPlaylist != null) {
                    Intent broadcastExpanded = new Intent();
                    broadcastExpanded.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the source playlist before receivers are
                    // told.
                    Audio340067_PlaylistManager.currentPlaylist = expandedPlaylist;

                    broadcastExpanded.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(broadcastExpanded);
                }

                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast, so the status that ends up stored is
                    // SAVED or ERROR_SAVING from the save.
                    savePlaylist(expandedPlaylist, fileName);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plistId);
            }

        } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Save the current playlist to file
            Playlist plist = Audio340067_PlaylistManager.currentPlaylist;

            String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");

            // savePlaylist itself reports a null current playlist or a missing file name as
            // ERROR_SAVING.
            savePlaylist(plist, fileName);

        } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }

    }

    /*
    Called by the system each time a client starts the service by calling startService().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued. That lets a
        // CANCEL take effect while an earlier intent is still inside onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Once the service stops, onDestroy cancels any loader or expander that is still
                // running or pending.
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, including CANCEL intents, which do
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loads without cancellation or failure and is no older
     * than maxAge.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        storage = new Playlist.PlaylistLoader();
        Playlist plist = null;

        if (storage != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // began.
                long startTime = System.currentTimeMillis();
                storage.load(this, fileName);

                // Cancelled or failed?
                if (storage.isCancelled() || storage.hasFailed()) {
                    // A cancelled load keeps the LOADING status so that the caller can report it
                    // as cancelled, while a failed load becomes ERROR_LOADING.
                    if (!storage.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return plist;
                }

                // Example: a timestamp 30 hours before the start gives 108000000 ms, which is
                // above the 86400000 default, so the file is STALE. A timestamp in the future
                // gives a negative age, which is also stale, and a maxAge of zero or less turns
                // the check off.
                long fileAge = (startTime - storage.timestamp);

                // Too old?
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The playlist is read only after the file has passed the age check.
                plist = storage.readPlaylist(this);

                // Broadcasting of the new playlist object will be done by caller
                setStatus(PlaylistStatus.FRESH);

            } catch (FileNotFoundException fnf) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    /**
     * Writes the playlist to the file name through a new loader and broadcasts PLAYLIST_SAVED, or
     * ERROR on bad input or an IOException.
     */
    private void savePlaylist(final Playlist plist, final String fileName) {

        if ((plist == null) || (fileName == null) || ("".equals(fileName))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces any earlier loader. Because the status is SAVING, onDestroy will not
        // cancel it.
        storage = new Playlist.PlaylistLoader(plist);

        if (storage != null) {
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastSaved = new Intent();
                broadcastSaved.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastSaved.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(broadcastSaved);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field is updated first. commit writes the value synchronously, so a readStatus call that
     * follows at once sees the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager",
                Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager",
                Activity.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Parses back the enum name that setStatus stored.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The STATUS extra comes from the current field, so callers set the error status before
     * calling this. The file name and id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.ERROR");
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            broadcastError.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            broadcastError.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastError);
    }

    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * True while either a save or an expansion is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * May be null until a load or expansion succeeds, or until it is set directly.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the shared playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(final Playlist plist) {
        currentPlaylist = plist;
    }
}
