/*
 * Runs an audio playlist screen. It builds the track list from resources or has a playlist manager
 * service load or expand it, binds a playback service and a cache service, and mirrors their
 * broadcasts in the buttons, seek bar, time labels and list rows. onStart binds both services and
 * registers three broadcast receivers; onStop saves the list, cancels the cache check task,
 * unbinds and unregisters. Most play paths hand the playlist field to the playback service, and
 * isPlayingPlaylist gates UI updates on the service holding this same list. Repeat and shuffle
 * modes persist in shared preferences, and context-menu actions set tones, share, manage cached
 * files or open a track info dialog.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class Audio340016 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Shared by every instance of this screen because it is static; shouldShowAds asks it whether
     * ads are allowed, passing the key "none".
     */
    private static AdPolicy sharedHelper = new AdPolicy();
    /**
     * Set from the binder in playbackConnection.onServiceConnected and set back to null in
     * onDestroy. Receivers and click handlers can run before the bind completes, so callers check
     * it for null first.
     */
    private AudioService audioService;
    /**
     * Set in cacheConnection.onServiceConnected and cleared in onStop. When it is null, the
     * context-menu download and delete actions fall back to starting AudioCacheService with an
     * intent.
     */
    private AudioCacheService cacheService;
    /**
     * The list this screen shows. onCreate builds it from resources, PlaylistManagerReceiver
     * replaces it with the manager's result, and onServiceConnected swaps in the service's own
     * instance when both describe the same list.
     */
    private Playlist playlist;
    private int backgroundColor;
    /**
     * When set, the next refreshTrackList or service connection starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Cached on first lookup. playTrack and onStop clear it so the next setTrackTitle finds the
     * view again, and updateSeekBar treats a null value as a cue to reapply the service's
     * now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText. The blinker hides and shows this label while paused,
     * and stopBlinking and onStop make it visible again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * updateSeekBar looks it up again on every call, and onStop clears it; progressUpdater and the
     * service receiver write the playback position into it.
     */
    private SeekBar seekBar;
    /**
     * Play and pause are both looked up lazily; updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is true from a bindService call until onStop, so together they stop a second
     * bind while one is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * The visibility the next blink tick applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed without a Looper, so it posts to the thread that created the activity, the main
     * thread. Dialog work started from track-info callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Both colors are replaced by applyColorScheme during onCreate. The active color tints the
     * transport controls and text; the inactive color tints the shuffle and repeat indicators and
     * their off states.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True while refresh progress should show but the menu item did not exist yet;
     * onCreateOptionsMenu then applies the progress view. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist manager can expand
     * the track list.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides between
     * loading a saved list and building one directly, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    private PlaylistLoader cacheObserver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The running cache reconciliation task, if any. A newly arrived playlist cancels and replaces
     * it, and onStop cancels it.
     */
    private CacheCheckTask cacheCheckTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static boolean sEnabled = true;
    /**
     * Resolved from ThemeColors in onCreate while still -1, then used to look up the app name for
     * share text.
     */
    int themeId = -1;
    /**
     * The tone type (1 ringtone, 2 notification, 3 alarm, as numbered by the context menu) and the
     * list position waiting on a permission result. -1 in either field means nothing is pending;
     * the result and cancel paths reset both.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Feature switches. When one is false, its context-menu entry is not added and the matching
     * context action does nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item is pinned to the action bar or removed from the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Track info dialog state. These fields outlive the dialog and are written to and read back
     * from the saved instance state, so a recreated screen can rebuild the dialog with the same
     * text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is saved with the instance state so a
     * recreated screen still knows which item it was.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task that fills the track info; the progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A URI that isNewUrl compares against before stream metadata is fetched; it is saved and
     * restored across recreation. volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastFailedUrl;

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The tick does nothing until the label has been looked up.
            if (Audio340016.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the
                // controls do not shift while it blinks.
                Audio340016.this.currentTimeView.setVisibility(Audio340016.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // blinkVisible starts false, so the first tick hides the label and the second
                // shows it: one on-off cycle per two ticks.
                Audio340016.this.blinkVisible = !Audio340016.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service for its position and redraws the seek bar and current time. It reposts
     * itself one second later only while the service reports playing, so the loop ends by itself
     * on pause or stop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The label then reads 0:00, and
                    // the seek bar receives -1, which SeekBar clamps to its lowest value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a stop clears the title, and saved as StatusText.
     */
    private String statusText;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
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
     * Registered in onStart for the playlist manager's results. LOADED and EXPANDED both adopt the
     * manager's current playlist, NOT_LOADED falls back to expanding from resources, and of the
     * rest only ERROR is handled.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service had no
                // list or was playing the old one. Only in that case is the service given the new
                // list further down.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences and overwrite those stored with the loaded list,
                // so the user's last choice wins.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio340016_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs first, so a service playing the same list can hand its
                    // current index to the new instance before the rows are drawn.
                    syncPlaylist(playlist);
                    refreshTrackList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null) {
                        if (cacheCheckTask != null) {
                            cacheCheckTask.cancel(true);
                        }
                        cacheCheckTask = new CacheCheckTask();
                        cacheCheckTask.owner = Audio340016.this;
                        cacheCheckTask.execute();
                    }
                    refreshModeIcons();
                    // Only the LOADED path saves here; an expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        // trackIndex is reset to 0 wherever this screen hands the service a
                        // playlist.
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // Restores the blink of the time label for a track that is paused on this
                    // list.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio340016.this.startBlinking();
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio340016_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    if (cacheService != null) {
                        if (cacheCheckTask != null) {
                            cacheCheckTask.cancel(true);
                        }
                        cacheCheckTask = new CacheCheckTask();
                        cacheCheckTask.owner = Audio340016.this;
                        cacheCheckTask.execute();
                    }
                    refreshModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                hideRefreshItem();
            } else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException on any other string. Only ERROR_EXPANDING changes the
                // screen, by hiding the refresh spinner.
                String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
     * Mirrors playback service broadcasts in the controls, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped here, so playback of a different list
            // does not move these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws on a null or
                // unknown name.
                String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets progress to zero and shows pause at once, before the track
                    // has a duration.
                    case Preparing:
                        if (audioService != null) {
                            Audio340016.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio340016.this.updatePlayPauseButtons(true);
                        Audio340016.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio340016.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // On stop the title is blanked unless it already reads no_track, so the
                        // placeholder survives a stop.
                        Audio340016.this.resetProgress();
                        Audio340016.this.updatePlayPauseButtons(false);
                        Audio340016.this.stopBlinking();
                        if (statusText != null && !statusText.equals(Audio340016.this.getString(R.string.no_track))) {
                            Audio340016.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio340016.this.updateSeekBar();
                        Audio340016.this.updatePlayPauseButtons(true);
                        Audio340016.this.stopBlinking();
                        break;
                    case Paused:
                        Audio340016.this.updatePlayPauseButtons(false);
                        Audio340016.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so the list can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio340016.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. Non-empty text while stopped is
                // blanked unless the title already reads no_track. For example, stopped with title
                // "Track A", new text "Track B" gives "".
                if (text == null || text.length() == 0) {
                    text = Audio340016.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio340016.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio340016.this.setTrackTitle(text);
            } else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action) && "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio340016.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Points the service at the given playlist, carrying over the current track if the service plays the same list.
    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. The early return below leaves the service
        // on its own list when that list is unrelated to both the old and the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list does not match the old list but is the same list as the
                // new one, the service's current track is carried into the new instance; otherwise
                // the index step is skipped.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // the same item and then by URI; with nothing playing the index is -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index the new list rejects, such as -1, leaves the list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service state lets the rows and the saved state show whether this
                // list is playing or paused.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the early return was not taken, including when the service had no
            // list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The icons come from the stored preferences, not from the playlist fields.
     */
    private void refreshModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Rebuilds the seek bar from the service. It is disabled without a service or when the service
     * plays another list. Otherwise max is set to the duration, progress and both time labels are
     * filled, with a -1 position or duration shown as 0:00, and the one-second progress loop
     * starts while playing.
     */
    private void updateSeekBar() {
        String currentTime;
        String totalTime;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                this.seekBar.setMax(audioService.getDuration());
                // A null title view means playTrack or onStop dropped it, so the now-playing text
                // is applied again.
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                int duration = audioService.getDuration();
                if (duration != -1) {
                    totalTime = TimeFormatter.format(duration);
                } else {
                    totalTime = "0:00";
                }
                setTotalTimeText(totalTime);
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is installed again on each call. It acts only on user drags, because
            // the progress loop also calls setProgress.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls this screen makes, which would
                    // otherwise seek the player to where it already is.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            // While another list plays, a drag only moves the label; the seek goes
                            // to the service only for this list.
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            // The buttons follow the service, so a screen restored mid-track shows pause.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Clears the spinner action view and the refreshing flag; onStop calls it so the next start
     * begins without a spinner.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        this.refreshing = false;
    }

    // Shows refresh progress now, or remembers to do so once the menu item exists.
    private void showRefreshItem() {
        boolean deferred;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            deferred = false;
        } else {
            deferred = true;
        }
        // refreshing is true only when the display had to wait, e.g. expandPlaylist called from
        // onCreate before the menu exists; onCreateOptionsMenu then calls back here.
        this.refreshing = deferred;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause also requires the service to hold this playlist, so a different list playing
        // elsewhere shows play here.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * From API 23 on, setting a system tone needs the write-settings grant, checked with
     * Settings.System.canWrite; earlier versions need no such grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True only with a bound service and a playlist that isSameAs the service's list; most UI
     * updates and transport actions are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Ignores null or empty messages. One Toast is created and reused, so a new message replaces
     * the text of the last one.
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
     * PHONE_TYPE_NONE means no radio. A missing telephony service is treated as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Looks the view up once and caches it; if the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, applied to the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts the item at index. It marks the item current, hands this playlist to the service with
     * auto-play off, and sends the play action with TRACK_INDEX. The item is read from the
     * adapter, so nothing is sent before the adapter exists or while the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar apply the now-playing text again.
            this.trackTitleView = null;
            // If the service is not yet bound, the same intent is used to bind. onServiceConnected
            // then calls updateSeekBar, so the call is skipped here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing the maximum acceptable age in
     * milliseconds. PlaylistManagerReceiver handles the resulting LOADED or NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.action.LOAD", null, this, Audio340016_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340016_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Started when playback pauses on this list; the blinker's runnable toggles the current time
     * label.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Needs the time label. It stops the timer and forces the label visible, so the label is not
     * left hidden mid-blink.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the seek bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification, 4 alarm. Any other value
     * throws IllegalArgumentException. The context menu's alarm group 3 arrives here as 4 through
     * checkWritePermission.
     */
    private String getSoundTypeName(int soundType) {
        if (soundType == 4) {
            return getString(R.string.alarm_sound);
        }
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Stores the first fully visible row, saving -1 (no such row) as 0, plus the playlist's state
     * name and current index, in the activity's own preferences. commit writes synchronously, so
     * the values are on disk before onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package. That screen returns through onActivityResult with request code 50. Cancel,
     * back, or any other button clears the pending values.
     */
    private void checkSettingsPermission(int ringtoneType, int itemId) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio340016.this.pendingRingtoneType = -1;
                        Audio340016.this.pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                        Audio340016.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio340016.this.pendingRingtoneType = -1;
                        Audio340016.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio340016.this.pendingRingtoneType = -1;
                Audio340016.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Stores the pending request and checks the storage write permission. Without it, a rationale
     * dialog comes first when the system asks for one, and the permission request uses the tone
     * type (1 to 3) as its request code. With the permission, the tone is set at once, type 3
     * becoming sound type 4, and the pending values are cleared.
     */
    private void checkWritePermission(int ringtoneType, int itemId) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio340016.this.pendingRingtoneType = -1;
                                Audio340016.this.pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the pending field set at the start
                                // of this call.
                                ActivityCompat.requestPermissions(Audio340016.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio340016.this.pendingRingtoneType);
                                return;
                            default:
                                Audio340016.this.pendingRingtoneType = -1;
                                Audio340016.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio340016.this.pendingRingtoneType = -1;
                        Audio340016.this.pendingItemId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        switch (ringtoneType) {
            case 1:
                setAsSound(itemId, 1);
                break;
            case 2:
                setAsSound(itemId, 2);
                break;
            case 3:
                setAsSound(itemId, 4);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemId = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by which; back or a touch
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active color. Nothing happens if the indicator is
     * not in the layout.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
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

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive color; SHUFFLE keeps the current drawable
     * and only applies the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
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

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. A stored name that is
     * not a RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks are
     * reached only if getSharedPreferences returned null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon, and persists the mode
     * under REPEAT_MODE with a synchronous commit. It shows the message only when one is given;
     * the menu paths pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same scheme as loadRepeatMode, under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on this list and on the service's list, shuffling each when switching to
     * SHUFFLE, then redraws, persists under PLAYLIST_MODE and toasts. Turning shuffle off only
     * sets the mode field on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately unless hasSameOrder reports that it
                // already matches this list's order; with no local list it is shuffled on its own.
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * index is a playlist index and soundType a sound type (1, 2 or 4). External storage must be mounted,
     * live streams are refused, and the ringtone type needs a phone radio. SetRingtoneService
     * receives the item, folder and type.
     */
    private void setAsSound(int index, int soundType) {
        AudioItem audioItem;
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state only shows
        // a toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams cannot become tones; the message names the tone kind
                        // through getSoundTypeName.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work itself is left to SetRingtoneService; SetRingtoneReceiver is
                        // registered for that service's RINGTONE_SET and ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a playlist shell with this screen's fixed id, stored modes and owner class, and
     * publishes it as the manager's current playlist. It then asks the manager to expand it from
     * the four resource arrays and save the result to the JSON file. The refresh spinner shows
     * until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340016_PlaylistManager.class);
        // The id matches the one onCreate uses when it builds the list directly from resources.
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(this);
        source.id = "Audio340016/playlist_817945_548182_340016";
        source.source = Playlist.PlaylistSource.AUTOMATIC;
        source.shuffleMode = loadShuffleMode();
        source.repeatMode = loadRepeatMode();
        source.ownerClassName = getClass().getName();
        Audio340016_PlaylistManager.setCurrentPlaylist(source.build());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340016_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340016_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340016_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340016_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340016_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * row saved by savePosition. A pending refresh plays track 0 when the service is stopped, or
     * when it is paused on another list; a pause on this list is left alone. Once a service and a
     * playlist exist, the flag is cleared either way.
     */
    private void refreshTrackList() {
        // Does nothing before onCreate has assigned the recycler view.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340016));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.pendingPlaylistRefresh && playlist != null && audioService != null) {
            boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                playTrack(0);
            }
            this.pendingPlaylistRefresh = false;
        }
    }

    /**
     * A null URI never counts as new; with no recorded failed URL, every non-null URI does.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(this.lastFailedUrl);
    }

    // Fills the track info fields from stream metadata.
    private void fillShoutcastInfo(AudioItem item, DownloadResult metadata) {
        String shoutcastText;
        // DownloadResult.empty() is compared by reference, so only that exact instance counts as
        // no metadata.
        if (metadata != null && metadata != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With song text, the title stacks the item title, a blank line and the song: item
            // "Radio" with song "News" gives "Radio", an empty line, then "News". Without song
            // text, only the item title shows.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked, so onPrepareDialog hides their sections; the item's
        // own description is kept.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Receives stream metadata, or DownloadResult.empty() from onPrepareDialog. The task and item
     * fields are cleared at once on the calling thread. The dialog work is posted to the
     * main-thread handler, where progress dialog 3 is removed, the fields are filled, the scroll
     * is reset and dialog 2 is shown.
     */
    void showShoutcastInfo(final AudioItem item, final DownloadResult metadata) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio340016.this.removeDialog(3);
                    Audio340016.this.fillShoutcastInfo(item, metadata);
                    Audio340016.this.trackInfoScrollY = 0;
                    Audio340016.this.showingTrackInfo = true;
                    Audio340016.this.showDialog(2);
                    Audio340016.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * -1 in either argument keeps the current value. The background is then skipped, and
     * applyColorScheme takes the foreground from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyColorScheme(foregroundColor);
    }

    /**
     * Chooses the active color from the argument, or for -1 from the toolbar theme's text color,
     * then derives the inactive color as that theme's secondary text color. Transport buttons,
     * title and time text get the active color; the shuffle and repeat indicators get the inactive
     * one. If the theme attribute is missing, the earlier active color stays and the inactive
     * color equals it.
     */
    private void applyColorScheme(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Play hands this playlist to the service and starts at the list's current index, or 0 with no
     * list. Pause and stop go to the service whichever list it holds. Prev and next go through the
     * service only when it plays this list; otherwise they just move the list's current marker and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio340016_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode, not the playlist's field, and switches between
                // SEQUENTIAL and SHUFFLE.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // each new mode.
                Playlist.RepeatMode loadRepeatMode = loadRepeatMode();
                switch (loadRepeatMode) {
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
    }

    /**
     * Share is either pinned to the action bar with its icon or removed. The refresh item is kept
     * only when needRefreshAction is set, and a spinner that showRefreshItem had to defer is
     * applied now that the item exists. Otherwise refreshMenuItem is nulled, so showRefreshItem
     * can only defer.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Items handled here return true. Repeat items with no playlist, the two shuffle items after
     * their mode is applied, and unknown ids go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before re-expanding so refreshTrackList can scroll
                // back to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio340016_activity_title);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text is the now-playing text plus the URI of a remote current item;
                // otherwise the current list item through describeTrack; otherwise a listening_to
                // line with the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{ThemeColors.getAppName(this, this.themeId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes each time the menu
     * is prepared, so changes made with the indicator buttons show here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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
     * Builds the row's menu with the list position as each item id and the group id as the action:
     * 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info needs a real item,
     * and the ringtone entry also needs a phone radio; the others depend on the feature flags.
     * Invalid positions get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list position and the group id picks the action. Cases that do nothing
     * break to the final return true, so the event is consumed; unknown groups and item id -1 go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean listChanged;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                // Tone groups 1 to 3: with the write-settings grant, continue to the storage
                // permission check; without it, ask for the grant first.
                case 1:
                    if (!ringtoneEnabled) {
                        break;
                    } else if (canWriteSettings()) {
                        checkWritePermission(1, itemId);
                        break;
                    } else {
                        checkSettingsPermission(1, itemId);
                        return true;
                    }
                case 2:
                    if (!notificationEnabled) {
                        break;
                    } else if (canWriteSettings()) {
                        checkWritePermission(2, itemId);
                        break;
                    } else {
                        checkSettingsPermission(2, itemId);
                        return true;
                    }
                case 3:
                    if (!alarmEnabled) {
                        break;
                    } else if (canWriteSettings()) {
                        checkWritePermission(3, itemId);
                        break;
                    } else {
                        checkSettingsPermission(3, itemId);
                        return true;
                    }
                // Shares one item; an empty description falls back to a listening_to line with the
                // app name.
                case 4:
                    if (!shareEnabled) {
                        break;
                    } else {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String describeTrack = describeTrack(item);
                                if (describeTrack.length() == 0) {
                                    describeTrack = getString(R.string.listening_to, new Object[]{ThemeColors.getAppName(this, this.themeId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", describeTrack);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                        break;
                    }
                // Track info: the item is stored and progress dialog 3 is opened; onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, with auto-play on for
                // 11 and off for 12. Without a bound cache service the request goes to
                // AudioCacheService as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (!(item == null || !item.isDownloadable() || item.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio340016_activity_title);
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (!(item == null || !item.isDownloadable() || item.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups play the row's item through playTrack.
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio340016_activity_title);
                    return true;
                // Pause and stop act only when the row is the service's current item in this list.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                // Restart from the beginning. For the playing row the player seeks to 0, and the
                // cache progress for the row's URI is zeroed when the cache service is bound. The
                // rows redraw only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        listChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            listChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly through the bound service or with a DELETE
                // intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the
     * recycler and layout manager exist before refreshTrackList can run. If the playlist manager
     * is not already loading, an expandable list is loaded from its saved file and any other list
     * is built straight from the resource arrays. While it is loading, only the flags and the
     * spinner are restored, and the list arrives through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setActivityTitle(R.string.Audio340016_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout. If
            // inflation yields nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.themeId == -1) {
            this.themeId = ThemeColors.getThemeId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the dialog was showing, or a fetch was in progress, when
        // the state was saved.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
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
                setTrackTitle(this.statusText);
            }
            this.refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        this.pendingPlaylistRefresh = false;
        if (!Audio340016_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio340016_track_types, R.array.Audio340016_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day, passed as the maximum age of the saved list; when track
                // info was showing or pending, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio340016/playlist_817945_548182_340016";
                Playlist.PlaylistExpander resources = builder.fromResources(this, R.array.Audio340016_track_files,
                        R.array.Audio340016_track_titles,
                        R.array.Audio340016_track_descriptions,
                        R.array.Audio340016_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = loadShuffleMode();
                resources.repeatMode = loadRepeatMode();
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshTrackList();
            }
        } else {
            if (bundle == null) {
                // Without saved state the flags are recomputed; with it they were restored above.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio340016_track_types, R.array.Audio340016_track_files);
            }
            if (Audio340016_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColorScheme take the toolbar theme's colors.
        applyColorScheme(-1);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog. Cancelling it cancels the fetch task and removes the dialog,
     * so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio340016.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio340016.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio340016.this.infoTask != null) {
                            Audio340016.this.infoTask.cancel(true);
                            Audio340016.this.infoTask = null;
                            Audio340016.this.pendingTrackItem = null;
                            Audio340016.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional field hides its heading, divider and text together when empty,
        // so no blank sections remain.
        if (id == 2) {
            // Runs only while the info is meant to show and the view has been inflated; an empty
            // title falls back to track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                        // The scroll is posted so it runs after layout, when the new text has
                        // height to scroll through. It restores the offset saved in
                        // onSaveInstanceState, or 0 after fresh info.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio340016.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Each time dialog 3 is prepared, a fetch starts for pendingTrackItem.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live items fetch stream metadata only when the URI differs from lastFailedUrl.
                // Otherwise the dialog shows with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio340016DownloadListener(this, item));
                        this.infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showShoutcastInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoListener tagsListener = new Audio340016TrackInfoListener(this, item);
                // Asset items are read through an AssetFileDescriptor. With a non-empty playlist
                // folder the path is folder/uri, e.g. folder "audio" and uri "a.mp3" give
                // "audio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                    this.infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task is dropped and the fallback
                        // runnable is posted instead of a fetch.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio340016ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item has its tags read by FileInfoTask from its URI.
                FileInfoTask remoteTask = new FileInfoTask(tagsListener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch. Removing the progress dialog and the
            // unable_to_get_track_info toast are posted so they happen after this prepare call
            // returns.
            if (handler != null) {
                handler.post(new Audio340016TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being kept across a configuration change; onPause clears the
        // flag.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the fetch keeps its result from being delivered to a destroyed screen; the
        // service reference is dropped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Writes the track info fields and menu flags under the keys onCreate reads. The dialog's
     * scroll offset is read only while the dialog is showing; otherwise no offset is written and
     * the restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        View findViewById;
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (!(!this.showingTrackInfo || this.trackInfoView == null || (findViewById = this.trackInfoView.findViewById(R.id.scrollview)) == null)) {
            this.trackInfoScrollY = findViewById.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshing);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so refreshTrackList can restore it.
        savePosition();
        this.retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        // Back on an expandable list, a manager status of EXPANDED triggers a fresh expand and
        // SAVED a reload that accepts a file up to one day old; other statuses leave the list
        // alone.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio340016_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested guards the gap between bindService and onServiceConnected, so a second
        // onStart in that window does not bind twice.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop, so the two calls stay
        // paired.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created only when null. onStop unregisters and nulls them, so each start
        // registers one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Called last so the seek bar reflects the service if it is already connected; otherwise
        // onServiceConnected calls it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio340016_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache task is cancelled so it does not keep touching the list after the screen
        // stops.
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        // Unbinding also happens when the bind had not yet connected, since bindRequested marks a
        // pending bind.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.cacheService = null;
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Loads the banner into the content ad layout again after the superclass refresh.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The list travels through the manager's static current playlist, not the intent; only the
     * file name goes in the extras.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340016.PlaylistManager.action.SAVE", null, this, Audio340016_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340016_playlist.json");
        Audio340016_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Request code 50 comes from the write-settings screen. If the grant is now present and a tone
     * request is pending, the flow continues with the storage check; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.pendingRingtoneType == -1 || this.pendingItemId == -1)) {
                        checkWritePermission(this.pendingRingtoneType, this.pendingItemId);
                        break;
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingItemId = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The request code is the tone type from checkWritePermission: types 1 and 2 pass through and
     * 3 becomes sound type 4. An empty result array, as after an interrupted request, counts as
     * denied. The pending values are cleared for every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Builds the share text: title with album, artist and year in brackets, then the URI where shown.
    // With nothing to tell it is "", so callers fall back to the app name.
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracketed parts follow album, artist, year order and skip missing ones:
                // title "T" with artist "A" and year "Y" gives "T (A, Y)"; with only a year, "T
                // (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text = text + album;
                        if (hasArtist) {
                            text = text + ", " + artist;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // Remote items append their URI after a space; an item with no title falls back to
                // its URI alone.
                description = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        // The result is wrapped in listening_to, so callers test for "" to spot the case where
        // there is nothing to tell.
        return description.length() > 0 ? getString(R.string.listening_to, new Object[]{description}) : "";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio340016_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio340016_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * On connect, the service comes from the binder's serviceReference. A service with no list or
     * an empty one gets this playlist. If it already holds the same list, this screen adopts the
     * service's instance so both refer to one object, and the adapter is repointed. A pending
     * refresh then plays track 0.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A track paused on this list shows the blinking time right away.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio340016.this.playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio340016.this.playlist.isSameAs(playlist)) {
                    Audio340016.this.playlist = playlist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            refreshModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * On connect, the cache service is told to load its Audio340016_cache.dat state, and a cache
     * check task starts unless one is running. PlaylistManagerReceiver restarts that task when a
     * list arrives later.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio340016_cache.dat");
            if (cacheCheckTask == null) {
                cacheCheckTask = new CacheCheckTask();
                cacheCheckTask.owner = Audio340016.this;
                cacheCheckTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            Audio340016.this.cacheObserver = null;
        }
    };

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheCheckTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it.
         */
        Audio340016 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * This runs off the main thread and reads the owner's fields once, at its start. The loop
         * checks isCancelled on each item, so a cancel from onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            AudioCacheService cacheService = owner.cacheService;
            AudioService audioService = owner.audioService;
            boolean changed = false;
            if (ownerPlaylist != null && cacheService != null) {
                // keepSaved and autoDownload are read once per run.
                boolean keepSaved = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = ownerPlaylist.isSameAs(audioService.getPlaylist());
                    // For another list the rows are compared against an empty item rather than the
                    // playing one, so no row takes the current item's state.
                    AudioItem audioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = ownerPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameAs = item.isSameAs(audioItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // The saved flag is cleared when caching is off, the URI is empty,
                                // or the cached file is gone from disk.
                                if (cacheItem.saved && !(keepSaved && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists())) {
                                    cacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live start downloading; this does not count as a change.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isSameAs)) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: streaming, playing or
                            // paused. Any other service state leaves the item's state as it was.
                            if (isCurrentPlaylist && isSameAs) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = ownerPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri) && cacheService.getItem(uri).saved && !(keepSaved && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists())) {
                                cacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (ownerPlaylist != null) {
                AudioCacheService service = cacheService;
            }
            // True when any cache entry was changed, which tells onPostExecute to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean result = (Boolean) value;
            // Rows redraw only after an uncancelled run that changed something, and only while the
            // recycler exists.
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
