/*
 * Shows a playlist of audio tracks with play, pause, skip, seek, shuffle and repeat controls.
 * Playback runs in AudioService and download and cache state in AudioCacheService; both are bound
 * in onStart and unbound in onStop. The playlist is either built at once from resource arrays or,
 * when expandable, loaded or expanded by Audio340037_PlaylistManager, which returns it through its
 * static current playlist and a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. The service
 * receiver keeps the controls, title, time text and list rows in step with the player, but only
 * while the service's playlist is the same as this activity's, and a background CacheSyncTask
 * matches each track's cache entry to the player. Shuffle and repeat modes live in shared
 * preferences and are copied into both playlists; context menu items fetch track info into managed
 * dialogs, share a track, manage cached downloads, or set a track as a system sound after the
 * write-settings and storage permission steps.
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

import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.RepeatMode;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the player buttons and the PlaylistAdapter's listener for
 * row clicks and row context menus, so both the buttons and the list rows call back into the
 * methods below.
 */
public class Audio340037 extends AndromoActivity
                                implements View.OnClickListener,
                                        PlaylistAdapter.ContextMenuListener,
                                        PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * One policy object is shared by every instance of this activity; shouldShowAds asks it with
     * the key "none".
     */
    private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();

    /**
     * These are the ids for the managed dialogs. showDialog(DIALOG_GETTING_TRACK_INFO) puts up a
     * progress dialog, and onPrepareDialog then starts the info fetch. showTrackInfo later removes
     * that dialog and shows DIALOG_ITEM_INFO with the results.
     */
    private static final int DIALOG_ITEM_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Holds the last text passed to setTrackTitle. It is kept even when the title view is missing,
     * so onSaveInstanceState can save it. The receiver compares it with the no_track string to
     * decide whether a stopped player clears the title.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Most callers test it for null because
     * broadcasts, clicks and menu actions can arrive before the bind completes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so onStart does not bind a second time while a
     * connection is still pending. playTrackAt also sets it when it binds on demand.
     */
    private boolean bindRequested = false;

    /**
     * The handler is bound to the looper of the thread that constructs the activity, so posted
     * runnables run there. Info task results go through it before they touch dialogs.
     */
    private final Handler handler = new Handler();

    // Handle messages from the Audio Service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * The receiver is registered in onStart and unregistered in onStop, so it updates the
         * controls only between those calls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingPlaylist is false until the service is bound and a playlist exists, and
            // also while the service plays some other list. In each of these cases the broadcast
            // is dropped, so another list's state or progress never shows here.
            if (!isPlayingPlaylist())
                // Not playing anything in this app
                return;

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or names no PlaybackState constant,
                // so the service must send one of the constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Set track title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Passing true shows the pause button. The early return above already
                        // guarantees that the service plays this app's list, so pause shows even
                        // while the track is still being prepared.
                        updatePlayButtons(true);
                        // A blink may have left the time text invisible, so stopping the timer
                        // alone is not enough; the view is forced visible again.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Set progress bar to initial state
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // The play button comes back and the time text starts blinking. The
                        // Preparing, Playing and Stopped cases stop the blink again.
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast after a restart looks the
                        // view up again before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After playback stops, the title is cleared, but a title that already
                        // shows the no_track text is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list, so rows bound from the playlist
                // reflect the new state. recycler is assigned in onCreate, before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is on the same scale as the bar's max, which updateSeekBar sets
                    // from getDuration. TimeFormatter turns the position into the time text. A
                    // missing extra resets both the bar and the text to 0.
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A non-empty text is blanked while the
                // service is stopped, unless the title already shows no_track; this matches the
                // Stopped case of the state broadcast.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the title while stopped unless it currently says "No Track"
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String msg = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }
    private AudioServiceReceiver audioReceiver;

    private PlaylistLoader playlistTask;
    /**
     * This is the activity's own list; the service holds its own reference. isSameAs between the
     * two decides whether broadcasts and controls act on the service.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a list that must be expanded through
     * Audio340037_PlaylistManager. When false, the list is built directly in onCreate. The flag is
     * saved in the instance state.
     */
    private boolean playlistExpandable;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * At most one sync is meant to run: a new one cancels the old one, and onStop cancels and
     * clears the field, so the next cache connection starts a fresh task.
     */
    private CacheSyncTask cacheSyncTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of Audio340037_PlaylistManager's load, expand and save requests. The
     * new list itself is read from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service unless the service is missing or uses a different playlist
                boolean replaceServicePlaylist = true;
                // This is decided before playlist is replaced, because it compares the service's
                // list with the old one. The service takes the new list only when it has none, or
                // when it was already playing the old list.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    replaceServicePlaylist = false;
                }

                // Saved preferences win over whatever modes the loaded list carries.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio340037_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and playback state into the new list
                    // before the service gets it, so a reload keeps the service's place in the
                    // list.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null) {
                        // cancel(true) interrupts the old task, and its loop also stops at the
                        // next isCancelled check. Its onPostExecute is then skipped, so only the
                        // new run redraws the list.
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.owner = Audio340037.this;
                        cacheSyncTask.execute();
                    }
                    // The icons follow the saved modes, which were just copied into the list.
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // Save in default location
                    savePlaylist();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();
                    // Resumes the blink that onStop stopped, if the service is still paused on
                    // this list.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays. The
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded playlist
                boolean replaceServicePlaylist = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    replaceServicePlaylist = false;
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio340037_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    if (cacheService != null) {
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.owner = Audio340037.this;
                        cacheSyncTask.execute();
                    }
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner started in expandPlaylist is stopped here even when no list came
                // back.
                hideRefreshSpinner();

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only expansion shows the refresh spinner, so only an expansion failure
                        // needs to hide it. Load and save errors change nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    /*
     *   Definitions for setting ringtone
     */
    private boolean ringtoneAllowed = true;
    /**
     * These flags gate the matching context menu entries and their handlers. The ringtone entry
     * also needs hasPhoneService. shareMenuVisible decides whether the share action stays in the
     * options menu.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Stays -1 until onCreate resolves the theme through ThemeColors. The share text uses it to
     * look up the app name.
     */
    int themeIndex = -1;
    /**
     * These are the tints for the player controls, replaced in applyControlColors. The shuffle and
     * repeat icons take inactiveColor when their mode is off and activeColor when it is on.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * The request code for the system write-settings screen. onActivityResult matches it to
     * continue the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemId (the track index)
     * carry one sound request across the permission screens. -1 in either means nothing is
     * pending. The handlers reset both once the request is done or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only when needRefresh is set. It is null before the menu is built
     * and after the action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it.
     * The flag is saved across recreation.
     */
    private boolean refreshSpinning;

    /**
     * When set, the first track starts as soon as both the service and the list are ready;
     * onCreate clears it.
     */
    private boolean needsExpand;
    /**
     * Decides whether the options menu keeps the refresh action; it is true for expandable lists.
     */
    private boolean needRefresh;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * showToast reuses this one Toast, so quick repeated taps replace its text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * These views are looked up lazily. onStop clears titleView and seekBar so they are found
     * again after a restart. A null titleView also makes updateSeekBar write the title from the
     * service.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /*
     *   Track info fields are saved for redisplay on restore
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem; // Needed on restore - tells if in the middle of getting info
    /**
     * Holds the running info task so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * The scroll offset of the info dialog. It is saved only while the dialog is up and is
     * restored after the dialog's layout.
     */
    int trackInfoScrollY;
    /**
     * isNewUrl compares against this uri, and a live stream with this uri skips the network fetch.
     * Declared volatile, so a write from one thread is seen by reads on other threads.
     */
    volatile String lastFailedUrl;
    private boolean retaining;

    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Handles the AudioService bind. playTrackAt reuses this connection when it has to bind on
     * demand.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar, the time texts and the play buttons now that the service's
            // state can be read.
            updateSeekBar();

            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Make sure service has same playlist. If service has no playlist, send activity's list to service
            if (playlist != null && audioService != null) {
                // A missing or empty service list gets this activity's list without starting
                // playback. If the service already plays an equal list, the activity adopts the
                // service's instance and points the adapter at it, so both share the current index
                // and state. A different list is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // A pending first-track start has to wait for the service, because playTrackAt
                // needs audioService.
                if (needsExpand) {
                    playTrackAt(0);
                    needsExpand = false;
                }
            }

            // Set shuffle and repeat mode
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The platform calls this when the service's process is lost, not after unbindService.
            // audioService keeps its old reference.
            serviceBound = false;
        }
    };

    /**
     * AudioCacheService is bound on every onStart and unbound on every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Queues a load of this activity's cache data file. The sync task started next then
            // queries the cache entry for each track.
            cacheService.queueLoad("Audio340037_cache.dat");
            // Skipped while a task object from earlier is still held. onStop clears the field, so
            // each new start syncs once.
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Audio340037.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /*
     *   Blink the time text when player is paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time text between visible and invisible, and blinkOn holds the
            // state to show next. A blinker stopped mid-cycle can leave the text hidden, which is
            // why every caller that stops it forces the view visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;


    /*
     *   Updates the seek bar and time text, and reposts itself every second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, so the time text shows 0:00.
                    if (position != -1) {
                        // Set progress bar
                        seekBar.setProgress(position);

                        // Update time text
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts only while the service plays, so a pause or stop ends the loop after
                    // at most one more tick. updateSeekBar starts the loop again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Builds the controls, restores the saved state, and then picks the playlist source. The list
     * is either built at once from resources, requested from Audio340037_PlaylistManager as a
     * saved or expanded list, or, if the manager is already busy, taken from the result it
     * broadcasts after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio340037_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up once, and a missing button is simply skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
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

        // The recycler is required. It is used here and in the receivers without a null check.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = ThemeColors.getThemeId(this);

        // True when an info fetch or an info dialog was active before recreation. It makes the
        // playlist load below accept a saved list of any age.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the fetch was still running. onPrepareDialog restarts it
            // with this item when the progress dialog is prepared again.
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        needsExpand = false;
        // Skipped while the manager is already loading or expanding, since its result will arrive
        // by broadcast.
        if (!Audio340037_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio340037_track_types,
                    R.array.Audio340037_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load a day-old saved playlist, or any saved one when restoring track info
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved modes and is shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340037/playlist_817945_548182_340037";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio340037_track_files,
                        R.array.Audio340037_track_titles,
                        R.array.Audio340037_track_descriptions,
                        R.array.Audio340037_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Both fields get the same value. This is done only on a fresh start, since a
                // restored state already carries both.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio340037_track_types,
                        R.array.Audio340037_track_files);
            }
            // Shows the spinner again for an expansion still running from before recreation.
            if (Audio340037_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Passing -1 takes the control color from the toolbar theme.
        applyControlColors(-1);
    }

    /*
     *   Build the context menu for a track of the list
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // and the item id carries the track index that onContextItemSelected decodes. An index
        // outside the playlist builds an empty menu, and an index with no item gets the generic
        // header and no info entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Hide ringtone item if phone service isn't available
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Create Activity's options menu.
     *
     * @param menu
     * @return true for success, false for failure.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh actions are removed or kept according to their flags. A spinner
        // requested before the menu existed is applied as soon as the refresh item is found.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        /*
         *   If there's a share menu item, always show it in the action bar with the share icon.
         */
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /*
     *	onPrepareOptionsMenu()
     *		Check the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entries are checked from the saved modes each time the menu opens, so
        // changes made with the indicator buttons show up. Any shuffle mode other than SEQUENTIAL
        // checks the "on" entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkedItem;
                ShuffleMode mode = loadShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    checkedItem = R.id.shuffle_mode_off;
                } else {
                    checkedItem = R.id.shuffle_mode_on;
                }

                MenuItem submenuItem = submenu.findItem(checkedItem);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        // A repeat mode that is neither ALL_TRACKS nor ONE_TRACK checks the "off" entry.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkedItem;
                RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;

                    default:
                        checkedItem = R.id.repeat_mode_off;
                }

                MenuItem submenuItem = submenu.findItem(checkedItem);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     *	onOptionItemSelected()
     *
     *	@param	item	The selected menu item.
     *	@return	true if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries and unmatched items set handled to false, so the base class also sees
        // them, and its answer becomes the return value. Repeat entries need a playlist; without
        // one they also go to the base class.
        boolean handled = true;
        ShuffleMode shuffleMode;
        RepeatMode repeatMode;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The list position and player state are saved first, and then the list is rebuilt
            // from resources. The spinner runs until PLAYLIST_EXPANDED arrives or the expansion
            // reports an error.
            case R.id.refresh: {
                // Refresh playlist and track list
                savePlaybackState();
                expandPlaylist();

                String eventName = getEventName();
                String section = getString(R.string.Audio340037_activity_title);
                break;
            }

            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            // Asks the service to stop through its stop-action intent, whatever list it is
            // playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share: {
                // The service's current track comes first; otherwise the activity's current item
                // is described. For example, now-playing text "X" on a remote item with uri "u"
                // gives the listening_to text for "X", then a space, then "u".
                String linkText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceItemTitle = audioService.getNowPlayingText();
                    if (serviceItemTitle != null && serviceItemTitle.length() > 0 && !serviceItemTitle.equals(getString(R.string.no_track)))
                        linkText = getString(R.string.listening_to, serviceItemTitle);

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (linkText.length() > 0)
                            linkText += " ";
                        linkText += serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack returns "" for an item with nothing to describe, which then
                    // falls through to the app-name text.
                    linkText = describeTrack(playlist.getCurrentItem());
                }

                if (linkText.length() == 0) {
                    linkText = getString(R.string.listening_to,
                            ThemeColors.getAppName(this, themeIndex));
                }

                // Hands plain text to any app that accepts ACTION_SEND.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, linkText);
                startActivity(intent);
            }
            break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /*
     *	onCreateDialog() - Create a dialog
     *
     *	@param id	The dialog's ID number.
     *	@return	The new dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ITEM_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        // Both OK and cancel clear the flag, so later prepares and saved states no
                        // longer treat the info dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog sd = new ProgressDialog(this);
                sd.setMessage(getString(R.string.getting_track_info));
                sd.setIndeterminate(true);
                sd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog abandons the fetch. removeDialog drops
                        // the managed dialog, so the next showDialog builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return sd;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /*
     *	onPrepareDialog() - Prepare to show a dialog
     *
     *	@param id	The dialog's ID number.
     *	@param dialog	The dialog to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, stream status, description) shows its
        // heading, line view and text only when its value is non-empty, and hides all three
        // otherwise. The title falls back to track_has_no_title.
        if (id == DIALOG_ITEM_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set text of track info
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll runs after the dialog's content has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch is chosen by the kind of item: live streams go to StreamInfoTask, assets
            // go to AssetInfoTask with an opened file descriptor, and anything else goes to
            // FileInfoTask with its uri. Each started task is stored in infoTask so it can be
            // cancelled.
            final AudioItem item = pendingItem;

            if (item != null) {
                // A stream whose uri equals lastFailedUrl is not fetched again. Its dialog shows
                // right away with DownloadResult.empty(), which gives only the title and
                // description.
                if (item.type.isLiveStream()) {
                    // Item is stream: Start the StreamInfoTask
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.DownloadListener listener = new Audio340037DownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new Audio340037TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        // Assets live under the playlist's folder, if one is set. For example,
                        // folder "a" and uri "b.mp3" open "a/b.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            assetName = folder + "/" + assetName;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});

                    } catch (IOException e) {
                        e.printStackTrace();
                        // The task never ran, so its reference and the pending item are dropped
                        // and the fallback runnable is posted on the handler.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio340037ShowTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }

                FileInfoTask fileTask = new FileInfoTask(listener);
                infoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is taken
            // down again and unable_to_get_track_info is shown.
            if (handler != null) {
                handler.post(new Audio340037TrackInfoErrorRunnable(this));
            }
        }
    }

    /*
     *	onDestroy() - Cancel any running track info task and drop references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A task still running is cancelled so that its result goes to onCancelled instead of
        // reaching the destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /*
     *	onPause() - Save the list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list's scroll position, the player state and the current track in this
        // activity's preferences; refreshTrackList reads the position back.
        savePlaybackState();

        retaining = false;
    }

    /*
     *	onRestart() - Reload or re-expand an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. An EXPANDED status rebuilds the list from
        // resources, a SAVED one reloads the saved file with the same one-day maximum age onCreate
        // uses, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio340037_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     *	onSaveInstanceState() - Save track info and activity state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Copy info
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        // These keys match the reads in onCreate. A null pendingItem is simply not stored and
        // restores as null.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no offset is stored, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a changed preference takes effect.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start. The START intent and its PLAYER_TYPE extra reach the
        // service's onBind, and BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            // Bind to service
            bindRequested = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; this pairs with the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and clears the field, so registrations stay balanced across start and
        // stop cycles.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Until the service connects, this only disables the seek bar; onServiceConnected fills it
        // in later.
        updateSeekBar();
    }

    /*
     *	onStop() - Save the playlist, unbind from the service and unregister receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Write out playlist if it is expandable and the playlist manager isn't already saving or expanding it
        if (playlistExpandable && !Audio340037_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Any running cache sync is stopped, so its onPostExecute is skipped. Clearing the field
        // lets the next cache connection start a new task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding, also of a bind still pending, resets both flags so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onServiceConnected starts blinking again if the service is still paused.
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        // With cacheService null, later context menu actions fall back to sending intents to
        // AudioCacheService.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks these views up again. hideRefreshSpinner also drops any
        // spinner request still waiting for the menu.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /*
     *	onActivityResult() - Continue a pending sound request once system settings may be written.
     *
     *	@param requestCode	The request code supplied to startActivityForResult().
     *	@param resultCode	The result code returned by the called activity.
     *	@param data	Result data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This runs on return from the write-settings screen. If the permission was granted, the
        // stored request moves on to the storage permission step with the same codes; otherwise
        // the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestFileWritePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     *	onRequestPermissionsResult() - Set the pending sound once storage permission is granted.
     *
     *	@param requestCode	1 ringtone, 2 notification sound, 3 alarm sound.
     *	@param permissions	Requested permissions.
     *	@param grantResults	Result of the permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingItemId, which was stored before the request. Empty result
        // arrays, as from a cancelled request, count as a refusal and set nothing.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending values are cleared after every result, including codes that the base class
        // handles.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        // A background of -1 keeps the current controls background. The accent color is passed
        // through, and -1 there makes applyControlColors use the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyControlColors(accentColor);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio340037_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
         return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // Supplies audio_main, which must contain the recycler, the music_controls stub and the ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the banner into the same container that onCreate filled.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     *	onClick() - Handle clicks on the player controls.
     *
     *	@param view	The view (button) pressed
     */
    @Override
    public void onClick(View view) {
        // Each button is matched by its view id. Buttons that need the service do nothing until it
        // is bound.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Start this app's current track if any, or the first one if there isn't one
                if (audioService != null) {
                    // Send playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index; without a playlist the index stays
                    // 0. Play always hands this list to the service first, so it replaces whatever
                    // the service was playing.
                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String section = getString(R.string.Audio340037_activity_title);
                }

            } else if (viewId == R.id.pause) {
                // Pause current track of this app
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                // Stop current track of this app
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.next) {
                // If the current playlist is the one to be played, send to service
                if (isPlayingPlaylist()) {
                    // The service moves to the next track itself and reports the new state by
                    // broadcast.
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Advance to next track on this activity's playlist
                    if (playlist != null) {
                        // When the service is not playing this list, only the list's current index
                        // moves and the rows redraw; nothing is played.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.prev) {
                // If the current playlist is the one to be played, send to service
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Go back to previous track on this activity's playlist
                    if (playlist != null) {
                        // As with next, only the local current index moves back when the service
                        // plays another list or none.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and confirms with a toast. Any mode other
                // than SEQUENTIAL turns shuffle off.
                ShuffleMode mode = loadShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
                RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handle a track's context menu item. The group id tells the action, the item id the track index.
     *
     * @param item the selected menu item
     * @return flag of menu item selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index chosen when the menu was built. -1 means the item did not
        // come from a track row, so it goes to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Both branches only record the item. Showing the progress dialog makes
            // onPrepareDialog start the fetch that fits the item's kind.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem plItem = playlist.getItem(position);
                    if (plItem != null) {
                        if (plItem.type.isLiveStream()) {
                            // Item is stream: Get info from http
                            pendingItem = plItem;

                        } else {
                            // Item is downloaded or file: Get info in thread
                            pendingItem = plItem;

                        }
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Without write-settings access, the user is first sent to the system screen and the
            // request resumes in onActivityResult. With access, it goes straight to the storage
            // permission check. The notification and alarm groups follow the same path.
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestFileWritePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestFileWritePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestFileWritePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4: // Share
                // Shares the text from describeTrack and falls back to the app-name text when the
                // track has nothing to describe. A missing playlist or item shows a toast and
                // starts nothing.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {

                        AudioItem plItem = playlist.getItem(position);
                        if (plItem != null) {
                            String linkText = describeTrack(plItem);
                            if (linkText.length() == 0) {
                                linkText = getString(R.string.listening_to,
                                        ThemeColors.getAppName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, linkText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads a downloadable, non-live track with autoplay set. It uses the bound cache
            // service, or, when that is not bound, an intent to AudioCacheService carrying the
            // same uri and autoplay flag.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem plItem = playlist.getItem(position);
                    if (plItem != null && plItem.isDownloadable() && !plItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.downloadFile(plItem.uri, false, true);
                        else {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", plItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        String eventName = getEventName();
                        String section = getString(R.string.Audio340037_activity_title);
                    }
                }
                break;

            // Same as download-and-play, but with autoplay off.
            case 12: // Download to cache
                if (playlist != null) {
                    AudioItem plItem = playlist.getItem(position);
                    if (plItem != null && plItem.isDownloadable() && !plItem.type.isLiveStream()) {
                        if (cacheService != null)
                            cacheService.downloadFile(plItem.uri, false, false);
                        else {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", plItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // Cancel download
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem plItem = playlist.getItem(position);
                    if (plItem != null)
                        cacheService.cancelDownload(plItem.uri);
                }
                break;

            case 14:
            // Both groups start the track at this index.
            case 15: { // Play
                playTrackAt(position);

                String eventName = getEventName();
                String section = getString(R.string.Audio340037_activity_title);
                break;
            }

            case 16: // Pause
                // Acts only on the row of the track the service is currently playing from this
                // list; pause and stop on any other row do nothing.
                if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // Stop
                if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // Reset position
                // If the service plays this list at this row, playback seeks to 0 and the stored
                // progress is cleared. For any other row, only the cache's stored progress is
                // cleared, which needs the bound cache service. The list redraws only when
                // something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Delete cached file
                // Deletes through the bound cache service, or by a DELETE intent when it is not
                // bound.
                if (playlist != null) {
                    AudioItem plItem = playlist.getItem(position);
                    if (plItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(plItem.uri);
                        else {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", plItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the event, even when its checks made it do nothing.
        return true;
    }

    /*
     *	setTrackTitle() - Set the track title text and remember it as status text.
     *
     *	@param title	Title text.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text survives into the
        // saved state.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /*
     *	setCurrentTimeText() - Set current time text
     */
    private void setCurrentTimeText(String text) {
        // The view is found once and reused; later calls only set the text.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /*
     *	setTotalTimeText() - Set total time text
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static String getEventName() {
        // Gives "audio_event", since "Audio".toLowerCase() is "audio".
        return "Audio".toLowerCase() + "_event";
    }

    /*
     *	applyControlColors() - Color the player controls; -1 takes the color from the toolbar theme.
     */
    private void applyControlColors(int color) {
        // -1 takes the text color of the toolbar theme. If that theme attribute does not resolve,
        // activeColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // inactiveColor is the theme's secondary text color, derived from activeColor, or
        // activeColor itself when no toolbar theme is set.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // then set the tint that matches their mode.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(activeColor);
    }

    //--------------------------------------------------------------------------------------------------------
    //	updateSeekBar - Get the updates of position and duration
    //
    //--------------------------------------------------------------------------------------------------------

    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this activity's list; otherwise it
            // is disabled and left as it is.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // The max is the track duration, and positions from getPosition and from
                // POSITION_CHANGED use the same scale.
                if (audioService.hasTrack()) {
                    // Set bar's max
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView means the title has not been written since the last stop or
                    // track start, so it is written from the service now.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // Set bar's position
                    int seekPosition = audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    // A duration of -1 means it is unknown, and 0:00 is shown.
                    timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);

                    // Starts the once-a-second updater, which reposts itself only while the
                    // service keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L); // If playing, update again in 1 second
                } else {
                    seekBar.setProgress(0);
                }
                // Each call replaces the listener. Only user drags act: they seek the service
                // while it plays this list and update the time text at once.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean user) {
                        if (user && audioService != null) {
                            // If the service plays this app's playlist, tell it to seek
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {

                    }
                });

                // audioService is known to be non-null here, checked at the top of this branch.
                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // Returns whether the service's playlist is the same one this activity is using
        boolean isCurrentAppPlaylist = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return isCurrentAppPlaylist;
    }

    private boolean isCachedFile(String uri) {
        // True only when the cache service is bound, the uri is non-empty, and the cached file for
        // that uri exists on disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /*
     *	syncServicePlaylist() - Carry the service's current track and state over to a new playlist and hand it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service there is nothing to sync. When the service's list neither matches the
        // current playlist nor is the same list as the new one, the method returns without handing
        // anything over, so the service keeps playing its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's current index is kept only if the item at that index is still
                    // the service's current item. Otherwise the service's current item is searched
                    // for in the new list, first as an item and then by uri. For example, a
                    // service item at index 4 that now sits at index 2 gives 2. A result of -1
                    // leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state, which savePlaybackState
                // later writes out.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /*
     *	setAsSound() - Set a playlist item as ringtone, notification or alarm sound.
     *
     *	@param type	Ringtone type. May be <li>{@code RingtoneManager.TYPE_RINGTONE}.
     *								<li>{@code RingtoneManager.TYPE_NOTIFICATION}.
     *								<li>{@code RingtoneManager.TYPE_ALARM}.
     */
    private void setAsSound(int position, int type) {
        // Requires mounted external storage. Live streams are refused with a toast, and so are
        // ringtones on devices without phone service. Otherwise SetRingtoneService receives the
        // item, the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem plItem = null;
                if (playlist.isValidIndex(position))
                    plItem = playlist.getItem(position);
                if (plItem != null) {
                    if (plItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Send the item to the ringtone service
                    Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneServiceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", plItem);
                    ringtoneServiceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneServiceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneServiceIntent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String soundTypeName(int type) {
        int typeStringResource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringResource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringResource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStringResource = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types are valid, and the callers here pass no
                // others.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeStringResource);
    }

    private boolean canWriteSettings() {
        // Below Build.VERSION_CODES.M there is no runtime write-settings check, so writing counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
        // devices without a cellular radio, returns false.
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void playTrackAt(int index) {
        // The index is set on the list first, so the service starts at it. The item is read
        // through the adapter and must exist for anything to play.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem plItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (plItem != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null; // Title gets set again when the seek bar is updated
            // If the service is not yet bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls. If it is bound, they are refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // The request is stored first because the answer arrives later, in onActivityResult.
        pendingRequestCode = requestCode;
        pendingItemId = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // User responded positively: Show the WRITE_SETTINGS system screen
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings page for this package only.
                                intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }

                });
    }

    private void requestFileWritePermission(int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // Without storage permission, the request is handed to the system, with a rationale dialog
        // first when the platform asks for one. The answer reaches onRequestPermissionsResult with
        // requestCode as the sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the External Storage permission dialog
                                        ActivityCompat.requestPermissions(Audio340037.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }

                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // The permission is already held, so the sound is set at once and the pending request is
        // cleared.
        switch (requestCode) {
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /*
     *	onItemClick() - Play the clicked track.
     */
    @Override
    public final void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0)
            return;

        playTrackAt(index);

        String eventName = getEventName();
        String section = getString(R.string.Audio340037_activity_title);
    }

    /**
     * Builds the share text. Title "T", no album, artist "A" and genre "G" give "T (A, G)". A
     * track with a link gets a space and its uri added, and a track without a title gives only the
     * uri. A non-empty result is wrapped in the listening_to string; with nothing to describe,
     * the result is "".
     */
    private String describeTrack(AudioItem track) {
        String description = "";

        if (track != null) {
            if (track.title != null && track.title.length() > 0) { // Title
                String album = track.album;
                String artist = track.artist;
                // The third part of the text comes from the track's year field. For example, title
                // "T", album "B" and year "Y" with no artist give "T (B, Y)".
                String genre = track.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                if (hasAlbum || hasArtist || hasGenre) { // Title (Album, Artist, Genre)
                    description = track.title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                            if (hasGenre)
                                description += ", " + genre;
                        } else {
                            if (hasGenre)
                                description += ", " + genre;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasGenre)
                            description += ", " + genre;

                    } else if (hasGenre) {
                        description += genre;
                    }

                    description += ")";

                } else { // Title only
                    description = track.title;
                }

                // URL too
                if (track.isRemote()) {
                    if (description.length() > 0)
                        description += " ";
                    description += track.uri;
                }

            } else { // URL only
                // Without a title, only a non-empty uri is used, whether the item is remote or
                // not.
                if (track.uri != null && track.uri.length() > 0) {
                    description = track.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /*
     *	setShuffleMode() - Set the given shuffle mode in the current playlist and the service playlist,
     *							update the icon and save it as a preference.
     *
     *	@param	mode	The shuffle mode, SEQUENTIAL or SHUFFLE.
     *	@param	toastText	Text to show in a toast, or null.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        // Set in current playlist
        Playlist playlist = this.playlist;
        // The activity's list is reshuffled on every switch to SHUFFLE; SEQUENTIAL only sets the
        // mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Set in service playlist
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when the activity has no list, or
                // when hasSameOrder reports that the service list's order differs from the
                // activity's.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Set and save as preference
        updateShuffleIcon(mode);
        // Saved under PLAYLIST_MODE. commit writes to storage before returning, and
        // loadShuffleMode reads the value back on every call.
        SharedPreferences sharedPref =
                this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor prefs = sharedPref.edit();
            if (prefs != null) {
                prefs.putString("PLAYLIST_MODE", mode.name());
                prefs.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /*
     *	setRepeatMode() - Set the given repeat mode in the service and the current playlist,
     *							update the icon and save it as a preference.
     *
     *	@param	mode	The repeat mode, OFF, ONE_TRACK or ALL_TRACKS.
     *	@param	toastText	Text to show in a toast, or null.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        // The service gets the mode through its own setter, while the activity's list gets it as a
        // field.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Set in current playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update icon
        updateRepeatIcon(mode);

        // Save as preference
        SharedPreferences sharedPref =
                this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor prefs = sharedPref.edit();
            if (prefs != null) {
                prefs.putString("REPEAT_MODE", mode.name());
                prefs.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /*
     *	loadShuffleMode() - Get the saved shuffle mode.
     *
     *		@return	The mode, either SEQUENTIAL or SHUFFLE.
     */
    private ShuffleMode loadShuffleMode() {
        SharedPreferences sharedPref =
                this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);

        ShuffleMode mode = null;
        if (sharedPref != null) {
            // Without a saved value the default is SEQUENTIAL. A stored name that is not a
            // ShuffleMode constant makes valueOf throw.
            mode = ShuffleMode.valueOf(
                    sharedPref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        /*
         *   Without a saved setting, use the playlist's or the service's mode
         */
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /*
     *	loadRepeatMode() - Get the saved repeat mode.
     *
     *		@return	The mode, OFF, ONE_TRACK or ALL_TRACKS.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences sharedPref =
                this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);

        RepeatMode mode = null;
        if (sharedPref != null) {
            // Without a saved value the default is OFF. A stored name that is not a RepeatMode
            // constant makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(
                    sharedPref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        /*
         *   Without a saved setting, use the playlist's or the service's mode
         */
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();

            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /*
     *   Show the pause button while this app's playlist is playing, else the play button
     */
    private void updatePlayButtons(boolean buffering) {
        boolean isPlayingPlaylist = isPlayingPlaylist();

        boolean showPlay = true;
        // Only one of the two buttons is visible: pause when the flag is true and the service
        // plays this list, and play otherwise.
        if (buffering && isPlayingPlaylist)
            showPlay = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPlay)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlay)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }

    /*
     *	updateShuffleIcon() - Set the shuffle indicator's icon and color.
     *
     *	@param	mode	The shuffle mode.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SHUFFLE keeps the current drawable and only takes the active tint. SEQUENTIAL and
            // any other mode get the plain shuffle drawable with the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     *	updateRepeatIcon() - Set the repeat indicator's icon and color.
     *
     *	@param	mode	The repeat mode, OFF, ONE_TRACK, or ALL_TRACKS.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF gets the plain drawable with the inactive tint. ONE_TRACK swaps in the
            // repeat-one drawable and ALL_TRACKS the plain one, and both end with the active tint
            // applied last.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     *	expandPlaylist() - Expand this activity's static playlist into the current playlist.
     */
    private void expandPlaylist() {
        // The manager reads its static current playlist, so a fresh list with this activity's id,
        // source, saved modes and owner class is set there before the service starts. The intent
        // passes the resource array ids and the file to save to afterwards. The result comes back
        // as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340037_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340037/playlist_817945_548182_340037";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio340037_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340037_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340037_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340037_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340037_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340037_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /*
     *	startPlaylistLoad() - Start playlist load service.
     */
    private void startPlaylistLoad(long age) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the list instead.
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.action.LOAD", null, this, Audio340037_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340037_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /*
     *	savePlaylist() -  Start playlist save service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340037.PlaylistManager.action.SAVE", null, this, Audio340037_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340037_playlist.json");
        // Set before starting, because the manager saves its static current playlist, not a list
        // carried in the intent.
        Audio340037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     *	refreshTrackList() - Show the playlist in the list and restore the list position.
     */
    private void refreshTrackList() {
        if (recycler == null)
            return;

        // The adapter is created once, with this activity passed as context and as listener; later
        // calls only give it the new list.
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340037);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the first fully visible row stored by savePlaybackState, or to row 0
            // if nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (needsExpand && playlist != null && audioService != null) {
            // Start first track unless the service is already playing this playlist
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // Starts the first track when the service is stopped, or when it is paused on another
            // list. A service that is playing, or is paused on this list, is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                playTrackAt(0);
            needsExpand = false;
        }
    }

    /*
     *	savePlaybackState() - Save the list position, player state and current track
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) // Occurs if no items are completely visible
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Stores the state name and the current index, which may be -1, next to
                        // the list position. commit writes them before returning.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     *	showRefreshSpinner() -  Display refresh spinner in the action bar, or remember to once the item exists.
     */
    private void showRefreshSpinner() {
        // If the menu is not built yet, refreshSpinning stays true and onCreateOptionsMenu shows
        // the spinner later. Otherwise the spinner replaces the refresh icon now and the request
        // is consumed.
        refreshSpinning = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
    }

    /*
     *	hideRefreshSpinner() -  Remove refresh spinner from the action bar.
     */
    private void hideRefreshSpinner() {
        // Removing the action view brings back the plain refresh icon.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshSpinning = false;
    }

    /**
     * Runs off the main thread to bring each track's cache entry in line with the player and the
     * cache settings. onPostExecute redraws the list on the main thread if any entry changed.
     * owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        Audio340037 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The owner's fields are read once at the start, so main-thread changes during the run
            // do not affect it.
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.cacheService;
            AudioService audioService = owner.audioService;
            boolean areaChanged = false;
            if (playlist != null && cacheService != null) {
                boolean deleteAnyObsolete = CacheSettings.isCacheEnabled();
                boolean cacheAnyQueued = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, a placeholder from AudioItem.empty() is
                    // compared instead of a real item.
                    AudioItem currentServiceItem = (serviceHasPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem plItem = playlist.getItem(index);
                        if (plItem != null) {
                            String fromUri = plItem.uri;
                            boolean isCurrentServiceItem = plItem.isSameAs(currentServiceItem);
                            if (cacheService.hasItem(fromUri)) {
                                // The saved flag is cleared unless caching is enabled and the file
                                // exists on disk. For example, a saved track whose file was
                                // deleted is marked unsaved, and the list redraws.
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                // Clear the saved flag unless the file is kept and really cached
                                if (cacheItem.saved && !(deleteAnyObsolete && fromUri != null && fromUri.length() > 0 && new File(cacheService.getItemPath(fromUri)).exists())) {
                                    cacheService.setItemSaved(fromUri, false);
                                    areaChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // tracks are downloaded with autoplay off.
                                if (cacheAnyQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (plItem.isDownloadable() && !plItem.type.isLiveStream())
                                        cacheService.downloadFile(plItem.uri, false, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!serviceHasPlaylist || !isCurrentServiceItem)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item from this list is reset to STOPPED.
                                    cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    areaChanged = true;
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while it plays, and PAUSED while it is paused. Other states leave
                            // the entry as it is.
                            if (serviceHasPlaylist && isCurrentServiceItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    areaChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                    areaChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the saved flags are checked.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem plItem = playlist.getItem(index);
                        if (plItem != null) {
                            String fromUri = plItem.uri;

                            if (cacheService.hasItem(fromUri) && cacheService.getItem(fromUri).saved
                                    && !(deleteAnyObsolete && fromUri != null && fromUri.length() > 0 && new File(cacheService.getItemPath(fromUri)).exists())) {
                                cacheService.setItemSaved(fromUri, false);
                                areaChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService1 = cacheService;
                }
            }

            return new Boolean(areaChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean areaChanged = (Boolean)result;
            // A cancelled task leaves the list alone.
            if (!isCancelled() && areaChanged) {
                if (owner.recycler != null) {
                    RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isNewUrl(String url) {
        // True for a non-null uri that differs from lastFailedUrl.
        return (url != null && !url.equals(lastFailedUrl));
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Cleared at once, so a later cancel or onDestroy no longer targets the finished task.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, so it runs on the handler's thread even
            // when a task thread calls this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio340037.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String info = "";
                    // A result counts only when it is not the DownloadResult.empty() object,
                    // compared by reference. Then the title gets two line separators and the song
                    // title appended: item "T" with song "S" gives "T", two separators, then "S".
                    // The status lines show online or offline according to result.online, followed
                    // by the listener counts and the bitrate.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        info = getString((result.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year stay empty for this dialog, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog, so onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    Audio340037.this.showDialog(DIALOG_ITEM_INFO);
                    Audio340037.this.isNewUrl(item.uri);
                }
            });
        }
    }
}
