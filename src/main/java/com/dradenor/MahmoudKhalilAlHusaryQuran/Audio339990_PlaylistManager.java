/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through broadcasts. A single static playlist is shared across the
 * process: a successful LOAD or EXPAND replaces it, and SAVE and EXPAND read from it. Each step
 * records its status both in a field and in a private preferences file, so the static query
 * methods can read progress from any context without holding the service. A CANCEL intent is
 * caught in onStartCommand on the main thread; it flags the service and cancels the active loader
 * or expander, and the worker checks for this after each stage.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339990_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every instance in the process; written by setCurrentPlaylist and by successful LOAD
   * and EXPAND handling, and read by SAVE and EXPAND.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
   * thread replaces them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
   * service instance.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
   * it for their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio339990_PlaylistManager()
  {
    super("Audio339990_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Stored in the field before loading starts, so a CANCEL arriving on the main thread can mark
    // this loader cancelled while it reads.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader newLoader = this.loader;
    if (newLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Captured before the read, so time spent loading does not count toward the file's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // Returns null; a failed read sets ERROR_LOADING, so LOADING is not left in place and the
        // not-loaded broadcast carries the reason. A cancel is reported by the caller.
        if ((this.loader.isCancelled()) || (this.loader.hasFailed())) {
          if (this.loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // With the default limit of 86400000 ms, a file stamped two days before now gives an age
        // of 172800000, which is over the limit, so the result is STALE and null. A stamp later
        // than now gives a negative age and is also treated as stale.
        long age = now - this.loader.timestamp;
        // a non-positive maximum age disables the staleness check
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first for a
        // missing file to be reported as NOT_FOUND.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from either catch, because the normal paths return inside the try.
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when no status was ever written; Enum.valueOf throws IllegalArgumentException
   * if the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    // The file name must match the one setStatus writes.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * commit writes synchronously, so a receiver of a broadcast sent after this call reads the new
   * status through readStatus.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager", MODE_PRIVATE);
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
   * These checks read the persisted value rather than the field, so they work from any context and
   * see the latest setStatus from any instance.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus savedStatus = readStatus(contextWrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus savedStatus = readStatus(contextWrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING. An IOException
   * during save falls through to the same ending, and the error broadcast carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader in the field, so a later CANCEL or onDestroy acts on this saving
      // loader instead of the earlier one.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
    broadcastError(filename, null);
  }
  
  /**
   * The STATUS extra comes from the field, so each caller sets the failure status first. The
   * filename and id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING; otherwise a pending or running loader or
    // expander is cancelled before the service goes away.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService can deliver a null intent, for example after a restart, and there is nothing
    // to handle.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is persisted before the filename is validated, so the empty-name case moves it
      // straight to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
      // default maximum age is one day
      long maxAgeMillis = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Checked after loading returns. The flag, or a loader or expander cancelled by
      // onStartCommand, turns any result into CANCELLED_LOADING, even a loaded playlist.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // The shared playlist is replaced before the broadcast goes out, so receivers that call
        // getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(loadedIntent);
        return;
      }
      // Reached on STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra tells receivers which one
      // applied.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Local copy, so a setCurrentPlaylist call during expansion does not change the source.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist != null)
      {
        // The source id is kept for the error broadcasts, because expandedPlaylist may still be
        // null when they are sent.
        String playlistId = sourcePlaylist.id;
        boolean saveAfterExpanding = false;
        // Each resource id defaults to 0 when its extra is absent. The four arrays go to expand in
        // the order files, titles, descriptions, track types.
        int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
        // A null or empty filename means no save.
        if ((filename != null) && (!"".equals(filename)) && (intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist = null;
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
            // Held in the field so that onStartCommand and onDestroy can cancel it while expand
            // runs.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander newExpander = this.expander;
              // The source playlist's author, info, description and image are copied onto the
              // expander before it builds the new playlist.
              newExpander.author = sourcePlaylist.author;
              newExpander.info = sourcePlaylist.info;
              newExpander.description = sourcePlaylist.description;
              newExpander.image = sourcePlaylist.image;
              expandedPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A CANCEL that arrived during expansion discards the result, even when expansion produced
        // a playlist.
        if ((this.cancelled) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // EXPANDED is set before the optional save. The save then moves the status on to SAVED or
        // ERROR_SAVING and sends a second broadcast.
        setStatus(PlaylistStatus.EXPANDED);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = expandedPlaylist;
        expandedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        sendBroadcast(expandedIntent);
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, filename);
        }
        return;
      }
      // Reached when no current playlist exists, so the error broadcast carries neither a filename
      // nor an id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again itself; a null current playlist ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
      return;
    }
    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancellation is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once while
    // an earlier intent is still being handled on the worker thread. The CANCEL intent is still
    // passed to super and queued, and onHandleIntent then does nothing with it.
    if ((intent != null) && ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339990.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Asks the service to stop, which leads to onDestroy and its own cancellation of any running
      // loader or expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
