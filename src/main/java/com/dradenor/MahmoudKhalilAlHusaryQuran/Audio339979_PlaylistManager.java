/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist, EXPAND rebuilds the current playlist from four string-array resources and can save it
 * afterwards, and SAVE writes the current playlist to a file. The result of a LOAD or EXPAND is
 * kept in a static field that other classes read through getCurrentPlaylist. Each step records a
 * PlaylistStatus both in memory and in private SharedPreferences, so the static isLoading-style
 * queries can report progress from any context. Outcomes go out as broadcasts carrying filename,
 * status or playlist id extras. CANCEL is handled in onStartCommand on the main thread, so it can
 * reach work already running on the worker thread.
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

public class Audio339979_PlaylistManager extends IntentService {

    /**
     * Expands the current playlist from resource arrays
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The loader from the latest load or save, replaced on each call; volatile because
     * onStartCommand and onDestroy set its state to CANCELLED from the main thread while the
     * worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader fileStore;

    /**
     * Set by CANCEL and never reset in this class, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance; it is replaced only after a successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus; sendErrorBroadcast and onDestroy
     * read this copy rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio339979_PlaylistManager() {
        super("Audio339979_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a saved playlist
     *
     * @return the playlist, or null if it could not be loaded or is stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh loader is stored in the field before reading, so a CANCEL arriving during the
        // read marks this loader and not an older one.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The time is taken before reading, so time spent in load does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);

                // If the read is cancelled, the status stays LOADING; if it fails, it becomes
                // ERROR_LOADING. Null is returned either way.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = (now - fileStore.timestamp);
                    // A maxAgeMillisecs of 0 or less turns the check off. With the default of
                    // 86400000 and a timestamp 90000000 ms old, age exceeds the limit, so the
                    // playlist is STALE and is never read; a timestamp in the future gives a
                    // negative age and is also STALE.
                    if (maxAgeMillisecs > 0 && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the static form lets any component query
     * status without a reference to the service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a constant
            // name, so only setStatus should write this key.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails at once with ERROR_SAVING and no write is attempted.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            // SAVING is set before the write so isSavingOrExpanding reports it, and so onDestroy
            // leaves this loader running.
            setStatus(PlaylistStatus.SAVING);

            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // The saved broadcast is sent only after save returns without an IOException.
                    Intent bi = new Intent();
                    bi.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bi);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so the new
     * status is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the failing status first; the
     * filename and id extras are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            bi.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            bi.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(bi);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, as well as in isExpanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled during SAVING, so an in-progress write can run to its end; the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isPending() || fileStore.isRunning()) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread; intents are handled in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                // Default maximum age is 86400000 ms, which is 24 hours.
                long maxAgeMilliSecs = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked after the read, because CANCEL can arrive while it
                    // runs; a loaded playlist is then thrown away and CANCELLED_LOADING replaces
                    // the status.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before broadcasting, so receivers that
                            // call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            bi.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(bi);
                        }
                    } else {
                        Intent bi = new Intent();
                        bi.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        bi.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
                        bi.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(bi);
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist; if there is none, the else branch at
                // the end sends ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of these extras is expected to name a string-array resource; the
                    // default 0 names none.
                    final int trackFormatsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int trackTitlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int trackDescriptionTitlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeTitlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
                    // A null or empty filename disables saving.
                    final boolean saveAfterExpanding = (filename == null || "".equals(filename)) ? false : intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This early check skips the resource work when a CANCEL has already been
                    // handled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] trackFormatsArray = resources.getStringArray(trackFormatsResId);
                                String[] trackTitlesArray = resources.getStringArray(trackTitlesResId);
                                String[] trackDescriptionTitlesArray = resources.getStringArray(trackDescriptionTitlesResId);
                                String[] trackTypeTitlesArray = resources.getStringArray(trackTypeTitlesResId);

                                // Title, author and description are copied onto the expander so
                                // the built playlist keeps them; expand then build returns a new
                                // playlist that replaces the local one.
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                playlist = expander
                                        .expand(trackFormatsArray, trackTitlesArray, trackDescriptionTitlesArray, trackTypeTitlesArray)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A second check catches a cancel made during expansion. The status test stops
                    // a second error broadcast when the early check has already sent one.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent bi = new Intent();
                                bi.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                bi.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with LOAD, the current playlist is set before the expanded
                                // broadcast goes out.
                                setCurrentPlaylist(playlist);
                                bi.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(bi);
                            }

                            // Saving runs in the same handler after the EXPANDED broadcast, so the
                            // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist makes savePlaylist report ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. A CANCEL handled only in
        // onHandleIntent would wait behind the job it is meant to stop.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel any running load, save or expansion
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The service is stopped, but super.onStartCommand still queues this CANCEL
                // intent, where onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
