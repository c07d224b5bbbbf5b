/*
 * Runs playlist load, expand and save jobs queued as intents on the IntentService worker thread.
 * Each job records its progress as a PlaylistStatus in private shared preferences, and other
 * components poll that status through the static readers. Each job ends by sending a broadcast. A
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE jobs read. A
 * CANCEL intent is caught in onStartCommand on the main thread, so it can stop the loader or
 * expander that the worker thread is running.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339970_PlaylistManager
  extends IntentService
{
  /**
   * Name of the shared preferences file. Its single "STATUS" key holds the name of the latest
   * PlaylistStatus.
   */
  private static final String BUNDLE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager";
  /**
   * Static, so the playlist outlives a service instance; IntentService stops itself once its queue
   * is empty.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Set on the main thread by a CANCEL intent and read by the worker thread. Nothing resets it, so
   * every later job in this instance sees it as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status written by setStatus; broadcastError reads it for its STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio339970_PlaylistManager()
  {
    super("Audio339970_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns null on a stale, missing or unreadable file, and also when the loader ends cancelled
   * or failed. A failed loader writes ERROR_LOADING; after a cancel no status is written, so the
   * caller's LOADING stays.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
      try
      {
        // Taken before loading, so the time spent reading the file does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // A positive maximum age rejects playlists that are too old or dated in the future
          int stale = ((now - loader.timestamp < 0L) || (now - loader.timestamp > maxAge)) && (maxAge > 0L) ? 1 : 0;
          if (stale != 0)
          {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
          else
          {
            // Example with the default maxAge of 86400000 ms (24 hours): a timestamp 3600000 ms
            // old is read and marked FRESH, while one 90000000 ms old is marked STALE.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        playlist = null;
      }
    return playlist;
  }

  /**
   * Falls back to UNKNOWN when the key is absent. A stored string that names no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(BUNDLE, MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * The shared loader field is reused for saving. onDestroy skips cancelling it while the status
   * is SAVING, so a save in progress runs to completion.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached when the playlist is null, the filename is null or empty, or the save throws
    // IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Writes to both the field and the preferences, so this process and other readers see the same
   * value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(BUNDLE, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit() writes synchronously, so a caller that reads the status right after this call
        // sees the new value.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    // Reports the current status, so callers must call setStatus before broadcastError.
    broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(broadcast);
  }
  
  /**
   * These status checks read the persisted value, so they work from any Context without a
   * reference to the running service.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = readStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = readStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // Marks the loader as cancelled by assigning its state directly, because no cancel method on
    // it is used here.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
      expander.cancel();
    super.onDestroy();
  }
  
  /**
   * Handles one queued intent at a time on the worker thread and dispatches on the action: LOAD,
   * EXPAND, SAVE or CANCEL. CANCEL does nothing here, because its work was already done in
   * onStartCommand.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      Intent broadcast;
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
        // When the extra is missing the maximum age is one day (24 × 60 × 60 × 1000 ms). A value
        // of zero or less turns off the staleness check.
        long maxAge = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // A cancel that arrives during loading wins over any result. Even if loadPlaylist
          // already wrote FRESH, the status becomes CANCELLED_LOADING and no playlist is
          // published.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              broadcast = new Intent();
              broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // Only a load that succeeds and is not cancelled replaces the shared playlist.
              // Failures leave the previous playlist in place.
              currentPlaylist = playlist;
              broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
              return;
            }
            broadcast = new Intent();
            broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Receivers learn why from the status: STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
            return;
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
      }
      else
      {
        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.EXPAND".equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);
          if (currentPlaylist != null)
          {
            // The id is captured before expansion, so error broadcasts name the original playlist.
            String playlistId = currentPlaylist.id;
            Playlist expanded = null;
            // Every resource id defaults to 0, which getStringArray cannot resolve, so callers
            // must supply all four ids.
            int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            int saveAfterExpanding;
            // Saves only when requested and the filename is neither null nor empty.
            if ((filename != null) && (!"".equals(filename)) && (intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
              saveAfterExpanding = 1;
            else
              saveAfterExpanding = 0;
            // Checked before starting, so a cancel received during an earlier job stops the
            // expansion before any resources are read.
            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, currentPlaylist.id);
              return;
            }
            else if (currentPlaylist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                if (expander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.author = currentPlaylist.author;
                  expander.info = currentPlaylist.info;
                  expander.description = currentPlaylist.description;
                  expander.image = currentPlaylist.image;
                  // The expander copies the source playlist's id, title, author, info, description
                  // and image. It then builds a new playlist from the four parallel string arrays.
                  expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
            // Checked again after expansion, because a CANCEL can arrive while expand runs. In
            // that case the expanded result is dropped and the shared playlist is not replaced.
            if (cancelled || ((expander != null) && (expander.isCancelled())))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }
            if (expanded != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              if (expanded != null)
              {
                broadcast = new Intent();
                broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = expanded;
                broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                sendBroadcast(broadcast);
              }
              // The save runs after the EXPANDED broadcast. Its status changes move the persisted
              // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
              if (saveAfterExpanding != 0)
                savePlaylist(expanded, filename);
              return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.SAVE".equals(action))
        {
          // If no playlist has been loaded or expanded, savePlaylist receives null and reports
          // ERROR_SAVING.
          setStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
          return;
        }
        // CANCEL and any unknown action end here without changing the status.
        if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.CANCEL".equals(action))
        {
          return;
        }
      }
      return;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here rather than in onHandleIntent because that queue is serial: a queued CANCEL
    // would only run after the job it is meant to stop. The cancel flags the active loader and
    // expander, then stops the service.
    if ((intent != null) && ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on, so it is queued like any other intent and reaches
    // onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
