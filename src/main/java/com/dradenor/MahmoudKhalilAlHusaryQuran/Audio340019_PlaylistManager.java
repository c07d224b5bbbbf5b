/*
 * Runs playlist loading, expanding and saving as queued background jobs and reports each outcome
 * through broadcasts. LOAD, EXPAND and SAVE intents run one at a time on the IntentService worker
 * thread. A CANCEL intent is handled at once in onStartCommand on the main thread, which flags the
 * service and cancels the active loader or expander. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so static helpers can query progress from other components. A
 * successful load or expansion replaces the static current playlist, which a later EXPAND or SAVE
 * then works on.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340019_PlaylistManager extends IntentService
{
   /**
    * Loader and expander of the job now running. They are volatile because the worker thread
    * assigns them while onStartCommand and onDestroy read them on the main thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent and not cleared anywhere in this class, so every job still queued
    * on this service instance afterwards ends as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Last status passed to setStatus. Broadcasts read this field, so a status must be set before
    * broadcastError or the not-loaded broadcast is sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static so it outlives each service instance. LOAD and EXPAND replace it, EXPAND and SAVE read
    * it, and the package-level accessors below share it with other classes.
    */
   private static Playlist currentPlaylist;



   public Audio340019_PlaylistManager()
   {
      super("Audio340019_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         // Handled here rather than in onHandleIntent because the worker thread is busy with the
         // job being cancelled; a queued CANCEL would only run after that job finished.
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.action.CANCEL".equals(intent.getAction()))
         {
            cancelled = true;
            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            stopSelf();
         }
      }
      // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
      // where no branch matches it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAge = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty filename skips loading and ends in ERROR_LOADING.
            if (filename != null && !"".equals(filename))
            {
               Playlist playlist = loadPlaylist(filename, maxAge);
               // don't change current playlist if it's expanding/loading or cancelled
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     // broadcast load event to any listeners
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The current playlist is replaced before the broadcast goes out, so
                     // receivers that call getCurrentPlaylist see the new one.
                     currentPlaylist = playlist;
                     broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcast);
                  }
               }
               else
               {
                  // broadcast intent that loading failed
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status tells receivers why nothing was loaded, for example STALE,
                  // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                  broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
                  broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                  sendBroadcast(broadcast);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }

         else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist2Expand = currentPlaylist;
            if (playlist2Expand != null)
            {
               String playlistId = playlist2Expand.id;
               // All four resource ids default to 0, which is not a valid resource id. The caller
               // must supply each of them, or getStringArray throws Resources.NotFoundException.
               int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
               // A null or empty filename turns saving off.
               boolean saveAfterExpanding = (filename != null && !"".equals(filename) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

               Playlist expandedPlaylist = null;
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }
               else if (playlist2Expand != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // The expander starts from the current playlist's id and title, and the
                     // following lines copy its other metadata before the four resource arrays are
                     // handed to expand.
                     expander = new Playlist.PlaylistExpander(playlist2Expand.id, playlist2Expand.title);
                     if (expander != null)
                     {
                        String [] file_names = resources.getStringArray(filesResId);
                        String [] track_titles = resources.getStringArray(titlesResId);
                        String [] track_descriptions = resources.getStringArray(descriptionsResId);
                        String [] track_types = resources.getStringArray(trackTypesResId);
                        expander.author = playlist2Expand.author;
                        expander.info = playlist2Expand.info;
                        expander.description = playlist2Expand.description;
                        expander.image = playlist2Expand.image;
                        expandedPlaylist = expander.expand(file_names, track_titles, track_descriptions, track_types).build();
                     }
                  }
               }

               // Checked after expand returns, so a CANCEL that arrives mid-expansion, or before
               // the expander existed, discards even a non-null result.
               if (cancelled || (expander != null && expander.isCancelled()))
               {
                  // don't change current playlist if it's expanding/loading or cancelled
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (expandedPlaylist != null)
                  {
                     // broadcast load event to any listeners
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // As with LOAD, the current playlist is swapped before the broadcast is sent.
                     currentPlaylist = expandedPlaylist;
                     broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     sendBroadcast(broadcast);
                  }

                  // Saving runs after the expanded broadcast and moves the status on to SAVED or
                  // ERROR_SAVING, so a saved expansion does not end at EXPANDED.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // Reached when no current playlist exists, for example EXPAND sent before any
               // successful LOAD; the error then carries neither a filename nor an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }

         else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.action.SAVE".equals(action))
         {
            // savePlaylist sets SAVING again itself; a null current playlist or a missing filename
            // ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME"));
         }
      }
   }

   /**
    * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED. If an argument is
    * missing or the write throws IOException, it sets ERROR_SAVING and broadcasts an error
    * instead. The new loader replaces the field, which is why onDestroy leaves the loader alone
    * while the status is SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      boolean errorSaving = false;
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               // broadcast save event to any listeners
               Intent broadcast = new Intent();
               broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.PLAYLIST_SAVED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
               sendBroadcast(broadcast);
            }
            catch (IOException ioe)
            {
               errorSaving = true;
               ioe.printStackTrace();
            }
         }
      }
      else
      {
         errorSaving = true;
      }
      if (errorSaving)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Reads the file through a new loader and returns the playlist only when it is fresh; every
    * other outcome returns null and leaves the reason in status. Example: with maxAge 86400000 and
    * a loader timestamp 90000000 ms before now, the age exceeds maxAge, so the status becomes
    * STALE and the playlist is never read.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // Taken before load, so the age compares loader.timestamp with the moment the request
            // started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled read returns null and leaves the status at LOADING; a failed one sets
            // ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               long age = now - loader.timestamp;
               // A maxAge of zero or less turns the age check off. A negative age, meaning a
               // timestamp later than now, counts as stale.
               if (maxAge > 0 && (age < 0 || age > maxAge))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException fnfe)
         {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING, the loader belongs to a save and is not marked cancelled when
      // the service shuts down. Otherwise a running or pending loader is cancelled.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      // Persisted with commit(), which writes synchronously, so the static readers see the new
      // status as soon as this returns, even after the service has stopped.
      SharedPreferences statusPrefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager", MODE_PRIVATE);
      if (statusPrefs != null)
      {
         SharedPreferences.Editor editor = statusPrefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }


   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored name back
    * into the enum with valueOf.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences statusPrefs = context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager", MODE_PRIVATE);
      if (statusPrefs != null && statusPrefs.contains("STATUS"))
      {
         status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * These helpers read the persisted status, so they report the last value set even when no
    * service instance is running.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Sends the generic ERROR broadcast with the current status, adding the filename or playlist id
    * only when it is non-null. Callers set the status first because it is read from the field
    * here.
    */
   private void broadcastError(String filename, String playlistId)
   {
	   Intent broadcast = new Intent();
	   broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340019.PlaylistManager.broadcast.ERROR");
	   broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	   broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
	   if (filename != null)
	   {
		   broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
	   }
	   if (playlistId != null)
	   {
		   broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	   }
	   sendBroadcast(broadcast);
  }

}
