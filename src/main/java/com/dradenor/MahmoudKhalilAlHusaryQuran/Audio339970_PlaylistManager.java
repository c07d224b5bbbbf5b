package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on the IntentService worker thread.
 * Each step's status is persisted so other components can poll it through readStatus without
 * binding.
 */
public class Audio339970_PlaylistManager
  extends IntentService
{
  private static final String BUNDLE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager";
  /**
   * Static, so the playlist outlives this service instance. A successful LOAD or EXPAND replaces
   * it; failures leave it untouched.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile. It
   * is never reset, so it stays set for the rest of this instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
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
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (loader != null)
      try
      {
        // Taken before open so the time spent opening does not count toward the file's age.
        long l = System.currentTimeMillis();
        loader.load(this, paramString);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // A positive maximum age rejects playlists that are too old or dated in the future
          int i = ((l - loader.timestamp < 0L) || (l - loader.timestamp > paramLong)) && (paramLong > 0L) ? 1 : 0;
          // With the default one-day limit of 86400000 ms, a file stamped 90000000 ms ago is
          // STALE. A maxAge of 0 or less disables the check.
          if (i != 0)
          {
            setStatus(PlaylistStatus.STALE);
            localPlaylist = null;
          }
          else
          {
            localPlaylist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        localPlaylist = null;
      }
    return localPlaylist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no enum constant
   * makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(BUNDLE, MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
   * error broadcast, not an exception.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (loader == null)
        return;
      try
      {
        loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
    // Reached both on invalid arguments and after an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Uses commit rather than apply, so the status is on disk before the next step runs or
   * broadcasts.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences(BUNDLE, MODE_PRIVATE);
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
   * Sends the current status name, so callers must call setStatus first. The filename and playlist
   * id are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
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
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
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
    // A load still pending or running is cancelled, but a save in progress is left to finish.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
      expander.cancel();
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      Object localObject1;
      Intent localIntent;
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        localObject1 = paramIntent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
        // Defaults to one day (86400000 ms) when the sender gives no maximum age.
        long l = paramIntent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localObject1 != null) && (!"".equals(localObject1)))
        {
          Playlist localPlaylist = loadPlaylist((String)localObject1, l);
          // Cancellation is checked after the load returns. A cancelled request reports
          // CANCELLED_LOADING even if a playlist was read.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              localIntent = new Intent();
              localIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", (String)localObject1);
              sendBroadcast(localIntent);
              return;
            }
            localIntent = new Intent();
            localIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // Receivers learn why from the status: STALE, NOT_FOUND or ERROR_LOADING.
            localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
            localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", (String)localObject1);
            sendBroadcast(localIntent);
            return;
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError((String)localObject1, null);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError((String)localObject1, null);
          return;
        }
      }
      else
      {
        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.EXPAND".equals(str1))
        {
          setStatus(PlaylistStatus.EXPANDING);
          if (currentPlaylist != null)
          {
            // Captured before expansion so the error broadcasts can name the playlist that was
            // being expanded.
            String str2 = currentPlaylist.id;
            localObject1 = null;
            // All four array ids are needed by getStringArray, and 0 is not a valid resource id.
            int i = paramIntent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
            int j = paramIntent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
            int k = paramIntent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int m = paramIntent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String str3 = paramIntent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            int n;
            // Saves only when requested and the filename is neither null nor empty.
            if ((str3 != null) && (!"".equals(str3)) && (paramIntent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
              n = 1;
            else
              n = 0;
            if (cancelled)
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, currentPlaylist.id);
              return;
            }
            else if (currentPlaylist != null)
            {
              Resources localResources = getResources();
              if (localResources != null)
              {
                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                if (expander != null)
                {
                  String[] arrayOfString1 = localResources.getStringArray(i);
                  String[] arrayOfString2 = localResources.getStringArray(j);
                  String[] arrayOfString3 = localResources.getStringArray(k);
                  String[] arrayOfString4 = localResources.getStringArray(m);
                  expander.author = currentPlaylist.author;
                  expander.info = currentPlaylist.info;
                  expander.description = currentPlaylist.description;
                  expander.image = currentPlaylist.image;
                  localObject1 = expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
                }
              }
            }
            // Checked before the result is used, so a cancelled expansion never replaces
            // currentPlaylist.
            if (cancelled || ((expander != null) && (expander.isCancelled())))
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, str2);
              return;
            }
            if (localObject1 != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              if (localObject1 != null)
              {
                localIntent = new Intent();
                localIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = ((Playlist)localObject1);
                localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", ((Playlist)localObject1).id);
                sendBroadcast(localIntent);
              }
              // Runs after the EXPANDED broadcast and saves the expanded playlist, which is now
              // the current one.
              if (n != 0)
                savePlaylist((Playlist)localObject1, str3);
              return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.SAVE".equals(str1))
        {
          setStatus(PlaylistStatus.SAVING);
          // Saves whatever is current. With no current playlist this ends in ERROR_SAVING.
          savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
          return;
        }
        // CANCEL has already taken effect in onStartCommand, so the queued copy does nothing here.
        if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.CANCEL".equals(str1))
        {
          return;
        }
      }
      return;
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Handled here on the main thread because onHandleIntent runs intents serially and could not
    // reach CANCEL while another job is running.
    if ((paramIntent != null) && ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued and later reaches onHandleIntent, where it is ignored.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
