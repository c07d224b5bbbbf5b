/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. A LOAD reads a named file through a PlaylistLoader and
 * keeps it only if its timestamp is within the allowed age. An EXPAND builds a new playlist from
 * four string-array resources through a PlaylistExpander and can then save it. A SAVE writes the
 * static current playlist. Each step records its status both in a volatile field and in shared
 * preferences, so other components can poll progress through the static readers, while a CANCEL
 * intent handled on the main thread sets flags the worker checks after loading or expanding.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339993_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus; error and not-loaded broadcasts send its name, and
     * onDestroy reads it from the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader for the current load or save, replaced by each one; volatile because onStartCommand
     * and onDestroy touch it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by EXPAND requests and kept after they end, so a later LOAD also sees a cancelled
     * expander in its cancellation check.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never reset here, so once true every later load or expand in
     * this service instance reports as cancelled.
     */
    private volatile boolean cancelled;

    // The playlist shared by all load, expand and save requests.
    private static Playlist currentPlaylist;

    // Gets the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Sets the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Reads the status of PlaylistManager from its shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must use the same preference file and "STATUS" key that setStatus writes; valueOf
        // succeeds because setStatus stores only constant names.
        SharedPreferences sharedPrefs = context.getSharedPreferences(
            "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager", MODE_PRIVATE
        );
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return result;
    }

    // Indicates whether PlaylistManager is loading or expanding a playlist.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the stored value once so both comparisons test the same status.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Indicates whether PlaylistManager is expanding a playlist.
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Indicates whether PlaylistManager is saving or expanding a playlist.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio339993_PlaylistManager() {
        // The name given to the superclass names the worker thread.
        super("Audio339993_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Handles cancel requests right away, before queued intents reach onHandleIntent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy, so the flags set here
        // reach a request already in progress; the CANCEL intent still goes to super and is
        // queued, but onHandleIntent matches no branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping leads to onDestroy, which cancels any loader or expander still running
                // or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first, so pollers see LOADING even when the request fails on the next
                // check.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"
                );
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
                );
                // A missing filename gives an error broadcast with no FILENAME extra, since
                // broadcastError skips null; an empty one sends it as "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A maxAgeMillisecs of zero or less turns off the age check, so any readable file
                // counts as fresh.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is tested before the result, so a playlist that loaded fully is
                // still dropped if a cancel arrived during loading.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Looks like we loaded the playlist successfully.
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist changes only on success, so later EXPAND and SAVE
                        // requests act on this one; the status stays FRESH.
                        currentPlaylist = playlist;
                        broadcast.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename
                        );
                        sendBroadcast(broadcast);
                    }
                } else {
                    // Failed to load the playlist; the broadcast carries the status as the reason.
                    Intent broadcast = new Intent();
                    // Here status holds STALE, NOT_FOUND or ERROR_LOADING. It holds FRESH if read
                    // returned null.
                    broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name()
                    );
                    broadcast.putExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename
                    );
                    sendBroadcast(broadcast);
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                // Expanding needs a playlist from an earlier successful load or expand; without
                // one the error carries neither filename nor ID.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Cache the playlist ID for the error broadcasts below.
                String currentId = current.id;
                // Each resource ID defaults to 0 when its extra is absent and is passed to
                // getStringArray as given.
                int filesResId = intent.getIntExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0
                );
                int titlesResId = intent.getIntExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0
                );
                int descriptionsResId = intent.getIntExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                );
                int trackTypesResId = intent.getIntExtra(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                );
                Playlist expanded = null;
                // The filename serves only for saving; when it is missing or empty the
                // SAVE_AFTER_EXPANDING extra is not read and the result is never saved.
                String filename = intent.getStringExtra(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"
                );
                // Clients may ask for the expanded playlist to be saved under the given filename.
                boolean saveAfterExpanding = (filename == null || "".equals(filename)) ? false :
                    intent.getBooleanExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                    );
                // A cancel that arrived before this request started skips building the expander.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so a CANCEL or onDestroy can stop it mid-expansion;
                        // it starts from the current ID and title, and the copies below carry
                        // author, info, description and image into the expanded playlist.
                        expander = new Playlist.PlaylistExpander(
                            current.id, current.title
                        );
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(
                                    descriptionsResId
                            );
                            String[] trackTypes = res.getStringArray(
                                trackTypesResId
                            );
                            expander.author = current.author;
                            expander.info = current.info;
                            expander.description = current.description;
                            expander.image = current.image;
                            // expand takes the four arrays as fetched and returns an object whose
                            // build() yields the new playlist.
                            expanded = expander.expand(
                                filenames, titles, descriptions, trackTypes
                            ).build();
                        }
                    }
                }
                // In case the expander was cancelled while expand() was running...
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentId);
                } else if (expanded == null) {
                    // expanded is still null here when getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before broadcasting, so a receiver
                        // calling getCurrentPlaylist gets the expanded one.
                        currentPlaylist = expanded;
                        broadcast.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expanded.id
                        );
                        sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, with a second broadcast after PLAYLIST_EXPANDED.
                        savePlaylist(expanded, filename);
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"
                );
                // A null current playlist or missing filename makes savePlaylist report
                // ERROR_SAVING with no file written.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save under way is not marked
        // cancelled on shutdown; a load that is running or pending is.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending())
        ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isRunning() || expander.isPending())
        ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // The field is replaced before loading so a CANCEL from the main thread reaches this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist result = null;
            try {
                // The playlist's age is measured from the time taken before loading.
                long loadedTime = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader is cancelled or failed, the result stays null. A cancel leaves the
                // status LOADING; a failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, loading at time 1,000,000 a file stamped 900,000 gives an age
                    // of 100,000 ms, fresh under the one-day default; a stamp later than
                    // loadedTime gives a negative age, counted STALE unless the limit is off.
                    long playlistAge = loadedTime - loader.timestamp;
                    if (
                        maxAgeMillisecs <= 0 || (
                            playlistAge >= 0 && playlistAge <= maxAgeMillisecs
                        )
                    ) {
                        // Only a fresh file is read; a stale one returns null without reading its
                        // playlist.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because it is a subclass and needs its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return result;
        }
        return null;
    }

    // Stores the status in memory and in this service's shared preferences.
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(
            "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager", MODE_PRIVATE
        );
        if (sharedPrefs != null) {
            // commit writes to disk before returning, so the status is stored by the time the
            // following broadcast goes out.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit(); // Instead of apply().
            }
        }
    }

    // Broadcasts an error with the current status and, when given, the filename and playlist ID.
    private void broadcastError(String filename, String playlistId) {
        // The status name is taken as it stands now, so every caller sets the error status before
        // calling.
        Intent intent = new Intent();
        intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name()
        );
        if (filename != null)
            intent.putExtra(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename
            );
        if (playlistId != null)
            intent.putExtra(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId
            );
        sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // These checks fail before the status becomes SAVING, so pollers go straight to
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A new loader wraps the playlist and replaces the field, which keeps onDestroy from
        // cancelling it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename
            );
            sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw IOException, since the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
