/*
 * Runs playlist jobs for one audio set on a background service thread: loading a saved playlist
 * from a file, expanding the current playlist from string-array resources, and saving it back to a
 * file. Each job records its progress as a PlaylistStatus in private shared preferences, so other
 * components can poll it through the static readers. Each job also announces its outcome with a
 * broadcast. The job's results pass through the static currentPlaylist: a load or expand replaces
 * it on success, and a save or expand reads it. A cancel intent is handled at once on the main
 * thread in onStartCommand, while the other intents wait their turn in onHandleIntent.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistExpander;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340001_PlaylistManager extends IntentService {

    /**
     * The status lives under the STATUS key in this private preferences file, so the static
     * readers can see it without a running service instance.
     */
    private static final String SHARED_PREFS = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Of these four actions, only ACTION_CANCEL is acted on in onStartCommand; onHandleIntent does
     * nothing for it.
     */
    private static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT and carries the file name, the playlist
     * id or the status as extras.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The worker thread writes these two references, and onStartCommand and onDestroy read them on
     * the main thread; volatile lets those readers see the latest object.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Nothing in this class sets this flag back to false, so once a cancel arrives, every later
     * load or expand that this instance handles reports that it was cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the value last passed to setStatus; broadcastError and the not-loaded broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared across instances: a successful load or expand replaces it, while expand and save take
     * their input from it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * IntentService uses the name passed to super to name its worker thread.
     */
    public Audio340001_PlaylistManager() {
        super("Audio340001_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader reports
     * cancelled or failed. The status set here records all but the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // A new loader replaces the previous one on each call, so a cancel from onStartCommand or
        // onDestroy reaches only the latest loader.
        this.loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the file is read, so the age is measured from the
                // moment the load started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.timestamp;

                    // The age check runs only when maxAgeMillisecs is positive. With the
                    // 86,400,000 default, a timestamp 25 hours old gives a diff of 90,000,000, so
                    // the status is STALE and null is returned. A timestamp set in the future
                    // gives a negative diff, which is also treated as stale.
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. Any value found is mapped back through valueOf,
     * which works because setStatus stores enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio340001_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING without touching
     * the loader. Otherwise a loader wrapping the playlist writes it to the file, and the code
     * then sends PLAYLIST_SAVED on success or an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set before the error broadcast because broadcastError copies the
            // current status field into EXTRA_STATUS.
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast notification of completion
                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the field and the preferences together. commit writes synchronously, so a readStatus
     * call made right after this one sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The file name and the id are added only when they are not null, so receivers must allow for
     * either one to be missing.
     */
    private void broadcastError(String filename, String id) {
        // Broadcast an error
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        sendBroadcast(broadcast);
    }

    /**
     * These readers go by the stored status alone, not by a live service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Adds nothing to the base onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left alone so the save can finish. In any
        // other state, a pending or running loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // A pending or running expander is cancelled whatever the status is.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in the order they arrived.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see the job as
                // started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);

                // Extract additional parameters
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms,
                // one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loadPlaylist returns and takes priority. Even
                    // a playlist that loaded is thrown away, and currentPlaylist stays unchanged.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast notification of completion
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only when the load succeeds.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast notification of failure to load
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn the reason from the status left by loadPlaylist: STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING if nothing changed it.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The expand works on a snapshot, so another change to currentPlaylist during the
                // expand does not affect this job.
                Playlist source = currentPlaylist;

                if (source != null) {
                    String id = source.id;
                    Resources resources = getResources();

                    // Extract additional parameters
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a filename that is neither null nor empty.
                    boolean saveAfterExpanding = filename != null && !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the job before any expander is
                    // created.
                    if (cancelRequested) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        if (resources != null) {
                            expander = new PlaylistExpander(source.id, source.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);


                                // The expander receives the source's id and title, and the four
                                // arrays describe the new tracks.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after expand, because onStartCommand may cancel the expander while
                    // expand is running, or set the flag before this expander existed.
                    if (cancelRequested || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        // EXPANDED is stored and broadcast before any save begins. The save then
                        // moves the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Broadcast notification of completion
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, and the broadcast
                            // carries the new playlist's id.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // There was no current playlist to expand, so the error broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status is set here as well as in savePlaylist, so isSaving is true as soon
                // as the job begins.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier job is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (loader != null) {
                    // The loader's state is written directly. The running load or the later check
                    // in onHandleIntent then sees isCancelled.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, which leads to onDestroy and its own cancellation of
                // any loader or expander still at work.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
