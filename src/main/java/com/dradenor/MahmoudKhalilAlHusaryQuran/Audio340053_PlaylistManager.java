/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome through broadcasts. Each step records a PlaylistStatus
 * both in the status field and in a private SharedPreferences entry under "STATUS", so other
 * components can poll progress through the static readStatus and is… helpers. Loading fills
 * currentPlaylist from a saved file if the file is young enough. Expanding builds a new playlist
 * from the current one plus four string-array resources, and can save it afterwards. Saving writes
 * currentPlaylist to a file, and a CANCEL intent caught in onStartCommand flags the running loader
 * or expander and stops the service.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340053_PlaylistManager extends IntentService {

    // The app's current playlist, shared within the process.
    // Load and expand tasks replace it upon success.
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread; playlistStore holds the latest loader,
     * whether it was made for loading or for saving.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Last status written by writeStatus; error and not-loaded broadcasts send its name, and
     * onDestroy checks it to leave a save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when a CANCEL intent arrives and checked between the steps of LOAD and EXPAND.
     */
    private volatile boolean cancelled;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio340053_PlaylistManager() {
        super("Audio340053_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return null if the playlist could not be loaded, is stale or loading was stopped.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Time is taken before loading, so the age is measured from when the load began.
                long now = System.currentTimeMillis();

                playlistStore.load(Audio340053_PlaylistManager.this, filename);
                // Cancel returns null without writing a status, so the status stays as the caller
                // set it (LOADING). Failure writes ERROR_LOADING.
                if (playlistStore.isCancelled()) {
                    return null;
                }
                if (playlistStore.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // With the default max age of 86,400,000 ms, a file stamped 90,000,000 ms before
                // now is rejected as STALE; a timestamp after now gives a negative age and is
                // rejected too.
                long ageInMilliseconds = (now - playlistStore.timestamp);
                // A max age of zero or less skips the age check, so any saved copy is accepted.
                if (maxAgeInMilliseconds > 0) {
                    if (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds) {

                        // The saved copy is too old (or dated in the future).
                        writeStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // The playlist is read only after the cancel, failure and age checks pass.
                playlist = playlistStore.readPlaylist(Audio340053_PlaylistManager.this);
                writeStatus(PlaylistStatus.FRESH);

            } catch (FileNotFoundException ex) {

                // A missing file gets its own NOT_FOUND status, so receivers can tell it apart
                // from a read error.
                writeStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();

                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that writeStatus uses; with no entry yet the result stays
        // UNKNOWN.
        SharedPreferences prefs = cw.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored string names no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips to the ERROR_SAVING write and error
        // broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);

            // Replacing playlistStore means a CANCEL arriving now reaches this save loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(Audio340053_PlaylistManager.this, filename);

                // SAVED is written before the broadcast, so receivers that call readStatus see the
                // final state.
                writeStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps the success path from falling through to the error write.
                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on bad arguments or an IOException; broadcastError then sends ERROR_SAVING
        // because the field was just set.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then the same value is persisted; commit writes synchronously, so
     * the value is stored before the next step or broadcast.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers write the failure status first;
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so any component can use them without a reference
     * to the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving so a write in progress is not cut off; otherwise a
        // pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                writeStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                long maxAgeInMilliseconds = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000 * 60 * 60 * 24);    // Default max age: 1 day

                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {

                    // Load a previously saved/expanded playlist.
                    playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Cancellation, from the flag, the loader or the expander, is checked after
                    // loading and overrides the result: even a playlist read successfully is
                    // discarded.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {

                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers can fetch it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                // Reached only when the filename extra is null or empty.
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.action.EXPAND".equals(action)) {

                writeStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the source fixed even if setCurrentPlaylist is called during
                // expansion.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // Each resource id defaults to 0 when its extra is absent, and getStringArray
                    // throws Resources.NotFoundException for id 0.
                    int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                    // A null or empty filename turns saving off.
                    boolean andSaveAfterExpanding = (filename == null || "".equals(filename)) ? false
                            : intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion starts ends here, reporting the
                    // source playlist's id.
                    if (cancelled) {

                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes id and title from the source; author, version,
                            // description and created are copied right after.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);

                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.version = sourcePlaylist.version;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.created = sourcePlaylist.created;

                                // Builds the new playlist from the track resources.
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after the build, so a cancel during expansion discards the new
                    // playlist.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {

                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        // EXPANDED is written before the optional save, which then moves the
                        // status to SAVING and on to SAVED or ERROR_SAVING.
                        writeStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (andSaveAfterExpanding) {
                            // The save runs on the same worker thread, so the next queued intent
                            // waits for it.
                            savePlaylist(newPlaylist, filename);
                        }
                        return;
                    }
                }
                // Reached with no current playlist, no Resources or a null result from the build;
                // playlistId is null only in the first case.
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist replaces this SAVING with ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Handles the cancel action right away, before any queued work reaches
     * {@link #onHandleIntent(Intent)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.action.CANCEL".equals(action)) {
                // onHandleIntent reads the flag between steps, and the loader and expander are
                // also told directly so work inside them can stop.
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any pending or running
                // expander again.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent matches no action
        // for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
