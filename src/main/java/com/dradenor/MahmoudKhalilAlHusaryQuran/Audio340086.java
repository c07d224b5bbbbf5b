/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and keeps
 * per-track cache marks in sync through a bound AudioCacheService. The playlist comes from one of
 * two places. Either it is built at once from resource arrays, or it comes from
 * Audio340086_PlaylistManager, which is started with LOAD, SAVE or EXPAND intents and answers with
 * broadcasts that PlaylistManagerReceiver turns into a swap of the playlist field, a push to the
 * service and a CacheSyncTask pass. onStart binds both services and registers three receivers, and
 * onStop saves the list and undoes every binding and registration, so the two must stay paired.
 * Buttons, the seek bar, the options menu and row context menus send action intents to the
 * service. Ringtone, notification and alarm requests pass through WRITE_SETTINGS and storage
 * permission steps that share pendingRequestCode and pendingTrackIndex.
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

public class Audio340086
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
   private static boolean           enabled = true;
   /**
    * Static, so every instance of this activity shares one policy; shouldShowAds asks it with the
    * placement name "none".
    */
   private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
   /**
    * Background colour of the music controls bar, set only when applyColors receives a primary
    * colour other than -1.
    */
   private        int               controlsColor;
   private        String            statusText;
   /**
    * Set in audioConnection.onServiceConnected and kept after onServiceDisconnected, so a non-null
    * value does not prove the binding is live; onDestroy clears it.
    */
   private        AudioService      audioService;
   private        AudioServiceReceiver    audioServiceReceiver;
   private        boolean           cacheBound;
   /**
    * Null until cacheConnection connects and again after onStop; callers that need the cache fall
    * back to starting AudioCacheService with an intent when it is null.
    */
   private        AudioCacheService cacheService;
   private        SetRingtoneReceiver  ringtoneReceiver;
   private        PlaylistManagerReceiver playlistReceiver;
   /**
    * At most one cache pass is tracked; a newly loaded or expanded playlist cancels and replaces
    * it, and onStop cancels it.
    */
   private        CacheSyncTask     cacheTask;
   /**
    * Root view of the track-info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog
    * and onSaveInstanceState.
    */
   private        View              trackInfoView;
                  /**
                   * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and
                   * reapplied when the description section is filled in.
                   */
                  int               trackInfoScrollY;
                  /**
                   * Text shown by the track-info dialog, filled by showTrackInfo and carried
                   * across recreation through the saved-state bundle.
                   */
                  String            trackInfoTitle;
                  String            trackInfoAlbum;
                  String            trackInfoArtist;
                  String            trackInfoYear;
                  String            trackInfoShoutcast;
                  String            trackInfoDescription;
                  /**
                   * Item whose details are being fetched for the track-info dialog; non-null
                   * between the context-menu request and showTrackInfo or a cancel.
                   */
                  AudioItem         trackInfoItem;
                  TrackInfoTask     infoTask;
   /**
    * Volatile because it is compared in isNewUrl; it is saved and restored under the key
    * "LastBad7Html".
    */
   volatile       String            lastLoadedUrl;
   /**
    * True when the track list must be expanded by the playlist manager rather than read straight
    * from resources.
    */
   private        boolean           playlistExpandable;
   /**
    * Asks for track 0 to be played once both a playlist and the service are present; refreshList
    * and onServiceConnected consume and clear it.
    */
   private        boolean           expandPending;
   /**
    * Raised in onRetainCustomNonConfigurationInstance and lowered again by the next onPause.
    */
   private        boolean           configChanging;
   protected      RecyclerView      recyclerView;
   protected      LinearLayoutManager layoutManager;
   private        MenuItem          refreshMenuItem;
   /**
    * Records a refresh-animation request made before the refresh menu item existed, so
    * onCreateOptionsMenu can start the animation once it does.
    */
   private        boolean           refreshInProgress;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; only lists that need expanding
    * set it.
    */
   private        boolean           refreshNeeded;
                  /**
                   * True while the track-info dialog is on screen; its OK button and cancel
                   * listener clear it.
                   */
                  boolean           trackInfoShowing;
   private        Playlist          playlist;
   private        PlaylistLoader    playlistLoader;
   private        SeekBar           seekBar;
   private        TextView          currentTimeView;
   private        TextView          totalTimeView;
   private        TextView          titleView;
   private        ImageButton       playButton;
   private        ImageButton       pauseButton;
                  /**
                   * -1 means no theme chosen yet; onCreate then fills in the default from
                   * ThemeColors.
                   */
                  int               themeId = -1;
   /**
    * Ringtone request held across the permission steps: 1 ringtone, 2 notification, 3 alarm, and
    * -1 when nothing is pending.
    */
   private        int               pendingRequestCode = -1;
   /**
    * Playlist position of the held ringtone request, -1 when none.
    */
   private        int               pendingTrackIndex = -1;
   private        PlayerType        playerType = PlayerType.STREAM;
   private        Toast             toast = null;
   private        int               accentColor = -536870913;
   private        int               primaryColor = -536870913;
   /**
    * serviceBinding is raised when bindService is called and serviceBound when the connection
    * arrives; onStart checks both so the audio service is not bound twice.
    */
   private        boolean           serviceBound = false;
   private        boolean           serviceBinding = false;
   private        boolean           ringtoneEnabled = true;
   private        boolean           notificationEnabled = true;
   private        boolean           alarmEnabled = true;
   private        boolean           shareEnabled = true;
   private        boolean           shareMenuEnabled = true;
   /**
    * Visibility the next blink tick applies to the current-time text.
    */
   private        boolean           blinkState = false;
   /**
    * Created with the activity, so posted runnables run on the main thread, where dialogs and
    * views may be touched.
    */
   private final  Handler           handler = new Handler();
   /**
    * Display rotation captured once in onCreate.
    */
   private        int               rotation = -1;


   /**
    * Builds the share text. For title "T", album "A", no artist, year "Y" and a URL it gives "T
    * (A, Y) <url>". An item with no title gives just the URL. A null item gives an empty string,
    * returned without the listening_to format.
    */
   private String describeTrack(AudioItem item) {
      String text = "";
      String artist;
      String album;
      boolean hasAlbum, hasArtist, hasYear;

      if ( (item != null) && (item.title != null) && (item.title.length() > 0)) {
         text = item.title;
         album = item.album;
         artist = item.artist;
         String year = item.year;
         hasAlbum = (album != null) && (album.length() > 0);
         hasArtist = (artist != null) && (artist.length() > 0);
         hasYear = (year != null) && (year.length() > 0);
         // The parenthesis lists only the parts present, comma separated, in the order album,
         // artist, year. With artist "B" and year "Y" but no album, title "T" becomes "T (B, Y)".
         if (hasAlbum || hasArtist || hasYear) {
            text += " (";
            if (hasAlbum) {
               text += album;
               if (hasArtist) {
                  text += ", " + artist;
               }
               if (hasYear) {
                  text += ", " + year;
               }
            } else {
               if (hasArtist) {
                  text += artist;
                  if (hasYear) {
                     text += ", " + year;
                  }
               } else if (hasYear) {
                  text += year;
               }
            }
            text += ")";
         }
         // A URI is appended only for remote items, so a local file with title "T" and no other
         // tags gives just "T".
         if (item.isRemote()) {
            if (text.length() > 0) {
               text += " ";
            }
            text += item.uri;
         }
      }
      else if ( (item != null) && (item.uri != null) && (item.uri.length() > 0)) {
         text = item.uri;
      }
      // Non-empty text is wrapped in the listening_to format; empty text is returned as is, so
      // callers can test the length and supply their own fallback.
      return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
   }


   /**
    * Builds the event name "audio_event" by lowercasing the type name.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }


   @Override
   protected final boolean shouldShowAds() { return adPolicy.isAllowed(this, "none"); }


   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }


   /**
    * A primary of -1 leaves the controls background alone; the secondary goes to the one-argument
    * overload, where -1 means take the colour from the toolbar theme.
    */
   @Override
   protected final void applyColors(int primary, int secondary) {
      LinearLayout controls;

      if (primary != -1) {
         controlsColor = primary;
         controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(controlsColor);
         }
      }
      applyColors(secondary);
   }


   /**
    * Overridden with an empty body, so the superclass's leave-hint handling does not run for this
    * screen.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }


   @Override
   protected final String getActivityType() {
      return "Audio";
   }


   @Override
   public final String[] getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }


   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio340086_activity_title);
   }


   @Override
   public final void refreshAds() {
      super.refreshAds();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }


   /**
    * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; playTrack moves the
    * playlist cursor and asks the service to play.
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventName();
      getString(R.string.Audio340086_activity_title);
   }


   /**
    * Each menu entry carries the action as its group id (6 info, 1 ringtone, 2 notification, 3
    * alarm, 4 share) and the row position as its item id, which onContextItemSelected decodes.
    * Track info is offered only for a non-null item, and the ringtone entry only when the device
    * has a phone radio.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      AudioItem item;

      if ((playlist != null) && playlist.isValidIndex(position)) {
         item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }


   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setActivityTitle(R.string.Audio340086_activity_title);

      // With NO_ID as the inflated id, the inflated music controls keep their own id from their
      // layout rather than taking the stub's id.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
      // visibility on every state change.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // set up recycler view
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The layout must contain R.id.recycler, since the view is used here with no null check;
      // refreshList, playTrack and the receivers rely on it too.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // A theme id restored before this point is kept. Only -1 is replaced with the default
      // theme.
      if (themeId == -1) {
         themeId = ThemeColors.getThemeId(this);
      }

      // Restore preferences and state
      boolean latestCertainty  = false;
      // latestCertainty records that a track-info fetch was in flight when the state was saved;
      // together with trackInfoShowing it drops the playlist cache age to 0.
      if (savedInstanceState != null) {
         trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastLoadedUrl = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            latestCertainty = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Restores the title line at once, before the service reconnects and sends fresh text.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         latestCertainty = false;
      }

      // Any expand request from an earlier instance is dropped on recreation.
      expandPending = false;

      // When the manager is not already loading or expanding, this instance decides where the list
      // comes from. Otherwise the running job's broadcast delivers it to PlaylistManagerReceiver.
      if (!Audio340086_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
                 R.array.Audio340086_track_types,
                 R.array.Audio340086_track_files);
         if (playlistExpandable) {
            // Try loading a saved copy of the playlist, but expire old copies after a day.
            long millis = 86400000l;
            // Expandable lists keep the refresh menu item so the user can ask for a new expansion.
            refreshNeeded = true;
            if (trackInfoShowing || latestCertainty) {
               millis = 0;
            }
            // The result comes back as a broadcast. PLAYLIST_LOADED installs the saved copy, and
            // PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
            loadPlaylist(millis);
         } else {
            // A fixed list is built here and now from the resource arrays, with the same id
            // expandPlaylist uses, so both ways yield lists that isSameAs can match.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio340086/playlist_817945_548182_340086";
            expander = expander.fromResources(this,
                    R.array.Audio340086_track_files,
                    R.array.Audio340086_track_titles,
                    R.array.Audio340086_track_descriptions,
                    R.array.Audio340086_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClassName = getClass().getName();
            playlist = expander.build();
            refreshList();
         }
      } else {
         // On a fresh start during a running job the flags are worked out again; after recreation
         // the restored values are kept.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio340086_track_types,
                    R.array.Audio340086_track_files);
            refreshNeeded = playlistExpandable;
         }
         if (Audio340086_PlaylistManager.isExpanding(this)) {
            // If the options menu is not built yet, this only sets refreshInProgress, and
            // onCreateOptionsMenu starts the animation later.
            startRefreshAnimation();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 makes the controls take their colours from the toolbar theme.
      applyColors(-1);
   }


   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }


   /**
    * Request code 50 is the one requestWriteSettingsPermission uses to open the system
    * write-settings screen. If the permission is granted, the held request goes on to
    * setRingtoneWithPermission, which next checks storage permission; if not, the held request is
    * dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50: returning from the write settings screen
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
               setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
         } else {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }


   /**
    * Saves the list scroll position and playback cursor to the activity's preferences, where
    * refreshList reads the scroll position back.
    */
   @Override
   protected void onPause() {
      super.onPause();

      // Save preferences and state
      savePosition();
      configChanging = false;
   }


   @Override
   protected void onResume() {
      super.onResume();
   }


   /**
    * Marks a configuration change in progress; the next onPause lowers the flag again.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }


   /**
    * Keys match those read in onCreate. The scroll offset is written only while the info dialog is
    * showing and its view exists; otherwise onCreate reads the default 0.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      // The fetch item is stored only when non-null, so on restore a missing key yields null and a
      // fetch is not treated as pending.
      if (trackInfoItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      savedInstanceState.putString("LastBad7Html", lastLoadedUrl);
      savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
      if (trackInfoShowing && (trackInfoView != null)) {
         View scroll = trackInfoView.findViewById(R.id.scrollview);
         if (scroll != null) {
            trackInfoScrollY = scroll.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }


   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }


   /**
    * Only for expandable lists: a stored status of EXPANDED re-runs the expansion, and SAVED
    * reloads the saved copy with a one-day limit (1*24*60*60*1000 = 86,400,000 ms). Any other
    * status does nothing here.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      // Special handling for playlist expansion
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus playlistStatus = Audio340086_PlaylistManager.getStoredStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(1 * 24 * 60 * 60 * 1000);
         }
      }
   }


   /**
    * The player type is read again on every start. The audio service is bound only when neither
    * bound nor binding. The cache service is bound each time, matching the unconditional unbind in
    * onStop.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Start and bind to the service
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // Each receiver is created and registered only when its field is null; onStop unregisters it
      // and nulls the field, so one registration exists per started period.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, playlistFilter);
         }
      }

      // Runs before either connection has arrived; onServiceConnected calls it again once the
      // service is known.
      updatePlaybackUi();
   }


   /**
    * An expandable list is saved unless the manager is already saving or expanding, so a running
    * job is not overlapped. The connections and receivers set up in onStart are then released.
    */
   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Audio340086_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound || serviceBinding) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      // Stopping the blink can leave the time text hidden, so it is made visible again.
      if (blinkRunner != null) {
         blinkRunner.stop();
      }
      if (currentTimeView != null) {
         currentTimeView.setVisibility(View.VISIBLE);
      }
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;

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

      // Cached views are dropped so they are looked up afresh after the next start.
      titleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }


   /**
    * A pending track-info fetch is cancelled so its listener does not report to a destroyed
    * activity.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();

      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
   }


   /**
    * A missing TelephonyManager counts as having phone service; only a reported phone type of NONE
    * gives false.
    */
   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
   }


   /**
    * True only when the service is known, this activity has a list, and the service's list is the
    * same playlist by isSameAs.
    */
   private boolean isPlayingCurrentPlaylist() {
      return ( (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
   }


   /**
    * False for a missing cache service or an empty URL; otherwise checks whether the cache path
    * for the URL exists on disk.
    */
   private boolean cachedFileExists(String url) {
      return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getItemPath(url)).exists();
   }


	/**
	 * The stored name defaults to SEQUENTIAL. Enum.valueOf throws on an unknown name rather than
	 * returning null, so the fallbacks to the playlist, the service and SEQUENTIAL apply only when
	 * the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
		}
		return shuffleMode;
	}


   /**
    * The local list is reshuffled first, and then the service's list unless both already share the
    * same order. The mode is written with commit, which writes synchronously. The toast appears
    * only for a non-empty message, so the menu path (null) is silent while the indicator button
    * announces the change.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      Playlist serviceList;

      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      if (audioService != null) {
         serviceList = audioService.getPlaylist();
      } else {
         serviceList = null;
      }
      if (serviceList != null) {
         serviceList.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // Reshuffles the service's list only when its order differs from ours, which
            // was already shuffled above. This keeps a shared list from being shuffled twice.
            if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
               serviceList.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      // Save the shuffle mode in shared preferences
      SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }


	/**
	 * Same lookup as getShuffleMode with default OFF; the fallbacks apply only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
		}
		return repeatMode;
	}


   /**
    * Unlike shuffle, no reordering is needed; the service gets the mode through its setter, the
    * local list through its field, and the mode is written to the shared preferences.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      // Save the repeat mode in shared preferences
      SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }


   /**
    * One Toast is created lazily and reused, so quick repeated changes replace its text instead of
    * queueing a new toast for each.
    */
   private void showToast(String message) {
      if ((message != null) && (message.length() > 0)) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }


   /**
    * Before the menu exists, the request is only remembered in refreshInProgress. Once the refresh
    * item exists, its action view becomes the progress layout and the flag reads false.
    */
   private void startRefreshAnimation() {
      refreshInProgress = (refreshMenuItem == null);
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      }
   }


   /**
    * Restores the plain refresh icon and clears any remembered request.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      refreshInProgress = false;
   }


   /**
    * The refresh item is kept only when refreshNeeded, and a remembered refresh animation is
    * replayed on it. When the share option is enabled the share item always shows as an action;
    * otherwise it is removed. The result comes from the superclass's createOptionsMenu.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Configure the Share action item
      MenuItem shareItem;

      if (shareMenuEnabled) {
         shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // Set up the Refresh menu item
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(inflater, menu);
   }


   /**
    * Radio checks are set from the stored preferences each time the menu opens. SEQUENTIAL checks
    * shuffle off and anything else checks on; OFF and any unlisted repeat mode check repeat off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem itemToCheck;
      SubMenu subMenu;

      // Shuffle mode
      itemToCheck = menu.findItem(R.id.shuffle_mode);
      if (itemToCheck != null) {
         subMenu = itemToCheck.getSubMenu();
         if (subMenu != null) {
            itemToCheck =  subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                         R.id.shuffle_mode_off :
                         R.id.shuffle_mode_on);
            if (itemToCheck != null) {
               itemToCheck.setChecked(true);
            }
         }
      }

      // Repeat mode
      itemToCheck = menu.findItem(R.id.repeat_mode);
      if (itemToCheck != null) {
         subMenu = itemToCheck.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int resId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  resId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  resId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            itemToCheck =  subMenu.findItem(resId);
            if (itemToCheck != null) {
               itemToCheck.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }


   /**
    * Shuffle items leave result false, so the superclass also receives them and its answer is
    * returned. Repeat items are handled only when a playlist exists; otherwise they go to the
    * superclass too.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean          result = false;
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      Playlist.RepeatMode  repeatMode = Playlist.RepeatMode.OFF;
      Intent           intent;
      String           tag;

      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
         case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(shuffleMode, null);
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               result = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               result = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               result = true;
            }
            break;
         case R.id.refresh:
            // Save position in list.
            savePosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio340086_activity_title);
            result = true;
            break;
         case R.id.stop:
            if (audioService != null) {
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            result = true;
            break;
         case R.id.share:
            String shareMessage = "";

            // Prefers the service's now-playing text, skipped when it equals the no_track string,
            // and adds the URI of a remote current item. Without a loaded track it describes the
            // playlist's current item, and when all of these are empty it shares the app name.
            if ( (audioService != null) && audioService.hasTrack()) {
               tag = audioService.getNowPlayingText();
               if ( (tag != null) && (tag.length() > 0) && !tag.equals(getString(R.string.no_track))) {
                  shareMessage = getString(R.string.listening_to, tag);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if ((currentItem != null) && currentItem.isRemote()) {
                  if (shareMessage.length() > 0) {
                     shareMessage += " ";
                  }
                  shareMessage += currentItem.uri;
               }
            } else
            if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               shareMessage = describeTrack(playlist.getCurrentItem());
            }

            if (shareMessage.length() == 0) {
               shareMessage = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
            result = true;
            break;
      }

      if (!result) {
         if (super.onOptionsItemSelected(item)) {
            result = true;
         }
      }

      return result;
   }


   /**
    * The item id is the row position set by onCreateItemContextMenu, and the group id picks the
    * action. Every handled group returns true, including those that fall out of the switch through
    * break, so only id -1 and unknown groups reach the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      AudioItem  menuItem;
      int        menuId = -1;
      Intent     intent = null;

      menuId = item.getItemId();
      if (menuId == -1) {
         return super.onContextItemSelected(item);
      }

      switch( item.getGroupId() ) {
          case 6: // track info
             // showDialog(3) opens the progress dialog, and onPrepareDialog(3) starts the
             // background fetch for trackInfoItem.
             if (playlist != null) {
                menuItem = playlist.getItem(menuId);
                if (menuItem != null) {
                   boolean fromStream = menuItem.type.isLiveStream();
                   trackInfoItem = menuItem;
                   showDialog(3);
                }
             }
             return true;
          // Cases 1, 2 and 3 share one flow: WRITE_SETTINGS is checked first, and
          // setRingtoneWithPermission then checks storage access. The code 1, 2 or 3 is later
          // mapped to sound type 1, 2 or 4.
          case 1: // ringtone
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(1, menuId);
               } else {
                  requestWriteSettingsPermission(1, menuId);
               }
               return true;
            }
            break;
          case 2: // notification sound
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(2, menuId);
               } else {
                  requestWriteSettingsPermission(2, menuId);
               }
               return true;
            }
            break;
          case 3: // alarm sound
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(3, menuId);
               } else {
                  requestWriteSettingsPermission(3, menuId);
               }
               return true;
            }
            break;
          case 4: // share
             if (shareEnabled) {
                if (playlist != null) {
                   menuItem = playlist.getItem(menuId);
                   if (menuItem != null) {
                      String shareMessage = describeTrack(menuItem);
                      // describeTrack returns an empty string for an item with neither title nor
                      // URI, so the app name is shared instead.
                      if (shareMessage.length() == 0) {
                         shareMessage = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                      }
                      intent = new Intent(Intent.ACTION_SEND);
                      intent.setType("text/plain");
                      intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                   } else {
                      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                   }
                } else {
                   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                // An intent exists only when an item was found, so an error toast ends the case
                // without starting a share.
                if (intent != null) {
                   startActivity(intent);
                   return true;
                }
             }
            break;
         // Live streams and items that are not downloadable are ignored. The bound cache service
         // is used when present; otherwise AudioCacheService is started with a DOWNLOAD intent
         // carrying the URI and an autoplay flag.
         case 11: // download and play
            if (playlist != null) {
               menuItem = playlist.getItem(menuId);
               if ( (menuItem != null) && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.downloadFile(menuItem.uri, false, true);
                  } else {
                     intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                         null,
                                         getApplicationContext(),
                                         AudioCacheService.class);
                     intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", menuItem.uri);
                     intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                     startService(intent);
                  }
                  getEventName();
                  getString(R.string.Audio340086_activity_title);
               }
            }
            break;
         case 12: // download without playing
            if (playlist != null) {
                menuItem = playlist.getItem(menuId);
                if ( (menuItem != null) && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                   if (cacheService != null) {
                      cacheService.downloadFile(menuItem.uri, false, false);
                   } else {
                      intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                          null,
                                          getApplicationContext(),
                                          AudioCacheService.class);
                      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", menuItem.uri);
                      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                      startService(intent);
                   }
                   return true;
                }
            }
            break;
         case 13: // cancel download
            if ((playlist != null) && (cacheService != null)) {
               menuItem = playlist.getItem(menuId);
               if (menuItem != null) {
                  cacheService.cancelDownload(menuItem.uri);
                  return true;
               }
            }
            break;
         case 14: // play
         case 15:
            playTrack(menuId);
            getEventName();
            getString(R.string.Audio340086_activity_title);
            break;
         // Pause and stop act only when the row is the current track of the list the service is
         // playing; for other rows they return false through the break and the final return true.
         case 16: // pause
            if ( (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))) {
               audioService.trackIndex = 0;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
               return true;
            }
            break;
          case 17: // stop
             if ( (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId))) {
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
             }
             break;
          // For the service's current track the playback position is also moved to 0. Any other
          // row only has its stored progress cleared, which needs the cache service. The list is
          // redrawn so the progress display updates.
          case 18: { // reset progress
             boolean streamChanged = false;
             if ((audioService != null) && (playlist != null)) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                   audioService.trackIndex = 0;
                   audioService.setAutoPlay(false);
                   audioService.seekTo(0);
                   if (cacheService != null) {
                      cacheService.setItemProgress(playlist.getUri(menuId), 0);
                   }
                   streamChanged = true;
                } else if (cacheService != null) {
                   cacheService.setItemProgress(playlist.getUri(menuId), 0);
                   streamChanged = true;
                }
                if (streamChanged) {
                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                   if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                   }
                }
             }
             break;
          }
          // Asks the bound cache service, or a started one with a DELETE intent, to remove the
          // cached file for the row's URI.
          case 19: // delete cached file
             if (playlist != null) {
                menuItem = playlist.getItem(menuId);
                if (menuItem != null) {
                   if (cacheService != null) {
                      cacheService.deleteCachedFile(menuItem.uri);
                   } else {
                      intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                          null,
                                          getApplicationContext(),
                                          AudioCacheService.class);
                      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", menuItem.uri);
                      startService(intent);
                   }
                   return true;
                }
             }
             break;
          default:
             return super.onContextItemSelected(item);
       }
      return true;
   }


   /**
    * Uses the first fully visible row, or 0 when none is, together with the playback state name
    * and current index when a list exists. Nothing is written while the layout manager is null.
    */
   private void savePosition() {
      int listIndex = 0;

      if (layoutManager != null) {
         listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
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
    * maxAge is in milliseconds; the manager's answer arrives later as PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAge) {
       Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.action.LOAD", null, this, Audio340086_PlaylistManager.class);
       intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340086_playlist.json");
       intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
       startService(intent);
   }


   /**
    * The list is handed over through the manager's static slot before the SAVE intent starts; the
    * intent itself carries only the file name.
    */
   private void savePlaylist() {
       Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.action.SAVE", null, this, Audio340086_PlaylistManager.class);
       intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340086_playlist.json");
       Audio340086_PlaylistManager.setCurrentPlaylist(playlist);
       startService(intent);
   }


   /**
    * The expander gets only the id, source, modes and owner, with no tracks; the resource ids for
    * files, titles, descriptions and types travel in the intent. The intent asks the manager to
    * save after expanding, and the application context keeps the intent off this activity.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.action.EXPAND",
                                       null,
                                       getApplicationContext(),
                                       Audio340086_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio340086/playlist_817945_548182_340086";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Audio340086_PlaylistManager.setCurrentPlaylist(expander.build());
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340086_track_files);
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340086_track_titles);
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340086_track_descriptions);
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340086_track_types);
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340086_playlist.json");
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      startRefreshAnimation();
   }


   /**
    * The adapter is created once and later just given the new list. The saved scroll row is then
    * restored, so the list returns to where savePosition left it.
    */
   private void refreshList() {
      PlaylistAdapter adapter;

      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340086));
      } else {
         adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      // expandPending asks for track 0 after a list swap. It plays only when the service is
      // stopped, or is paused on a different list. The flag is cleared either way, so the request
      // fires at most once.
      if (expandPending && (playlist != null) && (audioService != null)) {
         boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
            playTrack(0);
         }
         expandPending = false;
      }
   }


   // Hands the new playlist to the service, keeping the service's current track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // The new list is handed to the service only when the service is known and the list is
      // non-null. A service with no list simply receives the new one at the end.
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist targetPlaylist = audioService.getPlaylist();
         if (targetPlaylist != null) {
            Playlist.prepare();
            // When the service's list no longer matches the old local list, the new list must be
            // the same playlist or nothing changes. Its cursor is then moved to the service's
            // current item: the service's own index is used if it still points at that item, else
            // the item is found by identity and then by URI. Example: the service plays an item at
            // index 3 whose URI is at index 5 in the new list, so the new list's cursor goes to 5.
            if (!targetPlaylist.matches(playlist)) {
               if (!targetPlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int currentIndex = targetPlaylist.getCurrentIndex();
               if ( (currentIndex == -1) || !AudioItem.areSame(targetPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                  AudioItem targetItem = audioService.getCurrentItem();
                  if (targetItem != null) {
                     currentIndex = newPlaylist.indexOf(targetItem);
                     if (currentIndex == -1) {
                        currentIndex = newPlaylist.indexOfUri(targetItem.uri);
                     }
                  } else {
                     currentIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(currentIndex)) {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.trackIndex = 0;
      }
   }


   /**
    * Turns the playlist manager's broadcasts into state changes. A loaded or expanded list
    * replaces the field, has the stored shuffle and repeat modes applied, is pushed to the
    * service, redraws the list and restarts the cache pass. A failed load starts an expansion, and
    * an expansion error stops the refresh animation.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      public PlaylistManagerReceiver() {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
          PlaylistStatus playlistStatus;
          String action = intent.getAction();
          boolean isPlaying = false;

          if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
             // Worked out before the list is replaced: true when the service has no list or is
             // playing the same playlist as the old local list.
             isPlaying = (audioService != null) ? ( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) : false;

             Playlist.RepeatMode repeatMode = getRepeatMode();
             Playlist.ShuffleMode shuffleMode = getShuffleMode();
             Playlist lastPlaylist = Audio340086_PlaylistManager.getCurrentPlaylist();
             if (lastPlaylist != null) {
                playlist = lastPlaylist;
                // The stored preferences override whatever modes were saved with the list.
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);

                refreshList();
                // The list can arrive after the cache connection, so it is synced again here.
                if (cacheService != null) {
                   if (cacheTask != null) {
                      cacheTask.cancel(true);
                   }
                   cacheTask = new CacheSyncTask();
                   cacheTask.owner = Audio340086.this;
                   cacheTask.execute();
                }

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                // Writes the freshly loaded list back through the manager; the expanded branch
                // does not, since expandPlaylist already asked for a save after expanding.
                savePlaylist();
                // Restore the audio service playlist
                if (isPlaying) {
                    // A service that was playing this playlist, or had none, is given the new
                    // instance as well, after syncServicePlaylist has moved its cursor.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                }
                updatePlaybackUi();
                // A paused track of this list restarts the blinking time display.
                if ((audioService != null) && isPlayingCurrentPlaylist()) {
                   if (audioService.getState() == AudioService.PlaybackState.Paused) {
                      if (blinkRunner != null) {
                         blinkRunner.start();
                      }
                   }
                }
             }
          } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
             expandPlaylist();
          } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
             isPlaying = (audioService != null) ? ( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) : false;

             Playlist.RepeatMode repeatMode = getRepeatMode();
             Playlist.ShuffleMode shuffleMode = getShuffleMode();
             Playlist lastPlaylist = Audio340086_PlaylistManager.getCurrentPlaylist();
             if (lastPlaylist != null) {
                playlist = lastPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);

                refreshList();
                if (cacheService != null) {
                   if (cacheTask != null) {
                      cacheTask.cancel(true);
                   }
                   cacheTask = new CacheSyncTask();
                   cacheTask.owner = Audio340086.this;
                   cacheTask.execute();
                }

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());

                // Restore the audio service playlist
                if (isPlaying) {
                   audioService.setPlaylist(playlist);
                   audioService.trackIndex = 0;
                }
             }
             // Runs even when the manager had no list to give, so the spinner does not stay on.
             stopRefreshAnimation();
          } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
             // Do nothing
          } else
          if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340086.PlaylistManager.broadcast.ERROR".equals(action)) {
             String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
             if (statusString != null) {
                // The status extra must name a PlaylistStatus constant, as valueOf throws
                // otherwise; only ERROR_EXPANDING changes the UI.
                playlistStatus = PlaylistStatus.valueOf(statusString);
                switch (playlistStatus) {
                   case ERROR_EXPANDING:
                      stopRefreshAnimation();
                      break;
                   case ERROR_LOADING:
                      // Do nothing
                      break;
                   case ERROR_SAVING:
                      // Do nothing
                      break;
                   default:
                      break;
                }
             }
          }
      }
   }


   /**
    * Applies the service's state, position and text broadcasts to the controls. Each broadcast is
    * checked against the live playlist, so changes from another activity's list are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      public AudioServiceReceiver() {
         super();
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         String        action = intent.getAction();

         // Ignore broadcasts unless this activity's playlist is the one playing
         if (!isPlayingCurrentPlaylist()) {
            return;
         }

         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
            intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            // The state extra must be present and name a PlaybackState constant, since valueOf
            // throws on null or an unknown name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state) {
               case Paused:
                  updatePlayPauseButtons(false);
                  // Start blinking of the progress time
                  if (blinkRunner != null) {
                     blinkRunner.start();
                  }
               break;
               case Playing:
                  // updatePlaybackUi also reschedules the once-a-second progress updater while
                  // playing.
                  updatePlaybackUi();
                  updatePlayPauseButtons(true);

                  // Stop blinking of the progress time
                  if ( (blinkRunner != null) && (currentTimeView != null)) {
                     blinkRunner.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
               break;
               // A new track is starting: the title is taken from the service, the pause button is
               // shown, the blink stops, and the bar and time restart at 0:00.
               case Preparing:
                  if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);

                     // Stop blinking of the progress time
                     if ( (blinkRunner != null) && (currentTimeView != null)) {
                        blinkRunner.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  // Reset the time display
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
               break;
               case Stopped:
                  resetTimeDisplay();
                  updatePlayPauseButtons(false);
                  // Stop blinking of the progress time
                  if ( (blinkRunner != null) && (currentTimeView != null)) {
                     blinkRunner.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // Clear the current item from the list
                  if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
               break;
               default:
               break;
            }

            // Redraws the rows after any state broadcast so the playing row shows its new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
            // The position is in the units the seek bar's max was set from (the service's
            // duration), so it is passed to setProgress unchanged.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String msg = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. A non-empty text that arrives while the service is
            // stopped is blanked, unless the title already reads no_track.
            if ((msg == null) || (msg.length() == 0)) {
               msg = getString(R.string.no_track);
            } else
            if (audioService != null) {
               if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                     msg = "";
                  }
               }
            }
            setTrackTitle(msg);
         } else
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
         } else
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
            String msg = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
            if (msg != null) {
               setTrackTitle(msg);
            }
         }
      }
   }


   /**
    * Looks up the seek bar again if onStop dropped it, then sets it and the time text to zero.
    */
   private void resetTimeDisplay() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }


   private void setTrackTitle(String title) {
      // statusText is what onSaveInstanceState stores, so the title survives recreation even while
      // the view is missing.
      statusText = title;
      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }


   /**
    * Background pass over the cache entries. owner must be set before execute, because the
    * playlist and services are read through it once at the start.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
      /**
       * Read only at the start of doInBackground and in onPostExecute; it must be set before
       * execute.
       */
      Audio340086 owner;

      /**
       * Runs on the main thread; the rows are redrawn only when the pass changed something and was
       * not cancelled.
       */
      @Override
      protected final void onPostExecute(Boolean changedParameter) {
         boolean changed = changedParameter.booleanValue();

         if (!isCancelled() && changed && (owner.recyclerView != null)) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final void onCancelled() {
      }

      private boolean fileExists(AudioCacheService cacheService, String url) {
         return (url != null) && (url.length() > 0) && new File(cacheService.getItemPath(url)).exists();
      }

      /**
       * Returns true when any cache mark was changed. Saved flags are cleared for files that are
       * gone or when caching is off. Stale playing or streaming marks are reset, queued items
       * restart their downloads, and the current track is marked as streaming, playing or paused.
       */
      @Override
      protected final Boolean doInBackground(Object... args) {
         boolean    isSaveEnabled = false;
         boolean    isQueueEnabled = false;
         CacheItem.CacheState cacheState;

         boolean isPlayingCurrentPlaylist;
         AudioItem playlistItem;
            AudioItem currentItem;
         String url;
         boolean changed = false;
         Playlist playlist = owner.playlist;
         AudioCacheService cacheService = owner.cacheService;
         AudioService audioService = owner.audioService;

         // Without a list or a cache service there is nothing to check, so false is returned.
         if ((playlist == null) || (cacheService == null)) {
            return Boolean.valueOf(changed);
         }
         isSaveEnabled = CacheSettings.isCacheEnabled();
         isQueueEnabled = CacheSettings.isAutoDownloadEnabled();

         // When another list is playing, currentItem is AudioItem.empty(). Every use of
         // isCurrentTrack is paired with isPlayingCurrentPlaylist, so that comparison never
         // decides anything.
         if (audioService != null) {
            isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (isPlayingCurrentPlaylist) {
               currentItem = audioService.getCurrentItem();
            } else {
               currentItem = AudioItem.empty();
            }
            int playlistLength = playlist.size();
            for (int i = 0; (i < playlistLength) && !isCancelled(); ++i) {
               playlistItem = playlist.getItem(i);
               if (playlistItem == null) {
                  continue;
               }
               url = playlistItem.uri;
               boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
               if (cacheService.hasItem(url)) {
                  CacheItem globalItem = cacheService.getItem(url);
                  if (globalItem.saved) {
                     // A saved mark is dropped when caching is turned off or its file no longer
                     // exists.
                     if (!isSaveEnabled || !fileExists(cacheService, url)) {
                        cacheService.setItemSaved(url, false);
                        changed = true;
                     }
                  }
                  cacheState = globalItem.state;
                  // With auto-download on, queued items that can be downloaded start downloading.
                  // Otherwise a playing or streaming mark on any track the service is not
                  // currently playing is reset to STOPPED.
                  if (isQueueEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                     if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        cacheService.downloadFile(playlistItem.uri, false, false);
                     }
                  } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                      (!isPlayingCurrentPlaylist || !isCurrentTrack)) {
                     cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                     changed = true;
                  }
               }
               // Mark the state of the track being played
               if (isPlayingCurrentPlaylist && isCurrentTrack) {
                  // Other service states, such as preparing or stopped, leave the current track's
                  // mark unchanged.
                  if (audioService.isPlaying()) {
                     cacheService.setItemState(url,
                                                     audioService.isStreaming() ?
                                                     CacheItem.CacheState.STREAMING :
                                                     CacheItem.CacheState.PLAYING);
                     changed = true;
                  } else if (audioService.isPaused()){
                     cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                     changed = true;
                  }
               }
            }
         } else {
            // Without the audio service only the saved flags are checked
            int playlistLength = playlist.size();
            // This loop mirrors the saved-flag check above.
            for (int i = 0; (i < playlistLength) && !isCancelled(); ++i) {
               playlistItem = playlist.getItem(i);
               if (playlistItem == null) {
                  continue;
               }
               url = playlistItem.uri;
               if (cacheService.hasItem(url)) {
                  CacheItem globalItem = cacheService.getItem(url);
                  if (globalItem.saved) {
                     if (!isSaveEnabled || !fileExists(cacheService, url)) {
                        cacheService.setItemSaved(url, false);
                        changed = true;
                     }
                  }
               }
            }
         }

         return Boolean.valueOf(changed);
      }
   }


   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String             action = intent.getAction();

         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }


   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }


   /**
    * Play hands the service this list and starts it at the list's current index, or 0 with no
    * list. Prev and next move the service when it plays this list; otherwise they only move the
    * local cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
    * back to OFF.
    */
   @Override
   public void onClick(View view) {
      int          id;
      Intent       intent;

      if (view == null) {
         return;
      }

      id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getString(R.string.Audio340086_activity_title);
         }
      } else
      if (id == R.id.pause) {
         if (audioService != null) {
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else
      if (id == R.id.stop) {
         if (audioService != null) {
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else
      if (id == R.id.prev) {
         if (isPlayingCurrentPlaylist()){
            intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else
      if (id == R.id.next) {
         if (isPlayingCurrentPlaylist()){
            intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         } else {
            if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }  else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
      } else
      if (id == R.id.indicator_shuffle) {
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else
      if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode mode = getRepeatMode();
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


   /**
    * Below Android M no runtime check exists, so true is returned; from M on, the system's
    * write-settings grant decides.
    */
   private boolean canWriteSettings() {
      boolean result = true;         // it is OK to write settings for old Android versions

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }

      return result;
   }


   // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
   private void setRingtoneWithPermission(int requestCode, int trackIndex) {
      // The request is held first, because the rationale dialog and onRequestPermissionsResult
      // read it later. The same code 1, 2 or 3 is the permission request code. Once storage access
      // is granted, codes 1, 2 and 3 become sound types 1, 2 and 4 and the held request is
      // cleared.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      // Here, we request the WRITE_EXTERNAL_STORAGE permission.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user *asynchronously*
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                     switch (whichButton) {
                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           return;
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio340086.this,
                                                             new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                             pendingRequestCode);
                           break;
                        default:
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           return;
                     }
                  }
               },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            }
            );
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                                               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                               requestCode);
         }
      } else {
         switch (requestCode) {
            case 1:
               setTrackAsSound(trackIndex, 1);
               break;
            case 2:
               setTrackAsSound(trackIndex, 2);
               break;
            case 3:
               setTrackAsSound(trackIndex, 4);
               break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }


   /**
    * Holds the request, then asks for confirmation. OK opens the system write-settings screen for
    * this package with request code 50, which onActivityResult handles; cancel, any other button,
    * or dismissing the dialog drops the request.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      // Here, we request the WRITE_SETTINGS permission.
      // Show an explanation to the user *asynchronously*
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               switch (whichButton) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                     startActivityForResult(intent, 50);
                     break;
                  default:
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     return;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         }
      );
   }


   /**
    * An empty grantResults means the request was cancelled. The held request is cleared on every
    * path, including codes this activity does not own.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setTrackAsSound(pendingTrackIndex, 1);
            }
            break;
         }
         case 2: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setTrackAsSound(pendingTrackIndex, 2);
            }
            break;
         }
         case 3: {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setTrackAsSound(pendingTrackIndex, 4);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }


   // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
   private String getSoundTypeName(int type) {
      // Types are 1, 2 and 4 as used by setTrackAsSound; any other value throws
      // IllegalArgumentException.
      String name;
      switch (type) {
         case 4:
            name = getString(R.string.alarm_sound);
            break;
         case 2:
            name = getString(R.string.notification_sound);
            break;
         case 1:
            name = getString(R.string.ringtone);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return name;
   }


   /**
    * Needs mounted external storage and a valid row. Live streams are refused, and a ringtone
    * (type 1) also needs a phone radio, while notification and alarm sounds do not. The item,
    * playlist folder and type go to SetRingtoneService, whose answer is broadcast to
    * SetRingtoneReceiver.
    */
   private void setTrackAsSound(int trackIndex, int type) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
          Intent intent;
          if (playlist != null) {
             AudioItem item = null;
             if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
             }
             if (item != null) {
                if (item.type.isLiveStream()) {
                   Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                   if (hasPhoneService() || (type != 1)) {
                         intent = new Intent(this, SetRingtoneService.class);

                         intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                         intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                         intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
                         startService(intent);
                   } else {
                       Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                   }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
             Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
      } else {
          Toast.makeText(this,
                         getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                         Toast.LENGTH_LONG).show();
      }
    }


   /**
    * The same listener serves both buttons, so callers tell OK from cancel by whichButton;
    * dismissing the dialog any other way calls the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener onSelected, DialogInterface.OnCancelListener cancelled) {
       new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, onSelected)
         .setNegativeButton(android.R.string.cancel, onSelected)
         .setOnCancelListener(cancelled)
         .create()
         .show();
   }


   /**
    * The pause button shows only when playback is on and it is this list playing. For example,
    * isPlaying true while the service plays another list still shows the play button.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      // Update the play buttons
      boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPauseButton) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPauseButton) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }


   /**
    * The seek bar is looked up again because onStop drops it, and it stays disabled unless the
    * service is known and plays this list. Max is the track duration, and a position of -1 shows
    * 0:00. The once-a-second updater starts only while the service is playing.
    */
   private void updatePlaybackUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar == null) {
         return;
      }
      if ((audioService == null) || !isPlayingCurrentPlaylist()) {
         seekBar.setEnabled(false);
      } else {
         seekBar.setEnabled(true);
         if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
         } else {
            seekBar.setMax(audioService.getDuration());
            if (titleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            // Set the current position
            String msg = "";
            int position = audioService.getPosition();
            if (position != -1) {
               seekBar.setProgress(position);
               msg = TimeFormatter.format(position);
            } else {
               seekBar.setProgress(0);
               msg = "0:00";
            }
            setCurrentTimeText(msg);

            // Set the total time
            position = audioService.getDuration();
            if (position != -1) {
               msg = TimeFormatter.format(position);
            } else {
               msg = "0:00";
            }
            setTotalTimeText(msg);

            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {

               @Override
               public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
                  // Only user drags seek, and only while this list is playing; the time text
                  // follows the thumb either way.
                  if (fromTouch && (audioService != null)) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar bar) {
               }
            }
         );
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }


   /**
    * With -1 the colour is read from the toolbar theme, and if that theme attribute does not
    * resolve, accentColor keeps its earlier value. The accent colour goes on the transport
    * buttons, title and times. The secondary text colour derived from it goes on the shuffle and
    * repeat indicators and stands for their off look.
    */
   private void applyColors(int color) {
      int               resId;
      Context           styleId;
      ImageView         view;
      TextView          nameView;

      if (color == -1) {
         resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (resId != 0) {
            styleId = ThemeUtils.getThemedContext(this, resId);
            color = ThemeUtils.getTextColor(styleId);
            accentColor = color;
         }
      } else {
         accentColor = color;
      }

      primaryColor = accentColor;

      resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0) {
         styleId = ThemeUtils.getThemedContext(this, resId);
         primaryColor = ThemeUtils.getSecondaryTextColor(styleId, accentColor);
      }

      view = (ImageView)findViewById(R.id.play);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      nameView = (TextView)findViewById(R.id.track_title);
      if (nameView != null) {
         nameView.setTextColor(accentColor);
      }
      nameView = (TextView)findViewById(R.id.time_current);
      if (nameView != null) {
         nameView.setTextColor(accentColor);
      }
      view = (ImageView)findViewById(R.id.prev);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView)findViewById(R.id.next);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      view = (ImageView)findViewById(R.id.indicator_shuffle);
      if (view != null) {
         view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view != null) {
         view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      nameView = (TextView)findViewById(R.id.time_total);
      if (nameView != null) {
         nameView.setTextColor(accentColor);
      }

   }


   /**
    * SEQUENTIAL shows the plain icon in the secondary colour; SHUFFLE keeps the current icon and
    * switches to the accent colour, so an active shuffle stands out.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton   indicator;
      int           color;

      indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
            switch (mode) {
               case SEQUENTIAL:
                  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  color = primaryColor;
                  break;
               case SHUFFLE:
                  color = accentColor;
                  break;
               default:
                  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                  return;
            }
            indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
      }
   }


   /**
    * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
    * and ALL_TRACKS the plain one, both ending with the accent colour.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView   indicator = (ImageView)findViewById(R.id.indicator_repeat);
      int color;

      if (indicator != null) {
         switch (mode) {
            case OFF:
                  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  color = primaryColor;
            break;
            case ONE_TRACK:
                  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                  color = accentColor;
            break;
            case ALL_TRACKS:
                  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                  color = accentColor;
            break;
            default:
                  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
               return;
         }
         indicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
      }
   }


   /**
    * The view is found once and cached; unlike the title and seek bar, onStop does not drop it,
    * which lets the blink runner keep using it.
    */
   private void setCurrentTimeText(String time)
   {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }


   private void setTotalTimeText(String time)
   {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }


   /**
    * False for a null URL; otherwise true when the URL differs from lastLoadedUrl. The field
    * itself is not updated here.
    */
   private boolean isNewUrl(String url) {
      return ((url != null) && !url.equals(lastLoadedUrl));
   }


   /**
    * Resolves the service from the binder, marks it bound and refreshes the controls, restarting
    * the blink if this list is paused. If the service already holds a non-empty copy of the same
    * playlist, that instance is adopted so both sides share one cursor. A service with no list or
    * an empty one is given this activity's list, and a different non-empty list is left alone.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
          ServiceBinder serviceBinder = (ServiceBinder)binder;
          audioService = (AudioService)(serviceBinder.serviceReference.get());
          serviceBound = true;

          updatePlaybackUi();

          if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
             // Start blinking of the progress time
             if (blinkRunner != null) {
                blinkRunner.start();
             }
          }

          // Special handling for playlist
          if ((playlist != null) && (audioService != null)) {
             Playlist servicePlaylist = audioService.getPlaylist();
             if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                if (playlist.isSameAs(servicePlaylist)) {
                   playlist = servicePlaylist;
                   audioService.trackIndex = 0;
                   audioService.setAutoPlay(false);
                   PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                   if (adapter != null) {
                      adapter.setPlaylist(servicePlaylist);
                   }
                }
             } else {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
             }
             // Plays the first track of a list whose expansion finished before the service
             // connected.
             if (expandPending) {
                playTrack(0);
                expandPending = false;
             }
          }

         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
     }


     @Override
     public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
     }
   };


   /**
    * Queues the cache file to be read in. A sync pass starts only if none is running, because a
    * list arriving later through PlaylistManagerReceiver restarts the pass itself.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder) {
          ServiceBinder serviceBinder = (ServiceBinder)binder;
          cacheService = (AudioCacheService)(serviceBinder.serviceReference.get());
          cacheBound = true;
          cacheService.queueLoad("Audio340086_cache.dat");
          if (cacheTask == null) {
             cacheTask = new CacheSyncTask();
             cacheTask.owner = Audio340086.this;
             cacheTask.execute();
          }
      }

     @Override
     public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         // Clears the playlist loader together with the cache flag.
         playlistLoader = null;
     }
   };


   /**
    * The cursor moves even when nothing can play. Playback starts only when the adapter has an
    * item at the index and the service is known. If the service is not yet bound, the play intent
    * is reused to bind it; otherwise the controls refresh at once. titleView is dropped so the
    * next lookup finds the current view.
    */
   private void playTrack(int index) {
      AudioItem track;
      Intent intent;

      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      track = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

      if ((track != null) && (audioService != null)) {
         audioService.setPlaylist(playlist);
         audioService.trackIndex = 0;
         audioService.setAutoPlay(false);
         intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
         startService(intent);
         titleView = null;

         if (!serviceBound) {
            // Start and bind to the service
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            updatePlaybackUi();
         }
      }
   }



   /**
    * Reposts itself every 1000 ms while the service reports playing, so polling stops by itself on
    * pause or stop. A position of -1 shows 0:00, and ProgressBar clamps the -1 progress to its
    * minimum of 0.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Update seekbar here
         if (audioService != null){
            if (seekBar != null) {
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
               seekBar.setProgress(currentPosition);
               setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
               seekBar.setProgress(currentPosition);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
         }
      }
   };


   /**
    * Each tick flips the current-time text between visible and invisible, making a paused position
    * blink; callers make it visible again after stopping the timer.
    */
   private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
         @Override
         public void run() {
            if (currentTimeView != null) {
               boolean state = blinkState;

               currentTimeView.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
               blinkState = !state;
            }
         }
      });

  /**
   * For dialog 2, each optional section (artist, album, year, stream status, description) is shown
   * with its heading and divider only when its text is non-empty. For dialog 3, the background
   * fetch for trackInfoItem is started, or the error runnable is posted when there is no item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
     View    view;

     super.onPrepareDialog(id, dialog);

     switch (id) {
        case 2: // track info
           if (trackInfoShowing) {
              if (trackInfoView != null) {
                  view = trackInfoView.findViewById(R.id.title_text);
               if (view != null) {
                  ((TextView)view).setText( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
               }

               view = trackInfoView.findViewById(R.id.artist_heading);
               View lineView = trackInfoView.findViewById(R.id.artist_line);
               TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               view = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (view != null) {
                     view.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     // Posting defers the scroll until after the dialog lays out, so the saved
                     // offset can be applied; it runs only when a description is shown.
                     final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scroll != null) {
                        scroll.post(new Runnable() {
                           @Override
                           public void run() { scroll.scrollTo(0, trackInfoScrollY); }
                        });
                     }
                  }
               } else {
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
              }
           }
        break;
        case 3: { // getting track info
           final AudioItem item = trackInfoItem;
           if (item == null) {
              if (handler != null) {
                 handler.post(new Audio340086TrackInfoErrorRunnable(this));
              }
           } else {
              if (item.type.isLiveStream()) {
                 // Get the stream metadata in a background task.
                 if (isNewUrl(item.uri)) {
                    trackInfoItem = item;
                    StreamInfoTask.DownloadListener listener = new Audio340086DownloadListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[] {item.uri});
                 } else {
                    showTrackInfo(item, DownloadResult.empty());
                 }
              } else {
                 // Get the file metadata in a background task.
                 trackInfoItem = item;
                 TrackInfoListener listener = new Audio340086TrackInfoListener(this, item);
                 // Decide from which asset manager to try to get the file
                 if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;

                     try {
                        String fullFilename = item.uri;
                        String subFolder = (playlist != null) ? playlist.folder : null;
                        if ((subFolder != null) && !"".equals(subFolder)) {
                           fullFilename = subFolder + "/" + fullFilename;
                        }
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(fullFilename)});
                     } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened, the request state is cleared and the
                        // info dialog shows only the item's title and description.
                        infoTask = null;
                         trackInfoItem = null;
                         if (handler != null) {
                            handler.post(new Audio340086ShowTrackInfoRunnable(this, item));
                         }
                     }
                 } else {
                 FileInfoTask task = new FileInfoTask(listener);
                 infoTask = task;
                 task.execute(new String[] {item.uri});
                 }
              }
           }
        break;
        }
        default:
        break;
     }
   }


   /**
    * The request state is cleared at once, and the rest is posted to the main thread because
    * listeners may call from a background task. The progress dialog is removed and the info fields
    * are filled, then dialog 2 opens and onPrepareDialog fills the view.
    */
   void showTrackInfo(final AudioItem item, final DownloadResult result) {
      infoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
               @Override
               public void run() {
                  String separator;

                  removeDialog(3);

                  // The empty result is compared by identity, so only the shared
                  // DownloadResult.empty() instance or null takes the title-only path.
                  if (result == null || result == DownloadResult.empty()) {
                     trackInfoTitle = item.title;
                     trackInfoShoutcast = "";
                  } else {
                     separator = System.getProperty("line.separator");
                     // With a song title the heading becomes the item title, a blank line and the
                     // song title; with an empty song title just the item title is used.
                     trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + separator + separator + result.getSongTitle() : item.title;
                     trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                           getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                           getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                           getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                           getString(R.string.metadata_bitrate, result.bitrate);
                  }

                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;

                  trackInfoScrollY = 0;
                  trackInfoShowing = true;

                  showDialog(2);
                  isNewUrl(item.uri);
               }
            });
       }
   }



   /**
    * Dialog 2 is built once per managed instance and reused by later showDialog calls, keeping
    * trackInfoView for onPrepareDialog. Dialog 3 is an indeterminate progress dialog. Cancelling
    * it while a fetch runs stops the task and removes the dialog, so the next request builds it
    * anew.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog      dialog;
      android.support.v7.app.AlertDialog.Builder dialogBuilder;
      ProgressDialog progressDialog;
      LayoutInflater inflater;

      switch (id) {
         case 2: // track info
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            dialog = dialogBuilder
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int whichButton) {
                          trackInfoShowing = false;
                       }
                    }
               )
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                     }
                  })
               .create();
         break;
         case 3: // getting track info
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                     if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;

                        Audio340086.this.removeDialog(3);
                     }
                  }
               });
            dialog = progressDialog;
            break;
         default:
           dialog = super.onCreateDialog(id);
      }
      return dialog;
   }


}
