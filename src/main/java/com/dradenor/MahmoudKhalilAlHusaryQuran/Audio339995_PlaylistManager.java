/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by each intent's action, and reports every outcome as a broadcast. LOAD reads a file
 * through a PlaylistLoader, rejects it when too old, and publishes it as the shared static loaded
 * playlist. EXPAND builds a larger playlist from that one plus four string-array resources and can
 * then save it, while SAVE writes the loaded playlist to a file. Each status change is persisted
 * to private shared preferences so other components can poll it through the static helpers. A
 * CANCEL intent is caught in onStartCommand before queuing and flags the running loader and
 * expander, and jobs check those flags after their work to report a cancelled status instead of a
 * result.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339995_PlaylistManager
  extends IntentService
{
  /**
   * Written from onStartCommand on the main thread and read on the worker thread. Nothing shown
   * resets it, so once a CANCEL arrives, every later LOAD or EXPAND in this instance ends as
   * cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Held in a field, like storage, so onStartCommand and onDestroy can cancel the current job from
   * another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Shared across instances and static callers: LOAD and EXPAND replace it, and SAVE writes it
   * out.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * In-memory copy of the last status, which setStatus also persists. Error and not-loaded
   * broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader storage;

  public Audio339995_PlaylistManager()
  {
    super("Audio339995_PlaylistManager");
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * Returns null when the file is missing, stale, unreadable or the load was cancelled. When the
   * loader reports cancelled, the status is left as the caller set it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.storage = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.storage != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Read before loading, so the age is measured against the start of the load.
        long now = System.currentTimeMillis();
        this.storage.load(this, filename);
        // Returns null with the status still LOADING. onHandleIntent then sees the loader
        // cancelled and records CANCELLED_LOADING.
        if (this.storage.isCancelled())
          return playlist;
        if (this.storage.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // a positive max age rejects playlists saved too long ago or in the future
        long age = now - this.storage.timestamp;
        // With the default limit of 86400000 ms, a file stamped 90000000 ms ago gives age
        // 90000000, which is over the limit, so the result is STALE. A limit of 0 or less skips
        // the check entirely.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.storage.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // Caught before the IOException handler because it is a subclass of it, so a missing file
        // becomes NOT_FOUND rather than ERROR_LOADING.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Both failure paths return null, which LOAD reports as PLAYLIST_NOT_LOADED carrying this
      // status.
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Reads what setStatus persisted, so any component with a context can poll it. Returns UNKNOWN
   * before anything is stored, and valueOf throws IllegalArgumentException for a stored name that
   * is not a constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences name must match the one used in setStatus.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing storage makes onDestroy and a CANCEL target this save.
      this.storage = new Playlist.PlaylistLoader(playlist);
      if (this.storage == null)
        return;
      try
      {
        this.storage.save(this, filename);
        // Success returns early, so the error lines below run only on invalid input or an
        // IOException.
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    // The filename extra is omitted when it is null.
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously on the worker thread, so a readStatus made after this returns
   * sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status, so callers set the failure status before calling. A null filename or
   * id is left out of the extras.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as loading too.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled, so its write can finish. A running or pending loader is
    // marked CANCELLED directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isRunning()) || (this.storage.isPending())))
      this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the filename is checked, so pollers see LOADING even when the request turns
        // out invalid.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
        // The default of 86400000 ms is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation by the service flag, the loader, or an expander left from an earlier
          // EXPAND outranks any loaded result.
          if ((!this.cancelled) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Published before sending, so receivers calling getLoadedPlaylist see the new
                // playlist. The status stays FRESH from loadPlaylist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(loadedIntent);
              }
              return;
            }
            // Reached on NOT_FOUND, STALE or ERROR_LOADING, and the status extra tells these
            // apart.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A missing or empty filename never reaches the loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local so the job works on one playlist even if setLoadedPlaylist swaps the
        // static field meanwhile.
        Playlist sourcePlaylist = loadedPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each of the four ids is resolved with getStringArray below, and the four arrays go to
          // expand together.
          int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
          // A null or empty filename leaves saving off.
          if ((filename != null) && (!"".equals(filename)) && (intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // Checked before any work, so a CANCEL that arrived earlier skips the expansion.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the source's id and title, and the remaining metadata is
              // copied below so the expanded playlist keeps it.
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander newExpander = this.expander;
                newExpander.description = sourcePlaylist.description;
                newExpander.category = sourcePlaylist.category;
                newExpander.author = sourcePlaylist.author;
                newExpander.image = sourcePlaylist.image;
                expandedPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Rechecked because a CANCEL can arrive while expand runs. The result is then dropped
          // and loadedPlaylist is left unchanged.
          if ((this.cancelled) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the loaded one before the broadcast goes out.
              loadedPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // Status moves on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // No playlist has been loaded, so the error carries neither a filename nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever is loaded. With none, savePlaylist reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL reaches the job being
    // worked on now instead of waiting behind it.
    if ((intent != null) && ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.storage != null)
        this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued here and reaches onHandleIntent, which takes no action for
    // it.
    return super.onStartCommand(intent, flags, startId);
  }
}
