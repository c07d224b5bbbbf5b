/*
 * Runs a playlist screen for audio tracks. It shows the tracks in a RecyclerView, offers play,
 * pause, next, previous, shuffle and repeat controls, and sends playback commands as Intents to
 * the bound AudioService. The playlist is either built directly from resource arrays or, when it
 * is expandable, loaded or expanded by Audio340005_PlaylistManager, whose result broadcasts
 * replace the local list and reach the service through syncServicePlaylist. onStart binds the
 * audio and cache services and registers three receivers, and onStop undoes all of it, so most
 * callbacks must cope with null services and views. Shuffle and repeat modes are kept in shared
 * preferences and read back by loadPlaylistMode and loadRepeatMode. A per-row context menu sets a
 * track as a ringtone, notification or alarm sound once the permissions are granted, and can also
 * share the track, show its tags or manage its cached copy.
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
 * Acts as its own click listener for the control buttons and as the adapter's context-menu and
 * row-click listener, so PlaylistAdapter calls back into onCreateItemContextMenu and onItemClick
 * with row positions that index into playlist.
 */
public class Audio340005 extends AndromoActivity
                      implements View.OnClickListener,
                                 PlaylistAdapter.ContextMenuListener,
                                 PlaylistAdapter.ItemClickListener {

   /**
    * The three sound kinds serve as context-menu group ids, as runtime-permission request codes
    * and as the value kept in permissionTrack while a request is pending.
    */
   private static final int ALARM_SOUND = 3;

   /**
    * GETTING_TRACK_INFO and SHOWING_TRACK_INFO are showDialog ids. They are numbered apart from
    * the menu groups, so sharing the value 3 with ALARM_SOUND causes no clash.
    */
   private static final int GETTING_TRACK_INFO = 3;

   private static final int NOTIFICATION_SOUND = 2;

   private static final int RINGTONE = 1;

   private static final int SHOWING_TRACK_INFO = 2;

   /**
    * Request code for the system write-settings screen, matched in onActivityResult.
    */
   private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

   private static boolean enabled = true;

   /**
    * Shared by all instances; shouldShowAds asks it whether ads are allowed under the policy
    * string "none".
    */
   private static AndromoActivity.AdPolicy adHelper =
      new AndromoActivity.AdPolicy();

   /**
    * Receives notifications about the playback state and track position
    * from the AudioService.
    */
   private AudioServiceReceiver audioReceiver;

   /**
    * Registered in onStart and unregistered in onStop, like the other two receivers.
    */
   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * Receives notifications about playlist actions from the PlaylistManager
    * service.
    */
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Last text color passed to applyColors, used as the background of the music control bar.
    */
   private int layoutColor;

   /**
    * At most one refresh runs at a time; a newly arrived playlist cancels and replaces it, and
    * onStop cancels it.
    */
   private Audio340005.CacheRefreshTask cacheTask;

   private boolean cacheBound;

   /**
    * -1 until onCreate resolves the theme; used to look up the app name for share texts.
    */
   int themeId = -1;

   /**
    * Mirrors the title label text even when the view is missing, is saved with the instance state,
    * and decides whether a stop clears the title.
    */
   private String statusText;

   /**
    * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
    * onSaveInstanceState can read its scroll offset.
    */
   private View trackInfoView;

   /**
    * Vertical scroll offset of the track-info dialog, restored after recreation and reset to 0 for
    * each new dialog.
    */
   int trackInfoScrollY;

   /**
    * -1 when no sound request is pending; otherwise holds the sound kind (RINGTONE,
    * NOTIFICATION_SOUND or ALARM_SOUND) that was asked for.
    */
   private int permissionTrack = -1;

   /**
    * -1 when no sound request is pending; otherwise holds the playlist row index that the sound
    * request applies to.
    */
   private int permissionType = -1;

   /**
    * The trackInfo strings feed the track-info dialog. They are filled by setTrackInfo and by the
    * tag listeners, and kept across recreation.
    */
   String trackInfoTitle;

   String trackInfoAlbum;

   String trackInfoArtist;

   String trackInfoYear;

   String trackInfoShoutcast;

   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType cachePreference = PlayerType.STREAM;

   String trackInfoDescription;

   /**
    * One Toast is reused so rapid mode changes replace the text instead of queueing messages.
    */
   private Toast toast = null;

   /**
    * The item whose track info is being retrieved.
    */
   AudioItem pendingItem;

   /**
    * Used to retrieve information ("tags") about a track, like
    * title, artist, and album, from one of the various track types.
    */
   TrackInfoTask currentTask;

   /**
    * Compared by hasNewFailure so a stream whose info already failed is not queried again; saved
    * with the instance state.
    */
   volatile String lastFailedUrl;

   /**
    * True when the playlist comes from Audio340005_PlaylistManager instead of being built directly
    * from resources.
    */
   private boolean playlistExpandable;

   /**
    * Color used for the status, button, and tool bar items.
    *
    * @see #applyThemeColors
    */
   private int accentColor = 0xDFFFFFFF;

   /**
    * Color used for the shuffle and repeat indicators when they are off.
    *
    * @see #applyThemeColors
    */
   private int toolbarColor = 0xDFFFFFFF;

   /**
    * The AudioService, set by onServiceConnected.
    */
   private AudioService audioService;

   /**
    * Bound in every onStart and cleared in onStop; the row cache actions call it directly while it
    * is set.
    */
   private AudioCacheService cacheService;

   /**
    * serviceStarted is set as soon as a bind is requested, before the connection arrives, so
    * onStart does not bind twice; onStop clears both flags after unbinding.
    */
   private boolean serviceBound = false;

   private boolean serviceStarted = false;

   /**
    * The button, label and seek bar references are looked up lazily and re-fetched after onStop
    * clears some of them.
    */
   private ImageButton playButton;

   private ImageButton pauseButton;

   private TextView trackTitleView;

   private SeekBar seekBar;

   private TextView currentTimeView;

   private TextView totalTimeView;

   /**
    * Flipped by each blink tick to alternate the current-time label while playback is paused.
    */
   private boolean progressVisible = false;

   private Playlist playlist;

   private PlaylistLoader cacheTaskHolder;

   /**
    * When set, the first track is played as soon as both a playlist and the service are available.
    */
   private boolean awaitingPlaylist;

   protected RecyclerView recyclerView;

   protected LinearLayoutManager layoutManager;

   /**
    * Null while the menu has not been created or when the refresh entry was removed.
    */
   private MenuItem refreshMenuItem;

   /**
    * Records a spinner request that arrived before the refresh item existed; it is also saved with
    * the instance state.
    */
   private boolean refreshSpinning;

   /**
    * True only for expandable playlists; decides whether the options menu keeps the refresh entry.
    */
   private boolean refreshNeeded;

   /**
    * True while the track-info dialog is open; onPrepareDialog fills the dialog only when it is
    * set.
    */
   boolean trackInfoShowing;

   /**
    * Feature switches for the context menu and the share action; each is checked again when the
    * chosen item is handled.
    */
   private boolean showRingtoneOption = true;

   private boolean showNotificationOption = true;

   private boolean showAlarmOption = true;

   private boolean showShareOption = true;

   private boolean showShareMenu = true;

   private boolean retainingInstance;

   /**
    * Created while the activity is being constructed on the main thread, so the runnables posted
    * to it run on the UI thread.
    */
   private final Handler uiHandler = new Handler();

   /**
    * Blinks the current-time label while paused: each tick flips its visibility, and stop() is
    * always followed by forcing the label visible again.
    */
   private BlinkTimer progressAnimator =
      new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                   if (currentTimeView != null) {
                      currentTimeView.setVisibility(
                         progressVisible ? View.VISIBLE : View.INVISIBLE);
                      progressVisible = !progressVisible;
                   }
                }
             });

   /**
    * Polls the service once a second while it plays, moving the seek bar and time label. It
    * re-posts itself only while isPlaying is true, so the chain ends on its own when playback
    * pauses or stops.
    */
   private Runnable progressUpdater =
      new Runnable() {
                @Override
                public final void run() {
                   if (audioService != null && seekBar != null) {
                      int seekPosition = audioService.getPosition();
                      // A position of -1 shows "0:00" instead of a formatted time.
                      if (seekPosition != -1) {
                         seekBar.setProgress(seekPosition);
                         setCurrentTimeText(
                            TimeFormatter.format(seekPosition));
                      }
                      else {
                         seekBar.setProgress(seekPosition);
                         setCurrentTimeText("0:00");
                      }
                      if (audioService.isPlaying()) {
                         // Recurse once a second
                         seekBar.postDelayed(progressUpdater, 1000);
                      }
                   }
                }
             };

   private int lastRotation = -1;

   /**
    * The binder carries a reference to the AudioService instance. After connection its methods are
    * called directly, and the local playlist is reconciled with the one the service holds.
    */
   private ServiceConnection audioConnection =
      new ServiceConnection() {
                @Override
                public final void
                onServiceConnected(ComponentName name, IBinder service) {
                   audioService =
                      (AudioService)((ServiceBinder)service).serviceReference.get();
                   serviceBound = true;
                   refreshPlaybackUi();
                   // Resumes the blink when the screen comes back to a paused session of this same
                   // playlist.
                   if (isPlayingThisPlaylist() && audioService.getState() ==
                       AudioService.PlaybackState.Paused) {
                      if (progressAnimator != null) {
                         progressAnimator.start();
                      }
                   }
                   if (playlist != null && audioService != null) {
                      Playlist freshPlaylist =
                         audioService.getPlaylist();
                      // An empty service takes over the local list without auto-play, so binding
                      // alone never starts sound.
                      if (freshPlaylist == null
                          || freshPlaylist.size() == 0) {
                         audioService.setPlaylist(playlist);
                         audioService.trackIndex = 0;
                         audioService.setAutoPlay(false);
                      }
                      else if (playlist.isSameAs(freshPlaylist)) {
                         // The playlist is the same, so use the one
                         // from the AudioService
                         playlist = freshPlaylist;
                         audioService.trackIndex = 0;
                         audioService.setAutoPlay(false);
                         // The adapter needs to know the new playlist
                         PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                         // The adapter must switch to the service's instance too, or rows would
                         // show a different object's selection.
                         if (adapter != null) {
                            adapter.setPlaylist(freshPlaylist);
                         }
                      }
                      // A deferred play request is carried out now from the first track, and the
                      // flag is cleared so it happens only once.
                      if (awaitingPlaylist) {
                         playTrack(0);
                         awaitingPlaylist = false;
                      }
                   }
                   // The indicators come from the persisted modes, matching what
                   // onPrepareOptionsMenu checks.
                   updateShuffleIndicator(loadPlaylistMode());
                   updateRepeatIndicator(loadRepeatMode());
                }

                @Override
                public final void
                onServiceDisconnected(ComponentName name) {
                   serviceBound = false;
                }
             };

   /**
    * Loads the cached-file state for this screen when the cache service connects, then starts one
    * CacheRefreshTask to line that state up with playback.
    */
   private ServiceConnection cacheConnection =
      new ServiceConnection() {
                @Override
                public final void
                onServiceConnected(ComponentName name, IBinder service) {
                   cacheService =
                      (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                   cacheBound = true;
                   // Start playlist cache state loader
                   cacheService.queueLoad(
                      "Audio340005_cache.dat");
                   // Only starts a refresh if none is running; the playlist receivers cancel and
                   // replace it when a list arrives later.
                   if (cacheTask == null) {
                      cacheTask = new CacheRefreshTask();
                      cacheTask.activity = Audio340005.this;
                      cacheTask.execute();
                   }
                }

                @Override
                public final void
                onServiceDisconnected(ComponentName name) {
                   cacheBound = false;
                   // Cleared together with the bound flag when the cache service goes away.
                   cacheTaskHolder = null;
                }
             };

   @Override
   protected final void applyColors(int textColor, int colorBg) {
      // A textColor of -1 means none was given and leaves the control bar background unchanged;
      // colorBg still goes to applyThemeColors.
      if (textColor != -1) {
         layoutColor = textColor;
         LinearLayout layout = (LinearLayout)
            findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(layoutColor);
         }
      }
      applyThemeColors(colorBg);
   }

   @Override
   public final void
   onCreateItemContextMenu(ContextMenu menu, int index) {
      // Nothing is added for an index outside the playlist. Each entry uses the row index as its
      // item id and the action as its group id, and onContextItemSelected decodes both.
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 is the track-info entry, offered only when the item could be fetched.
            menu.add(6,
                     index, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs telephony; isPhoneDevice returns true when no
         // TelephonyManager is available as well.
         if (showRingtoneOption && isPhoneDevice()) {
            menu.add(RINGTONE,
                     index, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
         if (showNotificationOption) {
            menu.add(NOTIFICATION_SOUND,
                     index, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (showAlarmOption) {
            menu.add(ALARM_SOUND,
                     index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (showShareOption) {
            // Group 4 is the share entry.
            menu.add(4,
                     index, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public final String[]
   getActivityClasses() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   public final void
   onItemClick(int position) {
      // A negative position does nothing; any other goes straight to playTrack.
      if (position < 0) {
         return;
      }
      playTrack(position);
      getEventName();
      getString(R.string.Audio340005_activity_title);
   }

   @Override
   protected final String getActivityTitle() {
      return getString(R.string.Audio340005_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      return Audio340005.adHelper.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public final void refreshAds() {
      super.refreshAds();
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * statusText is updated even when the label is not found, so the text survives in the saved
    * state and appears once the view exists.
    */
   private void setTrackTitle(String trackTitle) {
      statusText = trackTitle;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
      // On return from the system write-settings screen, only canWriteSettings is consulted, not
      // resultCode. If access was granted, the stored request moves on to the storage-permission
      // step; otherwise it is dropped.
      if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
         if (canWriteSettings()) {
            if (permissionTrack != -1 && permissionType != -1) {
               startSetSoundWithPermission(permissionTrack, permissionType);
            }
         }
         else {
            permissionTrack = -1;
            permissionType = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, resultData);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View button) {
      if (button != null) {
         int id = button.getId();
         if (id == R.id.play) {
            // Start the service if it's not running
            if (audioService != null) {
               // Nothing happens before the service is bound. The play button hands over the local
               // list and starts from its current index, or 0 without a playlist, with player type
               // 0 as used in onStart.
               audioService.setPlaylist(playlist);
               audioService.trackIndex = 0;
               Intent startIntent =
                  new Intent(audioService.getPlayAction(),
                             null,
                             this,
                             audioService.getClass());
               startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
                                    playlist != null ?
                                       playlist.getCurrentIndex() : 0);
               startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE",
                                    0);
               startService(startIntent);
               getEventName();
               getString(R.string.Audio340005_activity_title);
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent pauseIntent =
                  new Intent(audioService.getPauseAction(),
                             null,
                             this,
                             audioService.getClass());
               startService(pauseIntent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent stopIntent =
                  new Intent(audioService.getStopAction(),
                             null,
                             this,
                             audioService.getClass());
               startService(stopIntent);
            }
         }
         else if (id == R.id.prev) {
            // While the service plays this list, previous and next are forwarded to it. Otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
               Intent prevIntent =
                  new Intent(audioService.getPrevAction(),
                             null,
                             this,
                             audioService.getClass());
               startService(prevIntent);
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent nextIntent =
                  new Intent(audioService.getNextAction(),
                             null,
                             this,
                             audioService.getClass());
               startService(nextIntent);
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between the two modes read from preferences, and the
            // toast confirms the new state.
            if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example,
            // two taps starting from OFF leave ALL_TRACKS saved.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                  break;
            }
         }
      }
   }

   @Override
   public boolean
   onContextItemSelected(MenuItem item) {
      boolean handled = false;
      // The item id carries the row index and the group id the action. An id of -1, or a group not
      // listed below, goes to the superclass.
      int index = item.getItemId();
      if (index != -1) {
         handled = true;
         switch (item.getGroupId()) {
            // Groups 14 and 15 both play the row, the same as a row click.
            case 14:
            case 15:
               playTrack(index);
               getEventName();
               getString(R.string.Audio340005_activity_title);
               break;
            // Each sound kind first needs the system write-settings permission. Without it the
            // user is asked, and the request resumes from onActivityResult with the same kind and
            // row.
            case ALARM_SOUND:
               if (showAlarmOption) {
                  if (canWriteSettings()) {
                     startSetSoundWithPermission(ALARM_SOUND, index);
                  }
                  else {
                     requestWriteSettingsPermission(ALARM_SOUND, index);
                  }
               }
               break;
            case NOTIFICATION_SOUND:
               if (showNotificationOption) {
                  if (canWriteSettings()) {
                     startSetSoundWithPermission(NOTIFICATION_SOUND, index);
                  }
                  else {
                     requestWriteSettingsPermission(NOTIFICATION_SOUND, index);
                  }
               }
               break;
            case RINGTONE:
               if (showRingtoneOption) {
                  if (canWriteSettings()) {
                     startSetSoundWithPermission(RINGTONE, index);
                  }
                  else {
                     requestWriteSettingsPermission(RINGTONE, index);
                  }
               }
               break;
            case 4:
               if (showShareOption) {
                  // buildNowPlayingText returns "" for an item with neither title nor URI; that
                  // case falls back to listening_to with the app name.
                  Intent shareIntent = null;
                  if (playlist != null) {
                     AudioItem trackItem = playlist.getItem(index);
                     if (trackItem != null) {
                        String text = buildNowPlayingText(trackItem);
                        if (text.length() == 0) {
                           text =
                              getString(
                                 R.string.listening_to,
                                 ThemeColors.getAppName(this, themeId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null) {
                     startActivity(shareIntent);
                  }
               }
               break;
            // Track info only records the item and opens the progress dialog; onPrepareDialog then
            // starts the tag task that suits the item.
            case 6:
               if (playlist != null) {
                  AudioItem trackItem = playlist.getItem(index);
                  if (trackItem != null) {
                     trackItem.type.isLiveStream();
                     pendingItem = trackItem;
                     showDialog(GETTING_TRACK_INFO);
                  }
               }
               break;
            // Group 11 downloads the row's file and asks for autoplay afterwards, and group 12
            // downloads without it. Live streams and items that are not downloadable are skipped.
            // A bound cache service is called directly; otherwise a DOWNLOAD intent carries the
            // same request and starts the service.
            case 11:
               if (playlist != null) {
                  AudioItem trackItem = playlist.getItem(index);
                  if (trackItem != null && trackItem.isDownloadable()
                      && !trackItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.downloadFile(trackItem.uri, false, true);
                     }
                     else {
                        Intent downloadIntent =
                           new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                      null,
                                      getApplicationContext(),
                                      AudioCacheService.class);
                        downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                                trackItem.uri);
                        downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY",
                                                true);
                        startService(downloadIntent);
                     }
                     getEventName();
                     getString(R.string.Audio340005_activity_title);
                  }
               }
               break;
            case 12:
               if (playlist != null) {
                  AudioItem trackItem = playlist.getItem(index);
                  if (trackItem != null && trackItem.isDownloadable()
                      && !trackItem.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.downloadFile(trackItem.uri, false, false);
                     }
                     else {
                        Intent downloadIntent =
                           new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                      null,
                                      getApplicationContext(),
                                      AudioCacheService.class);
                        downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                                trackItem.uri);
                        downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY",
                                                false);
                        startService(downloadIntent);
                     }
                  }
               }
               break;
            case 13:
               // Cancelling a download needs the bound cache service; there is no intent fallback
               // here.
               if (playlist != null && cacheService != null) {
                  AudioItem trackItem = playlist.getItem(index);
                  if (trackItem != null) {
                     cacheService.cancelDownload(trackItem.uri);
                  }
               }
               break;
            // Groups 16 and 17 pause or stop only when the row is the current track of the list
            // the service is playing. For any other row they do nothing.
            case 16:
               if (audioService != null && playlist != null
                   && playlist.isSameAs(audioService.getPlaylist())
                   && playlist.isCurrentIndex(index)) {
                  audioService.trackIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent pauseIntent =
                     new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                  startService(pauseIntent);
               }
               break;
            case 17:
               if (audioService != null && playlist != null
                   && playlist.isSameAs(audioService.getPlaylist())
                   && playlist.isCurrentIndex(index)) {
                  audioService.trackIndex = 0;
                  audioService.setAutoPlay(false);
                  Intent stopIntent =
                     new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                  startService(stopIntent);
               }
               break;
            // Group 18 rewinds. For the current track it seeks the player to 0 and zeroes the
            // stored progress; for other rows it only zeroes the stored progress, which needs the
            // cache service. The rows are redrawn only after one of these changes.
            case 18:
               if (audioService != null && playlist != null) {
                  boolean changed = false;
                  if (playlist.isSameAs(audioService.getPlaylist())
                      && playlist.isCurrentIndex(index)) {
                     audioService.trackIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                     }
                     changed = true;
                  }
                  else if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getUri(index), 0);
                     changed = true;
                  }
                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               // Group 19 deletes the cached copy, directly or through a DELETE intent when the
               // cache service is unbound.
               if (playlist != null) {
                  AudioItem trackItem = playlist.getItem(index);
                  if (trackItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(trackItem.uri);
                     }
                     else {
                        Intent deleteIntent =
                           new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                      null,
                                      getApplicationContext(),
                                      AudioCacheService.class);
                        deleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                              trackItem.uri);
                        startService(deleteIntent);
                     }
                  }
               }
               break;
            default:
               handled = false;
               break;
         }
      }
      return (handled) ? handled : super.onContextItemSelected(item);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Initialize the toolbar
      setActivityTitle(R.string.Audio340005_activity_title);

      // The control bar is a ViewStub. NO_ID lets the inflated root keep whatever id the
      // music_controls layout gives it, and a failed inflate hides the stub.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // All control buttons share this activity as their click listener, and onClick dispatches on
      // the view id.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size, so
      // it can skip relayout of itself.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeId == -1) {
         themeId = ThemeColors.getThemeId(this);
      }

      boolean resetAdapter = false;
      // Restores track-info, status and spinner state. A restored pendingItem means a tag lookup
      // was under way, and resetAdapter remembers that for the load below.
      if (savedInstanceState != null) {
         trackInfoShowing =
            savedInstanceState.getBoolean("ShowingTrackInfo");
         lastFailedUrl =
            savedInstanceState.getString("LastBad7Html");
         pendingItem =
            savedInstanceState.getParcelable("GettingTrackInfo");
         resetAdapter = pendingItem != null;
         trackInfoTitle =
            savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum =
            savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist =
            savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear =
            savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast =
            savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription =
            savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY =
            savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         refreshSpinning =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded =
            savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable =
            savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // With the manager idle the playlist is set up here. An expandable one is requested from the
      // manager (86400000 ms is one day); otherwise it is built from the four resource arrays with
      // the persisted modes and shown at once.
      awaitingPlaylist = false;
      if (!Audio340005_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Audio340005_track_types,
                                        R.array.Audio340005_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // Accept any saved playlist age while track info is shown or
            // being retrieved.
            requestLoad(
               (trackInfoShowing || resetAdapter) ? 0 : 86400000L);
         }
         else {
            Playlist.PlaylistExpander playlistBuilder =
               new Playlist.PlaylistExpander(this);
            playlistBuilder.id =
               "Audio340005/playlist_817945_548182_340005";
            Playlist.PlaylistExpander trackBuilder =
               playlistBuilder.fromResources(this,
                                          R.array.Audio340005_track_files,
                                          R.array.Audio340005_track_titles,
                                          R.array.Audio340005_track_descriptions,
                                          R.array.Audio340005_track_types);
            trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            trackBuilder.shuffleMode = loadPlaylistMode();
            trackBuilder.repeatMode = loadRepeatMode();
            trackBuilder.ownerClassName = getClass().getName();
            playlist = trackBuilder.build();
            refreshPlaylistAdapter();
         }
      }
      else {
         // The playlist manager is already working
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                                           R.array.Audio340005_track_types,
                                           R.array.Audio340005_track_files);
            refreshNeeded = playlistExpandable;
         }
         if (Audio340005_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      final WindowManager wm =
         (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // 0xFFFFFFFF is -1 as an int, so the accent color is taken from the toolbar theme.
      applyThemeColors(0xFFFFFFFF);
   }

   @Override
   protected Dialog
   onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         // Either way of dismissing the track-info dialog clears trackInfoShowing, so it is not
         // reopened after recreation.
         case SHOWING_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this)
                               .inflate(R.layout.audio_track_info, null);
            dialog =
               new android.support.v7.app.AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void
                     onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                     }
                  })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void
                     onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                     }
                  })
               .create();
            break;
         // Cancelling the progress dialog cancels the running tag task and removes the dialog so
         // the next request builds a fresh one. With no task running, the cancel only closes it.
         case GETTING_TRACK_INFO:
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public final void
                  onCancel(DialogInterface dialog) {
                     if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(GETTING_TRACK_INFO);
                     }
                  }
               });
            dialog = progress;
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareMenu) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // The refresh entry exists only for expandable playlists. A spinner requested before the
      // menu existed is applied now through refreshSpinning.
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            startRefreshSpinner();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.createOptionsMenu(inflater, menu);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Cancels an unfinished tag lookup and drops the service reference; unbinding already
      // happened in onStop.
      if (currentTask != null) {
         currentTask.cancel(true);
         currentTask = null;
      }
      pendingItem = null;
      audioService = null;
   }

   @Override
   public boolean
   onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         // Prefers the service's now-playing text, ignoring it when empty or equal to the no_track
         // placeholder. For a remote item the URI follows after a space. Without a service track
         // the playlist's current item is described, and an empty result falls back to the app
         // name.
         case R.id.share:
            {
               handled = true;
               String text = "";
               if (audioService != null && audioService.hasTrack()) {
                  String nowPlayingText = audioService.getNowPlayingText();
                  if (nowPlayingText != null && nowPlayingText.length() > 0
                      && !nowPlayingText.equals(getString(R.string.no_track))) {
                     text = getString(R.string.listening_to, nowPlayingText);
                  }
                  AudioItem playingItem = audioService.getCurrentItem();
                  if (playingItem != null && playingItem.isRemote()) {
                     if (text.length() > 0) {
                        text += " ";
                     }
                     text += playingItem.uri;
                  }
               }
               else  if (playlist != null && playlist.getCurrentIndex() != -1) {
                  text = buildNowPlayingText(playlist.getCurrentItem());
               }
               if (text.length() == 0) {
                  text = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
               }
               Intent shareIntent = new Intent(Intent.ACTION_SEND);
               shareIntent.setType("text/plain");
               shareIntent.putExtra(Intent.EXTRA_TEXT, text);
               startActivity(shareIntent);
            }
            break;
         case R.id.refresh:
            {
               handled = true;

               // Save the list position and playback state.
               savePlaybackState();

               // Tell the PlaylistManager to expand the playlist, and tell
               // it which tracks to include.
               expandPlaylist();
               getEventName();
               getString(R.string.Audio340005_activity_title);
            }
            break;
         // Repeat choices from the menu need a playlist and pass no toast message.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               handled = true;
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               handled = true;
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               handled = true;
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
         // Shuffle choices apply even without a playlist, since setShuffleMode also updates the
         // service's list and the preference.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.stop:
            handled = true;
            if (audioService != null) {
               Intent stopIntent =
                  new Intent(audioService.getStopAction(),
                             null,
                             this,
                             audioService.getClass());
               startService(stopIntent);
            }
            break;
      }
      return handled ? true : super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saving on every pause lets refreshPlaylistAdapter scroll back to the same row later.
      savePlaybackState();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case GETTING_TRACK_INFO:
            // Picks the tag reader by item kind: StreamInfoTask for live streams, AssetInfoTask on
            // an asset file descriptor for assets, and FileInfoTask on the URI for anything else.
            // Each one reports through a listener that holds this activity and the item.
            final AudioItem item = pendingItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // A stream whose URL equals lastFailedUrl is not queried again; its dialog opens
                  // with empty info instead.
                  if (hasNewFailure(item.uri)) {
                     pendingItem = item;
                     final AudioItem audioItem = item;
                     final StreamInfoTask.DownloadListener streamListener = new Audio340005DownloadListener(this, audioItem);
                     StreamInfoTask task = new StreamInfoTask(streamListener);
                     currentTask = task;
                     task.execute(item.uri);
                  }
                  else {
                     showTrackInfo(item, DownloadResult.empty());
                  }
               }
               else {
                  pendingItem = item;
                  final AudioItem audioItem = item;
                  final TrackInfoListener fileListener = new Audio340005TrackInfoListener(this, audioItem);
                  if (item.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(fileListener);
                     currentTask = task;
                     try {
                        String pathFinal = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String pathToAssets;
                        // Assets sit under the playlist's folder when it has one; folder "f" and
                        // uri "a.mp3" give "f/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                           pathToAssets = folder + "/" + pathFinal;
                        }
                        else {
                           pathToAssets = pathFinal;
                        }
                        task.execute(getAssets().openFd(pathToAssets));
                     }
                     catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                           uiHandler.post(new Audio340005ShowTrackInfoRunnable(this, item));
                        }
                     }
                  }
                  else {
                     FileInfoTask task = new FileInfoTask(fileListener);
                     currentTask = task;
                     task.execute(item.uri);
                  }
               }
            }
            else {
               // Bad track, don't start AsyncTask
               if (uiHandler != null) {
                  uiHandler.post(new Audio340005TrackInfoErrorRunnable(this));
               }
            }
            break;
         case SHOWING_TRACK_INFO:
            // Each optional field shows its heading, divider line and text only when non-empty and
            // hides all three otherwise, so empty sections leave no gap. A missing title shows the
            // track_has_no_title text.
            if (trackInfoShowing && trackInfoView != null) {
               TextView view =
                  (TextView) trackInfoView.findViewById(R.id.title_text);
               if (view != null) {
                  view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                               trackInfoTitle : getString(R.string.track_has_no_title));
               }
               View headingView = trackInfoView.findViewById(R.id.artist_heading);
               View lineView = trackInfoView.findViewById(R.id.artist_line);
               view = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoArtist);
                     view.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }
               headingView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               view =
                  (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoAlbum);
                     view.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }
               headingView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               view = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoYear);
                     view.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }
               headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               view =
                  (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null
                   && trackInfoShoutcast.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoShoutcast);
                     view.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }
               headingView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               view =
                  (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null
                   && trackInfoDescription.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (view != null) {
                     view.setText(trackInfoDescription);
                     view.setVisibility(View.VISIBLE);
                     // The scroll restore is posted so it runs after the view has taken in the new
                     // description text.
                     final ScrollView scrollview =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollview != null) {
                        scrollview.post(
                           new Runnable() {
                              public final void run() {
                                 scrollview.scrollTo(0, trackInfoScrollY);
                              }
                           });
                     }
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (view != null) {
                     view.setVisibility(View.GONE);
                  }
               }
            }
            break;
      }
   }

   @Override
   public boolean
   onPrepareOptionsMenu(Menu menu) {
      // Checks the submenu entries that match the persisted shuffle and repeat modes each time the
      // menu opens.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu sub = item.getSubMenu();
         if (sub != null) {
            Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
            item = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                   R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu sub = item.getSubMenu();
         if (sub != null) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode) {
               case OFF: {
                  id = R.id.repeat_mode_off;
                  break;
               }
               case ONE_TRACK: {
                  id = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  id = R.id.repeat_mode_all;
                  break;
               }
            }
            item = sub.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void
   onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request codes are the sound kinds passed by startSetSoundWithPermission, and
      // permissionType holds the row, so a grant completes the stored request with the matching
      // RingtoneManager type.
      switch (requestCode) {
         case RINGTONE: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case NOTIFICATION_SOUND: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case ALARM_SOUND: {
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(permissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      // The pending request is cleared whatever the outcome, and for unknown request codes too.
      permissionTrack = -1;
      permissionType = -1;
   }

   @Override
   protected void
   onRestart() {
      super.onRestart();
      // An expandable playlist is refreshed on restart: re-expanded if the stored status is
      // EXPANDED, or reloaded with a one-day age limit if it is SAVED.
      if (playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio340005_PlaylistManager.getStoredStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            requestLoad(86400000L);
         }
      }
   }

   @Override
   protected void
   onRestoreInstanceState(Bundle savedState) {
      super.onRestoreInstanceState(savedState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object
   onRetainCustomNonConfigurationInstance() {
      // Set when the framework asks for an object to carry across a configuration change; onPause
      // resets it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void
   onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // pendingItem is kept so the recreated activity still has the item when the managed progress
      // dialog is prepared again.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo",
                                pendingItem);
      }
      outState.putString("LastBad7Html", lastFailedUrl);
      outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
      // The dialog's scroll offset is read only while it is showing.
      if (trackInfoShowing && trackInfoView != null) {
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
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void
   onStart() {
      super.onStart();

      cachePreference = PodcastPreferences.getPlayerType(this);

      // Bind to the AudioService if not already bound
      if (!serviceBound && !serviceStarted) {
         serviceStarted = true;
         Intent startIntent =
            new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START",
                       null,
                       this,
                       AudioService.class);
         startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
         bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound too, so that the row cache actions reach it directly.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      // The null checks keep each receiver from being registered twice; onStop unregisters them
      // and sets them back to null.
      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, filter);
         }
      }
      // Draws the controls from whatever service state is known; before the service connects this
      // disables the seek bar.
      refreshPlaybackUi();
   }

   @Override
   protected void
   onStop() {
      super.onStop();

      // Expandable playlists are saved on stop unless the manager is already saving.
      if (playlistExpandable
          && !Audio340005_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (serviceBound || serviceStarted) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceStarted = false;
      }
      if (progressAnimator != null) {
         progressAnimator.stop();
      }
      // The blink may have left the time label hidden, so it is made visible again.
      if (currentTimeView != null) {
         currentTimeView.setVisibility(View.VISIBLE);
      }
      // The cache service is bound in every onStart, so it is unbound in every onStop.
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;
      if (audioReceiver != null) {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // These views are dropped so they are looked up again after the next start.
      trackTitleView = null;
      seekBar = null;
      stopRefreshSpinner();
   }

   @Override
   protected void
   onUserLeaveHint() {
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {

      }
   }

   /**
    * Updates the controls from AudioService broadcasts. Every broadcast is ignored while the
    * service plays a different playlist or is not yet known.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
            String playbackState = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
            intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            // The STATE extra must name a PlaybackState constant; valueOf throws
            // IllegalArgumentException for any other name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
            switch (state) {
               // Preparing shows the new title, switches to the pause button, stops the blink and
               // resets the position to "0:00".
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if (progressAnimator != null && currentTimeView != null) {
                     progressAnimator.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               // Paused shows the play button and starts blinking the time.
               case Paused: {
                  updatePlayPauseButtons(false);
                  if (progressAnimator != null) {
                     progressAnimator.start();
                  }
                  break;
               }
               case Stopped: {
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (progressAnimator != null && currentTimeView != null) {
                     progressAnimator.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // The title is cleared on stop unless it already shows nothing or the no_track
                  // placeholder.
                  if (statusText == null
                      || statusText.equals(getString(R.string.no_track))) {
                     ;
                  }
                  else {
                     setTrackTitle("");
                  }
                  break;
               }
               // Playing calls refreshPlaybackUi, which sets the seek bar range and posts the
               // once-a-second updater again.
               case Playing: {
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  if (progressAnimator != null && currentTimeView != null) {
                     progressAnimator.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               }
            }
            // Every state change redraws the rows so they reflect the new playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position defaults to 0 when the extra is missing, and the label is formatted
               // with TimeFormatter like the polled position.
               int seekPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text =
               intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
            // An empty text shows the no_track placeholder. A text that arrives while stopped
            // blanks the title unless it already shows the placeholder, matching the Stopped
            // branch.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            }
            else if (audioService != null
                     && audioService.getState() ==
                        AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals(getString(R.string.no_track))) {
               text = "";
            }
            setTrackTitle(text);
         }
         else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)
                  && "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
            String error =
               intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   /**
    * For LOADED and EXPANDED, the manager's current playlist replaces the local one, takes on the
    * persisted modes, goes to the service and the adapter, and triggers a new cache refresh.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the local list is replaced. It is true when a service exists and
            // holds either no playlist or one the same as the old local list; in that case the
            // service is switched to the new list below.
            boolean oldPlaylistIsPlaying =
               !(audioService == null ||
                 audioService.getPlaylist() != null &&
                 !audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
            Playlist loadedPlaylist = Audio340005_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               // The list can arrive after the cache connection.
               if (cacheService != null) {
                  if (cacheTask != null) {
                     cacheTask.cancel(true);
                  }
                  cacheTask = new CacheRefreshTask();
                  cacheTask.activity = Audio340005.this;
                  cacheTask.execute();
               }
               updateShuffleIndicator(loadPlaylistMode());
               updateRepeatIndicator(loadRepeatMode());
               // A loaded list is saved again at once; an expansion instead asks the manager to
               // save through SAVE_AFTER_EXPANDING.
               savePlaylist();
               if (oldPlaylistIsPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }
               refreshPlaybackUi();
               // Resumes the blink if this list is the service's and is paused.
               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getState() ==
                      AudioService.PlaybackState.Paused) {
                     if (progressAnimator != null) {
                        progressAnimator.start();
                     }
                  }
               }
            }
         }
         else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so it is built anew by expansion.
            expandPlaylist();
         }
         else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean oldPlaylistIsPlaying =
               !(audioService == null ||
                 audioService.getPlaylist() != null &&
                 !audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
            Playlist expandedPlaylist = Audio340005_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               if (cacheService != null) {
                  if (cacheTask != null) {
                     cacheTask.cancel(true);
                  }
                  cacheTask = new CacheRefreshTask();
                  cacheTask.activity = Audio340005.this;
                  cacheTask.execute();
               }
               updateShuffleIndicator(loadPlaylistMode());
               updateRepeatIndicator(loadRepeatMode());
               if (oldPlaylistIsPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }
            }
            // The spinner stops even when the manager supplied no playlist.
            stopRefreshSpinner();
         }
         else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                  && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.broadcast.ERROR".equals(action)) {
            // ERROR carries a PlaylistStatus name. Only a failed expansion changes the UI, by
            // stopping the spinner; the local variable hides the statusText field here.
            String statusText =
               intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
            if (statusText != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);
               switch (status) {
                  case ERROR_SAVING: {
                     break;
                  }
                  case ERROR_LOADING: {
                     break;
                  }
                  case ERROR_EXPANDING: {
                     stopRefreshSpinner();
                     break;
                  }
                  default: {
                     break;
                  }
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Hands the new playlist to the AudioService, keeping the currently
    * playing track selected when the service plays a matching playlist.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // Callers assign the new list to playlist before calling, so both comparisons concern
            // the new list. When matches() fails but isSameAs() holds, the selection is carried
            // over. When neither holds, the method returns and the service keeps its own list.
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // The service list's index is trusted only if it points at the item the service is
               // playing. Otherwise that item is looked up in the new list by item, then by URI.
               // For example, if the service plays URI U at its index 4 and the new list has U at
               // 6, the new list's current index becomes 6.
               int selectedIndex = servicePlaylist.getCurrentIndex();
               if (selectedIndex == -1
                   || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex),
                                             audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     selectedIndex = newPlaylist.indexOf(item);
                     if (selectedIndex == -1) {
                        selectedIndex = newPlaylist.indexOfUri(item.uri);
                     }
                  }
                  else {
                     selectedIndex = -1;
                  }
               }
               // When the item is not found, selectedIndex is -1 and the new list's current index
               // stays as it was.
               if (newPlaylist.isValidIndex(selectedIndex)) {
                  newPlaylist.setCurrentIndex(selectedIndex);
               }
            }
            // The new list takes over the service's playback state, which savePlaybackState later
            // records by name.
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.trackIndex = 0;
      }
   }

   /**
    * With a stream result, the title becomes the item title, a blank line and the song title;
    * "Station" and "Song" give "Station\n\nSong" when the separator is "\n". The status lines go
    * into trackInfoShoutcast. Artist, album and year are always cleared, and the description comes
    * from the item.
    */
   private void setTrackInfo(AudioItem item, DownloadResult result) {
      String text;
      // DownloadResult.empty() is compared with !=, that is by reference.
      if (result != null && result != DownloadResult.empty()) {
         String separator = System.getProperty("line.separator");
         trackInfoTitle = result.getSongTitle().length() > 0 ?
                             item.title + separator + separator + result.getSongTitle() :
                             item.title;
         text = getString(result.online != 0 ?
                             R.string.metadata_status_online :
                             R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)
                + separator
                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + separator
                + getString(R.string.metadata_max_listeners, result.maxListeners)
                + separator
                + getString(R.string.metadata_bitrate, result.bitrate);
      }
      else {
         trackInfoTitle = item.title;
         text = "";
      }
      trackInfoShoutcast = text;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * The task references are cleared at once, and the dialog work is posted to the UI thread.
    * trackInfoShowing must be set before showDialog, because onPrepareDialog fills the view only
    * when it is true.
    */
   void showTrackInfo(final AudioItem item, final DownloadResult result) {
      currentTask = null;
      pendingItem = null;
      if (uiHandler != null) {
         uiHandler.post(
            new Runnable() {
               @Override
               public final void run() {
                  removeDialog(GETTING_TRACK_INFO);
                  setTrackInfo(item, result);
                  trackInfoScrollY = 0;
                  trackInfoShowing = true;
                  showDialog(SHOWING_TRACK_INFO);
                  hasNewFailure(item.uri);
               }
            });
      }
   }

   /**
    * OK and Cancel share one listener, which tells them apart by its which argument; a back press
    * or outside touch goes to cancelListener.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Applies the mode to the local list, shuffling it at once, then to the service's list, the
    * indicator and the PLAYLIST_MODE preference that loadPlaylistMode reads.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist serviceList = null;
      if (audioService != null) {
         serviceList = audioService.getPlaylist();
      }
      if (serviceList != null) {
         serviceList.shuffleMode = mode;
         // The service's list is shuffled only when there is no local list or its order differs
         // from the freshly shuffled local one, so a list already in that order is not shuffled a
         // second time.
         if (mode == Playlist.ShuffleMode.SHUFFLE
             && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
               serviceList.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences.Editor editor = null;
      SharedPreferences sharedPref =
         getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPref != null) {
         editor = sharedPref.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit() writes synchronously, so loadPlaylistMode sees the new mode right away.
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   private boolean isPhoneDevice() {
      TelephonyManager telephonyManager =
         (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // Treats a missing TelephonyManager as a phone; only PHONE_TYPE_NONE counts as no telephony.
      return telephonyManager == null
               || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void showToast(String msg) {
      // Empty or null messages show nothing.
      if (msg != null && msg.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * Applies the mode to the service, the local list, the indicator and the REPEAT_MODE preference
    * that loadRepeatMode reads.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences.Editor editor = null;
      SharedPreferences sharedPref =
         getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPref != null) {
         editor = sharedPref.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * The first argument is the playlist row index and the second a RingtoneManager type. External
    * storage must be mounted; live streams are rejected, and so are ringtones on devices without
    * telephony. Otherwise SetRingtoneService receives the item, its folder and the type.
    */
   private void setRingtone(int type, int ringtoneType) {
      Context ctx = this;
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         AudioItem selectedItem = null;
         if (playlist != null) {
            if (playlist.isValidIndex(type)) {
               selectedItem = playlist.getItem(type);
            }
            if (selectedItem != null) {
               if (selectedItem.type.isLiveStream()) {
                  Toast.makeText(ctx,
                                 getString(R.string.unable_to_set_live_stream,
                                           ringtoneTypeName(ringtoneType)),
                                 Toast.LENGTH_LONG).show();
               }
               else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(ctx, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                  serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", selectedItem);
                  serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(serviceIntent);
               }
            }
            else {
               Toast.makeText(ctx,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(ctx,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(ctx,
                        getString(R.string.unable_to_set_no_external_storage,
                                  ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Only one of play and pause is visible. Pause shows only when playing and the service's
      // list is this one, so another screen's list playing still shows play here.
      boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlayingThisPlaylist) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlayingThisPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   // True if the url differs from the last one whose info could not be read
   private boolean hasNewFailure(String url) {
      return url != null && !url.equals(lastFailedUrl);
   }

   /**
    * Records the kind and the row, then asks for confirmation. OK opens the system screen for this
    * package's write-settings permission, whose return reaches onActivityResult with code 50; any
    * other choice, or a cancel, drops the pending request.
    */
   private void requestWriteSettingsPermission(int type, int selection) {
      permissionTrack = type;
      permissionType = selection;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener () {
                           public final void
                           onClick(DialogInterface dialogInterface, int which) {
                              switch (which) {
                                 case DialogInterface.BUTTON_POSITIVE: {
                                    Intent intent =
                                       new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:" + "com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                    startActivityForResult(
                                       intent,
                                       WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                    break;
                                 }
                                 default: {
                                    permissionTrack = -1;
                                    permissionType = -1;
                                    break;
                                 }
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface dialog) {
                              permissionTrack = -1;
                              permissionType = -1;
                           }
                        });
   }

   /**
    * Checks the runtime storage permission. Without it, the request goes out with the sound kind
    * as request code, after an explanation dialog when the system suggests one, and
    * onRequestPermissionsResult finishes it. With it, setRingtone runs at once and the pending
    * state is cleared.
    */
   private void startSetSoundWithPermission(int type, int selection) {
      permissionTrack = type;
      permissionType = selection;
      if (ContextCompat.checkSelfPermission(
             this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                       case DialogInterface.BUTTON_POSITIVE:
                                          // permissionTrack still holds the sound kind here, so
                                          // the request code matches the cases in
                                          // onRequestPermissionsResult.
                                          ActivityCompat.requestPermissions(
                                             Audio340005.this,
                                             new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                             permissionTrack);
                                          break;
                                       case DialogInterface.BUTTON_NEGATIVE:
                                       default:
                                          permissionTrack = -1;
                                          permissionType = -1;
                                          break;
                                   }
                                 }
                              },
                              new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                    permissionTrack = -1;
                                    permissionType = -1;
                                 }
                              });
         }
         else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
               this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            // The callback method gets the result of the request.
         }
      }
      else {
         // Permission has already been granted
         switch (type) {
            case RINGTONE:
               setRingtone(selection, RingtoneManager.TYPE_RINGTONE);
               break;
            case NOTIFICATION_SOUND:
               setRingtone(selection, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case ALARM_SOUND:
               setRingtone(selection, RingtoneManager.TYPE_ALARM);
               break;
         }
         permissionTrack = -1;
         permissionType = -1;
      }
   }

   /**
    * Both time labels are looked up on first use and then reused.
    */
   private void setCurrentTimeText(String currentTimeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTimeText);
      }
   }

   private void setTotalTimeText(String totalTimeText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalTimeText);
      }
   }

   /**
    * Gives the manager an empty playlist that carries this screen's id, source, modes and owner
    * class. The intent then supplies the four resource array ids and the file name, so the manager
    * fills the list and saves it; an EXPANDED or ERROR broadcast later stops the spinner.
    */
   private void expandPlaylist() {
      Intent intent =
         new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(),
                    Audio340005_PlaylistManager.class);
      Playlist.PlaylistExpander playlistBuilder =
         new Playlist.PlaylistExpander(this);
      playlistBuilder.id = "Audio340005/playlist_817945_548182_340005";
      playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistBuilder.shuffleMode = loadPlaylistMode();
      playlistBuilder.repeatMode = loadRepeatMode();
      playlistBuilder.ownerClassName = getClass().getName();
      Audio340005_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Audio340005_track_files);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Audio340005_track_titles);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio340005_track_descriptions);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Audio340005_track_types);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                      "Audio340005_playlist.json");
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      true);
      startService(intent);
      startRefreshSpinner();
   }

   /**
    * Creates the adapter on first use, with this activity as context and as both listeners, or
    * else swaps in the new playlist. It then scrolls to the row saved by savePlaybackState, 0 by
    * default.
    */
   private void refreshPlaylistAdapter() {
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
               new PlaylistAdapter(this,
                                   this,
                                   this,
                                   playlist,
                                   R.layout.audio_list_row_audio340005));
         }
         else {
            PlaylistAdapter adapter =
               (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            int listIndex =
               prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
            }
         }
         // A waiting play request starts track 0 if the service is stopped, or paused on a
         // different list. A paused session of this same list is left paused.
         if (awaitingPlaylist
             && playlist != null
             && audioService != null) {
            boolean freshPlaylist =
               playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !freshPlaylist)) {
               playTrack(0);
            }
            awaitingPlaylist = false;
         }
      }
   }

   /**
    * Reads REPEAT_MODE, which defaults to OFF. valueOf returns a constant or throws, so the
    * fallback to the playlist or service mode is reached only if getSharedPreferences returns
    * null.
    */
   private Playlist.RepeatMode
   loadRepeatMode() {
      Playlist.RepeatMode result = null;
      SharedPreferences sharedPref =
         getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPref != null) {
         result =
            Playlist.RepeatMode.valueOf(
               sharedPref.getString(
                  "REPEAT_MODE",
                  Playlist.RepeatMode.OFF.name()));
      }
      if (result == null) {
         result = playlist != null ?
                     playlist.repeatMode :
                        audioService != null ?
                           audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
      }
      return result;
   }

   /**
    * Reads PLAYLIST_MODE, which defaults to SEQUENTIAL; the fallback follows the same rule as
    * loadRepeatMode.
    */
   private Playlist.ShuffleMode loadPlaylistMode() {
      Playlist.ShuffleMode result = null;
      SharedPreferences sharedPref =
         getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
      if (sharedPref != null) {
         result =
            Playlist.ShuffleMode.valueOf(
               sharedPref.getString(
                  "PLAYLIST_MODE",
                  Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (result == null) {
         result = playlist != null ?
                     playlist.shuffleMode :
                        audioService != null ?
                           audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
      }
      return result;
   }

   /**
    * A -1 from findFirstCompletelyVisibleItemPosition, as for an empty list, is stored as 0. These
    * values go to the activity's own preferences, apart from the file that holds the modes.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int listIndex =
            layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }
         SharedPreferences.Editor editor = null;
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            editor = prefs.edit();
         }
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

   private boolean isPlayingThisPlaylist() {
      // Decides whether the controls mirror the service; false before the service connects or when
      // there is no playlist.
      return audioService != null
             && playlist != null
             && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // Before API 23 no runtime grant exists for system settings, so the check always passes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Selects the row locally, then starts playback only if the adapter yields an item and the
    * service is known. The TRACK_INDEX extra tells the service which row to play.
    */
   private void
   playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.trackIndex = 0;
         audioService.setAutoPlay(false);

         // Start the service if it's not running
         Intent startIntent =
            new Intent(audioService.getPlayAction(),
                       null,
                       this,
                       audioService.getClass());
         startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
         startService(startIntent);
         // refreshPlaybackUi reloads the title only while trackTitleView is null, so clearing it
         // makes the new track's title appear.
         trackTitleView = null; // Set to null to re-acquire
         // If the service is not yet bound, the same play intent also binds it, and
         // onServiceConnected refreshes the UI.
         if (!serviceBound) {
            serviceStarted = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            refreshPlaybackUi();
         }
      }
   }

   /**
    * For example, title "T" with artist "Ar" and album "Al" gives "T (Ar, Al)"; with only the
    * album it gives "T (Al)". Remote items get a space and the URL appended. With no title, the
    * URL alone is used. A non-empty result is wrapped in the listening_to string; with nothing
    * to describe it is "", so callers fall back to the app name.
    */
   private String buildNowPlayingText(AudioItem item) {
      String nowPlayingText = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist =
               artist != null && artist.length() > 0;
            boolean hasAlbum =
               album != null && album.length() > 0;
            boolean hasYear =
               year != null && year.length() > 0;
            // The year comes last: with only year "Y" the title "T" gives "T (Y)", and with all
            // three it gives "T (Ar, Al, Y)".
            if (hasArtist || hasAlbum || hasYear) {
               title += " (";
               if (hasArtist) {
                  title += (artist);
                  if (hasAlbum) {
                     title += (", " + album);
                  }
                  if (hasYear) {
                     title += (", " + year);
                  }
               }
               else if (hasAlbum) {
                  title += (album);
                  if (hasYear) {
                     title += (", " + year);
                  }
               }
               else if (hasYear) {
                  title += (year);
               }
               title += ")";
            }
            if (item.isRemote()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }
            nowPlayingText = title;
         }
         else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               nowPlayingText = item.uri;
            }
         }
      }
      return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
   }

   /**
    * Maps a RingtoneManager type to its display name for messages; any other value throws
    * IllegalArgumentException.
    */
   private String ringtoneTypeName(int type) {
      int result = 0;
      switch (type) {
         case RingtoneManager.TYPE_ALARM:
            result = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            result = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            result = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(result);
   }

   /**
    * Asks the playlist manager to load the saved playlist if it is no
    * older than the given age.
    */
   private void requestLoad(long maxAgeMillis) {
      // The receiver registered in onStart listens for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
      // actions, and reacts to the second by expanding instead.
      Intent intent =
         new Intent(
               "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.action.LOAD",
               null,
               this,
               Audio340005_PlaylistManager.class);
      intent.putExtra(
         "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                               "Audio340005_playlist.json");
      intent.putExtra(
         "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAgeMillis);
      startService(intent);
   }

   /**
    * Always yields "audio_event": "Audio" in lower case plus "_event".
    */
   private static String getEventName() {
      final String className = "Audio";
      String name = className.toLowerCase();
      name += ("_event");
      return name;
   }

   /**
    * SHUFFLE tints the icon with accentColor and SEQUENTIAL with toolbarColor, both set by
    * applyThemeColors.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button =
         (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int color = 0xFFFFFFFF;
         switch (mode) {
            case SEQUENTIAL: {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = toolbarColor;
               break;
            }
            case SHUFFLE: {
               color = accentColor;
               break;
            }
            default: {
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * OFF shows the plain repeat icon in toolbarColor. ONE_TRACK shows the repeat-one icon and
    * ALL_TRACKS the plain icon, both in accentColor, since the last setColorFilter decides the
    * tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
      if (view != null) {
         int color = toolbarColor;
         switch (repeatMode) {
            case OFF: {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = toolbarColor;
               break;
            }
            case ONE_TRACK: {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = accentColor;
               break;
            }
            case ALL_TRACKS: {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = accentColor;
               break;
            }
            default: {
               view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * accentColor becomes the toolbar theme's text color, or colorBg when one is given.
    * toolbarColor becomes that theme's secondary text color worked out from accentColor. Play,
    * pause, prev, next and the labels get accentColor, and the shuffle and repeat indicators get
    * toolbarColor.
    */
   private void applyThemeColors(int colorBg) {
      // -1 means no color was given, so take it from the toolbar theme
      if (colorBg == 0xFFFFFFFF) {
         int accentTheme =
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (accentTheme != 0) {
            Context themeColor =
               ThemeUtils.getThemedContext(this, accentTheme);
            // This local shadows the field until the next line copies it over.
            int accentColor = ThemeUtils.getTextColor(themeColor);
            this.accentColor = accentColor;
         }
      }
      else {
         this.accentColor = colorBg;
      }

      // toolbarColor falls back to accentColor when no toolbar theme resolves.
      toolbarColor = accentColor;
      int bestTheme = ThemeUtils.resolveResourceId(this,
                                  R.attr.toolbar_theme);
      if (bestTheme != 0) {
         Context listTextColor =
            ThemeUtils.getThemedContext(this, bestTheme);
         int toolbarColor =
            ThemeUtils.getSecondaryTextColor(listTextColor, this.accentColor);
         this.toolbarColor = toolbarColor;
      }

      ImageView view = (ImageView)findViewById(R.id.play);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textview =
         (TextView)findViewById(R.id.track_title);
      if (textview != null) {
         textview.setTextColor(accentColor);
      }
      textview = (TextView)findViewById(R.id.time_current);
      if (textview != null) {
         textview.setTextColor(accentColor);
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
         view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view != null) {
         view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }
      textview = (TextView)findViewById(R.id.time_total);
      if (textview != null) {
         textview.setTextColor(accentColor);
      }
   }

   /**
    * Before the menu exists, refreshSpinning records the request so onCreateOptionsMenu can start
    * the spinner; once applied, the flag is cleared.
    */
   private void startRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         refreshSpinning = false;
      }
      else {
         refreshSpinning = true;
      }
   }

   private void stopRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      // The flag is cleared even when there is no menu item, cancelling any deferred request.
      refreshSpinning = false;
   }

   /**
    * Fetches the seek bar again on each call and enables it only when the service plays this list.
    * With a loaded track it sets the range to the duration, the position and both labels (-1 shows
    * "0:00"), and posts the once-a-second updater while playing.
    */
   private void refreshPlaybackUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService != null && audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               int seekPosition = audioService.getPosition();
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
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
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }
            // Only user drags seek, and only while this list is the service's; the label follows
            // the thumb either way while the service exists.
            seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener() {
                  public void
                  onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                     if (fromUser) {
                        if (audioService != null) {
                           if (isPlayingThisPlaylist()) {
                              audioService.seekTo(progress);
                           }
                           setCurrentTimeText(TimeFormatter.format(progress));
                        }
                     }
                  }

                  public void onStartTrackingTouch(SeekBar seekBar) { }

                  public void onStopTrackingTouch(SeekBar seekBar) { }
               });
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * The manager reads the playlist from its static current slot, so it is set there before the
    * SAVE intent goes out.
    */
   private void savePlaylist() {
      Intent intent =
         new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340005.PlaylistManager.action.SAVE",
                    null,
                    this,
                    Audio340005_PlaylistManager.class);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                      "Audio340005_playlist.json");
      Audio340005_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Brings the cache state of the playlist's items in line with the
    * AudioService in the background.
    */
   final class CacheRefreshTask extends AsyncTask {

      /**
       * Must be set before execute(); doInBackground reads the playlist and both services through
       * it.
       */
      Audio340005 activity;

      @Override
      protected final Object doInBackground(Object... params) {
         boolean somethingChanged = false;
         Playlist list = activity.playlist;
         AudioCacheService cacheService = activity.cacheService;
         AudioService audioService = activity.audioService;
         // Without a playlist and a bound cache service nothing is checked, and the result is
         // false.
         if (list != null && cacheService != null) {
            boolean deleteUnused =
               CacheSettings.isCacheEnabled();
            boolean downloadQueued =
               CacheSettings.isAutoDownloadEnabled();
            if (audioService != null) {
               boolean samePlaylist =
                  list.isSameAs(audioService.getPlaylist());
               // When the service plays another list, AudioItem.empty() is used so that no row
               // counts as current.
               AudioItem currentItem =
                  samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int count = list.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = list.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);
                     if (cacheService.hasItem(url)) {
                        CacheItem cacheInfo = cacheService.getItem(url);
                        // A saved flag survives only if isCacheEnabled is true, the URL is
                        // non-empty and the file at getItemPath exists. With caching on but the
                        // file removed, for example, the flag is cleared and the rows are redrawn
                        // afterwards.
                        if (cacheInfo.saved
                            && !(deleteUnused && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists())) {
                           cacheService.setItemSaved(url, false);
                           somethingChanged = true;
                        }
                        CacheItem.CacheState cacheState = cacheInfo.state;
                        // Queued items start downloading when auto-download is on. Otherwise, rows
                        // left in PLAYING or STREAMING that are not the service's current item are
                        // reset to STOPPED.
                        if (downloadQueued
                            && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              cacheService.downloadFile(item.uri, false, false);
                           }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING
                                  || cacheState == CacheItem.CacheState.STREAMING)
                                 && (!samePlaylist || !isCurrent)) {
                           // Cached, but not playing this list
                           cacheService.setItemState(url,
                                                          CacheItem.CacheState.STOPPED);
                           somethingChanged = true;
                        }
                     }
                     // The current item's state follows the service: STREAMING or PLAYING while
                     // playing, PAUSED when paused, and unchanged otherwise.
                     if (samePlaylist && isCurrent) {
                        CacheItem.CacheState state;
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              state = CacheItem.CacheState.STREAMING;
                              cacheService.setItemState(url, state);
                              somethingChanged = true;
                           }
                           else {
                              state = CacheItem.CacheState.PLAYING;
                              cacheService.setItemState(url, state);
                              somethingChanged = true;
                           }
                        }
                        else if (audioService.isPaused()) {
                           state = CacheItem.CacheState.PAUSED;
                           cacheService.setItemState(url, state);
                           somethingChanged = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without the audio service only the saved flags are checked, by the same rule as
               // above.
               int count = list.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = list.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     if (cacheService.hasItem(url)
                         && cacheService.getItem(url).saved
                         && !(deleteUnused && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists())) {
                        cacheService.setItemSaved(url, false);
                        somethingChanged = true;
                     }
                  }
               }
            }
         }
         return new Boolean(somethingChanged);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object param) {
         final Boolean somethingChanged = (Boolean)param;
         // The adapter is redrawn only when a state changed and the task was not cancelled.
         if (!isCancelled()) {
            if (somethingChanged) {
               if (activity.recyclerView != null) {
                  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }
   }
}
