/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, picked
 * by the action string of each incoming intent, and reports each outcome by broadcast. Every job
 * step goes through setStatus, which keeps the status in a field and also commits it to private
 * SharedPreferences, so the static helpers that take only a context can read it without a service
 * instance. The loaded or expanded playlist is held in a static field that later EXPAND and SAVE
 * jobs read. CANCEL is handled in onStartCommand on the main thread, where it sets flags and
 * cancels the live loader or expander; the worker checks these after each step.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340016_PlaylistManager
        extends IntentService {

    /**
     * Shared by every instance in the process; replaced only by a successful LOAD or EXPAND and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while jobs write it on the worker. broadcastError sends this value, so callers set
     * the status before reporting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand on the main thread; the worker reads it between
     * steps.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each load and each save so a cancel from the main thread reaches the one in
     * use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio340016_PlaylistManager() {
        super("Audio340016_PlaylistManager");
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expand runs.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Reads the committed status name back; with no STATUS key the result is UNKNOWN. A stored
     * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultStatus;
        final String prefsName = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager";
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
        return status;
    }

    /**
     * The field is set first and commit writes synchronously, so a getStatus call right after this
     * returns sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final String prefsName = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager";
        final SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // if we're saving, allow to finish saving
        // otherwise cancel
        if (status != PlaylistStatus.SAVING)
            if (loader != null)
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.action.LOAD".equals(action))
        {
            // Set before the filename check so isLoading is true from the start of the job.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms, which is 24 hours; a value of zero or less turns the age
            // check in loadPlaylist off.
            final long maxAge = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null filename gives an error broadcast with no FILENAME extra, since
            // broadcastError adds it only when non-null.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Checks the flag, this load's loader, and whatever expander an earlier EXPAND on this
            // instance left; any cancelled one reports CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status sent here was left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null)
            {
                // The STATUS extra lets receivers tell a stale file from a missing or unreadable
                // one.
                Intent broadcast = new Intent();
                broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            }
            else
            {
                if (playlist != null)
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast goes out, so receivers
                    // that call getCurrentPlaylist see the new one.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
            }
        }
        else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied once so the rest of the job works on one playlist even if another thread
            // replaces the shared one.
            final Playlist original = currentPlaylist;
            if (original == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expanded = null;
            // Each of the four extras must name a string-array resource; an absent extra reads as
            // 0.
            final int filesResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResID = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String saveFilename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            // A null or empty filename turns off saving.
            final boolean saveAfterExpanding = saveFilename != null && !"".equals(saveFilename) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // Cancel checked before any resources are read, so a cancel that arrived early skips
            // the work.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            }
            else
            {
                if (original != null)
                {
                    final Resources resources = getResources();
                    if (resources == null)
                        expanded = null;
                    else
                    {
                        // Stored in the field before expand runs so a CANCEL on the main thread
                        // can call cancel on it mid-expansion.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander == null)
                            expanded = null;
                        else
                        {
                            final String[] files = resources.getStringArray(filesResID);
                            final String[] titles = resources.getStringArray(titlesResID);
                            final String[] descriptions = resources.getStringArray(descriptionsResID);
                            final String[] trackTypes = resources.getStringArray(trackTypesResID);
                            // Author, info, description and image carry over from the original; id
                            // and title go through the constructor.
                            expander.author = original.author;
                            expander.info = original.info;
                            expander.description = original.description;
                            expander.image = original.image;
                            // The four arrays are passed in the same order as read; build turns
                            // the expander's result into the new playlist.
                            expanded = expander.expand(files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }
            }
            // A cancelled expander, or a cancel that came before it existed, reports cancellation
            // even if it returned a playlist.
            if (cancelled || ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
            }
            else
            {
                if (expanded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, original.id);
                }
                else
                {
                    // On this path the status then moves to SAVING and to SAVED or ERROR_SAVING if
                    // saving was asked for.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null)
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        sendBroadcast(broadcast);
                    }
                    // Example: FILENAME "a" with SAVE_AFTER_EXPANDING true saves; with the boolean
                    // extra absent it defaults to false and nothing is saved.
                    if (saveAfterExpanding == true)
                        savePlaylist(expanded, saveFilename);
                }
            }
        }
        else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.action.SAVE".equals(action))
        {
            // A null shared playlist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
        else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.action.CANCEL".equals(action)) {}
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        // Runs on the main thread as the intent arrives, before it is queued, so CANCEL takes
        // effect at once instead of waiting behind the job in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    // request graceful cancellation for loader
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    // cancel expander
                    expander.cancel();
                // Stopping the service leads to onDestroy, which also cancels the loader unless a
                // save is in progress.
                stopSelf();
            }
        }
        // The intent is still queued; a CANCEL that reaches onHandleIntent matches the empty
        // branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
     * In each case a status is set, except on cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Stored in the field so onStartCommand and onDestroy can mark it CANCELLED while load
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        Playlist playlist = null;
        PlaylistStatus status;
        try
        {
            // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, dataAge is
            // 90000000, above maxAge, so the file is STALE; a timestamp after now gives a negative
            // age and is also STALE.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // stop here if the loader was cancelled or failed
            if (loader.isCancelled()
                    || loader.hasFailed())
            {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // On cancellation the status stays LOADING; the caller's cancel check sets
                // CANCELLED_LOADING.
                return playlist;
            }
            final long timestamp = loader.timestamp;
            final long dataAge = (now - timestamp);
            if (maxAge > 0 && (dataAge < 0 || dataAge > maxAge))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            // FRESH is set only after readPlaylist returns without throwing.
            status = PlaylistStatus.FRESH;
            setStatus(status);
        }
        catch (FileNotFoundException e)
        {
            // Caught before IOException because FileNotFoundException is its subclass and this
            // case needs its own status.
            status = PlaylistStatus.NOT_FOUND;
            playlist = null;
            setStatus(status);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            playlist = null;
            setStatus(status);
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null playlist, null filename and empty filename all report ERROR_SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename )))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again because the EXPAND path calls this while the status is still EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // A loader built around the playlist does the writing; while status is SAVING, onDestroy
        // leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }
        try
        {
            // noinspection ConstantConditions
            if (false)
                throw new IOException();
            loader.save(this, filename);
            // SAVED is committed before the broadcast so receivers that query the status see it.
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Builds the ERROR broadcast from the current status field; filename and id extras are added
     * only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String id) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", id);
        sendBroadcast(broadcast);
    }

}
