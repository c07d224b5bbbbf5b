/*
 * Runs a playlist screen for audio tracks: a RecyclerView of rows plus a control bar with
 * play/pause, previous/next, a seek bar and shuffle/repeat toggles, driving a bound playback
 * service and a bound cache service. In onStart it binds both services and registers receivers for
 * playback state, ringtone results and playlist-manager results, and onStop saves the list,
 * unbinds and unregisters them. The playlist is either built at once from four resource arrays or,
 * when expandable, loaded or expanded by a separate manager service whose result arrives by
 * broadcast, replaces the playlist field and is synced into the playback service. Shuffle and
 * repeat modes persist in shared preferences and are pushed to both the activity's and the
 * service's playlist. Context-menu rows lead to track-info lookups shown in managed dialogs 2 and
 * 3, ringtone setting after write-settings and storage permission steps, sharing, and cache
 * download actions.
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

public class Audio339967 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
   /**
    * Used to post track-info dialog work onto the main thread, both from showTrackInfo and when an
    * asset lookup fails in onPrepareDialog.
    */
   private final Handler handler = new Handler();
   /**
    * -1 means not yet resolved; onCreate fills it from ThemeColors, and the share paths use it to
    * get the app name for the fallback text.
    */
   int themeId = -1;
   private static boolean enabledByDefault = true;
   /**
    * Consulted only by shouldShowAds, with the policy key "none".
    */
   private static AndromoActivity.AdPolicy themeHelper = new AndromoActivity.AdPolicy();
   private int toolbarColor;
   /**
    * Pending ringtone request carried across the permission dialogs and the system settings
    * screen: the code is 1 (ringtone), 2 (notification) or 3 (alarm), and -1 means none. Every
    * outcome of the flow resets it and pendingItemIndex to -1.
    */
   private int pendingRequestCode = -1;
   /**
    * Playlist row index that the pending ringtone request applies to; onRequestPermissionsResult
    * reads it, so it must still be set when the permission result arrives.
    */
   private int pendingItemIndex = -1;
   /**
    * Starts as STREAM and is overwritten from PodcastPreferences on each onStart.
    */
   private PlayerType playerType;
   /**
    * A single Toast reused by showToast, so a new message replaces the one on screen.
    */
   private Toast toast;
   /**
    * Tint for the play, pause, prev, next icons and the title and time texts; set by
    * applyThemeColors and used for "on" shuffle/repeat states.
    */
   private int accentColor;
   /**
    * Tint for the shuffle/repeat indicators in their "off" state; equals accentColor unless the
    * toolbar theme supplies a secondary text color.
    */
   private int secondaryColor;
   /**
    * True only between onServiceConnected and an unbind or disconnect of the playback service.
    */
   private boolean serviceBound;
   /**
    * Set as soon as bindService is called, before the connection arrives, so onStart does not bind
    * twice and onStop unbinds even when the connection never completed.
    */
   private boolean serviceBindRequested;
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareMenuEnabled;
   /**
    * Toggled by the blinker on each tick; its value picks whether the current-time text is shown
    * or hidden on that tick.
    */
   private boolean progressBlink;
   /**
    * Display rotation read once in onCreate.
    */
   private int rotationValue;
   private AudioService audioService;
   private ServiceConnection playbackConnection;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private ServiceConnection cacheConnection;
   private BlinkTimer blinker;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Cleared when the cache service disconnects.
    */
   private PlaylistLoader pendingLoader;
   /**
    * The one running CacheSyncTask; started on cache connection if none exists, replaced whenever
    * a new playlist arrives, and cancelled in onStop.
    */
   private CacheSyncTask metadataTask;
   /**
    * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
    * position.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the track-info text, saved under "TrackInfoScrollY" and reapplied after the
    * dialog is laid out.
    */
   int trackInfoScrollY;
   /**
    * Track-info dialog contents; all are written by showTrackInfo, saved in onSaveInstanceState
    * and restored in onCreate so the dialog survives recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched for dialog 3; saved as "GettingTrackInfo" so a recreated
    * activity knows a lookup was in progress.
    */
   AudioItem pendingItem;
   /**
    * The running lookup task; the progress dialog's cancel and onDestroy cancel it, and
    * showTrackInfo clears it.
    */
   TrackInfoTask infoTask;
   /**
    * The URI for which isDifferentUrl is false. It is saved and restored under "LastBad7Html".
    */
   volatile String lastFailedUrl;
   /**
    * True when the track arrays need the playlist manager to expand them; decides between loading
    * through the manager and building the list directly, and whether onStop saves and onRestart
    * reloads.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next service connection or list refresh starts track 0 and clears it again;
    * onCreate resets it to false.
    */
   private boolean needsReload;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean rotation;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action item, or null when the menu is not built or the list is not expandable.
    */
   private MenuItem refreshMenuItem;
   /**
    * Means "show the refresh spinner once the menu item exists"; saved as
    * "StartProgressWhenActionReady".
    */
   private boolean refreshInProgress;
   /**
    * Whether the refresh action stays in the options menu; true only for an expandable list.
    */
   private boolean needRefresh;
   /**
    * True while dialog 2 is open; the OK button and cancel clear it.
    */
   boolean showingTrackInfo;
   /**
    * The activity's own playlist; it may be the same instance the playback service holds after
    * onServiceConnected adopts the service's copy.
    */
   private Playlist playlist;
   private SeekBar progressBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved as
    * "StatusText" and reapplied.
    */
   private String statusText;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Self-rescheduling progress tick, created in the constructor because it refers to itself.
    */
   private Runnable progressUpdater;

   /**
    * Sets the field defaults and builds the two service connections, the blink timer and the
    * progress tick, all as inner objects bound to this activity.
    */
   public Audio339967() {
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.accentColor = -536870913;
      this.secondaryColor = -536870913;
      this.serviceBound = false;
      this.serviceBindRequested = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.shareMenuEnabled = true;
      this.progressBlink = false;
      this.rotationValue = -1;
      // Connection to the playback service; it reconciles the activity's playlist with whatever
      // the service is already playing.
      this.playbackConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service comes from its serviceReference, and
            // the result is cast to AudioService.
            Audio339967.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio339967.this.serviceBound = true;
            // Runs after audioService is assigned, because updateSeekBar only enables the bar when
            // the service is known.
            Audio339967.this.updateSeekBar();
            // If the service is paused on this activity's playlist, the current-time text blinks
            // to show the pause.
            if (Audio339967.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio339967.this.isPlaybackActive()) {
               if (Audio339967.this.blinker != null) {
                  Audio339967.this.blinker.start();
               }
            }

            if (Audio339967.this.playlist != null && Audio339967.this.audioService != null) {
               Playlist servicePlaylist = Audio339967.this.audioService.getPlaylist();
               // Three cases: the service holds a non-empty list that isSameAs ours, so its
               // instance is adopted and the adapter rebound to it; the service has no list or an
               // empty one, so ours is handed over; or it holds a different non-empty list, which
               // is left playing untouched.
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (Audio339967.this.playlist.isSameAs(servicePlaylist)) {
                     // Taking the service's instance keeps one shared object, so index and
                     // playback state changes made by the service show up in the list without a
                     // copy.
                     Audio339967.this.playlist = servicePlaylist;
                     // The pattern used across this class whenever the service is given a
                     // playlist: trackIndex is reset to 0 and autoplay turned off, so nothing
                     // starts until a play intent is sent.
                     Audio339967.this.audioService.trackIndex = 0;
                     Audio339967.this.audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter) Audio339967.this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio339967.this.audioService.setPlaylist(Audio339967.this.playlist);
                  Audio339967.this.audioService.trackIndex = 0;
                  Audio339967.this.audioService.setAutoPlay(false);
               }

               // Only meaningful once both the playlist and the service exist, which is why it
               // sits inside this check.
               if (Audio339967.this.needsReload) {
                  Audio339967.this.playTrack(0);
                  Audio339967.this.needsReload = false;
               }
            }

            // Indicators are refreshed from the stored preferences rather than from the service's
            // list.
            Audio339967.this.updateShuffleIndicator(Audio339967.this.getPlaylistMode());
            Audio339967.this.updateRepeatIndicator(Audio339967.this.getRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so calls that test it
            // for null still see the old service.
            Audio339967.this.serviceBound = false;
         }
      };
      this.cacheBound = false;
      // Connection to the cache service; once bound, it queues loading of this screen's cache file
      // and starts cache syncing.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio339967.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio339967.this.cacheBound = true;
            Audio339967.this.cacheService.queueLoad("Audio339967_cache.dat");
            // A task already running, such as one started by a playlist broadcast, is left alone
            // rather than duplicated.
            if (Audio339967.this.metadataTask == null) {
               Audio339967.this.metadataTask = new CacheSyncTask();
               Audio339967.this.metadataTask.activity = Audio339967.this;
               Audio339967.this.metadataTask.execute();
            }
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio339967.this.cacheBound = false;
            // Dropped because the loader depends on the cache service being bound.
            Audio339967.this.pendingLoader = null;
         }
      };
      // Each tick flips the current-time text: with progressBlink false it goes invisible and the
      // flag turns true, and the next tick makes it visible again, giving an on/off blink while
      // paused.
      this.blinker = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            if (Audio339967.this.currentTimeView != null) {
               if (Audio339967.this.progressBlink) {
                  Audio339967.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio339967.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio339967.this.progressBlink = !Audio339967.this.progressBlink;
            }

         }
      });
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            // Without a service or a seek bar the tick does nothing and does not reschedule, so
            // the chain ends.
            if (Audio339967.this.audioService != null) {
               if (Audio339967.this.progressBar != null) {
                  int position = Audio339967.this.audioService.getPosition();
                  // A position of -1 means the service has none; the bar is still given -1 and the
                  // text shows "0:00".
                  if (position != -1) {
                     Audio339967.this.progressBar.setProgress(position);
                     Audio339967.this.setCurrentTime(TimeFormatter.format(position));
                  } else {
                     Audio339967.this.progressBar.setProgress(position);
                     Audio339967.this.setCurrentTime("0:00");
                  }

                  // The tick re-posts itself every 1000 ms only while playing; once playback stops
                  // the chain ends and updateSeekBar starts it again.
                  if (Audio339967.this.audioService.isPlaying()) {
                     Audio339967.this.progressBar.postDelayed(Audio339967.this.progressUpdater, 1000L);
                  }
               }

            }
         }
      };
   }

   /**
    * Yields "audio_event".
    */
   private static String getAnalyticsEvent() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Asks the playlist manager service to load the saved JSON list, giving a maximum age in
    * milliseconds; callers pass one day (86400000) or 0. The result comes back as a
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.action.LOAD", null, this, Audio339967_PlaylistManager.class);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339967_playlist.json");
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   private void savePlaylist() {
      Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.action.SAVE", null, this, Audio339967_PlaylistManager.class);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339967_playlist.json");
      // The manager reads the list from this static slot, so it has to be set before the service
      // is started.
      Audio339967_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Has the manager rebuild the playlist from the four resource arrays (files, titles,
    * descriptions, track types) and save it afterwards. A shell playlist with the id, current
    * modes and owner class is placed in the static slot first for the manager to fill.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio339967_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio339967/playlist_817945_548182_339967";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.getPlaylistMode();
      expander.repeatMode = this.getRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio339967_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339967_track_files);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339967_track_titles);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339967_track_descriptions);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339967_track_types);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339967_playlist.json");
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
      // onStop hides it.
      this.showRefresh();
   }

   /**
    * Puts the current playlist into the RecyclerView, restores the saved scroll row and, if a
    * reload was requested, starts the first track.
    */
   private void refreshList() {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context-menu and item-click
            // listener; later calls only swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio339967));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            // "listIndex" lives in this activity's own preferences, written by savePosition; 0 is
            // used when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if (this.needsReload && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Reads as stopped, or paused on a different list: a service paused on this same list
            // keeps its place instead of restarting at track 0.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }

            this.needsReload = false;
         }

      }
   }

   /**
    * Fills the track-info fields from a lookup result and shows dialog 2. The work is posted to
    * the handler so the dialogs are touched on the main thread; the task and pending item are
    * cleared first so the lookup counts as finished.
    */
   void showTrackInfo(final AudioItem item, final DownloadResult result) {
      this.infoTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed, not just dismissed, so the next lookup builds a
               // fresh one through onCreateDialog.
               Audio339967.this.removeDialog(3);
               String shoutcastText;
               // A null result or the empty() result gives just the item title and no stream
               // section.
               if (result != null && result != DownloadResult.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  // With a song title the dialog title becomes the item title, a blank line, then
                  // the song title; an empty song title leaves the item title alone.
                  Audio339967.this.trackInfoTitle = result.getSongTitle().length() > 0
                        ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                        : item.title;
                  // Builds five lines: online/offline status, current and unique listeners, peak
                  // listeners, max listeners, and bitrate, each from a formatted string resource.
                  shoutcastText = new StringBuilder()
                        .append(Audio339967.this.getString(result.online != 0
                              ? R.string.metadata_status_online
                              : R.string.metadata_status_offline)).append(lineSeparator)
                        .append(Audio339967.this.getString(R.string.metadata_current_listeners,
                              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                        .append(Audio339967.this.getString(R.string.metadata_peak_listeners,
                              Integer.valueOf(result.peakListeners))).append(lineSeparator)
                        .append(Audio339967.this.getString(R.string.metadata_max_listeners,
                              Integer.valueOf(result.maxListeners))).append(lineSeparator)
                        .append(Audio339967.this.getString(R.string.metadata_bitrate,
                              Integer.valueOf(result.bitrate))).toString();
               } else {
                  Audio339967.this.trackInfoTitle = item.title;
                  shoutcastText = "";
               }

               Audio339967.this.trackInfoShoutcast = shoutcastText;
               // Artist, album and year are blanked, so onPrepareDialog hides those three sections
               // for this kind of result.
               Audio339967.this.trackInfoArtist = "";
               Audio339967.this.trackInfoAlbum = "";
               Audio339967.this.trackInfoYear = "";
               Audio339967.this.trackInfoDescription = item.description;
               // A new lookup always opens at the top of the text.
               Audio339967.this.trackInfoScrollY = 0;
               Audio339967.this.showingTrackInfo = true;
               Audio339967.this.showDialog(2);
               Audio339967.this.isDifferentUrl(item.uri);
            }
         });
      }

   }

   /**
    * Sets shuffle on the activity's list and on the service's list, updates the indicator, stores
    * the mode and shows the optional message. Switching to SEQUENTIAL only changes the mode field;
    * neither list is reordered here.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service list is shuffled only when there is no activity list or hasSameOrder
         // reports a different order from it, so a list that already has the activity's order is
         // not shuffled a second time.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      // Modes are kept in a named preferences file, separate from the per-activity preferences
      // that savePosition uses.
      SharedPreferences preferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so the next getPlaylistMode read sees the new value.
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Pushes the repeat mode to the service first, then to the activity's list, updates the
    * indicator, stores it and shows the optional message.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Reads the stored repeat mode, defaulting to OFF when none is stored; mode is null only when
    * the preferences object is null, and then the activity list, the service and finally OFF are
    * tried in that order.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences preferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
      Playlist.RepeatMode mode;
      if (preferences != null) {
         // Enum.valueOf throws IllegalArgumentException if the stored name is not a constant of
         // RepeatMode.
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      if (mode == null) {
         if (this.playlist != null) {
            return this.playlist.repeatMode;
         }
         if (this.audioService != null) {
            return this.audioService.getRepeatMode();
         }
         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * OFF gets the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
    * accent color, and ALL_TRACKS the plain icon; ALL_TRACKS first gets a colorPrimary filter,
    * then the accent SRC_IN filter at the shared step below.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (view != null) {
         int color;
         switch (mode) {
            case OFF:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.secondaryColor;
               break;
            case ONE_TRACK:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.accentColor;
               break;
            case ALL_TRACKS:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = this.accentColor;
               break;
            default:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         // The cases that break out of the switch end here with their chosen color; the default
         // case has already set its own filter and returned.
         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and final fallback.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      SharedPreferences preferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
      Playlist.ShuffleMode mode;
      if (preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      if (mode == null) {
         if (this.playlist != null) {
            return this.playlist.shuffleMode;
         }
         if (this.audioService != null) {
            return this.audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * SEQUENTIAL resets the shuffle icon and uses the secondary color; SHUFFLE keeps the current
    * icon and only recolors it with the accent color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.secondaryColor;
               break;
            case SHUFFLE:
               color = this.accentColor;
               break;
            default:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }

   }

   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getPlaylistMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   /**
    * If the refresh item exists, its action view becomes the spinner layout and the deferred flag
    * is cleared. Otherwise the flag is set so onCreateOptionsMenu shows the spinner once it finds
    * the item.
    */
   private void showRefresh() {
      boolean pending;
      if (this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
         pending = false;
      } else {
         // The menu is not created yet; show progress once it is.
         pending = true;
      }

      this.refreshInProgress = pending;
   }

   /**
    * Clearing the action view puts the normal refresh icon back; the deferred flag is dropped too,
    * so a menu built later shows no spinner.
    */
   private void hideRefresh() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
      }

      this.refreshInProgress = false;
   }

   /**
    * Stores the first fully visible row, the playlist's playback state and its current index in
    * this activity's preferences; refreshList later scrolls back to that row.
    */
   private void savePosition() {
      if (this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION (-1), as with an empty list, is stored as row 0.
         if (position == RecyclerView.NO_POSITION) {
            position = 0;
         }

         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * A background of -1 leaves the control bar unchanged; otherwise the color is kept and painted
    * on the control bar. The foreground is handed on, where -1 means "derive from the theme".
    */
   @Override
   protected final void applyColors(int backgroundColor, int foregroundColor) {
      if (backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(foregroundColor);
   }

   /**
    * Picks the accent color (given, or the text color of the toolbar theme), derives the secondary
    * color from it, then tints every control-bar view. When the color is -1 and the theme
    * attribute resolves to 0, accentColor keeps its previous value.
    */
   private void applyThemeColors(int color) {
      if (color == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            this.accentColor = color;
         }
      } else {
         this.accentColor = color;
      }

      // The secondary color starts equal to the accent and is replaced only when the toolbar theme
      // resolves, using that theme's secondary text color relative to the accent.
      this.secondaryColor = this.accentColor;
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), this.accentColor);
      }

      ImageView playView = (ImageView) this.findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView) this.findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(this.accentColor);
      }

      TextView currentView = (TextView) this.findViewById(R.id.time_current);
      if (currentView != null) {
         currentView.setTextColor(this.accentColor);
      }

      ImageView prevView = (ImageView) this.findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView) this.findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      // Shuffle and repeat start in the secondary ("off") tint; the update*Indicator methods
      // recolor them for their modes.
      ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView) this.findViewById(R.id.time_total);
      if (totalView != null) {
         totalView.setTextColor(this.accentColor);
      }

   }

   /**
    * statusText is stored before the view is looked up, so the text is kept for saving even when
    * the control bar is not inflated.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * The same listener serves OK and Cancel; callers tell them apart by the which argument
    * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Shows the pause button only when playing is true and the service is playing this activity's
    * list; otherwise the play button shows. Exactly one of the two ends up visible when both
    * exist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if (playing && this.isPlaybackActive()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * True only when the service is connected and its playlist isSameAs the activity's; most
    * controls send commands to the service only in that case.
    */
   private boolean isPlaybackActive() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * This is false for a null URI and for the URI stored in lastFailedUrl.
    */
   private boolean isDifferentUrl(String uri) {
      return uri != null && !uri.equals(this.lastFailedUrl);
   }

   /**
    * Empty or null messages are ignored; the single Toast instance is created lazily and reused.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * Second step of setting a ringtone: records the request, and if storage write permission is
    * already granted calls setRingtone at once and clears the pending values. Otherwise it asks
    * for the permission, either after a rationale dialog or directly, and
    * onRequestPermissionsResult finishes the request.
    */
   private void ensureStoragePermission(int requestCode, int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = itemIndex;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio339967.this.pendingRequestCode = -1;
                        Audio339967.this.pendingItemIndex = -1;
                        return;
                     case DialogInterface.BUTTON_POSITIVE:
                        // The positive button uses the stored pending code. The negative
                        // button, any other button, and cancelling all clear the pending
                        // request.
                        ActivityCompat.requestPermissions(Audio339967.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio339967.this.pendingRequestCode);
                        return;
                     default:
                        Audio339967.this.pendingRequestCode = -1;
                        Audio339967.this.pendingItemIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio339967.this.pendingRequestCode = -1;
                  Audio339967.this.pendingItemIndex = -1;
               }
            });
         } else {
            // The pending values stay set here because onRequestPermissionsResult needs
            // pendingItemIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification sound), 3
         // to 4 (alarm sound), matching getRingtoneTypeName.
         switch (requestCode) {
            case 1:
               this.setRingtone(itemIndex, 1);
               break;
            case 2:
               this.setRingtone(itemIndex, 2);
               break;
            case 3:
               this.setRingtone(itemIndex, 4);
               break;
            default:
         }

         this.pendingRequestCode = -1;
         this.pendingItemIndex = -1;
      }

   }

   /**
    * Before API 23 (M) there is no separate write-settings grant, so it is reported as allowed.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * First step when writing system settings is not yet allowed: the rationale dialog's OK opens
    * the system write-settings screen for this package with request code 50, and onActivityResult
    * picks the flow up again.
    */
   private void ensureWriteSettingsPermission(int requestCode, int itemIndex) {
      this.pendingRequestCode = requestCode;
      this.pendingItemIndex = itemIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio339967.this.pendingRequestCode = -1;
                  Audio339967.this.pendingItemIndex = -1;
                  break;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                  Audio339967.this.startActivityForResult(intent, 50);
                  break;
               default:
                  Audio339967.this.pendingRequestCode = -1;
                  Audio339967.this.pendingItemIndex = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio339967.this.pendingRequestCode = -1;
            Audio339967.this.pendingItemIndex = -1;
         }
      });
   }

   /**
    * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream, and a phone exists when the type is 1. Only then does it start
    * SetRingtoneService with the item, the playlist folder and the type; each failed check shows
    * its own long toast.
    */
   private void setRingtone(int index, int ringtoneType) {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Type 1 (ringtone) needs telephony; notification and alarm sounds do not.
               if (!this.hasPhone() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Maps ringtone types 1, 2 and 4 to their display names for toasts; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId;
      switch (ringtoneType) {
         case 1:
            resId = R.string.ringtone;
            break;
         case 2:
            resId = R.string.notification_sound;
            break;
         case 4:
            resId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return this.getString(resId);
   }

   /**
    * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no phone.
    */
   private boolean hasPhone() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Fetches the seek bar again each time (onStop clears it) and enables it only while the service
    * plays this activity's list. Then it sets max, progress, both time texts and the drag
    * listener, and starts the progress tick if playing.
    */
   private void updateSeekBar() {
      this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
      if (this.progressBar != null) {
         if (this.audioService != null && this.isPlaybackActive()) {
            this.progressBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.progressBar.setMax(this.audioService.getDuration());
               // The title is refreshed only after something has cleared trackTitleView, such as
               // playTrack or onStop.
               if (this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               String positionText;
               // -1 from the service means no position: the bar goes to 0 and the text shows
               // "0:00"; a duration of -1 likewise shows "0:00".
               if (position != -1) {
                  this.progressBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               } else {
                  this.progressBar.setProgress(0);
                  positionText = "0:00";
               }

               this.setCurrentTime(positionText);
               int duration = this.audioService.getDuration();
               this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if (this.audioService.isPlaying()) {
                  this.progressBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.progressBar.setProgress(0);
            }

            this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags act: the service seeks only while it plays this list, but the
                  // time text follows the drag either way.
                  if (fromUser && Audio339967.this.audioService != null) {
                     if (Audio339967.this.isPlaybackActive()) {
                        Audio339967.this.audioService.seekTo(progress);
                     }

                     Audio339967.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            // Reached only when audioService is non-null, since isPlaybackActive required it.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.progressBar.setEnabled(false);
         }
      }

   }

   /**
    * Puts the bar and the current-time text back to zero, looking the bar up first if onStop
    * cleared it.
    */
   private void resetProgress() {
      if (this.progressBar == null) {
         this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
      }

      if (this.progressBar != null) {
         this.progressBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   private void startBlinking() {
      if (this.blinker != null) {
         this.blinker.start();
      }
   }

   /**
    * Also forces the time text visible so a stop between blink ticks does not leave it hidden;
    * nothing happens if the text view was never found.
    */
   private void stopBlinking() {
      if (this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * The view is looked up lazily and cached; if the layout lacks it, the call does nothing.
    */
   private void setCurrentTime(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   private void setTotalTime(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * Selects the row, then, if the adapter has an item at that index and the service is known,
    * hands the activity's list to the service and sends its play action with the index. Nothing is
    * sent when audioService is null.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      AudioItem item;
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(index);
      } else {
         item = null;
      }

      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.trackIndex = 0;
         this.audioService.setAutoPlay(false);
         // The play action name comes from the service itself, and the intent targets the
         // service's own class.
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Cleared so the next updateSeekBar reloads the now-playing text.
         this.trackTitleView = null;
         // The service reference can outlive the binding (onServiceDisconnected keeps it), so the
         // same play intent is used to bind again; updateSeekBar then runs from
         // onServiceConnected.
         if (!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   // Brings the service's playlist in line with the given one, keeping the playing track selected.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // Runs only when the service's list no longer matches the activity's old list; if the
            // service's list is also not the same as the new one, the service is left alone
            // entirely.
            if (!servicePlaylist.matches(this.playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // The service's index is kept only if it points at the item the service says is
               // current. Otherwise the current item is found in the new list, first with indexOf
               // and then by URI; for example, an item found at 5 makes 5 the new current index.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem current = this.audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or out of range leaves the new list's own current index unchanged.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list takes over the service's playback state, so the rows show what the
            // service is doing.
            newPlaylist.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.trackIndex = 0;
      }
   }

   /**
    * The title gets the non-empty details in parentheses. Artist "A" and year "Y" give "T (A, Y)".
    * Album "B" alone gives "T (B)". Remote items append a space and the URI. With no title, only
    * the URI is used. The result is wrapped in listening_to; with neither it is empty.
    */
   private String describeItem(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               // Example with artist "A" and album "B": details become "T (A, B". Year "Y" appends
               // ", Y", and the closing parenthesis is added after the branches.
               String details = title + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (!hasAlbum) {
                  if (hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // The title is never empty here, so remote items always get a space before the URI, as
            // in "T (A) " followed by the URI.
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
   }

   /**
    * Each entry carries the row index as its item id and the action as its group: 6 track info, 1
    * ringtone, 2 notification sound, 3 alarm sound, 4 share; onContextItemSelected decodes both.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         // A null item still gets the ringtone and share entries, only without the info entry and
         // with a generic header.
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs telephony, matching the check setRingtone makes for type
         // 1.
         if (this.ringtoneEnabled && this.hasPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   public final String[] getActivityClasses() {
      // The class list comes from a resource array.
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   public final void onItemClick(int index) {
      // Negative indexes are ignored, so no track starts.
      if (index < 0) {
         return;
      }

      this.playTrack(index);
      getAnalyticsEvent();
      this.getString(R.string.Audio339967_activity_title);
   }

   @Override
   protected final String getActivityTitle() {
      return this.getString(R.string.Audio339967_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      // Ads follow the shared ad policy under the key "none".
      return themeHelper.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   public final void refreshAds() {
      super.refreshAds();
      // After the base refresh, the banner is loaded again into the content ad container.
      AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the code used when opening the write-settings screen; on return the ringtone flow
      // moves on to the storage permission step if a valid request is still pending.
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
               this.ensureStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
            }
         } else {
            // The user came back without granting write access, so the pending request is dropped.
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Dispatches control-bar taps by view id: play, pause, stop, previous, next, shuffle toggle and
    * repeat cycle.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               // Play always hands the activity's list to the service and starts at its current
               // index, or 0 without a list; it never resumes a different list the service might
               // hold.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.trackIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getAnalyticsEvent();
               this.getString(R.string.Audio339967_activity_title);
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the activity's list selection moves and the rows are redrawn, and no playback
            // starts.
            if (this.isPlaybackActive()) {
               this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
               return;
            }

            if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if (id == R.id.next) {
            if (this.isPlaybackActive()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
               return;
            }

            if (this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
               return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else if (id == R.id.indicator_shuffle) {
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
               return;
            }

            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (this.getRepeatMode()) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Decodes the row index from the item id and the action from the group id (see
    * onCreateItemContextMenu). An id of -1 goes to the superclass, and group 6 starts a track-info
    * lookup.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      if (itemId != -1) {
         int groupId = menuItem.getGroupId();
         if (groupId != 6) {
            Intent shareIntent = null;
            boolean changed = false;
            groups: switch (groupId) {
               case 1:
                  // Ringtone-type groups check write-settings access first: if allowed, go
                  // straight to the storage permission step; if not, show the settings rationale
                  // first. Disabled entries fall through and still report the item as handled.
                  if (this.ringtoneEnabled) {
                     if (this.canWriteSettings()) {
                        this.ensureStoragePermission(1, itemId);
                        return true;
                     }
                     this.ensureWriteSettingsPermission(1, itemId);
                     return true;
                  }
                  break;
               case 2:
                  if (this.notificationEnabled) {
                     if (this.canWriteSettings()) {
                        this.ensureStoragePermission(2, itemId);
                        return true;
                     }
                     this.ensureWriteSettingsPermission(2, itemId);
                     return true;
                  }
                  break;
               case 3:
                  if (this.alarmEnabled) {
                     if (this.canWriteSettings()) {
                        this.ensureStoragePermission(3, itemId);
                        return true;
                     }
                     this.ensureWriteSettingsPermission(3, itemId);
                     return true;
                  }
                  break;
               case 4:
                  if (this.shareEnabled) {
                     if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                           String description = this.describeItem(item);
                           // An item that yields no text (no title and no URI) is shared as
                           // "listening to" plus the app name.
                           String shareText = description.length() == 0
                                 ? this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeId))
                                 : description;
                           shareIntent = new Intent("android.intent.action.SEND");
                           shareIntent.setType("text/plain");
                           shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }

                     if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                     }
                  }
                  break;
               default: {
                  switch (groupId) {
                     // Groups 11 to 19 are cache and playback actions on a row: 11 and 12 download
                     // with and without autoplay, 13 cancels a download, 14 and 15 play, 16 and 17
                     // pause and stop, 18 restarts from zero, 19 deletes the cached file.
                     case 11:
                        if (this.playlist != null) {
                           AudioItem item = this.playlist.getItem(itemId);
                           // Only downloadable, non-live items are fetched; without a bound cache
                           // service the request goes to AudioCacheService as a DOWNLOAD intent
                           // instead.
                           if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                              if (this.cacheService != null) {
                                 this.cacheService.downloadFile(item.uri, false, true);
                                 // This break leaves only the inner switch, so the code below it
                                 // runs and the item counts as handled.
                                 break;
                              }

                              Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                              this.startService(intent);
                              break;
                           }
                        }
                        break groups;
                     case 12:
                        if (this.playlist != null) {
                           AudioItem item = this.playlist.getItem(itemId);
                           if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                              if (this.cacheService != null) {
                                 this.cacheService.downloadFile(item.uri, false, false);
                                 return true;
                              }

                              Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                              this.startService(intent);
                              return true;
                           }
                        }
                        break groups;
                     case 13:
                        if (this.playlist != null && this.cacheService != null) {
                           AudioItem item = this.playlist.getItem(itemId);
                           if (item != null) {
                              this.cacheService.cancelDownload(item.uri);
                              return true;
                           }
                        }
                        break groups;
                     case 14:
                     case 15:
                        this.playTrack(itemId);
                        break;
                     case 16:
                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing; otherwise the menu item is consumed with no
                        // effect.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                           this.audioService.trackIndex = 0;
                           this.audioService.setAutoPlay(false);
                           this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                           return true;
                        }
                        break groups;
                     case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                           this.audioService.trackIndex = 0;
                           this.audioService.setAutoPlay(false);
                           this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                           return true;
                        }
                        break groups;
                     case 18:
                        // Restarting seeks the service to 0 only for the current track of the
                        // active list, while the cache's saved progress for the row's URI is reset
                        // whenever the cache service is bound; the rows are redrawn after either
                        // change.
                        if (this.audioService != null && this.playlist != null) {
                           if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                              this.audioService.trackIndex = 0;
                              this.audioService.setAutoPlay(false);
                              this.audioService.seekTo(0);
                              if (this.cacheService != null) {
                                 this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                              }
                              changed = true;
                           } else if (this.cacheService != null) {
                              this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                              changed = true;
                           }

                           if (changed) {
                              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                              if (adapter != null) {
                                 adapter.notifyDataSetChanged();
                                 return true;
                              }
                           }
                        }
                        break groups;
                     case 19:
                        if (this.playlist != null) {
                           AudioItem item = this.playlist.getItem(itemId);
                           if (item != null) {
                              if (this.cacheService != null) {
                                 this.cacheService.deleteCachedFile(item.uri);
                                 return true;
                              }

                              // Without a bound cache service, deletion is sent to
                              // AudioCacheService as a DELETE intent carrying the item's URI.
                              Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                              this.startService(intent);
                              return true;
                           }
                        }
                        break groups;
                     default:
                        return super.onContextItemSelected(menuItem);
                  }

                  getAnalyticsEvent();
                  this.getString(R.string.Audio339967_activity_title);
                  return true;
               }
            }
         } else if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
               item.type.isLiveStream();
               // The item is stored before showing dialog 3, because onPrepareDialog reads
               // pendingItem to choose and start the lookup.
               this.pendingItem = item;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(menuItem);
   }

   /**
    * Inflates the control bar, wires the buttons and list, restores saved dialog and refresh
    * state, then either starts the playlist manager or builds the list directly. Finally it sets
    * the volume stream, loads the banner and applies theme colors.
    */
   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setActivityTitle(R.string.Audio339967_activity_title);
      ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds the bar
         // later, for example in applyColors.
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
      // The RecyclerView must exist in this layout: it is used here and in playTrack without a
      // null check.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if (this.themeId == -1) {
         this.themeId = ThemeColors.getThemeId(this);
      }

      boolean restoringInfo;
      if (bundle != null) {
         restoringInfo = bundle.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringInfo;
         // Restores the URI that is not looked up again for stream info; its meaning is described
         // on the field.
         this.lastFailedUrl = bundle.getString("LastBad7Html");
         this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
         // A saved pending item means a lookup was in progress, which counts as restoring track
         // info even if the dialog flag was false.
         if (this.pendingItem != null) {
            restoringInfo = true;
         }

         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = bundle.getBoolean("NeedRefreshAction");
         this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
      } else {
         restoringInfo = false;
      }

      this.needsReload = false;
      // If the manager is already loading or expanding, the result will arrive by broadcast, so no
      // second request is made; a spinner is shown only for expanding.
      if (!Audio339967_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio339967_track_types, R.array.Audio339967_track_files);
         if (this.playlistExpandable) {
            this.needRefresh = true;
            // A fresh start accepts a saved list up to one day old (86400000 ms = 24 × 60 × 60 ×
            // 1000); when track info is showing or being restored, 0 is passed instead.
            this.loadPlaylist(!this.showingTrackInfo && !restoringInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio339967/playlist_817945_548182_339967";
            // Non-expandable tracks become a playlist directly from the four resource arrays, with
            // stored modes applied, and are shown at once.
            Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio339967_track_files,
                  R.array.Audio339967_track_titles, R.array.Audio339967_track_descriptions, R.array.Audio339967_track_types);
            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
            loaded.shuffleMode = this.getPlaylistMode();
            loaded.repeatMode = this.getRepeatMode();
            loaded.ownerClassName = this.getClass().getName();
            this.playlist = loaded.build();
            this.refreshList();
         }
      } else {
         if (bundle == null) {
            // Only a fresh start computes these; after recreation the values restored from the
            // bundle are kept.
            this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio339967_track_types, R.array.Audio339967_track_files);
         }

         if (Audio339967_PlaylistManager.isExpanding(this)) {
            this.showRefresh();
         }
      }

      // Hardware volume keys then change media volume while this screen is visible.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         this.rotationValue = defaultDisplay.getRotation();
      }

      // -1 makes applyThemeColors take the accent color from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 shows track info, with OK and cancel both clearing showingTrackInfo; dialog 3 is an
    * indeterminate progress dialog for a lookup in progress.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Audio339967.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio339967.this.showingTrackInfo = false;
               }
            }).create();
         case 3: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(this.getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  // Cancelling removes the dialog so onCreateDialog builds a fresh one for the
                  // next lookup; if no task is running, cancel only dismisses it.
                  if (Audio339967.this.infoTask != null) {
                     Audio339967.this.infoTask.cancel(true);
                     Audio339967.this.infoTask = null;
                     Audio339967.this.pendingItem = null;
                     Audio339967.this.removeDialog(3);
                  }
               }
            });
            return dialog;
         }
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * Shows share as an always-visible action when enabled, keeps refresh only for an expandable
    * list, and replays a spinner deferred by showRefresh.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareMenuEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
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

      if (this.needRefresh) {
         // showRefresh runs only once the item is found, and clears refreshInProgress because the
         // spinner is now on screen.
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.refreshInProgress) {
            this.showRefresh();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(menuInflater, menu);
   }

   /**
    * Cancels any lookup still running and drops the service reference; unbinding itself happens in
    * onStop.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch (menuItem.getItemId()) {
         case R.id.goto_current_track:
            // This entry always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // The scroll row is saved first, because the refresh broadcast ends in refreshList,
            // which scrolls back to it.
            this.savePosition();
            this.expandPlaylist();
            getAnalyticsEvent();
            this.getString(R.string.Audio339967_activity_title);
            handled = true;
            break;
         case R.id.repeat_mode_all:
            // Repeat choices need a playlist; without one the item goes to the superclass.
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.share: {
            String text = "";
            // When the service has a track, the now-playing text is used unless it is the "no
            // track" placeholder, and a remote current item adds its URI. With no service track,
            // the activity list's current item is described instead.
            if (this.audioService != null && this.audioService.hasTrack()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, nowPlaying);
               }

               AudioItem current = this.audioService.getCurrentItem();
               if (current != null && current.isRemote()) {
                  if (text.length() > 0) {
                     text = text + " ";
                  }
                  text = text + current.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               text = this.describeItem(this.playlist.getCurrentItem());
            }

            String shareText = text.length() == 0
                  ? this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeId))
                  : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
            break;
         }
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }

      if (!handled) {
         return super.onOptionsItemSelected(menuItem);
      }

      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saving here keeps the scroll row and current track even if the process is later killed.
      this.savePosition();
      this.rotation = false;
   }

   /**
    * Dialog 2 is filled from the track-info fields, and dialog 3 starts the lookup for
    * pendingItem. Both run each time the dialog is shown, including after recreation.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // An empty or missing title shows the track_has_no_title text.
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                     : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream info, description) shows its
            // heading, divider line and text only when its value is non-empty, and hides all three
            // otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Restore the scroll position once the dialog is laid out.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio339967.this.trackInfoScrollY);
                        }
                     });
                  }
                  // Returns early because description is the last section.
                  return;
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         final AudioItem item = this.pendingItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               // A stream whose URI equals lastFailedUrl is not fetched again. Its info is shown at
               // once with an empty result.
               if (this.isDifferentUrl(item.uri)) {
                  this.pendingItem = item;
                  StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio339967DownloadListener(this, item));
                  this.infoTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, DownloadResult.empty());
               return;
            }

            // Non-stream items go through a tag-reading listener. Assets are read from a file
            // descriptor opened from the app's assets, and anything else is read from its URI.
            this.pendingItem = item;
            TrackInfoListener tagListener = new Audio339967TrackInfoListener(this, item);
            if (item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(tagListener);
               this.infoTask = assetTask;
               try {
                  String uri = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                  // folder uses the URI alone.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.infoTask = null;
                  this.pendingItem = null;
                  if (this.handler != null) {
                     this.handler.post(new ShowDefaultTrackInfo(this, item));
                  }
                  return;
               }
            }

            FileInfoTask remoteTask = new FileInfoTask(tagListener);
            this.infoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
         }

         // With no pending item, such as a progress dialog restored without a running lookup, the
         // dialog is removed on the next main-loop pass and unable_to_get_track_info is shown.
         if (this.handler != null) {
            this.handler.post(new ShowTrackInfoErrorRunnable(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Marks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
      // other than ONE_TRACK and ALL_TRACKS checks "off".
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            int checkedId = R.id.repeat_mode_off;
            switch (this.getRepeatMode()) {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Finishes the storage permission request from ensureStoragePermission, mapping codes 1, 2, 3
    * to ringtone types 1, 2, 4. A denial or empty result just clears the pending request, and
    * other codes go to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingItemIndex, 1);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingItemIndex, 2);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtone(this.pendingItemIndex, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Cleared for every outcome, including codes handled by the superclass.
      this.pendingRequestCode = -1;
      this.pendingItemIndex = -1;
   }

   /**
    * For an expandable list, checks the manager's last stored status: after EXPANDED the list is
    * expanded again, after SAVED it is reloaded with a one-day maximum age. Other statuses do
    * nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio339967_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle bundle) {
      super.onRestoreInstanceState(bundle);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change.
      this.rotation = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes every key that onCreate reads back, so track-info and refresh state survive
    * recreation.
    */
   @Override
   public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if (this.pendingItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      bundle.putString("LastBad7Html", this.lastFailedUrl);
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      // The scroll offset is read live only while dialog 2 is showing; otherwise the key is not
      // written and onCreate falls back to 0.
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
      bundle.putBoolean("NeedRefreshAction", this.needRefresh);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      bundle.putString("StatusText", this.statusText);
   }

   /**
    * Binds the playback service once per start, binds the cache service on every start, and
    * registers the three receivers; onStop undoes each of these.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.serviceBindRequested) {
         this.serviceBindRequested = true;
         // The bind intent carries the START action and player type 0.
         Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
      }
      // Unlike the playback binding this one has no guard, which matches onStop unbinding it
      // unconditionally.
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

      // Each receiver is created only when null; onStop unregisters it and sets it back to null,
      // so each start registers it once.
      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, filter);
         }
      }

      // Brings the control bar up to date at once with any service reference kept from before;
      // onServiceConnected calls this again when the binding completes.
      this.updateSeekBar();
   }

   /**
    * Saves an expandable list unless the manager is already saving or expanding, cancels cache
    * syncing, unbinds both services, unregisters the receivers and resets the blinking and cached
    * views.
    */
   @Override
   protected void onStop() {
      super.onStop();
      // Skipping the save while the manager is busy avoids a second save of a list it is about to
      // write itself.
      if (this.playlistExpandable && !Audio339967_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.metadataTask != null) {
         this.metadataTask.cancel(true);
         this.metadataTask = null;
      }

      if (this.serviceBound || this.serviceBindRequested) {
         this.unbindService(this.playbackConnection);
         this.serviceBound = false;
         this.serviceBindRequested = false;
      }
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheService = null;

      if (this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Blinking starts again in onServiceConnected while the service is paused.
      if (this.blinker != null) {
         this.blinker.stop();
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

      // Cached views are cleared so the next start finds them again and updateSeekBar reloads the
      // title.
      this.trackTitleView = null;
      this.progressBar = null;
      this.hideRefresh();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Background reconciliation of the cache service's records with the playlist: saved files that
    * no longer exist are marked unsaved, queued items may be downloaded, and each row's play state
    * is corrected. The result is a Boolean telling whether anything changed.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio339967 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         // Reads the activity's fields once at the start, so the pass works on the list and
         // services that were current then.
         Playlist playlist = this.activity.playlist;
         AudioCacheService cacheService = this.activity.cacheService;
         AudioService audioService = this.activity.audioService;
         boolean changed = false;
         if (playlist != null && cacheService != null) {
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (audioService != null) {
               boolean isActive = playlist.isSameAs(audioService.getPlaylist());
               // When the service plays a different list, every item is compared against
               // AudioItem.empty() instead of the service's current item.
               AudioItem current = isActive ? audioService.getCurrentItem() : AudioItem.empty();
               int count = playlist.size();
               // The loop checks isCancelled on every item, so a replaced or stopped task ends
               // early.
               for (int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.isSameAs(current);
                     if (cacheService.hasItem(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        if (cacheItem.saved) {
                           AudioCacheService cache = cacheService;
                           boolean fileExists;
                           // With caching disabled, or a missing URI, a saved file counts as
                           // absent, so the record is marked not saved.
                           if (cachingEnabled && cache != null && uri != null && uri.length() > 0) {
                              fileExists = new File(cache.getItemPath(uri)).exists();
                           } else {
                              fileExists = false;
                           }

                           if (!fileExists) {
                              cacheService.setItemSaved(uri, false);
                              changed = true;
                           }
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Auto-download fetches only downloadable, non-live items that are queued.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              cacheService.downloadFile(item.uri, false, false);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                           cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The service's current item gets STREAMING or PLAYING while playing, or
                     // PAUSED while paused; a stopped service leaves its state as it is.
                     if (isActive && isCurrent) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (audioService.isPaused()) {
                           cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a playback service, only the saved-file check runs.
               int count = playlist.size();
               for (int i = 0; i < count && !this.isCancelled(); i++) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (cacheService.hasItem(uri) && cacheService.getItem(uri).saved) {
                        AudioCacheService cache = cacheService;
                        boolean fileExists;
                        if (cachingEnabled && cache != null && uri != null && uri.length() > 0) {
                           fileExists = new File(cache.getItemPath(uri)).exists();
                        } else {
                           fileExists = false;
                        }

                        if (!fileExists) {
                           cacheService.setItemSaved(uri, false);
                           changed = true;
                        }
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
            AudioCacheService cache = this.activity.cacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         // Rows are redrawn only when the pass was not cancelled and changed something.
         if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {}
   }

   /**
    * Applies playback broadcasts to the control bar and rows, but only while the service plays
    * this activity's playlist; every broadcast is ignored otherwise.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio339967.this.isPlaybackActive()) {
            return;
         }

         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
            intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            // Enum.valueOf throws if the state extra is missing or not a PlaybackState name.
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows the now-playing title and the pause button and zeroes progress;
               // Stopped resets progress, shows play and blanks a title that is not already the
               // "no track" text.
               case Preparing:
                  if (Audio339967.this.audioService != null) {
                     Audio339967.this.setTrackTitle(Audio339967.this.audioService.getNowPlayingText());
                  }
                  Audio339967.this.updatePlayPauseButtons(true);
                  Audio339967.this.stopBlinking();
                  if (Audio339967.this.progressBar != null) {
                     Audio339967.this.progressBar.setProgress(0);
                  }
                  Audio339967.this.setCurrentTime("0:00");
                  break;
               case Stopped:
                  Audio339967.this.resetProgress();
                  Audio339967.this.updatePlayPauseButtons(false);
                  Audio339967.this.stopBlinking();
                  if (Audio339967.this.statusText != null
                        && !Audio339967.this.statusText.equals(Audio339967.this.getString(R.string.no_track))) {
                     Audio339967.this.setTrackTitle("");
                  }
                  break;
               // Playing calls updateSeekBar to set max and restart the progress tick; Paused
               // shows play and starts blinking the time.
               case Playing:
                  Audio339967.this.updateSeekBar();
                  Audio339967.this.updatePlayPauseButtons(true);
                  Audio339967.this.stopBlinking();
                  break;
               case Paused:
                  Audio339967.this.updatePlayPauseButtons(false);
                  Audio339967.this.startBlinking();
                  break;
               default:
                  break;
            }

            // Rows are redrawn after each state change so the playing row's marker follows the
            // service.
            RecyclerView.Adapter adapter = Audio339967.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio339967.this.progressBar != null) {
               // A missing position extra counts as 0.
               int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
               Audio339967.this.progressBar.setProgress(position);
               Audio339967.this.setCurrentTime(TimeFormatter.format(position));
            }
            return;
         }

         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the "no track" string. A non-empty text that arrives while the
            // service is stopped and the title is not "no track" is blanked instead.
            if (text != null && text.length() != 0) {
               if (Audio339967.this.audioService != null && Audio339967.this.audioService.getState() == AudioService.PlaybackState.Stopped
                     && Audio339967.this.statusText != null
                     && !Audio339967.this.statusText.equals(Audio339967.this.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = Audio339967.this.getString(R.string.no_track);
            }

            Audio339967.this.setTrackTitle(text);
            return;
         }

         // Of the remaining actions only ERROR does something: its message, if any, becomes the
         // title; TRACK_CHANGED changes nothing.
         if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)
               && "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               Audio339967.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Takes the playlist manager's results: a loaded or expanded list replaces the activity's list
    * and is synced to the service; a failed load falls back to expansion; an expansion error hides
    * the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean updateService = true;
         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the list is replaced: the service is not updated when it is missing,
            // or when it holds a list other than the activity's current one, so a different list
            // keeps playing.
            if (Audio339967.this.audioService == null
                  || Audio339967.this.audioService.getPlaylist() != null && !Audio339967.this.audioService.getPlaylist().isSameAs(Audio339967.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio339967.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio339967.this.getPlaylistMode();
            // The manager hands results over through its static slot, as in savePlaylist and
            // expandPlaylist.
            Playlist loaded = Audio339967_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               Audio339967.this.playlist = loaded;
               // Stored modes override those in the loaded file, so the user's latest choice wins.
               Audio339967.this.playlist.repeatMode = repeatMode;
               Audio339967.this.playlist.shuffleMode = shuffleMode;
               Audio339967.this.syncServicePlaylist(Audio339967.this.playlist);
               Audio339967.this.refreshList();
               // the list can arrive after the cache connection
               if (Audio339967.this.cacheService != null) {
                  if (Audio339967.this.metadataTask != null) {
                     Audio339967.this.metadataTask.cancel(true);
                  }
                  Audio339967.this.metadataTask = new CacheSyncTask();
                  Audio339967.this.metadataTask.activity = Audio339967.this;
                  Audio339967.this.metadataTask.execute();
               }
               Audio339967.this.updateModeIndicators();
               // The loaded list is saved right back through the manager; the expanded branch
               // below does not do this because expansion was requested with SAVE_AFTER_EXPANDING.
               Audio339967.this.savePlaylist();
               if (updateService) {
                  Audio339967.this.audioService.setPlaylist(Audio339967.this.playlist);
                  Audio339967.this.audioService.trackIndex = 0;
               }

               Audio339967.this.updateSeekBar();
               // If the service is paused on this list, the time text blinks straight away.
               if (Audio339967.this.audioService != null && Audio339967.this.isPlaybackActive()
                     && Audio339967.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio339967.this.startBlinking();
               }
            }
            return;
         }

         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved list, the list is rebuilt from the resource arrays.
            Audio339967.this.expandPlaylist();
            return;
         }

         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Audio339967.this.audioService == null
                  || Audio339967.this.audioService.getPlaylist() != null && !Audio339967.this.audioService.getPlaylist().isSameAs(Audio339967.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio339967.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio339967.this.getPlaylistMode();
            Playlist expanded = Audio339967_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               Audio339967.this.playlist = expanded;
               Audio339967.this.playlist.repeatMode = repeatMode;
               Audio339967.this.playlist.shuffleMode = shuffleMode;
               Audio339967.this.syncServicePlaylist(Audio339967.this.playlist);
               Audio339967.this.refreshList();
               if (Audio339967.this.cacheService != null) {
                  if (Audio339967.this.metadataTask != null) {
                     Audio339967.this.metadataTask.cancel(true);
                  }
                  Audio339967.this.metadataTask = new CacheSyncTask();
                  Audio339967.this.metadataTask.activity = Audio339967.this;
                  Audio339967.this.metadataTask.execute();
               }
               Audio339967.this.updateModeIndicators();
               if (updateService) {
                  Audio339967.this.audioService.setPlaylist(Audio339967.this.playlist);
                  Audio339967.this.audioService.trackIndex = 0;
               }
            }

            // The spinner is hidden even if no list was returned.
            Audio339967.this.hideRefresh();
            return;
         }

         // Only ERROR carries a status here; ERROR_EXPANDING hides the spinner, and other statuses
         // change nothing.
         if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339967.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
            if (status != null) {
               switch (PlaylistStatus.valueOf(status)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     Audio339967.this.hideRefresh();
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
}
