/*
 * Runs playlist load, save and expand jobs one queued intent at a time on a background worker
 * thread, and reports each outcome by broadcast. onHandleIntent dispatches on the intent action.
 * Load and expand replace the static current playlist that a later save or expand reads, so those
 * need an earlier successful load or a setCurrentPlaylist call. Every status change goes through
 * setStatus, which keeps it in a field and writes it to shared preferences so other components can
 * poll it through getStatus, isLoading, isSaving and isExpanding. Cancel requests are acted on in
 * onStartCommand on the main thread, and the worker checks the flags they set after each step.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340071_PlaylistManager extends IntentService {

    /**
     * Actions read by onHandleIntent; ACTION_CANCEL does its work in onStartCommand instead,
     * before the intent is queued.
     */
    public static final String ACTION_LOAD =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT: loaded and saved carry EXTRA_FILENAME,
     * expanded carries EXTRA_PLAYLIST_ID, and not-loaded and error carry EXTRA_STATUS as the
     * status name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR=
       "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Used when a load intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms; a zero or
     * negative value turns the age check in loadPlaylist off.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = (1000 * 60 * 60 * 24); // 1 day

    /**
     * Name of the shared preferences file that holds the persisted status; getStatus and setStatus
     * must use the same name and key.
     */
    private static final String PACKAGE_NAME_BASE = "com.dradenor.MahmoudKhalilAlHusaryQuran" +
				".Audio340071.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance, which the framework stops once its
     * queue is empty; the next instance still sees it.
     */
    private static Playlist currentPlaylist;
    /**
     * Both are volatile because the worker creates them while onStartCommand and onDestroy cancel
     * them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel intent and not reset anywhere in this class, so it holds for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    public Audio340071_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio340071_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because queued jobs run one after another, so a cancel sent
            // through onHandleIntent would only run after the job it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // loadPlaylist and onHandleIntent both check isCancelled on the loader after
                    // load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also brings onDestroy, which runs its own cancel checks.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still queued; a cancel reaching onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // If we're currently saving a playlist, don't cancel the loader.
        // If we're currently loading a playlist, cancel.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // If we're currently expanding a playlist, cancel.
        if (expander != null && (expander.isPending() ||
                expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any file access, so isLoading reports true for the
                // whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        // Check for cancellation before checking for a null Playlist.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries CANCELLED_LOADING and the filename.
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so a receiver calling
                            // getCurrentPlaylist gets the new playlist; the status stays FRESH as
                            // loadPlaylist left it.
                            currentPlaylist = playlist;
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentLoaded);
                        }
                    }
                    else {
                        // A null playlist without a cancel leaves the status loadPlaylist set,
                        // STALE, NOT_FOUND or ERROR_LOADING, and receivers read it from
                        // EXTRA_STATUS.
                        final Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentNotLoaded);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; savePlaylist itself turns a null playlist
                // or filename into an ERROR_SAVING broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    String playlistId = existingPlaylist.id;
                    // Each resource id falls back to 0 when its extra is absent.
                    final int itemFilesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int itemTitlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int itemDescriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Hook for saving expanded playlist (if requested)
                    final String saveExpandedPlaylistTo =
                        intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveExpandedPlaylist = false;
                    // Saving is only requested when the filename extra is neither null nor empty.
                    if (saveExpandedPlaylistTo != null && "".equals(saveExpandedPlaylistTo) == false) {
                        // With a usable filename, the boolean extra decides, defaulting to false.
                        saveExpandedPlaylist =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion stops here, before any resource
                    // arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    }
                    else if (existingPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(
                                existingPlaylist.id, existingPlaylist.title);
                            if (expander != null) {
                                // The four arrays are read in the order files, titles,
                                // descriptions and track types, and expand gets them in that
                                // order.
                                String[] expandedUrlStrs =
                                    resources.getStringArray(itemFilesResId);
                                String[] expandedTitleStrs =
                                    resources.getStringArray(itemTitlesResId);
                                String[] expandedDescriptionStrs =
                                    resources.getStringArray(itemDescriptionsResId);
                                String[] expandedTrackTypeStrs =
                                    resources.getStringArray(trackTypesResId);
                                // Metadata that the constructor does not take is copied over from
                                // the existing playlist.
                                expander.author = existingPlaylist.author;
                                expander.description = existingPlaylist.description;
                                expander.info = existingPlaylist.info;
                                expander.image = existingPlaylist.image;
                                expandedPlaylist = expander.expand
                                    (expandedUrlStrs, expandedTitleStrs, expandedDescriptionStrs,
                                            expandedTrackTypeStrs).build();
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancel outranks a built playlist, so a cancelled expansion never replaces
                    // currentPlaylist.
                    if ((expander != null && expander.isCancelled()) ||
                            (cancelled && expandedPlaylist != null)) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as with a load, so receivers see the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(intentExpanded);
                        }
                        // Saving runs after the expanded broadcast; savePlaylist then moves the
                        // status from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, saveExpandedPlaylistTo);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is neither a filename nor an id to send.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the named file through a new loader kept in the field, and reads the playlist only
     * when it is fresh enough; otherwise it returns null, and the status it set says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        long lastModified = -1;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not add to the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // The existing comment's cancel case also returns null here; onHandleIntent tells
                // the two apart by checking isCancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancel leaves the status at LOADING and is then reported by
                    // onHandleIntent(). A failure is a load error.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                lastModified = loader.timestamp;
                // Example with the default: timestamp 1,000 and now 90,000,000 give an age of
                // 89,999,000, which exceeds 86,400,000, so the status is STALE and nothing is
                // read. A timestamp after now gives a negative age, which is also STALE unless the
                // age check is off.
                final long ageMillisecs = now - lastModified;
                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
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
     * Writes the playlist to filename through a loader wrapping it. Any path that does not reach
     * the early return, whether from bad arguments or an IOException, ends in ERROR_SAVING and an
     * error broadcast with the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field; onDestroy leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is persisted before the broadcast, so a receiver that polls getStatus
                    // sees it.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intentSaved = new Intent();
                    intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intentSaved);
                    return;
                }
                catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Static accessors let other components in the same process share the playlist without binding
     * to the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context, even with no
     * service running; it is UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME_BASE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            final String statusStr = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * The field is updated for broadcastError and onDestroy in this instance, and the preference
     * for pollers outside it. commit writes synchronously, so the value is stored before the next
     * step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME_BASE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Always carries the current status; the filename and playlist id are added only when not
     * null, so load errors carry a filename and expand errors an id.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intentError);
    }

    /**
     * Verify whether the PlaylistManager is expanding a playlist.
     *
     * @param context the owner of the call.
     * @return a boolean indicating that PlaylistManager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Goes through getStatus, so it reflects the last persisted status even after the service
        // has stopped.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Verify whether the PlaylistManager is loading or expanding a playlist.
     * To the context owner, the expanding state belongs to the loading state.
     *
     * @param context the owner of the call.
     * @return a boolean indicating that PlaylistManager is loading or expanding a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Verify whether the PlaylistManager is saving or expanding a playlist.
     * To the context owner, the expanding state belongs to the saving state.
     *
     * @param context the owner of the call.
     * @return a boolean indicating that PlaylistManager is saving or expanding a playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
