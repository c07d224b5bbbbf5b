/*
 * Runs playlist work on a background IntentService queue: LOAD reads a playlist file with an age
 * limit, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the current
 * playlist to a file. Results go out as broadcasts with the DEFAULT category. Each step's status
 * is written to private SharedPreferences so the static query methods can read it from any
 * context. The static loadedPlaylist carries the playlist between intents: LOAD and EXPAND replace
 * it, and EXPAND and SAVE read it. A CANCEL intent is caught in onStartCommand before it is
 * queued; it flags cancellation, cancels any active loader or expander, and stops the service.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio339991_PlaylistManager extends IntentService {
   /**
    * In-memory copy of the last status. setStatus keeps it equal to the stored preference, and the
    * broadcasts take their STATUS extra from here.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Static, so it outlives a single service instance and is shared by every instance in the
    * process; the package-level accessors below read and replace it.
    */
   private static Playlist loadedPlaylist = null;
   /**
    * Holds the worker active now, so onStartCommand and onDestroy, which run on the main thread,
    * can mark it CANCELLED while onHandleIntent works on the service's worker thread. Volatile
    * makes that write visible across the two threads.
    */
   private volatile Playlist.PlaylistLoader fileLoader = null;
   private volatile Playlist.PlaylistExpander expander = null;
   /**
    * Set only by a CANCEL intent and never cleared, so for the rest of this instance's life every
    * later LOAD and EXPAND reports cancellation.
    */
   private volatile boolean cancelled = false;

   public Audio339991_PlaylistManager() {
      super("Audio339991_PlaylistManager");
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * Returns the playlist only when the file loads and is no older than maxCacheAge. A maxCacheAge
    * of zero or less turns the age check off. With the 86400000 ms default, a file modified 25
    * hours ago gives STALE and null. A cancelled load that throws nothing returns null and leaves
    * the status unchanged; a failed one sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxCacheAge) {
      Playlist playlist = null;
      // Stored in the field before load starts, so a CANCEL arriving during the read can reach
      // this loader.
      this.fileLoader = new Playlist.PlaylistLoader();
      if(this.fileLoader!= null) {
         PlaylistStatus errorStatus;
         try {
            // Taken before load, so the age is measured from when the request began, not from when
            // reading ended.
            long now = System.currentTimeMillis();
            this.fileLoader.load(this, filename);
            if(!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
               long fileTime = this.fileLoader.timestamp;
               long fileAge = now - fileTime;
               // the stored playlist is too old (or dated in the future)
               if(maxCacheAge > 0L && (fileAge < 0L || fileAge > maxCacheAge)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return null;
               }

               playlist = this.fileLoader.readPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               return playlist;
            } else if(this.fileLoader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // give a missing file its own NOT_FOUND status.
            errorStatus = PlaylistStatus.NOT_FOUND;
            this.setStatus(errorStatus);
         } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
            this.setStatus(errorStatus);
         }

         // Every path other than FRESH reaches this line with playlist still null.
         return playlist;
      } else {
         return null;
      }
   }

   /**
    * Reads the status that setStatus last committed, or UNKNOWN when no key is stored.
    * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text names no constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences statePrefs = context.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager", MODE_PRIVATE);
      if(statePrefs != null && statePrefs.contains("STATUS")) {
         String statusName = statePrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(statusName);
      }

      return result;
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * Requires a non-null playlist and a non-empty filename; otherwise it goes straight to
    * ERROR_SAVING. A new loader wrapping the playlist replaces fileLoader. On success it sends
    * PLAYLIST_SAVED with the filename, and a caught IOException falls through to the same error
    * path as bad input.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.fileLoader = new Playlist.PlaylistLoader(playlist);
         if(this.fileLoader == null) {
            return;
         }

         try {
            // keeps the IOException handler below valid
            if(false) {
               throw (IOException) null;
            }
            this.fileLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(savedIntent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so a readStatus call from another component right after this
    * sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences statePrefs = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager", MODE_PRIVATE);
      if(statePrefs != null) {
         SharedPreferences.Editor statePrefsEditor = statePrefs.edit();
         if(statePrefsEditor != null) {
            statePrefsEditor.putString("STATUS", newStatus.name());
            statePrefsEditor.commit();
         }
      }

   }

   /**
    * The ERROR broadcast carries the current status name, so callers must set the failure status
    * first. Filename and playlist id are attached only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent outIntent = new Intent();
      outIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.ERROR");
      outIntent.addCategory("android.intent.category.DEFAULT");
      outIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         outIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         outIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(outIntent);
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here, and isSaving below counts it as saving too.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // Marks the loader CANCELLED only when it is pending or running and the status is not
      // SAVING; during a save the loader is left alone.
      if(this.status != PlaylistStatus.SAVING && this.fileLoader != null && (this.fileLoader.isPending() || this.fileLoader.isRunning())) {
         this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String filename;
         Intent outIntent;
         String errorPlaylistId;
         Playlist newPlaylist;
         long maxFileAge;
         int filesResId;
         int titlesResId;
         int typesResId;
         boolean saveAfterExpand;
         int descriptionsResId;
         String[] fileList;
         String[] titleList;
         String[] descriptionList;
         String[] typeList;
         Resources res;
         String action = intent.getAction();
         // Actions match by exact string, and an unknown action does nothing.
         if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            // Without the extra, the limit is 86400000 ms, which is 24 hours.
            maxFileAge = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               newPlaylist = this.loadPlaylist(filename, maxFileAge);
               // Any of three signals counts as cancellation: the instance flag, the loader's own
               // state, or an expander cancelled earlier. A cancelled loader returns null and
               // leaves LOADING unchanged, and this branch turns that into CANCELLED_LOADING.
               if(!this.cancelled && (this.fileLoader == null || !this.fileLoader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(newPlaylist != null) {
                     if(newPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers calling getLoadedPlaylist see the new one.
                        loadedPlaylist = newPlaylist;
                        loadedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(loadedIntent);
                     }
                  } else {
                     // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                     outIntent = new Intent();
                     outIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     outIntent.addCategory("android.intent.category.DEFAULT");
                     outIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", this.status.name());
                     outIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", filename);
                     this.sendBroadcast(outIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               // Reached when the filename extra is missing or empty.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist left by an earlier LOAD or EXPAND. With none, it falls
            // to ERROR_EXPANDING with no playlist id.
            Playlist playlist = getLoadedPlaylist();
            if(playlist != null) {
               // Captured before expansion, so the cancel and error broadcasts carry the id of the
               // input playlist.
               errorPlaylistId = playlist.id;
               // Any resource-ID extra that is absent defaults to 0.
               filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
               titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
               descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               typesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String saveFilename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
               // A null or empty filename means no save.
               saveAfterExpand = saveFilename != null && !"".equals(saveFilename) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               if(this.cancelled) {
                  newPlaylist = null;
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
               } else if(playlist != null) {
                  newPlaylist = playlist;
                  res = this.getResources();
                  if(res != null) {
                     // The expander starts from the current id and title and gets the description,
                     // info, author and image copied in before expand. The four arrays go in file,
                     // title, description, type order, and build yields the new playlist.
                     this.expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.title);
                     if(this.expander != null) {
                        fileList = res.getStringArray(filesResId);
                        titleList = res.getStringArray(titlesResId);
                        descriptionList = res.getStringArray(descriptionsResId);
                        typeList = res.getStringArray(typesResId);
                        this.expander.description = newPlaylist.description;
                        this.expander.info = newPlaylist.info;
                        this.expander.author = newPlaylist.author;
                        this.expander.image = newPlaylist.image;
                        newPlaylist = this.expander.expand(fileList, titleList, descriptionList, typeList).build();
                     } else {
                        newPlaylist = null;
                     }
                  } else {
                     newPlaylist = null;
                  }
               } else {
                  newPlaylist = null;
               }

               if(this.status == PlaylistStatus.CANCELLED_EXPANDING) {
                  // cancelled before expansion started; already reported above
               } else if(this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, errorPlaylistId);
               } else if(newPlaylist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if(newPlaylist != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     // Same order as LOAD: the static playlist is replaced first, then the new id
                     // is broadcast.
                     loadedPlaylist = newPlaylist;
                     expandedIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                     this.sendBroadcast(expandedIntent);
                  }

                  // The save runs only after PLAYLIST_EXPANDED is sent, and its own status
                  // (SAVING, then SAVED or ERROR_SAVING) then replaces EXPANDED.
                  if(saveAfterExpand) {
                     this.savePlaylist(newPlaylist, saveFilename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, errorPlaylistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here and again in savePlaylist. If loadedPlaylist is null, the result
            // is ERROR_SAVING, and the error broadcast carries the filename.
            this.setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
            this.savePlaylist(loadedPlaylist, filename);
         } else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so the flag is set at
      // once, even while onHandleIntent is busy with an earlier intent.
      if(intent != null && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339991.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.fileLoader != null) {
            this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The super call still queues the CANCEL intent, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
