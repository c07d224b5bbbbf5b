/*
 * Runs a screen that shows an audio playlist and drives playback through a bound playback service
 * and a bound cache service. onCreate either builds the playlist straight from resource arrays or
 * asks the playlist manager service to load or expand it. PlaylistManagerReceiver then installs
 * the result, hands it to the playback service and starts a CacheSyncTask. onStart binds both
 * services and registers three receivers, and onStop undoes that, so service references may be
 * null between those calls. Playback commands leave as intents to the service, and its broadcasts
 * come back to update the seek bar, buttons and title.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as the click listener for its own control buttons and as the adapter's
 * context-menu and item-click listener. refreshList passes `this` to PlaylistAdapter for all three
 * roles.
 */
public class Audio340058 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  /**
   * Set only by applyColors when it receives a primary color other than -1. It is then painted
   * onto the music_controls layout.
   */
  private int layoutBackgroundColor;
  /**
   * Filled by showTrackInfo or restored in onCreate, and read by onPrepareDialog for dialog 2. An
   * empty or null field hides that section of the info dialog. All six are written in
   * onSaveInstanceState so the dialog can be refilled after recreation.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  /**
   * The info task started in onPrepareDialog for dialog 3. It is cancelled when the progress
   * dialog is cancelled and in onDestroy, and showTrackInfo nulls it when a result arrives.
   */
  TrackInfoTask getTrackInfoTask;
  /**
   * -1 marks "not chosen". onCreate replaces it with the default theme id.
   */
  int themeId = -1; // Invalid
  /**
   * Set by the "Track info" context entry before showDialog(3). onPrepareDialog uses it to choose
   * a stream, asset or file task. It is saved as a parcelable, and onCreate treats a restored
   * non-null value as a pending info request.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Compared by isNewUrl. An item whose URI equals this value gets an empty result instead of a
   * stream query. It is saved and restored under the key "LastBad7Html".
   */
  volatile String lastFailedUrl;
  /**
   * True while the info dialog (id 2) is meant to be on screen. It is set by showTrackInfo and
   * cleared by the OK button or by cancelling. When it is restored as true, onCreate loads the
   * playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  protected RecyclerView playlistView;
  protected LinearLayoutManager linearLayoutManager;
  /**
   * The activity's own playlist. It is replaced by PlaylistManagerReceiver and by
   * onServiceConnected when the service already holds the same playlist, so both sides then share
   * one instance.
   */
  private Playlist playlist;
  /**
   * Vertical scroll offset of the info dialog. It is reset to 0 for new info, read from the scroll
   * view in onSaveInstanceState, and applied in onPrepareDialog.
   */
  int trackInfoScrollY;
  private static boolean initialized = true;
  /**
   * Static, so every instance of this activity shares one policy object for shouldShowAds.
   */
  private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

  /**
   * Non-null only after onCreateOptionsMenu has kept the refresh entry. While it is null,
   * showRefreshAction only records `refreshing` so that the menu can start the spinner once it
   * exists.
   */
  private MenuItem refreshMenuItem;
  private View trackInfoView;
  private TextView titleView;
  /**
   * The text last passed to setTrackTitle, even if no title view was found. The state handlers
   * compare it with the no_track string to decide whether to blank the title, and it survives
   * recreation under "StatusText".
   */
  private String statusText;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton, pauseButton;
  /**
   * `refreshing` means a spinner is owed to the menu. `needRefresh` keeps the refresh entry in the
   * menu. `playlistExpandable` selects loading through the playlist manager. When
   * `needsPlaylistReload` is true, the next service connection or refreshList plays track 0 and
   * clears it.
   */
  private boolean refreshing, configChanging, needRefresh, playlistExpandable, needsPlaylistReload, cacheServiceBound;
  /**
   * -1 means nothing is pending. pendingRequestCode holds the context-menu group (1 ringtone, 2
   * notification, 3 alarm) and pendingSaveType holds the list position. Together they carry the
   * request across the write-settings screen and the storage-permission prompt.
   */
  private int pendingRequestCode = -1, pendingSaveType = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast is reused by showToast, so quick mode changes replace the shown text instead of
   * queueing new toasts.
   */
  private Toast toast = null;

  private PlaylistLoader serviceHolder;
  /**
   * Tint colors for the controls. applyTheme overwrites both, and onCreate calls it last.
   */
  private int primaryColor = -536870913, secondaryColor = -536870913;

  /**
   * serviceStarting is set as soon as a bind is requested, so onStart does not bind a second time
   * before onServiceConnected runs. onStop unbinds when either flag is set. The enabled flags gate
   * both the context-menu entries and their handlers.
   */
  private boolean serviceBound = false, serviceStarting = false, ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
  /**
   * Each receiver field is null while unregistered. onStart creates and registers a receiver only
   * when its field is null, and onStop unregisters it and nulls the field, so each is registered
   * at most once.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * At most one task is kept. Callers that start a new one cancel the previous task first, and
   * onStop cancels it and nulls the field.
   */
  private CacheSyncTask cacheTask;
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so it is bound to the main looper. Runnables posted from task
   * callbacks therefore touch views on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded at the end of onCreate.
   */
  private int displayRotation = -1; // invalid

  /**
   * Taken from the binder's serviceReference when a connection is made. audioService is nulled in
   * onDestroy and cacheService in onStop.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;

  /**
   * Builds the share text from title and metadata. Example: title "Track 1", artist "A", year
   * "1999" gives "Track 1 (A, 1999)". With no title the URL is used instead. An empty text, as for
   * a null item, is returned as it is, without the format.
   */
  private String describeItem(AudioItem item)
  {
    String itemTitle = "";
    if ((item != null) && (item.title != null) && (item.title.length() > 0))
    {
      String album = item.album, artist = item.artist, year = item.year;
      boolean hasAlbum = ((album != null) && (album.length() > 0));
      boolean hasArtist = ((artist != null) && (artist.length() > 0));
      boolean hasYear = ((year != null) && (year.length() > 0));
      itemTitle = item.title;
      // Present parts are joined with ", " in album, artist, year order, and the parentheses
      // appear only when at least one part exists. Example: only year "1999" gives "Track 1
      // (1999)".
      boolean hasMetadata = hasAlbum || hasArtist || hasYear;
      if (hasMetadata)
      {
        itemTitle += " (";
        if (hasAlbum)
        {
          itemTitle += album;
          if (hasArtist)
            itemTitle += ", " + artist;
          if (hasYear)
            itemTitle += ", " + year;
        }
        else
        {
          if (hasArtist)
          {
            itemTitle += artist;
            if (hasYear)
              itemTitle += ", " + year;
          }
          else if (hasYear)
            itemTitle += year;
        }
        itemTitle += ")";
      }
      // For remote items the URI follows the title after one space, so "Track 1 (A)" becomes
      // "Track 1 (A) " followed by the URI.
      if (item.isRemote())
        itemTitle = ((itemTitle.length() > 0) ? (itemTitle + " ") : itemTitle) + item.uri;
    }
    else
    {
      // An untitled item falls back to its bare URI, with no metadata and no remote check.
      if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
        itemTitle = item.uri;
    }
    return (itemTitle.length() > 0) ? getString(R.string.listening_to, itemTitle) : "";
  }

  /**
   * Asks the playlist manager service to LOAD the playlist from its JSON file, passing the
   * threshold in milliseconds. onCreate passes 0 or one day, and onRestart passes one day. The
   * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long loadFromWebThreshold)
  {
    Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.action.LOAD", null, this, Audio340058_PlaylistManager.class);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340058_playlist.json");
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", loadFromWebThreshold);
    startService(intent);
  }

  /**
   * Ends an info fetch. The task fields are cleared at once, and the dialog work is posted to the
   * main-thread handler. That work removes progress dialog 3, fills the trackInfo fields and opens
   * dialog 2.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result)
  {
    getTrackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          trackInfoTitle = item.title;
          String shoutcastStr = "";
          // A result that is the very DownloadResult.empty() instance counts as no stream data.
          // The title then stays the item title and the stream section stays empty and hidden.
          if (result != null && result != DownloadResult.empty())
          {
            String newLine = System.getProperty("line.separator");
            // With song title "Song X", the title becomes item.title, two line separators, then
            // "Song X". With an empty song title, only item.title is used.
            String titleStr = (result.getSongTitle().length() > 0) ? (item.title + newLine + newLine + result.getSongTitle()) : item.title;
            trackInfoTitle = titleStr;
            shoutcastStr = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine +  getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + newLine +  getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newLine +  getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newLine +  getString(R.string.metadata_bitrate, result.bitrate);
          }
          trackInfoShoutcast = shoutcastStr;
          // Artist, album and year are always blanked here, so onPrepareDialog hides those three
          // sections for every result.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // The scroll offset is reset so that new info starts at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * Reconciles the cache service's entries with the playlist off the UI thread. It clears "saved"
   * flags for missing files, restarts queued downloads, and aligns PLAYING, STREAMING and PAUSED
   * states with the playback service. It returns whether anything changed, and onPostExecute then
   * redraws the list.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute(), because doInBackground dereferences it without a null check.
     */
    Audio340058 owner;

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected Object doInBackground(Object... params)
    {
      boolean changed = false;
      // Snapshots of the owner's fields taken at start. If the owner replaces them later, this run
      // keeps using the old objects.
      Playlist playlist = owner.playlist;
      AudioCacheService cacheService = owner.cacheService;
      AudioService audioService = owner.audioService;
      if ((playlist != null) && (cacheService != null))
      {
        boolean autoRemove = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null)
        {
          // True when the activity's playlist isSameAs the service's. Only then is the service's
          // current item used for matching, otherwise AudioItem.empty() is used.
          boolean playlistChanged = playlist.isSameAs(audioService.getPlaylist());
          AudioItem currentItem = playlistChanged ? audioService.getCurrentItem() : AudioItem.empty();

          // The loop stops early once cancelled. A newer CacheSyncTask cancels this one, so only
          // the latest run finishes its sweep.
          for (int i = 0, count = playlist.size(); (i < count) && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);

              if (cacheService.hasItem(url))
              {
                CacheItem cachedItem = cacheService.getItem(url);
                if (cachedItem.saved)
                {
                  // A saved entry is reset unless auto-remove is on and its file exists at
                  // getItemPath. With CacheSettings.isCacheEnabled() false, each saved entry is
                  // reset to unsaved.
                  boolean needsReset = true;
                  if (autoRemove)
                  {
                    if (cacheService != null)
                    {
                      if ((url != null) && (url.length() > 0))
                      {
                        String path = cacheService.getItemPath(url);
                        needsReset = !new File(path).exists();
                      }
                    }
                  }
                  if (needsReset)
                  {
                    changed = true;
                    cacheService.setItemSaved(url, false);
                  }
                }

                CacheItem.CacheState state = cachedItem.state;
                // A QUEUED entry restarts its download only when auto-download is on and the item
                // is downloadable and not a live stream. The call uses the same arguments as the
                // "Cache in background" menu entry.
                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    cacheService.downloadFile(item.uri, false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                {
                  // A PLAYING or STREAMING entry that is not the service's current item, or that
                  // belongs to another playlist, is marked STOPPED so the row no longer shows
                  // stale playback.
                  if (!playlistChanged || !isCurrentItem)
                  {
                    cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // This runs whether or not the cache holds the URL. The current item takes
              // STREAMING, PLAYING or PAUSED from the service, and any other service state hits
              // `continue`, which leaves the entry and `changed` untouched.
              if (playlistChanged)
              {
                if (isCurrentItem)
                {
                  if (audioService.isPlaying())
                    cacheService.setItemState(url, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  else if (audioService.isPaused())
                    cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                  else
                    continue;
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a playback service, only the saved flags are reconciled, using the same rule
          // as above.
          for (int i = 0, count = playlist.size(); (i < count) && !isCancelled(); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              if (cacheService.hasItem(url))
              {
                CacheItem cachedItem = cacheService.getItem(url);
                if (cachedItem.saved)
                {
                  boolean needsReset = true;
                  if (autoRemove)
                  {
                    if (cacheService != null)
                    {
                      if ((url != null) && (url.length() > 0))
                      {
                        String path = cacheService.getItemPath(url);
                        needsReset = !new File(path).exists();
                      }
                    }
                  }
                  if (needsReset)
                  {
                    changed = true;
                    cacheService.setItemSaved(url, false);
                  }
                }
              }
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      // A cancelled task skips the redraw, so a replaced task cannot refresh the list after its
      // successor. onPostExecute runs on the UI thread, where adapter calls are allowed.
      if (!isCancelled())
      {
        if (changed && (owner.playlistView != null))
        {
          RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Translates playback-service broadcasts into updates of the seek bar, play/pause buttons, title
   * and list rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      // Every broadcast is dropped while the service is playing some other playlist, so another
      // screen's playback never drives these controls.
      if (!isPlayingCurrent()) // Non-current playlist, so ignore.
        return;

      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
        intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws for a missing or unknown state name, so the service must always send
        // a valid PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {

          case Playing:
            // updateSeekBar also restarts progressUpdater for the playing track. The blink is
            // stopped and the time forced visible because a paused blink may have left it hidden.
            updateSeekBar();
            updatePlayButtons(true);
            if (blinkHelper != null) {
              if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;

          case Paused:
            updatePlayButtons(false);
            if (blinkHelper != null)
              blinkHelper.start();
            break;

          case Stopped:
            // The seek bar is looked up again because onStop nulls the cached view.
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayButtons(false);
            if (blinkHelper != null) {
              if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (statusText != null) {
              // The title is blanked unless it currently shows the no_track text, so a stopped
              // player shows an empty title instead of the last track.
              if (!statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
            }
            break;

          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayButtons(true);
            if (blinkHelper != null) {
              if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

        }
        // Rows are redrawn after every state change so each row's playing mark stays current.
        // playlistView is set in onCreate, before any receiver is registered.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null) {
          // Updates arrive only while the seek bar is known. Example: 75000 gives progress 75000
          // and the formatted time from TimeFormatter.
          int seekPos = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. When the service is Stopped and the title is not already
        // no_track, the text is blanked. Example: stopped, status "Track 2", new text "Track 3"
        // gives "".
        if ((text == null) || (text.length()==0))
          text = getString(R.string.no_track);
        else if (audioService != null) {
          if (audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track)))
                text = "";
            }
          }
        }
        setTrackTitle(text);
      }
      else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)
              && "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * True for any non-null URL that differs from lastFailedUrl. While lastFailedUrl is null, every
   * non-null URL counts as new.
   */
  private boolean isNewUrl(String url)
  {
    return (url != null) && !url.equals(lastFailedUrl);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Handles the playlist manager's results. A loaded or expanded playlist replaces the activity's
   * playlist, is synced into the playback service, redraws the list and restarts the cache sync.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before `playlist` is replaced. It is true when the service is bound and either
        // has no playlist or holds the same playlist as the old one.
        boolean playlistChanged = (audioService != null) &&
                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        // Modes are read first, so the loaded playlist takes the stored repeat and shuffle
        // preferences instead of whatever its file held.
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        // The manager hands the playlist over through a static accessor, not through the intent.
        Playlist loadedPlaylist = Audio340058_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;
          syncServicePlaylist(playlist);

          refreshList();
          // The list can arrive after the cache connection, so it is synced again here.
          if (cacheService != null) {
            // Cancelling first ensures that only the newest task reports changes to the list.
            if (cacheTask != null)
              cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio340058.this;
            cacheTask.execute();
          }
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Saving right after loading writes the file back with the current modes.
          savePlaylist();
          // The service gets the new playlist, with track index 0, whenever it had none or held
          // the old one. This happens even if syncServicePlaylist already installed it.
          if (playlistChanged) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
          updateSeekBar();
          // The blink is started here as well, because a connection made before the playlist
          // arrived saw isPlayingCurrent() as false.
          if (audioService != null) {
            if (isPlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
              if (blinkHelper != null) {
                blinkHelper.start();
              }
            }
          }
        }

      } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A saved playlist that could not be loaded falls back to a full expansion from resources.
        expandPlaylist();
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as PLAYLIST_LOADED, but there is no save here because expandPlaylist asked
        // the manager to save after expanding. The refresh spinner always ends, even when no
        // playlist came back.
        boolean playlistChanged = (audioService != null) &&
                ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio340058_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = currentRepeatMode;
          playlist.shuffleMode = currentShuffleMode;
          syncServicePlaylist(playlist);

          refreshList();
          if (cacheService != null) {
            if (cacheTask != null)
              cacheTask.cancel(true);
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio340058.this;
            cacheTask.execute();
          }
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (playlistChanged) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }
        hideRefreshAction();
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an effect, which
          // is to stop the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }

    }

  }

  /**
   * Hands pl to the playback service while keeping the track the service is on. With no service or
   * a null pl, nothing happens.
   */
  private void syncServicePlaylist(Playlist pl) {
    if ((audioService != null) && (pl != null)) {
      // See if the current playlist is still the same, before replacing it
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.prepare();
        // If the service's playlist neither matches the activity's playlist nor isSameAs pl, the
        // method returns and the service keeps its own playlist untouched.
        if (!oldPlaylist.matches(playlist)) {
          if (!oldPlaylist.isSameAs(pl))
            return;
          int oldIndex = oldPlaylist.getCurrentIndex();
          // The old index is trusted only if it still points at the service's current item.
          // Otherwise pl is searched for that item, first by item and then by URI. Example: the
          // current item sits at 4 in the old list and at 6 in pl, so pl's index becomes 6.
          if ((oldIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            oldIndex = (item != null) ? pl.indexOf(item) : -1;
            if (oldIndex == -1)
              oldIndex = item != null ? pl.indexOfUri(item.uri) : -1;
          }
          // An index of -1 or out of range leaves pl's own current index as it was.
          if (pl.isValidIndex(oldIndex))
            pl.setCurrentIndex(oldIndex);
        }
        // pl takes the service's state, which savePosition later stores as "playerState".
        pl.playbackState = audioService.getState();
      }
      audioService.setPlaylist(pl);
      // Every setPlaylist call in this class is followed by resetting trackIndex to 0.
      audioService.trackIndex = 0;
    }
  }

  /**
   * Obtains the playback service from the ServiceBinder's weak reference and reconciles playlists
   * once it is bound.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;

      // Seek bar, buttons and blink are refreshed now that the service exists, in case it is
      // already playing or paused on this playlist.
      updateSeekBar();
      if (isPlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinkHelper != null)
          blinkHelper.start();
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist pl = audioService.getPlaylist();
        // There are three cases. An empty service receives this playlist without autoplay. A
        // service holding the same playlist lends its instance, so list and service share position
        // and state. A service holding a different playlist is left alone.
        if ((pl == null) || (pl.size()==0)) {
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(pl)) {
          playlist = pl;
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(pl);
        }
        // A playback request deferred until the service was bound is carried out here.
        if (needsPlaylistReload) {
          playTrack(0);
          needsPlaylistReload = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared, and audioService keeps the last reference.
      serviceBound = false;
    }

  };

  /**
   * On connection the cache service is told to load the cache file, and a sync is started unless
   * one is already running.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheServiceBound = true;

      cacheService.queueLoad("Audio340058_cache.dat");
      // A task started by PLAYLIST_LOADED is not replaced, since that receiver syncs again
      // whenever the playlist arrives.
      if (cacheTask == null) {
        cacheTask = new CacheSyncTask();
        cacheTask.owner = Audio340058.this;
        cacheTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // serviceHolder is cleared along with the flag.
      serviceHolder = null;
    }

  };

  /**
   * Each tick flips the current-time label between visible and invisible. The Paused handling
   * starts the blink, and every stop path forces the label visible again.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }

  });

  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int seekPos = audioService.getPosition();
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.format(seekPos));
          }
          else {
            seekBar.setProgress(seekPos);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }

  };

  @Override
  protected String getActivityType() {
    return "Audio";
  }

  @Override
  public String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean shouldShowAds() {
    // All instances consult the shared static policy, passing "none".
    return adPolicy.isAllowed(this, "none");
  }

  @Override
  protected void applyColors(int primaryColor, int popupThemeRes) {
    if (primaryColor != -1) {
      layoutBackgroundColor = primaryColor;
      LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
      if (mediaControls != null)
        mediaControls.setBackgroundColor(layoutBackgroundColor);
    }
    applyTheme(popupThemeRes);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row that is no longer in the adapter, are ignored.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getString(R.string.Audio340058_activity_title);
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    // Play hands this playlist to the service and starts it at the playlist's current index, or 0
    // without a playlist. Pause and stop go to the service only when it is bound.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getString(R.string.Audio340058_activity_title);
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // When the service is playing this playlist, the command goes to the service. Otherwise only
      // the local cursor moves and the list redraws, and nothing starts playing.
      if (isPlayingCurrent()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next) {
      if (isPlayingCurrent()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
      // ALL_TRACKS, then back to OFF. Each change shows a toast.
      Playlist.ShuffleMode shuffle = getShuffleMode();
      if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeat = getRepeatMode();
      switch (repeat) {
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
      }
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  protected Dialog onCreateDialog(int id) {
    // Dialog 3 is the cancellable progress dialog shown while info is fetched. Dialog 2 is the
    // info dialog built around trackInfoView.
    switch (id) {
      case 3:
      {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling kills the running fetch and removes dialog 3, so the next showDialog(3)
            // builds it fresh and onPrepareDialog starts a new fetch.
            if (getTrackInfoTask != null)
            {
              getTrackInfoTask.cancel(true);
              getTrackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progress;
      }
      case 2:
      {
        // The view is inflated once per created dialog and kept, so onPrepareDialog can refill the
        // same views each time dialog 2 is shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      // Dialog 3's preparation starts the fetch that suits the item: a stream query for live
      // streams, an asset task for packaged files, and a file task for anything else.
      case 3:
        if (gettingTrackInfoItem != null) {
          if (gettingTrackInfoItem.type.isLiveStream()) {
            final AudioItem item = gettingTrackInfoItem;
            // A live stream is queried only when its URL differs from `lastFailedUrl`. Otherwise the
            // dialog opens with an empty result and no stream connection.
            if (isNewUrl(item.uri)) {
              gettingTrackInfoItem = item;
              // The listener receives both the activity and the item, so the result can be tied
              // back to the item that was asked for.
              StreamInfoTask.DownloadListener listener = new Audio340058DownloadListener(this, item);
              StreamInfoTask streamTask = new StreamInfoTask(listener);
              getTrackInfoTask = streamTask;
              streamTask.execute(item.uri);
            }
            else
              showTrackInfo(item, DownloadResult.empty()); // Won't open a stream
          }
          else {
            final AudioItem item = gettingTrackInfoItem;
            TrackInfoListener fileListener = new Audio340058TrackInfoListener(this, item);
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(fileListener);
              getTrackInfoTask = assetTask;
              try {
                // Asset paths are prefixed with the playlist folder when it is set. Example:
                // folder "audio" and URI "a.mp3" give "audio/a.mp3".
                String source = item.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                if ((folder != null) && !"".equals(folder))
                  source = folder + "/" + source;
                assetTask.execute(getAssets().openFd(source));
              }
              catch (IOException e) {
                // If the asset can't be opened, no task runs. The progress dialog is removed and the
                // info dialog shows only the item's title and description.
                e.printStackTrace();
                getTrackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Audio340058ShowTrackInfoRunnable(this, item));
                }
              }
            }
            else {
              FileInfoTask fileTask = new FileInfoTask(fileListener);
              getTrackInfoTask = fileTask;
              // Non-asset files are opened by URI.
              fileTask.execute(item.uri);
            }
          }
        } else {
          // Without an item to query, an error runnable is posted instead of starting a task.
          if (handler != null) {
            handler.post(new Audio340058TrackInfoErrorRunnable(this));
          }
        }
        break;
      case 2:
        // Each section's heading, divider and text are shown together when its string is
        // non-empty, and all set to GONE otherwise. Nothing is filled unless showingTrackInfo is
        // set.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // A null or empty title falls back to the track_has_no_title string.
            String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                    getString(R.string.track_has_no_title);
            titleText.setText(title);
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (heading != null)
              heading.setVisibility(View.VISIBLE);
            if (line != null)
              line.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the new text has been laid out. This
                // restores the offset saved before a rotation.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null)
              heading.setVisibility(View.GONE);
            if (line != null)
              line.setVisibility(View.GONE);
            if (text != null)
              text.setVisibility(View.GONE);
          }

        }
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When sharing is enabled, the share entry is pinned to the action bar with its icon.
    // Otherwise it is removed.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
      menu.removeItem(R.id.share);

    // The refresh entry is kept only when the playlist can be refreshed. A spinner requested
    // before the menu existed is started here.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshing)
        showRefreshAction();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  protected void onDestroy() {

    // The info task is cancelled so its result is not delivered after the activity is gone.
    // Unbinding already happened in onStop.
    super.onDestroy();
    if (getTrackInfoTask != null) {
      getTrackInfoTask.cancel(true);
      getTrackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean result = false;
    switch (item.getItemId()) {
      case R.id.refresh: {
        // Refresh stores the list position, then re-expands the playlist from resources.
        savePosition();
        expandPlaylist();
        result = true;
        getEventName();
        getString(R.string.Audio340058_activity_title);
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(Audio340058.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // Shuffle and repeat choices apply the mode without a toast. Shuffle leaves result false,
        // so the base class also receives the event, and repeat entries need a playlist.
        result = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        result = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      }
      case R.id.share: {
        String title = "";
        // The service's now-playing text is used when it has a track, even one from another
        // playlist. For remote items the URI is appended after a space. Otherwise the playlist's
        // current item is described.
        if ((audioService != null) && audioService.hasTrack())
        {
          String itemTitle = audioService.getNowPlayingText();
          if ((itemTitle != null) && (itemTitle.length() > 0) && !itemTitle.equals(getString(R.string.no_track)))
            title = getString(R.string.listening_to, itemTitle);
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.isRemote())
          {
            title = (title.length() > 0) ? (title + " ") : title;
            title = title + audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          AudioItem currentItem = playlist.getCurrentItem();
          title = describeItem(currentItem);
        }
        // If nothing describes the track, the share text falls back to the theme's app
        // name.
        if (title.length() == 0)
          title = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
        // The text goes out as a plain-text ACTION_SEND, and the system picks the receiving app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(intent);
        result = true;
        break;
      }
    }
    // Handled items return true. Anything else is offered to the base class, and false is returned
    // only if that also declines.
    if (!result) {
      if (super.onOptionsItemSelected(item))
        return true;
    }
    else
      return true;
    return false;
  }

  @Override
  protected void onPause() {

    super.onPause();
    // The list position, playback state and current index are saved each time the screen loses
    // focus.
    savePosition();
    configChanging = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The radio entry matching each stored mode is checked. Repeat defaults to the "off" entry for
    // OFF and any unlisted mode.
    MenuItem modes = menu.findItem(R.id.shuffle_mode);
    if (modes != null) {
      SubMenu submenu = modes.getSubMenu();
      if (submenu != null) {
        MenuItem checkItem = null;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        checkItem = submenu.findItem(itemId);
        if (checkItem != null)
          checkItem.setChecked(true);
      }
    }
    modes = menu.findItem(R.id.repeat_mode);
    if (modes != null) {
      SubMenu submenu = modes.getSubMenu();
      if (submenu != null) {
        MenuItem checkItem = null;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
        }
        checkItem = submenu.findItem(itemId);
        if (checkItem != null)
          checkItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Codes 1 to 3 are the context-menu groups, and pendingSaveType carries the list position, so
    // a grant completes the ringtone, notification or alarm request.
    switch (requestCode) {
      case 1: // Ringtone
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          int index = pendingSaveType;
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2: // Notification
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          int index = pendingSaveType;
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3: // Alarm
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          int index = pendingSaveType;
          setRingtone(index, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Pending fields are cleared after every result, whether granted, denied or unknown.
    pendingRequestCode = pendingSaveType = -1;
  }

  @Override
  protected void onRestart() {

    super.onRestart();

    // Only expandable playlists are refreshed here. Status EXPANDED leads to a new expansion,
    // SAVED leads to a load with a one-day limit, and any other status does nothing.
    if (playlistExpandable)
    {
      AdManager.resume();

      PlaylistStatus status = Audio340058_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(24*60*60*1000); // 1 day
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {

    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the framework retains state across a configuration change. onPause clears it again.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    // Keys written here must match those read in onCreate. The scroll offset is read live from the
    // dialog only while it is showing, otherwise the stored value is not updated.
    if (gettingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshing);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // Entries from onCreateItemContextMenu carry the list position as item id and the action as
    // group id. An id of -1 goes to the base class.
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    switch (groupId) {
      case 1: { // Set ringtone
        if (ringtoneEnabled) {
          // When settings may already be written, the storage-permission check follows at once.
          // Otherwise the user is first sent to the write-settings screen, and onActivityResult
          // resumes from there.
          if (canWriteSettings())
            checkWritePermission(1, position);
          else
            requestWriteSettings(1, position);
        }
        break;
      }
      case 2: { // Set notification sound
        if (notificationEnabled) {
          if (canWriteSettings())
            checkWritePermission(2, position);
          else
            requestWriteSettings(2, position);
        }
        break;
      }
      case 3: { // Set alarm sound
        if (alarmEnabled) {
          if (canWriteSettings())
            checkWritePermission(3, position);
          else
            requestWriteSettings(3, position);
        }
        break;
      }
      case 4: { // Share
        if (shareEnabled) {
          Intent intent = null;
          int error = 0;
          // The text is built by describeItem, with the app-name fallback. A missing playlist or
          // item shows an error toast instead of sharing.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String msg = describeItem(audioItem);
              if (msg.length() == 0)
                msg = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, msg);
            }
            else
              error = R.string.error_could_not_get_selected_item;
          }
          else
            error = R.string.error_no_playlist;
          if (intent != null)
            startActivity(intent);
          else
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case 6: { // Track info
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // The item is stored and dialog 3 shown, and onPrepareDialog then starts the fetch.
            audioItem.type.isLiveStream();
            gettingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      }
      case 11: { // Cache
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          // Only downloadable, non-live items are cached. With the cache service bound, it is
          // called directly. Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null)
              cacheService.downloadFile(audioItem.uri, false, true);
            else {
              Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
              startService(intent);
            }
            getEventName();
            getString(R.string.Audio340058_activity_title);
          }
        }
        break;
      }
      case 12: { // Cache in background
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          // Same as "Cache", but AUTOPLAY is false so the download runs in the background.
          if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null)
              cacheService.downloadFile(audioItem.uri, false, false);
            else {
              Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      }
      case 13: { // Cancel download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          // Cancelling needs the cache service to be bound, otherwise the entry does nothing.
          if ((audioItem != null) && (cacheService != null))
            cacheService.cancelDownload(audioItem.uri);
        }
        break;
      }
      case 14: { // Play
        playTrack(position);
        getEventName();
        getString(R.string.Audio340058_activity_title);
        break;
      }
      case 15: {
        playTrack(position);
        getEventName();
        getString(R.string.Audio340058_activity_title);
        break;
      }
      case 16: { // Pause
        boolean pause = false;
        if (audioService != null) {
          // Pause and stop act only when this row is the service's current track in the same
          // playlist, so other rows never pause unrelated playback.
          if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            pause = true;
          }
          if (pause) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case 17: { // Stop
        boolean stop = false;
        if (audioService != null) {
          if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            stop = true;
          }
          if (stop) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case 18: { // Reset
        boolean success = false;
        if ((audioService != null) && (playlist != null)) {
          // For the current track, the service seeks to 0 and the cached progress is cleared. For
          // any other row, only the cached progress is cleared, which needs the cache service.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            success = true;
            if (cacheService != null)
              cacheService.setItemProgress(playlist.getUri(position), 0);
          }
          else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(position), 0);
            success = true;
          }
          if (success) {
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: { // Remove from cache
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // Deletion goes through the bound cache service, or through a DELETE intent when it is
            // not bound.
            if (cacheService != null)
              cacheService.deleteCachedFile(audioItem.uri);
            else {
              Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is read again on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // BIND_AUTO_CREATE creates the playback service if needed. The serviceStarting flag keeps a
    // second start from binding again before the first connection arrives.
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start, and onStop always unbinds it.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, filter);
    }

    // The seek bar is refreshed at once, although it stays disabled until the service connects.
    updateSeekBar();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Expandable playlists are saved on stop unless the manager is already saving.
    if ((this.playlistExpandable) && (!Audio340058_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // The audio binding is released even if the connection never completed, matching the bind made
    // in onStart.
    if (this.serviceBound || this.serviceStarting) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    if (this.blinkHelper != null)
      this.blinkHelper.stop();
    if (this.currentTimeView != null)
      this.currentTimeView.setVisibility(View.VISIBLE);
    unbindService(this.cacheConnection);
    this.cacheServiceBound = false;
    this.cacheService = null;
    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cached views are dropped so that the next start finds them again.
    this.titleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the write-settings screen opened by requestWriteSettings. If writing is now
    // allowed, the pending request moves on to the storage check, otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingSaveType != -1))
          checkWritePermission(pendingRequestCode, pendingSaveType);
      }
      else
        pendingRequestCode = pendingSaveType = -1;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Order matters here. The controls are inflated and wired before the playlist is set up, and
    // applyTheme runs last so the tint reaches the inflated views.
    setActivityTitle(R.string.Audio340058_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // onCreate assumes the layout has a recycler view. Receivers, refreshList and playTrack all
    // use playlistView.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    linearLayoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(linearLayoutManager);
    if (themeId == -1)
      themeId = ThemeColors.getThemeId(this);
    boolean needTrackInfo = false;
    // Saved state restores the info dialog data, the status text and the refresh flags. A pending
    // info request (needTrackInfo) later forces a maximum age of 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      needTrackInfo = showingTrackInfo;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null)
        needTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    needsPlaylistReload = false;
    // When the manager is already loading, no second load starts. A fresh start only sets the
    // flags, and the spinner shows while expansion runs.
    if (Audio340058_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio340058_track_types, R.array.Audio340058_track_files);
        needRefresh = playlistExpandable;
      }
      if (Audio340058_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }
    else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio340058_track_types, R.array.Audio340058_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // A fresh start without info pending passes 24*60*60*1000 = 86,400,000 ms. A pending or
        // visible info dialog passes 0.
        long maxAgeMillis = (((!showingTrackInfo) && (!needTrackInfo)) ? (24*60*60*1000) : 0);
        loadPlaylist(maxAgeMillis);
      }
      else {
        // A playlist that cannot be expanded is built in memory straight from the resource arrays
        // with the stored modes, and is shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340058/playlist_817945_548182_340058";
        Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio340058_track_files,
                              R.array.Audio340058_track_titles,
                              R.array.Audio340058_track_descriptions,
                              R.array.Audio340058_track_types);
        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClassName = getClass().getName();
        playlist = trackExpander.build();
        refreshList();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) displayRotation = display.getRotation();

    applyTheme(-1);
  }

  /**
   * Stores the pending request and asks for confirmation. OK opens the system write-settings
   * screen for this package with request code 50, and cancel or back clears the pending fields.
   */
  private void requestWriteSettings(final int requestCode, final int position) {
    pendingRequestCode = requestCode;
    pendingSaveType = position;
    int message = R.string.write_settings_permission_request;
    showConfirmDialog(getString(message), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = pendingSaveType = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            // Launch settings to allow this permission
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestCode = pendingSaveType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = pendingSaveType = -1;
      }
    });
  }

  /**
   * Both buttons share one listener, which tells them apart by `which`.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
          menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled) {
          if (isCellularDevice())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
          menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * A missing TelephonyManager counts as a phone device.
   */
  private boolean isCellularDevice() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Records the menu group and position, then checks the storage permission. If it is missing, a
   * rationale dialog may come first, and the request uses the group as its code so
   * onRequestPermissionsResult can map it back. If it is granted, the sound is set at once and the
   * pending fields are cleared.
   */
  private void checkWritePermission(int requestCode, int requestType) {
    pendingRequestCode = requestCode;
    pendingSaveType = requestType;
    int checkedPermissions = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (checkedPermissions != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = pendingSaveType = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // Request the permission
                ActivityCompat.requestPermissions(Audio340058.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              default:
                pendingRequestCode = pendingSaveType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = pendingSaveType = -1;
          }
        });
      } else {
        // Request the permission
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      switch (requestCode) {
        case 1:
          setRingtone(pendingSaveType, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(pendingSaveType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(pendingSaveType, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = pendingSaveType = -1;
    }
  }

  /**
   * Before API 23 there is no runtime check for writing settings, so it is treated as allowed.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
  }

  /**
   * Requires mounted external storage, a playlist and a valid row. Live streams are refused, and
   * so is a ringtone on a device without a phone radio. Otherwise SetRingtoneService gets the
   * item, folder and type.
   */
  private void setRingtone(int position, int saveType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position))
          item = playlist.getItem(position);
        if (item != null) {
          if (item.type.isLiveStream())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(saveType)), Toast.LENGTH_LONG).show();
          else if (!isCellularDevice() && (saveType == RingtoneManager.TYPE_RINGTONE))
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          else {
            // Start the service
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", saveType);
            startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(saveType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Only the three RingtoneManager types reach this method from this class. Any other type throws
   * IllegalArgumentException.
   */
  private String getTypeName(int type) {
    int id = -1;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(id);
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName() {
    String name = "Audio";
    return name.toLowerCase() + "_event";
  }

  /**
   * Seeds the manager with an empty playlist carrying the id and modes. The EXPAND intent then
   * gives the resource arrays and asks for a save afterwards. The result comes back as
   * PLAYLIST_EXPANDED, and the spinner stays until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340058_PlaylistManager.class);

    // Now set (or override) the fully-expandable playlist on the static playlist loading manager class
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio340058/playlist_817945_548182_340058";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio340058_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340058_track_files);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340058_track_titles);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340058_track_descriptions);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340058_track_types);

    // Also set up for saving it for later loading if needed
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340058_playlist.json");
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  private void refreshList() {
    if (playlistView == null)
      return;
    // The first call creates the adapter, and later calls only swap its playlist. The list then
    // scrolls to the row stored by savePosition.
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(Audio340058.this, Audio340058.this, Audio340058.this, playlist, R.layout.audio_list_row_audio340058));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int firstIndex = preferences.getInt("listIndex", 0);
      if (linearLayoutManager != null)
        linearLayoutManager.scrollToPosition(firstIndex);
    }

    // A deferred reload starts track 0 when the service is stopped, or when it is paused on a
    // different playlist.
    if (needsPlaylistReload && (playlist != null) && (audioService != null)) {
      boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
        playTrack(0);
      needsPlaylistReload = false;
    }
  }

  /**
   * Applies the mode to the service, the playlist and the icon, then persists it under REPEAT_MODE
   * so getRepeatMode returns it after a restart. Menu callers pass a null message, and then no
   * toast appears.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    updateRepeatIcon(mode);
    SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Messages that are null or empty are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The stored name always wins when preferences exist, with OFF as the default, so the fallbacks
   * below apply only if preferences are null. An unknown stored name makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null)
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.repeatMode;
      else if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Works like getRepeatMode with the key PLAYLIST_MODE and the default SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null)
      mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible, together with the
   * playlist's playback state and current index. Example: rows 3 to 9 fully visible gives
   * listIndex 3.
   */
  private void savePosition() {
    if (linearLayoutManager != null) {
      int position = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is bound and holds this playlist. It does not check whether audio
   * is actually playing.
   */
  private boolean isPlayingCurrent() {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * SEQUENTIAL is tinted with the secondary color and SHUFFLE with the primary color. Any other
   * value gets the secondary tint through the default branch.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color = primaryColor;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The local playlist is shuffled first. The service's playlist is shuffled only if its order now
   * differs or there is no local playlist, so a shared instance is not shuffled twice. The mode is
   * then persisted under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    Playlist pl = audioService != null ? audioService.getPlaylist() : null;
    if (pl != null) {
      pl.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (((playlist != null) && !pl.hasSameOrder(playlist)) || (playlist == null))
          pl.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Hands the current playlist to the manager through its static setter, then sends SAVE with the
   * file name. The PLAYLIST_SAVED reply is received but not acted on.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340058.PlaylistManager.action.SAVE", null, this, Audio340058_PlaylistManager.class);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340058_playlist.json");
    Audio340058_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * OFF shows the plain icon in the secondary tint, ONE_TRACK the repeat-one icon in primary, and
   * ALL_TRACKS the plain icon in primary. For ALL_TRACKS, the primary SRC_IN filter set after the
   * switch replaces the colorPrimary filter.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null) {
      int color;
      switch (mode) {
        case OFF:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
        {
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        }
        case ALL_TRACKS:
        {
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        }
        default:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * With -1, the primary tint comes from the toolbar theme's text color when that attribute is
   * set, otherwise the previous primary is kept. The secondary tint is derived from that theme
   * when possible, otherwise it equals the primary.
   */
  private void applyTheme(int color) {
    if (color == -1) {
      int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resourceId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
        primaryColor = color;
      }
    }
    else
      primaryColor = color;
    secondaryColor = primaryColor;
    int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (resourceId != 0)
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resourceId), primaryColor);
    ImageView image = null;
    image = (ImageView) findViewById(R.id.play);
    if (image != null)
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    image = (ImageView) findViewById(R.id.pause);
    if (image != null)
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(primaryColor);
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(primaryColor);
    image = (ImageView) findViewById(R.id.prev);
    if (image != null)
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    image = (ImageView) findViewById(R.id.next);
    if (image != null)
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null)
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null)
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(primaryColor);
  }

  @Override
  protected String getActivityTitle() {
    return getString(R.string.Audio340058_activity_title);
  }

  @Override
  protected void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Moves the local cursor, then starts the service on the adapter's item at that position.
   * Nothing plays without both an item and a bound service.
   */
  private void playTrack(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    AudioItem item = (adapter != null) ? ((AudioItem)adapter.getItem(position)) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
        startService(intent);
        // titleView is nulled so the next updateSeekBar sets the title from the service's
        // now-playing text.
        titleView = null;
        if (!serviceBound) {
          serviceStarting = true;
          bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
          updateSeekBar();
      }
    }
  }

  /**
   * Views are looked up lazily and cached, and a missing view makes the call a no-op.
   */
  private void setCurrentTime(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  private void setTrackTitle(String title) {
    // statusText is recorded even when no title view exists, so the text can still be saved and
    // restored.
    statusText = title;
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(title);
  }

  /**
   * When the menu item exists, the spinner is shown at once and refreshing is left false.
   * Otherwise refreshing is set true so onCreateOptionsMenu starts the spinner later.
   */
  private void showRefreshAction() {
    boolean result = true;
    if (refreshMenuItem != null) {
      result = false;
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }
    refreshing = result;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    refreshing = false;
  }

  private void updatePlayButtons(boolean playing) {
    // Pause shows only while playing this playlist, and play shows otherwise, so exactly one of
    // the two is visible.
    boolean show = playing && isPlayingCurrent();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(show ? View.GONE : View.VISIBLE);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  /**
   * The seek bar is looked up again on each call and enabled only for the service's current
   * playlist. For a loaded track, the max is the duration and the position, times and title are
   * set. While it plays, progressUpdater is scheduled. User drags seek only when this playlist is
   * current, but always update the time label.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && isPlayingCurrent()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          int seekPos = audioService.getPosition();
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTime(TimeFormatter.format(seekPos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int durationMs = audioService.getDuration();
          setTotalTime(durationMs != -1 ? TimeFormatter.format(durationMs) : "0:00");
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
          seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && (audioService != null)) {
              if (isPlayingCurrent())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

        });
        updatePlayButtons(audioService.isPlaying());
      }
      else
        seekBar.setEnabled(false);
    }
  }


}
