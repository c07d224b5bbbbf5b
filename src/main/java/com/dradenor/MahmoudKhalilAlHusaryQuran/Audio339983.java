/*
 * Shows one audio playlist as a scrolling list with play, pause, seek, shuffle and repeat
 * controls, and plays it through a bound AudioService while a bound AudioCacheService keeps a
 * cache state for each track. The playlist is built straight from resource arrays, or, when those
 * arrays are expandable, a playlist manager service loads, expands and saves it and reports back
 * by broadcast to PlaylistManagerReceiver. Services are bound in onStart and unbound in onStop.
 * The connection callbacks, the playlist receiver and the playback controls all hand this
 * activity's playlist to the service, so both share one track list, shuffle order and repeat mode.
 * Long-pressing a row can show the track's info in a dialog, share it, or set it as a ringtone,
 * notification or alarm sound once system-settings and storage permissions are granted; shuffle
 * and repeat choices are kept in shared preferences and reapplied to each new playlist.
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
 * Button clicks arrive through onClick, and row taps and long-press menus arrive from
 * PlaylistAdapter through onItemClick and onCreateItemContextMenu. The row position passed by the
 * adapter is used directly as a playlist index in every handler, so adapter rows and playlist
 * indices must stay in the same order.
 */
public class Audio339983 extends AndromoActivity 
       implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one policy object; shouldShowAds asks it with the key
     * "none".
     */
    private static AndromoActivity.AdPolicy settingChecker = new AndromoActivity.AdPolicy();

    /**
     * Keys inside the shared preferences file used by setPlaylistMode and setRepeatMode. Each
     * holds an enum's name(), read back with valueOf, so a saved name that no longer matches a
     * constant makes valueOf throw IllegalArgumentException when the mode is read.
     */
    private static final String PODCAST_PREFS_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String PODCAST_PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";

    // Permission ID for permission requests
    private static final int PERMISSION_ID_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs built in onCreateDialog. The getting-info dialog is a spinner
     * shown while a task fetches data; showTrackInfo removes it and shows the track-info dialog
     * with the result.
     */
    private static final int DIALOG_ID_GETTING_INFO     = 3;
    private static final int DIALOG_ID_TRACK_INFO       = 2;

    // The resource named for the background color of the music controls
    private int backgroundColor;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. It is saved
     * in onSaveInstanceState so a recreated activity shows it again, and the Stopped and
     * now-playing handlers compare it with the no_track string before clearing the title.
     */
    private String statusText;

    // The service used to play both regular and live streams
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is how
     * onStart avoids registering a second receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // The service used to cache audio files for faster seeking and to allow offline playback
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects and nulled in onStop. CacheCleanupTask needs it to do any
     * work, and the download and delete menu actions send intents to AudioCacheService instead
     * when it is null.
     */
    private AudioCacheService cacheService;

    // The broadcast receiver for the set ringtone service
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one cleanup task is tracked here. The cache connection starts one only when none is
     * tracked, the playlist receiver cancels and replaces it after each load or expand, and onStop
     * cancels it.
     */
    private CacheCleanupTask cacheCleanupTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog from the trackInfo fields below, which are saved and restored through the
     * instance-state bundle.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the scroll view only
     * while the dialog is showing, and onPrepareDialog restores it with a posted scrollTo after
     * the description is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved across recreation so the getting-info dialog
     * can start the fetch again, and it is cleared when the result is shown, when the fetch is
     * cancelled and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewTrackUrl to decide whether a live stream needs a new status fetch. Declared
     * volatile, so a write from one thread is seen by reads on any other thread.
     */
    volatile String lastTrackUrl;

    /**
     * True when the resource arrays describe a playlist that the manager service loads or expands.
     * It decides whether onRestart reloads or re-expands and whether onStop saves the playlist,
     * and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshAdapter call starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean playlistRefreshPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset by
     * onPause.
     */
    private boolean retainingInstance;

    // Main content view
    protected RecyclerView recyclerView;
    /**
     * Also used to remember the list position: savePosition stores the first fully visible row
     * under listIndex, and refreshAdapter scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Options menu
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before refreshMenuItem exists. onCreateOptionsMenu starts the
     * spinner once it finds the item, and the flag is saved so the spinner survives rotation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, it is saved across recreation, and onPrepareDialog fills the views only while it
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. It is replaced by the manager's playlist on load or expand, and by
     * the service's own instance on connect when that one isSameAs this.
     */
    private Playlist playlist;
    private PlaylistLoader pendingRequest;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the theme is not yet resolved; onCreate fills it from ThemeColors, and the share
     * actions use it to look up the app name.
     */
    int themeId = -1;
    /**
     * -1 means nothing is pending. The type (1 ringtone, 2 notification, 3 alarm) is also used as
     * the permission request code, and the index is the playlist row to set once the permission
     * answer arrives.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast message object for status messages
    private Toast toast = null;

    // The colors of the player controls and of the shuffle/repeat indicators
    private int accentColor = -536870913;
    /**
     * applyColorTheme, which onCreate calls, replaces both initial values. The accent colour is
     * used for the playback controls and active mode indicators, the tint for inactive shuffle and
     * repeat indicators.
     */
    private int tintColor = -536870913;

    /**
     * bindRequested is set before bindService is called, so onStart and playTrack do not bind
     * twice while a connection is pending; serviceBound turns true only in onServiceConnected.
     * onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags guard the long-press menu entries and the share action. Each is checked both
     * when the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blinker tick; decides whether the next tick shows or hides the elapsed time.
     */
    private boolean statusBlinkOn = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so the runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Player connection: on connect it stores the service, refreshes the controls, starts blinking
     * if this playlist is paused, and reconciles the two playlists; on disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            
            // serviceBound is set before updateSeekBar runs, and audioService is already assigned;
            // updateSeekBar disables the bar while the service is null.
            serviceBound = true;
            
            // Update display of now playing track info, play/pause button state, seek bar, etc.
            updateSeekBar();
            
            // If the playback of this playlist is paused, blink the current time
            if (isPlayingThisPlaylist() == true && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty playlist that isSameAs ours, the service's
            // instance is adopted so activity and service share one object, along with its current
            // index and shuffle order. A different non-empty service playlist is left alone, and a
            // missing or empty one is replaced by ours.
            if (playlist != null && audioService != null)
            {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist != null && aPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(aPlaylist) == true)
                    {
                        playlist = aPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance so its rows are drawn
                        // from the same object the service plays.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                }
                else
                {
                    // No current playlist, so synchronize by setting service playlist to ours
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                
                // Runs after the sync above, so playTrack hands the service the playlist that was
                // just agreed on.
                if (playlistRefreshPending == true)
                {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }
            
            // The icons read the persisted modes rather than the service's, so they show what the
            // user last chose.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    
    /**
     * Cache connection: on connect it stores the service, queues the cache file load and starts a
     * cleanup pass; on disconnect it clears the bound flag and pendingRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            
            cacheServiceBound = true;
            // Start asynchronous load of the cache from file
            cacheService.queueLoad("Audio339983_cache.dat");
            // The load is queued first, ahead of the cleanup task that reads cache entries. A task
            // already tracked, for example one started by a playlist broadcast, is kept instead of
            // being replaced.
            if (cacheCleanupTask == null)
            {
                cacheCleanupTask = new CacheCleanupTask();
                cacheCleanupTask.activity = Audio339983.this;
                cacheCleanupTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    // Toggles the visibility of the current time to make it blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips visibility. With statusBlinkOn false the view is hidden and the flag
            // turns true, so the next tick shows it again, giving one on-off cycle every two ticks
            // of the BlinkTimer.
            if (currentTimeView != null)
            {
                if (statusBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second. It reposts itself only while the
     * service reports playing, so a pause or stop ends the chain until updateSeekBar posts it
     * again; a null service or a missing seek bar also ends it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() 
        {
            if (audioService == null)
            {
                return;
            }
            
            if (seekBar != null)
            {
                // Update position indicators
                int position = audioService.getPosition();
                // A position of -1 is treated as none: the bar is given -1, which ProgressBar
                // clamps to its minimum of 0, and the time reads 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                
                if (audioService.isPlaying() == true)
                {
                    // Only schedule a future call if the audioService is playing
                    seekBar.postDelayed(Audio339983.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" inside the listening_to string and skips empty parts.
     * For example, title "Track 1" with artist "Reader" and album "Vol 2" gives "Track 1 (Reader,
     * Vol 2)". Without a title only the URL is used. An empty label, as for a null item, gives ""
     * so the caller falls back to the app name.
     */
    private String buildTrackLabel(AudioItem item)
    {
        // Stays empty for a null item or an item with neither title nor URI, which makes the
        // method return "" instead of a listening_to string.
        String titleString = "";
        if (item != null)
        {
            String title = item.title;
            String artistString = item.artist;
            String albumString = item.album;
            String yearString = item.year;
            
            if (title != null && title.length() > 0)
            {
                titleString = title;
                boolean hasArtist = (artistString != null && artistString.length() > 0);
                boolean hasAlbum = (albumString != null && albumString.length() > 0);
                boolean hasYear = (yearString != null && yearString.length() > 0);
                // Only non-empty fields appear, separated by commas. Title "T" with album "B" and
                // year "Y" gives "T (B, Y)", and year alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    titleString += " (";
                    if (hasArtist == true)
                    {
                        titleString += artistString;
                        if (hasAlbum == true)
                        {
                            titleString += ", " + albumString;
                        }
                        if (hasYear == true)
                        {
                            titleString += ", " + yearString;
                        }
                    }
                    else 
                    {
                        if (hasAlbum == true)
                        {
                            titleString += albumString;
                            if (hasYear == true)
                            {
                                titleString += ", " + yearString;
                            }
                        }
                        else if (hasYear == true)
                        {
                            titleString += yearString;
                        }
                    }
                    titleString += ")";
                }
                
                // For remote items the URI is appended after a space, so a remote title "T" with
                // URI U gives "T U"; local items show metadata only.
                String trackUrl = item.uri;
                if (item.isRemote() == true)
                {
                    if (titleString.length() > 0)
                    {
                        titleString += " ";
                    }
                    titleString += trackUrl;
                }
            }
            else 
            {
                // Without a title the URI becomes the whole label, whether the item is remote or
                // local.
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                {
                    titleString = item.uri;
                }
            }
        }
        
        return (titleString.length() > 0) ? getString(R.string.listening_to, titleString) : "";
    }

    /**
     * Starts the playlist manager with a load request for the saved playlist file and passes
     * maxAgeInMillisecs as an extra: 86,400,000 (24 hours) from onRestart and normally from
     * onCreate, or 0 from onCreate when restoring track info. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the latter with expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeInMillisecs)
    {
        // Send a playlist load request via intent
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.action.LOAD",
                                   null, this, Audio339983_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                        "Audio339983_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then posts the view work to handler so it runs on the UI
     * thread. The posted code removes the spinner dialog, fills the trackInfo fields and shows the
     * info dialog, which onPrepareDialog then fills from those fields.
     */
    void showTrackInfo(AudioItem item, DownloadResult info)
    {
        infoTask = null;
        pendingTrackItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_ID_GETTING_INFO);
                    
                    String infoString = "";
                    // A result that is the same object as DownloadResult.empty() counts as no
                    // data, so only the item's own title is shown and the stream-status section
                    // stays empty.
                    if (info != null && info != DownloadResult.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        
                        // A song title reported by the stream goes below the item title after a
                        // blank line; an empty song title leaves the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                         item.title + newline + newline + info.getSongTitle() : item.title;
                        
                        // A non-zero online value selects the online status string. The status
                        // text is then five lines: status, current and unique listeners, peak,
                        // maximum and bitrate.
                        int status = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        infoString = getString(status) + newline +
                                     getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                                               Integer.valueOf(info.uniqueListeners)) + newline +
                                     getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline +
                                     getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline +
                                     getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = infoString;

                    // Artist, album and year are blanked so onPrepareDialog hides their rows; only
                    // title, stream status and description can show here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    
                    // A newly shown dialog starts scrolled to the top rather than at a position
                    // saved from an earlier track.
                    trackInfoScrollY = 0;
                    
                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    isNewTrackUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the tint colour, and SHUFFLE keeps whatever drawable is
     * set and uses the accent colour. Any other mode is treated like SEQUENTIAL but returns early
     * after setting the filter itself.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            int color;
            switch (mode)
            {
            case SEQUENTIAL:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;
            
            case SHUFFLE:
                color = accentColor;
                break;
                
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the
     * indicator, stores the mode and toasts when a title is given. Turning shuffle on reshuffles
     * the lists.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastTitle)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        // A null service, or a service without a playlist, leaves only the activity list changed.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only when hasSameOrder reports it differs
            // from ours, or when we have none. This avoids shuffling a playlist that was already
            // shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        
        // Stored as the enum name under PLAYLIST_MODE, which getPlaylistMode reads back; commit
        // writes to disk before returning.
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                                                       Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PODCAST_PREFS_PLAYLIST_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        
        if (toastTitle != null && toastTitle.length() > 0)
        {
            showToast(toastTitle);
        }
    }

    /**
     * OFF draws the plain repeat icon in the tint colour. ONE_TRACK draws the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent colour, so the two active modes differ by
     * icon. Any other mode is drawn like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;
            
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
                
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
                
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through its own setter rather than into
     * the service's playlist object; it is then mirrored onto this playlist, shown and stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastTitle)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIcon(mode);
        
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                                                       Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PODCAST_PREFS_REPEAT_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        
        if (toastTitle != null && toastTitle.length() > 0)
        {
            showToast(toastTitle);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument.
     * cancelListener covers back-press and taps outside the dialog, so callers reset their pending
     * state in both places.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(title)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Shows pause and hides play only when the caller says playing and this activity's playlist is
     * the one in the service; otherwise play is shown. Button views are looked up on first use and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playingThisPlaylist)
    {
        boolean isPlaying = false;
        if (playingThisPlaylist == true && isPlayingThisPlaylist() == true)
        {
            isPlaying = true;
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play); 
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause); 
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URL is never new. Any other URL is new when it differs from lastTrackUrl, including
     * when lastTrackUrl is null: lastTrackUrl null and url "a" give true, and both "a" give false.
     */
    private boolean isNewTrackUrl(String url)
    {
        boolean newUrl = false;

        if (url != null)
        {
            newUrl = !url.equals(lastTrackUrl);
        }
        
        return newUrl;
    }

    /**
     * Second stage of setting a sound, reached once write-settings access is known: storage
     * permission. Types 1, 2 and 3 map to ringtone, notification and alarm. Without the permission
     * the type and index are stored, and the type goes out as the request code that
     * onRequestPermissionsResult switches on.
     */
    private void checkPermissionThenSet(int type, int index)
    {
        /* The app needs the "write_external_storage" dangerous permission
         * to access the audio file.
         */
        pendingPermissionType = type;
        pendingTrackIndex = index;
        
        // When the system reports that a rationale should be shown, the explanation comes first
        // and the permission is requested only after OK; Cancel or dismissal drops the pending
        // request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") == true)
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionType is read here, when the button is pressed, so
                            // it still holds the type stored above.
                            ActivityCompat.requestPermissions(Audio339983.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                    pendingPermissionType);
                            return;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            // Returns with the pending state still set; onRequestPermissionsResult uses it and
            // then clears it.
            return;
        }

        // Continue with the operation
        switch (type)
        {
        case 1:
            setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
            
        case 2:
            setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
            
        case 3:
            setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
            
        default:
            break;
        }
        
        // Reached only when the permission was already granted, so the sound was set directly and
        // nothing remains pending; an unknown type does nothing.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track.
     * Callers assign the new list to the field before calling, so the matches test compares
     * against that list. If the service list does not match it and is not the same playlist by
     * isSameAs, the method returns without touching the service; otherwise the playing item's
     * index in the new list becomes current.
     */
    private void syncPlaylistToService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (servicePlaylist.matches(this.playlist) == false)
                {
                    if (servicePlaylist.isSameAs(playlist) == false)
                    {
                        return;
                    }
                    
                    // Find the track the service is currently playing in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points at the item the service
                    // is playing; otherwise the item is searched for, first as an item and then by
                    // URI. Example: the service plays URI U at old index 4, and U sits at 6 in the
                    // new list, so 6 becomes current.
                    if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(index) == true)
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which savePosition later
                // stores under playerState.
                playlist.playbackState = audioService.getState();
            }
            // Reached unless the early return fired; with no service playlist at all the new list
            // is installed directly.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * One Toast is created on first use and reused afterwards: its text is replaced and shown
     * again. Null or empty messages are ignored.
     */
    private void showToast(String statusMessage)
    {
        if (statusMessage != null && statusMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    /**
     * First stage of setting a sound when the app cannot yet write system settings. After
     * confirmation the system settings screen for this package opens; onActivityResult with
     * PERMISSION_ID_WRITE_SETTINGS checks access again and continues with checkPermissionThenSet.
     * Cancel and dismissal clear the pending state.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    // The package URI makes the settings screen show this app's entry.
                    intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                    startActivityForResult(intent, PERMISSION_ID_WRITE_SETTINGS);
                    return;
                }
                    
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks up the total-time view on first use and caches it; a missing view is skipped.
     */
    private void setTotalTimeText(String timeStr)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * A color of -1 means the accent comes from the text colour of the toolbar theme; if that
     * attribute resolves to 0 the accent keeps its previous value. The tint is the toolbar's
     * secondary text colour derived from the accent, or the accent itself without a toolbar theme.
     * Controls and time texts take the accent, and the shuffle and repeat indicators the tint
     * until updateShuffleIcon and updateRepeatIcon recolour them.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
                this.accentColor = color;
            }
        }
        else
        {
            this.accentColor = color;
        }
        // The tint starts equal to the accent so it has a value when no toolbar theme resolves
        // below.
        this.tintColor = this.accentColor;
        
        int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0)
        {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarResId), this.accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone radio; each failure shows a long toast and returns. On
     * success SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAsSound(int index, int type)
    {
        // The literal matches Environment.MEDIA_MOUNTED; any other storage state ends in the
        // no-external-storage toast.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index) == true)
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream() == true)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // are allowed without one.
                    if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Start service to set the ringtone
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                       getSoundTypeName(type)),
                       Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the elapsed-time view on first use and caches it; the blinker and onStop use the
     * same cached view.
     */
    private void setCurrentTimeText(String timeStr)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Makes pos current, hands the playlist to the service and starts it with a play intent
     * carrying pos. If the service is not bound yet, the same intent is used to bind, and
     * onServiceConnected refreshes the seek bar instead of this method.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter. Without an adapter or a valid item nothing is sent to
        // the service, although the playlist's current index has already moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
          
            Intent startAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startAudio.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", pos);
            startService(startAudio);
            
            // Clearing the cached title view makes updateSeekBar fetch the now-playing text again,
            // since it sets the title only while this is null.
            trackTitleView = null;
            
            if (serviceBound == false)
            {
                bindRequested = true;
                bindService(startAudio, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * The text is stored first, so statusText is kept even when the view cannot be found.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other throws
     * IllegalArgumentException; setTrackAsSound, the only caller, passes one of the three.
     */
    private String getSoundTypeName(int type)
    {
        int stringId;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
            
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Returns "audio_event": the lower-cased literal plus the suffix.
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it afterwards. The
     * manager first receives a playlist built with this activity's id, source, modes and owner
     * class, followed by the array ids in the intent. The spinner started here is stopped by the
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.action.EXPAND",
                                          null, getApplicationContext(), Audio339983_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id that onCreate gives the playlist it builds from resources.
        expander.id = "Audio339983/playlist_817945_548182_339983";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        // Set the playlist to fill in place before starting the expansion
        Audio339983_PlaylistManager.setPlaylist(expander.build());
        
        managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Audio339983_track_files);
        managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Audio339983_track_titles);
        managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Audio339983_track_descriptions);
        managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Audio339983_track_types);
        managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                               "Audio339983_playlist.json");
        managerIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);
        
        startRefreshSpinner();
    }
    
    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePosition (0 when none). If a refresh is pending and a service
     * exists, track 0 starts when the service is stopped or is paused on a different playlist, and
     * the pending flag is cleared either way.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                          R.layout.audio_list_row_audio339983);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        // getPreferences is this activity's private file, separate from the shared file that holds
        // the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int bIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(bIndex);
            }
        }
        
        if (playlistRefreshPending == true && playlist != null && audioService != null)
        {
            boolean playMatches = playlist.isSameAs(audioService.getPlaylist());
            // A service paused on this same playlist, or playing anything, is not restarted.
            if (audioService.isStopped() || (audioService.isPaused() && playMatches == false))
            {
                // Set us up to play the refreshed playlist
                int index = 0;
                playTrack(index);
            }
            
            playlistRefreshPending = false;
        }
    }

    /**
     * Prefers the persisted mode, which defaults to OFF when nothing is saved; the playlist, the
     * service and then OFF are used only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
            
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PODCAST_PREFS_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        
        if (mode == null)
        {
            // Preferences object was null
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
            
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PODCAST_PREFS_PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (mode == null)
        {
            // Preferences object was null
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
            
        return mode;
    }

    /**
     * Saves the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playlist's
     * playback state and current index. Runs from onPause and before a refresh, so refreshAdapter
     * can scroll back. Without a layout manager nothing is saved.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
        
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only with both a service and a playlist, and when the playlist isSameAs the service's.
     * AudioServiceReceiver ignores every broadcast while this is false, and prev and next only
     * move the local index.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * WRITE_SETTINGS became a special permission at API 23 (M); earlier versions grant it at
     * install, so true is returned there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        
        return true;
    }
    
    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone, and a missing manager
     * counts as having one. Used to hide the ringtone entry and to refuse ringtones on devices
     * without a phone radio.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasService = false;
            }
        }
        return hasService;
    }
    
    /**
     * With the refresh item present the spinner layout is shown now; otherwise refreshSpinning
     * holds the request until onCreateOptionsMenu finds the item.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            // Show loading spinner if menu option is in the options menu
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            // Start the spinner once the menu option is in the options menu
            refreshSpinning = true;
        }
    }
    
    /**
     * Restores the normal refresh icon when the item exists and cancels any held request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshSpinning = false;
    }

    /**
     * Finds the seek bar again on each call, since onStop clears it. The bar is disabled unless
     * this playlist is playing. Otherwise it sets the maximum, position, time labels and title,
     * posts progressUpdater while playing, installs a listener that seeks on user drags, and syncs
     * the play and pause buttons.
     */
    private void updateSeekBar()
    {
        // Initialize seek bar if service is playing
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || isPlayingThisPlaylist() == false)
            {
                // We are not playing this playlist
                seekBar.setEnabled(false);
            }
            else 
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack() == true)
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        // Only when no title view is cached; playTrack and onStop clear the cache
                        // to force this.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String elapsed = null;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        elapsed = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        elapsed = "0:00";
                    }
                    setCurrentTimeText(elapsed);
                    
                    int total = audioService.getDuration();
                    // A duration of -1 is shown as 0:00, like a missing position.
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    if (audioService.isPlaying() == true)
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // fromUser filters out changes made by code, such as progressUpdater, so
                        // only drags seek. The time label follows the drag even when another
                        // playlist is playing, but the service seeks only for this one.
                        if (fromUser == true && audioService != null)
                        {
                            // Set new position in audio service
                            if (isPlayingThisPlaylist() == true)
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // Play and pause are synced only in this enabled branch; a disabled bar leaves the
                // buttons as they were.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
        }
    }

    /**
     * Sets the current playlist on the manager before starting the save intent, in the same order
     * expandPlaylist uses. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.action.SAVE",
                                   null, this, Audio339983_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                        "Audio339983_playlist.json");
        Audio339983_PlaylistManager.setPlaylist(playlist);
        
        startService(intent);
    }

    /**
     * A bgColor of -1 leaves the controls' background unchanged. color is passed on to
     * applyColorTheme, where -1 means the accent comes from the toolbar theme.
     */
    @Override
    protected final void applyColors(int bgColor, int color)
    {
        if (bgColor != -1)
        {
            backgroundColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyColorTheme(color);
    }

    /**
     * Menu group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * the item id carries the row position, which onContextItemSelected reads back as a playlist
     * index. An invalid position yields no items; a null item gets the generic title and no info
     * entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || playlist.isValidIndex(position) == false)
        {
            return;
        }
        int id = position;
        
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with a phone radio, matching the check in
        // setTrackAsSound.
        if (ringtoneMenuEnabled == true && hasPhoneService() == true)
        {
            menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled == true)
        {
            menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled == true)
        {
            menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled == true)
        {
            menu.add(4, id, 0, R.string.audio_context_menu_share);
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
     * playing.
     */
    @Override    
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        
        playTrack(position);
        
        getEventPrefix();
        getString(R.string.Audio339983_activity_title);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio339983_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return settingChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the banner into the same container that onCreate fills.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Return from the system write-settings screen. If access is now granted and a request is
     * pending, the storage-permission stage runs; if access is still missing the pending request
     * is dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_ID_WRITE_SETTINGS)
        {
            if (canWriteSettings() == true)
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    checkPermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();

        if (id == R.id.play)
        {
            // Play hands the activity playlist to the service again and plays its current index,
            // or 0 without a playlist. Without a service the click does nothing.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            
                getEventPrefix();
                getString(R.string.Audio339983_activity_title);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing another playlist or none, prev and next only move this
            // list's current index and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist() == true)
            {
                Intent controlIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist() == true)
            {
                Intent controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles from the persisted mode: SEQUENTIAL goes to SHUFFLE, and anything else to
            // SEQUENTIAL, each with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else 
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting the new mode
            // each time.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int contextItemId = item.getItemId();
        // -1 marks items not created with a row position, which go to the superclass.
        if (contextItemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        // Group 6 only stores the item and opens the spinner dialog. onPrepareDialog then starts
        // the fetch for pendingTrackItem, so the item must be set before showDialog.
        if (groupId == 6)
        {
            // Show metadata dialog
            if (playlist != null)
            {
                AudioItem fileItem = playlist.getItem(contextItemId);
                if (fileItem != null)
                {
                    fileItem.type.isLiveStream();
                    pendingTrackItem = fileItem;
                    showDialog(DIALOG_ID_GETTING_INFO);
                }
            }
            return true;
        }
        
        // Sound groups check system-settings write access first (requestWriteSettingsPermission
        // when missing) and then storage permission in checkPermissionThenSet. Handled groups
        // return true, and unknown groups go to the superclass.
        switch (groupId)
        {
        case 1: // Ringtone context menu item selected
            if (ringtoneMenuEnabled == true)
            {
                if (canWriteSettings() == true)
                {
                    checkPermissionThenSet(1, contextItemId);
                }
                else
                {
                    requestWriteSettingsPermission(1, contextItemId);
                }
            }
            break;
            
        case 2: // Notification sound context menu item selected
            if (notificationMenuEnabled == true)
            {
                if (canWriteSettings() == true)
                {
                    checkPermissionThenSet(2, contextItemId);
                }
                else
                {
                    requestWriteSettingsPermission(2, contextItemId);
                }
            }
            break;
            
        case 3: // Alarm sound context menu item selected
            if (alarmMenuEnabled == true)
            {
                if (canWriteSettings() == true)
                {
                    checkPermissionThenSet(3, contextItemId);
                }
                else
                {
                    requestWriteSettingsPermission(3, contextItemId);
                }
            }
            break;
            
        case 4: // Share menu item selected
            if (shareMenuEnabled == true)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem shareItem = playlist.getItem(contextItemId);
                    if (shareItem != null)
                    {
                        String shareText = buildTrackLabel(shareItem);
                        // Falls back to naming the app when the item yields no label.
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                        }
                        
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
            break;
            
        case 11: // Download and play on completion context menu item selected
            if (playlist != null)
            {
                AudioItem fileItem = playlist.getItem(contextItemId);
                // Only downloadable, non-live items are fetched, and the file plays when the
                // download ends. With the cache service unbound the request is sent as a DOWNLOAD
                // intent to AudioCacheService instead of a direct call.
                if (fileItem != null && fileItem.isDownloadable() == true && fileItem.type.isLiveStream() == false)
                {
                    if (cacheService != null)
                    {
                        cacheService.downloadFile(fileItem.uri, false /*showToasts*/, 
                                                  true /*playAfterDownloading*/);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, 
                                                           getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", fileItem.uri);
                        downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                    }
                    getEventPrefix();
                    getString(R.string.Audio339983_activity_title);
                }
            }
            break;
            
        case 12: // Download another time context menu item selected
            if (playlist != null)
            {
                AudioItem fileItem = playlist.getItem(contextItemId);
                if (fileItem != null && fileItem.isDownloadable() == true && fileItem.type.isLiveStream() == false)
                {
                    if (cacheService != null)
                    {
                        cacheService.downloadFile(fileItem.uri, false /*showToasts*/, 
                                                  false /*playAfterDownloading*/);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, 
                                                           getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", fileItem.uri);
                        downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
            
        case 13: // Turn off download context menu item selected
            // Cancelling needs the bound cache service; without it this entry does nothing.
            if (playlist != null && cacheService != null)
            {
                AudioItem fileItem = playlist.getItem(contextItemId);
                if (fileItem != null)
                {
                    cacheService.cancelDownload(fileItem.uri);
                }
            }
            break;
            
        case 14: // Play item context menu item selected
        // Groups 14 and 15 both start the chosen row.
        case 15:
            playTrack(contextItemId);
            getEventPrefix();
            getString(R.string.Audio339983_activity_title);
            break;
            
        case 16: // Pause item context menu item selected
            // Pause acts only when the chosen row is the current track of the playlist the service
            // is playing; stop below uses the same test.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) == true
                && playlist.isCurrentIndex(contextItemId) == true)
            {
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                
                Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
            break;
            
        case 17: // Stop item context menu item selected
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) == true
                && playlist.isCurrentIndex(contextItemId) == true)
            {
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                
                Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
            break;
            
        case 18: // Start track over context menu item selected
            if (audioService != null && playlist != null)
            {
                boolean handled = false;
                // Restarting the current track of the playing list seeks to 0 and also resets its
                // saved cache progress. For any other track only the cache progress is reset,
                // which needs the cache service. Rows are redrawn when either happened.
                if (playlist.isSameAs(audioService.getPlaylist()) == true && playlist.isCurrentIndex(contextItemId) == true)
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    // Seek to start of track immediately
                    audioService.seekTo(0);
                    if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUri(contextItemId), 0);
                    }
                    handled = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setItemProgress(playlist.getUri(contextItemId), 0);
                    handled = true;
                }
                if (handled == true)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            
        case 19: // Delete file context menu item selected
            if (playlist != null)
            {
                AudioItem fileItem = playlist.getItem(contextItemId);
                if (fileItem != null)
                {
                    // With the cache service unbound, the delete goes out as a DELETE intent to
                    // AudioCacheService.
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(fileItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, 
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", fileItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
            
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and list, restores the saved fields, then gets the playlist either from
     * resources or through the manager. Binding to the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Audio339983_activity_title);
        
        // The controls layout replaces the stub. NO_ID keeps the inflated layout's own id, and the
        // stub is hidden if inflation returns null.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it can skip measuring itself
        // again on adapter updates.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set, for example by a subclass before this runs.
        if (themeId == -1)
        {
            themeId = ThemeColors.getThemeId(this);
        }
        
        boolean lastSessionExpired = false;
        // A restored info dialog or pending fetch marks the session as resumed in the middle of a
        // task, which makes the playlist load below pass a maximum age of 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastSessionExpired = showingTrackInfo;
            
            // Read with the same key onSaveInstanceState writes lastTrackUrl under.
            lastTrackUrl = savedInstanceState.getString("LastBad7Html");
            
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                lastSessionExpired = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title; if the view is missing, statusText is still kept.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            
            // refreshSpinning restored here is honoured when onCreateOptionsMenu builds the menu.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playlistRefreshPending = false;
        // With the manager idle, the source is chosen here: expandable arrays go through the
        // manager load, and fixed arrays are built into a playlist and shown at once.
        if (Audio339983_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339983_track_types, R.array.Audio339983_track_files);
            
            if (playlistExpandable == true)
            {
                needRefreshAction = true;
                // Normally a saved playlist up to 24 hours old (86,400,000 ms) is accepted; a
                // restored info dialog or pending fetch passes 0.
                long maxAgeInMillisecs = !showingTrackInfo && lastSessionExpired == false ? 24 * 60 * 60 * 1000L : 0L;
                requestPlaylistLoad(maxAgeInMillisecs);
            }
            else
            {
                // Fill the playlist with the tracks defined in the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio339983/playlist_817945_548182_339983";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio339983_track_files,
                        R.array.Audio339983_track_titles, R.array.Audio339983_track_descriptions,
                        R.array.Audio339983_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getPlaylistMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
        
                refreshAdapter();
            }
        }
        else // Manager is loading or expanding the playlist
        {
            // While the manager is busy its broadcast delivers the playlist. A fresh start still
            // has to learn whether the list is expandable, whereas a recreated activity got these
            // flags from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio339983_track_types,
                                                                               R.array.Audio339983_track_files);
            }
            // Only an expand, not a load, shows the spinner.
            if (Audio339983_PlaylistManager.isExpanding(this) == true)
            {
                // Start spinning the refresh icon until the expand is done
                startRefreshSpinner();
            }
        }
        
        // The hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColorTheme to take the accent from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog fills its contents on every showDialog.
     * Unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_ID_TRACK_INFO:
            // Inflate the view
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            })
            .create();

        case DIALOG_ID_GETTING_INFO: 
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the spinner cancels a running fetch, forgets the item so a recreated
            // activity does not restart it, and removes the dialog so the next showDialog builds a
            // new one. Nothing is reset when no task is tracked.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (Audio339983.this.infoTask != null)
                    {
                        Audio339983.this.infoTask.cancel(true);
                        Audio339983.this.infoTask = null;
                        Audio339983.this.pendingTrackItem = null;
                        removeDialog(DIALOG_ID_GETTING_INFO);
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
     * Share is shown as an action icon when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed,
     * for example across rotation, is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled == true)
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
        
        // refreshMenuItem is null whenever the menu has no refresh item, which startRefreshSpinner
        // and stopRefreshSpinner rely on.
        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (refreshSpinning == true)
            {
                // Show loading spinner if we need to restart the spinner (app has been rotated)
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any info fetch so its result is not delivered through onPostExecute, and drops the
     * service reference. Unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handled items return true; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId())
        {
        // The goto_current_track item only toasts no_current_track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The list position is saved before expanding, so refreshAdapter can scroll back when
            // the new list arrives.
            savePosition();
            expandPlaylist();
            getEventPrefix();
            getString(R.string.Audio339983_activity_title);
            handled = true;
            break;

        case R.id.repeat_mode_all:
            // Repeat items are handled only with a playlist; otherwise the superclass sees them.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.share:
        {
            // Share text prefers the service's now-playing text, skipped when it equals no_track,
            // plus the URI of a remote current item. Otherwise it uses this playlist's current
            // item through buildTrackLabel, and when all are empty the app name.
            String shareText = "";
            
            if (audioService != null && audioService.hasTrack() == true)
            {
                String nowPlayingTitle = audioService.getNowPlayingText();
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && nowPlayingTitle.equals(getString(R.string.no_track)) == false)
                {
                    shareText = getString(R.string.listening_to, nowPlayingTitle);
                }
                
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.isRemote() == true)
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += nowPlayingItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                shareText = buildTrackLabel(playlist.getCurrentItem());
            }
            
            if (shareText.length() == 0)
            {
                shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
            }
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            // The shuffle items leave handled false, so after the mode changes the superclass is
            // also asked and its result returned.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(controlIntent);
            }
            handled = true;
            break;

        default:
            break;
        }

        if (handled == false)
        {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, artist, album, year, stream status and description each show their
     * heading, divider and text only when non-empty, and the title falls back to
     * track_has_no_title. For the progress dialog, the fetch matching the pending item's kind is
     * started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_ID_TRACK_INFO)
        {
            // Skipped when the flag is off, such as after the user dismissed the dialog, or before
            // the view exists.
            if (showingTrackInfo == false || trackInfoView == null)
            {
                return;
            }

            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                 trackInfoTitle : getString(R.string.track_has_no_title));
            }
            
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
            
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    
                    // Restore the scroll position of the dialog
                    ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after layout has measured the new text;
                        // ScrollView clamps scrollTo to its content, which would otherwise still
                        // have the old height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_ID_GETTING_INFO)
        {
            // The pending item is read here. It was set by the context menu or restored from the
            // bundle.
            AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // A live stream fetches status only when its URI differs from lastTrackUrl;
                // otherwise the item's own info is shown with the empty result.
                if (item.type.isLiveStream() == true)
                {
                    if (isNewTrackUrl(item.uri) == true)
                    {
                        pendingTrackItem = item;
                        Audio339983DownloadListener callback = new Audio339983DownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                
                pendingTrackItem = item;
                Audio339983TrackInfoListener callback = new Audio339983TrackInfoListener(this, item);
                // Bundled assets are opened relative to the playlist folder: folder "f" and URI
                // "a" give "f/a", and a null or empty folder uses the URI alone.
                if (item.isAsset() == true)
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;
                    try
                    {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && "".equals(folder) == false ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException exception)
                    {
                        // On an unreadable asset the task is dropped and pendingTrackItem is
                        // cleared so a restore does not retry. The dialog removal and the info
                        // with the item's own title and description are posted, so they run after
                        // this prepare call has returned.
                        exception.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio339983ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                
                // Items that are neither live nor assets are read by FileInfoTask from their URI.
                FileInfoTask task = new FileInfoTask(callback);
                infoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            
            // With no item to fetch, such as a restored dialog without a saved item, the progress
            // dialog is removed and unable_to_get_track_info shown on a later pass of the message
            // loop.
            if (handler != null)
            {
                handler.post(new Audio339983TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the radio items that match the persisted shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the check state of the shuffle and repeat menu items corresponding to the playback mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                {
                    // Menu item is marked as a radio button; only this menu item will be marked
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // The off item is checked for OFF and for any mode other than the two handled
                // below.
                int itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                    
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                    
                default:
                    break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                {
                    // Menu item is marked as a radio button; only this menu item will be marked
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from checkPermissionThenSet. On grant, the
     * pending row is set as that sound; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1: // Ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case 2: // Notification
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
        case 3: // Alarm
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // The pending state is cleared after every answer, granted or not, and for codes handled
        // by the superclass too.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the playlist comes from the manager, a return to the activity expands it again if its
     * status is EXPANDED, or reloads it, accepting up to 24 hours of age, if it is SAVED. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable == true)
        {
            AdManager.resume();
            PlaylistStatus status = Audio339983_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                // Start expanding the playlist to check for new files to add
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the dialog flag and texts, the
     * scroll offset, the refresh flags and the title text. Each key here must match the one read
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        outState.putString("LastBad7Html", lastTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo == true && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll is read from the dialog only while it is showing. Otherwise nothing
                // is written under this key, and onCreate's default of 0 applies.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service when no bind is pending, binds the cache service, registers the
     * receivers for player, ringtone and playlist broadcasts, and refreshes the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reloaded on every start, so a preference changed elsewhere takes effect when the
        // activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Guarded so a bind already started by playTrack is not repeated.
        if (serviceBound == false && bindRequested == false)
        {
            bindRequested = true;
            Intent startAudio = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this,
                                           AudioService.class);
            startAudio.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(startAudio, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it every time, keeping the
        // two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Start receiving broadcast messages from the player service
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Start receiving broadcast messages from the set ringtone service
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Start receiving broadcast messages from the playlist manager service
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this disables the bar; onServiceConnected calls it again
        // once the service is set.
        updateSeekBar();
    }

    /**
     * Reverses onStart. It saves a manager-driven playlist unless the manager is already saving or
     * expanding, cancels cleanup, unbinds both services, stops blinking with the time left
     * visible, unregisters the receivers, drops the cached views so they are looked up again, and
     * stops the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable == true && Audio339983_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        // Unbinds when bound or when a bind is still pending. Clearing bindRequested lets the
        // next onStart bind again.
        if (serviceBound == true || bindRequested == true)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The time view is made visible afterwards, since a stopped blinker may have left it
        // hidden.
        if (blinker != null)
        {
            blinker.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        cacheService = null;

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again on the next start: updateSeekBar finds the bar, and a
        // null title view lets it reset the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts that follow a request sent to
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action) == true)
            {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action) == true)
            {
            }
        }
    }

    /**
     * Reacts to the manager service. LOADED and EXPANDED install the manager's playlist with the
     * persisted modes, sync it to the service, refresh the list, cache states and icons.
     * NOT_LOADED falls back to expanding from resources, and an ERROR while expanding stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
            {
                // restartPlayer stays true when the service has no playlist or one that isSameAs
                // the current list. It is computed before the field is replaced, so it compares
                // against the old list.
                boolean restartPlayer = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                    audioService.getPlaylist().isSameAs(playlist) == false))
                {
                    restartPlayer = false;
                }
                
                // The modes come from preferences and override whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                Playlist newPlaylist = Audio339983_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Runs before refreshAdapter, so a pending refresh there sees the service
                    // already holding the new list when the two match.
                    syncPlaylistToService(playlist);
                    
                    refreshAdapter();
                    
                    // the list can arrive after the cache connection
                    if (cacheService != null)
                    {
                        if (cacheCleanupTask != null)
                        {
                            cacheCleanupTask.cancel(true);
                        }
                        cacheCleanupTask = new CacheCleanupTask();
                        cacheCleanupTask.activity = Audio339983.this;
                        cacheCleanupTask.execute();
                    }
                    
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is written back to the file at once, with the preference modes
                    // now applied.
                    savePlaylist();
                    
                    // The service gets the new instance whenever it was already playing this
                    // playlist or had none.
                    if (restartPlayer == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    
                    updateSeekBar();
                    
                    // If the playback is paused, blink the current time
                    if (audioService != null && isPlayingThisPlaylist() == true &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
            {
                // No saved playlist to load
                expandPlaylist();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
            {
                // Same steps as the LOADED branch, except that nothing is saved here, since the
                // expand request asked the manager to save, and the spinner is stopped even when
                // no playlist came back.
                boolean restartPlayer = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                    audioService.getPlaylist().isSameAs(playlist) == false))
                {
                    restartPlayer = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                Playlist newPlaylist = Audio339983_PlaylistManager.getPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncPlaylistToService(playlist);
                    
                    refreshAdapter();
                    
                    if (cacheService != null)
                    {
                        if (cacheCleanupTask != null)
                        {
                            cacheCleanupTask.cancel(true);
                        }
                        cacheCleanupTask = new CacheCleanupTask();
                        cacheCleanupTask.activity = Audio339983.this;
                        cacheCleanupTask.execute();
                    }
                    
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartPlayer == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                
                stopRefreshSpinner();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
            {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339983.PlaylistManager.broadcast.ERROR".equals(action) == true)
            {
                // The status names a PlaylistStatus constant; only an expanding error changes
                // anything, and it stops the spinner.
                String statusStr = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                        
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receiver for interaction between activity and player service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast unless this activity's playlist is the one playing.
         * STATE_CHANGED updates the buttons, blinking, seek bar and title by state and then
         * redraws the rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and
         * ERROR update the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (isPlayingThisPlaylist() == false)
            {
                // Not playing this playlist
                return;
            }

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action) == true)
            {
                String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
    
                switch (state)
                {
                // Preparing counts as playing: pause is shown, blinking stops, and the position
                // resets to 0:00 before the first position update.
                case Preparing: // About to play a new track; playing is implied
                    if (audioService != null)
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
    
                    updatePlayPauseButtons(true);
                    
                    if (blinker != null && currentTimeView != null)
                    {
                        // Make sure status blinking is off
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                    
                case Stopped:
                    // Reset seek bar and time indicator
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    
                    if (blinker != null && currentTimeView != null)
                    {
                        // Make sure status blinking is off
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    
                    // Clear status text if it is not the "no track" message
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        setTrackTitleText("");
                    }
                    break;
                    
                case Playing: // State has changed to playing
                    // Update seek bar info
                    updateSeekBar();
                    
                    updatePlayPauseButtons(true);
                    
                    if (blinker != null && currentTimeView != null)
                    {
                        // Make sure status blinking is off
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                // Blinking of the elapsed time marks the paused state; Preparing, Stopped and
                // Playing all stop it and leave the time visible.
                case Paused:
                    updatePlayPauseButtons(false);
                    
                    // Start status blinking
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;
                    
                default:
                    break;
                }
                
                // Update the track title highlight
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action) == true)
            {
                // Update playback position info
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
            {
                String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    // Non-empty text that arrives while stopped blanks the title unless the title
                    // already shows no_track; empty or missing text becomes no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action) == true)
            {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action) == true)
            {
                // A missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }

    // Synchronizes the cache states of the playlist items with the player and the cached files
    final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the code that creates the task, before execute. doInBackground reads the
         * activity's playlist and services from the worker thread.
         */
        Audio339983 activity;

        /**
         * For each playlist item whose cache entry is marked saved, the entry is marked unsaved
         * when caching is off or the file is gone. With a player service it also starts
         * auto-downloads for QUEUED entries, stops PLAYING or STREAMING marks on rows that are not
         * the current track, and writes PLAYING, STREAMING or PAUSED for the current one. Returns
         * whether any entry changed.
         */
        @Override
        protected final Boolean doInBackground(Void... ignore)
        {
            boolean changed = false;
            AudioCacheService cacheService = activity.cacheService;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            
            if (playlist != null && cacheService != null)
            {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                
                if (audioService != null)
                {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, the rows are compared against an empty
                    // item rather than a track from that other list.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // If the task was canceled, stop the operation
                        if (isCancelled() == true)
                        {
                            // Cancellation is checked before each item. A cancelled run returns
                            // what it changed so far, but AsyncTask then calls onCancelled instead
                            // of onPostExecute, so the rows are not redrawn.
                            break;
                        }
                        
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean isEqual = item.isSameAs(currentItem);
                            if (cacheService.hasItem(itemUrl) == true)
                            {
                                CacheItem cachedItem = cacheService.getItem(itemUrl);

                                boolean fileSaved = false;
                                if (cachedItem.saved == true)
                                {
                                    if (useCache == false || cacheService == null || itemUrl == null || itemUrl.length() == 0)
                                    {
                                        fileSaved = false;
                                    }
                                    else if (new File(cacheService.getItemPath(itemUrl)).exists() == false)
                                    {
                                        fileSaved = false;
                                    }
                                    else 
                                    {
                                        fileSaved = true;
                                    }
                                    if (fileSaved == false)
                                    {
                                        // File has been cached but cache file has been deleted
                                        cacheService.setItemSaved(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                
                                CacheItem.CacheState cacheState = cachedItem.state;
                                // With auto-download on, entries still waiting in QUEUED state are
                                // started without playing afterwards, and live or non-downloadable
                                // items are skipped.
                                if (autoCache == true && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() == true && item.type.isLiveStream() == false)
                                    {
                                        cacheService.downloadFile(item.uri, false /*showToasts*/,
                                                false /*playAfterDownloading*/);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // current track of this playlist is reset to STOPPED.
                                    if (playingThisPlaylist == false || isEqual == false)
                                    {
                                        cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                        
                                        changed = true;
                                    }
                                }
                            }
                            
                            if (playingThisPlaylist == true && isEqual == true)
                            {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying() == true)
                                {
                                    if (audioService.isStreaming() == true)
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else 
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused() == true)
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state and does not count as a change.
                                    continue;
                                }
                                cacheService.setItemState(itemUrl, state);
                                
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the saved-file check runs; play states are
                    // left untouched.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // If the task was canceled, stop the operation
                        if (isCancelled() == true)
                        {
                            break;
                        }
                        
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        
                        String itemUrl = item.uri;
                        if (cacheService.hasItem(itemUrl) == true)
                        {
                            CacheItem cachedItem = cacheService.getItem(itemUrl);
                            boolean fileSaved = false;
                            if (cachedItem.saved == true)
                            {
                                if (useCache == false || cacheService == null || itemUrl == null || itemUrl.length() == 0)
                                {
                                    fileSaved = false;
                                }
                                else if (new File(cacheService.getItemPath(itemUrl)).exists() == false)
                                {
                                    fileSaved = false;
                                }
                                else 
                                {
                                    fileSaved = true;
                                }
                                if (fileSaved == false)
                                {
                                    // File has been cached but cache file has been deleted
                                    cacheService.setItemSaved(itemUrl, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The rows are redrawn only after an uncancelled run that changed something, and only
            // while the list view exists.
            if (isCancelled() == false && changed == true && activity.recyclerView != null)
            {
                // Trigger the adapter to refresh the list views
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
