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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Playlist screen for one set of audio tracks. It binds AudioService for playback and
 * AudioCacheService for downloads, and it listens for broadcasts from both and from
 * Audio340055_PlaylistManager. The playlist is either built directly from resource arrays or, when
 * expandable, loaded and expanded through the manager.
 */
public class Audio340055 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean firstStart = true;
  private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
  private int controlsColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheConnected;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  volatile String lastUrl;
  private boolean playlistExpandable;
  private boolean expandPending;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when the spinner was requested before the refresh menu item existed; kept across
   * recreation.
   */
  private boolean refreshPending;
  private boolean needsRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader metadataTask;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the theme name id has not been resolved yet.
   */
  int themeId = -1;
  /**
   * -1 in both means no sound request is pending. Together they hold the menu group and playlist
   * index across permission dialogs and the settings screen.
   */
  private int pendingType = -1;
  private int pendingTrack = -1;
  private PlayerType playbackMode = PlayerType.STREAM;
  private Toast toast = null;
  private int accentColor = -536870913;
  private int secondaryColor = -536870913;
  private boolean serviceBound = false;
  /**
   * True from bindService until onServiceConnected or onStop.
   */
  private boolean serviceStarting = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int rotation = -1;

  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder paramIBinder)
    {
      // The binder carries a reference to the service. audioService must be set before anything
      // below runs.
      Audio340055.this.audioService = ((AudioService)((ServiceBinder)paramIBinder).serviceReference.get());
      Audio340055.this.serviceBound = true;

      // The UI is refreshed before the playlist reconciliation below, so it compares against the
      // activity's playlist as it was.
      Audio340055.this.refreshPlaybackUi();

      if ((Audio340055.this.isPlayingCurrentPlaylist()) && (Audio340055.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Audio340055.this.startBlinking();

      if ((Audio340055.this.playlist != null) && (Audio340055.this.audioService != null))
      {
        Playlist localPlaylist = Audio340055.this.audioService.getPlaylist();

        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          // adopt the service's copy when it plays the same playlist
          if (Audio340055.this.playlist.isSameAs(localPlaylist))
          {
            // After this, the activity and the service hold the same Playlist object, so index
            // changes made by either are seen by both.
            Audio340055.this.playlist = localPlaylist;
            Audio340055.this.audioService.trackIndex = 0;
            Audio340055.this.audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)Audio340055.this.recyclerView.getAdapter();

            if (adapter != null)
              adapter.setPlaylist(localPlaylist);
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it is given the activity's playlist. A
          // non-empty, different playlist in the service is left alone.
          Audio340055.this.audioService.setPlaylist(Audio340055.this.playlist);
          Audio340055.this.audioService.trackIndex = 0;
          Audio340055.this.audioService.setAutoPlay(false);
        }

        // When expandPending is set, the first track starts as soon as the service is bound, and
        // then the flag is cleared.
        if (Audio340055.this.expandPending)
        {
          Audio340055.this.playTrack(0);
          Audio340055.this.expandPending = false;
        }
      }

      Audio340055.this.updateModeIndicators();
    }

    public final void onServiceDisconnected(ComponentName name)
    {
      Audio340055.this.serviceBound = false;
    }
  };

  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    public final void run()
    {
      if (Audio340055.this.currentTimeView != null)
      {
        // The view is shown and hidden on alternate ticks. The flag flips only while the view
        // exists.
        if (Audio340055.this.blinkVisible)
          Audio340055.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio340055.this.currentTimeView.setVisibility(View.INVISIBLE);

        Audio340055.this.blinkVisible = !Audio340055.this.blinkVisible;
      }
    }
  });

  /**
   * Reposts itself every 1000 ms, but only while the service is playing. The loop therefore ends
   * on pause or stop, and refreshPlaybackUi has to start it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (Audio340055.this.audioService != null)
      {
        if (Audio340055.this.seekBar != null)
        {
          int i = Audio340055.this.audioService.getPosition();

          // A position of -1 means none is known: the bar is given -1 and the text shows 0:00.
          if (i != -1)
          {
            Audio340055.this.seekBar.setProgress(i);
            Audio340055.this.setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            Audio340055.this.seekBar.setProgress(i);
            Audio340055.this.setCurrentTimeText("0:00");
          }

          if (Audio340055.this.audioService.isPlaying())
            Audio340055.this.seekBar.postDelayed(Audio340055.this.progressUpdater, 1000L);
        }
      }
    }
  };

  protected void onStop()
  {
    super.onStop();

    // Saving is skipped while the manager is already saving, so two saves are never started
    // together.
    if ((this.playlistExpandable) && (!Audio340055_PlaylistManager.isSaving(this)))
      savePlaylist();

    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // serviceStarting is cleared too, so the next onStart binds again.
    if ((this.serviceBound) || (this.serviceStarting))
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    if (this.blinker != null)
      this.blinker.stop();
    if (this.currentTimeView != null)
      this.currentTimeView.setVisibility(View.VISIBLE);
    unbindService(this.cacheConnection);
    this.cacheConnected = false;
    this.cacheService = null;

    // Each receiver is nulled after it is unregistered. onStart registers only when the field is
    // null, so every start/stop pair registers exactly once.
    if (this.audioServiceReceiver != null)
    {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // These views are dropped so the next lookups find them afresh. A null seekBar also ends the
    // progressUpdater loop, which checks it.
    this.trackTitleView = null;
    this.seekBar = null;

    stopRefreshing();
  }

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder paramIBinder)
    {
      Audio340055.this.cacheService = ((AudioCacheService)((ServiceBinder)paramIBinder).serviceReference.get());
      Audio340055.this.cacheConnected = true;

      // The cache service loads its state file as soon as it is bound.
      Audio340055.this.cacheService.queueLoad("Audio340055_cache.dat");
      if (Audio340055.this.cacheTask == null)
      {
        Audio340055.this.cacheTask = new CacheSyncTask();
        Audio340055.this.cacheTask.activity = Audio340055.this;
        Audio340055.this.cacheTask.execute();
      }
    }

    public final void onServiceDisconnected(ComponentName name)
    {
      Audio340055.this.cacheConnected = false;
      Audio340055.this.metadataTask = null;
    }
  };

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected final void applyColors(int paramInt1, int paramInt2)
  {
    // -1 keeps the current controls colour. The theme colours are reapplied either way.
    if (paramInt1 != -1)
    {
      this.controlsColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);

      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.controlsColor);
    }
    applyThemeColors(paramInt2);
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int paramInt)
  {
    // The group id tells onContextItemSelected which action was picked, and the item id carries
    // the playlist index. Keep both numberings in step with that method.
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);

      if (localAudioItem != null)
      {
        menu.setHeaderTitle(localAudioItem.title);
        menu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only when isPhoneAvailable reports a phone.
      if ((this.ringtoneEnabled) && (isPhoneAvailable()))
        menu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);

      if (this.notificationSoundEnabled)
        menu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);

      if (this.alarmSoundEnabled)
        menu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);

      if (this.shareTrackEnabled)
        menu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityType()
  {
    return "Audio";
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  private boolean isNewUrl(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastUrl));
  }

  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);

    boolean bool = false;

    setActivityTitle(R.string.Audio340055_activity_title);

    // The stub swaps in music_controls. An inflated id of -1 (View.NO_ID) lets the inflated root
    // keep its own id.
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);

    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      localViewStub.setInflatedId(-1);

      View view = localViewStub.inflate();

      if (view == null)
        localViewStub.setVisibility(View.GONE);
    }

    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));

    if (this.playButton != null)
      this.playButton.setOnClickListener(this);

    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));

    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);

    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);

    if (localImageButton1 != null)
      localImageButton1.setOnClickListener(this);

    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);

    if (localImageButton2 != null)
      localImageButton2.setOnClickListener(this);

    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (localImageButton3 != null)
      localImageButton3.setOnClickListener(this);

    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);

    if (localImageButton4 != null)
      localImageButton4.setOnClickListener(this);

    // The layout must contain R.id.recycler; there is no null check here.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeId == -1)
      this.themeId = ThemeColors.getThemeId(this);

    // Every key read here is written by onSaveInstanceState and must keep the same spelling. bool
    // ends true when the track info dialog was open or its item was still being fetched.
    if (paramBundle != null)
    {
      this.showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      bool = this.showingTrackInfo;
      this.lastUrl = paramBundle.getString("LastBad7Html");

      this.trackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));

      if (this.trackInfoItem != null)
        bool = true;

      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);

      this.statusText = paramBundle.getString("StatusText");

      if (this.statusText != null)
        setTrackTitle(this.statusText);

      this.refreshPending = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needsRefresh = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }

    this.expandPending = false;

    // While the manager is loading, no second load is started; the running load reports back
    // through PlaylistManagerReceiver.
    if (!Audio340055_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio340055_track_types, R.array.Audio340055_track_files);

      if (this.playlistExpandable)
      {
        this.needsRefresh = true;
        // The maximum age is one day (24 × 60 × 60 × 1000 = 86,400,000 ms) on a normal start. It
        // is 0 when restoring with the track info dialog open or pending.
        long l = (!this.showingTrackInfo) && (!bool) ? 86400000L : 0L;

        loadPlaylist(l);
      }
      else
      {
        // Not expandable: the playlist is built in place from the resource arrays, under the same
        // key that expandPlaylist uses.
        Playlist.PlaylistExpander localPlaylistExpander1 = new Playlist.PlaylistExpander(this);
        localPlaylistExpander1.id = "Audio340055/playlist_817945_548182_340055";

        Playlist.PlaylistExpander localPlaylistExpander2 = localPlaylistExpander1.fromResources(this, R.array.Audio340055_track_files, R.array.Audio340055_track_titles, R.array.Audio340055_track_descriptions, R.array.Audio340055_track_types);
        localPlaylistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander2.shuffleMode = getPlaylistMode();
        localPlaylistExpander2.repeatMode = getRepeatMode();
        localPlaylistExpander2.ownerClassName = getClass().getName();

        this.playlist = localPlaylistExpander2.build();

        refreshPlaylistView();
      }
    }
    else
    {
      // Only a fresh start recomputes these values; after recreation the restored values stand.
      if (paramBundle == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio340055_track_types, R.array.Audio340055_track_files);
        this.needsRefresh = this.playlistExpandable;
      }

      if (Audio340055_PlaylistManager.isExpanding(this))
        startRefreshing();
    }

    // 3 is the music stream (AudioManager.STREAM_MUSIC), so the hardware volume keys adjust
    // playback.
    setVolumeControlStream(3);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();

    if (display != null)
      this.rotation = display.getRotation();

    // -1 derives the accent colour from the toolbar theme.
    applyThemeColors(-1);
  }

  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, paramMenu);

    if (this.shareMenuEnabled)
    {
      MenuItem menuItem = paramMenu.findItem(R.id.share);

      if (menuItem != null)
      {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (menuItem != null)
        {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists. A spinner requested before the menu
    // existed is started now.
    if (this.needsRefresh)
    {
      this.refreshItem = paramMenu.findItem(R.id.refresh);
      if (this.refreshPending)
        startRefreshing();
    }
    else
    {
      this.refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, paramMenu);
  }

  protected void onDestroy()
  {
    super.onDestroy();

    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }

    this.trackInfoItem = null;
    this.audioService = null;
  }

  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

    SubMenu subMenu;
    if (menuItem != null)
    {
      subMenu = menuItem.getSubMenu();

      if (subMenu != null)
      {
        // The checked radio entries come from the stored preferences, not from the playlist
        // object.
        int i = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem localMenuItem2 = subMenu.findItem(i);

        if (localMenuItem2 != null)
          localMenuItem2.setChecked(true);
      }

    }

    MenuItem localMenuItem1 = menu.findItem(R.id.repeat_mode);

    if (localMenuItem1 != null)
    {
      subMenu = localMenuItem1.getSubMenu();

      if (subMenu != null)
      {
        int j;
        switch (getRepeatMode())
        {
        case ALL_TRACKS:
          j = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          j = R.id.repeat_mode_single;
          break;
        default:
          j = R.id.repeat_mode_off;
          break;
        }

        MenuItem localMenuItem3 = subMenu.findItem(j);

        if (localMenuItem3 != null)
          localMenuItem3.setChecked(true);

      }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    int i;

    switch (paramMenuItem.getItemId())
    {
    // The scroll position is saved before the expansion rebuilds the list.
    case R.id.refresh:
      savePosition();

      expandPlaylist();

      getEventName();
      getString(R.string.Audio340055_activity_title);

      i = 1;
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      i = 1;
      break;
    case R.id.stop:
      if (this.audioService != null)
      {
        Intent localIntent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(localIntent3);
      }

      i = 1;
      break;
    case R.id.share:
      String str3 = "";

      // The share text prefers what the service reports as now playing, then the activity
      // playlist's current track, and finally the app name. The no_track text counts as nothing.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String str5 = this.audioService.getNowPlayingText();

        if ((str5 != null) && (str5.length() > 0) && (!str5.equals(getString(R.string.no_track))))
          str3 = getString(R.string.listening_to, new Object[] { str5 });

        AudioItem localAudioItem = this.audioService.getCurrentItem();

        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (str3.length() > 0)
            str3 = str3 + " ";

          // Remote items append their URI, separated by a space.
          str3 = str3 + localAudioItem.uri;
        }

      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str3 = describeTrack(this.playlist.getCurrentItem());
      }

      String str4 = str3.length() == 0 ? getString(R.string.listening_to, new Object[] { ThemeColors.getAppName(this, this.themeId) }) : str3;

      Intent localIntent2 = new Intent("android.intent.action.SEND");
      localIntent2.setType("text/plain");
      localIntent2.putExtra("android.intent.extra.TEXT", str4);
      startActivity(localIntent2);

      i = 1;
      break;
    // Shuffle entries are applied but still passed on to super, because i stays 0.
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      i = 0;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      i = 0;
      break;
    // Repeat entries count as handled only when a playlist exists. Otherwise super receives them
    // and nothing changes.
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        i = 1;
      }
      else
        i = 0;

      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        i = 1;
      }
      else
        i = 0;

      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        i = 1;
      }
      else
        i = 0;

      break;
    default:
      i = 0;
      break;
    }

    // i is 1 when the item was handled here; 0 hands it to the superclass.
    if (i == 0)
      return super.onOptionsItemSelected(paramMenuItem);

    return true;
  }

  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();

    // An item id of -1 carries no playlist index, so such items go to the superclass.
    if (i == -1)
      return super.onContextItemSelected(paramMenuItem);

    int j = paramMenuItem.getGroupId();

    // Group 6, track info: stores the item and shows dialog 3, whose onPrepareDialog starts the
    // fetch.
    if (j == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(i);

        if (localAudioItem != null)
        {
          localAudioItem.type.isLiveStream();
          this.trackInfoItem = localAudioItem;
          showDialog(3);
        }
      }

      return true;
    }

    groupSwitch: switch (j)
    {
    case 1:
      if (this.ringtoneEnabled)
      {
        // From API 23, setting a system sound needs WRITE_SETTINGS first. The storage permission
        // is requested only after that (see onActivityResult, code 50).
        if (canWriteSettings())
          requestStoragePermissionAndApply(1, i);
        else
          requestWriteSettingsPermission(1, i);

        return true;
      }
      break;
    case 2:
      if (this.notificationSoundEnabled)
      {
        if (canWriteSettings())
          requestStoragePermissionAndApply(2, i);
        else
          requestWriteSettingsPermission(2, i);

        return true;
      }
      break;
    case 3:
      if (this.alarmSoundEnabled)
      {
        if (canWriteSettings())
          requestStoragePermissionAndApply(3, i);
        else
          requestWriteSettingsPermission(3, i);

        return true;
      }
      break;
    case 4:
      if (this.shareTrackEnabled)
      {
        Intent localIntent = null;

        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(i);

          if (localAudioItem != null)
          {
            String str1 = describeTrack(localAudioItem);
            String str2 = str1.length() == 0 ? getString(R.string.listening_to, new Object[] { ThemeColors.getAppName(this, this.themeId) }) : str1;

            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str2);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (localIntent != null)
        {
          startActivity(localIntent);
          return true;
        }
      }
      break;
    default:
      // Groups 11 to 19 all act on the same playlist index. Every handled path ends by returning
      // true.
      switch (j)
      {
      // Downloads with autoplay, through the bound cache service if present, otherwise by starting
      // it with a DOWNLOAD intent. Live streams and non-downloadable items are skipped.
      case 11:
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(i);

          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
          {
            if (this.cacheService != null)
            {
              this.cacheService.downloadFile(localAudioItem.uri, false, true);
            }
            else
            {
              Intent localIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", localAudioItem.uri);
              localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
              startService(localIntent);
            }
            break;
          }
        }
        break groupSwitch;
      // Same as 11, but without autoplay.
      case 12:
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(i);

          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.type.isLiveStream()))
          {
            if (this.cacheService != null)
            {
              this.cacheService.downloadFile(localAudioItem.uri, false, false);
              return true;
            }

            Intent localIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", localAudioItem.uri);
            localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
            startService(localIntent);
            return true;
          }
        }
        break groupSwitch;
      // Cancelling needs the bound cache service; there is no intent fallback.
      case 13:
        if ((this.playlist != null) && (this.cacheService != null))
        {
          AudioItem localAudioItem = this.playlist.getItem(i);

          if (localAudioItem != null)
          {
            this.cacheService.cancelDownload(localAudioItem.uri);
            return true;
          }
        }
        break groupSwitch;
      case 14:
      case 15:
        playTrack(i);
        break;
      case 16:
        // Pause (16) and stop (17) act only when the chosen row is the service's current track in
        // this same playlist.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.trackIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return true;
        }
        break groupSwitch;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
        {
          this.audioService.trackIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return true;
        }
        break groupSwitch;
      // Rewinds to 0. The service seeks when the row is playing, and the cached playback position
      // is reset either way when the cache service is bound. The list is redrawn only if something
      // changed.
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean bool = false;

          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(i)))
          {
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);

            if (this.cacheService != null)
              this.cacheService.setItemProgress(this.playlist.getUri(i), 0);

            bool = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setItemProgress(this.playlist.getUri(i), 0);
            bool = true;
          }

          if (bool)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break groupSwitch;
      case 19:
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(i);

          if (localAudioItem != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.deleteCachedFile(localAudioItem.uri);
              return true;
            }

            // Without a bound cache service, the delete is sent as a DELETE intent that starts the
            // service.
            Intent localIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", localAudioItem.uri);
            startService(localIntent);
            return true;
          }
        }
        break groupSwitch;
      default:
        return super.onContextItemSelected(paramMenuItem);
      }

      getEventName();
      getString(R.string.Audio340055_activity_title);
      return true;
    }

    return true;
  }

  protected void onActivityResult(int paramInt1, int paramInt2, Intent intent)
  {
    // 50 is the request code used when opening the write-settings screen. On return, a grant
    // continues with the storage step for the remembered track; a refusal drops it.
    if (paramInt1 == 50)
      if (canWriteSettings())
      {
        if ((this.pendingType != -1) && (this.pendingTrack != -1))
          requestStoragePermissionAndApply(this.pendingType, this.pendingTrack);
      }
      else {
        this.pendingType = -1;
        this.pendingTrack = -1;
      }

    super.onActivityResult(paramInt1, paramInt2, intent);
  }

  public void onRequestPermissionsResult(int paramInt, String[] permissions, int[] grantResults)
  {
    // The request code is the menu group: 1 ringtone, 2 notification, 3 alarm. Alarm maps to sound
    // type 4. A result of 0 is PERMISSION_GRANTED; an empty result array applies nothing.
    switch (paramInt)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSystemSound(this.pendingTrack, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSystemSound(this.pendingTrack, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSystemSound(this.pendingTrack, 4);
      break;
    default:
      super.onRequestPermissionsResult(paramInt, permissions, grantResults);
    }

    // Pending values are cleared for every request code, including those handed to the superclass.
    this.pendingType = -1;
    this.pendingTrack = -1;
  }

  protected void onRestart()
  {
    super.onRestart();

    // Re-syncs with the manager on return. An expanded playlist is expanded again; a saved one is
    // reloaded if it is no older than one day.
    if (this.playlistExpandable)
    {
      AdManager.resume();

      PlaylistStatus status = Audio340055_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  protected void onResume()
  {
    super.onResume();
  }

  protected void onPause()
  {
    super.onPause();

    // The scroll position and current track are stored on every pause; refreshPlaylistView reads
    // the position back.
    savePosition();

    this.configChanging = false;
  }

  /**
   * configChanging is true only between this call and the next onPause.
   */
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  protected void onUserLeaveHint()
  {
  }

  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);

    // The keys here must match those read in onCreate.
    if (this.trackInfoItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);

    paramBundle.putString("LastBad7Html", this.lastUrl);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    // The scroll offset is written only while the info dialog shows. Otherwise the key is absent
    // and onCreate falls back to 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View view = this.trackInfoView.findViewById(R.id.scrollview);

      if (view != null)
      {
        this.trackInfoScrollY = view.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }

    }

    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
    paramBundle.putBoolean("NeedRefreshAction", this.needsRefresh);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  protected void onStart()
  {
    super.onStart();

    this.playbackMode = PodcastPreferences.getPlayerType(this);

    // serviceStarting covers the gap between bindService and onServiceConnected, so a second start
    // does not bind twice. Flag 1 is BIND_AUTO_CREATE, which creates the service if it is not
    // running.
    if ((!this.serviceBound) && (!this.serviceStarting))
    {
      this.serviceStarting = true;

      Intent localIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.audioConnection, 1);
    }
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);

    // Registered only when absent; onStop unregisters and nulls each receiver.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        registerReceiver(this.audioServiceReceiver, filter);
    }

    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        registerReceiver(this.ringtoneReceiver, filter);
    }

    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        registerReceiver(this.playlistReceiver, filter);
    }

    refreshPlaybackUi();
  }

  public void onClick(View view)
  {
    if (view == null)
      return;

    int i = view.getId();

    if (i == R.id.play)
    {
      // Play hands the activity's playlist to the service every time, replacing whatever it held.
      // The index is the playlist's current one, which may be -1 when none is selected, or 0 when
      // there is no playlist.
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.trackIndex = 0;

        Intent localIntent2 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        int j = 0;

        if (this.playlist != null)
          j = this.playlist.getCurrentIndex();

        localIntent2.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", j);
        localIntent2.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
        startService(localIntent2);

        getEventName();
        getString(R.string.Audio340055_activity_title);
      }
    }
    else if (i == R.id.pause)
    {
      if (this.audioService != null)
      {
        Intent localIntent1 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

        startService(localIntent1);
      }
    }
    else if (i == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent localIntent4 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(localIntent4);
      }
    }
    else if (i == R.id.prev)
    {
      // Previous and next go to the service only when it plays this playlist. Otherwise only the
      // local cursor moves and the list is redrawn; nothing starts playing.
      if (isPlayingCurrentPlaylist())
      {
        Intent localIntent5 = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());

        startService(localIntent5);
      }
      else if (this.playlist != null)
      {
        this.playlist.previous();

        RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();

        if (localAdapter2 != null)
          localAdapter2.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent localIntent6 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

        startService(localIntent6);
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();

        if (localAdapter1 != null)
          localAdapter1.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (i == R.id.indicator_shuffle)
    {
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (i == R.id.indicator_repeat)
    {
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
      Playlist.RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * The stored preference comes first, defaulting to SEQUENTIAL. valueOf throws for an unknown
   * name and never returns null, so the fallbacks below run only when getSharedPreferences returns
   * null.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
    Playlist.ShuffleMode localShuffleMode = null;

    if (prefs != null)
      localShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        localShuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        localShuffleMode = this.audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return localShuffleMode;
  }

  /**
   * Same pattern as getPlaylistMode, defaulting to OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
    Playlist.RepeatMode localRepeatMode = null;

    if (prefs != null)
      localRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        localRepeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        localRepeatMode = this.audioService.getRepeatMode();
      else
        localRepeatMode = Playlist.RepeatMode.OFF;
    }

    return localRepeatMode;
  }

  /**
   * Applies to the activity playlist, the service playlist and the stored preference. A null or
   * empty paramString shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;

      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }

    Playlist localPlaylist = null;

    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();

    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;

      // Skipped when isIdenticalTo reports the service playlist matches the activity's, which was
      // already shuffled above.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist.hasSameOrder(this.playlist))))
        localPlaylist.shuffle();
    }

    updateShuffleButton(paramShuffleMode);

    SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        // commit writes synchronously, so the mode is stored before the toast appears.
        editor.commit();
      }

    }

    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);

    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;

    updateRepeatButton(paramRepeatMode);

    SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", paramRepeatMode.name());
        editor.commit();
      }

    }

    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * One Toast is reused, so rapid toggles replace its text instead of queueing several.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    if ((this.audioService != null) && (this.playlist != null))
      return this.playlist.isSameAs(this.audioService.getPlaylist());
    return false;
  }

  private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (button != null)
    {
      int i;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        i = this.secondaryColor;
        break;
      // Shuffle on keeps the current icon and only tints it with the accent colour. Off restores
      // the plain icon in the secondary colour.
      case SHUFFLE:
        i = this.accentColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      button.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateRepeatButton(Playlist.RepeatMode repeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);

    if (localImageView != null)
    {
      int i;
      switch (repeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        i = this.secondaryColor;
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        i = this.accentColor;
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        i = this.accentColor;
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      localImageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleButton(getPlaylistMode());
    updateRepeatButton(getRepeatMode());
  }

  private void startBlinking()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  /**
   * Forces the time text visible, because the blinker may stop during its hidden phase. Does
   * nothing when the time view was never looked up.
   */
  private void stopBlinking()
  {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));

    if (this.seekBar != null)
      this.seekBar.setProgress(0);

    setCurrentTimeText("0:00");
  }

  /**
   * The manager's current playlist is set to a fresh one carrying only key and modes, and the
   * EXPAND action passes the resource array ids. The result is saved to Audio340055_playlist.json
   * after expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340055_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio340055/playlist_817945_548182_340055";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    Audio340055_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340055_track_files);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340055_track_titles);
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340055_track_descriptions);

    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340055_track_types);

    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340055_playlist.json");
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshing();
  }

  /**
   * The playlist index is set even when nothing can be played. The item comes from the adapter, so
   * without an adapter or a bound service nothing starts.
   */
  private void playTrack(int paramInt)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);

    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();

    AudioItem localAudioItem1 = null;

    if (localPlaylistAdapter != null)
      localAudioItem1 = (AudioItem)localPlaylistAdapter.getItem(paramInt);

    if ((localAudioItem1 != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.trackIndex = 0;
      this.audioService.setAutoPlay(false);

      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

      localIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", paramInt);

      startService(localIntent);

      // Cleared so that refreshPlaybackUi re-reads the now-playing text instead of keeping the old
      // title.
      this.trackTitleView = null;

      // When not bound, the play intent is also used to bind, and the UI refresh then happens in
      // onServiceConnected.
      if (!this.serviceBound)
      {
        this.serviceStarting = true;
        bindService(localIntent, this.audioConnection, 1);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * seekBar is looked up afresh on every call. The bar is enabled only while the service plays
   * this playlist and disabled otherwise.
   */
  private void refreshPlaybackUi()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));

    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingCurrentPlaylist()))
      {
        this.seekBar.setEnabled(true);

        if (this.audioService.hasTrack())
        {
          int i = 0;

          // The maximum is the duration; the positions set below use the same unit.
          this.seekBar.setMax(this.audioService.getDuration());

          if (this.trackTitleView == null)
            setTrackTitle(this.audioService.getNowPlayingText());

          i = this.audioService.getPosition();

          String str = "";

          if (i != -1)
          {
            this.seekBar.setProgress(i);
            str = TimeFormatter.format(i);
          }
          else
          {
            this.seekBar.setProgress(0);
            str = "0:00";
          }

          setCurrentTimeText(str);

          int j = this.audioService.getDuration();

          str = "";

          if (j != -1)
            str = TimeFormatter.format(j);
          else {
            str = "0:00";
          }
          setTotalTimeText(str);

          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public final void onStartTrackingTouch(SeekBar paramSeekBar)
          {
          }

          // Only user drags seek, and only when the service plays this playlist. The time text
          // follows the thumb either way.
          public final void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean)
          {
            if ((paramBoolean) && (Audio340055.this.audioService != null))
            {
              if (Audio340055.this.isPlayingCurrentPlaylist())
                Audio340055.this.audioService.seekTo(paramInt);

              String str = TimeFormatter.format(paramInt);

              Audio340055.this.setCurrentTimeText(str);
            }
          }

          public final void onStopTrackingTouch(SeekBar paramSeekBar)
          {
          }
        });
        boolean bool = this.audioService.isPlaying();

        updateControls(bool);
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Pause shows only while this playlist is playing; otherwise play shows. 8 is GONE, so one
   * button takes the other's place.
   */
  private void updateControls(boolean paramBoolean)
  {
    int i = 0;

    if ((paramBoolean) && (isPlayingCurrentPlaylist()))
      i = 1;

    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));

    if (this.playButton != null)
      if (i != 0)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);

    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));

    if (this.pauseButton != null)
      if (i != 0)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
  }

  // without a menu item yet, remember to start once the menu is created
  private void startRefreshing()
  {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
    this.refreshPending = (this.refreshItem == null);
  }

  private void stopRefreshing()
  {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
    this.refreshPending = false;
  }

  /**
   * paramLong is sent as the maximum age in milliseconds for the stored playlist file.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.action.LOAD", null, this, Audio340055_PlaylistManager.class);

    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340055_playlist.json");
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);

    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.action.SAVE", null, this, Audio340055_PlaylistManager.class);

    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340055_playlist.json");

    // The manager's current playlist must be set before the SAVE action runs.
    Audio340055_PlaylistManager.setCurrentPlaylist(this.playlist);

    startService(intent);
  }

  private void savePosition()
  {
    int i = 0;

    if (this.layoutManager != null)
    {
      // The first fully visible row is stored; -1 (no row fully visible, or an empty list) is
      // stored as 0.
      i = this.layoutManager.findFirstCompletelyVisibleItemPosition();

      if (i == -1)
        i = 0;

      SharedPreferences prefs = getPreferences(0);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putInt("listIndex", i);

          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }

      }

    }
  }

  @Override
  public final void onItemClick(int paramInt)
  {
    // Negative adapter positions are ignored.
    if (paramInt < 0)
      return;

    playTrack(paramInt);

    getEventName();
    getString(R.string.Audio340055_activity_title);
  }

  /**
   * Task and item are cleared first, so cancelling the progress dialog no longer cancels anything.
   * The dialog work is posted to the handler created with the activity.
   */
  void showTrackInfo(final AudioItem paramAudioItem, final DownloadResult result)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;

    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          // Removes the progress dialog so the next request builds it anew. The scroll offset
          // restarts at 0 for every new info dialog.
          Audio340055.this.removeDialog(3);
          Audio340055.this.fillTrackInfo(paramAudioItem, result);
          Audio340055.this.trackInfoScrollY = 0;
          Audio340055.this.showingTrackInfo = true;
          Audio340055.this.showDialog(2);
          Audio340055.this.isNewUrl(paramAudioItem.uri);
        }
      });
    }
  }

  private void fillTrackInfo(AudioItem paramAudioItem, DownloadResult paramDownloadResult)
  {
    String str1;

    // empty() is compared by reference. A null or empty result gives just the item title and no
    // stream section.
    if ((paramDownloadResult != null) && (paramDownloadResult != DownloadResult.empty()))
    {
      String str4 = System.getProperty("line.separator");

      // With a song title, the result is the item title, two line separators, then the song title;
      // for example "Radio" + "\n\n" + "News".
      this.trackInfoTitle = paramDownloadResult.getSongTitle().length() > 0 ? paramAudioItem.title + str4 + str4 + paramDownloadResult.getSongTitle() : paramAudioItem.title;

      // A nonzero streamStatus means online. The stream section has five lines: status, current
      // and unique listeners, peak, max and bitrate.
      String str3 = getString(paramDownloadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String str5 = getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramDownloadResult.currentListeners), Integer.valueOf(paramDownloadResult.uniqueListeners) });
      String str6 = getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramDownloadResult.peakListeners) });
      String str7 = getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramDownloadResult.maxListeners) });
      String str8 = getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramDownloadResult.bitrate) });

      str1 = str3 + str4 + str5 + str4 + str6 + str4 + str7 + str4 + str8;
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      str1 = "";
    }

    this.trackInfoShoutcast = str1;
    // Artist, album and year are always cleared, so those dialog sections stay hidden.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }

  /**
   * False without a bound cache service or with a null or empty URI; otherwise checks for the
   * cached file on disk.
   */
  private boolean isCachedFilePresent(String paramString)
  {
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getItemPath(paramString)).exists());
  }

  // hands the playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    // Does nothing without a bound service or a playlist. If the service holds a playlist that is
    // neither isEqualTo the activity's field nor isSameAs the argument, it returns early and the
    // service keeps its own playlist.
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();

      if (localPlaylist != null)
      {
        Playlist.prepare();

        if (!localPlaylist.matches(this.playlist))
        {
          if (!localPlaylist.isSameAs(paramPlaylist))
            return;

          // The service playlist's own index is kept only while it still points at the item the
          // service is actually playing.
          int i = localPlaylist.getCurrentIndex();

          if ((i == -1) || (!AudioItem.areSame(localPlaylist.getItem(i), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();

            if (localAudioItem != null)
            {
              // The playing item is matched with indexOf first. When indexOf finds nothing, it
              // falls back to matching by URI.
              i = paramPlaylist.indexOf(localAudioItem);

              if (i == -1)
                i = paramPlaylist.indexOfUri(localAudioItem.uri);
            }
            else
            {
              i = -1;
            }
          }

          // An index of -1 or one out of range leaves the argument's current index as it was.
          if (paramPlaylist.isValidIndex(i))
            paramPlaylist.setCurrentIndex(i);
        }

        // Player state is copied whenever the service has a playlist, whether or not the index was
        // adjusted.
        paramPlaylist.playbackState = this.audioService.getState();
      }

      // Reached both after syncing and when the service had no playlist at all. The retry count
      // always restarts at 0 on hand-over.
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.trackIndex = 0;
    }
  }

  private boolean canWriteSettings()
  {
    boolean bool = true;

    // Below API 23 there is no runtime check, so the result is true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      bool = Settings.System.canWrite(this);

    return bool;
  }

  /**
   * pendingType and pendingTrack are stored first so that the permission result can find the
   * track. The request code equals the type (1 to 3).
   */
  private void requestStoragePermissionAndApply(int paramInt1, int paramInt2)
  {
    this.pendingType = paramInt1;
    this.pendingTrack = paramInt2;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener local13 = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int paramInt)
          {
            // -1 is BUTTON_POSITIVE; any other button forgets the pending request.
            switch (paramInt)
            {
            case -1:
              ActivityCompat.requestPermissions(Audio340055.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio340055.this.pendingType);

              break;
            case -2:
            default:
              Audio340055.this.pendingType = -1;
              Audio340055.this.pendingTrack = -1;
            }
          }
        };
        DialogInterface.OnCancelListener local14 = new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            Audio340055.this.pendingType = -1;
            Audio340055.this.pendingTrack = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), local13, local14);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else
    {
      // Type 3 (alarm) becomes RingtoneManager type 4 (TYPE_ALARM); 1 and 2 pass through
      // unchanged.
      switch (paramInt1)
      {
      case 1:
        setAsSystemSound(paramInt2, 1); break;
      case 2:
        setAsSystemSound(paramInt2, 2); break;
      case 3:
        setAsSystemSound(paramInt2, 4);
      }

      this.pendingType = -1;
      this.pendingTrack = -1;
    }
  }

  private boolean isPhoneAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");

    // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE (0) does not.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
  {
    this.pendingType = paramInt1;
    this.pendingTrack = paramInt2;

    DialogInterface.OnClickListener local15 = new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int paramInt)
      {
        switch (paramInt)
        {
        case -1:
          // Opens the system write-settings page for this package. The result arrives in
          // onActivityResult with code 50.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
          Audio340055.this.startActivityForResult(intent, 50);

          break;
        case -2:
        default:
          Audio340055.this.pendingType = -1;
          Audio340055.this.pendingTrack = -1;
        }
      }
    };
    DialogInterface.OnCancelListener local16 = new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        Audio340055.this.pendingType = -1;
        Audio340055.this.pendingTrack = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), local15, local16);
  }

  /**
   * paramInt1 is the playlist index and paramInt2 the RingtoneManager type (1, 2 or 4). External
   * storage must be in the "mounted" state. Live streams are refused, and so is a ringtone on a
   * device without a phone.
   */
  private void setAsSystemSound(int paramInt1, int paramInt2)
  {
    String str1 = Environment.getExternalStorageState();

    if ("mounted".equals(str1))
    {
      if (this.playlist != null)
      {
        AudioItem item = null;

        if (this.playlist.isValidIndex(paramInt1))
          item = this.playlist.getItem(paramInt1);

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { soundTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
          }
          else if ((!isPhoneAvailable()) && (paramInt2 == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { soundTypeName(paramInt2) }), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only 1, 2 and 4; 3 throws, so callers must map alarm menu group 3 to 4 first.
   */
  private String soundTypeName(int paramInt)
  {
    int i;
    switch (paramInt)
    {
    case 1:
      i = R.string.ringtone; break;
    case 2:
      i = R.string.notification_sound; break;
    case 4:
      i = R.string.alarm_sound; break;
    case 3:
    default:
      throw new IllegalArgumentException("Invalid type: " + paramInt);
    }

    return getString(i);
  }

  private static String getEventName()
  {
    // Gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Id 2 is the track info dialog; id 3 is the progress dialog shown while the info is fetched.
   */
  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      DialogInterface.OnClickListener local5 = new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          // Either button or a cancel clears the flag, so a later restore does not reopen the
          // dialog.
          Audio340055.this.showingTrackInfo = false;
        }
      };
      DialogInterface.OnCancelListener local6 = new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          Audio340055.this.showingTrackInfo = false;
        }
      };
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, local5).setOnCancelListener(local6).create();
    case 3:
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      DialogInterface.OnCancelListener local7 = new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          // Cancelling the progress dialog cancels the fetch and removes the dialog so it is
          // rebuilt next time. Once showTrackInfo has run, the task is null and this does nothing.
          if (Audio340055.this.trackInfoTask != null)
          {
            Audio340055.this.trackInfoTask.cancel(true);
            Audio340055.this.trackInfoTask = null;
            Audio340055.this.trackInfoItem = null;
            Audio340055.this.removeDialog(3);
          }
        }
      };
      localProgressDialog.setOnCancelListener(local7);
      return localProgressDialog;
    default:
      return super.onCreateDialog(paramInt);
    }
  }

  protected void onPrepareDialog(int paramInt, Dialog paramDialog)
  {
    super.onPrepareDialog(paramInt, paramDialog);

    if (paramInt == 2)
    {
      // Each section, with its heading and divider, is hidden (GONE) when its text is null or
      // empty and shown otherwise.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.title_text);

        if (localTextView2 != null)
        {
          String str10;
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
          {
            str10 = this.trackInfoTitle;
          }
          else
          {
            str10 = getString(R.string.track_has_no_title);
          }

          localTextView2.setText(str10);
        }

        View localView31 = this.trackInfoView.findViewById(R.id.artist_heading);
        View localView32 = this.trackInfoView.findViewById(R.id.artist_line);

        TextView localTextView10 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

        if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0))
        {
          if (localView31 != null)
            localView31.setVisibility(View.GONE);

          if (localView32 != null)
            localView32.setVisibility(View.GONE);

          if (localTextView10 != null)
            localTextView10.setVisibility(View.GONE);
        }
        else
        {
          if (localView31 != null)
            localView31.setVisibility(View.VISIBLE);

          if (localView32 != null)
            localView32.setVisibility(View.VISIBLE);

          if (localTextView10 != null)
          {
            localTextView10.setText(this.trackInfoArtist);
            localTextView10.setVisibility(View.VISIBLE);
          }
        }

        View localView33 = this.trackInfoView.findViewById(R.id.album_heading);
        View localView34 = this.trackInfoView.findViewById(R.id.album_line);

        TextView localTextView11 = (TextView)this.trackInfoView.findViewById(R.id.album_text);

        if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0))
        {
          if (localView33 != null)
            localView33.setVisibility(View.GONE);

          if (localView34 != null)
            localView34.setVisibility(View.GONE);

          if (localTextView11 != null)
            localTextView11.setVisibility(View.GONE);
        }
        else
        {
          if (localView33 != null)
            localView33.setVisibility(View.VISIBLE);

          if (localView34 != null)
            localView34.setVisibility(View.VISIBLE);

          if (localTextView11 != null)
          {
            localTextView11.setText(this.trackInfoAlbum);
            localTextView11.setVisibility(View.VISIBLE);
          }
        }

        View localView35 = this.trackInfoView.findViewById(R.id.year_heading);
        View localView36 = this.trackInfoView.findViewById(R.id.year_line);

        TextView localTextView12 = (TextView)this.trackInfoView.findViewById(R.id.year_text);

        if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0))
        {
          if (localView35 != null)
            localView35.setVisibility(View.GONE);

          if (localView36 != null)
            localView36.setVisibility(View.GONE);

          if (localTextView12 != null)
            localTextView12.setVisibility(View.GONE);
        }
        else
        {
          if (localView35 != null)
            localView35.setVisibility(View.VISIBLE);

          if (localView36 != null)
            localView36.setVisibility(View.VISIBLE);

          if (localTextView12 != null)
          {
            localTextView12.setText(this.trackInfoYear);
            localTextView12.setVisibility(View.VISIBLE);
          }
        }

        View localView37 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localView38 = this.trackInfoView.findViewById(R.id.shoutcast_line);

        TextView localTextView13 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

        if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0))
        {
          if (localView37 != null)
            localView37.setVisibility(View.GONE);

          if (localView38 != null)
            localView38.setVisibility(View.GONE);

          if (localTextView13 != null)
            localTextView13.setVisibility(View.GONE);
        }
        else
        {
          if (localView37 != null)
            localView37.setVisibility(View.VISIBLE);

          if (localView38 != null)
            localView38.setVisibility(View.VISIBLE);

          if (localTextView13 != null)
          {
            localTextView13.setText(this.trackInfoShoutcast);
            localTextView13.setVisibility(View.VISIBLE);
          }

        }

        View localView39 = this.trackInfoView.findViewById(R.id.description_heading);
        View localView40 = this.trackInfoView.findViewById(R.id.description_line);

        TextView localTextView14 = (TextView)this.trackInfoView.findViewById(R.id.description_text);

        if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0))
        {
          if (localView39 != null)
            localView39.setVisibility(View.GONE);

          if (localView40 != null)
            localView40.setVisibility(View.GONE);

          if (localTextView14 != null)
            localTextView14.setVisibility(View.GONE);
        }
        else
        {
          if (localView39 != null)
            localView39.setVisibility(View.VISIBLE);

          if (localView40 != null)
            localView40.setVisibility(View.VISIBLE);

          if (localTextView14 != null)
          {
            localTextView14.setText(this.trackInfoDescription);
            localTextView14.setVisibility(View.VISIBLE);

            // The scroll restore is posted so it runs after layout. It happens only when a
            // description is present.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                public final void run()
                {
                  scrollView.scrollTo(0, Audio340055.this.trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    }
    else if (paramInt == 3)
    {
      // Preparing dialog 3 starts the fetch for trackInfoItem.
      final AudioItem localAudioItem = this.trackInfoItem;

      // With no item, the removal is posted rather than done here while the dialog is still being
      // prepared.
      if (localAudioItem == null)
      {
        if (this.handler != null)
        {
          this.handler.post(new Audio340055TrackInfoErrorRunnable(this));
        }
      }
      else if (localAudioItem.type.isLiveStream())
      {
        // A live stream is queried only when its URL differs from lastUrl. A null or repeated URL
        // shows the info with an empty result.
        if (isNewUrl(localAudioItem.uri))
        {
          this.trackInfoItem = localAudioItem;

          StreamInfoTask.DownloadListener local20 = new Audio340055DownloadListener(this, localAudioItem);
          StreamInfoTask localStreamInfoTask = new StreamInfoTask(local20);
          this.trackInfoTask = localStreamInfoTask;
          localStreamInfoTask.execute(new String[] { localAudioItem.uri });
        }
        else
        {
          showTrackInfo(localAudioItem, DownloadResult.empty());
        }
      }
      else
      {
        this.trackInfoItem = localAudioItem;

        TrackInfoListener local19 = new Audio340055TrackInfoListener(this, localAudioItem);
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(local19);
          this.trackInfoTask = localAssetInfoTask;
          try
          {
            String str4 = localAudioItem.uri;
            // Assets live under the playlist folder when one is set; for example, folder "audio"
            // and URI "001.mp3" open "audio/001.mp3".
            String str5 = this.playlist != null ? this.playlist.folder : null;

            if ((str5 != null) && (!"".equals(str5)))
              str4 = str5 + "/" + str4;

            AssetFileDescriptor descriptor = getAssets().openFd(str4);

            localAssetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
          }
          catch (IOException localIOException)
          {
            // If the asset cannot be opened, the info dialog still opens, with an empty result.
            localIOException.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;

            if (this.handler != null)
            {
              this.handler.post(new Audio340055ShowTrackInfoRunnable(this, localAudioItem));
            }
            return;
          }
        }
        else
        {
          FileInfoTask localFileInfoTask = new FileInfoTask(local19);
          this.trackInfoTask = localFileInfoTask;
          localFileInfoTask.execute(new String[] { localAudioItem.uri });
        }
      }
    }
  }

  /**
   * The same click listener is set for both buttons and tells them apart by the button id.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio340055_activity_title);
  }

  /**
   * Builds "title (artist, album, year)" from only the non-empty parts, then a space and the URI
   * for remote items. For example, title "A", album "B" and year "C" give "A (B, C)". Without a
   * title only the URI is used. A non-empty result is wrapped in listening_to; an empty one is
   * returned as it is.
   */
  private String describeTrack(AudioItem item)
  {
    String str1 = "";

    if (item != null)
    {
      String str2 = item.title;

      if ((str2 != null) && (str2.length() > 0))
      {
        String str3 = item.artist;
        String str4 = item.album;
        String str5 = item.year;
        boolean bool1 = (str3 != null) && (str3.length() > 0);
        boolean bool2 = (str4 != null) && (str4.length() > 0);
        boolean bool3 = (str5 != null) && (str5.length() > 0);

        if ((bool1) || (bool2) || (bool3))
        {
          str2 = str2 + " (";

          if (bool1)
          {
            str2 = str2 + str3;

            if (bool2)
              str2 = str2 + ", " + str4;

            if (bool3)
              str2 = str2 + ", " + str5;

          }
          else if (bool2)
          {
            str2 = str2 + str4;

            if (bool3)
              str2 = str2 + ", " + str5;
          }
          else if (bool3)
          {
            str2 = str2 + str5;
          }

          str2 = str2 + ")";
        }

        if (item.isRemote())
        {
          if (str2.length() > 0)
            str2 = str2 + " ";

          str2 = str2 + item.uri;
        }

        str1 = str2;
      }
      else
      {
        String str6 = item.uri;

        if ((str6 != null) && (str6.length() > 0))
          str1 = item.uri;
      }

    }

    return str1.length() > 0 ? getString(R.string.listening_to, new Object[] { str1 }) : "";
  }

  @Override
  protected final boolean shouldShowAds()
  {
    return adPolicy.isAllowed(this, "none");
  }

  /**
   * The adapter is created once; later calls swap its playlist. The row stored by savePosition is
   * scrolled to on every call.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null)
      return;

    if (this.recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio340055);

      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter2 = (PlaylistAdapter)this.recyclerView.getAdapter();

      if (localPlaylistAdapter2 != null)
        localPlaylistAdapter2.setPlaylist(this.playlist);
    }

    SharedPreferences prefs = getPreferences(0);

    if (prefs != null)
    {
      int i = prefs.getInt("listIndex", 0);

      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(i);
    }

    // A pending autoplay starts the first track only when the service is stopped, or paused on a
    // different playlist. The flag is cleared whether or not anything played.
    if ((this.expandPending) && (this.playlist != null) && (this.audioService != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      int j = this.playlist.isSameAs(localPlaylist) ? 1 : 0;

      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (j == 0)))
        playTrack(0);

      this.expandPending = false;
    }
  }

  private void setTrackTitle(String paramString)
  {
    // statusText is written in onSaveInstanceState, so the title survives recreation.
    this.statusText = paramString;

    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));

    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  private void setCurrentTimeText(String paramString)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));

    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  private void setTotalTimeText(String paramString)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));

    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

  /**
   * -1 derives the accent as the contrast colour of the toolbar theme; if the theme attribute is
   * missing (0), the previous accent is kept. The secondary colour defaults to the accent.
   */
  private void applyThemeColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (j != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
        this.accentColor = paramInt;
      }
    }
    else
    {
      this.accentColor = paramInt;
    }

    this.secondaryColor = this.accentColor;

    int i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (i != 0)
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, i), this.accentColor);

    ImageView localImageView1 = (ImageView)findViewById(R.id.play);

    if (localImageView1 != null)
      localImageView1.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    ImageView localImageView2 = (ImageView)findViewById(R.id.pause);

    if (localImageView2 != null)
      localImageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    TextView localTextView1 = (TextView)findViewById(R.id.track_title);

    if (localTextView1 != null)
      localTextView1.setTextColor(this.accentColor);

    TextView localTextView2 = (TextView)findViewById(R.id.time_current);

    if (localTextView2 != null)
      localTextView2.setTextColor(this.accentColor);

    ImageView localImageView3 = (ImageView)findViewById(R.id.prev);

    if (localImageView3 != null)
      localImageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    ImageView localImageView4 = (ImageView)findViewById(R.id.next);

    if (localImageView4 != null)
      localImageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    ImageView localImageView5 = (ImageView)findViewById(R.id.indicator_shuffle);

    if (localImageView5 != null)
      localImageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

    ImageView localImageView6 = (ImageView)findViewById(R.id.indicator_repeat);

    if (localImageView6 != null)
      localImageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

    TextView localTextView3 = (TextView)findViewById(R.id.time_total);

    if (localTextView3 != null)
      localTextView3.setTextColor(this.accentColor);
  }

  /**
   * Walks the playlist in the background and brings cache entries into line with storage and with
   * the service. Returns whether any entry changed.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio340055 activity;

    CacheSyncTask()
    {
    }

    private boolean fileExists(AudioCacheService cacheService, String paramString)
    {
      return (paramString != null) && (paramString.length() > 0) && (new File(cacheService.getItemPath(paramString)).exists());
    }

    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      boolean bool1 = false;
      Playlist playlist = this.activity.playlist;
      AudioCacheService cacheService = this.activity.cacheService;
      AudioService audioService = this.activity.audioService;

      // Without a playlist or a bound cache service, nothing is changed and false is returned.
      if ((playlist == null) || (cacheService == null))
      {
        if (playlist != null)
        {
          AudioCacheService localAudioCacheService = cacheService;
        }
      }
      else
      {
        boolean bool2 = CacheSettings.isCacheEnabled();
        boolean bool3 = CacheSettings.isAutoDownloadEnabled();
        AudioItem localAudioItem1;
        int i;
        int j;
        if (audioService != null)
        {
          boolean bool4 = playlist.isSameAs(audioService.getPlaylist());

          // When the service plays another playlist, AudioItem.none() is used so that no row
          // matches as current.
          if (bool4)
            localAudioItem1 = audioService.getCurrentItem();
          else
            localAudioItem1 = AudioItem.empty();
          i = playlist.size();

          j = 0;
          // Cancellation is checked between items, so cancel stops the walk at the next row.
          while ((j < i) && (!isCancelled()))
          {
            AudioItem localAudioItem2 = playlist.getItem(j);

            if (localAudioItem2 != null)
            {
              String str = localAudioItem2.uri;
              boolean bool5 = localAudioItem2.isSameAs(localAudioItem1);

              if (cacheService.hasItem(str))
              {
                CacheItem cacheItem = cacheService.getItem(str);

                // A saved entry is unmarked when storage is not mounted or its file is gone.
                if ((cacheItem.saved) && ((!bool2) || (!fileExists(cacheService, str))))
                {
                  cacheService.setItemSaved(str, false);

                  bool1 = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;

                // Queued entries are restarted only when downloading is allowed and the item is a
                // downloadable, non-live track.
                if ((bool3) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream()))
                    cacheService.downloadFile(localAudioItem2.uri, false, false);
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool5)))
                {
                  // Playing or streaming entries other than the service's current track in this
                  // playlist are reset to STOPPED.
                  cacheService.setItemState(str, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }

              // The current track gets STREAMING, PLAYING or PAUSED from the service. A stopped
              // service leaves it untouched.
              if ((bool4) && (bool5))
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                    cacheService.setItemState(str, CacheItem.CacheState.STREAMING);
                  else
                    cacheService.setItemState(str, CacheItem.CacheState.PLAYING);
                  bool1 = true;
                }
                else if (audioService.isPaused())
                {
                  cacheService.setItemState(str, CacheItem.CacheState.PAUSED);
                  bool1 = true;
                }
              }
            }
            j++;
          }
        }
        else
        {
          // Without a service, only the saved flags are checked.
          i = playlist.size();

          j = 0;
          while ((j < i) && (!isCancelled()))
          {
            localAudioItem1 = playlist.getItem(j);

            if (localAudioItem1 != null)
            {
              String str = localAudioItem1.uri;

              if ((cacheService.hasItem(str)) && (cacheService.getItem(str).saved) && ((!bool2) || (!fileExists(cacheService, str))))
              {
                cacheService.setItemSaved(str, false);

                bool1 = true;
              }
            }

            j++;
          }
        }
      }

      return new Boolean(bool1);
    }

    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean)paramObject;

      // The list is redrawn only when something changed and the task was not cancelled.
      if ((!isCancelled()) && (localBoolean.booleanValue()))
      {
        if (this.activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    protected final void onCancelled()
    {
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String str = intent.getAction();

      if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(str))
        "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(str);
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String str = intent.getAction();

      // Every broadcast is dropped unless the service plays this activity's playlist, so playback
      // of any other playlist never updates these controls.
      if (!Audio340055.this.isPlayingCurrentPlaylist())
        return;

      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(str))
      {
        String str1 = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
        intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

        // The STATE extra must be a PlaybackState name; valueOf throws on a null or unknown name.
        switch (AudioService.PlaybackState.valueOf(str1))
        {
        case Preparing:
          if (Audio340055.this.audioService != null)
            Audio340055.this.setTrackTitle(Audio340055.this.audioService.getNowPlayingText());

          Audio340055.this.updateControls(true);
          Audio340055.this.stopBlinking();

          if (Audio340055.this.seekBar != null)
            Audio340055.this.seekBar.setProgress(0);

          Audio340055.this.setCurrentTimeText("0:00");
          break;
        case Stopped:
          Audio340055.this.resetProgress();
          Audio340055.this.updateControls(false);
          Audio340055.this.stopBlinking();

          // The title is cleared on stop, except when it already shows the no_track text.
          if ((Audio340055.this.statusText != null) && (!Audio340055.this.statusText.equals(Audio340055.this.getString(R.string.no_track))))
            Audio340055.this.setTrackTitle("");

          break;
        case Playing:
          Audio340055.this.refreshPlaybackUi();
          Audio340055.this.updateControls(true);
          Audio340055.this.stopBlinking();
          break;
        case Paused:
          Audio340055.this.updateControls(false);
          Audio340055.this.startBlinking();
          break;
        default:
          break;
        }

        // After any state change the list rows are rebound.
        RecyclerView.Adapter adapter = Audio340055.this.recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();

        return;
      }

      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(str))
      {
        if (Audio340055.this.seekBar != null)
        {
          int j = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
          Audio340055.this.seekBar.setProgress(j);

          String str3 = TimeFormatter.format(j);
          Audio340055.this.setCurrentTimeText(str3);
        }

        return;
      }

      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str))
      {
        String str4 = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

        if ((str4 != null) && (str4.length() != 0))
        {
          // A non-empty text that arrives after playback has stopped is blanked, unless the title
          // currently shows no_track. An empty or null text becomes no_track.
          if ((Audio340055.this.audioService != null) && (Audio340055.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio340055.this.statusText != null) && (!Audio340055.this.statusText.equals(Audio340055.this.getString(R.string.no_track))))
          {
            str4 = "";
          }
        }
        else
        {
          str4 = Audio340055.this.getString(R.string.no_track);
        }

        Audio340055.this.setTrackTitle(str4);
        return;
      }

      // TRACK_CHANGED passes the filter but changes nothing here. Only ERROR is handled, and only
      // a non-null message replaces the title.
      if ((!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(str)) && ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(str)))
      {
        String str5 = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");

        if (str5 != null)
          Audio340055.this.setTrackTitle(str5);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String str = intent.getAction();

      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str))
      {
        boolean bool1 = true;

        // Decided before this.playlist is replaced below, so it compares the service's playlist
        // with the previous one. True when the service has no playlist or plays the same one;
        // false when there is no service.
        if ((Audio340055.this.audioService == null) || ((Audio340055.this.audioService.getPlaylist() != null) && (!Audio340055.this.audioService.getPlaylist().isSameAs(Audio340055.this.playlist))))
          bool1 = false;
        Playlist.RepeatMode localRepeatMode = Audio340055.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio340055.this.getPlaylistMode();

        Playlist localPlaylist3 = Audio340055_PlaylistManager.getCurrentPlaylist();

        if (localPlaylist3 != null)
        {
          Audio340055.this.playlist = localPlaylist3;
          // Repeat and shuffle modes from the stored preferences replace whatever the loaded
          // playlist held.
          Audio340055.this.playlist.repeatMode = localRepeatMode;
          Audio340055.this.playlist.shuffleMode = localShuffleMode;

          Audio340055.this.syncServicePlaylist(Audio340055.this.playlist);
          Audio340055.this.refreshPlaylistView();
          // The list can arrive after the cache connection, so it is synced again here.
          if (Audio340055.this.cacheService != null)
          {
            if (Audio340055.this.cacheTask != null)
              Audio340055.this.cacheTask.cancel(true);
            Audio340055.this.cacheTask = new CacheSyncTask();
            Audio340055.this.cacheTask.activity = Audio340055.this;
            Audio340055.this.cacheTask.execute();
          }

          Audio340055.this.updateModeIndicators();

          // Saved again through the manager right after loading.
          Audio340055.this.savePlaylist();

          if (bool1)
          {
            Audio340055.this.audioService.setPlaylist(Audio340055.this.playlist);

            Audio340055.this.audioService.trackIndex = 0;
          }

          Audio340055.this.refreshPlaybackUi();

          if ((Audio340055.this.audioService != null) && (Audio340055.this.isPlayingCurrentPlaylist()) && (Audio340055.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio340055.this.startBlinking();
        }
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        // Nothing could be loaded, so the playlist is built from the resource arrays instead.
        Audio340055.this.expandPlaylist();
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        boolean bool2 = true;

        if ((Audio340055.this.audioService == null) || ((Audio340055.this.audioService.getPlaylist() != null) && (!Audio340055.this.audioService.getPlaylist().isSameAs(Audio340055.this.playlist))))
          bool2 = false;
        Playlist.RepeatMode localRepeatMode = Audio340055.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio340055.this.getPlaylistMode();

        Playlist localPlaylist2 = Audio340055_PlaylistManager.getCurrentPlaylist();

        if (localPlaylist2 != null)
        {
          Audio340055.this.playlist = localPlaylist2;
          Audio340055.this.playlist.repeatMode = localRepeatMode;
          Audio340055.this.playlist.shuffleMode = localShuffleMode;

          Audio340055.this.syncServicePlaylist(Audio340055.this.playlist);
          Audio340055.this.refreshPlaylistView();
          if (Audio340055.this.cacheService != null)
          {
            if (Audio340055.this.cacheTask != null)
              Audio340055.this.cacheTask.cancel(true);
            Audio340055.this.cacheTask = new CacheSyncTask();
            Audio340055.this.cacheTask.activity = Audio340055.this;
            Audio340055.this.cacheTask.execute();
          }

          Audio340055.this.updateModeIndicators();

          if (bool2)
          {
            Audio340055.this.audioService.setPlaylist(Audio340055.this.playlist);

            Audio340055.this.audioService.trackIndex = 0;
          }
        }

        // The spinner stops even when getCurrentPlaylist returned null.
        Audio340055.this.stopRefreshing();
      }
      else if ((!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) && ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.ERROR".equals(str)))
      {
        String str1 = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");

        if (str1 != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(str1);

          // Only an expansion error ends the spinner; load and save errors leave the UI as it is.
          // PlaylistStatus.valueOf throws for a name it does not know.
          switch (status)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            Audio340055.this.stopRefreshing();

            break;
          default:
            break;
          }

        }
      }
    }
  }
}
