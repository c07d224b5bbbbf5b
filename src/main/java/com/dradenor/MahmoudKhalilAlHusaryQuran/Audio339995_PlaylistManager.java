package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. CANCEL is acted on in onStartCommand so it can reach work already running.
 */
public class Audio339995_PlaylistManager
  extends IntentService
{
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static so that other components in the process see the playlist set by LOAD or EXPAND.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Also written to shared preferences by setStatus, so the static readers can query it without a
   * service instance.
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
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.storage = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.storage != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l = System.currentTimeMillis();
        this.storage.load(this, paramString);
        if (this.storage.isCancelled())
          return localPlaylist;
        if (this.storage.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return localPlaylist;
        }
        // a positive max age rejects playlists saved too long ago or in the future
        long l2 = l - this.storage.timestamp;
        // With the default 86400000 ms, a playlist saved 25 hours ago gives 90000000 and is STALE.
        // A zero or negative max age accepts any timestamp.
        if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        localPlaylist = this.storage.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored. A stored name that is not a constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager", MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      String str = localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      PlaylistStatus localPlaylistStatus2 = PlaylistStatus.valueOf(str);
      localPlaylistStatus1 = localPlaylistStatus2;
    }
    return localPlaylistStatus1;
  }

  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast, as
   * does a failed write.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.storage = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.storage == null)
        return;
      try
      {
        this.storage.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit() writes synchronously, so a receiver of the broadcast that follows reads the new
   * status from preferences.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The STATUS extra is taken from the current status, so setStatus must run before every call.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    sendBroadcast(localIntent);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here too.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // The loader is not cancelled while saving, so a write in progress runs to completion.
    if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isRunning()) || (this.storage.isPending())))
      this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str17 = paramIntent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
        // Defaults to 24 hours when the caller passes no max age.
        long l = paramIntent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str17 != null) && (!"".equals(str17)))
        {
          Playlist localPlaylist3 = loadPlaylist(str17, l);
          // A loaded playlist is still discarded if cancellation arrived during the load.
          if ((!this.cancelled) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist3 != null)
            {
              if (localPlaylist3 != null)
              {
                Intent localIntent2 = new Intent();
                localIntent2.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent2.addCategory("android.intent.category.DEFAULT");
                loadedPlaylist = localPlaylist3;
                localIntent2.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", str17);
                sendBroadcast(localIntent2);
              }
              return;
            }
            // STATUS holds the reason set by loadPlaylist, such as NOT_FOUND, STALE or
            // ERROR_LOADING.
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            localIntent1.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", str17);
            sendBroadcast(localIntent1);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str17, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str17, null);
        return;
      }
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works only on a playlist already set by LOAD or setLoadedPlaylist. Without one it
        // reports ERROR_EXPANDING with no id.
        Playlist localPlaylist1 = loadedPlaylist;
        if (localPlaylist1 != null)
        {
          String str6 = localPlaylist1.id;
          boolean bool1 = false;
          // Resource ids default to 0 when absent, and getStringArray then fails for them.
          int i = paramIntent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str7 = paramIntent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
          // A null or empty filename leaves saving off.
          if ((str7 != null) && (!"".equals(str7)) && (paramIntent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            bool1 = true;
          Playlist localPlaylist2;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
              if (this.expander != null)
              {
                String[] arrayOfString = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                localPlaylistExpander.description = localPlaylist1.description;
                localPlaylistExpander.category = localPlaylist1.category;
                localPlaylistExpander.author = localPlaylist1.author;
                localPlaylistExpander.image = localPlaylist1.image;
                localPlaylist2 = localPlaylistExpander.expand(arrayOfString, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist2 = null;
              }
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
          // Cancellation seen after building wins over a built playlist.
          if ((this.cancelled) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str6);
            return;
          }
          if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (localPlaylist2 != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the loaded one before the optional save, so SAVE
              // later writes the expanded version.
              loadedPlaylist = localPlaylist2;
              localIntent3.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              sendBroadcast(localIntent3);
            }
            if (bool1)
            {
              savePlaylist(localPlaylist2, str7);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str6);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, paramIntent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.CANCEL".equals(str1);
    }
  }

  /**
   * Runs on the main thread while onHandleIntent may be busy, so flags set here stop work in
   * progress. The intent is still queued, and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.storage != null)
        this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
