/*
 * Shows a list of audio tracks, drives a bound playback service from on-screen controls and list
 * actions, and keeps a bound cache service in step with that list. The playlist is either built
 * straight from four resource arrays or loaded and expanded by a separate playlist manager
 * service, which reports back through broadcasts handled by PlaylistManagerReceiver. The playlist,
 * audioService and cacheService fields are shared by the service connections, the receivers, the
 * click handlers and the background cache task. Binding and receiver registration happen in
 * onStart and are undone in onStop. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the local and the service playlist. Row actions such as setting a ringtone pass
 * through a write-settings check and then a storage-permission check before the work is handed to
 * another service.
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
 * Handles the control buttons through onClick, and the adapter's item clicks and context menus
 * through the two PlaylistAdapter listener interfaces. refreshPlaylistView passes this activity to
 * the adapter as the context and as both listeners.
 */
@SuppressWarnings("deprecation")
public class Audio339989 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener  {
   /**
    * -1 means the theme has not been resolved yet. onCreate fills it from ThemeColors only in that
    * case, and the share fallback text uses it to look up the app name.
    */
   int themeId = -1;
   /**
    * Only written by applyColors when it receives a toolbar color other than -1. It then becomes
    * the background of the music_controls layout.
    */
   private int toolbarColor;
   private static boolean initialized = true;
   /**
    * Starting value only. applyThemeColors replaces it with the toolbar theme's text color or a
    * passed-in content color, and uses it to tint the play, pause, prev and next buttons, the
    * title and both time labels, and the "on" state of the shuffle and repeat indicators.
    */
   private int accentColor = 0xDFFFFFFF;
   /**
    * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors first
    * copies accentColor into it and then overwrites it with the toolbar theme's secondary text
    * color when that theme resolves.
    */
   private int secondaryColor = 0xDFFFFFFF;
   /**
    * Static, so every instance of this activity shares it. shouldShowAds asks it whether ads are
    * allowed.
    */
   private static AndromoActivity.AdPolicy sSupportHelper = new AndromoActivity.AdPolicy();
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * serviceConnected is set by onServiceConnected. serviceBinding is set before each bindService
    * call. onStart binds only while both are false, and onStop unbinds when either is true and
    * then clears both, so a bind started by playTrack is also undone.
    */
   private boolean serviceConnected = false;
   private boolean serviceBinding = false;
   /**
    * Taken from the binder in onServiceConnected and cleared in onDestroy. Most callers null-check
    * it, because clicks and broadcasts can arrive before the connection exists.
    */
   private AudioService audioService;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;
   /**
    * Replaced from several places: built from resources in onCreate, swapped for the service's own
    * instance when the two are equivalent on connect, and replaced by the manager's list when
    * PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. Code that keeps a reference, such as the
    * adapter, must be updated whenever it changes.
    */
   private Playlist playlist;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * These two fields carry the sound type (1 ringtone, 2 notification, 3 alarm) and the track
    * index across the permission dialogs and the system settings screen. Every path that ends the
    * flow resets both to -1, and onActivityResult continues the flow only when neither is -1.
    */
   private int permissionRequestCode = -1;
   private int pendingTrackIndex = -1;
   /**
    * Each of these four flags gates both the context menu entry it controls and that entry's
    * handler in onContextItemSelected.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean showShareAction = true;
   /**
    * Set in onCreate from the default display when the window manager returns one. Otherwise it
    * stays -1.
    */
   private int rotation = -1;
   private View trackInfoView;

   // Cache service
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;
   private PlaylistLoader pendingLoader;
   /**
    * Reconciles the cache with the playlist. It is started on cache connect only when none exists,
    * cancelled and replaced whenever a new playlist arrives with the cache bound, and cancelled in
    * onStop.
    */
   private CacheCleanupTask cacheTask;
   /**
    * Captured in onCreateOptionsMenu only when the refresh action is kept. It stays null
    * otherwise, so the spinner methods must null-check it.
    */
   private MenuItem refreshMenuItem;
   /**
    * True while a spinner has been requested but there was no menu item to show it on.
    * onCreateOptionsMenu shows the spinner once the item exists, and the value is saved in the
    * bundle.
    */
   private boolean refreshAnimating;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
    * playlists and is carried across recreation in the bundle.
    */
   private boolean needRefreshAction;
   private boolean playlistExpandable;
   /**
    * When true, the first track is played as soon as both the playlist and the service are
    * available. onCreate clears it, and the connection callback and refreshPlaylistView clear it
    * once they act on it.
    */
   private boolean expandPending;

   // things to save with the bundle
   private boolean retainingConfig;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * A single Toast is reused, so a new message replaces the one on screen instead of queueing
    * behind it.
    */
   private Toast toast = null;
   /**
    * These fields hold the content of the track-info sheet (dialog 2). onPrepareDialog reads them,
    * showTrackInfo writes them, and they are saved to and restored from the instance bundle so the
    * sheet survives rotation.
    */
   int trackInfoScrollY;
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose information is being read while the progress dialog (id 3) is up. It is saved
    * as a parcelable. When it is restored as non-null, onCreate treats the sheet as showing and
    * reloads the playlist with no age limit.
    */
   AudioItem pendingItem;
   /**
    * The running info task, kept so the progress dialog's cancel and onDestroy can call
    * cancel(true) on it. It is cleared in showTrackInfo when results arrive.
    */
   TrackInfoTask infoTask;
   /**
    * Volatile because info tasks may touch it off the main thread. It is compared by isHtmlChanged
    * and saved and restored under the bundle key used in onSaveInstanceState.
    */
   volatile String lastFailedUrl;
   /**
    * Mirrors the last text passed to setTrackTitle, even when the title view was missing. It is
    * restored in onCreate, and the Stopped and now-playing handlers compare it against the
    * no_track string.
    */
   private String statusText;

   /**
    * Binds the playback service and reconciles the service's playlist with this screen's playlist
    * as soon as the connection is made.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // The binder is cast to ServiceBinder and the service is read from the reference it
         // holds. This relies on AudioService returning that binder type.
         audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
         serviceConnected = true;

         // The connection can arrive after onStart's own updateSeekBar call, so the seek bar,
         // times and buttons are brought up to date again here.
         updateSeekBar();

         // if playback of this playlist is paused when the service connects then blink the
         // current time
         if (isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused) {
            // Blinking the current time shows that playback of this list is paused. It is stopped
            // again when the Playing, Stopped or Preparing state arrives, and in onStop.
            if (blinker != null)
               blinker.start();
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // An empty service adopts this list, with track index 0 and auto-play off, so
            // connecting never starts playback on its own.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               // if the service has no playlist then give the service the current playlist
               audioService.setPlaylist(playlist);
               audioService.trackIndex = 0;
               audioService.setAutoPlay(false);
            } else {
               // if the current and service playlists are equivalent, use the service playlist
               if (playlist.isSameAs(servicePlaylist)) {
                  // The equivalent service instance is adopted so that index and state changes
                  // made by either side are seen by both. The adapter must be pointed at the new
                  // object, or it keeps drawing the old one.
                  playlist = servicePlaylist;
                  audioService.trackIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     // we passed in a new playlist so we have to update the adapter
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }

            // An expansion requested before the service was ready is completed here by playing the
            // first track.
            if (expandPending) {
               playTrack(0);
               expandPending = false;
            }
         }

         // The indicators take their modes from shared preferences (see getShuffleMode and
         // getRepeatMode), so they match what was last chosen even if the service playlist
         // differs.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         serviceConnected = false;
      }
   };
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // The cache index file is queued for loading first, so that the cleanup task started next
         // can query item states.
         cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
         cacheServiceBound = true;

         // load the cache info
         cacheService.queueLoad("Audio339989_cache.dat");
         // Only the first connection starts a task. Later list changes restart it from
         // PlaylistManagerReceiver.
         if (cacheTask == null) {
            cacheTask = new CacheCleanupTask();
            cacheTask.activity = Audio339989.this;
            cacheTask.execute();
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         cacheServiceBound = false;
         // Clears the loader reference together with the binding flag so nothing still points at
         // the disconnected service.
         pendingLoader = null;
      }
   };
   /**
    * Created with the activity, on the main thread, so that runnables posted from task callbacks
    * run where dialogs and views may be touched.
    */
   private final Handler handler = new Handler();

   /**
    * Background pass over the current playlist that brings cache flags and states in line with the
    * settings and with what the player is doing. doInBackground returns whether anything changed,
    * and onPostExecute then redraws the list. The activity field must be set before execute, and
    * the task reads the activity's fields from its worker thread.
    */
   final class CacheCleanupTask extends AsyncTask {
      Audio339989 activity;
      @Override
      protected final void onCancelled() {
      }
      @Override
      protected final Object doInBackground(Object[] params) {
         // Despite its name, this becomes true whenever any cache flag or state was changed, which
         // is what triggers the list redraw.
         boolean downloaded = false;
         final Playlist thePlaylist = activity.playlist;
         final AudioCacheService theCache = activity.cacheService;
         final AudioService theService = activity.audioService;

         // With no playlist or no bound cache there is nothing to reconcile, and the task reports
         // no change.
         if (thePlaylist != null && theCache != null) {
            // check all the tracks in the playlist
            boolean playlistIsCurrent = false;
            // get the setting for keeping saved tracks in the cache and autodownloading tracks to the cache
            boolean keepSaved = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            // With the service bound, playing state is reconciled as well. Without it, only the
            // saved flags are checked (see the else branch).
            if (theService != null) {
               // if the service's playlist is the same as our playlist we need to deal with the current track
               playlistIsCurrent = thePlaylist.isSameAs(theService.getPlaylist());

               // When the service is playing another list, no item here can be the current one, so
               // every row is compared against AudioItem.empty().
               AudioItem currItem = playlistIsCurrent ? theService.getCurrentItem() : AudioItem.empty();

               // check all tracks in the playlist
               int trackCount = thePlaylist.size();
               // Cancellation is checked on every pass, so onStop or a new playlist can end the
               // loop between tracks.
               for (int i = 0; i < trackCount && !isCancelled(); i++) {
                  final AudioItem theItem = thePlaylist.getItem(i);
                  if (theItem != null) {
                     final String uri = theItem.uri;
                     boolean isCurrItem = false;
                     if (theItem.isSameAs(currItem)) {
                        isCurrItem = true;
                     }
                     if (theCache.hasItem(uri)) {
                        final CacheItem cacheItem = theCache.getItem(uri);
                        // A saved flag is dropped when keeping saved tracks is disabled, or when
                        // the file it points to no longer exists on disk.
                        if (cacheItem.saved) {
                           // this item is in the cache
                           if (!keepSaved || (theCache == null || uri == null || uri.length() <= 0 || !new File(theCache.getItemPath(uri)).exists())) {
                              // we are not keeping tracks that have been saved or the track was not saved, remove it from the cache
                              theCache.setItemSaved(uri, false);
                              downloaded = true;
                           }
                        }
                        // if we are autodownloading items then this one might be waiting, or if it is playing or
                        // downloading but it's not for the one the service is playing, then stop downloading it
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, a QUEUED entry is handed to downloadFile as a
                        // normal download. Live streams and non-downloadable items stay queued.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (theItem.isDownloadable()) {
                              if (!theItem.type.isLiveStream()) {
                                 // remote track, add it to the cache queue
                                 (theCache).downloadFile(theItem.uri, false, false);
                              }
                           }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                           // A PLAYING or STREAMING mark on any row other than the service's
                           // current item is stale, so it is reset to STOPPED.
                           if (!playlistIsCurrent || !isCurrItem) {
                              // it's not the same playlist or not the one playing so stop it
                              theCache.setItemState(uri, CacheItem.CacheState.STOPPED);
                              downloaded = true;
                           }
                        }
                     }
                     // The current item's state is copied from the service: STREAMING or PLAYING
                     // while it plays, and PAUSED while it is paused. A stopped service leaves the
                     // state unchanged.
                     if (playlistIsCurrent && isCurrItem) {
                        // this is the one playing, update its state if playing or paused
                        if (theService.isPlaying()) {
                           if (theService.isStreaming()) {
                              theCache.setItemState(uri, CacheItem.CacheState.STREAMING);
                           } else {
                              theCache.setItemState(uri, CacheItem.CacheState.PLAYING);
                           }
                           downloaded = true;
                        } else if (theService.isPaused()) {
                           theCache.setItemState(uri, CacheItem.CacheState.PAUSED);
                           downloaded = true;
                        }
                     }
                  }
               }
            } else {
               // no player service, check all tracks in the playlist for the cache
               int trackCount = thePlaylist.size();
               // Without a player only the saved flags can be checked. Playing states are left
               // alone because there is nothing to compare them with.
               for (int i = 0; i < trackCount && !isCancelled(); i++) {
                  final AudioItem theItem = thePlaylist.getItem(i);
                  if (theItem != null) {
                     final String uri = theItem.uri;
                     if (theCache.hasItem(uri)) {
                        final CacheItem cacheItem = theCache.getItem(uri);
                        if (cacheItem.saved) {
                           // this item is in the cache
                           if (!keepSaved || (theCache == null || uri == null || uri.length() <= 0 || !new File(theCache.getItemPath(uri)).exists())) {
                              // we are not keeping tracks that have been saved or the track was not saved, remove it from the cache
                              theCache.setItemSaved(uri, false);
                              downloaded = true;
                           }
                        }
                     }
                  }
               }
            }
         }

         return new Boolean(downloaded);
      }
      @Override
      protected final void onPostExecute(Object result) {
         // A cancelled task never touches the views, even when it finished its pass before the
         // cancel.
         final Boolean downloaded = (Boolean)result;
         if (!isCancelled() && downloaded) {
            // something changed in the cache, update the list
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored. Any other index starts
    * that track through playTrack.
    */
   @Override
   public final void onItemClick(int folderIndex) {
      if (folderIndex < 0) {
         return;
      }
      playTrack(folderIndex);
      getEventKey();
      getString(R.string.Audio339989_activity_title);
   }

   /**
    * Always returns "audio_event". The callers in this class discard the value.
    */
   private static String getEventKey() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Starts the track at trackIndex. The local playlist's current index is moved first, the item
    * is fetched through the adapter, and then the service gets this playlist and a play intent
    * that carries the index. Nothing is sent when the adapter has no item there or the service is
    * not bound, although the local index still moves.
    */
   private void playTrack(int trackIndex) {
      // set the playlist to start from the folder number
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      // get the selected audio item
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(trackIndex);
      }
      if ((item != null) && audioService != null) {
         //Play the audio file.
         audioService.setPlaylist(playlist);
         audioService.trackIndex = 0;
         audioService.setAutoPlay(false);
         // The action and the component both come from the service object, so the intent reaches
         // the same service class that is bound.
         Intent intent = new Intent(audioService.getPlayAction(), null, Audio339989.this, audioService.getClass());
         intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // make sure we set the title the next time we bind
         trackTitleView = null;
         // When not yet bound, the play intent also serves as the bind intent. serviceBinding is
         // set first so that onStart and onStop see a bind in progress.
         if (!serviceConnected) {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         } else {
            updateSeekBar();
         }
      }
   }

   /**
    * Builds the long-press menu for one row. Each entry's group id encodes the action (6 info, 1
    * ringtone, 2 notification, 3 alarm, 4 share), and its item id is the row index, which
    * onContextItemSelected decodes. Invalid indices produce no entries.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu contextMenu, int selectedIndex) {
      if (playlist != null && playlist.isValidIndex(selectedIndex)) {
         // this is a real selected item

         // create the context menu
         final AudioItem item = playlist.getItem(selectedIndex);
         if (item != null) {
            contextMenu.setHeaderTitle(item.title);

            // info item
            contextMenu.add(6, selectedIndex, Menu.NONE, R.string.audio_context_menu_track_info);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry appears only on devices with a phone radio, because a ringtone is
         // not useful without one.
         if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            contextMenu.add(1, selectedIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationMenuEnabled) {
            contextMenu.add(2, selectedIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmMenuEnabled) {
            contextMenu.add(3, selectedIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            contextMenu.add(4, selectedIndex, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public final String[] getActivityClasses() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * True only for a non-null url that differs from lastFailedUrl. A null url is never treated as
    * changed.
    */
   private boolean isHtmlChanged(final String url) {
      return (url != null && !url.equals(lastFailedUrl));
   }

   /**
    * Creates the two managed dialogs used by this screen: id 2 is the track-info sheet and id 3 is
    * the indeterminate progress shown while the info is read. onPrepareDialog fills and starts
    * them on each showDialog call.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case 2: {
            // create and return the alert
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Closing the sheet by OK or by cancel clears showingTrackInfo, so it is not saved as
            // open and does not reappear after rotation.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         }
         case 3: {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress stops the task and forgets the pending item. removeDialog(3)
            // discards the dialog so the next request builds a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // stop the task
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            dialog = progress;
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
         }
      }

      return dialog;
   }

   /**
    * Runs before each managed dialog is shown. For id 2 it copies the stored track-info strings
    * into the sheet; for id 3 it starts the background read for pendingItem.
    */
   @Override
   protected void onPrepareDialog(int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case 2: {
            // show info about the track
            if (showingTrackInfo && trackInfoView != null) {
               TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  // A missing or empty title shows the track_has_no_title string instead of a
                  // blank line.
                  String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                  textView.setText(title);
               }
               // artist
               final View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
               final View head_line = trackInfoView.findViewById(R.id.artist_line);
               final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
               // Each section (artist, album, year, stream stats, description) shows or hides its
               // heading, divider and text together. An empty string hides all three with GONE, so
               // no empty section takes up space.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artist_heading != null) {
                     artist_heading.setVisibility(View.VISIBLE);
                  }
                  if (head_line != null) {
                     head_line.setVisibility(View.VISIBLE);
                  }
                  if (artistText != null) {
                     artistText.setText(trackInfoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (artist_heading != null) {
                     artist_heading.setVisibility(View.GONE);
                  }
                  if (head_line != null) {
                     head_line.setVisibility(View.GONE);
                  }
                  if (artistText != null) {
                     artistText.setVisibility(View.GONE);
                  }
               }
               // album
               final View album_header = trackInfoView.findViewById(R.id.album_heading);
               final View header_line = trackInfoView.findViewById(R.id.album_line);
               final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (album_header != null) {
                     album_header.setVisibility(View.VISIBLE);
                  }
                  if (header_line != null) {
                     header_line.setVisibility(View.VISIBLE);
                  }
                  if (albumText != null) {
                     albumText.setText(trackInfoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (album_header != null) {
                     album_header.setVisibility(View.GONE);
                  }
                  if (header_line != null) {
                     header_line.setVisibility(View.GONE);
                  }
                  if (albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }
               // year
               final View yeared = trackInfoView.findViewById(R.id.year_heading);
               final View line = trackInfoView.findViewById(R.id.year_line);
               final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (yeared != null) {
                     yeared.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (yearText != null) {
                     yearText.setText(trackInfoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (yeared != null) {
                     yeared.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }
               // Shoutcast info
               final View shoutCast = trackInfoView.findViewById(R.id.shoutcast_heading);
               final View shoutline = trackInfoView.findViewById(R.id.shoutcast_line);
               final TextView shoutText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutCast != null) {
                     shoutCast.setVisibility(View.VISIBLE);
                  }
                  if (shoutline != null) {
                     shoutline.setVisibility(View.VISIBLE);
                  }
                  if (shoutText != null) {
                     shoutText.setText(trackInfoShoutcast);
                     shoutText.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (shoutCast != null) {
                     shoutCast.setVisibility(View.GONE);
                  }
                  if (shoutline != null) {
                     shoutline.setVisibility(View.GONE);
                  }
                  if (shoutText != null) {
                     shoutText.setVisibility(View.GONE);
                  }
               }
               // description
               final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (descriptionText != null) {
                     descriptionText.setText(trackInfoDescription);
                     descriptionText.setVisibility(View.VISIBLE);
                     // scroll the scrollview to the last position, scrollview does not handle this itself
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // The scroll is posted because a ScrollView cannot scroll to an offset
                        // before the new text has been laid out. trackInfoScrollY comes from the
                        // saved instance state, or is 0 after a fresh read.
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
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
            break;
         }
         // Id 3 starts the task that reads info for pendingItem. Live streams use StreamInfoTask,
         // assets use AssetInfoTask with an opened descriptor, and other items use FileInfoTask
         // with the uri. Every path ends in dialog 2, or in a toast when nothing is pending.
         case 3: {
            // start the background task
            final AudioItem theItem = pendingItem;
            // With nothing pending, the error runnable is posted instead of leaving the progress
            // dialog up.
            if (theItem != null) {
               if (theItem.type.isLiveStream()) {
                  // remote stream
                  if (isHtmlChanged(theItem.uri)) {
                     // A live stream is queried only when its uri differs from lastFailedUrl; otherwise
                     // the sheet opens without stream metadata.
                     pendingItem = theItem;
                     // The listener receives both the activity and the item, so the stream result
                     // can be shown for that item even if pendingItem has changed in the meantime.
                     StreamInfoTask.DownloadListener listener = new Audio339989DownloadListener(this, theItem);
                     final StreamInfoTask streamTask = new StreamInfoTask(listener);
                     // Stored before execute so that cancelling the progress dialog or onDestroy
                     // can stop the read.
                     infoTask = streamTask;
                     //noinspection unchecked
                     streamTask.execute(theItem.uri);
                  } else {
                     // show the track info without stream metadata
                     showTrackInfo(theItem, DownloadResult.empty());
                  }
               } else {
                  // local resource
                  pendingItem = theItem;
                  TrackInfoListener listener = new Audio339989TrackInfoListener(this, theItem);
                  if (theItem.isAsset()) {
                     final AssetInfoTask fileTask = new AssetInfoTask(listener);
                     infoTask = fileTask;
                     try {
                        String theFilename = theItem.uri;
                        // Asset uris are relative to the playlist folder. For example, folder
                        // "audio" and uri "t1.mp3" open "audio/t1.mp3". A null or empty folder
                        // leaves the uri unchanged.
                        final String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                           theFilename = folder + "/" + theFilename;
                        }
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor, which leads to the fallback below.
                        final AssetFileDescriptor afd = getAssets().openFd(theFilename);
                        fileTask.execute(afd);
                     } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        // Posted, so the fallback runs after this prepare call has returned.
                        if (handler != null) {
                           handler.post(new Audio339989ShowTrackInfoRunnable(this, theItem));
                        }
                     }
                  } else {
                     // Items that are neither live streams nor assets are read by FileInfoTask
                     // directly from their uri.
                     final FileInfoTask fileTask = new FileInfoTask(listener);
                     infoTask = fileTask;
                     fileTask.execute(theItem.uri);
                  }
               }
            } else {
               if (handler != null) {
                  handler.post(new Audio339989TrackInfoErrorRunnable(this));
               }
            }
            break;
         }
      }
   }

   /**
    * A toolbar color of -1 means "unchanged", and the controls keep their background. The content
    * color is always forwarded to applyThemeColors, where -1 makes it use the toolbar theme's text
    * color.
    */
   @Override
   protected final void applyColors(final int toolbarColor, final int contentColor) {
      if (toolbarColor != -1) {
         // store the new toolbar color
         this.toolbarColor = toolbarColor;

         // change the player controls to have a background color of the toolbar color
         final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (linearLayout != null) {
            linearLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      // apply the content color to the player controls
      this.applyThemeColors(contentColor);
   }

   /**
    * Handles the row menu. The group id selects the action, and the item id is the row index that
    * onCreateItemContextMenu stored. Item id -1 and unknown groups are passed to the base class.
    * Every known group returns true, even when its feature flag turned the action off.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      final int id = menuItem.getItemId();
      int menuId = menuItem.getGroupId();
      switch (id) {
         case -1: {
            // not a context menu
            return super.onContextItemSelected(menuItem);
         }
         default: {
            // context menu item
            switch (menuId) {
               case 1: {
                  // Setting a system sound is a chain. Without write-settings permission the user
                  // is first sent to the settings screen (checkWriteSettingsPermission); after
                  // that, checkStoragePermission asks for storage access and finally calls
                  // setAsSound. The group number doubles as the sound type code.
                  if (this.ringtoneMenuEnabled) {
                     if (canWriteSettings()) {
                        checkStoragePermission(1, id);
                     } else {
                        checkWriteSettingsPermission(1, id);
                     }
                  }
                  break;
               }
               case 2: {
                  if (this.notificationMenuEnabled) {
                     if (canWriteSettings()) {
                        checkStoragePermission(2, id);
                     } else {
                        checkWriteSettingsPermission(2, id);
                     }
                  }
                  break;
               }
               case 3: {
                  if (this.alarmMenuEnabled) {
                     if (canWriteSettings()) {
                        checkStoragePermission(3, id);
                     } else {
                        checkWriteSettingsPermission(3, id);
                     }
                  }
                  break;
               }
               case 4: {
                  if (this.shareMenuEnabled) {
                     AudioItem theItem = null;
                     int errorText;
                     // errorText stays -1 when the item was found. Otherwise it holds the string
                     // id shown in a toast.
                     if (playlist != null) {
                        // we have a playlist so we can get the selected track
                        theItem = playlist.getItem(id);
                        // is the selected item loaded?
                        errorText = (theItem != null) ? -1 : R.string.error_could_not_get_selected_item;
                     } else {
                        // no playlist, can't get the selected item
                        errorText = R.string.error_no_playlist;
                     }
                     Intent intent = null;
                     if (errorText == -1) {
                        // no error so continue
                        String shareText = buildTrackText(theItem);
                        // buildTrackText returns "" when the item has neither a title nor a uri,
                        // so the app name is shared instead.
                        if (shareText.length() == 0) {
                           // if we don't have a name for the track output the default string
                           shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeId));
                        }

                        // share action
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                     }

                     if (intent != null) {
                        this.startActivity(intent);
                     }
                  }
                  break;
               }
               case 6: {
                  // track info
                  if (playlist != null) {
                     // we have a playlist so we can get the selected track
                     final AudioItem theItem = playlist.getItem(id);
                     if (theItem != null) {
                        theItem.type.isLiveStream();
                        // show a progress dialog while the info is read in the background
                        pendingItem = theItem;
                        showDialog(3);
                     }
                  }
                  break;
               }
               case 11: {
                  // download to cache item, download item and autoplay
                  if (playlist != null) {
                     // we have a playlist so we can get the selected track
                     AudioItem theItem = null;
                     theItem = playlist.getItem(id);
                     // Only downloadable items that are not live streams can be cached. Other rows
                     // ignore the action silently.
                     if (theItem != null && theItem.isDownloadable()) {
                        if (!theItem.type.isLiveStream()) {
                           // remote track, add the track to the cache play queue
                           if (cacheService != null) {
                              // service is already bound, start downloading
                              cacheService.downloadFile(theItem.uri, false, true);
                           } else {
                              // service is not already bound, start it
                              Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, Audio339989.this.getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", theItem.uri);
                              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                              startService(intent);
                           }
                           getEventKey();
                           getString(R.string.Audio339989_activity_title);
                        }
                     }
                  }
                  break;
               }
               case 12: {
                  // download to cache item
                  if (playlist != null) {
                     // we have a playlist so we can get the selected track
                     AudioItem theItem = null;
                     theItem = playlist.getItem(id);
                     if (theItem != null && theItem.isDownloadable()) {
                        if (!theItem.type.isLiveStream()) {
                           // remote track, add the track to the cache queue
                           if (cacheService != null) {
                              // service is already bound, start downloading
                              cacheService.downloadFile(theItem.uri, false, false);
                           } else {
                              // service is not already bound, start it
                              Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, Audio339989.this.getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", theItem.uri);
                              intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                              startService(intent);
                           }
                        }
                     }
                  }
                  break;
               }
               case 13: {
                  // cancel the cache download of the item
                  if (playlist != null && cacheService != null) {
                     AudioItem theItem = playlist.getItem(id);
                     if (theItem != null) {
                        // Cancelling needs the bound cache service. Without it the action does
                        // nothing.
                        cacheService.cancelDownload(theItem.uri);
                     }
                  }
                  break;
               }
               case 14:
               case 15: {
                  // play item
                  playTrack(id);
                  getEventKey();
                  getString(R.string.Audio339989_activity_title);
                  break;
               }
               case 16: {
                  // pause item
                  if (audioService != null) {
                     if (playlist != null) {
                        // Pause and stop are sent only when the row is the current track of the
                        // list the service is playing. On any other row they do nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                           // the selected item is the one the service is playing, send the pause action
                           audioService.trackIndex = 0;
                           audioService.setAutoPlay(false);
                           Intent intent = new Intent(audioService.getPauseAction(), null, Audio339989.this, audioService.getClass());
                           startService(intent);
                        }
                     }
                  }
                  break;
               }
               case 17: {
                  // stop item
                  if (audioService != null) {
                     if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                           // the selected item is the one the service is playing, send the stop action
                           audioService.trackIndex = 0;
                           audioService.setAutoPlay(false);
                           Intent intent = new Intent(audioService.getStopAction(), null, Audio339989.this, audioService.getClass());
                           startService(intent);
                        }
                     }
                  }
                  break;
               }
               case 18: {
                  // reset item
                  if (audioService != null) {
                     if (playlist != null) {
                        boolean updateList = false;
                        // If the row is the current track, the service is rewound to 0 and the
                        // cache progress is reset. On any other row only the cache progress is
                        // reset, which needs the cache to be bound. The list is redrawn in both
                        // cases so the progress display updates.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                           // the selected item is the one the service is playing, rewind it
                           audioService.trackIndex = 0;
                           audioService.setAutoPlay(false);
                           audioService.seekTo(0);
                           // notify the cache
                           if (cacheService != null) {
                              cacheService.setItemProgress(playlist.getUri(id), 0);
                           }
                           updateList = true;
                        } else if (cacheService != null) {
                           // tell the cache service
                           cacheService.setItemProgress(playlist.getUri(id), 0);
                           updateList = true;
                        }

                        if (updateList) {
                           // update the list
                           RecyclerView.Adapter adapter = recyclerView.getAdapter();
                           if (adapter != null) {
                              adapter.notifyDataSetChanged();
                           }
                        }
                     }
                  }
                  break;
               }
               case 19: {
                  // delete from cache item
                  if (playlist != null) {
                     AudioItem theItem = playlist.getItem(id);
                     if (theItem != null) {
                        // Deleting works bound or unbound. The unbound path starts the cache
                        // service with the DELETE action and the uri.
                        if (cacheService != null) {
                           // service is already bound, remove the item
                           cacheService.deleteCachedFile(theItem.uri);
                        } else {
                           // service is not already bound, start it
                           Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, Audio339989.this.getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", theItem.uri);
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
      }
   }

   /**
    * Asks the playlist manager to load the saved playlist file. maxAgeMillis is the oldest saved
    * copy it should accept: onCreate passes 0 when the info sheet was open, and 86,400,000 (one
    * day) otherwise. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(final long maxAgeMillis) {
      final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.action.LOAD", null, this, Audio339989_PlaylistManager.class);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339989_playlist.json");
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * Rebuilds the playlist from the track resource arrays in the manager service. An empty
    * playlist carrying the id, the current modes and the owner class is placed in the manager's
    * static slot first, and then the four array ids go into the intent. The manager saves after
    * expanding and answers with PLAYLIST_EXPANDED, which hides the spinner shown here.
    */
   private void expandPlaylist() {
      // expand the playlist
      final Intent expandIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339989_PlaylistManager.class);
      final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = "Audio339989/playlist_817945_548182_339989";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      final Playlist thePlaylist = builder.build();
      Audio339989_PlaylistManager.setCurrentPlaylist(thePlaylist);
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339989_track_files);
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339989_track_titles);
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339989_track_descriptions);
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339989_track_types);
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339989_playlist.json");
      expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      // start it
      startService(expandIntent);
      showRefreshSpinner();
   }

   /**
    * The playlist travels through the manager's static current-playlist slot rather than through
    * the intent, so it must be set before the service starts.
    */
   private void savePlaylist() {
      // save the playlist
      final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.action.SAVE", null, this, Audio339989_PlaylistManager.class);
      intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339989_playlist.json");
      final Playlist thePlaylist = playlist;
      Audio339989_PlaylistManager.setCurrentPlaylist(thePlaylist);
      startService(intent);
   }

   /**
    * Brings the seek bar and time labels in line with the service. The view is looked up again on
    * each call because onStop drops it. The bar is disabled unless the service is playing this
    * list. While playing, progressUpdater is scheduled to refresh it every second. The listener
    * and the play/pause buttons are set up at the end.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      // With no seek bar in the layout, the method returns before the play and pause buttons are
      // updated.
      if (seekBar == null) {
         return;
      }

      // check if we are currently playing from the playlist
      if (audioService == null || !isPlayingQueue()) {
         // not playing from the player
         seekBar.setEnabled(false);
         // This early return also skips the button update, so the buttons keep their last
         // visibility.
         return;
      }

      // we are playing from the playlist
      seekBar.setEnabled(true);

      // set the total time of the current track
      if (audioService.hasTrack()) {
         seekBar.setMax(audioService.getDuration());
         // the text may not have been set if we are bound to the service, so get it here
         if (trackTitleView == null) {
            final String title = audioService.getNowPlayingText();
            setTrackTitle(title);
         }

         // get the current play position
         final int position = audioService.getPosition();
         // -1 means the service has no position yet, and the display falls back to 0 and "0:00".
         if (position != -1) {
            seekBar.setProgress(position);
            // update the display
            setCurrentTime(TimeFormatter.format(position));
         } else {
            // no position available
            seekBar.setProgress(0);
            setCurrentTime("0:00");
         }

         // update the display
         final int total = audioService.getDuration();
         setTotalTime((total != -1) ? TimeFormatter.format(total) : "0:00");

         if (audioService.isPlaying()) {
            // Starts the one-second refresh. progressUpdater re-posts itself for as long as the
            // service reports playing.
            seekBar.postDelayed(progressUpdater, 1000);
         }
      } else {
         // no current track, don't update the seekbar
         seekBar.setProgress(0);
      }

      // setup the touchlistener for this seekbar
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek, and only when the service is playing this list. In
            // other cases the time label still follows the thumb, but playback is not moved.
            if (fromUser && audioService != null) {
               // show the new progress
               if (isPlayingQueue()) {
                  audioService.seekTo(progress);
               }
               setCurrentTime(TimeFormatter.format(progress));
            }
         }

         @Override
         public final void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public final void onStopTrackingTouch(SeekBar seekBar) {
         }
      });

      // update the playpause button image
      updatePlayPauseButtons(audioService.isPlaying());
   }

   /**
    * The timer runs this toggle repeatedly while playback is paused. Each tick flips blinkVisible
    * and shows or hides the current-time label, which makes it blink.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // toggle the current time text to make it blink
         if (timeCurrentView != null) {
            if (blinkVisible) {
               timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });
   private boolean blinkVisible = false;

   /**
    * Refreshes the bar and the current time from the service position, then schedules itself again
    * one second later while the service is playing. Once playback stops, the chain ends on its
    * next run.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService == null) {
            return;
         }

         if (seekBar == null) {
            return;
         }
         // get the current play position
         final int position = audioService.getPosition();
         // -1 is treated as "no position" and the label is reset to "0:00".
         if (position != -1) {
            seekBar.setProgress(position);
            // update the display
            setCurrentTime(TimeFormatter.format(position));
         } else {
            // no position available
            seekBar.setProgress(position);
            setCurrentTime("0:00");
         }

         if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.setActivityTitle(R.string.Audio339989_activity_title);

      // The controls live in a ViewStub that is inflated here. setInflatedId(View.NO_ID) keeps
      // the id from the inflated layout.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         // If the stub inflates nothing, it is hidden so it takes no space.
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // get the play and pause buttons
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(Audio339989.this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(Audio339989.this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(Audio339989.this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(Audio339989.this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(Audio339989.this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(Audio339989.this);
      }
      // set up the recyclerView
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter's contents
      // change.
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // save the theme
      if (themeId == -1) {
         themeId = ThemeColors.getThemeId(this);
      }

      boolean savedShowingTrackInfo;
      // After recreation, the info-sheet state, the status title and the refresh flags are
      // restored before the playlist is loaded. A restored pendingItem marks the sheet as showing.
      if (savedInstanceState != null) {
         // restore the current info
         savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = savedShowingTrackInfo;
         lastFailedUrl = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            savedShowingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            this.setTrackTitle(statusText);
         }
         refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         savedShowingTrackInfo = false;
      }
      expandPending = false;

      // When the manager is idle, this screen starts the playlist itself. An expandable list is
      // loaded from the saved file, and a static list is built directly from the four resource
      // arrays and shown at once.
      if (!Audio339989_PlaylistManager.isLoadingOrExpanding(this)) {
         // nothing is loading or expanding the playlist yet
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio339989_track_types, R.array.Audio339989_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // With the info sheet open, any saved copy is accepted (max age 0). Otherwise a copy
            // up to one day old is used; 24*60*60*1000 = 86,400,000 ms.
            if (showingTrackInfo || savedShowingTrackInfo) {
               loadPlaylist(0);
            } else {
               final long day = 24 * 60 * 60 * 1000;
               loadPlaylist(day);
            }
         } else {
            // the playlist is static, build it from the resources
            final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
            playlistBuilder.id = "Audio339989/playlist_817945_548182_339989";
            final Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio339989_track_files, R.array.Audio339989_track_titles, R.array.Audio339989_track_descriptions, R.array.Audio339989_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            resourceBuilder.ownerClassName = this.getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      } else {
         // the playlist is being loaded or expanded, the receiver picks it up when it's done
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339989_track_types, R.array.Audio339989_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio339989_PlaylistManager.isExpanding(this)) {
            // the playlist is expanding, show the refresh spinner
            showRefreshSpinner();
         }
      }

      // volume keys control the music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load ad container
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // Passing -1 makes applyThemeColors take the accent from the toolbar theme rather than from
      // a content color.
      this.applyThemeColors(-1);
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction) {
         final MenuItem shareAction = menu.findItem(R.id.share);
         if (shareAction != null) {
            shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareAction != null) {
               shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

               shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only while needRefreshAction is set, meaning the list is
      // expandable. A spinner requested before the menu existed is shown now that the item is
      // available.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshAnimating) {
            showRefreshSpinner();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.createOptionsMenu(inflater, menu);
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         // The list position is saved first so that refreshPlaylistView can scroll back to it
         // after the re-expanded playlist arrives.
         case R.id.refresh: {
            // refresh the list
            // save the current list position
            savePlaylistState();
            // re-expand the playlist
            expandPlaylist();
            getEventKey();
            getString(R.string.Audio339989_activity_title);
            handled = true;
            break;
         }
         case R.id.stop: {
            // tell the player to stop playing
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Audio339989.this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         }
         case R.id.goto_current_track: {
            Toast.makeText(Audio339989.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         // Builds the share text from the service's now-playing title, plus the stream uri for
         // remote items. With nothing playing it falls back to the selected row. Example: title
         // "Track 1" from a remote item gives the listening_to text for "Track 1", then a space
         // and the uri. A title equal to the no_track string is not used.
         case R.id.share: {
            // share the currently playing track
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
               // get the current track title
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, title);
               }
               AudioItem theItem = audioService.getCurrentItem();
               if (theItem != null && theItem.isRemote()) {
                  // remote stream, add the stream url
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += theItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
               // nothing is playing, but we have selected a track
               shareText = buildTrackText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
               // if we don't have a name for the track output the default string
               shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeId));
            }

            // share action
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;
         }
         // The shuffle cases leave handled false, so the base class's return value decides what is
         // reported as consumed.
         case R.id.shuffle_mode_on: {
            // turn shuffle on
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off: {
            // turn shuffle off
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }

         // The repeat modes count as handled only when a playlist exists, although the service and
         // preferences are updated regardless.
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               // turn repeat off
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               // repeat one track only
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               // repeat the playlist when roll off the end
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
      }

      // Items handled here report true. Unhandled ones report whatever the base class returns.
      boolean consumed = true;
      if (!handled) {
         if (!super.onOptionsItemSelected(item)) {
            consumed = false;
         }
      }

      return consumed;
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
    * opens. Repeat modes other than ONE_TRACK and ALL_TRACKS check the "off" entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      // check the current shuffle mode
      final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         final SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            final MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      // check the current repeat mode
      final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         final SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            final Playlist.RepeatMode mode = getRepeatMode();
            int modeId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  modeId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  modeId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            final MenuItem modeItem = subMenu.findItem(modeId);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Saved on every pause, so the list position and the current track survive leaving the
      // screen.
      savePlaylistState();

      retainingConfig = false;
   }

   /**
    * Writes the first fully visible row, the playback state name and the current track index to
    * this activity's private preferences. NO_POSITION is stored as 0. commit writes synchronously,
    * so refreshPlaylistView reads the saved listIndex back reliably.
    */
   private void savePlaylistState() {
      // save the first visible item and the playlist status on the shared preferences
      if (layoutManager != null) {
         final int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         final int index = (position != RecyclerView.NO_POSITION) ? position : 0;
         final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
               preferencesEditor.putInt("listIndex", index);
               final Playlist thePlaylist = playlist;
               if (thePlaylist != null) {
                  preferencesEditor.putString("playerState", thePlaylist.playbackState.name());
                  preferencesEditor.putInt("currentTrack", thePlaylist.getCurrentIndex());
               }
               preferencesEditor.commit();
            }
         }
      }
   }

   /**
    * When coming back to an expandable list, the action depends on the manager's last status:
    * EXPANDED triggers a new expansion, and SAVED reloads the file, accepting a copy up to one day
    * old. Other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.resume();
         // the list is dynamic so first try loading it
         PlaylistStatus status = Audio339989_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            // it was expanded, save the new values
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            long day = 24 * 60 * 60 * 1000;
            // load it again, accepting a saved copy up to a day old
            loadPlaylist(day);
         }
      }
   }

   /**
    * playingQueue is true when the play button should show: when nothing is playing, or when the
    * service is playing another list. Example: playing=true while the service plays this list
    * hides play and shows pause.
    */
   private void updatePlayPauseButtons(final boolean playing) {
      // update the play and pause buttons based on the playing state
      final boolean playingQueue = !playing || !isPlayingQueue();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playingQueue) {
            playButton.setVisibility(View.VISIBLE);
         } else {
            playButton.setVisibility(View.GONE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playingQueue) {
            pauseButton.setVisibility(View.GONE);
         } else {
            pauseButton.setVisibility(View.VISIBLE);
         }
      }
   }

   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastFailedUrl);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the sheet is open. Otherwise no
      // offset is written, and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            // save the scroll position so it can be restored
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
      outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Builds the share text for one track. Example: title "Track 1", album "Album", year "1990"
    * gives "Track 1 (Album, 1990)". Stream items get " " and the uri appended. With no title, only
    * the uri is used. A non-empty text is wrapped in the listening_to string; an empty one is
    * returned as "", so the caller falls back to the app name.
    */
   private String buildTrackText(final AudioItem theItem) {
      String itemText = "";
      if (theItem != null) {
         // valid item
         final String title = theItem.title;
         if (title != null && title.length() > 0) {
            final String album = theItem.album;
            final String artist = theItem.artist;
            final String year = theItem.year;
            final boolean haveA = (album != null && album.length() > 0);
            final boolean haveB = (artist != null && artist.length() > 0);
            final boolean haveC = (year != null && year.length() > 0);
            // Title "T", artist "B", year "Y" and no album give "T (B, Y)". A title alone gives
            // "T".
            if (haveA || haveB || haveC) {
               itemText = title + " (";
               if (haveA) {
                  itemText += album;
                  if (haveB) {
                     itemText += ", " + artist;
                  }
                  if (haveC) {
                     itemText += ", " + year;
                  }
               } else if (haveB) {
                  itemText += artist;
                  if (haveC) {
                     itemText += ", " + year;
                  }
               } else if (haveC) {
                  itemText += year;
               }
               itemText += ")";
            } else {
               itemText = title;
            }
            // Remote items always get their uri appended after a space, so a listener can open the
            // stream.
            if (theItem.isRemote()) {
               if (itemText.length() > 0) {
                  itemText += " ";
               }
               itemText += theItem.uri;
            }
         } else {
            // no title, output the URL or nothing at all
            final String url = theItem.uri;
            if (url != null && url.length() > 0) {
               itemText = theItem.uri;
            }
         }
      }

      return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
   }

   /**
    * Called by the info listeners and runnables when a read finishes or fails. The task references
    * are cleared at once, and the dialog work is posted to the main-thread handler, where the
    * progress is removed, the sheet fields are filled and dialog 2 is shown.
    */
   void showTrackInfo(final AudioItem theItem, final DownloadResult results) {
      infoTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // remove the progress and show the track info
               removeDialog(3);
               String stats = "";
               // Results are compared with DownloadResult.empty() by identity, so only that shared
               // instance counts as "no metadata".
               if (results != null && results != DownloadResult.empty()) {
                  // Metadata
                  final String newLine = System.getProperty("line.separator");
                  if (results.getSongTitle().length() > 0) {
                     // With stream metadata, the title becomes the item title, a blank line and
                     // the song title from the stream.
                     trackInfoTitle = theItem.title + newLine + newLine + results.getSongTitle();
                  } else {
                     trackInfoTitle = theItem.title;
                  }
                  // stats
                  final String online = getString((results.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  final String listeners = getString(R.string.metadata_current_listeners, results.currentListeners, results.uniqueListeners);
                  final String peak = getString(R.string.metadata_peak_listeners, results.peakListeners);
                  final String max = getString(R.string.metadata_max_listeners, results.maxListeners);
                  final String bitRate = getString(R.string.metadata_bitrate, results.bitrate);
                  // The stream statistics are joined line by line into the stream section. For
                  // non-stream items stats stays "" and that section is hidden.
                  stats = online + newLine + listeners + newLine + peak + newLine + max + newLine + bitRate;
               } else {
                  // no metadata, just use the selected item's name
                  trackInfoTitle = theItem.title;
               }

               // store the info shown by the track info dialog
               trackInfoShoutcast = stats;
               // Artist, album and year are cleared for every result, so those sections are hidden
               // in the sheet shown here.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = theItem.description;
               trackInfoScrollY = 0;

               // show the new dialog
               showingTrackInfo = true;
               showDialog(2);
               final String html = theItem.uri;
               isHtmlChanged(html);
            }
         });
      }
   }

   /**
    * Shows the current playlist. The adapter is created on the first call and given the new list
    * on later calls. Then the list scrolls to the saved listIndex (0 if none) and any pending
    * expansion is completed.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }

      // set up the playlist adapter if we haven't already
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, Audio339989.this, Audio339989.this, playlist, R.layout.audio_list_row_audio339989));
      } else {
         // if the adapter is already set, just update the playlist to force the data to refresh
         final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      final SharedPreferences myPreferences = getPreferences(Context.MODE_PRIVATE);
      if (myPreferences != null) {
         int index = myPreferences.getInt("listIndex", 0);
         // send the list to the correct position
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      // if we are waiting to expand this playlist then do it now
      if (expandPending && playlist != null && audioService != null) {
         final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
         // The first track is started only when the service is stopped, or when it is paused on a
         // different list, so ongoing playback of this list is not interrupted.
         if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            // start the first track playing from the new playlist
            playTrack(0);
         }
         expandPending = false;
      }
   }

   /**
    * The repeat mode comes from shared preferences, defaulting to OFF. Enum.valueOf never returns
    * null (an unknown name throws instead), so the playlist and service fallbacks run only when no
    * preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      // check shared preferences
      SharedPreferences myPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
      if (myPreferences != null) {
         mode = Playlist.RepeatMode.valueOf(myPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null) {
         // use the playlist
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with a SEQUENTIAL default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      // check shared preferences
      SharedPreferences myPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
      if (myPreferences != null) {
         mode = Playlist.ShuffleMode.valueOf(myPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (mode == null) {
         // use the playlist
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // A read that is still running is cancelled so it does not report to a destroyed activity.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
   }

   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the activity is being recreated for a configuration change. onPause clears the
      // flag again.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Each start rebinds the playback service with the START action (player type 0) unless a bind
    * is already active or pending, always binds the cache service, and registers the three
    * receivers once each, because onStop unregisters them and clears the fields.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);
      // bind to player
      if (!serviceConnected && !serviceBinding) {
         this.serviceBinding = true;
         Intent intent = null;
         intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, Audio339989.this, AudioService.class);
         intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      // The cache service is bound too, so that the row cache actions reach it directly.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      // register receivers
      if (this.audioServiceReceiver == null) {
         // The receiver reacts to playback state, now-playing text, position, track change and
         // error broadcasts from the service.
         final IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, intentFilter);
         }
      }
      if (this.ringtoneReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if (this.playlistReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, intentFilter);
         }
      }

      // if the service is currently playing then make sure the buttons are set correctly
      updateSeekBar();
   }

   /**
    * Undoes onStart. An expandable list is saved unless the manager is already saving or
    * expanding. The cache task is cancelled, both services are unbound, the blink is stopped with
    * the time left visible, and the receivers are unregistered.
    */
   @Override
   protected void onStop() {
      super.onStop();

      //Save the playlist if it isn't being saved already.
      if (this.playlistExpandable && !Audio339989_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (this.serviceConnected || this.serviceBinding) {
         unbindService(this.playerConnection);
         this.serviceConnected = false;
         this.serviceBinding = false;
      }
      if (blinker != null && timeCurrentView != null) {
         blinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheService = null;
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
      // The cached title and seek bar views are dropped so that the next start looks them up again
      // and re-fetches the now-playing title.
      trackTitleView = null;
      seekBar = null;
      this.hideRefreshSpinner();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * True only when the service is bound, a playlist exists and the service's playlist is
    * equivalent to it.
    */
   private boolean isPlayingQueue() {
      final boolean result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
      return result;
   }

   @Override
   public void onClick(final View view) {
      if (view != null) {
         switch (view.getId()) {
            case R.id.play: {
               // start playing this item
               if (audioService != null) {
                  // Play hands this list to the service and starts at the list's current index, or
                  // at 0 when there is no playlist.
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
                  final Intent service = new Intent(this.audioService.getPlayAction(), null, Audio339989.this, this.audioService.getClass());
                  int trackIndex = 0;
                  if (playlist != null) {
                     trackIndex = playlist.getCurrentIndex();
                  }
                  service.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
                  service.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                  startService(service);
                  getEventKey();
                  getString(R.string.Audio339989_activity_title);
               }
               break;
            }
            case R.id.stop: {
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getStopAction(), null, Audio339989.this, audioService.getClass());
                  startService(intent);
               }
               break;
            }

            case R.id.pause: {
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getPauseAction(), null, Audio339989.this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            // When the service is playing this list, next and prev go to the service. Otherwise
            // only the local highlight moves and the rows are redrawn, with no playback.
            case R.id.next: {
               if (isPlayingQueue()) {
                  // playing our tracks
                  Intent intent = new Intent(audioService.getNextAction(), null, Audio339989.this, audioService.getClass());
                  startService(intent);
               } else {
                  // not playing so just show the next highlighted
                  if (playlist != null) {
                     playlist.advance(Playlist.AdvanceReason.MANUAL);
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     // no playlist so can't move to the next track
                     Toast.makeText(Audio339989.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            }
            case R.id.prev: {
               if (isPlayingQueue()) {
                  // playing our tracks
                  Intent intent = new Intent(audioService.getPrevAction(), null, Audio339989.this, audioService.getClass());
                  startService(intent);
               } else {
                  // not playing so just show the previous highlighted
                  if (playlist != null) {
                     playlist.previous();
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  } else {
                     // no playlist so can't move to the previous track
                     Toast.makeText(Audio339989.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            }
            case R.id.indicator_shuffle: {
               if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               } else {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
               break;
            }
            // Each click cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast naming the new mode.
            case R.id.indicator_repeat: {
               Playlist.RepeatMode mode = getRepeatMode();
               switch (mode) {
                  case ONE_TRACK: {
                     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                     break;
                  }
                  case ALL_TRACKS: {
                     setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                     break;
                  }
                  case OFF: {
                     setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                     break;
                  }
               }
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Updates the controls from playback service broadcasts. Every broadcast is ignored unless the
    * service is playing this screen's list, so another list's playback never changes these
    * controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // update buttons for the current playlist only
         if (!isPlayingQueue())
            return;

         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
            intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

            // update the display based on the new state
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
               case Playing: {
                  // setup the seekbar
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;
               }
               case Stopped: {
                  // show the time as zero
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");

                  updatePlayPauseButtons(false);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  // if we are showing the no track text then don't change it
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     // but if some other text is showing, erase it
                     setTrackTitle("");
                  }
                  break;
               }
               // Paused leaves the title and position as they are and only starts the blinking
               // time.
               case Paused: {
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;
               }
               // Preparing shows the new title, shows the pause button and resets the position to
               // 0, since a new resource is being loaded.
               case Preparing: {
                  // sending a new resource to the player
                  if (audioService != null) {
                     // show the new track title
                     String title = audioService.getNowPlayingText();
                     setTrackTitle(title);
                  }
                  updatePlayPauseButtons(true);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");

                  break;
               }
               default: {
                  break;
               }
            }

            // update any visible views
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // get the new position of the seekbar
               final int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
               // set the new position
               seekBar.setProgress(position);
               // update the display
               setCurrentTime(TimeFormatter.format(position));
            }
         } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // update the status to show that is is loading or playing live
            String bufferingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. While stopped, a new text is blanked if something
            // other than no_track is already displayed.
            if (bufferingText == null || bufferingText.length() == 0) {
               bufferingText = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               // we are stopped so if we are showing something then we won't display this text
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  bufferingText = "";
               }
            }
            setTrackTitle(bufferingText);
         } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
            // nothing to do for a track change
         } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
            // show the error text in place of the name of the track
            final String error = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
            // update the track title control
            if (error != null) {
               setTrackTitle(error);
            }
         }
      }
   }

   private void setTotalTime(final String text) {
      // The view is found lazily and cached, so the setter works whether or not the controls have
      // been inflated yet.
      if (timeTotalView == null) {
         timeTotalView = (TextView) findViewById(R.id.time_total);
      }

      if (timeTotalView != null) {
         timeTotalView.setText(text);
      }
   }

   private void setCurrentTime(final String text) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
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

   /**
    * Maps the three RingtoneManager types to their display names. Any other value throws
    * IllegalArgumentException. Placing default between the cases does not change which case a
    * value matches.
    */
   private String getSoundTypeName(int soundType) {
      int nameId;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE: {
            nameId = R.string.ringtone;
            break;
         }
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
         case RingtoneManager.TYPE_NOTIFICATION: {
            nameId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            nameId = R.string.alarm_sound;
            break;
         }
      }
      return getString(nameId);
   }

   /**
    * Recomputes both tint colors and applies them to the controls. -1 takes the accent from the
    * toolbar theme's text color, and any other value is used as given. The secondary color is the
    * theme's secondary text color derived from the accent; when the toolbar_theme attribute does
    * not resolve (id 0), it simply equals the accent.
    */
   private void applyThemeColors(final int primaryAccent) {
      if (primaryAccent == -1) {
         // get the accent color from the toolbar theme
         final int secondaryThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (secondaryThemeId != 0) {
            final int accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, secondaryThemeId));
            this.accentColor = accentColor;
         }
      } else {
         // we have colored text
         this.accentColor = primaryAccent;
      }
      // set the secondary color
      this.secondaryColor = this.accentColor;
      // get the theme's secondary color
      final int accentColor;
      final int secondaryThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (secondaryThemeId != 0) {
         accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils
                 .getThemedContext(this, secondaryThemeId), this.accentColor);
         this.secondaryColor = accentColor;
      }

      // get the play and pause buttons
      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      // set the playing track title text color
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }
      // set the playing track time text color
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }

      // set the prev and next buttons color
      final ImageView prevButton = (ImageView) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView nextButton = (ImageView) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      // set the shuffle and repeat buttons color
      final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      // set the total time text color
      textView = (TextView) findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(this.accentColor);
      }
   }

   private void setTrackTitle(final String trackTitle) {
      // Stored before the view lookup, so the text is remembered even when the title view does not
      // exist yet.
      statusText = trackTitle;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }
   }

   @Override
   protected final String getActivityTitle() {
      return this.getString(R.string.Audio339989_activity_title);
   }

   @Override
   protected final boolean shouldShowAds() {
      // Ads are allowed or refused by the shared policy for the "none" key.
      return sSupportHelper.isAllowed(this, "none");
   }

   @Override
   protected final String getActivityType() {
      return "Audio";
   }

   @Override
   protected final void setContentLayout() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public final void refreshAds() {
      super.refreshAds();
      // The banner is reloaded into the content ad container after the base class refresh.
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Null or empty messages show nothing. Otherwise the single shared toast is updated and shown.
    */
   private void showToast(final String msg) {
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

   private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
      // The same listener serves both buttons and tells them apart by the which argument.
      // Dismissing the dialog goes to cancelListener.
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Sets the mode on the local list and on the service's list, shuffling each that needs it. The
    * service list is reshuffled only if its order differs from the local list after the local
    * shuffle, and it is always reshuffled when there is no local list. The mode is persisted under
    * PLAYLIST_MODE, and a non-empty msg is shown as a toast.
    */
   private void setShuffleMode(final Playlist.ShuffleMode newMode, final String msg) {
      if (playlist != null) {
         playlist.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      final Playlist servicePlaylist;
      Playlist sp = null;
      if (audioService != null) {
         sp = audioService.getPlaylist();
      }
      servicePlaylist = sp;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE) {
            if (!(playlist != null ? servicePlaylist.hasSameOrder(playlist) : false)) {
               // the service playlist is separate from the current list so it needs to be reshuffled here
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(newMode);

      // save shuffle mode in shared preferences
      SharedPreferences myPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
      if (myPreferences != null) {
         SharedPreferences.Editor myEditor = myPreferences.edit();
         if (myEditor != null) {
            myEditor.putString("PLAYLIST_MODE", newMode.name());
            myEditor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   /**
    * SEQUENTIAL shows the shuffle icon tinted with the secondary color, and SHUFFLE keeps the
    * current icon and tints it with the accent.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               // shuffle off
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = this.secondaryColor;
               break;
            case SHUFFLE:
               // shuffle on
               color = this.accentColor;
               break;
            default:
               shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * The mode goes to the service and to the local list, then to the indicator and to REPEAT_MODE
    * in preferences, so menus and later loads see it.
    */
   private void setRepeatMode(final Playlist.RepeatMode newMode, final String msg) {
      if (audioService != null) {
         audioService.setRepeatMode(newMode);
      }
      if (playlist != null) {
         playlist.repeatMode = newMode;
      }

      updateRepeatIndicator(newMode);

      // save repeat mode in shared preferences
      final SharedPreferences myPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
      if (myPreferences != null) {
         final SharedPreferences.Editor myEditor = myPreferences.edit();
         if (myEditor != null) {
            myEditor.putString("REPEAT_MODE", newMode.name());
            myEditor.commit();
         }
      }

      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   /**
    * OFF uses the repeat icon with the secondary color. ALL_TRACKS ends with the repeat icon
    * tinted with the accent. ONE_TRACK uses the repeat-one icon tinted with the accent.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      // set the repeat buttons image based on the mode
      int color;
      ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         switch (mode) {
            case OFF:
               repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = this.secondaryColor;
               break;
            case ALL_TRACKS:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = this.accentColor;
               break;
            case ONE_TRACK:
               repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = this.accentColor;
               break;
            default:
               repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Gives the service a freshly loaded playlist while keeping its current track selected. If the
    * service list matches neither the old nor the new list, the service is left untouched.
    * Otherwise the current track is located in the new list by item and then by uri. Example: the
    * current item was index 3 and is found at index 5, so the new list selects 5. The service's
    * playback state is copied across before setPlaylist.
    */
   private void updateServicePlaylist(final Playlist newPlaylist) {
      // hand the new playlist to the service and keep its current track selected
      if (audioService != null && newPlaylist != null) {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int trackIndex = servicePlaylist.getCurrentIndex();
               if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                  // look up the service's current track in the new playlist
                  final AudioItem currTrack = audioService.getCurrentItem();
                  if (currTrack != null) {
                     trackIndex = newPlaylist.indexOf(currTrack);
                     // A match by uri is tried when the item itself is not found, for example when
                     // only its metadata changed.
                     if (trackIndex == -1) {
                        trackIndex = newPlaylist.indexOfUri(currTrack.uri);
                     }
                  } else {
                     trackIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(trackIndex)) {
                  // select the current track again
                  newPlaylist.setCurrentIndex(trackIndex);
               }
            }
            // copy the player state to the new playlist
            newPlaylist.playbackState = audioService.getState();
         }
         // update the service playlist
         audioService.setPlaylist(newPlaylist);
         audioService.trackIndex = 0;
      }
   }

   /**
    * Applies the results of the playlist manager. A loaded or expanded list replaces the current
    * one, takes the stored modes, is passed to the service, redraws the list and restarts the
    * cache task. A file that failed to load triggers an expansion, and an expansion error hides
    * the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // check if the service is playing our playlist so we can reset it after replacing the playlist
            final boolean isOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            // get the previous value from the shared preferences
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // load the new playlist
            Playlist loadedPlaylist = Audio339989_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               // set the repeat and shuffle modes in the playlist
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updateServicePlaylist(playlist);
               // change the data in the adapter to match the new playlist
               refreshPlaylistView();
               // The list can arrive after the cache connection.
               if (cacheService != null) {
                  if (cacheTask != null) {
                     cacheTask.cancel(true);
                  }
                  cacheTask = new CacheCleanupTask();
                  cacheTask.activity = Audio339989.this;
                  cacheTask.execute();
               }
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // The loaded list is saved again so that the modes just applied are written to the
               // file.
               savePlaylist();

               if (isOurPlaylist) {
                  // update the service's playlist
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }

               updateSeekBar();
               // The time blinks only when the service is bound, is playing this list and is
               // paused.
               if (!(audioService == null || !isPlayingQueue() || audioService.getState() != AudioService.PlaybackState.Paused)) {
                  // if playback is paused then blink the current time
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // the file wasn't loaded, expand the playlist again
            expandPlaylist();
         } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // check if the service is playing our playlist so we can reset it after replacing the playlist
            final boolean isOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            // get the previous value from the shared preferences
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // load the new playlist
            Playlist loadedPlaylist = Audio339989_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               // set the repeat and shuffle modes in the playlist
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updateServicePlaylist(playlist);
               // change the data in the adapter to match the new playlist
               refreshPlaylistView();
               if (cacheService != null) {
                  if (cacheTask != null) {
                     cacheTask.cancel(true);
                  }
                  cacheTask = new CacheCleanupTask();
                  cacheTask.activity = Audio339989.this;
                  cacheTask.execute();
               }
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (isOurPlaylist) {
                  // update the service's playlist
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }
            }
            // The spinner is hidden even when no expanded list was available.
            hideRefreshSpinner();
         } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            //Playlist saved
         } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339989.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
            if (status != null) {
               // The status extra must name a PlaylistStatus constant, or valueOf throws. Only
               // ERROR_EXPANDING has a visible effect.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_EXPANDING: {
                     hideRefreshSpinner();
                     break;
                  }
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  default: {
                     break;
                  }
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
    * Puts the progress view in place of the refresh item. If the menu has not been created yet,
    * refreshAnimating stays true so onCreateOptionsMenu can show the spinner later.
    */
   private void showRefreshSpinner() {
      // setup the spinner in the actionbar
      final boolean needToAnimate;
      if (refreshMenuItem != null) {
         // animate the expansion
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         needToAnimate = false;
      } else {
         // the action bar isn't open yet, when it is it should show it
         needToAnimate = true;
      }
      refreshAnimating = needToAnimate;
   }

   private void hideRefreshSpinner() {
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      refreshAnimating = false;
   }

   private boolean canWriteSettings() {
      boolean canWrite = true;
      // check if we have permission to write settings
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         // Below API 23 (M) there is no runtime write-settings permission, so the method returns
         // true.
         canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
   }

   private boolean hasTelephony() {
      // false only when the device has no phone radio
      boolean hasTelephony = true;
      final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // Without a telephony manager the device is assumed to have a radio.
      if (manager != null) {
         if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // no phone
            hasTelephony = false;
         }
      }

      return hasTelephony;
   }

   /**
    * Records the pending request, then either continues at once (permission held) or asks for
    * WRITE_EXTERNAL_STORAGE, showing a rationale dialog first when the platform recommends one.
    * The request code is the sound type (1 to 3), which onRequestPermissionsResult uses to resume
    * with setAsSound.
    */
   private void checkStoragePermission(final int soundType, final int trackIndex) {
      permissionRequestCode = soundType;
      pendingTrackIndex = trackIndex;

      // check if we have WRITE_EXTERNAL_STORAGE permission, if not then request it
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // Permission is not granted
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user, then request the permission if they agree
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case Dialog.BUTTON_POSITIVE: {
                        // Show the permission dialog
                        ActivityCompat.requestPermissions(Audio339989.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        break;
                     }
                     case Dialog.BUTTON_NEGATIVE:
                     case Dialog.BUTTON_NEUTRAL:
                     default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
         }
      } else {
         // we have permission, proceed without requesting
         switch (soundType) {
            // The menu codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            // Any other code does nothing.
            case 1: {
               setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
         }
         permissionRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Checks that external storage is mounted, that the index is valid, that the item is not a live
    * stream, and, for ringtones, that the device has a radio. Then it hands the item, the playlist
    * folder and the sound type to SetRingtoneService. Each failed check ends with a toast.
    */
   private void setAsSound(int trackIndex, int soundType) {
      // check if we have external storage to write to
      boolean valid = false;
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         valid = true;
      }

      int errorText = -1;
      if (valid) {
         if (playlist != null) {
            boolean ignore = false;
            // we have a playlist so we can get the selected track
            final AudioItem theItem = ((playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null);
            if (theItem != null) {
               if (theItem.type.isLiveStream()) {
                  // a live stream
                  ignore = true;
                  String mask = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                  Toast.makeText(this, mask, Toast.LENGTH_LONG).show();
               }
               if (!ignore) {
                  if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                     // we can't set a ringtone if there is no telephony hardware
                     ignore = true;
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }

               if (!ignore) {
                  // let the service set the track as the sound
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", theItem);
                  intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
                  startService(intent);
               }
            } else {
               errorText = R.string.error_could_not_get_selected_item;
            }
         } else {
            errorText = R.string.error_no_playlist;
         }
      } else {
         // not a valid media mount, display a notification based on the ring tone type
         String mask = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
         // The storage toast has already been shown, so errorText is reset to keep a second toast
         // from appearing.
         errorText = -1;
         Toast.makeText(this, mask, Toast.LENGTH_LONG).show();
      }

      if (errorText != -1) {
         Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
      }
   }


   /**
    * Asks the user to grant write-settings access in system settings. OK opens this app's page
    * with request code 50, where onActivityResult resumes the flow. Cancel or dismiss clears the
    * pending request.
    */
   private void checkWriteSettingsPermission(final int soundType, final int trackIndex) {
      permissionRequestCode = soundType;
      pendingTrackIndex = trackIndex;
      // Show an explanation dialog, then send the user to the settings screen to grant the permission
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case Dialog.BUTTON_POSITIVE: {
                  // open the system settings to allow the user to toggle the permission
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                  startActivityForResult(intent, 50);
                  break;
               }
               case Dialog.BUTTON_NEGATIVE:
               case Dialog.BUTTON_NEUTRAL:
               default: {
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Request codes 1 to 3 are the sound types from checkStoragePermission. An empty result array
    * means the request was cancelled. The pending values are cleared afterwards for every code,
    * including ones passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         // Returning from the settings screen continues to the storage step only if the permission
         // is now granted and a request is still pending. Otherwise the pending request is
         // dropped.
         case 50: { // back from the write settings screen
            if (canWriteSettings()) {
               if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                  // permission granted, go to the next step
                  checkStoragePermission(permissionRequestCode, pendingTrackIndex);
               }
            } else {
               permissionRequestCode = -1;
               pendingTrackIndex = -1;
            }
            break;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
}
