/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome by broadcast. A cancel request is handled as soon as it arrives, on the
 * main thread, and not in the worker's queue. The playlist a load or expand produces is kept in a
 * static field, which later EXPAND and SAVE requests read, so an expand needs a loaded or set
 * playlist first. Each status change is written both to a volatile field and to shared
 * preferences, where the static readStatus and isLoading helpers read it. The status field also
 * supplies the STATUS extra on error broadcasts.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio340059_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives this service instance. It is replaced only by a successful load or
   * expand, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on the
   * main thread to cancel it. Each load or save replaces it.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL intent. It stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled = false;
  /**
   * Mirrors the persisted STATUS value for this instance. broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast read it, so set it before sending.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio340059_PlaylistManager() {
    super("Audio340059_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   Loads the specified playlist file.
   @param playlistId The name of the playlist file to load.
   @param maxPlaylistAgeMillis The maximum age of a playlist file that is considered to be fresh.
   @return A {@link Playlist} object if the playlist was loaded successfully and
   wasn't stale; {@code null} otherwise.
   */
  private Playlist loadPlaylist(final String playlistId, final long maxPlaylistAgeMillis) {

    Playlist playlist = null;
    // Stored in the field before loading starts, so a CANCEL arriving mid-load can mark this
    // loader cancelled.
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // The time is taken before the load, so the age is measured from when this request
        // started.
        long currentTimeMillis = System.currentTimeMillis();
        playlistLoader.load(this, playlistId);
        // A cancelled load returns without touching the status, so it keeps whatever the caller
        // set, LOADING for a LOAD request. A failed one sets ERROR_LOADING.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          if (!playlistLoader.isCancelled()) { setStatus(PlaylistStatus.ERROR_LOADING); }
          return playlist;
        }
        // Example: a timestamp two days old gives an age of 172800000 ms. That exceeds the
        // 86400000 ms default, so the playlist is stale.
        long playlistAgeMillis = (currentTimeMillis - playlistLoader.timestamp);
        // A maxPlaylistAgeMillis of zero or less turns the freshness check off. A negative age,
        // meaning a timestamp in the future, also counts as stale.
        if (maxPlaylistAgeMillis > 0L &&  (playlistAgeMillis < 0 || playlistAgeMillis > maxPlaylistAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        // The body is read only after the cancel, failure and age checks have passed.
        playlist = playlistLoader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preference file name and the STATUS key must match the ones setStatus writes. valueOf
    // throws IllegalArgumentException for a stored string that matches no constant.
    SharedPreferences sp = cw.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager", MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   Saves the specified playlist to the specified playlist file.
   @param playlist The playlist to save.
   @param playlistId The name of the playlist file to save to.
   */
  private void savePlaylist(Playlist playlist, final String playlistId) {

    // Stays false on every path that does not reach the successful save: a null playlist, a null
    // or empty id, or an IOException. Each of these ends in ERROR_SAVING plus an error broadcast.
    boolean saved = false;
    if (playlist != null && playlistId != null && !"".equals(playlistId)) {
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) { return; }
      try {
        playlistLoader.save(this, playlistId);
        // Status is set before the broadcast, so a receiver that calls readStatus sees SAVED.
        setStatus(PlaylistStatus.SAVED);
        saved = true;
        Intent broadcast = new Intent();
        broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", playlistId);
        sendBroadcast(broadcast);

      } catch (IOException ioe) { ioe.printStackTrace(); }
    }
    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // A null playlistId makes broadcastError leave out the FILENAME extra.
      broadcastError(playlistId, null);
    }
  }

  private void setStatus(PlaylistStatus status) {

    this.status = status;
    // commit writes synchronously, so another component calling readStatus right after this
    // returns sees the new value.
    SharedPreferences sp = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager", MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String playlistId, String playlistName) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The STATUS extra comes from the current status field, so every caller sets the failure
    // status before calling this.
    broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
    if (playlistId != null) {
      broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", playlistId);
    }
    if (playlistName != null) {
      broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", playlistName);
    }
    sendBroadcast(broadcast);
  }

  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() { super.onCreate(); }

  @Override
  public void onDestroy() {
    // Loader cancellation is skipped while saving, so a save in progress is not marked cancelled
    // when the service is destroyed.
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) { playlistExpander.cancel(); }
    super.onDestroy();
  }

  // Runs on a worker thread.
  @Override
  protected void onHandleIntent(Intent intent) {

    // A null intent carries no action and is ignored.
    if (intent == null) { return; }
    final String action = intent.getAction();

    // Load playlist.
    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager.action.LOAD".equals(action)) {

      // LOADING is persisted before the filename is validated. A missing filename then overwrites
      // it with ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      final String playlistId = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
      // The default maximum age is 86400000 ms, which is 24 hours.
      final long maxAge = intent.getLongExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if (playlistId == null || "".equals(playlistId)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistId, null);
        return;
      }

      // Attempt to load the playlist.
      Playlist playlist = loadPlaylist(playlistId, maxAge);
      // Any cancel signal takes precedence over a loaded result. In that case the playlist is
      // dropped and currentPlaylist keeps its old value.
      if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(playlistId, null);
      } else if (playlist != null) {
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only on this success path.
          Audio340059_PlaylistManager.currentPlaylist = playlist;
          broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", playlistId);
          sendBroadcast(broadcast);
        }
      } else {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is STALE, NOT_FOUND or ERROR_LOADING.
        broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", playlistId);
        sendBroadcast(broadcast);
      }
    }

    // Expand the playlist.
    else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager.action.EXPAND".equals(action)) {

      // EXPAND works on currentPlaylist, so it fails with ERROR_EXPANDING unless a LOAD or
      // setCurrentPlaylist has run before it.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = Audio340059_PlaylistManager.currentPlaylist;
      if (playlist != null) {

        String playlistId = playlist.id;
        // All four resource ids must be supplied. The default of 0 is passed to getStringArray,
        // which throws Resources.NotFoundException for an id that does not exist.
        final int filesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
        // A null or empty filename turns saving off.
        final boolean savePlaylistOnExpanding =
            filename != null && !"".equals(filename) && intent.getBooleanExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        // Stays null if resources are unavailable, and that leads to ERROR_EXPANDING below.
        Playlist expandedPlaylist = null;
        // Checks for a cancel before any resource arrays are read.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (playlistExpander != null) {

              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              // The source playlist's metadata is copied onto the expander, so the built playlist
              // carries it.
              playlistExpander.description = playlist.description;
              playlistExpander.image = playlist.image;
              playlistExpander.author = playlist.author;
              playlistExpander.baseUrl = playlist.baseUrl;
              expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // An expander cancelled from onStartCommand or onDestroy, or a cancel that came while
        // expanding, takes precedence over any built result.
        if ((playlistExpander != null && playlistExpander.isCancelled()) ||
            (cancelled && expandedPlaylist != null)) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
          // EXPANDED is set before the broadcast and before the optional save. The save then moves
          // the status on to SAVING and SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          if (expandedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the source, so a later SAVE writes the expanded
            // version.
            Audio340059_PlaylistManager.currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            sendBroadcast(broadcast);
          }
          // The save goes to the FILENAME extra, not to the playlist id.
          if (savePlaylistOnExpanding) {
            // Save the expanded playlist.
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        // With no current playlist, the error broadcast carries neither a filename nor a playlist
        // id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }

    // Save the playlist.
    else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager.action.SAVE".equals(action)) {

      // savePlaylist sets SAVING again itself. If currentPlaylist is null or the filename is
      // empty, it ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      final String playlistId = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME");
      savePlaylist(Audio340059_PlaylistManager.currentPlaylist, playlistId);
    }

    // Cancelling is handled in onStartCommand.
    else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager.action.CANCEL".equals(action)) {

    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startid) {
    // This runs on the main thread before the intent is queued, so a CANCEL takes effect while the
    // worker is still busy with an earlier request.
    if (intent != null && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340059.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The superclass call still queues the intent, so a CANCEL also reaches onHandleIntent, where
    // its branch does nothing.
    return super.onStartCommand(intent, flags, startid);
  }
}
