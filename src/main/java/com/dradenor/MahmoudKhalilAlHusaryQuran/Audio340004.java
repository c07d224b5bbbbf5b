/*
 * Shows one playlist of audio tracks in a RecyclerView above a bar of transport controls, and
 * mirrors the state of a bound AudioService that plays them. onStart binds AudioService and
 * AudioCacheService and registers three broadcast receivers; onStop saves, cancels the cache sync,
 * unbinds both services and unregisters the receivers. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Audio340004_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into a new playlist, a merge with the service's current
 * track and a fresh CacheSyncTask. Shuffle and repeat modes live in shared preferences and are
 * pushed to both the activity's playlist and the service. Row context menus start downloads, run a
 * permission flow to set a sound, or open a track info dialog filled by background info tasks.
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
 * Serves as the click listener for every transport button, so one onClick dispatches on view id,
 * and as the row click and context menu listener that PlaylistAdapter calls back with a row
 * position.
 */
public class Audio340004 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * Receives broadcasts from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        ///// METHODS //////////////////////////////////////////////////////

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service currently holds this activity's
            // playlist (isPlaylistActive), so playback of some other playlist never changes these
            // controls.
            if (!isPlaylistActive())
            {
                return;
            }

            // Handle response from AudioPlayerService
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                // The sender must put a PlaybackState constant name in the STATE extra; valueOf
                // has no fallback for a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is starting: the title is refreshed from the service, the pause
                    // button is shown, any pause blink is stopped and the bar and elapsed time go
                    // back to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);

                        if (blinkHelper != null)
                        {
                            if (currentTimeView != null)
                            {
                                // Stopping the blink can leave the label in its invisible phase,
                                // so visibility is forced back right after stop; the same pair is
                                // repeated in the Playing and Stopped branches.
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                    }
                    break;

                    // updateSeekBar resets the bar's max, position and both time labels from the
                    // service and restarts the once-a-second progressUpdater loop.
                    case Playing:
                    {
                        updateSeekBar();
                        updateControlButtons(true);

                        if (blinkHelper != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;

                    // While paused the elapsed time flashes; the BlinkTimer keeps running its
                    // Runnable, which toggles currentTimeView on each call.
                    case Paused:
                    {
                        updateControlButtons(false);

                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                    break;

                    case Stopped:
                    {
                        // seekBar is set to null in onStop, so it is looked up again here before
                        // being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updateControlButtons(false);

                        if (blinkHelper != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is cleared only when it shows something other than the
                        // no_track placeholder; a title already showing the placeholder is kept.
                        if ((null != statusText) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Rows draw per-track state, so the whole list is rebound after every state change
                // handled above.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same unit as the bar's max, which updateSeekBar takes
                    // from getDuration; a missing extra gives 0 and the label 0:00.
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder. A non-empty text is
                // blanked instead when the service is Stopped and the title currently shows
                // something other than the placeholder.
                if ((null == nowPlayingText) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
            {
                // Only a present message replaces the title; an error without one leaves the title
                // as it is.
                String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (null != errorMessage)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        ///// METHODS //////////////////////////////////////////////////////

        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions sent after SetRingtoneService
     * is started by setAsSound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        ///// METHODS //////////////////////////////////////////////////////

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from Audio340004_PlaylistManager after loadPlaylist, expandPlaylist or
     * savePlaylist start it. The new playlist is fetched from the manager's static
     * getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        ///// METHODS //////////////////////////////////////////////////////

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playerMatch is decided before the field is replaced: it stays true only when the
                // service exists and either holds no playlist or holds one that isSameAs the old
                // playlist.
                boolean playerMatch = true;

                if ((null == audioService) || ((null != audioService.getPlaylist()) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    playerMatch = false;
                }

                // Maintain the loaded playlist settings
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                // The modes read just above come from preferences, so the loaded playlist takes
                // the user's saved shuffle and repeat choices instead of the ones stored with it.
                Playlist newPlaylist = Audio340004_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    // mergePlaylistStatus copies the service's current track index and playback
                    // state onto the new playlist and hands it to the service when they belong
                    // together.
                    mergePlaylistStatus(playlist);

                    refreshList();
                    // The list can arrive after the cache connection.
                    if (cacheService != null)
                    {
                        // A running sync read the old playlist when it started, so it is cancelled
                        // and a new pass is started over the new one.
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340004.this;
                        cacheSyncTask.execute();
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist in case it changed
                    savePlaylist();

                    // If the service was playing this playlist, hand it the new one
                    if (playerMatch)
                    {
                        audioService.setPlaylist(playlist);
                        // trackIndex is set to 0 right after every setPlaylist call in this class,
                        // here and in playTrack, onClick, onServiceConnected and
                        // mergePlaylistStatus.
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // If we were paused, keep blinking the timer
                    if (audioService != null)
                    {
                        // Swapping the playlist does not pass through the Paused branch of
                        // AudioServiceReceiver, so the blink is started here when the service is
                        // paused on this playlist.
                        if (isPlaylistActive())
                        {
                            AudioService.PlaybackState playerState = audioService.getState();
                            if (playerState == AudioService.PlaybackState.Paused)
                            {
                                if (blinkHelper != null)
                                {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We've never loaded this playlist..
                expandPlaylist();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, except that the playlist is not saved again
                // (expandPlaylist sends SAVE_AFTER_EXPANDING), no blink is restarted, and the
                // refresh spinner is hidden whether or not a playlist arrived.
                boolean playerMatch = true;

                if ((null == audioService) || ((null != audioService.getPlaylist()) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    playerMatch = false;
                }

                // Maintain the loaded playlist settings
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio340004_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    mergePlaylistStatus(playlist);

                    refreshList();
                    if (cacheService != null)
                    {
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340004.this;
                        cacheSyncTask.execute();
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If the service was playing this playlist, hand it the new one
                    if (playerMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Stops the spinner that expandPlaylist showed, also when the manager had no
                // playlist to give.
                hideRefreshIcon();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS carries a PlaylistStatus constant name; only ERROR_EXPANDING changes the
                // screen, by stopping the refresh spinner that expandPlaylist started.
                String extraValue = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (null != extraValue)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(extraValue);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshIcon();
                        }
                        break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                        {
                            // Nothing to do here
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-item flags in line with the files on
     * disk and with what the service plays. activity must be set before execute, because its
     * fields are read through it once. The result is a Boolean that is true when any flag changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio340004 activity;

        @Override
        protected final Object doInBackground(Object[] param)
        {
            boolean cleanedUpItem = false;

            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            // With no playlist or no bound cache service there is nothing to reconcile, and the
            // result is false.
            if ((null != playlist) && (null != cacheService))
            {
                // Determine caching configuration
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadChecked = CacheSettings.isAutoDownloadEnabled();

                if (null != audioService)
                {
                    // Are we playing now?
                    boolean musicPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When this playlist is not the one playing, musicPlaying is false, so
                    // isPlayingItem no longer matters: the stop branch below fires on
                    // !musicPlaying alone and the live-state branch requires musicPlaying.
                    AudioItem playingItem = musicPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked on every pass, so onStop or a newer sync can end a
                    // long loop early.
                    for (int i = 0, iEnd = playlist.size(); (i < iEnd) && (!isCancelled()); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (null != item)
                        {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            if (cacheService.hasItem(url))
                            {
                                CacheItem itemState = cacheService.getItem(url);

                                // If the item is saved but the file is missing or caching is disabled, clear the flag
                                if (itemState.saved)
                                {
                                    // A saved flag survives only if caching is enabled and the
                                    // file at getItemPath exists; with caching turned off, every
                                    // saved flag in the playlist is cleared.
                                    boolean fileExists = cachingEnabled && (null != cacheService) && (null != url) && (0 < url.length()) && new File(cacheService.getItemPath(url)).exists();
                                    if (!fileExists)
                                    {
                                        cacheService.setItemSaved(url, false);
                                        cleanedUpItem = true;
                                    }
                                }

                                // Queued items are downloaded when auto download is on
                                CacheItem.CacheState state = itemState.state;
                                // A QUEUED item is downloaded with the same false, false arguments
                                // as the MENU_CACHE action; live streams and items that are not
                                // downloadable stay queued.
                                if (autoDownloadChecked && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            cacheService.downloadFile(item.uri, false, false);
                                        }
                                    }
                                }
                                // If the item is playing/streaming but the music isn't, stop the item
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!musicPlaying || !isPlayingItem))
                                {
                                    cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    cleanedUpItem = true;
                                }
                            }

                            // The current item is then given the service's live state. This is
                            // written on every pass while playing or paused, so cleanedUpItem is
                            // true whenever this playlist has such an item and the list is
                            // redrawn.
                            if (musicPlaying && isPlayingItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cleanedUpItem = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    cleanedUpItem = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the saved-file check runs; PLAYING, STREAMING
                    // and QUEUED states are left as they are.
                    for (int i = 0, iEnd = playlist.size(); (i < iEnd) && (!isCancelled()); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (null != item)
                        {
                            String url = item.uri;

                            if (cacheService.hasItem(url))
                            {
                                // If the item is saved but the file is missing or caching is disabled, clear the flag
                                if (cacheService.getItem(url).saved)
                                {
                                    boolean fileExists = cachingEnabled && (null != cacheService) && (null != url) && (0 < url.length()) && new File(cacheService.getItemPath(url)).exists();
                                    if (!fileExists)
                                    {
                                        cacheService.setItemSaved(url, false);
                                        cleanedUpItem = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the untyped AsyncTask passes results as Object;
            // onPostExecute casts it back.
            return new Boolean(cleanedUpItem);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean cleanedUpItem = (Boolean) result;

            // Runs on the main thread; a cancelled task or a pass that changed nothing leaves the
            // list untouched.
            if (!isCancelled() && cleanedUpItem && (null != activity.recyclerView))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }

    }

    /**
     * Group ids for the row context menu. onContextItemSelected dispatches on the group id while
     * the item id carries the row position, and the three sound groups double as permission
     * request codes in onRequestPermissionsResult.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD = 11;
    private static final int MENU_CACHE = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_STREAM = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_FORGET_PROGRESS = 18;
    private static final int MENU_DELETE_CACHE_FILE = 19;

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Background task that syncs the cached item states with the playlist
     */
    private CacheSyncTask cacheSyncTask;

    // Current status text
    private String statusText;

    // Track info variables
    private View trackInfoView;
    /**
     * Contents of the track info dialog kept in fields so onSaveInstanceState can carry them
     * across recreation and onPrepareDialog can refill a rebuilt dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the row whose info is being fetched and loadTask the running fetch; both are
     * cleared by showTrackInfo, by cancelling the progress dialog and by onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask loadTask;
    /**
     * Read by hasHtmlChanged for live items and carried through the saved instance state; within
     * this class it is only assigned from the restored bundle.
     */
    volatile String lastFailedUrl;

    int themeId = -1;

    private int accentColor;

    /**
     * True while the track info dialog should show: set by showTrackInfo, cleared by the dialog's
     * OK and cancel, saved across recreation, and when restored it makes onCreate load the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * True when the track resources need the playlist manager; it picks manager load versus direct
     * build in onCreate, and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 and clears the flag;
     * onCreate sets it false.
     */
    private boolean needsExpand;
    private boolean leftActivity;

    /**
     * The playlist recyclerView
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;

    /**
     * Set when a spinner is requested before refreshItem exists, so onCreateOptionsMenu can show
     * it once the menu is built.
     */
    private boolean refreshing;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * A sound request waiting on a permission: the menu group (ringtone, notification or alarm)
     * and the row position, each -1 when none is pending. Every outcome of the permission flow
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and reused, so a new message replaces the visible one.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyColors at the end of onCreate, before the icons use
     * them.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;

    /**
     * Audio Service
     */
    private AudioService audioService;
    /**
     * serviceBinding stays true from bindService until onStop unbinds, so onStart does not bind a
     * second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Audio Cache Service
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The playlist shown in the list. When onServiceConnected finds the service holding a matching
     * playlist, this field takes the service's own instance.
     */
    private Playlist playlist;

    private PlaylistLoader playlistLoader;

    /**
     * The seek bar
     */
    private SeekBar seekBar;
    /**
     * Views found lazily on first use and then cached; trackTitleView and seekBar are set to null
     * in onStop and found again on the next use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Sets the track title text
     *
     * @param trackTitle the string to set the track title to
     */
    private void setTrackTitle(String trackTitle)
    {
        // statusText is stored before the view is touched, so onSaveInstanceState keeps the title
        // even if the view is missing.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Gate the sound and share entries of the row context menu and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    private static boolean defaultEnabled = true;

    /**
     * One AdPolicy shared by every instance of the activity; shouldShowAds asks it with the key
     * "none".
     */
    private static AdPolicy sharedHelper = new AdPolicy();

    @Override
    protected final boolean shouldShowAds()
    {
        return sharedHelper.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        // Reloads the banner into contentAdLayout, the same container onCreate fills.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean blinkState = false;
    /**
     * BlinkTimer runs this Runnable repeatedly while started; each run flips currentTimeView's
     * visibility, and blinkState records which phase comes next.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reschedules itself on the seek bar every 1000 ms only while the service reports isPlaying,
     * so pausing or stopping ends the loop without an explicit removal.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // getPosition returns -1 when there is no position, so the label falls back to
                    // 0:00 in that case.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    ///// FIELDS ///////////////////////////////////////////////////////////////

    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read in onCreate, or -1 when no display was returned.
     */
    private int lastRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // The binder is expected to be this app's ServiceBinder; the service is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused on this playlist sends no new Paused broadcast, so the
            // blink is started on connect.
            if (isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            if ((null != playlist) && (null != audioService))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that isSameAs ours, the activity
                // adopts the service's instance so both share one current index and state. A
                // service with no or an empty playlist is given ours, and a different non-empty
                // one is left alone.
                if ((null != servicePlaylist) && (0 != servicePlaylist.size()))
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        // Show the service's playlist in the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (needsExpand)
                {
                    // playTrack(0) runs only when needsExpand was set, and the flag is cleared so
                    // it fires once.
                    playTrack(0);
                    needsExpand = false;
                }
            }

            // The icons follow the modes saved in preferences, not the service's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;

            // queueLoad receives the name of this activity's cache state file before the first
            // sync starts.
            cacheService.queueLoad("Audio340004_cache.dat");
            // A sync is started only when none is held; onStop cancels and clears it, so each
            // start/stop cycle gets one from here.
            if (cacheSyncTask == null)
            {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio340004.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio340004_activity_title);

        // Inflate the music controls
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null)
        {
            controlsView.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout. applyTheme later finds
            // them as R.id.music_controls.
            controlsView.setInflatedId(View.NO_ID);

            // If the stub inflates nothing, the stub is hidden so the layout shows no empty
            // controls area.
            if (null == controlsView.inflate())
            {
                controlsView.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updateControlButtons swaps their visibility;
        // the other buttons only need onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // Set up the playlist list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that item changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme id has been chosen yet.
        if (themeId == -1)
        {
            themeId = ThemeColors.getThemeId(this);
        }

        // Set when a track info fetch was in progress at save time; together with showingTrackInfo
        // it lowers the playlist load's max age to 0.
        boolean getTrackInfo = false;

        // Get restore info
        if (null != savedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem)
            {
                getTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle writes statusText back as well, keeping the field and the view in
            // step.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsExpand = false;

        // Check playlist
        if (!Audio340004_PlaylistManager.isLoadingOrExpanding(this))
        {
            // With no load or expand in progress, the resource arrays decide: an expandable
            // playlist goes to the manager and arrives later in PlaylistManagerReceiver, otherwise
            // it is built here synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio340004_track_types, R.array.Audio340004_track_files);
            if (playlistExpandable)
            {
                // Load the saved playlist; the manager expands it if it was never loaded
                needRefresh = true;
                // 86400000 ms is 24 hours, the age limit passed on a normal start and in
                // onRestart; the limit becomes 0 when track info was showing or loading.
                long maxCacheAge = 86400000L;
                if (showingTrackInfo || getTrackInfo)
                {
                    maxCacheAge = 0L;
                }

                loadPlaylist(maxCacheAge);
            }
            else
            {
                // Build the combined playlist from source files
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340004/playlist_817945_548182_340004";
                // Builds the playlist from four parallel resource arrays: files, titles,
                // descriptions and track types.
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio340004_track_files, R.array.Audio340004_track_titles, R.array.Audio340004_track_descriptions, R.array.Audio340004_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();

                // refreshList creates the adapter on its first call and scrolls to the position
                // saved by savePosition.
                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            // playlist is loading or expanding
            if (null == savedInstanceState)
            {
                // While a load or expand is pending, a fresh start recomputes expandability; a
                // recreated activity keeps the flags restored above. The playlist itself arrives
                // later through the receiver.
                needRefresh = Playlist.isExpandable(this, R.array.Audio340004_track_types, R.array.Audio340004_track_files);
                playlistExpandable = needRefresh;
            }

            if (Audio340004_PlaylistManager.isExpanding(this))
            {
                // Only an expand shows the spinner; a pending plain load does not.
                showRefreshIcon();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to derive the primary color from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Do nothing if the position is invalid
        if (position < 0)
        {
            // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other
            // position goes to playTrack.
            return;
        }

        playTrack(position);

        String eventKey = getEventKey();
        String category = getString(R.string.Audio340004_activity_title);
    }

    @Override
    public void onClick(View view)
    {
        if (null == view)
        {
            return;
        }

        // Commands go to the service as startService intents built from its own action strings
        // rather than as direct method calls.
        int id = view.getId();
        if (id == R.id.play)
        {
            if (null != audioService)
            {
                // Play first hands the activity's playlist to the service, then asks for playback
                // at the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                String eventKey = getEventKey();
                String category = getString(R.string.Audio340004_activity_title);
            }
        }
        else if (id == R.id.pause)
        {
            if (null != audioService)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (null != audioService)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is not on this playlist, prev and next only move the playlist's
            // current index and redraw the rows; nothing starts playing.
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (null != playlist)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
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
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (null != playlist)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
            // mode.
            switch (getRepeatMode())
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
        // The item id is the row position set in onCreateItemContextMenu, and the group id the
        // action; -1 means the item did not come from a row.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info is tested before the switch: it records the row in pendingItem and shows the
        // progress dialog, whose onPrepareDialog starts the fetch.
        if (groupId == MENU_TRACK_INFO)
        {
            if (null != playlist)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (null != audioItem)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Each sound action first needs system settings write access (checked on API 23 and
            // later); without it requestWriteSettings records the request and opens the settings
            // screen.
            case MENU_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSet(MENU_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettings(MENU_RINGTONE, itemId);
                    }
                }
                break;

            case MENU_NOTIFICATION_SOUND:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSet(MENU_NOTIFICATION_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettings(MENU_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case MENU_ALARM_SOUND:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSet(MENU_ALARM_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettings(MENU_ALARM_SOUND, itemId);
                    }
                }
                break;

            case MENU_SHARE:
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (null != playlist)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (null != audioItem)
                        {
                            String trackText = describeTrack(audioItem);
                            // An item with nothing to describe falls back to listening_to with the
                            // app name.
                            String shareText = (trackText.length() == 0) ? getString(R.string.listening_to, ThemeColors.getAppName(this, themeId)) : trackText;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    if (null != sendIntent)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            case MENU_DOWNLOAD:
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // The direct call's third argument and the intent's AUTOPLAY extra are
                        // both true here, while MENU_CACHE passes false for both.
                        if (null != cacheService)
                        {
                            cacheService.downloadFile(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        String eventKey = getEventKey();
                        String category = getString(R.string.Audio340004_activity_title);
                        return true;
                    }
                }
                break;

            case MENU_CACHE:
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (null != cacheService)
                        {
                            cacheService.downloadFile(audioItem.uri, false, false);
                            return true;
                        }

                        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the case falls to the final
                // return true.
                if ((null != playlist) && (null != cacheService))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (null != audioItem)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Play and stream share one path through playTrack.
            case MENU_PLAY:
            case MENU_STREAM:
            {
                playTrack(itemId);

                String eventKey = getEventKey();
                String category = getString(R.string.Audio340004_activity_title);
                return true;
            }

            case MENU_PAUSE:
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds; otherwise the case breaks and still returns true.
                if ((null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case MENU_STOP:
                if ((null != audioService) && (null != playlist) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case MENU_FORGET_PROGRESS:
                if ((null != audioService) && (null != playlist))
                {
                    boolean changed = false;
                    // Forgetting progress on the playing row also seeks the service to 0; any
                    // other row only has its stored progress set to 0, which needs the cache
                    // service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (null != cacheService)
                        {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (null != cacheService)
                    {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_DELETE_CACHE_FILE:
                if (null != playlist)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (null != audioItem)
                    {
                        // With the cache service bound the file is deleted directly; otherwise a
                        // DELETE intent starts the service to do it.
                        if (null != cacheService)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Groups not handled here go to the superclass; every handled group returns true, even
            // one whose guard skipped the action.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops a running fetch and removes the dialog, so the next
                        // showDialog builds and prepares a fresh one; with no fetch running the
                        // dialog is only dismissed.
                        if (null != loadTask)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the share action
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the refresh action is wanted, and a spinner requested
        // before the menu existed is shown now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshing)
            {
                showRefreshIcon();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels a running info fetch so its callback does not act on a destroyed activity.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.repeat_mode_off:
            {
                // Repeat choices need a playlist to count as handled; the shuffle cases below
                // leave handled false, so the item also goes to super.onOptionsItemSelected.
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (null != playlist)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.stop:
            {
                if (null != audioService)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;

            case R.id.share:
            {
                String nowPlayingText = "";

                // Share prefers the service's now-playing text and adds the uri for remote items;
                // without a service track it describes the playlist's current item.
                if ((null != audioService) && (audioService.hasTrack()))
                {
                    // If the audio service is active, send the currently playing track
                    String trackTitle = audioService.getNowPlayingText();

                    if ((null != trackTitle) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    // Append the address of streams
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((null != currentItem) && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if ((null != playlist) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlayingText = describeTrack(playlist.getCurrentItem());
                }

                // If current text is blank, use generic/default text
                String shareText = (nowPlayingText.length() == 0) ? getString(R.string.listening_to, ThemeColors.getAppName(this, themeId)) : nowPlayingText;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved first because the expanded playlist returns through
                // refreshList, which scrolls back to it.
                savePosition();
                expandPlaylist();

                String eventKey = getEventKey();
                String category = getString(R.string.Audio340004_activity_title);

                handled = true;
            }
            break;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (null != subMenu)
            {
                // Checks the submenu entry that matches the saved mode each time the menu is about
                // to show.
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != checkedItem)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (null != subMenu)
            {
                // OFF is the fallback, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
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
                if (null != checkedItem)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Fills in the track info dialogs before they are shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each optional section (artist, album, year, stream info, description) shows its
            // heading, divider and text only when its value is non-empty; otherwise all three are
            // hidden.
            if (showingTrackInfo && (null != trackInfoView))
            {
                // Title
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != title)
                {
                    String displayValue = null;

                    if ((null != trackInfoTitle) && (trackInfoTitle.length() > 0))
                    {
                        displayValue = trackInfoTitle;
                    }
                    else
                    {
                        displayValue = getString(R.string.track_has_no_title);
                    }

                    title.setText(displayValue);
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0))
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != artist)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != artist)
                    {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0))
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != album)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != album)
                    {
                        album.setVisibility(View.GONE);
                    }
                }

                // Release year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear) && (trackInfoYear.length() > 0))
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != year)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != year)
                    {
                        year.setVisibility(View.GONE);
                    }
                }

                // Shout Cast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0))
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != shoutcast)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != shoutcast)
                    {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0))
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (null != description)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Use post so we're sure the layout is sized
                        // Ensure scroll position of the scrollview
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog has been laid out;
                        // before layout the ScrollView has no content height to scroll within.
                        if (null != scrollView)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else
                {
                    if (null != heading)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (null != line)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (null != description)
                    {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Preparing the progress dialog is where the fetch starts: live streams use
            // StreamInfoTask, assets AssetInfoTask over an opened file descriptor, and other items
            // FileInfoTask with the uri.
            final AudioItem item = pendingItem;
            if (null != item)
            {
                // For live items, stream info is fetched only when the uri differs from lastFailedUrl.
                // Otherwise the title and description are shown without refetching.
                if (item.type.isLiveStream())
                {
                    String htmlUrl = item.uri;

                    // Check for changed content (or a bad7url)
                    if (hasHtmlChanged(htmlUrl))
                    {
                        pendingItem = item;
                        // The listener receives this activity and the item, so the result can be
                        // routed back into showTrackInfo for that item.
                        Audio340004DownloadListener callback = new Audio340004DownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        loadTask = streamTask;
                        streamTask.execute(new String[]{htmlUrl});
                    }
                    else
                    {
                        // Unchanged; show the title and description only
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    Audio340004TrackInfoListener callback = new Audio340004TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        loadTask = assetTask;
                        try
                        {
                            String assetFile = item.uri;

                            // Assets are stored under the playlist's folder
                            String assetFolder = (null != playlist) ? playlist.folder : null;
                            // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                            // null or empty folder opens the uri as given.
                            if ((null != assetFolder) && !"".equals(assetFolder))
                            {
                                assetFile = assetFolder + "/" + assetFile;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetFile);

                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and
                            // Audio340004ShowTrackInfoRunnable is posted for the item.
                            e.printStackTrace();

                            loadTask = null;
                            pendingItem = null;

                            if (null != handler)
                            {
                                handler.post(new Audio340004ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        loadTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no item to fetch, the loading dialog is removed and the failure told. This is
                // posted rather than done inside its own prepare call.
                if (null != handler)
                {
                    handler.post(new Audio340004TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Builds the share text for one track. For example, title "T", artist "R" and album "L" give
     * "T (R, L)". A title alone gives "T". A stream adds " " and its uri. With no title, the uri
     * alone is used. A non-empty result is wrapped in the listening_to string; with nothing to
     * describe it is "", so callers fall back to the app name.
     */
    private String describeTrack(AudioItem item)
    {
        String nowPlayingText = "";

        if (null != item)
        {
            String itemTitle = item.title;

            if ((null != itemTitle) && (itemTitle.length() > 0))
            {
                String artistName = item.artist;
                String albumName = item.album;
                String albumYear = item.year;

                boolean hasArtist = ((null != artistName) && (artistName.length() > 0));
                boolean hasAlbum = ((null != albumName) && (albumName.length() > 0));
                boolean hasYear = ((null != albumYear) && (albumYear.length() > 0));

                // With a title plus artist and year but no album, e.g. "T", "R" and "Y", the text
                // is "T (R, Y)"; commas separate only the parts present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText = itemTitle + " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artistName;
                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + albumName;
                        }

                        if (hasYear)
                        {
                            nowPlayingText += ", " + albumYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += albumName;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + albumYear;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += albumYear;
                    }

                    nowPlayingText += ")";
                }
                else
                {
                    nowPlayingText = itemTitle;
                }

                // Streams also get their address appended
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                String itemUrl = item.uri;
                if ((null != itemUrl) && (itemUrl.length() > 0))
                {
                    // Fall back to the item's address if there is no title
                    nowPlayingText = item.uri;
                }
            }
        }

        // The listening_to wrapper is applied only to a non-empty text, so callers can test for ""
        // to pick their own fallback.
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // The pending fetch is cleared at once, while the dialog swap is posted so it runs after
        // the calling callback returns.
        loadTask = null;
        pendingItem = null;

        if (null != handler)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // If we have stream info, show it along with the title
                    if ((null != result) && (result != DownloadResult.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0)
                        {
                            // A non-empty song title goes under the item title after a blank line,
                            // e.g. "Station", two line separators, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The stream summary has five lines: online or offline status, current and
                        // unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared in both cases, so those sections stay
                    // hidden in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasHtmlChanged(item.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                // SEQUENTIAL and any other mode reset the drawable and tint it with
                // secondaryColor; SHUFFLE keeps the current drawable and tints it with
                // primaryColor.
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage)
    {
        if (null != playlist)
        {
            // The activity's playlist is reshuffled each time SHUFFLE is chosen, even if it was
            // already shuffled.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (null != audioService)
        {
            pl = audioService.getPlaylist();
        }

        // The service's playlist is reshuffled only when hasSameOrder reports an order different
        // from the activity's; with no activity playlist it is reshuffled in every case.
        if (null != pl)
        {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needsRandom = true;

                if (null != playlist)
                {
                    needsRandom = !pl.hasSameOrder(playlist);
                }

                if (needsRandom)
                {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the mode
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // If there's an update status message and it isn't empty, display it
        if ((null != statusMessage) && (statusMessage.length() > 0))
        {
            showToast(statusMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted
            // with primaryColor, OFF and any other mode with secondaryColor.
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
    {
        // Unlike shuffle, the service receives the repeat mode through its own setter instead of
        // an edit of its playlist.
        if (null != audioService)
        {
            audioService.setRepeatMode(mode);
        }

        // Change the repeat mode
        if (null != playlist)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the mode
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (null != prefs)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((null != statusMessage) && (statusMessage.length() > 0))
        {
            showToast(statusMessage);
        }
    }

    private void updateControlButtons(boolean isPlaying)
    {
        // Play and pause are shown one at a time: pause only while playing and this playlist is
        // the service's, play in every other case.
        isPlaying = isPlaying && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up on every call. When the service is on this playlist the bar is
        // enabled and synced; otherwise it is disabled and left as it is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Max is the track duration, so progress and the positions from getPosition
                    // share one unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached;
                    // playTrack sets trackTitleView to null to force this.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the progress loop, which ends by itself once the service stops
                    // playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. User drags seek the service only while
                // this playlist is active, and the label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updateControlButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
        }
    }

    private void applyColors(int themeColor)
    {
        // Handle start up color of "no theme"
        if (themeColor == -1)
        {
            // Derive the color from the toolbar theme
            themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (0 != themeColor)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, themeColor);
                themeColor = ThemeUtils.getTextColor(themedContext);
                primaryColor = themeColor;
            }
        }
        else
        {
            primaryColor = themeColor;
        }

        // Calculate a color based on primary and toolbar color
        secondaryColor = primaryColor;
        themeColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (0 != themeColor)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, themeColor);

            // Get a color that is between the two colors
            secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
        }

        // Play, pause, prev, next, the title and both time labels use primary; shuffle and repeat
        // start with secondary until updateShuffleIcon or updateRepeatIcon tints them by mode.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (null != image)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (null != image)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (null != view)
        {
            view.setTextColor(primaryColor);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (null != view)
        {
            view.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (null != image)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (null != image)
        {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != image)
        {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != image)
        {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView) findViewById(R.id.time_total);
        if (null != view)
        {
            view.setTextColor(primaryColor);
        }
    }

    /**
     * A null uri never counts as changed. A non-null uri counts as changed whenever lastFailedUrl is
     * still null.
     */
    private boolean hasHtmlChanged(String url)
    {
        boolean htmlChanged = false;
        if (null != url)
        {
            // Check for changed content (or a bad7url)
            htmlChanged = !url.equals(lastFailedUrl);
        }

        return htmlChanged;
    }

    private boolean canWriteSettings()
    {
        boolean hasWritePermission = true;

        // Before API 23 (M), WRITE_SETTINGS needs no runtime grant, so the result is true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasWritePermission = Settings.System.canWrite(this);
        }

        return hasWritePermission;
    }

    private void requestWriteSettings(final int requestType, final int sourceId)
    {
        // The request is stored before the dialog so onActivityResult for code 50 can resume it
        // after the settings screen returns.
        pendingRequestCode = requestType;
        pendingRequestArg = sourceId;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write settings screen for this app's package; result code 50
                        // is matched in onActivityResult.
                        intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // Declining drops the stored request, so a later settings result does
                        // nothing.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    private boolean isTelephonyAvailable()
    {
        boolean result = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm)
        {
            // A device reporting PHONE_TYPE_NONE, such as a Wi-Fi only tablet, gives false, which
            // hides the ringtone entry and blocks setting a ringtone.
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            {
                result = true;
            }
        }
        else
        {
            // Without a telephony service, assume telephony is available
            result = true;
        }

        return result;
    }

    private void showToast(String messageText)
    {
        if ((null == messageText) || (messageText.length() == 0))
        {
            return;
        }

        // One Toast is reused, so quick repeated toggles replace its text instead of queueing many
        // toasts.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(messageText);
            toast.show();
        }
    }

    private void checkPermissionAndSet(int requestType, int sourceId)
    {
        // Stores the request for the permission callbacks, then shows a rationale, asks for
        // WRITE_EXTERNAL_STORAGE with the menu group as request code, or, if already granted, sets
        // the sound at once and clears the request.
        pendingRequestCode = requestType;
        pendingRequestArg = sourceId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio340004.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            switch (requestType)
            {
                case MENU_RINGTONE:
                {
                    setAsSound(sourceId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case MENU_NOTIFICATION_SOUND:
                {
                    setAsSound(sourceId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case MENU_ALARM_SOUND:
                {
                    setAsSound(sourceId, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // dismissing by back goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Code 50 is the settings screen from requestWriteSettings; if access is now granted,
            // a stored request continues into the storage permission check.
            case 50:
            {
                if (canWriteSettings())
                {
                    // See if a sound needs to be set
                    if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
                    {
                        checkPermissionAndSet(pendingRequestCode, pendingRequestArg);
                    }
                }
                else
                {
                    // If still no settings permission, discard the request
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Request codes are the menu group ids, so the case picks the sound type, and the row
            // comes from pendingRequestArg.
            case MENU_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case MENU_NOTIFICATION_SOUND:
            {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case MENU_ALARM_SOUND:
            {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Always clear the pending request
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void setAsSound(int position, int ringtoneType)
    {
        // Needs mounted external storage; then the row must be valid and not a live stream, and a
        // ringtone also needs telephony. The work itself goes to SetRingtoneService with the item,
        // the playlist folder and the type.
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState))
        {
            Playlist pl = playlist;
            if (null != pl)
            {
                AudioItem item = null;
                if (pl.isValidIndex(position))
                {
                    item = pl.getItem(position);
                }

                if (null != item)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isTelephonyAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The row position becomes each entry's item id, read back in onContextItemSelected. Track
        // info is added only for a non-null item, the ringtone entry also needs telephony, and an
        // invalid position adds nothing.
        AudioItem item;
        Playlist pl = playlist;

        if (null != pl)
        {
            if (pl.isValidIndex(position))
            {
                // Set context menu items
                item = pl.getItem(position);
                if (null != item)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isTelephonyAvailable())
                {
                    menu.add(MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add(MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private void playTrack(int index)
    {
        // The playlist's index moves even when nothing can play; playback needs the adapter's item
        // at that index and a service.
        if (null != playlist)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (null != adapter) ? (AudioItem) adapter.getItem(index) : null;
        if ((null != item) && (null != audioService))
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing trackTitleView makes updateSeekBar load the title from the service again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind it, and
            // onServiceConnected then runs updateSeekBar.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void showRefreshIcon()
    {
        // refreshing stays true only when the menu item does not exist yet, so onCreateOptionsMenu
        // shows the spinner later.
        refreshing = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshing = false;
        }
    }

    private void hideRefreshIcon()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshing = false;
    }

    private boolean isPlaylistActive()
    {
        // True only when the service exists and holds a playlist that isSameAs this one; most UI
        // updates from the service are gated on it.
        return (null != audioService && (null != playlist) && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void mergePlaylistStatus(Playlist target)
    {
        if (null != audioService && (null != target))
        {
            Playlist source = audioService.getPlaylist();
            if (null != source)
            {
                Playlist.prepare();

                // Use the current track from the service if it exists in the playlist being loaded
                if (!source.matches(playlist))
                {
                    // A service playlist that is neither matching nor the same as target returns
                    // before setPlaylist, so the service keeps what it plays.
                    if (!source.isSameAs(target))
                    {
                        return;
                    }

                    int currentTrackIndex = source.getCurrentIndex();

                    if ((-1 == currentTrackIndex) || !AudioItem.areSame(source.getItem(currentTrackIndex), audioService.getCurrentItem()))
                    {
                        currentTrackIndex = -1;

                        AudioItem item = audioService.getCurrentItem();
                        if (null != item)
                        {
                            currentTrackIndex = target.indexOf(item);

                            if (currentTrackIndex == -1)
                            {
                                // Give the filename search another shot
                                currentTrackIndex = target.indexOfUri(item.uri);
                            }
                        }
                    }

                    // For example, if the playing item sits at index 2 of target, target's current
                    // index becomes 2; -1 or an out-of-range index leaves it unchanged.
                    if (target.isValidIndex(currentTrackIndex))
                    {
                        target.setCurrentIndex(currentTrackIndex);
                    }
                }

                target.playbackState = audioService.getState();
            }

            // Unless the early return was taken, the service then holds target, including when it
            // held no playlist before.
            audioService.setPlaylist(target);
            audioService.trackIndex = 0;
        }
    }

    private void savePosition()
    {
        if (null != layoutManager)
        {
            // -1 (no fully visible row) is stored as 0; the value goes to the activity's private
            // preferences, which refreshList reads to scroll.
            int lastViewedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastViewedIndex == -1)
            {
                lastViewedIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save the current state
                    editor.putInt("listIndex", lastViewedIndex);
                    if (null != playlist)
                    {
                        // The playback state is stored by constant name along with the current
                        // track index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asynchronous: the manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR,
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxCacheAgeMillis)
    {
        // Load the playlist on a service thread
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.action.LOAD", null, this, Audio340004_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340004_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        // Save the playlist
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.action.SAVE", null, this, Audio340004_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340004_playlist.json");
        // The playlist travels through the manager's static current-playlist slot rather than the
        // intent, so it is set before the service is started.
        Audio340004_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340004_PlaylistManager.class);

        // Create the future playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340004/playlist_817945_548182_340004";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio340004.this.getClass().getName();
        Audio340004_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340004_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340004_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340004_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340004_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340004_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshIcon();
    }

    private void refreshList()
    {
        if (null == recyclerView)
        {
            return;
        }

        // The adapter is created once, with this activity as context, click listener and context
        // menu listener; later calls only swap its playlist.
        if (null == recyclerView.getAdapter())
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340004);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore view state
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs)
        {
            // A missing saved index scrolls to row 0.
            int savedPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedPosition);
            }
        }

        // needsExpand starts track 0 only when the service is stopped, or paused on another
        // playlist, and is cleared either way.
        if (needsExpand && (null != playlist) && (null != audioService))
        {
            boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
            {
                playTrack(0);
            }

            needsExpand = false;
        }
    }

    private static String getEventKey()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (null != prefs)
        {
            // When preferences are available a missing key yields SEQUENTIAL, so the fallbacks
            // below run only if getSharedPreferences returned null; valueOf throws on a stored
            // name that is not a ShuffleMode constant.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // No saved shuffle mode, use the playlist mode
        if (null == mode)
        {
            if (null != playlist)
            {
                mode = playlist.shuffleMode;
            }
            else if (null != audioService)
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

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (null != prefs)
        {
            // Same scheme as getShuffleMode: a missing REPEAT_MODE key yields OFF, and the
            // fallbacks run only without preferences.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        // No saved repeat mode, use the playlist mode
        if (null == mode)
        {
            if (null != playlist)
            {
                mode = playlist.repeatMode;
            }
            else if (null != audioService)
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        leftActivity = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);

        // pendingItem is saved as a Parcelable so onCreate knows a fetch was in progress.
        if (null != pendingItem)
        {
            out.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save Bad7 info
        out.putString("LastBad7Html", lastFailedUrl);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If the dialog is showing, update the scroll position
        if ((showingTrackInfo) && (null != trackInfoView))
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (null != scroller)
            {
                // The scroll offset is read from the live dialog and written only while the dialog
                // shows; otherwise onCreate reads 0.
                trackInfoScrollY = scroller.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);

        // Handle progress spinning, etc.
        out.putBoolean("StartProgressWhenActionReady", refreshing);
        out.putBoolean("NeedRefreshAction", needRefresh);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle in)
    {
        super.onRestoreInstanceState(in);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists the stored manager status decides the reload: EXPANDED triggers
        // a new expand, SAVED a load with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio340004_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause so refreshList can restore it later.
        savePosition();

        leftActivity = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // This intent only binds; bindService with BIND_AUTO_CREATE creates the service if
            // needed but does not deliver the intent to onStartCommand.
            Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so that the row cache actions reach it directly.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and clears each one, so every start/stop cycle registers them once.
        if (null == audioServiceReceiver)
        {
            IntentFilter audioIntentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver)
            {
                registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (null == ringtoneReceiver)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (null == playlistReceiver)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340004.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver)
            {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        // Update the view
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Only save playlist if we're expandable
        if (playlistExpandable)
        {
            // The playlist is not saved again while the manager is already saving or expanding.
            if (!Audio340004_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The sync is cancelled here because the cache service is unbound a few steps below.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding, and clears both flags so the next onStart binds
        // afresh.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cache service is bound on every onStart, so it is unbound here without a check.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        // Always unregister the intent receivers
        if (null != audioServiceReceiver)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != ringtoneReceiver)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These cached views are looked up again on next use, since updateSeekBar and
        // setTrackTitle find them when null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio340004_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void applyColors(int themeColor, int toolbarColor)
    {
        // A theme color tints the controls bar background; the toolbar color then goes to
        // applyColors(int), where -1 means derive it from the toolbar theme.
        if (themeColor != -1)
        {
            accentColor = themeColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(accentColor);
            }
        }

        applyColors(toolbarColor);
    }

    @Override
    protected final void setContentLayout()
    {
        // Supplies audio_main, which holds the music_controls stub, the recycler and the ad layout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
