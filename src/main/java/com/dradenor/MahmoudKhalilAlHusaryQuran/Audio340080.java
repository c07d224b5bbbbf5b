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

/**
 * The three interfaces route clicks on the control buttons to onClick, and row clicks and row
 * context menus from PlaylistAdapter to onItemClick and onCreateItemContextMenu.
 */
public class Audio340080 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
   private static boolean defaultEnabled = true;
   /**
    * Static, so one policy object is shared by every instance of this screen; shouldShowAds asks
    * it with the "none" argument.
    */
   private static AdPolicy adHelper = new AdPolicy();
   private TextView trackTitleView;
   private String statusText;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Stays -1 until onCreate resolves it through ThemeColors.getThemeId; both share actions pass
    * it to ThemeColors.getAppName for the fallback text.
    */
   int themeIndex = -1;
   /**
    * Holds a set-as-sound request while the permission dialogs are open: 1 ringtone, 2
    * notification, 3 alarm, or -1 for none. The same value is used as the runtime-permission
    * request code, so onRequestPermissionsResult can tell the three apart.
    */
   private int pendingType = -1;
   /**
    * Playlist position of the track waiting on those dialogs, -1 when nothing is pending; it is
    * cleared together with pendingType on every cancel, denial or completion.
    */
   private int pendingTrackIndex = -1;
   private PlayerType playerType;
   private Toast toast;
   /**
    * Tint for the play, pause, previous and next buttons, the track title and both time labels,
    * and for the shuffle and repeat icons while those modes are on.
    */
   private int accentColor;
   /**
    * Tint for the shuffle and repeat icons while those modes are off; applyThemeColors derives it
    * from the toolbar theme's secondary text colour for the current accent.
    */
   private int iconColor;
   /**
    * Background of the controls bar, written only by applyColors when it receives a value other
    * than -1.
    */
   private int controlsColor;
   /**
    * True between onServiceConnected and either onServiceDisconnected or onStop.
    */
   private boolean serviceBound;
   /**
    * Set when bindService is called for the player and cleared by onStop; onStart binds only when
    * neither flag is set, and onStop unbinds when either is set, even if the connection never
    * arrived.
    */
   private boolean serviceStartRequested;
   private ServiceConnection serviceConnection;
   /**
    * Null until the first connection and again after onDestroy; the command paths check it and do
    * nothing while it is null.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private ServiceConnection cacheConnection;
   /**
    * Set on connection and cleared in onStop after unbinding; CacheSyncTask and the context-menu
    * cache actions read it, and the download and delete actions fall back to intents while it is
    * null.
    */
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;
   private PlaylistLoader cacheLoader;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * The playlist receiver cancels the referenced task before starting a new one, and onStop
    * cancels it and clears the field.
    */
   private CacheSyncTask cacheSyncTask;
   private BlinkTimer blinkHandler;
   /**
    * Started by updateSeekBar whenever the service is playing this screen's playlist, including
    * through the Playing broadcast.
    */
   private Runnable progressRunnable;
   /**
    * Created in the constructor, so it is tied to the looper of the thread that creates the
    * activity; info results and error runnables are posted through it.
    */
   private final Handler handler;
   private View trackInfoView;
   /**
    * Scroll offset of the info dialog: measured in onSaveInstanceState, reapplied by
    * onPrepareDialog, and reset to 0 for each newly fetched track.
    */
   int trackInfoScrollY;
   /**
    * Contents of the track-info dialog (id 2); setTrackInfo fills them, onPrepareDialog copies
    * them into the view, and they survive recreation through the saved instance state.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched for dialog 3; onPrepareDialog starts the fetch from it, and
    * a saved non-null value makes onCreate treat the dialog as being restored.
    */
   AudioItem pendingItem;
   /**
    * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask infoTask;
   /**
    * Compared in hasNewUrl. A live item whose uri equals this value skips the stream query and
    * shows its info without server metadata. The value is saved and restored with the instance
    * state.
    */
   volatile String lastFailedUrl;
   /**
    * True when Playlist.isExpandable reports that the resource arrays need expansion by the
    * playlist manager; the playlist is then loaded from and saved to the JSON file instead of
    * being built in place.
    */
   private boolean playlistExpandable;
   /**
    * When true, the next point where both a playlist and the service exist, the service connection
    * or refreshList, may start track 0 and then clears it; onCreate sets it false.
    */
   private boolean pendingExpand;
   private boolean nonConfigRetained;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh action of the options menu, null before the menu exists or when it has no refresh
    * item; the spinner is shown as its action view.
    */
   private MenuItem refreshMenuItem;
   /**
    * Parks a spinner request made before the menu existed so onCreateOptionsMenu can apply it; it
    * is also kept in the saved state.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh action; it is set for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the info dialog should be on screen; the dialog's OK and cancel clear it, and the
    * saved value restores the dialog after recreation.
    */
   boolean showingTrackInfo;
   /**
    * Local playlist shown in the list. When it isSameAs the service's playlist the controls
    * command the service; otherwise previous and next only move this playlist's own position.
    */
   private Playlist playlist;
   /**
    * These flags gate both the context menu entries and the handling of their selections; the
    * constructor sets them all true.
    */
   private boolean ringtoneMenuEnabled;
   private boolean notificationMenuEnabled;
   private boolean alarmMenuEnabled;
   private boolean shareMenuEnabled;
   private boolean shareActionEnabled;
   /**
    * Phase of the pause blink: the next tick shows the current-time label when this is true and
    * hides it when false, then flips it.
    */
   private boolean titleVisible;
   private int displayRotation;

   /**
    * Sets defaults only; views, colours and the playlist come later from onCreate and from the
    * callbacks built here.
    */
   public Audio340080() {
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      // Both colours are overwritten by applyThemeColors, which onCreate calls once the views
      // exist.
      this.accentColor = -536870913;
      this.iconColor = -536870913;
      this.serviceBound = false;
      this.serviceStartRequested = false;
      this.ringtoneMenuEnabled = true;
      this.notificationMenuEnabled = true;
      this.alarmMenuEnabled = true;
      this.shareMenuEnabled = true;
      this.shareActionEnabled = true;
      this.titleVisible = false;
      this.handler = new Handler();
      this.displayRotation = -1;
      // Player connection: it stores the service, refreshes the controls and reconciles the local
      // playlist with the service's playlist.
      this.serviceConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service object in serviceReference, and get() supplies the
            // instance that the activity then calls directly.
            Audio340080.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio340080.this.serviceBound = true;
            // Runs right away so a track already playing in the service shows its duration,
            // position and title as soon as the screen binds.
            Audio340080.this.updateSeekBar();
            // A paused track of this playlist resumes the blinking time label that onStop ended.
            if(Audio340080.this.isPlayingCurrentPlaylist() && Audio340080.this.audioService.getState() == AudioService.PlaybackState.Paused) {
               Audio340080.this.startBlinking();
            }

            if(Audio340080.this.playlist != null && Audio340080.this.audioService != null) {
               Playlist servicePlaylist = Audio340080.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  // When the service already holds a non-empty playlist with the same identity,
                  // its instance is adopted so the activity sees the service's current index and
                  // state; a different playlist in the service is left alone and the screen stays
                  // detached from it.
                  if(Audio340080.this.playlist.isSameAs(servicePlaylist)) {
                     Audio340080.this.playlist = servicePlaylist;
                     // Every handover in this class sets trackIndex to 0 next to setPlaylist;
                     // playTrack and onClick pass the wanted track in the TRACK_INDEX extra
                     // instead.
                     Audio340080.this.audioService.trackIndex = 0;
                     Audio340080.this.audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio340080.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  // An empty or absent service playlist is replaced by the local one with autoplay
                  // off, so a later play command starts from this playlist.
                  Audio340080.this.audioService.setPlaylist(Audio340080.this.playlist);
                  Audio340080.this.audioService.trackIndex = 0;
                  Audio340080.this.audioService.setAutoPlay(false);
               }

               // A pending request to play track 0 is served here once both the playlist and the
               // service exist.
               if(Audio340080.this.pendingExpand) {
                  Audio340080.this.playTrack(0);
                  Audio340080.this.pendingExpand = false;
               }
            }

            // The icons show the persisted modes, which may differ from what the service held
            // before the connection.
            Audio340080.this.updateModeIcons();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio340080.this.serviceBound = false;
         }
      };
      // Cache connection: on each connection it queues the cache file load and starts reconciling
      // the playlist items with the cache.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio340080.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio340080.this.cacheServiceBound = true;
            // Queues the load of this screen's cache file in the service before the sync below
            // inspects its entries.
            Audio340080.this.cacheService.queueLoad("Audio340080_cache.dat");
            // Only starts a sync when none is referenced; if the playlist receiver already started
            // one, that one is kept.
            if(Audio340080.this.cacheSyncTask == null) {
               Audio340080.this.cacheSyncTask = new CacheSyncTask();
               Audio340080.this.cacheSyncTask.activity = Audio340080.this;
               Audio340080.this.cacheSyncTask.execute();
            }
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio340080.this.cacheServiceBound = false;
            // Clears the loader together with the flag; the cacheService reference itself stays
            // until onStop clears it.
            Audio340080.this.cacheLoader = null;
         }
      };
      // Blinks the current time while playback is paused
      this.blinkHandler = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            // Alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space,
            // so the controls do not shift on each tick.
            if(Audio340080.this.timeCurrentView != null) {
               TextView view;
               int visibility;
               if(Audio340080.this.titleVisible) {
                  view = Audio340080.this.timeCurrentView;
                  visibility = View.VISIBLE;
               } else {
                  view = Audio340080.this.timeCurrentView;
                  visibility = View.INVISIBLE;
               }

               view.setVisibility(visibility);
               Audio340080.this.titleVisible = !Audio340080.this.titleVisible;
            }
         }
      });
      // Polls the service once a second. A position of -1 means the service has none; the bar is
      // given -1, which SeekBar clamps to its minimum, and the label shows 0:00.
      this.progressRunnable = new Runnable() {
         @Override
         public final void run() {
            if(Audio340080.this.audioService != null) {
               if(Audio340080.this.seekBar != null) {
                  int position = Audio340080.this.audioService.getPosition();
                  if(position != -1) {
                     Audio340080.this.seekBar.setProgress(position);
                     Audio340080.this.setTimeCurrent(TimeFormatter.format(position));
                  } else {
                     Audio340080.this.seekBar.setProgress(position);
                     Audio340080.this.setTimeCurrent("0:00");
                  }

                  if(Audio340080.this.audioService.isPlaying()) {
                     // Rescheduled on the seek bar's queue only while the service reports playing,
                     // so pause or stop ends the loop by itself.
                     Audio340080.this.seekBar.postDelayed(Audio340080.this.progressRunnable, 1000L);
                  }
               }
            }
         }
      };
   }

   /**
    * Builds the share text as "Title (Artist, Album, Year)", leaving out empty parts. For example,
    * title "A", no artist, album "B" and year "2001" give "A (B, 2001)". A shareable uri is
    * appended after a space. Without a title the uri alone is used. A null item, or one with
    * neither title nor uri, yields an empty text, which is returned without listening_to.
    */
   private String buildNowPlayingText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one detail exists; title "A" with no
            // artist, album or year stays "A".
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               // Artist comes first, then album and year each after ", ": title "A", artist "X",
               // album "B" and year "2001" give "A (X, B, 2001)".
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // Remote items get their uri appended after the formatted title; local items share
            // only the title.
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            // An untitled item falls back to its bare uri, so an untitled stream still yields
            // text.
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      // The text is wrapped in the listening_to format; callers test for the empty result to
      // choose their own fallback.
      return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
   }

   /**
    * Asks Audio340080_PlaylistManager to load the saved JSON playlist. onCreate passes 86400000 ms
    * (24 hours) normally and 0 when an info dialog is being restored, and onRestart passes
    * 86400000 ms. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
    * the latter leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.action.LOAD", (Uri)null, this, Audio340080_PlaylistManager.class);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340080_playlist.json");
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Fills the info-dialog fields from the item and an optional stream result. With a result the
    * title becomes the item title, a blank line and the current song, so "Radio" and "Song" give
    * "Radio", an empty line, then "Song", and the second field lists status, current and unique
    * listeners, peak, maximum and bitrate, one per line. Without one only the item title and the
    * description remain.
    */
   private void setTrackInfo(AudioItem item, DownloadResult result) {
      String shoutcastText;
      // The result is compared with DownloadResult.empty() by identity, so only that very instance
      // counts as no data.
      if(result != null && result != DownloadResult.empty()) {
         String separator = System.getProperty("line.separator");
         this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
         shoutcastText = new StringBuilder()
               .append(this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(separator)
               .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      // Artist, album and year are blanked, so onPrepareDialog hides those three sections for
      // every item shown through this path.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Entry point for the info listeners and the error paths. Only the two fields are cleared in
    * the caller's thread; all dialog work is posted to the handler.
    */
   void showTrackInfo(final AudioItem item, final DownloadResult result) {
      this.infoTask = null;
      this.pendingItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               // removeDialog discards the progress dialog entirely, so the next info request
               // builds a fresh one.
               Audio340080.this.removeDialog(3);
               Audio340080.this.setTrackInfo(item, result);
               // A newly fetched track opens at the top of the dialog rather than at the previous
               // track's scroll offset.
               Audio340080.this.trackInfoScrollY = 0;
               Audio340080.this.showingTrackInfo = true;
               // showDialog(2) passes through onPrepareDialog, which copies the fields just set
               // into the view.
               Audio340080.this.showDialog(2);
               Audio340080.this.hasNewUrl(item.uri);
            }
         });
      }
   }

   /**
    * Tints the shuffle button by mode: SHUFFLE keeps the current icon and uses accentColor,
    * SEQUENTIAL resets the icon and uses iconColor, and any other value resets the icon with
    * iconColor and returns early.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
            case SEQUENTIAL:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.iconColor;
               break;
            case SHUFFLE:
               color = this.accentColor;
               break;
            default:
               button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
    * icon, persists the choice and shows an optional toast; the menu callers pass null to skip the
    * toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         // Turning shuffle on reorders the local playlist at once; turning it off only changes the
         // mode field and leaves the current order.
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service's playlist is reshuffled only when hasSameOrder says its order differs from the local
         // one, so a shared instance is not shuffled twice.
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            // Stored under PLAYLIST_MODE as the enum constant's name, which loadShuffleMode turns
            // back with valueOf, so renaming a constant invalidates stored values.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Same scheme as the shuffle icon: OFF shows the repeat icon in iconColor, ONE_TRACK the
    * repeat-one icon in accentColor, and ALL_TRACKS the repeat icon in accentColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(mode) {
            case OFF:
               view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.iconColor;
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
               view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Sets the service first and then the local playlist, so both agree even when they are
    * different instances; the mode is persisted under REPEAT_MODE as the enum name that
    * loadRepeatMode reads back.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIcon(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * One listener serves both buttons, so it has to switch on the which argument; dismissing the
    * dialog without a button goes to the cancel listener instead.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The pause button appears only when playing is true and this screen's playlist is the
    * service's; in every other case the play button shows. Both views are looked up lazily and
    * cached in their fields.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isPlayingCurrentPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         this.pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True only with a bound cache service, a non-empty uri and an existing file at the path the
    * service assigns to that uri.
    */
   private boolean isCachedFileAvailable(String uri) {
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getItemPath(uri)).exists();
   }

   /**
    * A null uri counts as not new, so no query is started for it.
    */
   private boolean hasNewUrl(String uri) {
      return uri != null && !uri.equals(this.lastFailedUrl);
   }

   /**
    * Carries out a set-as-sound request after making sure external storage may be written. Without
    * the permission it either shows the rationale dialog, whose positive button requests it, or
    * requests it directly, and the outcome arrives in onRequestPermissionsResult under request
    * code type. With the permission it maps the menu type to a sound type, 1 to 1, 2 to 2 and 3 to
    * 4, the values getSoundTypeName accepts.
    */
   private void ensureStoragePermission(int type, int trackIndex) {
      // Stored first so both the dialog callbacks and onRequestPermissionsResult can find the
      // request later.
      this.pendingType = type;
      this.pendingTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     // Every path except the positive button drops the pending request.
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio340080.this.pendingType = -1;
                        Audio340080.this.pendingTrackIndex = -1;
                        return;
                     case DialogInterface.BUTTON_POSITIVE:
                        // The stored pendingType is used as the request code, which equals the
                        // type passed in.
                        ActivityCompat.requestPermissions(Audio340080.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio340080.this.pendingType);
                        return;
                     default:
                        Audio340080.this.pendingType = -1;
                        Audio340080.this.pendingTrackIndex = -1;
                        return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio340080.this.pendingType = -1;
                  Audio340080.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         return;
      }

      switch(type) {
         case 1:
            this.setAsRingtone(trackIndex, 1);
            break;
         case 2:
            this.setAsRingtone(trackIndex, 2);
            break;
         case 3:
            this.setAsRingtone(trackIndex, 4);
            break;
         default:
            break;
      }

      // Reached only after a direct call to setAsRingtone, so the request is finished.
      this.pendingType = -1;
      this.pendingTrackIndex = -1;
   }

   // Keeps the service's playlist position in step with a newly loaded playlist
   private void syncServicePlaylist(Playlist newPlaylist) {
      // With no service or no new playlist nothing is handed over.
      if(this.audioService != null && newPlaylist != null) {
         Playlist current = this.audioService.getPlaylist();
         if(current != null) {
            Playlist.prepare();
            // When the service already holds the local playlist, the position search is skipped
            // and only the playback state is copied. Otherwise the new playlist must be the same
            // playlist by identity, or the service keeps its own one and the method returns
            // without a handover.
            if(!current.matches(this.playlist)) {
               if(!current.isSameAs(newPlaylist)) {
                  return;
               }

               // The service playlist's index is trusted only while it still points at the
               // service's current item; otherwise that item is searched in the new playlist,
               // first as an item and then by uri. For example, index -1 with a current item whose
               // uri sits at position 5 of the new list moves the new list to position 5.
               int index = current.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem item = this.audioService.getCurrentItem();
                  if(item != null) {
                     index = newPlaylist.indexOf(item);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // A not-found -1 is ignored, so the new playlist keeps its own current index.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new playlist takes over the service's playback state, so the rows show the same
            // state after the swap.
            newPlaylist.playbackState = this.audioService.getState();
         }

         // Also reached when the service had no playlist at all, which hands the new one over
         // directly.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.trackIndex = 0;
      }
   }

   /**
    * One Toast is reused, so rapid messages replace each other instead of queueing.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            // Created once with empty text; later calls only change the text, so a new message
            // replaces the one showing.
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Asks through a dialog for the write-settings permission that changing system sounds needs.
    * The positive button opens the system write-settings screen for this app with request code 50,
    * and onActivityResult checks the permission again on return and resumes the request through
    * ensureStoragePermission.
    */
   private void requestWriteSettingsPermission(int type, int trackIndex) {
      this.pendingType = type;
      this.pendingTrackIndex = trackIndex;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio340080.this.pendingType = -1;
                  Audio340080.this.pendingTrackIndex = -1;
                  return;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                  Audio340080.this.startActivityForResult(intent, 50);
                  return;
               default:
                  Audio340080.this.pendingType = -1;
                  Audio340080.this.pendingTrackIndex = -1;
                  return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio340080.this.pendingType = -1;
            Audio340080.this.pendingTrackIndex = -1;
         }
      });
   }

   private void setTimeTotal(String text) {
      if(this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.timeTotalView != null) {
         this.timeTotalView.setText(text);
      }
   }

   /**
    * Resolves the colour scheme and tints the controls. A color of -1 means take the toolbar
    * theme's text colour; if that theme attribute does not resolve, accentColor keeps its previous
    * value. iconColor is then the theme's secondary text colour for that accent, or the accent
    * itself without a toolbar theme.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(themeId != 0) {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            this.accentColor = color;
         }
      } else {
         this.accentColor = color;
      }

      this.iconColor = this.accentColor;
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeId != 0) {
         this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
      }

      // The shuffle and repeat tints set here are replaced by updateShuffleIcon and
      // updateRepeatIcon whenever those modes are on.
      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.accentColor);
      }

      TextView currentView = (TextView)this.findViewById(R.id.time_current);
      if(currentView != null) {
         currentView.setTextColor(this.accentColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView)this.findViewById(R.id.time_total);
      if(totalView != null) {
         totalView.setTextColor(this.accentColor);
      }
   }

   /**
    * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
    * and for type 1 only a phone service; each failure shows its own long toast and stops. On
    * success SetRingtoneService receives the item, the playlist folder and the sound type.
    */
   private void setAsRingtone(int index, int type) {
      if("mounted".equals(Environment.getExternalStorageState())) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Only the ringtone type needs telephony; notification and alarm sounds go ahead on
               // devices without it.
               if(!this.hasPhoneService() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
   }

   private void setTimeCurrent(String text) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }
   }

   /**
    * Starts a track through the service. The local current index is set first, even when playback
    * cannot start; playback needs an adapter row at that index and a service reference. The whole
    * playlist is handed over and the track is chosen by the TRACK_INDEX extra.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.trackIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Clearing the cached title view makes updateSeekBar fetch the service's now-playing text
         // again, since it sets the title only when this field is null.
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.serviceStartRequested = true;
            // Without a bound service the same play intent is used to bind; the connection
            // callback then refreshes the seek bar, so the direct refresh below is skipped.
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updateSeekBar();
      }
   }

   /**
    * statusText outlives the view: it is saved in instance state and compared with the no_track
    * text by the Stopped and now-playing handlers.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound; any
    * other value, including the menu type 3, throws IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      int nameId;
      if(type != 4) {
         switch(type) {
            case 1:
               nameId = R.string.ringtone;
               break;
            case 2:
               nameId = R.string.notification_sound;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + type);
         }
      } else {
         nameId = R.string.alarm_sound;
      }

      return this.getString(nameId);
   }

   /**
    * Always gives "audio_event".
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
    * from an expander given the id, source, current modes and owner class is placed in the
    * manager's static slot, and the four resource array ids and the JSON file name go in the
    * intent. The manager saves after expanding and answers with PLAYLIST_EXPANDED or ERROR, and
    * the refresh spinner runs until one of those hides it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio340080_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio340080/playlist_817945_548182_340080";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = this.loadShuffleMode();
      expander.repeatMode = this.loadRepeatMode();
      expander.ownerClassName = this.getClass().getName();
      Audio340080_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340080_track_files);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340080_track_titles);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340080_track_descriptions);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340080_track_types);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340080_playlist.json");
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshSpinner();
   }

   /**
    * Both the timer and the label must exist; the label is forced visible because the timer may
    * stop during a hidden phase.
    */
   private void stopBlinking() {
      if(this.blinkHandler != null && this.timeCurrentView != null) {
         this.blinkHandler.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Pushes this.playlist into the list, creating the adapter on first use with this activity as
    * click, context-menu and item-click listener. The scroll position savePlaylistState stored
    * under listIndex is restored, or 0 if none was stored.
    */
   private void refreshList() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio340080));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
      if(preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

      // A pending start plays track 0 only when the service is stopped, or paused on another
      // playlist; a playing service is not interrupted, and the request is dropped in every case.
      if(this.pendingExpand && this.playlist != null && this.audioService != null) {
         boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
         if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
            this.playTrack(0);
         }

         this.pendingExpand = false;
      }
   }

   /**
    * Reads the persisted repeat mode, OFF when nothing is stored; valueOf throws
    * IllegalArgumentException for a stored name that matches no constant. The playlist and service
    * fallbacks are reached only when no preferences object comes back.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      SharedPreferences preferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
      Playlist.RepeatMode mode;
      if(preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.repeatMode;
         }

         if(this.audioService != null) {
            return this.audioService.getRepeatMode();
         }

         mode = Playlist.RepeatMode.OFF;
      }

      return mode;
   }

   /**
    * Puts the bar and the label back to zero without consulting the service.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setTimeCurrent("0:00");
   }

   /**
    * Same as loadRepeatMode for the shuffle mode, with SEQUENTIAL as default and PLAYLIST_MODE as
    * key.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      SharedPreferences preferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
      Playlist.ShuffleMode mode;
      if(preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         mode = null;
      }

      if(mode == null) {
         if(this.playlist != null) {
            return this.playlist.shuffleMode;
         }

         if(this.audioService != null) {
            return this.audioService.getShuffleMode();
         }

         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return mode;
   }

   /**
    * Writes to the activity's own preferences from getPreferences, a file separate from the shared
    * AudioActivity one that holds the modes. The first completely visible row is stored, and -1,
    * meaning no row is fully visible, becomes 0.
    */
   private void savePlaylistState() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private void startBlinking() {
      if(this.blinkHandler != null) {
         this.blinkHandler.start();
      }
   }

   /**
    * Identity check made before controls act on the service: both sides must exist and the local
    * playlist must be the same as the service's.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 (Android 6.0) there is no runtime write-settings grant, so it reports true.
    */
   private boolean canWriteSettings() {
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * PHONE_TYPE_NONE is 0, so a device without telephony returns false; a null TelephonyManager
    * counts as having a phone.
    */
   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * Without a menu item yet, the request is parked in startProgressWhenReady for
    * onCreateOptionsMenu to apply.
    */
   private void showRefreshSpinner() {
      boolean pending;
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
         pending = false;
      } else {
         pending = true;
      }

      this.startProgressWhenReady = pending;
   }

   /**
    * Also drops any parked request so a later menu creation does not show the spinner.
    */
   private void hideRefreshSpinner() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
      }

      this.startProgressWhenReady = false;
   }

   private void updateModeIcons() {
      this.updateShuffleIcon(this.loadShuffleMode());
      this.updateRepeatIcon(this.loadRepeatMode());
   }

   /**
    * Re-fetches the seek bar on each call, since onStop clears the field. The bar is enabled only
    * while the service holds this screen's playlist; with a track loaded it takes the duration as
    * maximum and the current position, and the progress loop starts if the service is playing. In
    * every other case the bar is disabled.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is taken from the service only after its view cache was cleared, as
               // playTrack and onStop do.
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               String positionText;
               // A position of -1 shows as 0 and 0:00; otherwise TimeFormatter formats the value
               // for the label.
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  positionText = "0:00";
               }

               this.setTimeCurrent(positionText);
               int duration = this.audioService.getDuration();
               this.setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressRunnable, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new listener replaces the old one on each call; only user drags seek, and only
            // while this playlist is current.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  if(fromUser && Audio340080.this.audioService != null) {
                     if(Audio340080.this.isPlayingCurrentPlaylist()) {
                        Audio340080.this.audioService.seekTo(progress);
                     }

                     Audio340080.this.setTimeCurrent(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         this.seekBar.setEnabled(false);
      }
   }

   /**
    * The playlist goes through the manager's static slot, not the intent; the manager writes it to
    * Audio340080_playlist.json and answers with PLAYLIST_SAVED or ERROR.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.action.SAVE", (Uri)null, this, Audio340080_PlaylistManager.class);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340080_playlist.json");
      Audio340080_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * A controlsColor of -1 keeps the bar's current background; color is passed on, where -1 means
    * derive it from the toolbar theme.
    */
   @Override
   protected final void applyColors(int controlsColor, int color) {
      if(controlsColor != -1) {
         this.controlsColor = controlsColor;
         LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
         if(layout != null) {
            layout.setBackgroundColor(this.controlsColor);
         }
      }

      this.applyThemeColors(color);
   }

   /**
    * Entries use the group id as action code and the row position as item id: 6 track info, 1
    * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the group and
    * reads the position back from the item id, and the ringtone entry is left out on devices
    * without a phone.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneMenuEnabled && this.hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public final String[] getActivityClasses() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   /**
    * Negative positions are ignored; any other row starts playback through playTrack.
    */
   @Override
   public final void onItemClick(int position) {
      if(position < 0) {
         return;
      }

      this.playTrack(position);
      getEventName();
      this.getString(R.string.Audio340080_activity_title);
   }

   @Override
   protected final String getActivityTitle() {
      return this.getString(R.string.Audio340080_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      return adHelper.isAllowed(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   public final void refreshAds() {
      super.refreshAds();
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
    * result code is not used; the permission is checked again, a granted one continues to the
    * storage check with the parked request, and a refusal drops it.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingType != -1 && this.pendingTrackIndex != -1) {
               this.ensureStoragePermission(this.pendingType, this.pendingTrackIndex);
            }
         } else {
            this.pendingType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Each control needs a service reference; before the first connection play, pause and stop do
    * nothing.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               // Play always hands the local playlist to the service and asks for the local
               // current index, or 0 without a playlist, so pressing play after another playlist
               // was playing switches the service to this one.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.trackIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getString(R.string.Audio340080_activity_title);
               return;
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
               return;
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
               return;
            }
         } else {
            if(id == R.id.prev) {
               // With this playlist in the service, previous and next go to the service; otherwise
               // only the local position moves and the rows are redrawn to show it.
               if(this.isPlayingCurrentPlaylist()) {
                  this.startService(new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass()));
                  return;
               }

               if(this.playlist != null) {
                  this.playlist.previous();
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }

                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            if(id == R.id.next) {
               if(this.isPlayingCurrentPlaylist()) {
                  this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                  return;
               }

               if(this.playlist != null) {
                  this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }

                  return;
               }

               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               return;
            }

            if(id == R.id.indicator_shuffle) {
               // Toggles from the persisted mode rather than the playlist field, so it works
               // before a playlist is loaded.
               if(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                  return;
               }

               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
               return;
            }

            if(id == R.id.indicator_repeat) {
               // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
               switch(this.loadRepeatMode()) {
                  case OFF:
                     this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                     break;
                  case ONE_TRACK:
                     this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                     return;
                  case ALL_TRACKS:
                     this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   /**
    * Dispatches on the group id set in the context menu, with the item id holding the row
    * position; an item id of -1 goes straight to the superclass. Every group from 1 to 19 ends
    * with true whether or not its action could run, and unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId != -1) {
         int groupId = item.getGroupId();
         if(groupId != 6) {
            Intent intent = null;
            boolean changed = false;
            menuGroups:
            switch(groupId) {
               case 1:
                  // Groups 1 to 3 share one path: with write-settings granted they go to the
                  // storage check, otherwise the write-settings dialog comes first; both park the
                  // row in pendingTrackIndex.
                  if(this.ringtoneMenuEnabled) {
                     if(this.canWriteSettings()) {
                        this.ensureStoragePermission(1, itemId);
                        return true;
                     }

                     this.requestWriteSettingsPermission(1, itemId);
                     return true;
                  }
                  break;
               case 2:
                  if(this.notificationMenuEnabled) {
                     if(this.canWriteSettings()) {
                        this.ensureStoragePermission(2, itemId);
                        return true;
                     }

                     this.requestWriteSettingsPermission(2, itemId);
                     return true;
                  }
                  break;
               case 3:
                  if(this.alarmMenuEnabled) {
                     if(this.canWriteSettings()) {
                        this.ensureStoragePermission(3, itemId);
                        return true;
                     }

                     this.requestWriteSettingsPermission(3, itemId);
                     return true;
                  }
                  break;
               case 4:
                  if(this.shareMenuEnabled) {
                     int messageId;
                     if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if(selected != null) {
                           String text = this.buildNowPlayingText(selected);
                           // An item with neither title nor uri yields empty text, so the app name
                           // is shared instead.
                           String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeIndex)) : text;
                           intent = new Intent("android.intent.action.SEND");
                           intent.setType("text/plain");
                           intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                           messageId = R.string.error_could_not_get_selected_item;
                           Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                     } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                     }

                     if(intent != null) {
                        this.startActivity(intent);
                        return true;
                     }
                  }
                  break;
               default:
                  switch(groupId) {
                     // Groups 11 and 12 download a downloadable, non-live item with AUTOPLAY true
                     // and false; the bound cache service is used when present, otherwise the
                     // DOWNLOAD intent starts it.
                     case 11:
                        if(this.playlist != null) {
                           AudioItem selected = this.playlist.getItem(itemId);
                           if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                              if(this.cacheService != null) {
                                 this.cacheService.downloadFile(selected.uri, false, true);
                                 break;
                              }

                              Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selected.uri);
                              downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                              this.startService(downloadIntent);
                              break;
                           }
                        }
                        break menuGroups;
                     case 12:
                        if(this.playlist != null) {
                           AudioItem selected = this.playlist.getItem(itemId);
                           if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                              if(this.cacheService != null) {
                                 this.cacheService.downloadFile(selected.uri, false, false);
                                 return true;
                              }

                              Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selected.uri);
                              downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                              this.startService(downloadIntent);
                              return true;
                           }
                        }
                        break menuGroups;
                     // Cancelling needs the bound cache service; there is no intent fallback for
                     // it.
                     case 13:
                        if(this.playlist != null && this.cacheService != null) {
                           AudioItem selected = this.playlist.getItem(itemId);
                           if(selected != null) {
                              this.cacheService.cancelDownload(selected.uri);
                              return true;
                           }
                        }
                        break menuGroups;
                     // Groups 14 and 15 both play the selected row.
                     case 14:
                     case 15:
                        this.playTrack(itemId);
                        break;
                     // Pause and stop act only when the row is the current track of the playlist
                     // the service holds; otherwise they are ignored.
                     case 16:
                        if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                           this.audioService.trackIndex = 0;
                           this.audioService.setAutoPlay(false);
                           this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                           return true;
                        }
                        break menuGroups;
                     case 17:
                        if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                           this.audioService.trackIndex = 0;
                           this.audioService.setAutoPlay(false);
                           this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                           return true;
                        }
                        break menuGroups;
                     // Restart: for the current track it seeks to 0 and clears the saved progress;
                     // for another row it only clears the progress, which needs the cache service.
                     // The rows are redrawn when anything changed.
                     case 18:
                        if(this.audioService != null && this.playlist != null) {
                           if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                              this.audioService.trackIndex = 0;
                              this.audioService.setAutoPlay(false);
                              this.audioService.seekTo(0);
                              if(this.cacheService != null) {
                                 this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                              }

                              changed = true;
                           } else if(this.cacheService != null) {
                              this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                              changed = true;
                           }

                           if(changed) {
                              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                              if(adapter != null) {
                                 adapter.notifyDataSetChanged();
                                 return true;
                              }
                           }
                        }
                        break menuGroups;
                     // Delete uses the bound cache service, or the DELETE intent while it is not
                     // bound.
                     case 19:
                        if(this.playlist != null) {
                           AudioItem selected = this.playlist.getItem(itemId);
                           if(selected != null) {
                              if(this.cacheService != null) {
                                 this.cacheService.deleteCachedFile(selected.uri);
                                 return true;
                              }

                              Intent deleteIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                              deleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selected.uri);
                              this.startService(deleteIntent);
                              return true;
                           }
                        }
                        break menuGroups;
                     default:
                        return super.onContextItemSelected(item);
                  }

                  getEventName();
                  this.getString(R.string.Audio340080_activity_title);
                  return true;
            }
         } else if(this.playlist != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if(selected != null) {
               selected.type.isLiveStream();
               this.pendingItem = selected;
               this.showDialog(3);
            }
         }

         return true;
      }

      return super.onContextItemSelected(item);
   }

   /**
    * Builds the screen: inflates the controls, wires the buttons and the list, restores the dialog
    * and refresh state, chooses how the playlist is obtained, and applies the theme colours last.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setActivityTitle(R.string.Audio340080_activity_title);
      // An inflated id of View.NO_ID keeps the ids from the controls layout, so the lookups
      // below find the buttons.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Each control lookup is null-checked, since the stub may be absent or its inflation may
      // have failed.
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The layout must contain the recycler; it is used without a null check here and in later
      // calls.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.themeIndex == -1) {
         this.themeIndex = ThemeColors.getThemeId(this);
      }

      boolean restoringDialog;
      // restoringDialog is true when the info dialog was on screen or a fetch was running; a
      // running fetch also brings back pendingItem so onPrepareDialog can start it again.
      if(savedInstanceState != null) {
         restoringDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringDialog;
         // lastFailedUrl and the info fields come back under the same keys that
         // onSaveInstanceState writes.
         this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            restoringDialog = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         // A saved title is shown at once instead of waiting for the service.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringDialog = false;
      }

      this.pendingExpand = false;
      // When the manager is idle the playlist source is chosen now: expandable lists are loaded
      // from the JSON file by the manager, others are built synchronously from the resource arrays
      // and shown at once. When the manager is already busy no new request is sent; only the flags
      // and the spinner are set.
      if(!Audio340080_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio340080_track_types, R.array.Audio340080_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            // A restored dialog passes 0 instead of 86400000 ms as the maximum age.
            this.loadPlaylist(!this.showingTrackInfo && !restoringDialog ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio340080/playlist_817945_548182_340080";
            Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio340080_track_files, R.array.Audio340080_track_titles, R.array.Audio340080_track_descriptions, R.array.Audio340080_track_types);
            resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceExpander.shuffleMode = this.loadShuffleMode();
            resourceExpander.repeatMode = this.loadRepeatMode();
            resourceExpander.ownerClassName = this.getClass().getName();
            this.playlist = resourceExpander.build();
            this.refreshList();
         }
      } else {
         if(savedInstanceState == null) {
            // After a fresh start both flags come from the resource arrays; after recreation the
            // saved values are kept.
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio340080_track_types, R.array.Audio340080_track_files);
         }

         if(Audio340080_PlaylistManager.isExpanding(this)) {
            this.showRefreshSpinner();
         }
      }

      // The volume keys adjust playback volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // Runs last, once all control views exist, with -1 so the colours come from the theme.
      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 is the info dialog; its inflated view is kept in trackInfoView because
    * onPrepareDialog fills it on every show, and OK or cancel clear showingTrackInfo so the dialog
    * is not restored later. Dialog 3 is an indeterminate progress dialog shown while the info
    * fetch runs.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  Audio340080.this.showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio340080.this.showingTrackInfo = false;
               }
            }).create();
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling stops the fetch and removes the dialog so a later request builds a
                  // fresh one; without a running fetch the dialog only closes.
                  if(Audio340080.this.infoTask != null) {
                     Audio340080.this.infoTask.cancel(true);
                     Audio340080.this.infoTask = null;
                     Audio340080.this.pendingItem = null;
                     Audio340080.this.removeDialog(3);
                  }
               }
            });
            return progressDialog;
         default:
            return super.onCreateDialog(id);
      }
   }

   /**
    * The share item is forced into the action bar when shareActionEnabled is set and removed
    * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner parked
    * while the menu did not exist is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshSpinner();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(menuInflater, menu);
   }

   /**
    * A running info fetch is cancelled with interruption allowed, and the pending item and service
    * reference are dropped.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
   }

   /**
    * Returns true for the cases handled here; any item with handled false is offered to the
    * superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
         case R.id.goto_current_track:
            // goto_current_track always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            // Saves the scroll position first, because refreshList restores it once the expanded
            // playlist arrives.
            this.savePlaylistState();
            this.expandPlaylist();
            getEventName();
            this.getString(R.string.Audio340080_activity_title);
            handled = true;
            break;
         case R.id.repeat_mode_all:
            // Repeat choices need a loaded playlist; without one the item falls through to the
            // superclass.
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.repeat_mode_off:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.repeat_mode_single:
            if(this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.share:
            String text = "";
            // Share prefers the service's now-playing text unless it is the no_track placeholder,
            // adding the uri for remote items; without a service track it uses the local current
            // item, and with nothing it uses the app name.
            if(this.audioService != null && this.audioService.hasTrack()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  text = this.getString(R.string.listening_to, nowPlaying);
               }

               AudioItem currentItem = this.audioService.getCurrentItem();
               if(currentItem != null && currentItem.isRemote()) {
                  if(text.length() > 0) {
                     text = text + " ";
                  }

                  text = text + currentItem.uri;
               }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               text = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeIndex)) : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            // The shuffle choices are applied and then also passed to the superclass, since
            // handled stays false.
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
            }

            handled = true;
            break;
         default:
            handled = false;
            break;
      }

      if(!handled) {
         if(super.onOptionsItemSelected(item)) {
            return true;
         }

         return false;
      }

      return true;
   }

   /**
    * Each time the screen loses focus the list position, playback state and current index are
    * stored.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.nonConfigRetained = false;
   }

   /**
    * Fills dialog 2 from the stored fields, or starts the info fetch for dialog 3.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         // Each section of the info dialog, with its heading, divider and text, is shown only when
         // its field is non-empty and collapsed with GONE otherwise, so empty sections take no
         // space.
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               // An empty or null title shows the track_has_no_title text instead.
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after layout, when the restored offset can be
                  // reached; it is restored only when a description is shown.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio340080.this.trackInfoScrollY);
                        }
                     });
                  }

                  return;
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }

            return;
         }
      } else if(id == 3) {
         // Chooses the fetch by item kind: live streams query the stream server, assets are read
         // through an AssetFileDescriptor, and other items go to FileInfoTask by uri. Each fetch
         // reports to a listener created with this activity and the item.
         final AudioItem item = this.pendingItem;
         if(item != null) {
            // Live items query the stream server unless the uri matches lastFailedUrl, in which case
            // the dialog opens with no server data.
            if(item.type.isLiveStream()) {
               if(this.hasNewUrl(item.uri)) {
                  this.pendingItem = item;
                  StreamInfoTask.DownloadListener streamHandler = new Audio340080DownloadListener(this, item);
                  StreamInfoTask streamTask = new StreamInfoTask(streamHandler);
                  this.infoTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, DownloadResult.empty());
               return;
            }

            this.pendingItem = item;
            TrackInfoListener fileHandler = new Audio340080TrackInfoListener(this, item);
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(fileHandler);
               this.infoTask = assetTask;
               try {
                  String uri = item.uri;
                  String folder = this.playlist != null ? this.playlist.folder : null;
                  // An asset sits under the playlist folder when one is set: folder "audio" and
                  // uri "a.mp3" open "audio/a.mp3"; an empty or null folder opens the uri itself.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  // If the asset cannot be opened the fetch is dropped and a posted runnable
                  // created with this item takes over.
                  e.printStackTrace();
                  this.infoTask = null;
                  this.pendingItem = null;
                  if(this.handler != null) {
                     this.handler.post(new Audio340080ShowTrackInfoRunnable(this, item));
                  }

                  return;
               }
            }

            FileInfoTask fileTask = new FileInfoTask(fileHandler);
            this.infoTask = fileTask;
            fileTask.execute(new String[]{item.uri});
            return;
         }

         // Without a pending item the posted error runnable takes over instead.
         if(this.handler != null) {
            this.handler.post(new Audio340080TrackInfoErrorRunnable(this));
         }
      }
   }

   /**
    * Checks the submenu entries that match the persisted modes each time the menu opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            int checkedId = R.id.repeat_mode_off;
            switch(this.loadRepeatMode()) {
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
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the pendingType values from ensureStoragePermission and map to sound
    * types 1, 2 and 4. An empty grantResults array or a denial does nothing, and the pending
    * request is cleared in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
         case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsRingtone(this.pendingTrackIndex, 1);
            }
            break;
         case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsRingtone(this.pendingTrackIndex, 2);
            }
            break;
         case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setAsRingtone(this.pendingTrackIndex, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      this.pendingType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Only expandable playlists are refreshed on return: a status of EXPANDED expands again, and
    * SAVED reloads the file with the 86400000 ms maximum age.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.resume();
         PlaylistStatus status = Audio340080_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
         }

         if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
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

   /**
    * Marks that a configuration change is in progress; onPause clears the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.nonConfigRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves what onCreate reads back. The scroll offset is measured only while the info dialog is
    * showing; otherwise it is not written and onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastFailedUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the player with the START action and PLAYER_TYPE 0 only when it is neither bound nor
    * requested. The cache service is bound on every start, matching the unconditional unbind in
    * onStop.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceStartRequested) {
         this.serviceStartRequested = true;
         Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", (Uri)null, this, AudioService.class);
         intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

      // Each receiver is registered only when its field is null; onStop unregisters and clears all
      // three, so each start registers them once.
      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // Shows the service's track at once when a service reference is already held.
      this.updateSeekBar();
   }

   /**
    * Reverses onStart. An expandable playlist is saved unless the manager is already saving, the
    * blink stops with the label left visible, and the cached title and seek bar views are dropped
    * so the next updateSeekBar looks them up and refreshes the title.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audio340080_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      if(this.serviceBound || this.serviceStartRequested) {
         this.unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.serviceStartRequested = false;
      }
      if(this.blinkHandler != null) {
         this.blinkHandler.stop();
      }
      if(this.timeCurrentView != null) {
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }
      this.unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
      this.cacheService = null;

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshSpinner();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Applies the playlist manager's results to the screen and to the service.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean updateService = true;
         // First decides whether the service should take the new playlist: only when a service
         // exists and it holds no playlist or the same one as the old local playlist. The
         // persisted modes then override the modes stored with the loaded playlist.
         if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if(Audio340080.this.audioService == null || Audio340080.this.audioService.getPlaylist() != null && !Audio340080.this.audioService.getPlaylist().isSameAs(Audio340080.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio340080.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio340080.this.loadShuffleMode();
            Playlist loaded = Audio340080_PlaylistManager.getLoadedPlaylist();
            if(loaded != null) {
               Audio340080.this.playlist = loaded;
               Audio340080.this.playlist.repeatMode = repeatMode;
               Audio340080.this.playlist.shuffleMode = shuffleMode;
               Audio340080.this.syncServicePlaylist(Audio340080.this.playlist);
               Audio340080.this.refreshList();
               // The list can arrive after the cache connection, so it is synced again here.
               if(Audio340080.this.cacheService != null) {
                  if(Audio340080.this.cacheSyncTask != null) {
                     Audio340080.this.cacheSyncTask.cancel(true);
                  }
                  Audio340080.this.cacheSyncTask = new CacheSyncTask();
                  Audio340080.this.cacheSyncTask.activity = Audio340080.this;
                  Audio340080.this.cacheSyncTask.execute();
               }
               Audio340080.this.updateModeIcons();
               // The loaded playlist is saved back through the manager at once.
               Audio340080.this.savePlaylist();
               if(updateService) {
                  Audio340080.this.audioService.setPlaylist(Audio340080.this.playlist);
                  Audio340080.this.audioService.trackIndex = 0;
               }

               // The seek bar and blink are refreshed, since the local playlist may now match the
               // service's.
               Audio340080.this.updateSeekBar();
               if(Audio340080.this.audioService != null && Audio340080.this.isPlayingCurrentPlaylist() && Audio340080.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Audio340080.this.startBlinking();
               }
            }

            return;
         }

         // When loading does not succeed, the playlist is expanded from the resource arrays
         // instead.
         if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio340080.this.expandPlaylist();
            return;
         }

         // Same steps as for a loaded playlist, without the extra save because the manager saves
         // after expanding, and the refresh spinner ends here.
         if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Audio340080.this.audioService == null || Audio340080.this.audioService.getPlaylist() != null && !Audio340080.this.audioService.getPlaylist().isSameAs(Audio340080.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio340080.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio340080.this.loadShuffleMode();
            Playlist loaded = Audio340080_PlaylistManager.getLoadedPlaylist();
            if(loaded != null) {
               Audio340080.this.playlist = loaded;
               Audio340080.this.playlist.repeatMode = repeatMode;
               Audio340080.this.playlist.shuffleMode = shuffleMode;
               Audio340080.this.syncServicePlaylist(Audio340080.this.playlist);
               Audio340080.this.refreshList();
               if(Audio340080.this.cacheService != null) {
                  if(Audio340080.this.cacheSyncTask != null) {
                     Audio340080.this.cacheSyncTask.cancel(true);
                  }
                  Audio340080.this.cacheSyncTask = new CacheSyncTask();
                  Audio340080.this.cacheSyncTask.activity = Audio340080.this;
                  Audio340080.this.cacheSyncTask.execute();
               }
               Audio340080.this.updateModeIcons();
               if(updateService) {
                  Audio340080.this.audioService.setPlaylist(Audio340080.this.playlist);
                  Audio340080.this.audioService.trackIndex = 0;
               }
            }

            Audio340080.this.hideRefreshSpinner();
            return;
         }

         // Only ERROR reaches the body; its STATUS extra names a PlaylistStatus, valueOf throws
         // for a name that matches no constant, and only ERROR_EXPANDING ends the spinner.
         if(!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340080.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
            if(status != null) {
               switch(PlaylistStatus.valueOf(status)) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     Audio340080.this.hideRefreshSpinner();
                     return;
                  default:
                     return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Applies player broadcasts only while this playlist is the service's, so broadcasts about
    * another playlist leave these controls alone.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!Audio340080.this.isPlayingCurrentPlaylist()) {
            return;
         }

         if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
            intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            // Preparing shows pause and resets the time; Stopped resets the bar, shows play and
            // blanks the title unless it holds the no_track text; Playing refreshes everything and
            // restarts the progress loop through updateSeekBar; Paused shows play and blinks the
            // time.
            switch(AudioService.PlaybackState.valueOf(state)) {
               case Preparing:
                  if(Audio340080.this.audioService != null) {
                     Audio340080.this.setTrackTitle(Audio340080.this.audioService.getNowPlayingText());
                  }

                  Audio340080.this.updatePlayPauseButtons(true);
                  Audio340080.this.stopBlinking();
                  if(Audio340080.this.seekBar != null) {
                     Audio340080.this.seekBar.setProgress(0);
                  }

                  Audio340080.this.setTimeCurrent("0:00");
                  break;
               case Stopped:
                  Audio340080.this.resetSeekBar();
                  Audio340080.this.updatePlayPauseButtons(false);
                  Audio340080.this.stopBlinking();
                  if(Audio340080.this.statusText != null && !Audio340080.this.statusText.equals(Audio340080.this.getString(R.string.no_track))) {
                     Audio340080.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio340080.this.updateSeekBar();
                  Audio340080.this.updatePlayPauseButtons(true);
                  Audio340080.this.stopBlinking();
                  break;
               case Paused:
                  Audio340080.this.updatePlayPauseButtons(false);
                  Audio340080.this.startBlinking();
                  break;
               default:
                  break;
            }

            // Rows are redrawn after every state change so the adapter can show the new state.
            RecyclerView.Adapter adapter = Audio340080.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
            if(Audio340080.this.seekBar != null) {
               // A missing SEEK_POSITION extra counts as 0.
               int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
               Audio340080.this.seekBar.setProgress(position);
               Audio340080.this.setTimeCurrent(TimeFormatter.format(position));
            }

            return;
         }

         if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
            // An empty or missing text becomes no_track; a non-empty one is blanked while the
            // service is stopped and the title is not already the no_track text.
            if(text != null && text.length() != 0) {
               if(Audio340080.this.audioService != null && Audio340080.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio340080.this.statusText != null && !Audio340080.this.statusText.equals(Audio340080.this.getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = Audio340080.this.getString(R.string.no_track);
            }

            Audio340080.this.setTrackTitle(text);
            return;
         }

         // TRACK_CHANGED takes no action here; for ERROR a non-null message replaces the title.
         if(!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action) && "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio340080.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   // Brings the cache states of the playlist items in line with the player and the files on disk
   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute, since doInBackground reads the playlist and both services
       * through it.
       */
      Audio340080 activity;

      /**
       * Same test as isCachedFileAvailable, but with the service passed in as read once at the
       * start of the run.
       */
      private boolean fileExists(AudioCacheService cacheService, String uri) {
         return uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
      }

      /**
       * Runs off the UI thread on the playlist and services as read at its start. With the player
       * available, for each item a saved flag is cleared when caching is off or the file is
       * missing, queued items are downloaded when auto-download is on, PLAYING or STREAMING
       * entries that are not the service's current item become STOPPED, and the current item takes
       * STREAMING, PLAYING or PAUSED from the player. Without the player only the saved flags are
       * checked, and the Boolean result tells onPostExecute whether to redraw.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = this.activity.playlist;
         AudioCacheService cacheService = this.activity.cacheService;
         AudioService audioService = this.activity.audioService;
         boolean changed = false;
         if(currentPlaylist != null && cacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if(audioService != null) {
               boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
               // For another playlist the current item is AudioItem.empty(), compared with each
               // row; isCurrentItem is only acted on together with isCurrentPlaylist.
               AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
               int count = currentPlaylist.size();
               changed = false;
               // isCancelled is checked before each item, so a cancel stops the loop between
               // items.
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = currentPlaylist.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if(cacheService.hasItem(uri)) {
                        CacheItem cacheItem = cacheService.getItem(uri);
                        // Example: a saved entry whose file was deleted, or any saved entry while
                        // caching is off, loses its saved flag.
                        if(cacheItem.saved && !(cacheEnabled && this.fileExists(cacheService, uri))) {
                           cacheService.setItemSaved(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              cacheService.downloadFile(item.uri, false, false);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                           cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     if(isCurrentPlaylist && isCurrentItem) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        if(audioService.isPlaying()) {
                           if(audioService.isStreaming()) {
                              service = cacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = cacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           // A current item that is neither playing nor paused keeps its cache
                           // state.
                           if(!audioService.isPaused()) {
                              continue;
                           }

                           service = cacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        // The current item's state is written and counted as a change on every
                        // run, even when it was already that state.
                        service.setItemState(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               int count = currentPlaylist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); index++) {
                  AudioItem item = currentPlaylist.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     if(cacheService.hasItem(uri) && cacheService.getItem(uri).saved && !(cacheEnabled && this.fileExists(cacheService, uri))) {
                        cacheService.setItemSaved(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else if(currentPlaylist != null) {
            AudioCacheService service = cacheService;
         }

         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws only when the run changed something and was not cancelled, and only while the list
       * exists.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
