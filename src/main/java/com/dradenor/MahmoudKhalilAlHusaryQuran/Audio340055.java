/*
 * Runs the audio playlist screen: it builds or loads a playlist from resource arrays, shows it in
 * a RecyclerView, and drives playback by binding to AudioService and sending it play, pause, stop,
 * previous and next intents. onStart binds AudioService and AudioCacheService and registers three
 * broadcast receivers, and onStop undoes all of that, so the two methods must stay paired.
 * Playlists returned by Audio340055_PlaylistManager arrive by broadcast, replace the activity's
 * playlist, are handed to the service, and start a CacheSyncTask that reconciles cache records
 * with what is playing. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the activity's and the service's playlists. The context menu can also set a track as a system
 * sound after two permission steps, or open a track info dialog filled by background tasks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Implements the control-bar click handler and the adapter's item click and context-menu
 * callbacks, which is why refreshPlaylistView passes this activity to the adapter three times.
 */
public class Audio340055 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean firstStart = true;
  /**
   * Static, so every instance of this activity shares it; shouldShowAds asks it with the placement
   * name "none".
   */
  private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
  /**
   * Background of the music_controls bar; applyColors changes it only when a color other than -1
   * arrives.
   */
  private int controlsColor;
  /**
   * Last text passed to setTrackTitle. It is saved under StatusText and reapplied in onCreate, and
   * it is compared with the no_track string to decide whether a stop clears the title.
   */
  private String statusText;
  /**
   * Set in onServiceConnected from the binder's reference and cleared in onDestroy. Many methods
   * null-check it, because clicks and broadcasts can arrive before binding completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheConnected;
  /**
   * Bound cache service. When it is null, download and delete requests fall back to sending
   * intents to AudioCacheService instead of calling it directly.
   */
  private AudioCacheService cacheService;
  /**
   * Each receiver is non-null only while it is registered: onStart creates and registers it, and
   * onStop unregisters it and clears the field, so the null check in onStart prevents a double
   * registration.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * At most one CacheSyncTask is kept here. A newly delivered playlist cancels the old task before
   * starting another, and onStop cancels whatever is running.
   */
  private CacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog's scroll view. It is captured when state is saved and
   * reapplied after the description text is set.
   */
  int trackInfoScrollY;
  /**
   * Contents of the track info dialog. fillTrackInfo writes them, the instance state bundle
   * carries them across recreation, and onPrepareDialog reads them.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched for dialog 3. It is parceled across recreation, and its
   * presence makes onCreate ask for the stored playlist with a maximum age of 0.
   */
  AudioItem trackInfoItem;
  /**
   * Background task that fills the info dialog. The progress dialog's cancel listener and
   * onDestroy both cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewUrl. A live stream whose uri equals this value shows empty stream details
   * instead of starting a fetch. Being volatile, a write from one thread is visible to reads on
   * another.
   */
  volatile String lastUrl;
  /**
   * True when Playlist.isExpandable reports that the resource arrays need the playlist manager
   * service. The playlist is then loaded or expanded asynchronously instead of being built in
   * place, and onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * When set, refreshPlaylistView or onServiceConnected starts track 0 on the connected service
   * and then clears the flag.
   */
  private boolean expandPending;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item. It is null before the menu exists or when no refresh is needed;
   * startRefreshing puts a progress action view on it.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a spinner that was requested while refreshItem was still null, so that
   * onCreateOptionsMenu can start it later. It is saved as StartProgressWhenActionReady.
   */
  private boolean refreshPending;
  /**
   * Decides whether the refresh menu item is kept. onCreate sets it to true only for expandable
   * playlists.
   */
  private boolean needsRefresh;
  /**
   * True while the info dialog is open. Its OK and cancel listeners clear it, it is saved with the
   * state, and on recreation it forces a zero maximum age for the playlist load.
   */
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
   * -1 means not yet resolved; onCreate fills it from ThemeColors once.
   */
  int themeId = -1;
  /**
   * Menu group (1 to 3) and playlist index of a sound request that is waiting on a permission,
   * with -1 meaning nothing is pending. Both are set together and reset together once the request
   * is applied or refused.
   */
  private int pendingType = -1;
  private int pendingTrack = -1;
  private PlayerType playbackMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint for play, pause, previous, next and the title and time text; applyThemeColors replaces
   * this initial value.
   */
  private int accentColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives it
   * from accentColor.
   */
  private int secondaryColor = -536870913;
  /**
   * serviceBound is set only in onServiceConnected, while serviceStarting marks a bind that has
   * been requested. onStop unbinds when either one is true.
   */
  private boolean serviceBound = false;
  private boolean serviceStarting = false;
  /**
   * Feature switches, checked both when the menus are built and again when an item is chosen.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the paused-time blink, flipped on every blinker tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is being constructed, so it is tied to that thread's looper and
   * posted runnables run on the main thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;

  /**
   * Once the service is bound, adopts the service's playlist if it plays the same list, otherwise
   * gives the service this activity's playlist, and then refreshes the seek bar and mode
   * indicators.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries a reference to the service. The cast requires AudioService to return a
      // ServiceBinder.
      Audio340055.this.audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
      Audio340055.this.serviceBound = true;

      // Refreshing first lets the seek bar and title show the service's state before the playlists
      // are reconciled.
      Audio340055.this.refreshPlaybackUi();

      // A paused service that plays this list makes the current-time text blink.
      if ((Audio340055.this.isPlayingCurrentPlaylist()) && (Audio340055.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Audio340055.this.startBlinking();

      if ((Audio340055.this.playlist != null) && (Audio340055.this.audioService != null))
      {
        Playlist playlist = Audio340055.this.audioService.getPlaylist();

        // An empty or missing service playlist is replaced by ours, and a matching one is adopted.
        // A different non-empty one is left untouched.
        if ((playlist != null) && (playlist.size() != 0))
        {
          // adopt the service's copy when it plays the same playlist
          if (Audio340055.this.playlist.isSameAs(playlist))
          {
            // Taking the service's object keeps its current index and playback state, so the rows
            // show the playing track. Autoplay is turned off so the handover itself does not start
            // playback.
            Audio340055.this.playlist = playlist;
            Audio340055.this.audioService.trackIndex = 0;
            Audio340055.this.audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)Audio340055.this.recyclerView.getAdapter();

            if (adapter != null)
              adapter.setPlaylist(playlist);
          }
        }
        else
        {
          // Reached only when the service holds no tracks. Autoplay stays off, so binding alone
          // never starts playback.
          Audio340055.this.audioService.setPlaylist(Audio340055.this.playlist);
          Audio340055.this.audioService.trackIndex = 0;
          Audio340055.this.audioService.setAutoPlay(false);
        }

        // A pending autoplay request starts the first track once, then the flag is cleared.
        if (Audio340055.this.expandPending)
        {
          Audio340055.this.playTrack(0);
          Audio340055.this.expandPending = false;
        }
      }

      // Indicators are repainted from the stored preferences, not from the service.
      Audio340055.this.updateModeIndicators();
    }

    // Only clears the flag; the audioService reference stays until onDestroy.
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio340055.this.serviceBound = false;
    }
  };

  /**
   * Each tick flips currentTimeView between visible and invisible, and BlinkTimer sets the
   * interval. stopBlinking restores visibility afterwards, since stopping mid-cycle could leave
   * the view hidden.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    public final void run()
    {
      if (Audio340055.this.currentTimeView != null)
      {
        if (Audio340055.this.blinkVisible)
          Audio340055.this.currentTimeView.setVisibility(View.VISIBLE);
        else
          Audio340055.this.currentTimeView.setVisibility(View.INVISIBLE);

        Audio340055.this.blinkVisible = !Audio340055.this.blinkVisible;
      }
    }
  });

  /**
   * Polls the service once a second while it plays: it copies the position into the seek bar and
   * the current-time text, and reposts itself through the seek bar only while playback continues,
   * so it ends by itself after a pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (Audio340055.this.audioService != null)
      {
        if (Audio340055.this.seekBar != null)
        {
          int position = Audio340055.this.audioService.getPosition();

          // getPosition returns -1 when no position is known. The bar then receives -1, which a
          // SeekBar clamps to its minimum of 0, and the text shows 0:00.
          if (position != -1)
          {
            Audio340055.this.seekBar.setProgress(position);
            Audio340055.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio340055.this.seekBar.setProgress(position);
            Audio340055.this.setCurrentTimeText("0:00");
          }

          // The repost goes through the seek bar's message queue, so it runs on the UI thread.
          if (Audio340055.this.audioService.isPlaying())
            Audio340055.this.seekBar.postDelayed(Audio340055.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels the
   * cache sync, unbinds both services and unregisters the receivers. The view fields held here are
   * dropped so that the next refresh looks them up again.
   */
  protected void onStop()
  {
    super.onStop();

    // The isSaving check keeps a second save request from being queued behind one that is already
    // running.
    if ((this.playlistExpandable) && (!Audio340055_PlaylistManager.isSaving(this)))
      savePlaylist();

    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    // An unbind is also needed while the bind is still pending (serviceStarting), because
    // bindService has already been called.
    if ((this.serviceBound) || (this.serviceStarting))
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    // The time text is forced visible so that a stop in the middle of a blink does not leave it
    // hidden on return.
    if (this.blinker != null)
      this.blinker.stop();
    if (this.currentTimeView != null)
      this.currentTimeView.setVisibility(View.VISIBLE);
    // Unbound without a condition, because onStart binds the cache service on every start.
    unbindService(this.cacheConnection);
    this.cacheConnected = false;
    this.cacheService = null;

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

    // Clearing trackTitleView makes refreshPlaybackUi take the title from the service on the next
    // start, since it only sets the title when this field is null.
    this.trackTitleView = null;
    this.seekBar = null;

    // The spinner is dropped so that a menu rebuilt later does not show a stale one.
    stopRefreshing();
  }

  /**
   * When the cache service connects, asks it to load its stored records from Audio340055_cache.dat
   * and starts a CacheSyncTask unless one is already running.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      Audio340055.this.cacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
      Audio340055.this.cacheConnected = true;

      Audio340055.this.cacheService.queueLoad("Audio340055_cache.dat");
      // cacheTask is cleared only in onStop, so a task already started by a playlist broadcast
      // prevents a second one here.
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
      // Clears the loader field along with the connection flag; cacheService itself stays until
      // onStop.
      Audio340055.this.metadataTask = null;
    }
  };

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * A newColor of -1 leaves the controls background as it is. activeColor goes through
   * applyThemeColors, where -1 means the color is resolved from the toolbar theme.
   */
  @Override
  protected final void applyColors(int newColor, int activeColor)
  {
    if (newColor != -1)
    {
      this.controlsColor = newColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

      if (controls != null)
        controls.setBackgroundColor(this.controlsColor);
    }
    applyThemeColors(activeColor);
  }

  /**
   * Menu group ids are the action codes that onContextItemSelected reads back: 6 track info, 1
   * ringtone, 2 notification sound, 3 alarm sound and 4 share. The item id carries the playlist
   * position, and an invalid position adds nothing.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);

      // A null item still gets the sound and share entries, only with the generic header and no
      // info entry.
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only where isPhoneAvailable holds, matching the refusal in
      // setAsSystemSound.
      if ((this.ringtoneEnabled) && (isPhoneAvailable()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

      if (this.notificationSoundEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

      if (this.alarmSoundEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

      if (this.shareTrackEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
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

  /**
   * True for a non-null url that differs from lastUrl. A null url is never new, so an item without
   * a uri shows empty stream details instead of starting a fetch.
   */
  private boolean isNewUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastUrl));
  }

  /**
   * Inflates the controls, wires up the buttons and restores dialog and refresh state, then
   * obtains the playlist in one of three ways: asks the manager to load the stored file
   * (expandable), builds it directly from resource arrays (not expandable), or, when the manager
   * is already loading, waits for its broadcast.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    boolean restoringTrackInfo = false;

    setActivityTitle(R.string.Audio340055_activity_title);

    // The stub swaps in music_controls. An inflated id of View.NO_ID lets the inflated root
    // keep its own id.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);

      View view = stub.inflate();

      // If inflation yields nothing, the stub is hidden so that it takes no space.
      if (view == null)
        stub.setVisibility(View.GONE);
    }

    // Each button field is looked up only when it is still null; updateControls does the same lazy
    // lookup.
    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));

    if (this.playButton != null)
      this.playButton.setOnClickListener(this);

    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));

    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);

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

    // The layout must contain R.id.recycler, because the result is used without a null check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // A fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
    // notifyDataSetChanged calls do not resize the list.
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeId == -1)
      this.themeId = ThemeColors.getThemeId(this);

    // Every key read here is written by onSaveInstanceState and must keep the same spelling.
    // restoringTrackInfo ends true when the track info dialog was open or its item was still
    // being fetched.
    if (savedInstanceState != null)
    {
      // restoringTrackInfo starts from the dialog flag and becomes true as well when a pending
      // fetch item was saved.
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = this.showingTrackInfo;
      this.lastUrl = savedInstanceState.getString("LastBad7Html");

      this.trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));

      if (this.trackInfoItem != null)
        restoringTrackInfo = true;

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");

      if (this.statusText != null)
        setTrackTitle(this.statusText);

      this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Cleared after the restore, so a recreated activity carries no autoplay request.
    this.expandPending = false;

    // While the manager is mid-load, its result arrives by broadcast, so no second load is issued
    // here.
    if (!Audio340055_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio340055_track_types, R.array.Audio340055_track_files);

      if (this.playlistExpandable)
      {
        this.needsRefresh = true;
        // Worked example: a fresh start with no dialog sends 86400000 ms (24 hours) as the maximum
        // age; if the info dialog was open or its item was being fetched, 0 is sent instead.
        long maxAge = (!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L;

        loadPlaylist(maxAge);
      }
      else
      {
        // Non-expandable lists are built synchronously from the four parallel resource arrays,
        // with the stored shuffle and repeat modes. The id string is the same one that
        // expandPlaylist uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340055/playlist_817945_548182_340055";

        Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio340055_track_files, R.array.Audio340055_track_titles, R.array.Audio340055_track_descriptions, R.array.Audio340055_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        this.playlist = builder.build();

        refreshPlaylistView();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, the expandable flag is computed here, since no
      // bundle supplied it.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio340055_track_types, R.array.Audio340055_track_files);
        this.needsRefresh = this.playlistExpandable;
      }

      // Restarts the menu spinner when an expansion is still running. startRefreshing defers it if
      // the menu item does not exist yet.
      if (Audio340055_PlaylistManager.isExpanding(this))
        startRefreshing();
    }

    // The hardware volume keys adjust playback.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null)
      this.rotation = display.getRotation();

    // -1 tells applyThemeColors to take the accent from the toolbar theme's text color.
    applyThemeColors(-1);
  }

  /**
   * Removes share when it is disabled and refresh when it is not needed. When refresh stays and a
   * spinner was deferred, the spinner starts now that refreshItem exists. The inflater and menu
   * are finally passed to the base class's createOptionsMenu.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (this.shareMenuEnabled)
    {
      MenuItem menuItem = menu.findItem(R.id.share);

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
      menu.removeItem(R.id.share);
    }

    // refreshItem must be assigned before startRefreshing, otherwise the spinner would be deferred
    // again.
    if (this.needsRefresh)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.refreshPending)
        startRefreshing();
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Cancels any track info fetch and drops the service reference; the binding itself was already
   * released in onStop.
   */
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

  /**
   * Checks the submenu entry that matches the stored modes every time the menu opens. Any shuffle
   * mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ALL_TRACKS
   * or ONE_TRACK checks repeat_mode_off.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

    SubMenu subMenu;
    if (shuffleItem != null)
    {
      subMenu = shuffleItem.getSubMenu();

      if (subMenu != null)
      {
        int checkedId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem checkedItem = subMenu.findItem(checkedId);

        if (checkedItem != null)
          checkedItem.setChecked(true);
      }

    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

    if (repeatItem != null)
    {
      subMenu = repeatItem.getSubMenu();

      if (subMenu != null)
      {
        int checkedId;
        switch (getRepeatMode())
        {
        case ALL_TRACKS:
          checkedId = R.id.repeat_mode_all;
          break;
        case ONE_TRACK:
          checkedId = R.id.repeat_mode_single;
          break;
        default:
          checkedId = R.id.repeat_mode_off;
          break;
        }

        MenuItem checkedItem = subMenu.findItem(checkedId);

        if (checkedItem != null)
          checkedItem.setChecked(true);

      }

    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Dispatches the toolbar items. Refresh saves the scroll position before re-expanding, so that
   * refreshPlaylistView can scroll back to it.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int handled;

    switch (item.getItemId())
    {
    case R.id.refresh:
      // The saved listIndex is what refreshPlaylistView scrolls to once the expanded list arrives.
      savePosition();

      expandPlaylist();

      getEventName();
      getString(R.string.Audio340055_activity_title);

      handled = 1;
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = 1;
      break;
    case R.id.stop:
      if (this.audioService != null)
      {
        // The action string comes from the service, and the intent targets the service's own
        // class.
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(stopIntent);
      }

      handled = 1;
      break;
    // Share text prefers the service's now-playing text followed by a remote item's uri. Without a
    // service track it describes the playlist's current item, and an empty result falls back to
    // listening_to with the app name.
    case R.id.share:
      String shareText = "";

      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();

        // The no_track placeholder is never shared as a title.
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          shareText = getString(R.string.listening_to, new Object[] { nowPlaying });

        AudioItem currentItem = this.audioService.getCurrentItem();

        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (shareText.length() > 0)
            shareText = shareText + " ";

          shareText = shareText + currentItem.uri;
        }

      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        shareText = describeTrack(this.playlist.getCurrentItem());
      }

      String text = shareText.length() == 0 ? getString(R.string.listening_to, new Object[] { ThemeColors.getAppName(this, this.themeId) }) : shareText;

      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(shareIntent);

      handled = 1;
      break;
    // Shuffle entries are applied but still passed on to super, because handled stays 0.
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = 0;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = 0;
      break;
    case R.id.repeat_mode_off:
      // Repeat changes count as handled only when a playlist exists; otherwise they pass to the
      // superclass with nothing applied.
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = 1;
      }
      else
        handled = 0;

      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = 1;
      }
      else
        handled = 0;

      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = 1;
      }
      else
        handled = 0;

      break;
    default:
      handled = 0;
      break;
    }

    // handled is 1 when the item was handled here; 0 hands it to the superclass.
    if (handled == 0)
      return super.onOptionsItemSelected(item);

    return true;
  }

  /**
   * The item id is the playlist position and the group id is the action. Groups 1 to 6 come from
   * onCreateItemContextMenu, and groups 11 to 19 act on the item at that position through the
   * cache or audio service.
   */
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int position = menuItem.getItemId();

    // -1 is the id of items that were not created for a playlist row, so they go to the
    // superclass.
    if (position == -1)
      return super.onContextItemSelected(menuItem);

    int groupId = menuItem.getGroupId();

    // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the fetch. True is
    // returned even when no item is found.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(position);

        if (item != null)
        {
          item.type.isLiveStream();
          this.trackInfoItem = item;
          showDialog(3);
        }
      }

      return true;
    }

    groupSwitch: switch (groupId)
    {
    case 1:
      // Without WRITE_SETTINGS, the system settings screen is requested first, and
      // onActivityResult with code 50 then resumes at the storage permission step. Groups 2 and 3
      // follow the same two steps.
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings())
          requestStoragePermissionAndApply(1, position);
        else
          requestWriteSettingsPermission(1, position);

        return true;
      }
      break;
    case 2:
      if (this.notificationSoundEnabled)
      {
        if (canWriteSettings())
          requestStoragePermissionAndApply(2, position);
        else
          requestWriteSettingsPermission(2, position);

        return true;
      }
      break;
    case 3:
      if (this.alarmSoundEnabled)
      {
        if (canWriteSettings())
          requestStoragePermissionAndApply(3, position);
        else
          requestWriteSettingsPermission(3, position);

        return true;
      }
      break;
    // Sharing a row builds its text with describeTrack. Failures show a toast and fall through to
    // the final return true.
    case 4:
      if (this.shareTrackEnabled)
      {
        Intent intent = null;

        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(position);

          if (item != null)
          {
            String trackText = describeTrack(item);
            String shareText = trackText.length() == 0 ? getString(R.string.listening_to, new Object[] { ThemeColors.getAppName(this, this.themeId) }) : trackText;

            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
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

        if (intent != null)
        {
          startActivity(intent);
          return true;
        }
      }
      break;
    default:
      switch (groupId)
      {
      // Starts a download with the third flag true, mirroring the AUTOPLAY extra used in the
      // intent fallback. Live streams and items that cannot be downloaded are skipped.
      case 11:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(position);

          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
          {
            if (this.cacheService != null)
            {
              this.cacheService.downloadFile(item.uri, false, true);
            }
            else
            {
              Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
              startService(intent);
            }
            // This break leaves only the inner switch, so control reaches the return true below
            // it.
            break;
          }
        }
        // Labeled breaks leave the outer switch and reach the final return true, so every group
        // from 11 to 19 reports the item as handled.
        break groupSwitch;
      // Same as group 11 but with autoplay off, and it returns as soon as the request is sent.
      case 12:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(position);

          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
          {
            if (this.cacheService != null)
            {
              this.cacheService.downloadFile(item.uri, false, false);
              return true;
            }

            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        break groupSwitch;
      // Cancelling needs the bound cache service; there is no intent fallback.
      case 13:
        if ((this.playlist != null) && (this.cacheService != null))
        {
          AudioItem item = this.playlist.getItem(position);

          if (item != null)
          {
            this.cacheService.cancelDownload(item.uri);
            return true;
          }
        }
        break groupSwitch;
      // Groups 14 and 15 both play the chosen track.
      case 14:
      case 15:
        playTrack(position);
        break;
      // Pause (16) and stop (17) act only when the service plays this list and the position is its
      // current track; otherwise nothing is sent.
      case 16:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.trackIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return true;
        }
        break groupSwitch;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
        {
          this.audioService.trackIndex = 0;
          this.audioService.setAutoPlay(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return true;
        }
        break groupSwitch;
      // Rewinds a track. The playing current track seeks to 0, and the cached progress of any
      // position is reset to 0 when the cache service is bound. Rows are redrawn only when
      // something changed.
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed = false;

          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
          {
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);

            if (this.cacheService != null)
              this.cacheService.setItemProgress(this.playlist.getUri(position), 0);

            changed = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setItemProgress(this.playlist.getUri(position), 0);
            changed = true;
          }

          if (changed)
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
      // Deletes the cached file directly, or through a DELETE intent when the cache service is not
      // bound.
      case 19:
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(position);

          if (item != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.deleteCachedFile(item.uri);
              return true;
            }

            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
            startService(intent);
            return true;
          }
        }
        break groupSwitch;
      default:
        return super.onContextItemSelected(menuItem);
      }

      getEventName();
      getString(R.string.Audio340055_activity_title);
      return true;
    }

    return true;
  }

  /**
   * Code 50 is the return from the write-settings screen. If the permission is now held and a
   * request is pending, the storage permission step follows; otherwise the pending request is
   * forgotten.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    if (requestCode == 50)
      if (canWriteSettings())
      {
        if ((this.pendingType != -1) && (this.pendingTrack != -1))
          requestStoragePermissionAndApply(this.pendingType, this.pendingTrack);
      }
      else {
        this.pendingType = -1;
        this.pendingTrack = -1;
      }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is the menu group: 1 ringtone, 2 notification, 3 alarm. Alarm maps to sound
    // type 4. An empty result array applies nothing.
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSystemSound(this.pendingTrack, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSystemSound(this.pendingTrack, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSystemSound(this.pendingTrack, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending request is cleared in every case, including a denial and an empty result.
    this.pendingType = -1;
    this.pendingTrack = -1;
  }

  /**
   * On return to an expandable list, re-expands it if the manager's last status was EXPANDED, or
   * reloads the saved file with the 24-hour age limit if it was SAVED. Other statuses leave the
   * playlist as it is.
   */
  protected void onRestart()
  {
    super.onRestart();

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

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Saves the scroll position and playback index every time the activity leaves the foreground.
   */
  protected void onPause()
  {
    super.onPause();

    savePosition();

    this.configChanging = false;
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  protected void onUserLeaveHint()
  {
  }

  /**
   * Writes every key that onCreate reads. TrackInfoScrollY is written only while the dialog is
   * showing and has a scroll view; otherwise onCreate reads its default of 0.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (this.trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);

    outState.putString("LastBad7Html", this.lastUrl);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View view = this.trackInfoView.findViewById(R.id.scrollview);

      if (view != null)
      {
        this.trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }

    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
    outState.putBoolean("NeedRefreshAction", this.needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds both services and registers receivers for playback, ringtone and playlist manager
   * broadcasts, then refreshes the controls from whatever service is already bound.
   */
  protected void onStart()
  {
    super.onStart();

    this.playbackMode = PodcastPreferences.getPlayerType(this);

    // serviceStarting covers the gap between bindService and onServiceConnected, so a second start
    // does not bind twice. BIND_AUTO_CREATE creates the service if it is not running.
    if ((!this.serviceBound) && (!this.serviceStarting))
    {
      this.serviceStarting = true;

      Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Bound on every start without a guard; onStop unbinds it every time, which keeps the pair
    // balanced.
    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
      filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
      // Adding DEFAULT lets broadcasts that carry that category still match; intents with no
      // category match in any case.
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

  /**
   * Handles the control bar. Play hands this activity's playlist to the service and starts it at
   * the playlist's current index. Previous and next go to the service when it plays this list;
   * otherwise they only move the local selection and redraw the rows.
   */
  public void onClick(View view)
  {
    if (view == null)
      return;

    int id = view.getId();

    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        // The playlist is handed over on every press, so the service plays what this screen shows.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.trackIndex = 0;

        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

        // With no playlist the index sent is 0; with a playlist it is getCurrentIndex, which can
        // be -1 when nothing is selected.
        int trackIndex = 0;

        if (this.playlist != null)
          trackIndex = this.playlist.getCurrentIndex();

        playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
        startService(playIntent);

        getEventName();
        getString(R.string.Audio340055_activity_title);
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
      {
        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

        startService(pauseIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

        startService(stopIntent);
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());

        startService(prevIntent);
      }
      else if (this.playlist != null)
      {
        // When the service plays something else, previous only moves the local selection and
        // nothing plays.
        this.playlist.previous();

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());

        startService(nextIntent);
      }
      else if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // The toggle reads the stored preference, not the playlist's own field.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
      // new mode.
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
   * Reads PLAYLIST_MODE from the shared AudioActivity preferences and defaults to SEQUENTIAL when
   * it is unset. valueOf throws IllegalArgumentException for a stored name that is not a
   * ShuffleMode constant. The playlist and service fallbacks apply only when no preferences object
   * is returned.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
    Playlist.ShuffleMode shuffleMode = null;

    if (prefs != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

    if (shuffleMode == null)
    {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Same lookup for REPEAT_MODE, defaulting to OFF, with the same valueOf rule and the same
   * fallbacks.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
    Playlist.RepeatMode repeatMode = null;

    if (prefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

    if (repeatMode == null)
    {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  /**
   * Applies to the activity playlist, the service playlist and the stored preference. A null or
   * empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    // Shuffling reorders the local list at once; switching back to SEQUENTIAL only changes the
    // mode field here.
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }

    Playlist servicePlaylist = null;

    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;

      // The service's list is reshuffled only when its order differs from ours, so a list already
      // in our shuffled order is not shuffled again.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))))
        servicePlaylist.shuffle();
    }

    updateShuffleButton(shuffleMode);

    SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the next getPlaylistMode sees the new value.
        editor.commit();
      }

    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Unlike shuffle, repeat goes through the service's setter rather than its playlist field. The
   * local playlist, the indicator and the REPEAT_MODE preference then follow.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);

    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;

    updateRepeatButton(repeatMode);

    SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }

    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * One Toast is reused, so rapid toggles replace its text instead of queueing several.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Gate for all service-side controls and for incoming broadcasts. It is false while the service
   * is unbound or no playlist exists.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    if ((this.audioService != null) && (this.playlist != null))
      return this.playlist.isSameAs(this.audioService.getPlaylist());
    return false;
  }

  /**
   * SHUFFLE keeps the current icon and tints it with accentColor. SEQUENTIAL and any other mode
   * reset the icon and use secondaryColor.
   */
  private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.secondaryColor;
        break;
      case SHUFFLE:
        color = this.accentColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon, while OFF and ALL_TRACKS show the plain icon. ONE_TRACK
   * and ALL_TRACKS are tinted with accentColor and OFF with secondaryColor. For ALL_TRACKS, the
   * colorPrimary filter is replaced by the final SRC_IN filter.
   */
  private void updateRepeatButton(Playlist.RepeatMode repeatMode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

    if (indicator != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.secondaryColor;
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.accentColor;
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.accentColor;
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }

      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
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
   * Places an expander-built playlist in the manager's static slot, then asks the manager service
   * to expand the four resource arrays and save the result to Audio340055_playlist.json.
   * PlaylistManagerReceiver handles the PLAYLIST_EXPANDED and ERROR broadcasts that end the
   * spinner started here.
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
   * Selects the index locally. When the adapter has an item there and the service is known, it
   * hands over the playlist and sends a play intent with TRACK_INDEX. If the service is not bound,
   * the same intent is used to bind; otherwise the controls refresh at once.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

    AudioItem item = null;

    if (adapter != null)
      item = (AudioItem)adapter.getItem(index);

    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.trackIndex = 0;
      this.audioService.setAutoPlay(false);

      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);

      startService(intent);

      // Clearing trackTitleView makes the next refresh take the title from the service.
      this.trackTitleView = null;

      if (!this.serviceBound)
      {
        this.serviceStarting = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Disables the seek bar unless the service plays this playlist. Otherwise it copies duration,
   * position and title from the service, starts the once-a-second updater while playing, installs
   * a listener that seeks on user drags, and sets the play and pause buttons.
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
          int position = 0;

          this.seekBar.setMax(this.audioService.getDuration());

          if (this.trackTitleView == null)
            setTrackTitle(this.audioService.getNowPlayingText());

          position = this.audioService.getPosition();

          String timeText = "";

          if (position != -1)
          {
            this.seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            timeText = "0:00";
          }

          setCurrentTimeText(timeText);

          int duration = this.audioService.getDuration();

          timeText = "";

          if (duration != -1)
            timeText = TimeFormatter.format(duration);
          else {
            timeText = "0:00";
          }
          setTotalTimeText(timeText);

          // Posting only while playing keeps a paused service from being polled; progressUpdater
          // then reposts itself for as long as playback lasts.
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          // Only user drags seek. The updater's own setProgress calls arrive with fromUser false,
          // so they never loop back into seekTo.
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio340055.this.audioService != null))
            {
              if (Audio340055.this.isPlayingCurrentPlaylist())
                Audio340055.this.audioService.seekTo(progress);

              String timeText = TimeFormatter.format(progress);

              Audio340055.this.setCurrentTimeText(timeText);
            }
          }

          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        boolean playing = this.audioService.isPlaying();

        updateControls(playing);
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Pause shows only when playing and the service plays this list; play shows in every other case,
   * so exactly one of the two is visible.
   */
  private void updateControls(boolean playing)
  {
    int showPause = 0;

    if ((playing) && (isPlayingCurrentPlaylist()))
      showPause = 1;

    if (this.playButton == null)
      this.playButton = ((ImageButton)findViewById(R.id.play));

    if (this.playButton != null)
      if (showPause != 0)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);

    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));

    if (this.pauseButton != null)
      if (showPause != 0)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
  }

  // without a menu item yet, remember to start once the menu is created
  private void startRefreshing()
  {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
    // refreshPending ends true exactly when the spinner could not be shown yet.
    this.refreshPending = (this.refreshItem == null);
  }

  private void stopRefreshing()
  {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
    this.refreshPending = false;
  }

  /**
   * maxAgeMillis is sent as the maximum age in milliseconds for the stored playlist file.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.action.LOAD", null, this, Audio340055_PlaylistManager.class);

    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340055_playlist.json");
    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    // A PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver fall back to expandPlaylist.
    startService(intent);
  }

  /**
   * Places the current playlist in the manager's static slot and asks the manager service to write
   * it to the same file that loadPlaylist reads.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.action.SAVE", null, this, Audio340055_PlaylistManager.class);

    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340055_playlist.json");

    Audio340055_PlaylistManager.setCurrentPlaylist(this.playlist);

    startService(intent);
  }

  /**
   * Writes the first fully visible row (0 when none is fully visible) to this activity's own
   * preferences, and with a playlist also its playback state name and current index.
   * refreshPlaylistView scrolls back to listIndex.
   */
  private void savePosition()
  {
    int position = 0;

    if (this.layoutManager != null)
    {
      position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

      if (position == -1)
        position = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null)
        {
          editor.putInt("listIndex", position);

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

  /**
   * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;

    playTrack(position);

    getEventName();
    getString(R.string.Audio340055_activity_title);
  }

  /**
   * Ends a track info request. It clears the task and item first, so a later state save does not
   * carry them, then on the main thread replaces progress dialog 3 with the filled info dialog 2,
   * scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;

    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        public final void run()
        {
          Audio340055.this.removeDialog(3);
          Audio340055.this.fillTrackInfo(item, result);
          Audio340055.this.trackInfoScrollY = 0;
          Audio340055.this.showingTrackInfo = true;
          Audio340055.this.showDialog(2);
          Audio340055.this.isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * With a non-empty result, the title becomes the item title, a blank line and the stream's song
   * title (when there is one), and the stream text lists online status, listeners, peak, maximum
   * and bitrate on separate lines. For example, title "A" with song "B" gives "A", two line
   * breaks, then "B". Otherwise only the title and description are set. Artist, album and year are
   * always cleared.
   */
  private void fillTrackInfo(AudioItem item, DownloadResult result)
  {
    String shoutcastText;

    // != compares identity, so only the instance returned by DownloadResult.empty() counts as
    // empty.
    if ((result != null) && (result != DownloadResult.empty()))
    {
      String newline = System.getProperty("line.separator");

      this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;

      String onlineText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String listenersText = getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) });
      String peakText = getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) });
      String maxText = getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) });
      String bitrateText = getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });

      shoutcastText = onlineText + newline + listenersText + newline + peakText + newline + maxText + newline + bitrateText;
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }

    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * True only when the cache service is bound and a file exists at its path for a non-empty uri.
   */
  private boolean isCachedFilePresent(String uri)
  {
    return (this.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.cacheService.getItemPath(uri)).exists());
  }

  // hands the playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();

      if (servicePlaylist != null)
      {
        Playlist.prepare();

        // If the service's list already matches ours, nothing is re-selected. If the service holds
        // a different playlist altogether, the method returns without handing anything over.
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;

          int index = servicePlaylist.getCurrentIndex();

          // When the service's index no longer points at its current item, the item is searched in
          // the new list first by item equality and then by uri. A result of -1 fails isValidIndex
          // and leaves the selection alone.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem item = this.audioService.getCurrentItem();

            if (item != null)
            {
              index = newPlaylist.indexOf(item);

              if (index == -1)
                index = newPlaylist.indexOfUri(item.uri);
            }
            else
            {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }

        // The playback state is copied so that the new list's rows show what the service is doing.
        newPlaylist.playbackState = this.audioService.getState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.trackIndex = 0;
    }
  }

  /**
   * Before API 23 the permission is granted at install, so true is returned; from API 23,
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this);

    return canWrite;
  }

  /**
   * Second permission step. It records the request, then applies it at once if
   * WRITE_EXTERNAL_STORAGE is held, or otherwise asks for it, after a rationale dialog when the
   * system says one is due. The request code is the menu group, which onRequestPermissionsResult
   * maps back to a sound type.
   */
  private void requestStoragePermissionAndApply(int type, int track)
  {
    this.pendingType = type;
    this.pendingTrack = track;

    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            // Any button other than BUTTON_POSITIVE forgets the pending request.
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // The request code is the pending menu group, 1 to 3.
              ActivityCompat.requestPermissions(Audio340055.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio340055.this.pendingType);

              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Audio340055.this.pendingType = -1;
              Audio340055.this.pendingTrack = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            Audio340055.this.pendingType = -1;
            Audio340055.this.pendingTrack = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      // Group 3 maps to sound type 4. An unknown group applies nothing but still clears the
      // pending request.
      switch (type)
      {
      case 1:
        setAsSystemSound(track, 1); break;
      case 2:
        setAsSystemSound(track, 2); break;
      case 3:
        setAsSystemSound(track, 4);
      }

      this.pendingType = -1;
      this.pendingTrack = -1;
    }
  }

  /**
   * A missing TelephonyManager counts as available; otherwise any phone type other than 0
   * (PHONE_TYPE_NONE) counts.
   */
  private boolean isPhoneAvailable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * Asks the user to open the system write-settings screen for this package. The result comes back
   * to onActivityResult with request code 50, and a refusal or cancel clears the pending request.
   */
  private void requestWriteSettingsPermission(int type, int track)
  {
    this.pendingType = type;
    this.pendingTrack = track;

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
          Audio340055.this.startActivityForResult(intent, 50);

          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Audio340055.this.pendingType = -1;
          Audio340055.this.pendingTrack = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        Audio340055.this.pendingType = -1;
        Audio340055.this.pendingTrack = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * track is the playlist index and type the RingtoneManager type (1, 2 or 4). External
   * storage must be in the "mounted" state. Live streams are refused, and so is a ringtone on a
   * device without a phone.
   */
  private void setAsSystemSound(int track, int type)
  {
    String storageState = Environment.getExternalStorageState();

    if ("mounted".equals(storageState))
    {
      if (this.playlist != null)
      {
        AudioItem item = null;

        if (this.playlist.isValidIndex(track))
          item = this.playlist.getItem(track);

        if (item != null)
        {
          // Refusal messages name the sound through soundTypeName, which accepts only 1, 2 and 4.
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { soundTypeName(type) }), Toast.LENGTH_LONG).show();
          }
          else if ((!isPhoneAvailable()) && (type == 1))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // SetRingtoneService receives the item, the playlist folder and the sound type. Its
            // replies use the actions that SetRingtoneReceiver is registered for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { soundTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Type 3 and
   * every other value throw IllegalArgumentException, so callers must pass the mapped type, not
   * the menu group.
   */
  private String soundTypeName(int type)
  {
    int resId;
    switch (type)
    {
    case 1:
      resId = R.string.ringtone; break;
    case 2:
      resId = R.string.notification_sound; break;
    case 4:
      resId = R.string.alarm_sound; break;
    case 3:
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Dialog 2 is the info dialog, built around a freshly inflated audio_track_info view kept in
   * trackInfoView. Dialog 3 is a cancelable indeterminate progress dialog; cancelling it stops the
   * fetch and discards the dialog. The listeners clear showingTrackInfo so the saved state matches
   * what is on screen.
   */
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int id)
        {
          Audio340055.this.showingTrackInfo = false;
        }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          Audio340055.this.showingTrackInfo = false;
        }
      };
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          // Acts only when a fetch task exists. removeDialog makes the next showDialog build a new
          // progress dialog.
          if (Audio340055.this.trackInfoTask != null)
          {
            Audio340055.this.trackInfoTask.cancel(true);
            Audio340055.this.trackInfoTask = null;
            Audio340055.this.trackInfoItem = null;
            Audio340055.this.removeDialog(3);
          }
        }
      };
      progressDialog.setOnCancelListener(progressCancelListener);
      return progressDialog;
    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * For dialog 2, fills each section, hiding its heading, rule and text when the value is null or
   * empty. For dialog 3, starts the matching fetch: a live stream with a new uri uses
   * StreamInfoTask, an asset uses AssetInfoTask on an opened file descriptor, and any other item
   * uses FileInfoTask.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);

        if (titleText != null)
        {
          String title;
          // An empty or null title shows track_has_no_title instead.
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
          {
            title = this.trackInfoTitle;
          }
          else
          {
            title = getString(R.string.track_has_no_title);
          }

          titleText.setText(title);
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);

        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

        // Artist, album, year, stream details and description all follow one rule: null or empty
        // hides the heading, rule and text, and any other value shows all three.
        if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);

          if (artistLine != null)
            artistLine.setVisibility(View.GONE);

          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);

          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);

          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);

        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);

        if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);

          if (albumLine != null)
            albumLine.setVisibility(View.GONE);

          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);

          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);

          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);

        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);

        if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);

          if (yearLine != null)
            yearLine.setVisibility(View.GONE);

          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);

          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);

          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);

        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);

        if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);

          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);

          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }

        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);

        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);

        if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);

          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);

          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after layout, when trackInfoScrollY can be reached.
            // It is applied only when a description exists.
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
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;

      // With no item to inspect, an error runnable is posted instead of a fetch.
      if (item == null)
      {
        if (this.handler != null)
        {
          this.handler.post(new Audio340055TrackInfoErrorRunnable(this));
        }
      }
      else if (item.type.isLiveStream())
      {
        // A live stream whose uri equals lastUrl skips the network fetch and shows the dialog with
        // empty stream details.
        if (isNewUrl(item.uri))
        {
          this.trackInfoItem = item;

          StreamInfoTask.DownloadListener downloadListener = new Audio340055DownloadListener(this, item);
          StreamInfoTask streamTask = new StreamInfoTask(downloadListener);
          this.trackInfoTask = streamTask;
          streamTask.execute(new String[] { item.uri });
        }
        else
        {
          showTrackInfo(item, DownloadResult.empty());
        }
      }
      else
      {
        this.trackInfoItem = item;

        TrackInfoListener trackInfoListener = new Audio340055TrackInfoListener(this, item);
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
          this.trackInfoTask = assetTask;
          try
          {
            String path = item.uri;
            // Asset paths are prefixed with a non-empty playlist folder: folder "a" and uri
            // "b.mp3" open "a/b.mp3".
            String folder = this.playlist != null ? this.playlist.folder : null;

            if ((folder != null) && (!"".equals(folder)))
              path = folder + "/" + path;

            AssetFileDescriptor descriptor = getAssets().openFd(path);

            assetTask.execute(new AssetFileDescriptor[] { descriptor });
          }
          catch (IOException e)
          {
            // An asset that cannot be opened clears the fetch state and posts
            // Audio340055ShowTrackInfoRunnable for the item instead of starting a task.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;

            if (this.handler != null)
            {
              this.handler.post(new Audio340055ShowTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        else
        {
          FileInfoTask fileTask = new FileInfoTask(trackInfoListener);
          this.trackInfoTask = fileTask;
          fileTask.execute(new String[] { item.uri });
        }
      }
    }
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the button constant; a
   * back-press cancel goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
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
    String text = "";

    if (item != null)
    {
      String description = item.title;

      if ((description != null) && (description.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          description = description + " (";

          if (hasArtist)
          {
            description = description + artist;

            if (hasAlbum)
              description = description + ", " + album;

            if (hasYear)
              description = description + ", " + year;

          }
          else if (hasAlbum)
          {
            description = description + album;

            if (hasYear)
              description = description + ", " + year;
          }
          else if (hasYear)
          {
            description = description + year;
          }

          description = description + ")";
        }

        if (item.isRemote())
        {
          if (description.length() > 0)
            description = description + " ";

          description = description + item.uri;
        }

        text = description;
      }
      else
      {
        String uri = item.uri;

        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }

    }

    return text.length() > 0 ? getString(R.string.listening_to, new Object[] { text }) : "";
  }

  @Override
  protected final boolean shouldShowAds()
  {
    return adPolicy.isAllowed(this, "none");
  }

  /**
   * Creates the adapter on first use, with this activity as its three listeners, or swaps the
   * playlist into the existing adapter, then scrolls to the listIndex saved by savePosition.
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
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();

      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);

      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }

    // A pending autoplay starts track 0 only when the service is stopped, or paused on a different
    // playlist. A service paused on this list stays paused.
    if ((this.expandPending) && (this.playlist != null) && (this.audioService != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      int samePlaylist = this.playlist.isSameAs(servicePlaylist) ? 1 : 0;

      if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (samePlaylist == 0)))
        playTrack(0);

      this.expandPending = false;
    }
  }

  /**
   * statusText is updated even when the view is absent, so the title still reaches
   * onSaveInstanceState.
   */
  private void setTrackTitle(String text)
  {
    this.statusText = text;

    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));

    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));

    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));

    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  /**
   * Example: with color -1 and a toolbar theme, accentColor becomes that theme's text color and
   * secondaryColor its secondary text color derived from the accent; without a toolbar theme, both
   * take accentColor's previous value. Play, pause, previous, next and the text views get
   * accentColor, and shuffle and repeat get secondaryColor until the mode indicators repaint them.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.accentColor = color;
      }
    }
    else
    {
      this.accentColor = color;
    }

    this.secondaryColor = this.accentColor;

    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0)
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);

    ImageView playButton = (ImageView)findViewById(R.id.play);

    if (playButton != null)
      playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseButton = (ImageView)findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    TextView titleView = (TextView)findViewById(R.id.track_title);

    if (titleView != null)
      titleView.setTextColor(this.accentColor);

    TextView currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setTextColor(this.accentColor);

    ImageView prevButton = (ImageView)findViewById(R.id.prev);

    if (prevButton != null)
      prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    ImageView nextButton = (ImageView)findViewById(R.id.next);

    if (nextButton != null)
      nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null)
      shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatButton != null)
      repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

    TextView totalTimeView = (TextView)findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setTextColor(this.accentColor);
  }

  /**
   * Background pass that reconciles cache records with the files and the player. It marks saved
   * items unsaved when caching is off or the file is gone, downloads queued items when
   * auto-download is on, resets stale PLAYING or STREAMING states to STOPPED, and marks the
   * service's current item PLAYING, STREAMING or PAUSED. It returns whether anything changed, so
   * the list is redrawn once at the end.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute, because doInBackground reads it straight away.
     */
    Audio340055 activity;

    CacheSyncTask()
    {
    }

    private boolean fileExists(AudioCacheService cacheService, String uri)
    {
      return (uri != null) && (uri.length() > 0) && (new File(cacheService.getItemPath(uri)).exists());
    }

    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      // References are read once into locals, so replacing the activity's playlist later does not
      // change the list being walked.
      Playlist playlist = this.activity.playlist;
      AudioCacheService cacheService = this.activity.cacheService;
      AudioService audioService = this.activity.audioService;

      // Without both a playlist and a cache service, nothing is checked and false is returned.
      if ((playlist == null) || (cacheService == null))
      {
        if (playlist != null)
        {
          AudioCacheService localAudioCacheService = cacheService;
        }
      }
      else
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        AudioItem item;
        int count;
        int j;
        if (audioService != null)
        {
          boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

          // When the service plays another playlist, AudioItem.empty() is used so that no row
          // matches as current.
          if (samePlaylist)
            item = audioService.getCurrentItem();
          else
            item = AudioItem.empty();
          count = playlist.size();

          j = 0;
          // Every iteration checks isCancelled, so a newer task's cancel stops this one between
          // rows.
          while ((j < count) && (!isCancelled()))
          {
            AudioItem rowItem = playlist.getItem(j);

            if (rowItem != null)
            {
              String uri = rowItem.uri;
              boolean isCurrent = rowItem.isSameAs(item);

              if (cacheService.hasItem(uri))
              {
                CacheItem cacheItem = cacheService.getItem(uri);

                // A saved flag is dropped when caching is disabled or the file is no longer on
                // disk.
                if ((cacheItem.saved) && ((!cacheEnabled) || (!fileExists(cacheService, uri))))
                {
                  cacheService.setItemSaved(uri, false);

                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;

                // Queued items are downloaded only when they are downloadable and not live. A row
                // marked PLAYING or STREAMING that is not the service's current item on this list
                // goes back to STOPPED.
                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((rowItem.isDownloadable()) && (!rowItem.type.isLiveStream()))
                    cacheService.downloadFile(rowItem.uri, false, false);
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              if ((samePlaylist) && (isCurrent))
              {
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                    cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  else
                    cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  changed = true;
                }
                else if (audioService.isPaused())
                {
                  cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
            j++;
          }
        }
        else
        {
          // Without the service, only the saved-flag check runs and play states are left
          // untouched.
          count = playlist.size();

          j = 0;
          while ((j < count) && (!isCancelled()))
          {
            item = playlist.getItem(j);

            if (item != null)
            {
              String uri = item.uri;

              if ((cacheService.hasItem(uri)) && (cacheService.getItem(uri).saved) && ((!cacheEnabled) || (!fileExists(cacheService, uri))))
              {
                cacheService.setItemSaved(uri, false);

                changed = true;
              }
            }

            j++;
          }
        }
      }

      return new Boolean(changed);
    }

    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;

      // A cancelled task does not redraw, and the adapter is notified once for all changes.
      if ((!isCancelled()) && (changed.booleanValue()))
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

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Mirrors service broadcasts into the controls, but only while the service plays this screen's
   * playlist; events for other playlists are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!Audio340055.this.isPlayingCurrentPlaylist())
        return;

      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
        intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

        // valueOf throws when STATE is null or is not a PlaybackState constant name.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the pause button and zeroes the progress before the track starts.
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

          // A stop clears the title unless it already shows the no_track placeholder.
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

        // Every state change redraws the rows so that they reflect the new playback state.
        RecyclerView.Adapter adapter = Audio340055.this.recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();

        return;
      }

      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio340055.this.seekBar != null)
        {
          // A missing SEEK_POSITION extra counts as position 0.
          int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
          Audio340055.this.seekBar.setProgress(position);

          String timeText = TimeFormatter.format(position);
          Audio340055.this.setCurrentTimeText(timeText);
        }

        return;
      }

      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

        // Empty or missing text becomes no_track. Non-empty text is blanked while the service is
        // stopped, unless the title already shows no_track.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio340055.this.audioService != null) && (Audio340055.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio340055.this.statusText != null) && (!Audio340055.this.statusText.equals(Audio340055.this.getString(R.string.no_track))))
          {
            text = "";
          }
        }
        else
        {
          text = Audio340055.this.getString(R.string.no_track);
        }

        Audio340055.this.setTrackTitle(text);
        return;
      }

      // TRACK_CHANGED arrives here but changes nothing; only ERROR with a non-null message
      // replaces the title.
      if ((!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) && ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)))
      {
        String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");

        if (message != null)
          Audio340055.this.setTrackTitle(message);
      }
    }
  }

  /**
   * Takes over playlists that the manager loaded or expanded: applies the stored modes, syncs and
   * redraws, restarts the cache sync, and hands the list to the service when appropriate. A failed
   * load triggers a full expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean updateService = true;

        // Decided before this.playlist is replaced, so the service is compared with the old list.
        // It is true when the service has no playlist or already holds one that is the same as
        // ours, and false when it is unbound or plays another list.
        if ((Audio340055.this.audioService == null) || ((Audio340055.this.audioService.getPlaylist() != null) && (!Audio340055.this.audioService.getPlaylist().isSameAs(Audio340055.this.playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Audio340055.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio340055.this.getPlaylistMode();

        Playlist loaded = Audio340055_PlaylistManager.getCurrentPlaylist();

        if (loaded != null)
        {
          // The stored modes override whatever the loaded file held.
          Audio340055.this.playlist = loaded;
          Audio340055.this.playlist.repeatMode = repeatMode;
          Audio340055.this.playlist.shuffleMode = shuffleMode;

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

          // A loaded list is saved straight back. The expanded branch below does not save, because
          // expansion was requested with SAVE_AFTER_EXPANDING set.
          Audio340055.this.savePlaylist();

          if (updateService)
          {
            Audio340055.this.audioService.setPlaylist(Audio340055.this.playlist);

            Audio340055.this.audioService.trackIndex = 0;
          }

          Audio340055.this.refreshPlaybackUi();

          if ((Audio340055.this.audioService != null) && (Audio340055.this.isPlayingCurrentPlaylist()) && (Audio340055.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio340055.this.startBlinking();
        }
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio340055.this.expandPlaylist();
      }
      else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = true;

        if ((Audio340055.this.audioService == null) || ((Audio340055.this.audioService.getPlaylist() != null) && (!Audio340055.this.audioService.getPlaylist().isSameAs(Audio340055.this.playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Audio340055.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio340055.this.getPlaylistMode();

        Playlist loaded = Audio340055_PlaylistManager.getCurrentPlaylist();

        if (loaded != null)
        {
          Audio340055.this.playlist = loaded;
          Audio340055.this.playlist.repeatMode = repeatMode;
          Audio340055.this.playlist.shuffleMode = shuffleMode;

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

          if (updateService)
          {
            Audio340055.this.audioService.setPlaylist(Audio340055.this.playlist);

            Audio340055.this.audioService.trackIndex = 0;
          }
        }

        // The spinner stops even when no playlist was delivered.
        Audio340055.this.stopRefreshing();
      }
      else if ((!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340055.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");

        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);

          // Only ERROR_EXPANDING stops the spinner; save and load errors are ignored. valueOf
          // throws for a STATUS name that is not a PlaylistStatus constant.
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
