/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent's action, and reports each outcome through broadcasts with the
 * DEFAULT category. The resulting playlist is kept in a static field that other code reads through
 * getCurrentPlaylist. Each step's PlaylistStatus is held in a volatile field and also committed to
 * private SharedPreferences, so readStatus and the is... helpers can query it from any
 * ContextWrapper. A CANCEL intent is caught in onStartCommand on the main thread, where it sets a
 * flag and cancels any active loader or expander; the worker checks that flag after loading and
 * around expanding. EXPAND works on whatever playlist an earlier load or setCurrentPlaylist left,
 * and may go on to save it.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339976_PlaylistManager extends IntentService
{
  /**
   * Shared across the process and replaced only when a load or expand succeeds, or through
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
   * replaces it; a new loader is created for every load and every save.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent in onStartCommand and read by the worker after loading, and before and
   * after expanding.
   */
  private volatile boolean cancelled;
  
  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
   * broadcast report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns null when the load is cancelled or fails, the file is missing, or the playlist is
   * stale. If the loader is cancelled, no status is set here and the caller's LOADING stays; a
   * loader that reports failure without throwing sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null)
    {
      // FileNotFoundException is caught before IOException, its superclass, so a missing file maps
      // to NOT_FOUND rather than ERROR_LOADING.
      try
      {
        result = null;
        
        // now is taken before load, so the time spent loading is not counted in the age. With the
        // default limit of 86400000 ms, a playlist stamped 25 hours earlier has age 90000000 and
        // is STALE. A limit of zero or below accepts any age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        
        if (!loader.isCancelled()) {
          if (!loader.hasFailed())
          {
            long playlistAgeMillis = now - loader.timestamp;
            
            // A positive maximum age rejects playlists that are too old or dated in the future
            if ((maxAgeMillis > 0L) && ((playlistAgeMillis < 0L) || (playlistAgeMillis > maxAgeMillis)))
            {
              result = null;
              setStatus(PlaylistStatus.STALE);
            }
            else
            {
              // readPlaylist is called only after the age check passes.
              result = loader.readPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        return result;
      } catch (FileNotFoundException e) {
        result = null;
        setStatus(PlaylistStatus.NOT_FOUND);
        
        return result;
      } catch (IOException e) {
        e.printStackTrace();
        result = null;
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return result;
  }
  
  /**
   * Lets any component poll the service's progress without binding to it; with no stored value the
   * result is UNKNOWN. A stored string that names no PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager", MODE_PRIVATE);
    
    if ((prefs != null) && (prefs.contains("STATUS")))
    {
      String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Writes the playlist through a fresh loader and broadcasts PLAYLIST_SAVED with the file name. A
   * null playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an error
   * broadcast carrying that file name.
   */
  private void savePlaylist(Playlist playlist, String fileToSave) {
    if ((playlist != null) && (fileToSave != null) && (!"".equals(fileToSave)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      
      if (loader == null)
      {
        return;
      }
      
      try
      {
        loader.save(this, fileToSave);
        setStatus(PlaylistStatus.SAVED);
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_SAVED");
        
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileToSave);
        
        sendBroadcast(broadcastIntent);
        
        // Returning here skips the shared failure path below, which every other exit from the if
        // reaches.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileToSave, null);
  }
  
  /**
   * commit writes synchronously, so a broadcast sent after this call already finds the new value
   * through readStatus.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    
    SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager", MODE_PRIVATE);
    
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      
      if (prefsEditor != null)
      {
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * Reports the current status name, so callers set the specific failure or cancel status first.
   * The file name and playlist id are attached only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistID)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.ERROR");
    
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
    
    if (fileName != null)
    {
      broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
    }
    
    if (playlistID != null)
    {
      broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }
    
    sendBroadcast(broadcastIntent);
  }
  
  /**
   * These checks read the committed preference, not the status field, so they work from any
   * context.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public Audio339976_PlaylistManager()
  {
    super("Audio339976_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // While saving, the loader is left alone so the save is not flagged cancelled; the expander is
    // cancelled whatever the status is.
    if (status != PlaylistStatus.SAVING)
    {
      if ((loader != null) && ((loader.isRunning()) || (loader.isPending())))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if (expander != null)
    {
      if ((expander.isRunning()) || (expander.isPending()))
      {
        expander.cancel();
      }
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      // IntentService delivers intents here one at a time, so a LOAD, EXPAND or SAVE starts only
      // after the previous one returns.
      String action = intent.getAction();
      
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age is 86400000 ms, which is 24 hours.
        long maxAgeMillis = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          
          // A cancel takes precedence, so even a playlist that loaded is dropped and
          // CANCELLED_LOADING is reported. The expander is checked too, because a CANCEL during an
          // earlier expand leaves it flagged.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_LOADED");
              
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              
              // The playlist is published before the broadcast is sent, so receivers that call
              // getCurrentPlaylist see it.
              currentPlaylist = playlist;
              
              broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
              
              sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
            
            broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", fileName);
            
            sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          // A null or empty file name never reaches the loader.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.action.EXPAND".equals(action))
      {
        Playlist playlist = null;
        setStatus(PlaylistStatus.EXPANDING);
        // Without a current playlist, EXPAND fails at once with ERROR_EXPANDING and no playlist
        // id.
        Playlist source = currentPlaylist;
        
        if (source != null)
        {
          String playlistID = source.id;
          int resStringArrayIdFileNames = 0;
          int resStringArrayIdTitles = 0;
          int resStringArrayIdDescriptions = 0;
          int resStringArrayIdTrackTypes = 0;
          String fileName = "";
          boolean saveAfterExpanding = false;
          
          // A missing resource id extra stays 0, and getStringArray rejects id 0 with
          // Resources.NotFoundException.
          resStringArrayIdFileNames = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
          
          resStringArrayIdTitles = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
          
          resStringArrayIdDescriptions = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          
          resStringArrayIdTrackTypes = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
          
          // Only a non-empty file name asks for a save.
          saveAfterExpanding = (fileName != null) && (!"".equals(fileName)) && (intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources res = getResources();
            
            if (res != null)
            {
              // The expander starts from the source's id and title and is given its author, info,
              // description and image below. expand then takes the track data from the four
              // resource arrays.
              expander = new Playlist.PlaylistExpander(source.id, source.title);
              
              if (expander != null)
              {
                String[] fileNames = res.getStringArray(resStringArrayIdFileNames);
                String[] titles = res.getStringArray(resStringArrayIdTitles);
                String[] descriptions = res.getStringArray(resStringArrayIdDescriptions);
                String[] trackTypesStr = res.getStringArray(resStringArrayIdTrackTypes);
                
                expander.author = source.author;
                expander.info = source.info;
                expander.description = source.description;
                expander.image = source.image;
                
                Playlist expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypesStr).build();
                
                playlist = expandedPlaylist;
              }
            }
          }
          
          // cancelled is checked again because a CANCEL may arrive while expand runs; the
          // expander's own flag also covers a cancel made from onDestroy.
          if (cancelled || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              
              currentPlaylist = playlist;
              
              broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              
              sendBroadcast(broadcastIntent);
            }
            
            // The save runs after the EXPANDED status and broadcast, so the final status becomes
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(playlist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.action.SAVE".equals(action))
      {
        // With no current playlist, savePlaylist turns this SAVING straight into ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        String fileName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, which lets CANCEL reach a load or
    // expand still running on the worker. The CANCEL intent is still passed to super and later
    // reaches the empty branch in onHandleIntent.
    if ((intent != null) && ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf stops the service, and onDestroy then runs its own cancellation checks.
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
}
