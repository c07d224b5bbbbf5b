/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. onHandleIntent dispatches on the action. Loading reads a
 * file through a PlaylistLoader and rejects it when it is older than the allowed age. Expanding
 * builds a fuller playlist from four string-array resources with a PlaylistExpander, and saving
 * writes a playlist back through a loader. The static current playlist links these steps: a load
 * or setCurrentPlaylist must set it before expand or save can use it. Each status change is also
 * committed to private SharedPreferences, so static helpers can check progress from any
 * ContextWrapper.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service that takes care of loading, expanding, and
//   saving of playlists.
//
// This service receives asynchronous request to:
// - Load a playlist (ACTION_LOAD);
// - Expand a playlist (ACTION_EXPAND);
// - Save current playlist (ACTION_SAVE);
// - Cancel all of the above.
//
// This service sends broadcasts to announce whenever a playlist is:
// - Loaded (PLAYLIST_LOADED); ACTION_EXPAND can be called now;
// - Not loaded, e.g. missing or too old (PLAYLIST_NOT_LOADED);
// - Expanded (PLAYLIST_EXPANDED). ACTION_SAVE can be called now;
// - Saved (PLAYLIST_SAVED).
public class Audio340092_PlaylistManager
extends IntentService
{

  // Actions
  public static final String ACTION_LOAD = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340092.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340092.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340092.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340092.PlaylistManager.action.CANCEL";

  // Status
  public static final String STATUS = "STATUS";

  // Broadcasts
  public static final String PLAYLIST_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340092.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340092.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340092.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * Sent for any failure or cancellation; it carries EXTRA_STATUS and, when known, the filename or
   * playlist id.
   */
  public static final String PLAYLIST_MANAGER_ERROR = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340092.PlaylistManager.broadcast.ERROR";

  // Extras
  public static final String EXTRA_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS";
  /**
   * Age limit in milliseconds for a loaded file; zero or a negative value turns the age check off.
   */
  public static final String EXTRA_MAX_AGE = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Honoured only when a non-empty EXTRA_FILENAME comes with the same expand request.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Written on the worker thread but read on the main thread in onDestroy, hence volatile;
   * setStatus mirrors each value into preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the current load or, after savePlaylist, of the current save, so a cancel
   * targets whichever ran last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the playlist outlives one request and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by a cancel request in onStartCommand and checked by the worker between steps.
   */
  private volatile boolean cancelled;

  public Audio340092_PlaylistManager() {
    // The name is given to the IntentService worker thread.
    super("Audio340092_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  // Loads a playlist; takes care of all file and I/O exceptions.
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {

      try {
        // Taken before the read, so time spent reading the header does not count toward the file's
        // age.
        long now = System.currentTimeMillis();
        // Only the header is read first, so a stale file is rejected without reading the whole
        // playlist. If that read is cancelled, null is returned and the status is not changed
        // here; if it fails, the status becomes ERROR_LOADING.
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {

          // Check last update
          long lastUpdate = loader.timestamp;
          long elapsed = now - lastUpdate;

          // Verify whether the existing playlist is fresh enough
          if ((maxAge > 0) &&
              ((elapsed < 0) || (elapsed > maxAge))) {

            // Too old
            setStatus(PlaylistStatus.STALE);

          // Fresh
          } else {
            // The full read happens only after the age check passes; the playlist is returned and
            // the status is FRESH.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }

        } else if (!loader.isCancelled()) {
          // Failed without an exception
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // The status set here is what PLAYLIST_NOT_LOADED later reports, so receivers can tell a
        // missing file from a stale or unreadable one.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    }

    return playlist;
  }

  // Saves a playlist; takes care of all file and I/O exceptions.
  // Broadcasts PLAYLIST_SAVED on success, otherwise an error.
  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty input writes nothing and sends an error broadcast.
    if ((playlist == null) ||
        (filename == null) ||
        ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      // Set before writing, so onDestroy leaves this loader running instead of cancelling it.
      setStatus(PlaylistStatus.SAVING);
      // The loader wraps the playlist to be written and replaces the loader field.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          // SAVED is committed before PLAYLIST_SAVED is sent, so a receiver that calls readStatus
          // sees the final state.
          setStatus(PlaylistStatus.SAVED);
          Intent ixSaved = new Intent();
          ixSaved.setAction(PLAYLIST_SAVED);
          ixSaved.addCategory(Intent.CATEGORY_DEFAULT);
          ixSaved.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(ixSaved);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Reads the value last committed by setStatus and gives UNKNOWN when none was stored. The stored
   * string comes from name(), so valueOf maps it back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings =
      contextWrapper.getSharedPreferences (
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340092.PlaylistManager",
        MODE_PRIVATE);
    if ((settings != null) &&
        (settings.contains(STATUS))) {
      status = PlaylistStatus.valueOf(settings.getString(STATUS, 
                                        PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  // Updates status and saves it into settings
  private void setStatus(PlaylistStatus status) {
    // The field is updated first, because broadcastError and the not-loaded broadcast read it
    // right after this call.
    this.status = status;
    SharedPreferences settings =
      getSharedPreferences (
        "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340092.PlaylistManager",
        MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (settings != null) {
      editor = settings.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows.
        editor.commit();
      }
    }
  }

  // Notifies about an error while loading, expanding or saving a playlist.
  private void broadcastError(String filename, String playlistId) {
    Intent ixBroadcastError = new Intent();
    ixBroadcastError.setAction(PLAYLIST_MANAGER_ERROR);
    ixBroadcastError.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the status field, so callers must call setStatus before this method.
    ixBroadcastError.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      ixBroadcastError.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      ixBroadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(ixBroadcastError);
  }

  /**
   * These helpers read only the persisted status, so they need no reference to a running service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || 
            (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || 
            (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is not cancelled, so an unfinished write is not cut short; a loading
    // loader is marked cancelled by setting its state directly.
    if ((status != PlaylistStatus.SAVING) &&
        (loader != null) && 
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && 
        (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      // Loads a playlist
      if (ACTION_LOAD.equals(action)) {
        // Committed before any work, so isLoadingOrExpanding returns true while the file is read.
        setStatus(PlaylistStatus.LOADING);

        Playlist playlist = null;

        // Load
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 86400000 ms equals 24 × 60 × 60 × 1000, one day.
        long maxAge = 
          intent.getLongExtra(EXTRA_MAX_AGE,
                              86400000L);

        // Bad parameter
        if ((filename == null) ||
            ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);

        // Load playlist file
        } else {
          playlist = loadPlaylist(filename, maxAge);

          // User cancelled loading or expanding
          if (cancelled || 
              ((loader != null) && loader.isCancelled()) ||
              ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          // Not cancelled - broadcasts the result
          } else {

            // Broadcast that the playlist is already here
            if (playlist != null) {
              Intent ixLoaded = new Intent();
              ixLoaded.setAction(PLAYLIST_LOADED);
              ixLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced only on a successful load; a failed or stale load
              // keeps the previous one.
              currentPlaylist = playlist;
              ixLoaded.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(ixLoaded);

            // Not loaded - broadcast this fact
            } else {
              Intent ixNotLoaded = new Intent();
              ixNotLoaded.setAction(PLAYLIST_NOT_LOADED);
              ixNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist.
              ixNotLoaded.putExtra(EXTRA_STATUS, status.name());
              ixNotLoaded.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(ixNotLoaded);
            }
          }
        }

      // Expand a playlist
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Expansion reads the static playlist, so a load or setCurrentPlaylist call must have set
        // it before this request runs.
        Playlist sourcePlaylist = currentPlaylist;

        // Nothing to expand
        if (sourcePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);

        } else {
          Playlist playlist = null;
          Resources resources = null;
          // Kept apart from the result, so error broadcasts can name the source playlist even when
          // expansion yields nothing.
          String playlistId = sourcePlaylist.id;

          // Parameters
          int filesResId = 
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = 
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = 
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = 
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A null or empty filename disables saving.
          if ((filename != null) && !"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(
                                         EXTRA_SAVE_AFTER_EXPANDING,
                                         false);
          }

          // Cancelled in the meantime
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;

          // Expand items
          } else if ((resources = getResources()) != null) {
            expander = new Playlist.PlaylistExpander(
                                 sourcePlaylist.id,
                                 sourcePlaylist.title);
            if (expander != null) {
              String files[] = resources.getStringArray(filesResId);
              String titles[] = resources.getStringArray(titlesResId);
              String descriptions[] = resources.getStringArray(descriptionsResId);
              String trackTypes[] = resources.getStringArray(trackTypesResId);
              // Copies the source playlist's metadata so the expanded playlist keeps it; the items
              // come from the resource arrays.
              expander.author =                   sourcePlaylist.author;
              expander.version =                  sourcePlaylist.version;
              expander.description =              sourcePlaylist.description;
              expander.language =                 sourcePlaylist.language;
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }

          // User cancelled expanding
          if (((expander != null) && expander.isCancelled()) ||
              (cancelled && (playlist != null))) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);

          // Expanded
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Broadcast that the playlist is already here
            if (playlist != null) {
                Intent ixExpanded = new Intent();
                ixExpanded.setAction(PLAYLIST_EXPANDED);
                ixExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the source as the current playlist, so a later
                // ACTION_SAVE writes the expanded version.
                currentPlaylist = playlist;
                ixExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                sendBroadcast(ixExpanded);
            }

            // Save after expanding
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }

          // Error expanding
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }

      // Save
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no current playlist
        // it ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);

      // Cancel (handled in onStartCommand)
      } else if (ACTION_CANCEL.equals(action)) {
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = null;

    if (intent != null) {
      action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
      // load or expand that is still running. The cancel intent itself is still passed to super
      // and reaches onHandleIntent, where it does nothing.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service runs onDestroy, which cancels any loader or expander that is still
        // pending or running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
