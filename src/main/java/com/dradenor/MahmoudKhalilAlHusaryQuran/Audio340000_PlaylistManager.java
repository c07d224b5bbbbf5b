/*
 * Runs playlist loading, expansion and saving as queued background jobs, and reports each outcome
 * by broadcast. Requests arrive as intents with a LOAD, EXPAND, SAVE or CANCEL action.
 * onHandleIntent works through them one at a time on the IntentService worker thread, while CANCEL
 * is acted on in onStartCommand on the main thread so it can reach a job that is already running.
 * The latest loaded or expanded playlist is kept in a static field, and it is set before the
 * matching broadcast goes out. Every status change is also written to shared preferences so the
 * static status checks can read it from any context. EXPAND works on whatever playlist is current,
 * so it needs an earlier successful LOAD or a playlist set through setCurrentPlaylist.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio340000_PlaylistManager extends IntentService {

   public Audio340000_PlaylistManager() {
      super("Audio340000_PlaylistManager");
   }

   /**
    * Shared across the package. It is replaced only by a successful load or expand, or through
    * setCurrentPlaylist, and is null until one of those happens.
    */
   private static Playlist currentPlaylist;

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   static void setCurrentPlaylist(Playlist newPlaylist) {
      currentPlaylist = newPlaylist;
   }

   /**
    * Last status set by updateStatus on this instance. It goes into error and not-loaded
    * broadcasts, and onDestroy checks it to leave a save in progress alone.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Loader for the current load or save job. It is volatile because the worker thread assigns it
    * and the main thread reads it in onStartCommand and onDestroy to cancel it.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   /**
    * Expander for the current EXPAND job. It is volatile for the same reason as the loader field.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by a CANCEL request. The worker checks it after loading, and before and after expanding.
    */
   private volatile boolean cancelled;

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public int onStartCommand(Intent intentStartServiceUpdateProgressNotification, int flags, int startId) {
      // CANCEL is handled here, on the main thread, because onHandleIntent only sees an intent
      // after the current job finishes. The flag and any running loader or expander are marked
      // cancelled so the worker notices at its next check, and then the service is asked to stop.
      // The intent is still passed to super and queued, and onHandleIntent ignores it.
      if (intentStartServiceUpdateProgressNotification != null) {
         final String action = intentStartServiceUpdateProgressNotification.getAction();
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (playlistFile != null) {
               playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            this.stopSelf();
         }
      }
      return super.onStartCommand(intentStartServiceUpdateProgressNotification, flags, startId);
   }



   @Override
   public void onDestroy() {
      // A save in progress is not cancelled, so its file write can finish. Loads are stopped only
      // if they are running or pending, and expansions are always stopped that way.
      if (status != PlaylistStatus.SAVING) {
         if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager.action.LOAD".equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, which is 24 hours (24 × 60 × 60 × 1000).
            long maxAgeMillis = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // A cancel during the load wins over its result. The playlist is discarded and
               // CANCELLED_LOADING is reported, even if loading succeeded.
               if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast is sent, so receivers can
                        // fetch it with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcast_intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast_intent);
                     }
                  } else {
                     Intent broadcast_intent = new Intent();
                     broadcast_intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status name set by loadPlaylist, such as STALE, NOT_FOUND or
                     // ERROR_LOADING, tells receivers why no playlist came back.
                     broadcast_intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
                     broadcast_intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                     sendBroadcast(broadcast_intent);
                  }
               } else {
                  updateStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            } else {
               // A missing or empty filename fails at once without touching storage.
               // broadcastError adds the FILENAME extra only when it is non-null.
               updateStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Works from a snapshot of the current playlist, so a playlist set meanwhile does not
            // affect this job. Its id is kept for error reports.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist != null) {
               String playlistID = originalPlaylist.id;
               // Each extra names a string-array resource. The four arrays supply the file names,
               // titles, descriptions and track types that are handed to the expander.
               int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int typesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
               // A null or empty filename turns saving after expanding off.
               boolean shouldSave = filename != null && !"".equals(filename) &&
                                    intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist expandedPlaylist;
               if (cancelled) {
                  expandedPlaylist = null;
               } else {
                  expandedPlaylist = expandPlaylist(originalPlaylist,
                          filesResId, titlesResId, descsResId, typesResId);
               }
               // Cancellation is checked again after expanding, so a cancel that arrives
               // mid-expansion reports CANCELLED_EXPANDING and drops any result.
               if (cancelled || (expander != null && expander.isCancelled())) {
                  updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistID);
               } else if (expandedPlaylist != null) {
                  updateStatus(PlaylistStatus.EXPANDED);
                  if (expandedPlaylist != null) {
                     Intent broadcast_intent = new Intent();
                     broadcast_intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                     setCurrentPlaylist(expandedPlaylist);
                     broadcast_intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                     sendBroadcast(broadcast_intent);
                  }
                  // Saving runs in the same worker job after the EXPANDED broadcast. It moves the
                  // status on to SAVING and then to SAVED or ERROR_SAVING.
                  if (shouldSave) {
                     savePlaylist(expandedPlaylist, filename);
                  }
               } else {
                  updateStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistID);
               }
            } else {
               updateStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager.action.SAVE".equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            Playlist playlist =  currentPlaylist;
            String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            // savePlaylist reports ERROR_SAVING if there is no current playlist or no filename.
            savePlaylist(playlist, filename);
         } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
         }
      }
   }

   /**
    * These static checks read the persisted status rather than an instance field, so they work
    * from any component without a reference to the service.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }


   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      playlistFile = new Playlist.PlaylistLoader();
      if (playlistFile != null) {
         try {
            // The time is taken before the file is read, so the age is measured from when the load
            // started.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
               long age = now - playlistFile.timestamp;
               // A non-positive maximum age disables the staleness check
               if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                  updateStatus(PlaylistStatus.STALE);
                  return null;
               } else {
                  Playlist playlist = playlistFile.readPlaylist(this);
                  updateStatus(PlaylistStatus.FRESH);
                  return playlist;
               }
            } else if (playlistFile.hasFailed()) {
               updateStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            updateStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      // A cancelled or failed load without an exception also gets here. A cancelled load keeps
      // LOADING here, and the caller then reports CANCELLED_LOADING.
      return null;
   }

   private Playlist expandPlaylist(Playlist playlist,
                                   int filesResId, int titlesResId, int descsResId, int typesResId) {
      if (playlist != null) {
         Resources resources = getResources();
         if (resources != null) {
            // Stored in the field before expansion starts, so onStartCommand and onDestroy can
            // cancel it while expand runs.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null) {
               String[] filenames = resources.getStringArray(filesResId);
               String[] titles = resources.getStringArray(titlesResId);
               String[] descriptions = resources.getStringArray(descsResId);
               String[] trackTypes = resources.getStringArray(typesResId);
               // The expanded playlist keeps the original's id, title, image and description. Only
               // the track data comes from the resources.
               expander.image = playlist.image;
               expander.description = playlist.description;
               return expander.expand(filenames, titles, descriptions, trackTypes).build();
            }
         }
      }
      return null;
   }


   /**
    * Writes the playlist through a loader built from it and broadcasts PLAYLIST_SAVED on success.
    * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
    * error broadcast; the return after success is what skips that ending.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         updateStatus(PlaylistStatus.SAVING);
         // Replaces the loader field, so onDestroy now sees the save loader, and the SAVING status
         // tells it not to cancel this one.
         playlistFile = new Playlist.PlaylistLoader(playlist);
         if (playlistFile == null) {
            return;
         }
         try {
            playlistFile.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Sets the in-memory status and persists its name under STATUS. commit writes synchronously, so
    * the stored value is updated before any broadcast that follows.
    */
   private void updateStatus(PlaylistStatus newStatus) {
      status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }
   }

   /**
    * Defaults to UNKNOWN when nothing has been stored. The stored string must be the name of a
    * PlaylistStatus constant, as updateStatus writes it, because valueOf throws otherwise.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   /**
    * Sends the generic ERROR broadcast with the current status name. The filename and playlist id
    * extras are added only when given, so receivers must cope with their absence.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast_intent = new Intent();
      broadcast_intent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340000.PlaylistManager.broadcast.ERROR");
      broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast_intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
      if (filename != null) {
         broadcast_intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
      }
      if (playlistId != null) {
         broadcast_intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      sendBroadcast(broadcast_intent);
   }

}
