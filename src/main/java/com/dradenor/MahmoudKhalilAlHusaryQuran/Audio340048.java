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

import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.RepeatMode;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter, which is why refreshList hands this activity to the adapter three
 * times.
 */
public class Audio340048 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered in onStart for five playback actions and unregistered in onStop, so it only
     * reacts while the screen is started. The STATE_CHANGED branch drives the play/pause buttons,
     * the seek bar and the blinking time; the other branches only touch the title or the seek
     * position.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // Both audioService and playlist must be set and refer to the same playlist.
            // Broadcasts that arrive before the playback service binds, or while it plays another
            // playlist, therefore change nothing here.
            if ( !isPlayingOurPlaylist() )
            {
                return;     // Ignore broadcasts unless the service is playing our playlist.
            }

            if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateName = intent.getStringExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE" );
                intent.getIntExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0 );
                // valueOf needs the exact name of a PlaybackState constant; a missing extra or an
                // unknown name throws inside onReceive instead of being skipped.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );

                switch ( state )
                {
                    // Playing re-reads the whole display from the service, which also schedules
                    // progressUpdater, and then shows the pause button.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons( true );
                        if ( blinker != null )
                        {
                            if ( blinkView != null )
                            {
                                // The blink runnable leaves the time INVISIBLE on every other
                                // tick, so once blinking stops the time view is forced back to
                                // VISIBLE.
                                blinker.stop();
                                blinkView.setVisibility( View.VISIBLE );
                            }
                        }
                        break;
                    // Preparing means a new track is about to start. The title comes from the
                    // service, the pause button is shown and the position is reset to zero before
                    // any POSITION_CHANGED arrives.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        if ( blinker != null )
                        {
                            if ( blinkView != null )
                            {
                                blinker.stop();
                                blinkView.setVisibility( View.VISIBLE );
                            }
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;
                    // While paused the current-time text blinks. blinkView is found lazily by
                    // setCurrentTime, so the blink only has a view to toggle once a time has been
                    // written.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if ( blinker != null )
                        {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the cached seekBar, so a stop that arrives before
                        // updatePlaybackUi runs again has to look it up here.
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        if ( blinker != null )
                        {
                            if ( blinkView != null )
                            {
                                blinker.stop();
                                blinkView.setVisibility( View.VISIBLE );
                            }
                        }
                        // The title is cleared only when it doesn't already show no_track, so a
                        // no_track message set by NOW_PLAYING_TEXT_CHANGED survives the stop.
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                }

                // Update the display of the currently playing stream in the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter stays null until refreshList has installed one, and that needs a
                // playlist.
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // The position is in the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration. It can therefore go straight into
                    // setProgress and TimeFormatter.
                    int seekPos = intent.getIntExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPos );
                    setCurrentTime( TimeFormatter.format( seekPos ) );
                }
            }
            else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT" );
                // Null or empty text becomes the no_track string. Non-empty text is blanked while
                // the service is stopped, matching the Stopped branch above. The exception is when
                // no_track is currently shown, in which case the new text replaces it.
                if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                {
                    nowPlayingText = getString( R.string.no_track );
                }
                else if ( audioService != null  && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals( getString( R.string.no_track ) ) )
                {
                    nowPlayingText = "";
                }
                setTrackTitle( nowPlayingText );
            }
            else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals( action ) )
            {
                // A message replaces the title only; the buttons, the seek bar and the blink state
                // stay as the last STATE_CHANGED left them.
                String errorMessage = intent.getStringExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }

        }

    }


    /**
     * Reconciles the cache service's per-track records with the playlist and the playback service
     * on a background thread, returning a Boolean that says whether any record changed. It is
     * started when the cache service connects and again whenever a loaded or expanded playlist
     * arrives, and onStop cancels it. The activity field must be set before execute, as each
     * caller does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground reads playlist, cacheService and audioService from this activity once at
         * the start. A pass therefore keeps working with the objects it saw, even if the fields
         * are replaced while it runs.
         */
        Audio340048 activity;

        @Override
        protected final Object doInBackground( Object[] args )
        {
            // Set only by changes that onPostExecute should repaint; starting an auto-download
            // leaves it false.
            boolean didSomething = false;

            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            // With no playlist or no cache connection nothing is checked, and the pass returns
            // false.
            if ( playlist != null && cacheService != null )
            {
                // We know the playlist and we have a connection to the cache service.
                boolean cacheDirEnabled = CacheSettings.isCacheEnabled();
                // Both settings are read once per pass, so a change made during the pass takes
                // effect on the next one.
                boolean autoLoadEnabled = CacheSettings.isAutoDownloadEnabled();

                if ( audioService != null )
                {
                    // When the service plays another playlist, currentItem is AudioItem.empty().
                    // Whatever isSameAs then returns never matters, because every use of
                    // isCurrentTrack also tests playingOurPlaylist.
                    boolean playingOurPlaylist = playlist.isSameAs( audioService.getPlaylist() );
                    AudioItem currentItem = playingOurPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // Check whether the cache file exists for each item in the playlist.
                    // Reset the "is saved" state if there's no cache file.
                    final int n = playlist.size();
                    for ( int i = 0; i < n; i++ )
                    {
                        // Checked before each item, so cancel(true) from onStop or from a newer
                        // sync ends the pass after the item in progress.
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem( i );
                        if ( item != null )
                        {
                            String itemUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs( currentItem );
                            // Tracks without a cache record skip the saved-file and state checks,
                            // but they still reach the playing/paused step below.
                            if ( cacheService.hasItem( itemUrl ) )
                            {
                                CacheItem cacheItem = cacheService.getItem( itemUrl );
                                if ( cacheItem.saved )
                                {
                                    // A saved flag survives only if caching is enabled, the URL is
                                    // non-empty and the file at getItemPath exists. For example, a
                                    // saved track whose file was deleted is marked unsaved, and
                                    // the list is repainted.
                                    boolean cacheFileExists = cacheDirEnabled && cacheService != null && itemUrl != null && itemUrl.length() > 0 &&
                                            new File( cacheService.getItemPath( itemUrl ) ).exists();
                                    if ( !cacheFileExists )
                                    {
                                        cacheService.setItemSaved( itemUrl, false );
                                        didSomething = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are downloaded only with auto-download on, and
                                // only when they are downloadable and not a live stream. The flags
                                // passed match the download-only case 12 of the context menu.
                                if ( autoLoadEnabled && state == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() )      // item is loadable
                                    {
                                        cacheService.downloadFile( item.uri, false, false );
                                    }
                                }
                                else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                {
                                    // If the item is marked as PLAYING or STREAMING in the cache but it's different
                                    // from what we're playing, then reset it to STOPPED.
                                    if ( !playingOurPlaylist || !isCurrentTrack )
                                    {
                                        cacheService.setItemState( itemUrl, CacheItem.CacheState.STOPPED );
                                        didSomething = true;
                                    }
                                }
                            }

                            // The current track's state is written from the service after the
                            // reset step above, so it ends as STREAMING, PLAYING or PAUSED. A
                            // stopped service leaves its record as it was.
                            if ( playingOurPlaylist && isCurrentTrack )
                            {
                                if ( audioService.isPlaying() )
                                {
                                    CacheItem.CacheState state;
                                    if ( audioService.isStreaming() )
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setItemState( itemUrl, state );
                                    didSomething = true;
                                }
                                else if ( audioService.isPaused() )
                                {
                                    // Mark the current track as paused.
                                    cacheService.setItemState( itemUrl, CacheItem.CacheState.PAUSED );
                                    didSomething = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The audio service isn't connected so only check the saved files.
                    final int n = playlist.size();
                    // Without the playback service only the saved-file check runs. PLAYING and
                    // STREAMING marks are left alone, since there is no current item to compare
                    // with.
                    for ( int i = 0; i < n; i++ )
                    {
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem( i );
                        if ( item != null )
                        {
                            String itemUrl = item.uri;

                            if ( cacheService.hasItem( itemUrl ) )
                            {
                                CacheItem cacheItem = cacheService.getItem( itemUrl );
                                if ( cacheItem.saved )
                                {
                                    boolean cacheFileExists = cacheDirEnabled &&
                                            cacheService != null  &&
                                            itemUrl != null && itemUrl.length() > 0 &&
                                            new File( cacheService.getItemPath( itemUrl ) ).exists();
                                    if ( !cacheFileExists )
                                    {
                                        cacheService.setItemSaved( itemUrl, false );
                                        didSomething = true;
                                    }
                                }
                            }
                        }
                    }

                }
            }
            else if ( playlist != null )
            {
                AudioCacheService service = cacheService;
            }

            // onPostExecute casts this back to Boolean and unboxes it.
            return new Boolean( didSomething );
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread, so touching the RecyclerView here is allowed. It repaints only
         * when the pass changed a record and wasn't cancelled.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean didSomething = (Boolean) result;

            if ( !isCancelled() )
            {
                if ( didSomething )
                {
                    if ( activity.recyclerView != null )
                    {
                        // Tell the list to repaint.
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    private static boolean flag = true;
    /**
     * One ad policy object is shared by every instance; shouldShowAds asks it with the argument
     * "none".
     */
    private static AndromoActivity.AdPolicy helper = new AndromoActivity.AdPolicy();

    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * it stays null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Looked up again on each updatePlaybackUi call and cleared in onStop, so code on other paths
     * null-checks it.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setTotalTime and then kept.
     */
    private TextView totalTimeView;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, and
     * onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Holds at most one pass. The cache connection only starts one when this is null, and a new
     * playlist cancels and replaces it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Replaced by the manager's loaded or expanded playlist, or by the service's own copy when the
     * service already holds the same playlist. It may therefore be the very object the service
     * plays.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    // state tracking codes.
    private boolean needRefresh;    // if activity needs the refresh action menu item
    private boolean playlistExpandable;  // if playlist is expandable
    boolean showingTrackInfo;   // if showing the track info dialog
    private boolean pendingRefresh;     // If we should start playing the first track once the service is ready
    private boolean startProgressWhenReady;     // Whether to show refresh progress once the refresh menu item exists
    private boolean retainingInstance;  // Set while the activity is retaining its instance across a configuration change

    private TextView blinkView;         // The current time view that blinks when paused.
    private TextView trackTitleView;    // The text view with the track title.

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Saved as StatusText and restored in onCreate. The receiver compares it with no_track to
     * decide whether a stop clears the title.
     */
    private String statusText;           // Last track title text shown.
    /**
     * Null before the options menu is built and whenever the refresh item was removed. In those
     * cases showRefreshing records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * Holds the last controls color passed to applyColors other than -1.
     */
    private int controlsColor;

    /**
     * -1 means no request is pending. The code is 1, 2 or 3 for ringtone, notification or alarm,
     * and the type holds the track index from the context menu; for example, alarm on track 5
     * stores 3 and 5.
     */
    private int pendingRequestCode = -1;        // For storing parameter value if we need runtime permission.
    private int pendingRequestType = -1;
    protected RecyclerView recyclerView;

    /**
     * Resolved in onCreate while still -1, and used to get the app name for the generic share
     * text.
     */
    int     themeId = -1;

    /**
     * showTrackInfo fills these and onPrepareDialog shows them. onSaveInstanceState stores each
     * one, so a rotation reshows the same info without a new query.
     */
    String  trackTitle;         // Data for the track info dialog.
    String  trackAlbum;
    String  trackArtist;
    String  trackYear;
    String  trackShoutcast;
    String  trackDescription;
    int     trackInfoScrollY;
    /**
     * Set when onPrepareDialog starts a metadata task for dialog 3. showTrackInfo clears it, and
     * cancelling the progress dialog or onDestroy cancels the task.
     */
    TrackInfoTask infoTask;     // The task to load the metadata.
    /**
     * The track whose info was requested. It is parcelled across rotation, and a non-null value is
     * what onPrepareDialog for dialog 3 queries.
     */
    AudioItem pendingItem;
    /**
     * Compared with a stream URL by hasNewUrl, and saved and restored across rotation.
     */
    volatile String lastFailedUrl;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * showToast creates this once and reuses it for every later message.
     */
    private Toast toast = null;
    /**
     * Starting values only. applyThemeColors, called at the end of onCreate, recomputes both
     * colors, and inactiveColor always starts there as a copy of activeColor.
     */
    private int activeColor = 0xdfffffff;       // Color of various controls when enabled.
    private int inactiveColor = 0xdfffffff;     // Color of various controls when disabled.
    /**
     * Set when playbackConnection connects and cleared in onDestroy. Callers check it for null
     * because binding finishes asynchronously.
     */
    private AudioService audioService;    // Connection to the audio service.
    /**
     * serviceBound is true once connected, while serviceStarted is true from the moment a bind is
     * requested. onStart binds only when both are false, and onStop unbinds when either is true
     * and then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags gate the context-menu entries and their handlers; showShareOption decides
     * whether the share action is kept in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    /**
     * Flipped on each blink tick; because it starts false, the first tick hides the time.
     */
    private boolean blinkOn = false;

    /**
     * Created on the main thread along with the activity, so runnables posted here, including
     * dialog work from metadata callbacks, run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Display rotation when the activity was created.
    private int displayRotation = -1;

    /**
     * Receives the AudioService instance from its binder. On connect it redraws the playback
     * state, resumes blinking for a paused track of ours and reconciles this screen's playlist
     * with the service's. It then restores the shuffle and repeat indicators from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder serviceBinder )
        {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            // Update the media service display based on current playlist.
            // Current track, progress, elapsed, total, etc...
            updatePlaybackUi();

            if ( isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if ( blinker != null )
                {
                    blinker.start();
                }
            }

            if ( playlist != null && audioService != null )
            {
                // If the service has no playlist then give it ours; if it already
                // has ours then use its copy.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours, with trackIndex 0 and
                // autoplay turned off.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    // There is no playlist so set ours in the service.
                    audioService.setPlaylist( playlist );
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay( false );
                }
                else
                {
                    // When the service already holds the same playlist, its instance is adopted,
                    // so both sides and the adapter work on one object. A different non-empty
                    // service playlist is left playing, and this screen keeps its own.
                    if ( playlist.isSameAs( servicePlaylist ) )
                    {
                        // Service has our playlist loaded so set our playlist to theirs.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay( false );
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( playlist );
                        }
                    }
                }

                // Start playing the first track if a refresh asked for it.
                if ( pendingRefresh )
                {
                    // pendingRefresh is cleared right after, so the first track is started only
                    // once.
                    playTrack( 0 );
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn from the stored modes because the connection can arrive
            // after onCreate's theming has tinted them inactive.
            updateShuffleIndicator( loadShuffleMode() );
            updateRepeatIndicator( loadRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            // Only the bound flag changes here; the audioService reference is left as it was.
            serviceBound = false;
        }
    };
    /**
     * Before API 23 (M) there is no runtime WRITE_SETTINGS grant, so the result is true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            result = Settings.System.canWrite( this );
        }
        return result;
    }
    /**
     * Evaluates to audio_event.
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }


    // Receive a broadcast from the cache service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Set by cacheConnection and cleared by hand in onStop, because unbindService doesn't call
     * onServiceDisconnected.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Bound in every onStart. On connect it asks the cache service to load this screen's cache
     * file and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder serviceBinder )
        {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            cacheService.queueLoad( "Audio340048_cache.dat" );
            // A task already stored here, for example one started by a playlist broadcast, is not
            // replaced.
            if ( cacheTask == null )
            {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio340048.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            cacheBound = false;
            resolveTask = null;
        }
    };


    private PlaylistLoader resolveTask;
    /**
     * Polls the service once a second while it plays. Each run writes the position and time, then
     * reposts itself only if the service is still playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int ms = audioService.getPosition();
                    // -1 is passed to setProgress unchanged, while the text shows 0:00 instead of
                    // a formatted time.
                    if ( ms != -1 )
                    {
                        seekBar.setProgress( ms );
                        setCurrentTime( TimeFormatter.format( ms ) );
                    }
                    else
                    {
                        seekBar.setProgress( ms );
                        setCurrentTime( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };
    // Class for managing the blink on the current time when paused.
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        @Override
        public final void run()
        {
            // Toggles the current-time view on each tick. With no view found yet it does nothing,
            // and blinkOn stays as it is.
            if ( blinkView != null )
            {
                blinkView.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the URL for
     * remote items and wraps the result in listening_to. For example, title A with artist B and
     * year C gives A (B, C), and title A with album D only gives A (D). With no title only the URI
     * is used, and with neither an empty string is returned.
     */
    private String getNowPlayingText( AudioItem audioItem )
    {
        String text = "";

        if ( audioItem != null )
        {
            String name = audioItem.title;
            String url = audioItem.uri;
            if ( name != null && name.length() > 0 )
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if ( haveArtist || haveAlbum || haveYear )
                {
                    text += name + " (";
                    if ( haveArtist )
                    {
                        text += artist;
                        if ( haveAlbum )
                        {
                            text += ", " + album;

                            if ( haveYear )
                            {
                                text += ", " + year;
                            }
                        }
                        else
                        {
                            if ( haveYear )
                            {
                                text += ", " + year;
                            }
                        }
                    }
                    else
                    {
                        if ( haveAlbum )
                        {
                            text += album;

                            if ( haveYear )
                            {
                                text += ", " + year;
                            }
                        }
                        else
                        {
                            if ( haveYear )
                            {
                                text += year;
                            }
                        }
                    }

                    text += ")";
                }
                else
                {
                    text += name;
                }

                // Remote items get their URI appended after one space, so shared text also carries
                // the link.
                if ( audioItem.isRemote() )
                {
                    if ( text.length() > 0 )
                    {
                        text += " ";
                    }

                    text += url;
                }
            }
            else if ( url != null && url.length() > 0 )
            {
                // Only display URL if track title is blank.
                text = audioItem.uri;
            }
        }

        // A non-empty text passes through the listening_to template. An empty one is returned as
        // it is, so callers fall back to their own text.
        return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge as
     * MAX_AGE_MILLISECS. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter falls back to expandPlaylist.
     */
    private void requestPlaylistLoad( long maxAge )
    {

        Intent intent = new Intent( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.action.LOAD", null, this, Audio340048_PlaylistManager.class );
        intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340048_playlist.json" );
        intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        this.startService( intent );
    }

    /**
     * Turns a metadata result into the track-info fields and swaps the progress dialog for dialog
     * 2. Clearing infoTask and pendingItem first means a later rotation won't start the query
     * again. The work is posted to the main-thread handler, so it runs on the UI thread whichever
     * thread calls this.
     */
    void showTrackInfo( final AudioItem item, final DownloadResult result )
    {
        infoTask = null;
        pendingItem = null;
        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog( 3 );

                    String shoutcast = "";
                    // A null result, or the shared empty result compared by reference, leaves only
                    // the item title and no stream statistics.
                    if ( result != null && result != DownloadResult.empty() )
                    {
                        String newLine = System.getProperty( "line.separator" );

                        // A non-empty song title from the stream is shown under the item title
                        // after a blank line: the station title, a blank line, then the song.
                        trackTitle = result.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + result.getSongTitle() : item.title;

                        // Any non-zero online value reads as online. The remaining lines format
                        // the listener counts and the bitrate through string resources.
                        int status = result.online;
                        shoutcast = ( ( status != 0 ) ?
                                getString( R.string.metadata_status_online ) :
                                getString( R.string.metadata_status_offline ) ) + newLine +
                                getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + newLine +
                                getString( R.string.metadata_peak_listeners, result.peakListeners ) + newLine +
                                getString( R.string.metadata_max_listeners, result.maxListeners ) + newLine +
                                getString( R.string.metadata_bitrate, result.bitrate );
                    }
                    else
                    {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;

                    // Artist, album and year are set blank here, so onPrepareDialog hides those
                    // three sections for an item shown through this method.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );

                    hasNewUrl( item.uri );
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the inactive color, and SHUFFLE keeps the current icon
     * but tints it in the active color. Any other mode resets the icon, tints it inactive and
     * returns before the shared tint.
     */
    private void updateShuffleIndicator( ShuffleMode listMode )
    {
        ImageButton shuffleView = (ImageButton) findViewById( R.id.indicator_shuffle );

        if ( shuffleView != null )
        {
            int color;
            switch ( listMode )
            {
                case SEQUENTIAL:
                    color = inactiveColor;
                    shuffleView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            shuffleView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's copy, redraws the indicator,
     * persists the mode under PLAYLIST_MODE and optionally shows a toast. Persisting matters
     * because the click handler and the options menu read the mode back from preferences, not from
     * the playlist.
     */
    private void setShuffleMode( ShuffleMode listMode, String message )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = listMode;
            if ( listMode == ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = listMode;
            if ( listMode == ShuffleMode.SHUFFLE )
            {
                // The service copy is reshuffled only when hasSameOrder reports that its order
                // differs from ours.
                if ( playlist == null || !servicePlaylist.hasSameOrder( playlist ) )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator( listMode );

        // Update the shared preferences value for the shuffle mode.
        SharedPreferences preferences = getSharedPreferences( "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE );
        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", listMode.name() );
                // commit writes synchronously, so loadShuffleMode sees the new value on the very
                // next call.
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * OFF uses the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
     * and ALL_TRACKS the plain icon tinted active. Unknown modes reset the icon to inactive and
     * return early.
     */
    private void updateRepeatIndicator( RepeatMode repeatMode )
    {
        ImageView repeatView = (ImageView) findViewById( R.id.indicator_repeat );

        if ( repeatView != null )
        {
            int color;
            switch ( repeatMode )
            {
                case OFF:
                    color = inactiveColor;
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    break;
                case ALL_TRACKS:
                    color = activeColor;
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );

                    int filterColor = ThemeUtils.resolveColor( this, R.attr.colorPrimary );
                    repeatView.setColorFilter( filterColor );

                    break;
                default:
                    repeatView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }

            repeatView.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Sets the mode on the service and on this screen's playlist, redraws the indicator and
     * persists the mode under REPEAT_MODE for loadRepeatMode. A toast is shown only for a
     * non-empty message.
     */
    private void setRepeatMode( RepeatMode repeatMode, String message )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );

        // Update the shared preferences value for the loop mode.
        SharedPreferences preferences = getSharedPreferences( "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE );
        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    /**
     * Stores the request before asking, because the rationale dialog and the system prompt answer
     * later and onRequestPermissionsResult reads pendingRequestType. When the permission is
     * already held, it goes straight to setAsSound and then clears the pending values.
     */
    private void checkStoragePermission( final int requestCode, final int requestType )
    {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        // Check whether we have the permission.
        if ( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED )
        {
            // We don't have the permission, so explain why if needed, otherwise prompt for the permission now.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) )
            {
                // After the rationale, OK asks the system using the stored code. Cancel, any other
                // button and dismissing the dialog all drop the pending request.
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE:
                                {

                                    ActivityCompat.requestPermissions( Audio340048.this,
                                            new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                                            pendingRequestCode );
                                    break;
                                }

                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    } );
            }
            else
            {
                // No rationale is due on a first request or after the user chose not to be asked
                // again. The system answers through onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions( this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode );
            }
        }
        else
        {
            // We have permission to do the thing.
            switch ( requestCode )
            {
                case 1:
                    setAsSound( requestType, 1 );
                    break;
                case 2:
                    setAsSound( requestType, 2 );
                    break;
                // Code 3 maps to sound type 4. For example, alarm on track 5 arrives as code 3 and
                // type 5 and becomes setAsSound(5, 4), while codes 1 and 2 keep their value as the
                // type.
                case 3:
                    setAsSound( requestType, 4 );
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    // Give the service our playlist, keeping the track it is currently playing.
    private void applyPlaylistToService( Playlist newPlaylist )
    {
        // Callers assign the new list to playlist before calling, so the matches test compares the
        // service's list with that new list. If the service's list neither matches nor isSameAs
        // the new one, the service keeps its list and nothing is handed over. Otherwise the
        // playing track's position is carried over before the list is handed over.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.prepare();
                if ( !servicePlaylist.matches( playlist ) )
                {
                    if ( !servicePlaylist.isSameAs( newPlaylist ) )
                    {
                        return;
                    }

                    // The service's own index is trusted only when the item there is the one the
                    // service reports as current. Otherwise the playing item is looked up in the
                    // new list, first as the same item and then by URI. For example, a track
                    // playing at index 3 whose URI sits at index 5 in the new list makes 5 the new
                    // current index.
                    int activeItem = servicePlaylist.getCurrentIndex();
                    if ( activeItem == -1 || !AudioItem.areSame( servicePlaylist.getItem( activeItem ), audioService.getCurrentItem() ) )
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if ( playingItem != null )
                        {
                            activeItem = newPlaylist.indexOf( playingItem );
                            if ( activeItem == -1 )
                            {
                                activeItem = newPlaylist.indexOfUri( playingItem.uri );
                            }
                        }
                        else
                        {
                            activeItem = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if ( newPlaylist.isValidIndex( activeItem ) )
                    {
                        newPlaylist.setCurrentIndex( activeItem );
                    }
                }
                // The service's playback state is copied, so the new list carries the same state
                // as the service.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist, or one whose list matches ours, gets the new list at
            // trackIndex 0 without any index search.
            audioService.setPlaylist( newPlaylist );
            audioService.trackIndex = 0;
        }
    }

    /**
     * Explains the need, then opens the system screen where the user can grant WRITE_SETTINGS to
     * this package. The answer arrives in onActivityResult under request code 50, which continues
     * with checkStoragePermission using the stored code and track index.
     */
    private void requestSettingsPermission( int requestCode, final int requestType )
    {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.dradenor.MahmoudKhalilAlHusaryQuran" ) );
                                startActivityForResult( intent, 50 );
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                } );
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. The
     * expander, carrying the id, the stored modes and the owner class, is put in the manager's
     * static slot before the service starts, and the intent itself carries only resource ids and
     * the save file name. The result comes back as PLAYLIST_EXPANDED, which also hides the refresh
     * progress shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340048_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.id = "Audio340048/playlist_817945_548182_340048";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio340048_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340048_track_files );
        intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340048_track_titles );
        intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340048_track_descriptions );
        intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340048_track_types );
        intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340048_playlist.json" );
        // SAVE_AFTER_EXPANDING is set, and the EXPANDED handler below does not call savePlaylist,
        // unlike the LOADED one.
        intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        showRefreshing();
    }

    /**
     * When preferences are available, the result is the stored REPEAT_MODE name, or OFF when none
     * is stored. The playlist and service modes are used only when preferences can't be obtained.
     * An unknown stored name makes valueOf throw.
     */
    private RepeatMode loadRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences( "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE );
        if ( preferences != null )
        {
            repeatMode = RepeatMode.valueOf( preferences.getString( "REPEAT_MODE",
                    RepeatMode.OFF.name() ) );
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like loadRepeatMode with the PLAYLIST_MODE key and a SEQUENTIAL default, so the stored
     * value, not the playlist, normally decides the mode.
     */
    private ShuffleMode loadShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences( "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE );
        if ( preferences != null )
        {
            shuffleMode = ShuffleMode.valueOf( preferences.getString( "PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name() ) );
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Looks up the total-time view once and keeps it; a missing view makes this a no-op.
     */
    private void setTotalTime( String text )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText( text );
        }
    }

    /**
     * Installs the adapter on first use, or hands it the current playlist, and restores the scroll
     * position saved by savePosition. It then starts the first track if a refresh asked for that.
     * With no RecyclerView nothing happens.
     */
    private void refreshList()
    {
        if ( recyclerView == null )
        {
            return;
        }

        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio340048 ));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // getPreferences is this activity's own private file, separate from the shared file that
        // holds the shuffle and repeat modes.
        SharedPreferences preferences = getPreferences( MODE_PRIVATE );
        if ( preferences != null )
        {
            int listIndex = preferences.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        if ( pendingRefresh && playlist != null && audioService != null )
        {
            // Start the new play list if the service is stopped
            // or it's paused and playing a different play list.
            boolean playingOurPlaylist = playlist.isSameAs( audioService.getPlaylist() );
            // Starting is skipped while anything is playing or while our own playlist is paused,
            // so a refresh doesn't interrupt playback.
            if ( audioService.isStopped() || ( audioService.isPaused() && !playingOurPlaylist ) )
            {
                playTrack( 0 );
            }

            pendingRefresh = false;
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which. Back, or touching outside the
     * dialog, goes to the cancel listener instead.
     */
    private void showConfirmDialog( String message,
            DialogInterface.OnClickListener yesNoListener,
            DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * The progress layout needs the refresh item from onCreateOptionsMenu; until that exists, the
     * request is remembered and replayed there.
     */
    private void showRefreshing()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        // Cleared even when there is no menu item, so a later menu build won't show progress for a
        // refresh that has finished.
        startProgressWhenReady = false;
    }

    /**
     * The playlist is passed through the manager's static slot rather than the intent, so it must
     * be set before startService. Called from onStop and after a load.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.action.SAVE", null, this, Audio340048_PlaylistManager.class );
        intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340048_playlist.json");

        Audio340048_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private void savePosition()
    {
        if ( layoutManager != null )
        {
            // Get current list position and save for when activity restarts.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; the top position is
            // saved instead.
            if ( index == -1 )
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences( MODE_PRIVATE );
            if ( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", index );

                    if ( playlist != null )
                    {
                        // The playback state and the current index are stored next to the scroll
                        // position in this activity's own preferences.
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Also caches blinkView, which the blink runnable and the state handling rely on.
     */
    private void setCurrentTime( String text )
    {
        if ( blinkView == null )
        {
            blinkView = (TextView) findViewById( R.id.time_current );
        }

        if ( blinkView != null )
        {
            blinkView.setText( text );
        }
    }

    /**
     * statusText is stored even when the view can't be found, so it is still saved for a rotation.
     */
    private void setTrackTitle( String text )
    {
        statusText = text;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText( text );
        }
    }

    /**
     * Maps the sound type codes 1, 2 and 4 to their display names; these are the same values sent
     * to SetRingtoneService. Any other value throws, and each caller shown passes only 1, 2 or 4.
     */
    private String getSoundTypeName( int soundType )
    {
        int nameId;

        switch ( soundType )
        {
            case 4:
                nameId = R.string.alarm_sound;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 1:
                nameId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + soundType );
        }

        return getString( nameId );
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index and a track that
     * isn't a live stream, and for ringtones also checks telephony. The first failing check is
     * reported in a toast. Only when all pass does SetRingtoneService get the item, the playlist
     * folder and the type.
     */
    private void setAsSound( int trackIndex, int soundType )
    {
        // Check whether there is external storage before trying to set sound.
        String externalStorageState = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( externalStorageState ) )
        {
            // External storage is available so we can set the sound type.
            if ( playlist == null )
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                return;
            }

            // Get the playlist item for this track index.
            AudioItem audioItem = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
            if ( audioItem == null )
            {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }
            else if ( audioItem.type.isLiveStream() )
            {
                Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
                return;
            }
            else if ( !hasTelephony() && soundType == 1 )
            {
                Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                return;
            }

            // Start the intent service to get the sound set up.
            Intent intent = new Intent( this, SetRingtoneService.class );
            intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", audioItem );
            intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
            intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType );
            startService( intent );
        }
        else
        {
            Toast.makeText( this,
                    getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( soundType ) ),
                    Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager
     * is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        if ( telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
        {
            return false;
        }

        return true;
    }

    /**
     * Marks the index as current in our playlist, then plays it through the service only if both
     * the adapter and the service exist; otherwise only the index changes. The item is taken from
     * the adapter, so refreshList must have run first.
     */
    private void playTrack( int index )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }

        // If we have a valid track then start playing it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem( index ) : null;
        if ( audioItem != null && audioService != null )
        {
            // Set the service's playlist.
            audioService.setPlaylist( playlist );
            audioService.trackIndex = 0;
            audioService.setAutoPlay( false );

            // Start the service running with the media player started.
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            // TRACK_INDEX tells the service which track to start; the playlist itself was handed
            // over just above.
            intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index );
            startService( intent );

            // Look up the title view again on the next update.
            trackTitleView = null;

            // Clearing trackTitleView makes updatePlaybackUi take the title from the service,
            // since it does so only when that view is null. If the service is not yet bound, the
            // same play intent is used to bind, and the connection callback then redraws.
            if ( !serviceBound )
            {
                serviceStarted = true;
                bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service is playing our playlist;
     * playback of another playlist leaves the play button visible here.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        boolean isPlaying = playing && isPlayingOurPlaylist();

        // Show either the play or the pause button.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( isPlaying )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( isPlaying )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Re-reads the seek bar, fills it from the service and installs a fresh seek listener each
     * time. The bar is disabled and left alone when there is no service or the service plays
     * another playlist. The max, the position, both times and the one-second poller are set up
     * only when the service has a track.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar == null )
        {
            return;
        }

        if ( audioService == null || !isPlayingOurPlaylist() )
        {
            seekBar.setEnabled( false );
            return;
        }

        seekBar.setEnabled( true );

        if ( audioService.hasTrack() )
        {
            // Set max time.
            seekBar.setMax( audioService.getDuration() );

            // The title is taken from the service only when no title view is cached, which
            // playTrack and onStop arrange by clearing it.
            if ( trackTitleView == null )
            {
                setTrackTitle( audioService.getNowPlayingText() );
            }

            // Set current time.
            int seekPos = audioService.getPosition();
            // -1 means no position is known, so the bar and the time start at zero.
            if ( seekPos != -1 )
            {
                seekBar.setProgress( seekPos );
                setCurrentTime( TimeFormatter.format( seekPos ) );
            }
            else
            {
                seekBar.setProgress( 0 );
                setCurrentTime( "0:00" );
            }

            int duration = audioService.getDuration();
            // A duration of -1 shows 0:00 as the total time.
            if ( duration != -1 )
            {
                setTotalTime( TimeFormatter.format( duration ) );
            }
            else
            {
                setTotalTime( "0:00" );
            }

            // If the track is playing then keep updating the progress.
            if ( audioService.isPlaying() )
            {
                // Started only while playing; progressUpdater then reposts itself until playback
                // stops.
                seekBar.postDelayed( progressUpdater, 1000 );
            }
        }
        else
        {
            seekBar.setProgress( 0 );
        }

        // Respond to clicks on the SeekBar.
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                // Only drags by the user cause a seek. setProgress calls from the poller and the
                // receiver also land here, but with fromUser false.
                if ( fromUser )
                {
                    if ( audioService != null )
                    {
                        // The playlist is checked again at drag time, because the service may have
                        // switched playlists since the listener was installed. The time text
                        // follows the drag either way.
                        if ( isPlayingOurPlaylist() )
                        {
                            audioService.seekTo( progress );
                        }

                        setCurrentTime( TimeFormatter.format( progress ) );
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch( SeekBar seekBar )
            {
            }

            @Override
            public final void onStopTrackingTouch( SeekBar seekBar )
            {
            }
        }); // SeekBar.OnSeekBarChangeListener()

        // audioService can't be null here because of the early return above.
        updatePlayPauseButtons( audioService.isPlaying() );
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast( String text )
    {
        if ( text != null && text.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * Compares with Playlist.isSameAs rather than by reference, so a freshly loaded copy of the
     * same playlist still counts as ours.
     */
    private boolean isPlayingOurPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }


    /**
     * Null is never new. Any other string is new unless it equals lastFailedUrl.
     */
    private boolean hasNewUrl( String html )
    {
        return html != null && !html.equals( lastFailedUrl );
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The activity class list comes from a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }


    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }


    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Audio340048_activity_title );
    }

    /**
     * The decision is left to the shared ad policy.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return helper.isAllowed( this,"none" );
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        // After the base refresh, a banner is loaded into the content ad layout, as onCreate also
        // does.
        AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * -1 means no controls color is given; otherwise the player-controls background takes the
     * color. The action bar color then drives the button and text tints in applyThemeColors.
     */
    @Override
    protected final void applyColors( int colorControls, int colorActionBar )
    {
        if ( colorControls != -1 )
        {
            controlsColor = colorControls;
            LinearLayout musicPlayer = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicPlayer != null )
            {
                musicPlayer.setBackgroundColor( controlsColor );
            }
        }
        applyThemeColors(colorActionBar);

    }

    /**
     * Works out activeColor and inactiveColor, then tints the transport buttons and the time and
     * title texts active and the shuffle and repeat indicators inactive. updateShuffleIndicator
     * and updateRepeatIndicator later switch an indicator to active when its mode is on.
     */
    private void applyThemeColors( int color )
    {
        // Tint the play, pause, prev, and next buttons, and the track title, current time,
        // and total time.
        if ( color == -1 )
        {
            // No color given so derive the active color from the toolbar theme.
            int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            // With no color given and no toolbar theme, activeColor keeps its previous value.
            if ( toolbarTheme != 0 )
            {
                color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        // inactiveColor equals activeColor unless a toolbar theme supplies a secondary text color.
        inactiveColor = activeColor;

        // For themes with a toolbar theme set a separate inactive color.
        int theme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if ( theme != 0 )
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, theme ), activeColor );
        }

        // Set the active color on some of the music control buttons.
        ImageView imageView = (ImageView) findViewById( R.id.play );
        if ( imageView != null )
        {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView) findViewById( R.id.pause );
        if ( imageView != null )
        {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView textView = (TextView) findViewById( R.id.track_title );
        if ( textView != null )
        {
            textView.setTextColor( activeColor );
        }

        // Tint the current time.
        textView = (TextView) findViewById( R.id.time_current );
        if ( textView != null )
        {
            textView.setTextColor( activeColor );
        }

        imageView = (ImageView) findViewById( R.id.prev );
        if ( imageView != null )
        {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView) findViewById( R.id.next );
        if ( imageView != null )
        {
            imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }


        // Set the inactive color on the shuffle and repeat mode buttons.
        // If a mode is on then its indicator sets the active color.
        imageView = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( imageView != null )
        {
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }

        textView = (TextView) findViewById( R.id.time_total );
        if ( textView != null )
        {
            textView.setTextColor( activeColor );
        }
    }

    /**
     * Each entry uses its group id for the action and its item id for the track index, which
     * onContextItemSelected reads back through getItemId. Track info (group 6) is added only when
     * the item exists, and ringtone (group 1) also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int index )
    {
        if ( playlist != null && playlist.isValidIndex( index ) )
        {
            AudioItem item = playlist.getItem( index );

            // Set the context menu title and show the track info menu item for all track types.
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if ( ringtoneEnabled && hasTelephony() )
            {
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationEnabled )
            {
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmEnabled )
            {
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareEnabled )
            {
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Negative indices, such as -1, are ignored; any other index is played through playTrack.
     */
    @Override
    public final void onItemClick( int index )
    {
        // Play the clicked list item.
        if ( index < 0 )
        {
            return;
        }

        playTrack( index );

        getAnalyticsEvent();
        getString(R.string.Audio340048_activity_title);
    }

    /**
     * Code 50 is the WRITE_SETTINGS screen opened by requestSettingsPermission. With the grant,
     * the stored request goes on to the storage check; without it, the request is dropped. Other
     * codes only reach the base class.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode )
        {
            case 50:    // WRITE_SETTINGS permission result.
            {
                if ( canWriteSettings() )
                {
                    if ( pendingRequestCode != -1 && pendingRequestType != -1 )
                    {
                        checkStoragePermission( pendingRequestCode, pendingRequestType );
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }

                break;
            }

            default:
            {
                break;
            }
        }


        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id. Play, pause and stop work only once the service is
     * connected. Prev and next go through the service when it plays our playlist, and otherwise
     * just move this screen's current index.
     */
    @Override
    public void onClick( View view )
    {
        if ( view == null )
        {
            return;
        }

        int id = view.getId();
        if ( id == R.id.play )                      // Play
        {
            // Play hands our playlist to the service even if it was playing another one, then asks
            // it to play our current index, or 0 when there is no playlist.
            if ( audioService != null )
            {
                // Set the service's playlist.
                audioService.setPlaylist( playlist );
                audioService.trackIndex = 0;

                // Create intent to play the selected track.
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index );
                intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0 );
                startService( intent );

                getAnalyticsEvent();
                getString(R.string.Audio340048_activity_title);
            }
        }
        else if ( id == R.id.pause )
        {
            // Pause Playing
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if ( id == R.id.stop )
        {
            // Stop playing
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        }
        else if ( id == R.id.prev )
        {
            // Previous track.
            if ( isPlayingOurPlaylist() )
            {
                // Ask the service to go to the previous track.
                Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else if ( playlist != null )
            {
                // Without our playlist in the service, the index moves locally and the list is
                // redrawn, but nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.next )
        {
            // Next track.
            if ( isPlayingOurPlaylist() )
            {
                // Ask the service to go to the next track.
                Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            else if ( playlist != null )
            {
                playlist.advance( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // The stored mode decides the toggle: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            ShuffleMode listMode = loadShuffleMode();
            if ( listMode == ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast announcing
            // each step.
            RepeatMode loopMode = loadRepeatMode();
            switch ( loopMode )
            {
                case OFF:
                    setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
            }
        }
    }

    /**
     * The item id carries the track index set in onCreateItemContextMenu, and the group id picks
     * the action; an item id of -1 goes to the base class. Each handled group returns true, even
     * when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected( MenuItem contextMenu )
    {
        // Get the selected item.
        final int index = contextMenu.getItemId();
        if ( index == -1 )
        {
            return super.onContextItemSelected( contextMenu );
        }

        Intent intent;
        boolean success = true;
        switch ( contextMenu.getGroupId() )
        {
            // WRITE_SETTINGS is asked for first if it is missing; its result path then runs
            // checkStoragePermission with the same code and index. The notification and alarm
            // cases follow the same chain.
            case 1:                 // Set track as phone ringtone.
                if ( ringtoneEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        checkStoragePermission( 1, index );
                    }
                    else
                    {
                        requestSettingsPermission( 1, index );
                    }
                }
                break;

            case 2:                 // Set track as notification sound.
                if ( notificationEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        checkStoragePermission( 2, index );
                    }
                    else
                    {
                        requestSettingsPermission( 2, index );
                    }
                }
                break;

            // Code 3 becomes sound type 4 once both permissions are held.
            case 3:                 // Set track as alarm sound.
                if ( alarmEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        checkStoragePermission( 3, index );
                    }
                    else
                    {
                        requestSettingsPermission( 3, index );
                    }
                }
                break;

            case 4:                 // Share the selected track.
                if ( shareEnabled )
                {
                    if ( playlist != null )
                    {
                        AudioItem pi = playlist.getItem( index );
                        if ( pi != null )
                        {
                            // An empty description falls back to listening_to with the app name,
                            // as the share menu item does.
                            String text = getNowPlayingText( pi );
                            if ( text.length() == 0 )
                            {
                                // Make the generic "I'm listening to" text.
                                text = getString( R.string.listening_to,
                                        ThemeColors.getAppName( this, themeId ) );
                            }

                            intent = new Intent();
                            intent.setAction( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, text );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            break;
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        break;
                    }

                    if ( intent != null )
                    {
                        startActivity( intent );
                    }
                }
                break;

            case 6:                 // Show track info.
                if ( playlist != null )
                {
                    AudioItem pi = playlist.getItem( index );
                    if ( pi != null )
                    {
                        pi.type.isLiveStream();

                        // Save the item we're going to get info for so we can re-run it if necessary.
                        pendingItem = pi;

                        // showDialog(3) shows the progress dialog, and its onPrepareDialog starts
                        // the metadata query for pendingItem.
                        showDialog( 3 );
                    }
                }
                break;

            // With the cache service bound, the download is requested directly with the play flag
            // true. Otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache service.
            case 11:                // Load the selected track into the cache and play it.
                if ( playlist != null )
                {
                    AudioItem pi = playlist.getItem( index );
                    if ( pi != null && pi.isDownloadable() && !pi.type.isLiveStream() )      // If loadable...
                    {
                        if ( cacheService != null )
                        {
                            cacheService.downloadFile( pi.uri, false, true );
                        }
                        else
                        {
                            Intent downloadIntent = new Intent( "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", pi.uri );
                            downloadIntent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true );
                            startService( downloadIntent );
                        }
                    }
                }
                break;

            // Works the same as case 11 but without playing, which is why both flags are false.
            case 12:                // Load the selected track into the cache.
                if ( playlist != null )
                {
                    AudioItem pi = playlist.getItem( index );
                    if ( pi != null && pi.isDownloadable() && !pi.type.isLiveStream() )      // If loadable...
                    {
                        if ( cacheService != null )
                        {
                            cacheService.downloadFile( pi.uri, false, false );
                        }
                        else
                        {
                            // Ask the audio cache service to load this track.
                            Intent downloadIntent = new Intent( "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", pi.uri );
                            downloadIntent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:                // Cancel download of the selected track.
                if ( playlist != null && cacheService != null )
                {
                    AudioItem pi = playlist.getItem( index );
                    if ( pi != null )
                    {
                        cacheService.cancelDownload( pi.uri );
                    }
                }
                break;

            // Both ids play the selected track.
            case 14:                // Play the selected track.
            case 15:
                playTrack( index );
                break;

            // Pause and stop act only when the service plays our playlist and the selected row is
            // its current index; other rows are ignored.
            case 16:                // Pause the selected track.
                {
                    boolean isCurrentTrack = audioService != null && playlist != null &&
                            playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
                    if ( isCurrentTrack )
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay( false );

                        intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }
                    break;
                }

            case 17:                // Stop the selected track.
                {
                    boolean isCurrentTrack = audioService != null && playlist != null &&
                            playlist.isSameAs( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( index );
                    if ( isCurrentTrack )
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay( false );

                        intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService( intent );
                    }
                    break;
                }

            // The current track is sought back to zero in the service. Any other track only has
            // its stored progress set to zero, which needs the cache service. The list is redrawn
            // whenever something changed.
            case 18:                // Reset the selected track.
            {
                boolean    updateList = false;

                if ( audioService != null && playlist != null )
                {
                    boolean isCurrentTrack = playlist.isSameAs( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( index );
                    if ( isCurrentTrack )
                    {
                        // Reset the current track to its start.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );

                        // Reset the progress of the current item.
                        if ( cacheService != null )
                        {
                            // Cache records are keyed by the track's URI, as in the other cache
                            // calls here.
                            cacheService.setItemProgress( playlist.getUri( index ), 0 );
                        }

                        updateList = true;
                    }
                    else if ( cacheService != null )
                    {
                        // Reset the progress of the selected item.
                        cacheService.setItemProgress( playlist.getUri( index ), 0 );

                        updateList = true;
                    }

                    if ( updateList )
                    {
                        // Redraw the list to show the reset progress.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // With the cache service bound, the file is deleted directly; otherwise a DELETE
            // intent asks the service to do it.
            case 19:                // Unload the selected track from the cache.
                if ( playlist != null )
                {
                    AudioItem pi = playlist.getItem( index );
                    if ( pi != null )
                    {
                        if ( cacheService != null )
                        {
                            cacheService.deleteCachedFile( pi.uri );
                        }
                        else
                        {
                            // Ask the audio cache service to delete this track.
                            Intent deleteIntent = new Intent( "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", pi.uri );
                            startService( deleteIntent );
                        }
                    }
                }
                break;

            default:
                success = super.onContextItemSelected( contextMenu );
                break;
        }

        getAnalyticsEvent();
        getString(R.string.Audio340048_activity_title);

        return success;
    }

    /**
     * Inflates the player controls, wires the buttons, sets up the list and restores dialog and
     * menu state from a saved bundle. The playlist then comes from resources at once when it isn't
     * expandable, or later through the manager when it is or when the manager is already busy.
     * Theming runs last, so it finds the inflated controls.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setActivityTitle( R.string.Audio340048_activity_title );

        ViewStub playerControlsStub = (ViewStub) findViewById( R.id.music_controls );
        if ( playerControlsStub != null )
        {
            playerControlsStub.setLayoutResource( R.layout.music_controls );
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            playerControlsStub.setInflatedId( -1 );
            View playerControlsView = playerControlsStub.inflate();
            if ( playerControlsView == null )
            {
                playerControlsStub.setVisibility( View.GONE );
            }
        }

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        // Set up the rest of the controls.
        ImageButton button = (ImageButton) findViewById( R.id.prev );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = (ImageButton) findViewById( R.id.next );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }

        button = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( button != null )
        {
            button.setOnClickListener( this );
        }



        // Several handlers use recyclerView without a null check, so the layout must provide this
        // id.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( themeId == -1 )
        {
            themeId = ThemeColors.getThemeId( this );
        }

        boolean restoringTrackInfo = false;
        if ( savedInstanceState != null )
        {
            // Restore the various internal variables so a rotation in the track info dialog
            // doesn't force us to reload the track info and/or display the "Get track info"
            // progress or the track info dialog.
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString( "LastBad7Html" );

            pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A pending query also counts as restoring, so the load below doesn't use the normal
            // maximum age.
            if ( pendingItem != null )
            {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackYear = savedInstanceState.getString( "TrackInfoYear" );
            trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                // The restored title is shown at once, so the screen isn't blank until the service
                // reports.
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Reset on each creation; it is not part of the saved state.
        pendingRefresh = false;

        // Load the playlist unless the playlist manager is already busy with it.
        if ( !Audio340048_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // Expandable playlists are loaded from the saved file through the manager; other
            // playlists are built from the four resource arrays right away.
            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio340048_track_types,
                    R.array.Audio340048_track_files );
            if ( playlistExpandable )
            {
                needRefresh = true;
                // 86400000 ms is 24 hours, the normal maximum age passed for the saved file. While
                // the track-info dialog is shown or being restored, 0 is passed instead.
                requestPlaylistLoad( !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L );
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.id = "Audio340048/playlist_817945_548182_340048";
                expander = expander.fromResources( this,
                        R.array.Audio340048_track_files,
                        R.array.Audio340048_track_titles,
                        R.array.Audio340048_track_descriptions,
                        R.array.Audio340048_track_types );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                // Built with the same id, the stored modes and the owner class that expandPlaylist
                // uses.
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // With the manager busy, its broadcast will deliver the list. Expandability is
            // recomputed only on a fresh start, because a restore already carries it.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio340048_track_types,
                        R.array.Audio340048_track_files );
                needRefresh = playlistExpandable;
            }

            // An expansion in flight shows the refresh progress now, or once the menu exists.
            if ( Audio340048_PlaylistManager.isExpanding( this ) )
            {
                showRefreshing();
            }
        }

        // Set the volume control for the music stream.
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdManager.loadBanner( this, adLayout );

        // The rotation at creation is kept in displayRotation.
        Display display = ((WindowManager)getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null )
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors( -1 );
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while metadata
     * loads; onPrepareDialog fills both. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;

        switch ( id )
        {
            case 2:         // Show track info dialog.
            {
                LayoutInflater inflater = LayoutInflater.from( this );
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                AlertDialog.Builder builder = new AlertDialog.Builder( this )
                        .setCancelable(true)
                        .setView( trackInfoView )
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // doesn't restore the dialog's state as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener( new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } );

                dialog = builder.create();
                break;
            }

            case 3:         // Show "Getting track info" progress dialog.
            {
                ProgressDialog pd = new ProgressDialog( this );
                pd.setMessage( getString( R.string.getting_track_info ) );
                pd.setIndeterminate( true );
                pd.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the query and forgets the item, and
                        // removeDialog drops the dialog so the next request builds a new one. With
                        // no task running, only the dialog closes.
                        if ( infoTask != null )
                        {
                            infoTask.cancel( true );
                            infoTask = null;
                            pendingItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );

                dialog = pd;
                break;
            }

            default:
                return super.onCreateDialog( id );
        }

        return dialog;
    }

    /**
     * Keeps the share action always visible when sharing is on, and keeps the refresh item only
     * when needRefresh is set. A deferred refresh progress is applied here because refreshItem now
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( showShareOption )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( needRefresh )
        {
            refreshItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady )
            {
                showRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.createOptionsMenu( menuInflater, menu);
    }

    /**
     * Cancels a running metadata query and drops the item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if ( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Refresh saves the scroll position first, then expands the playlist again. Repeat choices
     * need a playlist. Shuffle choices set success to false, so the base class also receives them
     * after the mode is applied.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean success = true;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            case R.id.refresh:
                // Save the list position and expand the playlist again.
                savePosition();
                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Audio340048_activity_title);
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.OFF, null );
                }
                else
                {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                }
                else
                {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                }
                else
                {
                    success = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( ShuffleMode.SEQUENTIAL, null );
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( ShuffleMode.SHUFFLE, null );
                success = false;
                break;

            case R.id.stop:
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;

            // The share text comes from the service's current track when it has one, otherwise
            // from our current item, and falls back to listening_to with the app name.
            case R.id.share:
            {
                // Share the currently playing track.
                String nowPlayingText = "";
                if ( audioService != null && audioService.hasTrack() )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if ( trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals( getString( R.string.no_track ) ) )
                    {
                        nowPlayingText = getString( R.string.listening_to, trackTitle );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.isRemote() )
                    {
                        if ( nowPlayingText.length() > 0 )
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText( audioItem );
                }


                if ( nowPlayingText.length() == 0 )
                {
                    // Make the generic "I'm listening to" text.
                    nowPlayingText = getString( R.string.listening_to,
                            ThemeColors.getAppName( this, themeId ) );
                }

                Intent intent = new Intent();
                intent.setAction( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                startActivity( intent );
                break;
            }

            default:
                success = false;
                break;
        }

        // If the selection wasn't handled here then let the parent
        // class respond to it.
        if ( !success )
        {
            success = super.onOptionsItemSelected( item );
        }

        return success;
    }

    /**
     * The scroll position and playback state are saved on each pause, so refreshList finds them on
     * return.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }


    /**
     * Dialog 2 shows each section (heading, rule line and text) only when its field is non-empty.
     * Dialog 3 starts the metadata query for pendingItem, choosing a stream, asset or file task by
     * the kind of item.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        if ( id == 2 )
        {
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( titleView != null )
                {
                    // A blank title shows track_has_no_title instead.
                    String textString = ( trackTitle != null && trackTitle.length() > 0 ) ? trackTitle : getString( R.string.track_has_no_title );
                    titleView.setText( textString );
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackArtist != null && trackArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if ( artistView != null )
                    {
                        artistView.setText( trackArtist );
                        artistView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.GONE );
                    }
                    if ( artistView != null )
                    {
                        artistView.setVisibility( View.GONE );
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackAlbum != null && trackAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if ( albumView != null )
                    {
                        albumView.setText( trackAlbum );
                        albumView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.GONE );
                    }
                    if ( albumView != null )
                    {
                        albumView.setVisibility( View.GONE );
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackYear != null && trackYear.length() > 0 )
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if ( yearView != null )
                    {
                        yearView.setText( trackYear );
                        yearView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.GONE );
                    }
                    if ( yearView != null )
                    {
                        yearView.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackShoutcast != null && trackShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastView != null )
                    {
                        shoutcastView.setText( trackShoutcast );
                        shoutcastView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if ( shoutcastView != null )
                    {
                        shoutcastView.setVisibility( View.GONE );
                    }
                }


                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackDescription != null && trackDescription.length() > 0 )
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionView != null )
                    {
                        descriptionView.setText( trackDescription );
                        descriptionView.setVisibility( View.VISIBLE );

                        // Restore the scroll position once the view has been laid out.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById( R.id.scrollview );

                        if ( scroll != null )
                        {
                            // Posted, so the scroll runs after layout, when the content is tall
                            // enough for the saved offset.
                            scroll.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }

                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if ( descriptionView != null )
                    {
                        descriptionView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == 3 )
        {
            final AudioItem item = pendingItem;
            if ( item != null )
            {
                if ( item.type.isLiveStream() )
                {
                    // A live stream is queried only when hasNewUrl accepts its URL. Otherwise the
                    // dialog shows title and description only.
                    if ( hasNewUrl( item.uri ) )
                    {
                        pendingItem = item;

                        StreamInfoTask.DownloadListener streamInfoListener = new Audio340048DownloadListener( this, item );

                        StreamInfoTask streamTask = new StreamInfoTask( streamInfoListener );
                        infoTask = streamTask;
                        streamTask.execute( new String[]{ item.uri } );
                    }
                    else
                    {
                        showTrackInfo( item, DownloadResult.empty() );
                    }
                }
                else
                {
                    pendingItem = item;

                    TrackInfoListener infoListener = new Audio340048TrackInfoListener( this, item );

                    if ( item.isAsset() )
                    {
                        AssetInfoTask assetTask = new AssetInfoTask( infoListener );
                        infoTask = assetTask;
                        try
                        {
                            String url = item.uri;
                            String currentFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are folder/uri when the playlist has a folder; for
                            // example, folder tracks and uri a.mp3 open tracks/a.mp3. Otherwise
                            // the uri alone is used.
                            String path = ( currentFolder != null && !"".equals( currentFolder ) ) ?
                                    ( currentFolder + "/" + url ) :
                                    url;
                            assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
                        }
                        catch ( IOException e )
                        {
                            // If the asset can't be opened, the task state is cleared and the info
                            // dialog is still shown through a posted runnable.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if ( handler != null )
                            {
                                handler.post( new Audio340048ShowTrackInfoRunnable( this, item ) );
                            }
                        }
                    }
                    else
                    {
                        // The uri of any other item goes to FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask( infoListener );
                        infoTask = fileTask;
                        fileTask.execute( new String[]{ item.uri } );
                    }
                }
            }
            else
            {
                // No pending item, for example after a restore without one: the progress dialog is
                // removed and unable_to_get_track_info shown in a posted runnable, after showDialog
                // has finished.
                if ( handler != null )
                {
                    handler.post( new Audio340048TrackInfoErrorRunnable( this ) );
                }
            }
        }
    }

    /**
     * Checks the radio items that match the stored modes. Any shuffle mode other than SEQUENTIAL
     * counts as on, and OFF is the default repeat choice.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem subItem;
        MenuItem item;

        item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                ShuffleMode listMode = loadShuffleMode();

                boolean shuffleOn = ( listMode != ShuffleMode.SEQUENTIAL );
                subItem = subMenu.findItem( shuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off );
                if ( subItem != null )
                {
                    subItem.setChecked( true );
                }
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                RepeatMode loopMode = loadRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch ( loopMode )
                {
                    case ONE_TRACK:     // Repeat this track.
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:        // Repeat all tracks.
                        repeatId = R.id.repeat_mode_all;
                        break;
                }

                subItem = subMenu.findItem( repeatId );
                if ( subItem != null )
                {
                    subItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Maps codes 1, 2 and 3 to sound types 1, 2 and 4 for the stored track index, and acts only on
     * a grant; an empty result array means the prompt was dismissed. The pending values are
     * cleared after every outcome, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingRequestType, 1 );
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingRequestType, 2 );
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsSound( pendingRequestType, 4 );
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An earlier expansion is repeated, a saved
     * playlist is reloaded with the one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio340048_PlaylistManager.getStatus( this );
            if ( playlistStatus == PlaylistStatus.EXPANDED )
            {
                // The playlist was expanded before so expand it again.
                expandPlaylist();
            }
            else if ( playlistStatus == PlaylistStatus.SAVED )
            {
                // Otherwise load the saved playlist.
                requestPlaylistLoad( 86400000 );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a recreation for a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads. The scroll offset is taken only while the info
     * dialog shows, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Save the state for rotation.
        if ( pendingItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }

        outState.putString( "LastBad7Html", lastFailedUrl );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        if ( showingTrackInfo && trackInfoView != null )
        {
            View view = trackInfoView.findViewById( R.id.scrollview );
            if ( view != null )
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackTitle );
        outState.putString( "TrackInfoAlbum", trackAlbum );
        outState.putString( "TrackInfoArtist", trackArtist );
        outState.putString( "TrackInfoYear", trackYear );
        outState.putString( "TrackInfoShoutcast", trackShoutcast );
        outState.putString( "TrackInfoDescription", trackDescription );

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefresh );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }


    /**
     * Binds the playback service unless a bind is already up or pending, binds the cache service
     * every time and registers the three receivers if they are not registered. bindService
     * completes asynchronously, so the UI pass at the end may run before either connection, and
     * the connection callbacks redraw once the services arrive.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reload the player type from the preferences.
        this.playerType = PodcastPreferences.getPlayerType( this );

        // If we don't already have a connection to the service then bind to it now.
        if ( !serviceBound && !serviceStarted )
        {
            serviceStarted = true;

            // PLAYER_TYPE 0 matches the value the play button sends.
            final Intent intent = new Intent( "com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0 );
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
        }
        // onStop unbinds this connection every time, so each start binds it again.
        bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

        if ( this.audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            this.audioServiceReceiver = new AudioServiceReceiver();
            if ( this.audioServiceReceiver != null )
            {
                registerReceiver( this.audioServiceReceiver, intentFilter );
            }
        }

        if ( this.ringtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if ( this.ringtoneReceiver != null )
            {
                registerReceiver( this.ringtoneReceiver, intentFilter );
            }
        }

        // Register for broadcast messages from the playlist manager service.
        if ( this.playlistReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            this.playlistReceiver = new PlaylistManagerReceiver();
            if ( this.playlistReceiver != null )
            {
                registerReceiver( this.playlistReceiver, intentFilter );
            }
        }

        // Update all the displays based on the current state of the playlist and the playback service.
        updatePlaybackUi();
    }


    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Check the action to see whether it was completed or there was an error.
            if ( !"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Applies playlists delivered by the manager. LOADED and EXPANDED install the manager's
     * current playlist, push it to the service, refresh the list and restart the cache sync.
     * NOT_LOADED falls back to expansion, and ERROR hides the refresh progress after a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Playlist was loaded so update the display.
                // Remember whether the service is playing our playlist.
                boolean playingPlaylist = audioService != null &&
                        ( ( audioService.getPlaylist() == null ) ||
                                audioService.getPlaylist().isSameAs( playlist ) );

                // Get the loaded playlist from the playlist manager.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                // playingPlaylist above was worked out against the old playlist, before it is
                // replaced; a service with no playlist counts as playing ours.
                Playlist loaded = Audio340048_PlaylistManager.getCurrentPlaylist();
                if ( loaded != null )
                {
                    playlist = loaded;
                    // The modes stored in preferences override whatever the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService( playlist );

                    refreshList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if ( cacheService != null )
                    {
                        // A running pass is cancelled and a new one started, because the old pass
                        // still holds the previous playlist it read at its start.
                        if ( cacheTask != null )
                        {
                            cacheTask.cancel( true );
                        }
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio340048.this;
                        cacheTask.execute();
                    }
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    // Save our possibly updated playlist to local storage.
                    savePlaylist();

                    // If were playing our playlist then update the service
                    // with our possibly updated playlist.
                    if ( playingPlaylist )
                    {
                        // With playingPlaylist true, the service is given the new list again at
                        // trackIndex 0.
                        audioService.setPlaylist( playlist );
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackUi();
                    // A paused track of ours resumes blinking, as in onServiceConnected.
                    if ( audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if ( blinker != null )
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No saved playlist was found so expand it.
                expandPlaylist();
            }
            else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Playlist was expanded so update the display.
                boolean playingPlaylist = audioService != null &&
                        ( ( audioService.getPlaylist() == null ) ||
                                audioService.getPlaylist().isSameAs( playlist ) );

                // Get the expanded playlist from the playlist manager.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio340048_PlaylistManager.getCurrentPlaylist();
                if ( loaded != null )
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService( playlist );

                    refreshList();
                    if ( cacheService != null )
                    {
                        if ( cacheTask != null )
                        {
                            cacheTask.cancel( true );
                        }
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio340048.this;
                        cacheTask.execute();
                    }
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    // Update the service with the new list.
                    if ( playingPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.trackIndex = 0;
                    }
                }

                // The progress is hidden even when the manager had no playlist to give.
                hideRefreshing();
            }
            else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340048.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // Get the error status.
                String statusText = intent.getStringExtra( "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS" );
                // This local shadows the statusText field, which is left unchanged. A missing
                // status ends handling, and valueOf needs a PlaylistStatus name.
                if ( statusText == null )
                {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf( statusText );
                switch ( status )
                {
                    // Save and load errors leave the screen as it is; only an expansion error
                    // hides the refresh progress.
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        // Hide the refreshing action item.
                        hideRefreshing();
                        break;
                }
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding
     * it, cancels the cache sync, unbinds both services and stops the blink. It then unregisters
     * the receivers and drops the cached views and the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it.
        if ( playlistExpandable && !Audio340048_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Unbind if we're bound, or a bind is still pending, so we don't leak the service.
        if ( serviceBound || serviceStarted )
        {
            // unbindService doesn't call onServiceDisconnected, so both flags are reset here for
            // the next onStart to bind again.
            unbindService( this.playbackConnection );
            serviceBound = false;
            serviceStarted = false;
        }
        // onServiceConnected starts blinking again if the service is still paused.
        if ( blinker != null )
        {
            blinker.stop();
        }
        if ( blinkView != null )
        {
            blinkView.setVisibility( View.VISIBLE );
        }
        // The cache connection is bound in every onStart, so it is unbound here without a check,
        // and cacheService is cleared by hand for the same reason as above.
        unbindService( this.cacheConnection );
        cacheBound = false;
        cacheService = null;

        // Release the broadcast receiver(s).
        if ( this.audioServiceReceiver != null )
        {
            unregisterReceiver( this.audioServiceReceiver );
            this.audioServiceReceiver = null;
        }

        if ( this.ringtoneReceiver != null )
        {
            unregisterReceiver( this.ringtoneReceiver );
            this.ringtoneReceiver = null;
        }

        if ( this.playlistReceiver != null )
        {
            unregisterReceiver( this.playlistReceiver );
            this.playlistReceiver = null;
        }

        // The cached views are dropped, so the next updates look them up again and
        // updatePlaybackUi takes the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshing();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }


}
