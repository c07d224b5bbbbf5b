/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * an AudioCacheService bound alongside for download and cache state. The playlist is either built
 * at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio339994_PlaylistManager, which hands the result back through a static holder and a broadcast
 * caught by PlaylistManagerReceiver. Playback state comes back through AudioServiceReceiver
 * broadcasts and a once-a-second progressUpdater that moves the seek bar. Service bindings and
 * receivers are set up in onStart and undone in onStop, and shuffle and repeat modes persist in
 * shared preferences and are pushed into both the local and the service playlist. Row context
 * menus lead to a track-info lookup run by background tasks and managed dialogs, to setting a
 * track as a system sound behind write-settings and storage permission steps, to sharing, and to
 * cache actions.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for the PlaylistAdapter, so every user action lands in a method of this
 * class before it reaches a service.
 */
@SuppressWarnings("unused")
public class Audio339994 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  /**
   * Set as the id of each playlist built here, both the one built from resources in onCreate and
   * the seed playlist given to the manager in startPlaylistExpand.
   */
  private static final String PLAYLIST_ID = "Audio339994/playlist_817945_548182_339994";
  /**
   * Name of the playlist file passed to the manager in the LOAD, SAVE and EXPAND intents.
   */
  private static final String PLAYLIST_FILENAME = "Audio339994_playlist.json";
  /**
   * Queued on the cache service as soon as the cache connection is made.
   */
  private static final String CACHE_FILENAME = "Audio339994_cache.dat";
  private static final int TOOLBAR_THEME = R.attr.toolbar_theme;
  /**
   * Shared-preferences file for the shuffle and repeat modes; the list position and playback state
   * go to getPreferences, the activity's own preferences file, instead.
   */
  private static final String PREFS_FILENAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity";
  /**
   * Keys written by savePlaybackState into getPreferences; LIST_INDEX_PREF is read back by
   * refreshList to restore the scroll position.
   */
  private static final String LIST_INDEX_PREF = "listIndex";
  private static final String PLAYER_STATE_PREF = "playerState";
  private static final String CURRENT_TRACK_PREF = "currentTrack";
  /**
   * Both mode keys store the enum's name(), which loadShuffleMode and loadRepeatMode turn back
   * into an enum with valueOf.
   */
  private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
  /**
   * Keys for the Bundle written in onSaveInstanceState and read in onCreate, so track-info,
   * refresh and status state survive a configuration change.
   */
  private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
  private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
  private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
  private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
  private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
  private static final String STATUS_TEXT_KEY = "StatusText";
  private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
  private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, well inside int range; passed to the manager as the
   * maximum age of a saved playlist.
   */
  private static final int LOAD_INTERVAL = 1000 * 60 * 60 * 24; // one day
  /**
   * These request codes are stored in pendingType and also passed as the runtime-permission
   * request code, so onRequestPermissionsResult can tell which sound type was being set.
   */
  private static final int SET_RINGTONE_REQUEST_READ_STORAGE = 1;
  private static final int SET_NOTIFICATION_SOUND_REQUEST_READ_STORAGE = 2;
  private static final int SET_ALARM_SOUND_REQUEST_READ_STORAGE = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int WRITE_SETTINGS_REQUEST = 50;
  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  private static final int TRACK_INFO_DIALOG = 2;
  private static final int GETTING_TRACK_INFO_DIALOG = 3;
  // Context menu groups
  private static final int RINGTONE_MENU = 1;
  /**
   * A context-menu item's group id selects the action and its item id carries the playlist row
   * index, which onContextItemSelected reads back.
   */
  private static final int NOTIFICATION_SOUND_MENU = 2;
  private static final int ALARM_SOUND_MENU = 3;
  private static final int SHARE_MENU = 4;
  private static final int TRACK_INFO_MENU = 6;
  private static final int DOWNLOAD_AND_PLAY_MENU = 11;
  private static final int DOWNLOAD_NO_PLAY_MENU = 12;
  private static final int CANCEL_DOWNLOAD_MENU = 13;
  private static final int PLAY_MENU = 14;
  private static final int RESUME_MENU = 15;
  private static final int PAUSE_MENU = 16;
  private static final int STOP_MENU = 17;
  private static final int REPLAY_MENU = 18;
  private static final int DELETE_MENU = 19;

  private static boolean flagEnabled = true;
  /**
   * Static, so one policy object serves every instance of this activity; shouldShowAds asks it.
   */
  private static AdPolicy adPolicy = new AdPolicy();

  /**
   * -1 means not yet resolved; onCreate fills it from ThemeColors, and the share paths use it to
   * look up the app name.
   */
  int themeIndex = -1;
  protected RecyclerView recyclerView;
  private Playlist playlist;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Last text passed to setTrackTitle; saved in the Bundle and compared against the no_track
   * string when playback stops.
   */
  private String statusText;
  /**
   * When true, the next onServiceConnected or refreshList starts track 0; onCreate resets it to
   * false.
   */
  private boolean pendingPlayback;
  /**
   * Sound request code and row index kept while permission dialogs are open; -1 in either means
   * nothing is pending.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  /**
   * Set when the activity is about to be recreated for a configuration change and reset again in
   * onPause.
   */
  private boolean configRetained;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int controlsBackgroundColor;
  /**
   * Default tint values; applyThemeColors, which onCreate calls, replaces them from the toolbar
   * theme.
   */
  private int themeColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * The two flags together keep onStart from binding twice and let onStop unbind even when the
   * connection has not arrived yet.
   */
  private boolean serviceBound = false; // we successfully bound to the service
  private boolean bindRequested = false; // we requested a bind but it may not have been established
  /**
   * Set in onServiceConnected and cleared in onDestroy; onServiceDisconnected leaves it set, so
   * callers null-check it rather than serviceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Gates for the context-menu entries and their handlers; each entry is added and acted on only
   * while its flag is true.
   */
  private boolean canSetRingtone = true;
  private boolean canSetNotificationSound = true;
  private boolean canSetAlarmSound = true;
  private boolean canShare = true;
  private boolean showShareAction = true;
  /**
   * The refresh action found in onCreateOptionsMenu, or null when the refresh item was removed;
   * showRefreshing and hideRefreshing swap a spinner into it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Flipped on each blinker run, so the current-time label alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Records a spinner request made before the options menu exists; onCreateOptionsMenu shows the
   * spinner once refreshMenuItem is set.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; true for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Track-info dialog state; the text fields are filled by showTrackInfo and read by
   * onPrepareDialog, and all of them are kept in the Bundle across recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  /**
   * True when the playlist comes from the manager's load or expand path instead of being built
   * directly from resources.
   */
  private boolean playlistExpandable;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The running cache sync task, cancelled in onStop and replaced whenever a new playlist arrives.
   */
  private CacheSyncTask metadataTask;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  /**
   * Cleared when the cache service disconnects.
   */
  private PlaylistLoader pendingWork;
  /**
   * Created with the activity, so posted runnables run on the UI thread; background track-info
   * callbacks use it to reach the dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Each run flips the current-time label between visible and invisible, which makes the time
   * blink while playback is paused.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Reads the service position and moves the seek bar; a position of -1 shows "0:00", and the bar
   * clamps the -1 to its minimum of 0. It re-posts itself after 1000 ms only while the service is
   * playing, so a pause or stop ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Callbacks for the AudioService binding started in onStart or playTrack.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      // The binder is cast to ServiceBinder, so this assumes the service returns that binder type.
      audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();
      serviceBound = true;

      // Runs before the playlist reconciliation below so the seek bar and buttons reflect the
      // service's current track straight away.
      updatePlayerUi();

      // A paused track of this playlist starts the time label blinking right after the connection.
      if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Reconciles the two playlists: if the service already holds an equal one the activity
      // adopts the service's object and points the adapter at it; if the service holds none or an
      // empty one, it is given the activity's playlist.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            // The service already holds this playlist, so use its copy.
            playlist = servicePlaylist;
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        else {
          // The service has no playlist yet; give it the player's playlist.
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
        }

        // Playback requested before the service was connected starts here with row 0.
        if (pendingPlayback) {
          playTrack(0);
          pendingPlayback = false;
        }
      }

      // Icons reflect the persisted modes, which loadShuffleMode and loadRepeatMode read.
      updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared, so audioService keeps pointing at the old object until
      // onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Callbacks for the AudioCacheService binding made on every onStart.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
      cacheServiceBound = true;
      // The cache file is queued for loading first, then a sync pass starts if none is running; a
      // PLAYLIST_LOADED broadcast also starts one, which covers the list arriving after this
      // connection.
      cacheService.queueLoad(CACHE_FILENAME);
      if (metadataTask == null) {
        metadataTask = new CacheSyncTask();
        metadataTask.owner = Audio339994.this;
        metadataTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // Dropped with the connection.
      pendingWork = null;
    }
  };
  private View trackInfoView;
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * Volatile because it is written and read on different threads; isNewUrl compares a live-stream
   * URL against it.
   */
  volatile String lastFailedUrl;

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Ads are allowed or not by the shared policy for the "none" key.
   */
  @Override
  protected final boolean shouldShowAds() {
    return adPolicy.isAllowed(this, "none");
  }

  /**
   * The layout must contain the views onCreate looks up: the music_controls stub, recycler and
   * contentAdLayout.
   */
  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio339994_activity_title);
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Reloads the banner into contentAdLayout after the base refresh.
   */
  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Return from the system write-settings screen: if writing is now allowed, the pending sound
   * request goes on to the storage-permission step; otherwise the pending pair is cleared. Other
   * request codes only reach the base class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == WRITE_SETTINGS_REQUEST) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingIndex != -1) setAsSoundWithPermission(pendingType, pendingIndex);
      }
      else {
        pendingType = -1;
        pendingIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Inflates the controls, wires buttons, prepares the list, restores saved state, then picks
    // how the playlist is obtained.
    super.onCreate(savedInstanceState);

    setActivityTitle(R.string.Audio339994_activity_title);

    // The stub is present only before its first inflation; once inflated it is replaced in the
    // hierarchy.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // An inflated id of NO_ID leaves the inflated controls with the id their own layout gives them.
      stub.setInflatedId(View.NO_ID);
      View layoutView = stub.inflate();
      // If inflation gives nothing the stub is hidden so the layout has no empty gap.
      if (layoutView == null) stub.setVisibility(View.GONE);
    }

    // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
    // on each state change.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton button;
    button = (ImageButton)findViewById(R.id.prev);
    if (button != null) { button.setOnClickListener(this); }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) { button.setOnClickListener(this); }
    ImageButton indicator;
    indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) { indicator.setOnClickListener(this); }
    indicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (indicator != null) { indicator.setOnClickListener(this); }

    // The layout is expected to contain the recycler; a missing view throws on the next line.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1) themeIndex = ThemeColors.getThemeId(this);

    // restore activity state
    boolean gettingTrackInfo = false;
    // Restores the fields written in onSaveInstanceState; pendingItem being non-null means a
    // track-info lookup was in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
      lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
      pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
      gettingTrackInfo = (pendingItem != null);
      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
      // A restored status is shown right away so the title does not stay empty until the service
      // reports.
      if (statusText != null) { setTrackTitle(statusText); }

      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
      playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
    }

    pendingPlayback = false;
    // When the track-info dialog is showing or a lookup is pending, the saved playlist is loaded
    // with max age 0 instead of one day. Example: showingTrackInfo true gives loadPlaylist(0);
    // both false gives loadPlaylist(86,400,000).
    boolean archiveForTrackInfo = (showingTrackInfo || gettingTrackInfo);
    // If the manager is idle, an expandable playlist is requested asynchronously and the rest is
    // built synchronously from resources; if it is busy, the result will arrive by broadcast.
    if (!Audio339994_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio339994_track_types, R.array.Audio339994_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !archiveForTrackInfo ? LOAD_INTERVAL : 0);
      }
      else {
        // Builds the playlist directly from the four resource arrays, applies the persisted modes
        // and shows it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander = expander.fromResources(this, R.array.Audio339994_track_files, R.array.Audio339994_track_titles, R.array.Audio339994_track_descriptions, R.array.Audio339994_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    else {
      // On a fresh start while the manager is already busy, the expandable flags are computed here
      // because there is no Bundle to restore them from.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio339994_track_types, R.array.Audio339994_track_files);
      }
      // A spinner request made before the menu exists is remembered by showRefreshing.
      if (Audio339994_PlaylistManager.isExpanding(this)) showRefreshing();
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColors resolve the colors from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected void onDestroy() {
    // Cancels a running track-info task and drops the service reference; the bindings and
    // receivers are released earlier, in onStop.
    super.onDestroy();

    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }

    pendingItem = null;

    audioService = null;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Flags that the activity is being recreated for a configuration change; onPause clears it
    // again.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Transport buttons go to the service as intents; prev and next drive the service only when it
   * plays this playlist, otherwise they move the local cursor and redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the activity's playlist to the service and sends its current index, 0 when
          // there is no playlist, as the track index.
          audioService.setPlaylist(playlist);
          audioService.trackIndex = 0;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
          startService(intent);
          eventName();
          getString(R.string.Audio339994_activity_title);
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // Steps back in the service when it plays this playlist; otherwise only the local current
        // index moves and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        // Skips ahead in the service when it plays this playlist; otherwise the local cursor
        // advances with reason MANUAL and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles from the persisted mode: SEQUENTIAL becomes SHUFFLE, anything else becomes
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each.
        Playlist.RepeatMode mode = loadRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the scroll position and playback state on every pause, so refreshList can scroll back
    // later.
    savePlaybackState();

    configRetained = false;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Writes the expandable playlist to file unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio339994_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    // Unbinds only if a bind was made or requested, then clears both flags so onStart binds again.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    stopBlinking();
    // The cache service is bound on every onStart, so it is unbound on every onStop.
    unbindService(cacheConnection);
    cacheServiceBound = false;
    cacheService = null;

    // Each receiver is unregistered and nulled, so the null checks in onStart register fresh ones.
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clearing the cached views makes the setters and updatePlayerUi look them up again; a null
    // trackTitleView also lets updatePlayerUi reset the title from the service.
    trackTitleView = null;
    seekBar = null;

    hideRefreshing();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable playlists, re-checks the manager's state: EXPANDED starts a new expansion and
    // SAVED reloads the file with a one-day max age.
    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus status = Audio339994_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(LOAD_INTERVAL);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Player type is re-read on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service if we haven't already
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // The START action with player type 0 is bound with BIND_AUTO_CREATE, so the service is
      // created if it is not running.
      Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound too, so that the row cache actions reach it directly.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Listens for the service's state, text, position, track and error broadcasts;
    // AudioServiceReceiver ignores them unless the service plays this playlist.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
    }

    // Listens for the ringtone service's result and error broadcasts.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
    }

    // Listens for the manager's load, not-loaded, save, expand and error broadcasts.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
    }

    // Refreshes the seek bar before the service connection arrives, using whatever service
    // reference is still held.
    updatePlayerUi();
  }


  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle icicle) {
    super.onSaveInstanceState(icicle);

    // Stored only when a lookup is pending, so onCreate sees null and knows no lookup was running.
    if (pendingItem != null) icicle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
    icicle.putString(LAST_BAD7_HTML_KEY, lastFailedUrl);

    icicle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    // The scroll offset is read live from the open dialog so it can be restored after recreation.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        icicle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
      }
    }
    icicle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
    icicle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
    icicle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
    icicle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
    icicle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
    icicle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

    icicle.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
    icicle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    icicle.putBoolean(EXPANDABLE_KEY, playlistExpandable);
    icicle.putString(STATUS_TEXT_KEY, statusText);
  }

  /**
   * Builds the managed dialogs once per id; their contents are filled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_DIALOG: {
        // The inflated view is kept in trackInfoView, which onPrepareDialog and showInfoField
        // fill.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
        .setCancelable(true)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            // Both closing the dialog with OK and cancelling it clear the flag so it is not
            // restored after recreation.
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface di) {
            showingTrackInfo = false;
          }
        })
        .create();
      }
      // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
      // showDialog builds a fresh one.
      case GETTING_TRACK_INFO_DIALOG: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        });
        return dialog;
      }
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs before every display of a managed dialog: fills the track-info view or starts the
    // lookup that feeds it.
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or missing title falls back to the track_has_no_title string.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        // Each field is shown only when it has text; the description's returned view tells whether
        // to restore scrolling.
        showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        TextView descriptionText = showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        if (descriptionText != null) {
          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Posted so the scroll happens after layout; before layout the ScrollView has no
            // content height to scroll within.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    }
    else if (id == GETTING_TRACK_INFO_DIALOG) {
      // Picks the lookup for the pending item: a StreamInfoTask for live streams, an AssetInfoTask
      // on an opened asset descriptor for assets, and a FileInfoTask on the URI for everything
      // else.
      final AudioItem item = this.pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // Live streams are fetched only when the URL differs from lastFailedUrl. Otherwise the dialog
          // opens with an empty result.
          if (isNewUrl(item.uri)) {
            this.pendingItem = item;
            StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio339994DownloadListener(this, item));
            pendingTask = shoutcastTask;
            shoutcastTask.execute(item.uri);
            return;
          }
          // Known URL: the info dialog opens with DownloadResult.empty(), which showTrackInfo
          // turns into title-only info.
          showTrackInfoDialog(item, DownloadResult.empty());
          return;
        }
        this.pendingItem = item;
        TrackInfoListener listener = new Audio339994TrackInfoListener(this, item);
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          pendingTask = assetTask;
          try {
            String url = item.uri;
            String folder = (playlist != null ? playlist.folder : null);
            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or "" folder
            // gives "a.mp3".
            String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
            // openFd throws an IOException when the asset can't be opened as a descriptor, which
            // leads to the catch below.
            assetTask.execute(getAssets().openFd(path));
          }
          catch (IOException e) {
            e.printStackTrace();
            // The task and item are cleared before the fallback runs, so nothing refers to the
            // task that never started.
            pendingTask = null;
            this.pendingItem = null;
            // The fallback is posted, so the dialog is removed after this prepare call has
            // returned.
            if (handler != null) handler.post(new Audio339994ShowTrackInfoRunnable(this, item));
          }
          return;
        }
        FileInfoTask fileTask = new FileInfoTask(listener);
        pendingTask = fileTask;
        fileTask.execute(item.uri);
        return;
      }
      // With no item to look up, the progress dialog is removed again and the failure told.
      if (handler != null) handler.post(new Audio339994TrackInfoErrorRunnable(this));
    }
  }

  // Shows or hides one heading/line/text group of the track info dialog.
  // Returns the text view when it is shown.
  private TextView showInfoField(int headingId, int lineId, int textId, String value) {
    View heading = trackInfoView.findViewById(headingId);
    View line = trackInfoView.findViewById(lineId);
    TextView text = (TextView)trackInfoView.findViewById(textId);
    // A field is shown only for non-null, non-empty text; the heading and divider line follow the
    // same rule.
    boolean show = (value != null && value.length() > 0);
    if (heading != null) heading.setVisibility(show ? View.VISIBLE : View.GONE);
    if (line != null) line.setVisibility(show ? View.VISIBLE : View.GONE);
    if (text != null) {
      if (show) text.setText(value);
      text.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    // Returns null when hidden, which tells onPrepareDialog not to restore the description's
    // scroll position.
    return (show ? text : null);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the action bar with its icon when sharing is on, and removed
    // otherwise.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists; a spinner requested before the menu
    // existed is shown now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) showRefreshing();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Delegates to the base class's createOptionsMenu with the same inflater and returns its
    // result.
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the shuffle radio item that matches the persisted mode each time the menu opens.
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null) {
      SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
      if (shuffleModeMenu != null) {
        int checkableModeId = loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem checkableModeItem = shuffleModeMenu.findItem(checkableModeId);
        if (checkableModeItem != null) checkableModeItem.setChecked(true);
      }
    }

    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null) {
      SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // OFF and unknown modes check the off item.
        int checkableModeId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK: checkableModeId = R.id.repeat_mode_single; break;
          case ALL_TRACKS: checkableModeId = R.id.repeat_mode_all; break;
          case OFF:
          default: break;
        }
        MenuItem checkableModeItem = repeatModeMenu.findItem(checkableModeId);
        if (checkableModeItem != null) checkableModeItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    // Returns true for the items it handles; unhandled items go to the base class and its result
    // is returned. The shuffle cases leave handled false, so they also go to the base class.
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // This item only shows a toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      case R.id.refresh: {
        // Saves the scroll position and playback state, then starts a fresh expansion with the
        // refresh spinner.
        savePlaybackState();
        startPlaylistExpand();
        eventName();
        getString(R.string.Audio339994_activity_title);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.repeat_mode_off: {
        // Each repeat item needs a playlist; without one it falls through to the base class.
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.share: {
        // Share text comes first from the service's now-playing text, plus the item URI for a
        // remote item; without a service track it describes the local current item; if both give
        // nothing the app name is used.
        AudioService service = audioService;
        String title = "";
        if (service != null && service.hasTrack()) {
          String trackTitle = service.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = service.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            // Example: now-playing "X" and a remote item give the listening_to text for "X", a
            // space, then the URI.
            if (title.length() > 0) title += " ";
            title += currentItem.uri;
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) title = describeTrack(playlist.getCurrentItem());
        }
        if (title.length() == 0) {
          String streamName = ThemeColors.getAppName(this, themeIndex);
          title = getString(R.string.listening_to, streamName);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(intent);
        handled = true;
        break;
      }
    }

    if (!handled) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
    }

    return handled;
  }

  /**
   * Builds the share text. For example, title "T", album "A" and year "Y" give "T (A, Y)". A
   * remote item adds " " plus its URL. Without a title only the URL is used. A non-empty result
   * is wrapped in the listening_to string; an empty one is returned as "", so the caller falls
   * back to the app name.
   */
  private String describeTrack(AudioItem item) {
    String track = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean showAlbum = (album != null && album.length() > 0);
        boolean showArtist = (artist != null && artist.length() > 0);
        boolean showYear = (year != null && year.length() > 0);
        track = item.title;
        String extra = "";
        // Extras are joined in the order album, artist, year with ", "; the first one present
        // opens the parentheses.
        if (showAlbum || showArtist || showYear) {
          extra = track + " (";
          if (showAlbum) {
            extra += album;
            if (showArtist) extra += ", " + artist;
            if (showYear) extra += ", " + year;
          }
          else if (showArtist) {
            extra += artist;
            if (showYear) extra += ", " + year;
          }
          else if (showYear) {
            extra += year;
          }
          extra += ")";
          track = extra;
        }
        if (item.isRemote()) {
          if (track.length() > 0) track += " ";
          track += item.uri;
        }
      }
      else if (item.uri != null && item.uri.length() > 0) {
        track = item.uri;
      }
    }
    return track.length() > 0 ? getString(R.string.listening_to, track) : "";
  }

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    // valueOf throws IllegalArgumentException for a stored name that is not an enum constant and
    // never returns null, so the fallbacks below run only when no preferences object comes back.
    if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
    if (repeatMode == null) {
      // Fallback order: the local playlist, then the service, then OFF.
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    // Same scheme as loadRepeatMode, with SEQUENTIAL as the default.
    if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void updateModeIcons() {
    // Both icons follow the persisted modes, not the playlists' own fields.
    updateShuffleIcon(loadShuffleMode());
    updateRepeatIcon(loadRepeatMode());
  }

  private void savePlaylist() {
    // Only the filename travels in the intent; the playlist itself is handed over through the
    // manager's static setCurrentPlaylist before the service starts.
    final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.action.SAVE", null, this, Audio339994_PlaylistManager.class);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio339994_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, which is saved as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX_PREF, index);
          if (playlist != null) {
            editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True only when a service is held and its playlist is the same as this one; most UI updates
    // check this first.
    boolean isThis = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    return isThis;
  }

  private boolean canWriteSettings() {
    // From API 23 writing system settings needs a special grant; older versions allow it without
    // one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  private boolean hasPhoneRadio() {
    final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, as on a
    // Wi-Fi-only tablet, gives false.
    final boolean hasPhoneRadio = ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    return hasPhoneRadio;
  }

  private void updatePlayerUi() {
    // Looks the seek bar up again each time, because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only when the service plays this playlist; otherwise it stays disabled.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is taken from the service only when the title view has not been looked up
          // since the last onStop or playTrack.
          if (trackTitleView == null) { setTrackTitle(audioService.getNowPlayingText()); }
          int position = audioService.getPosition();
          // A position or duration of -1 shows "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else {
            setTotalTimeText("0:00");
          }

          // Starts the once-a-second progressUpdater loop while the track plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // A new listener replaces the old one on each call; only user drags seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                // The seek goes to the service only for this playlist, but the time label follows
                // the drag either way.
                if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
        });

        // Play and pause buttons match the service state.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void resetProgress() {
    // The seek bar is looked up again if onStop cleared it.
    if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void startBlinking() {
    if (blinker != null) blinker.start();
  }

  private void stopBlinking() {
    // Needs the label to restore it; blinking may have left it invisible.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setCurrentTimeText(String text) {
    // Views are looked up on first use and cached.
    if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) { totalTimeView = (TextView) findViewById(R.id.time_total); }
    if (totalTimeView != null) totalTimeView.setText(text);
  }

  private void setTrackTitle(String title) {
    // The text is recorded even when the view is missing, so onSaveInstanceState can keep it.
    statusText = title;
    if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
    if (trackTitleView != null ) trackTitleView.setText(title);
  }

  private static String eventName() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) return;
    playTrack(position);
    eventName();
    getString(R.string.Audio339994_activity_title);
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
    if (playlist != null && playlist.isValidIndex(itemId)) {
      AudioItem item = playlist.getItem(itemId);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only for rows whose item exists.
        menu.add(TRACK_INFO_MENU, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs a phone radio as well as the flag.
      if (canSetRingtone && hasPhoneRadio()) {
        menu.add(RINGTONE_MENU, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotificationSound) {
        menu.add(NOTIFICATION_SOUND_MENU, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarmSound) {
        menu.add(ALARM_SOUND_MENU, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (canShare) {
        menu.add(SHARE_MENU, itemId, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // An item id of -1 is not a playlist row, so the base class handles it.
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }

    // Dispatch is on the group id; unknown groups go to the base class and handled groups return
    // true.
    int menuGroupId = menuItem.getGroupId();
    switch (menuGroupId) {
      case TRACK_INFO_MENU: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            item.type.isLiveStream();
            // showDialog triggers onPrepareDialog, which starts the lookup for this item.
            pendingItem = item;
            showDialog(GETTING_TRACK_INFO_DIALOG);
          }
        }
        break;
      }
      case RINGTONE_MENU: {
        // If writing settings is allowed, the request goes straight to the storage-permission
        // step; otherwise the write-settings grant is asked first and onActivityResult continues
        // it.
        if (canSetRingtone) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(SET_RINGTONE_REQUEST_READ_STORAGE, itemId);
          }
          else {
            requestWriteSettingsPermission(SET_RINGTONE_REQUEST_READ_STORAGE, itemId);
          }
        }
        break;
      }
      case NOTIFICATION_SOUND_MENU: {
        if (canSetNotificationSound) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(SET_NOTIFICATION_SOUND_REQUEST_READ_STORAGE, itemId);
          }
          else {
            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_READ_STORAGE, itemId);
          }
        }
        break;
      }
      case ALARM_SOUND_MENU: {
        if (canSetAlarmSound) {
          if (canWriteSettings()) {
            setAsSoundWithPermission(SET_ALARM_SOUND_REQUEST_READ_STORAGE, itemId);
          }
          else {
            requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_READ_STORAGE, itemId);
          }
        }
        break;
      }
      // Shares the row's description, falling back to the app name when it is empty.
      case SHARE_MENU: {
        if (canShare) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              String text = describeTrack(item);
              if (text.length() == 0) {
                  String streamName = ThemeColors.getAppName(this, themeIndex);
                  text = getString(R.string.listening_to, streamName);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      }
      // Not for live streams or non-downloadable items; uses the bound cache service directly, or
      // starts it with a DOWNLOAD intent asking for autoplay.
      case DOWNLOAD_AND_PLAY_MENU: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(item.uri, false, true);
            }
            else {
              final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
              startService(intent);
            }
            eventName();
            getString(R.string.Audio339994_activity_title);
          }
        }
        break;
      }
      // Same route as download-and-play, with autoplay false.
      case DOWNLOAD_NO_PLAY_MENU: {
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(item.uri, false, false);
            }
            else {
              final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      }
      // Needs a bound cache service; there is no intent fallback.
      case CANCEL_DOWNLOAD_MENU: {
        if (playlist != null && cacheService != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
          }
        }
        break;
      }
      case PLAY_MENU:
      case RESUME_MENU: {
        playTrack(itemId);
        eventName();
        getString(R.string.Audio339994_activity_title);
        break;
      }
      case PAUSE_MENU: {
        // Pauses only when the row is the current track of the playlist the service plays.
        boolean isCurrentItem = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
        if (isCurrentItem) {
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case STOP_MENU: {
        // Stops only when the row is the current track of the playlist the service plays.
        boolean isCurrentItem = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
        if (isCurrentItem) {
          audioService.trackIndex = 0;
          audioService.setAutoPlay(false);
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case REPLAY_MENU: {
        if (audioService != null && playlist != null) {
          boolean handled = false;
          // The current track is rewound and its stored progress reset; another row only has its
          // stored progress reset, which needs the cache service. The list is redrawn when either
          // happened.
          boolean isCurrentItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
          if (isCurrentItem) {
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
            handled = true;
          }
          else if (cacheService != null) {
            cacheService.setItemProgress(playlist.getUri(itemId), 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case DELETE_MENU: {
        // Deletes the cached file directly, or through a DELETE intent when the cache service is
        // not bound.
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(item.uri);
            }
            else {
              final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(menuItem);
      }
    }

    return true;
  }

  private void playTrack(int index) {
    // The local current index moves even when nothing can be played.
    if (playlist != null) playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // The item comes from the adapter; with no adapter item or no service nothing is started.
    AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.trackIndex = 0;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes updatePlayerUi take the title from the service again.
      trackTitleView = null;
      if (serviceBound == false) {
        bindRequested = true;
        // Without a connection the same play intent is used to bind, and onServiceConnected
        // refreshes the UI.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlayerUi();
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // The local playlist takes the mode and is reshuffled when the mode is SHUFFLE.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    // This local shadows the field; this.playlist still refers to the activity's playlist.
    Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service playlist is reshuffled only when there is no local playlist or hasSameOrder
        // reports the orders differ.
        if ((this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
          playlist.shuffle();
        }
      }
    }

    updateShuffleIcon(shuffleMode);

    // The mode is persisted so loadShuffleMode returns it after restart.
    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
        editor.commit();
      }
    }

    // Menu changes pass null and get no toast.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color = indicatorColor;
      // SHUFFLE tints with themeColor and keeps the drawable; SEQUENTIAL sets the shuffle drawable
      // and tints with indicatorColor.
      switch (shuffleMode) {
        case SHUFFLE:
          color = themeColor;
          break;
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = indicatorColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service and the local playlist both take the mode, then it is persisted.
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_PREF, repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color = indicatorColor;
      // Each listed mode ends at the setColorFilter after the switch, so the final tint is
      // themeColor for ONE_TRACK and ALL_TRACKS and indicatorColor for OFF.
      switch (repeatMode) {
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = themeColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = themeColor;
          break;
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = indicatorColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // A single Toast is reused, so quick toggles replace its text instead of queuing new toasts.
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private void loadPlaylist(long maxAgeMilliseconds) {
    // The manager gets the file name and maximum age; 0 is passed when track-info state is being
    // restored.
    final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.action.LOAD", null, this, Audio339994_PlaylistManager.class);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  private void startPlaylistExpand() {
    final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339994_PlaylistManager.class);
    // Seeds the manager with a playlist built without resource data but carrying the id, persisted
    // modes and owner class; the resource array ids go in the intent for the manager to expand.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = PLAYLIST_ID;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio339994_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339994_track_files);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339994_track_titles);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339994_track_descriptions);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339994_track_types);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager is asked to save the playlist once expansion finishes.
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshing();
  }

  private void showRefreshing() {
    // With a menu item the spinner shows now; without one the request is remembered for
    // onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshing() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    // Clears any remembered request so a later onCreateOptionsMenu shows no spinner.
    startProgressWhenReady = false;
  }

  private void refreshList() {
    if (recyclerView == null) return;

    boolean isThisPlaylist = false;

    // The adapter is created once and afterwards only given the new playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio339994));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls back to the first fully visible row saved by savePlaybackState, 0 when none was
      // saved.
      int index = prefs.getInt(LIST_INDEX_PREF, 0);
      if (layoutManager != null) { layoutManager.scrollToPosition(index); }
    }

    if (pendingPlayback) {
      if (playlist != null && audioService != null) {
        isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Pending playback starts track 0 only when the service is stopped, or paused on another
        // playlist.
        if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
          playTrack(0);
        }
        pendingPlayback = false;
      }
    }
  }

  // Brings a newly loaded playlist in line with the one the service is playing
  private void syncServicePlaylist(Playlist newPlaylist) {
    // If the service holds no playlist, it gets the new one directly. If it holds one, the new
    // playlist takes the service's playback state and, when it is the same list, the service's
    // current track.
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        // A service list matching neither the current playlist nor the new one is left alone and
        // the service keeps playing it.
        if (!serviceList.matches(playlist)) {
          if (!serviceList.isSameAs(newPlaylist)) {
            return;
          }
          // The newly loaded playlist is the same as the service playlist,
          // so restore the current track
          int index = serviceList.getCurrentIndex();
          // Index -1, or an item at the index that differs from the service's current item, means
          // the index is found again in the new playlist by item, then by URI.
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) index = newPlaylist.indexOfUri(item.uri);
            }
            else {
              index = -1;
            }
          }
          // An index that is not found stays -1 and the new playlist keeps its own current index.
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.trackIndex = 0;
    }
  }

  private void setAsSoundWithPermission(int requestCode, int itemId) {
    // The pending pair survives the permission dialogs; the grant result or a cancel clears it.
    pendingType = requestCode;
    pendingIndex = itemId;

    // Without the storage permission the request is made, after a rationale dialog when the system
    // says one should be shown.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Explain why the permission is needed, then request it again.
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // pendingType doubles as the request code, so onRequestPermissionsResult knows
                  // which sound type to set.
                  ActivityCompat.requestPermissions(Audio339994.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingType = -1;
                  pendingIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
              pendingType = -1;
              pendingIndex = -1;
            }
          }
        );
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          pendingType);
      }
    }
    else {
      // Permission has already been granted
      switch (requestCode) {
        // Permission already granted: the sound is set at once and the pending pair cleared.
        case SET_RINGTONE_REQUEST_READ_STORAGE:
          setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_NOTIFICATION_SOUND_REQUEST_READ_STORAGE:
          setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_ALARM_SOUND_REQUEST_READ_STORAGE:
          setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingType = -1;
      pendingIndex = -1;
    }
  }

  private void setTrackAsSound(int itemId, int ringtoneType) {
    // Needs mounted external storage, a playlist, a valid row, a non-live item and, for a
    // ringtone, a phone radio; each failure shows a toast naming the sound type or the error.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null);
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          boolean phoneRadio = hasPhoneRadio();
          if (!phoneRadio && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, the playlist folder and the sound type go to SetRingtoneService, which
          // answers with the broadcasts SetRingtoneReceiver listens for.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void requestWriteSettingsPermission(int requestCode, int itemId) {
    // Records the request, then asks before opening the system write-settings screen;
    // onActivityResult resumes from there.
    pendingType = requestCode;
    pendingIndex = itemId;

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI opens the write-settings screen for this app alone.
              intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
              startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingType = -1;
              pendingIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          pendingType = -1;
          pendingIndex = -1;
        }
      }
    );
  }

  private String getSoundTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
      // Throws IllegalArgumentException for any type but the three RingtoneManager types the
      // callers pass.
      default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // If a request is cancelled, the result arrays are empty.
    switch (requestCode) {
      case SET_RINGTONE_REQUEST_READ_STORAGE: {
        // The row comes from pendingIndex, saved before the permission request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case SET_NOTIFICATION_SOUND_REQUEST_READ_STORAGE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case SET_ALARM_SOUND_REQUEST_READ_STORAGE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending pair is cleared after every result, including codes passed to the base class.
    pendingType = -1;
    pendingIndex = -1;
  }

  /* AudioService
   =============*/

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Broadcasts are acted on only while the service plays this playlist; state changes update
     * title, buttons, seek bar and blinking, then redraw the list.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        // Make sure we're playing the correct playlist
        return;
      }
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
        intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown state name.
        AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
        switch (playerState) {
          // Preparing shows the new title and the pause button with zeroed progress.
          case Preparing: {
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) { seekBar.setProgress(0); }
            setCurrentTimeText("0:00");
            break;
          }
          case Stopped: {
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // A stopped service clears the title unless it already shows the no_track text.
            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) setTrackTitle("");
            }
            break;
          }
          case Playing: {
            // updatePlayerUi restarts the progress loop for the playing track.
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            // Paused starts the time label blinking.
            startBlinking();
            break;
          }
        }
        // Rows are redrawn after every state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position reads as 0.
          int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track; while stopped, any other status is cleared rather than
        // showing the new text.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
        // A service error replaces the title text.
        if (message != null) setTrackTitle(message);
      }
    }
  }

  /* SetRingtoneService
   ==================*/

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /* Audio339994_PlaylistManager
   ===========================*/

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Reacts to the manager: a loaded or expanded playlist replaces the activity's and is synced
     * to the service, a missing file starts an expansion, and errors during expansion hide the
     * spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the field is replaced, so it compares the service playlist with the
        // old one.
        boolean replacePlayerPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        // The new playlist comes from the manager's static holder; the persisted modes override
        // whatever it carries.
        Playlist newPlaylist = Audio339994_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);

          refreshList();
          // The list can arrive after the cache connection.
          if (cacheService != null) {
            if (metadataTask != null) metadataTask.cancel(true);
            metadataTask = new CacheSyncTask();
            metadataTask.owner = Audio339994.this;
            metadataTask.execute();
          }
          updateModeIcons();

          // The loaded playlist is written back to file.
          savePlaylist();

          if (replacePlayerPlaylist) {
            // Update the service's playlist if we still have the same one
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }

          updatePlayerUi();

          // A paused track of this playlist starts the time label blinking again.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is expanded from resources.
        startPlaylistExpand();
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED, without the save and the player UI refresh.
        boolean replacePlayerPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        Playlist newPlaylist = Audio339994_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);

          refreshList();
          if (cacheService != null) {
            if (metadataTask != null) metadataTask.cancel(true);
            metadataTask = new CacheSyncTask();
            metadataTask.owner = Audio339994.this;
            metadataTask.execute();
          }
          updateModeIcons();

          if (replacePlayerPlaylist) {
            // Update the service's playlist if we still have the same one
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
          }
        }

        // The spinner is hidden even when no playlist was delivered.
        hideRefreshing();
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339994.PlaylistManager.broadcast.ERROR".equals(action)) {
        String playlistStatusName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
        if (playlistStatusName != null) {
          // valueOf throws for an unknown status name; only ERROR_EXPANDING hides the spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshing();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
              break;
          }
        }
      }
    }
  }

  private void updatePlayPauseButtons(boolean showPause) {
    // The pause button shows only when playing and the service plays this playlist. Example: the
    // service is playing another playlist, so the play button shows.
    showPause = (showPause && isPlayingThisPlaylist());
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  @Override
  protected final void applyColors(int backgroundColor, int contrastColor) {
    // -1 leaves the controls background unchanged; the contrast color goes on to applyThemeColors.
    if (backgroundColor != -1) {
      controlsBackgroundColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(controlsBackgroundColor);
    }
    applyThemeColors(contrastColor);
  }

  private void applyThemeColors(int color) {
    // -1 resolves the text color of the toolbar theme; if the theme cannot be resolved, themeColor
    // keeps its previous value.
    if (color == -1) {
      int uiTheme = ThemeUtils.resolveResourceId(this, TOOLBAR_THEME);
      if (uiTheme != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, uiTheme));
        themeColor = color;
      }
    }
    else {
      themeColor = color;
    }
    // Indicators use the toolbar theme's secondary text color when it resolves, and themeColor
    // otherwise.
    indicatorColor = themeColor;
    int uiTheme = ThemeUtils.resolveResourceId(this, TOOLBAR_THEME);
    if (uiTheme != 0) {
      Context backgroundColor = ThemeUtils.getThemedContext(this, uiTheme);
      indicatorColor = ThemeUtils.getSecondaryTextColor(backgroundColor, themeColor);
    }
    ImageView icon = (ImageView)findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView)findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(themeColor);
    }
    text = (TextView)findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(themeColor);
    }
    icon = (ImageView)findViewById(R.id.prev);
    if (icon != null) {
      icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView)findViewById(R.id.next);
    if (icon != null) {
      icon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      icon.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView)findViewById(R.id.indicator_repeat);
    if (icon != null) {
      icon.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    text = (TextView)findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(themeColor);
    }
  }

  // Handle the track-info definitions

  void showTrackInfoDialog(final AudioItem item, final DownloadResult info) {
    // May be called from a background thread, so the dialog is shown on the handler's thread

    pendingTask = null;
    // Clearing these marks the lookup as done, so onSaveInstanceState no longer stores a pending
    // item.
    pendingItem = null;

    // The posted runnable removes the progress dialog, fills the fields, resets the scroll offset
    // and shows the info dialog, in that order, so the info dialog opens at the top.
    if (handler != null) handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(GETTING_TRACK_INFO_DIALOG);
        showTrackInfo(item, info);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG);
        isNewUrl(item.uri);
      }
    });
  }

  private void showTrackInfo(AudioItem item, DownloadResult info) {
    // Null or DownloadResult.empty() gives title-only info with a blank stream-status field.
    if (info != null && info != DownloadResult.empty()) {
      String lineSep = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle();
      // Example: item title "A" and song title "B" give "A", two line separators, then "B"; an
      // empty song title leaves just "A".
      if (trackInfoTitle.length() > 0) {
        trackInfoTitle = item.title + lineSep + lineSep + trackInfoTitle;
      }
      else {
        trackInfoTitle = item.title;
      }
      // online != 0 reads as online; the listener counts and bitrate follow on their own lines.
      trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))  + lineSep +
        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
        getString(R.string.metadata_bitrate, info.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // These three are cleared so showInfoField hides their rows.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private boolean isNewUrl(String url) {
    // URLs other than lastFailedUrl count as new and get a live lookup.
    boolean canUse = true;
    // Null, or the same value as lastFailedUrl, counts as not new.
    if (url == null || url.equals(lastFailedUrl)) canUse = false;
    return canUse;
  }

  /**
   * Runs one background pass over the playlist, matching cache entries against files on disk and
   * against the player's current track, then redraws the list if anything changed. owner must be
   * set before execute.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    Audio339994 owner;

    @Override
    protected final Boolean doInBackground(Object... voids) {
      // See if we need to add anything to our cache service or update anything
      boolean changedCache = false;
      // The owner's fields are copied once at the start of the pass.
      Playlist playlist = owner.playlist;
      AudioCacheService cache = owner.cacheService;
      AudioService audioService = owner.audioService;
      if (playlist != null && cache != null) {
        boolean shouldRemoveStale = CacheSettings.isCacheEnabled();
        boolean shouldCacheQueued = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null) {
          boolean isThis = playlist.isSameAs(audioService.getPlaylist());
          // For another playlist the current item is AudioItem.empty(), which each row is compared
          // against.
          AudioItem currentItem = (isThis ? audioService.getCurrentItem() : AudioItem.empty());
          int last = playlist.size();
          // The loop checks for cancellation on each row and stops early.
          for (int index = 0; index < last && !isCancelled(); ++index) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              String trackUrl = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (cache.hasItem(trackUrl)) {
                CacheItem cacheItem = cache.getItem(trackUrl);
                // The saved flag is cleared unless caching is enabled and the file exists.
                // Example: saved, cache enabled, file present keeps it; file missing clears it;
                // cache disabled clears it either way.
                if (cacheItem.saved && !(shouldRemoveStale && trackUrl != null && trackUrl.length() > 0 && new File(cache.getItemPath(trackUrl)).exists())) {
                  cache.setItemSaved(trackUrl, false);
                  changedCache = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, queued non-live downloadable items are downloaded.
                if (shouldCacheQueued && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) cache.downloadFile(item.uri, false, false);
                }
                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  // Stop the item if it isn't the current track of this playlist
                  boolean shouldStop = (!isThis || !isCurrent);
                  if (shouldStop) {
                    cache.setItemState(trackUrl, CacheItem.CacheState.STOPPED);
                    changedCache = true;
                  }
                }
              }
              // The current track's cache state follows the player: streaming, playing or paused.
              if (isThis && isCurrent) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cache.setItemState(trackUrl, CacheItem.CacheState.STREAMING);
                    changedCache = true;
                  }
                  else {
                    cache.setItemState(trackUrl, CacheItem.CacheState.PLAYING);
                    changedCache = true;
                  }
                }
                else if (audioService.isPaused()) {
                  cache.setItemState(trackUrl, CacheItem.CacheState.PAUSED);
                  changedCache = true;
                }
              }
            }
          }
        }
        else {
          // Without a service only the saved flags are checked.
          int last = playlist.size();
          for (int index = 0; index < last && !isCancelled(); ++index) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              String trackUrl = item.uri;
              if (cache.hasItem(trackUrl) && cache.getItem(trackUrl).saved
                  && !(shouldRemoveStale && trackUrl != null && trackUrl.length() > 0 && new File(cache.getItemPath(trackUrl)).exists())) {
                cache.setItemSaved(trackUrl, false);
                changedCache = true;
              }
            }
          }
        }
      }
      else if (owner.playlist != null) {
        AudioCacheService cacheService = owner.cacheService;
      }

      return Boolean.valueOf(changedCache);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean changedCache) {
      // A cancelled task does not touch the list.
      if (isCancelled()) return;
      if (changedCache && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
