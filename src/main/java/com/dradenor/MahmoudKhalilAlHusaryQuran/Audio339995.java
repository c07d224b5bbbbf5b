/*
 * Runs an audio playlist screen. It builds or loads a playlist, lists it in a RecyclerView, and
 * passes play, pause, seek, skip, shuffle and repeat commands to a bound AudioService, while
 * broadcasts from that service keep the controls in step. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop undoes all of it, so service
 * callbacks and receivers act only between those two calls. A playlist that is not expandable is
 * built directly from resource arrays. An expandable one comes from Audio339995_PlaylistManager,
 * whose LOADED and EXPANDED broadcasts swap in the new list, sync it with the service and restart
 * a CacheSyncTask. Row context menus set a track as a system sound after permission steps, share
 * it, fetch its info through dialogs 2 and 3, or drive cache downloads.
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
 * Acts as the click listener for every player button and as both the context-menu and the
 * item-click listener of the PlaylistAdapter. All button taps, row long-presses and row taps
 * therefore end up in this one instance.
 */
public class Audio339995 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances. shouldShowAds asks it with the policy key "none".
     */
    private static AndromoActivity.AdPolicy featureChecker = new AndromoActivity.AdPolicy();
    /**
     * This activity's own copy of the playlist. The PlaylistManagerReceiver replaces it when a
     * list is loaded or expanded. onServiceConnected swaps it for the service's instance when the
     * two are the same list, so index and state are then shared.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and is compared with the no_track string before the title is blanked on
     * stop.
     */
    private String statusText;
    private AudioServiceReceiver serviceReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * Always set to false in onCreate. When true, onServiceConnected and refreshList start track 0
     * and then clear it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that a refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu applies it once the item is created.
     */
    private boolean actionProgressPending;
    /**
     * True while the track-info dialog (id 2) is up. Either dialog button or a cancel clears it,
     * and it is saved under "ShowingTrackInfo" so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Compared against item URLs by hasNewUrl, and saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * This field and the five after it are filled by applyStreamInfo or by the info listeners,
     * read by onPrepareDialog for dialog 2, and saved and restored one by one under matching
     * "TrackInfo…" keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scrollview. onSaveInstanceState captures it while the
     * dialog shows, onPrepareDialog restores it, and showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Root view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched for dialog 3. It is parcelled under "GettingTrackInfo"
     * so the fetch can restart after recreation, and it is cleared when the fetch finishes, fails
     * or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, if any. It is cancelled by the progress dialog's cancel and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Holds a context-menu group (1 ringtone, 2 notification, 3 alarm) across permission dialogs
     * and activity results; -1 means nothing is pending. It is a menu group, not the sound type:
     * group 3 becomes sound type 4 when setTrackAsSound is finally called.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row position paired with pendingRingtoneType; -1 means none. Every path that ends or
     * abandons the permission steps resets both to -1.
     */
    private int pendingTrackId = -1;
    private AudioCacheService cacheService;
    private PlaylistLoader cacheMonitor;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    /**
     * Both colours start equal and are recomputed by applyThemeColors. The active colour tints
     * play, pause, prev, next and the texts; the inactive one tints shuffle and repeat when they
     * are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int barColor;
    /**
     * True only between onServiceConnected and the next disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that has been requested but not yet connected. onStart binds only when both
     * flags are false, which stops a second bind while the first is pending.
     */
    private boolean serviceStarting = false;
    /**
     * The service instance taken from the binder. It stays null until the first connection and is
     * cleared again in onDestroy.
     */
    private AudioService audioService;
    /**
     * These flags gate which context-menu entries are added and which selections
     * onContextItemSelected acts on.
     */
    private boolean cacheBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Display rotation read in onCreate, or -1 if no display was returned.
     */
    private int currentOrientation = -1;
    /**
     * Resolved once in onCreate through ThemeColors and later used to look up the app name for
     * share text.
     */
    int themeId = -1;
    private boolean blinkState = false;
    /**
     * Created with the activity, so posted work runs on the thread that built it. Info callbacks
     * post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Connection for AudioService. On connect it reconciles this activity's playlist with the one
     * the service already holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder must be a ServiceBinder; otherwise this cast throws a ClassCastException.
            // Its serviceReference supplies the running service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed now because until this point audioService was null and the
            // bar stayed disabled.
            updateSeekBar();
            // A service that is already paused on this playlist brings back the blinking time.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service holds a non-empty list equal to ours, its instance is adopted so both
            // sides share index and state. If it holds none or an empty one, ours is handed over
            // with autoplay off. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay requested before the bind finished is carried out here, once the
                // service exists.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The shuffle and repeat icons are redrawn because loadShuffleMode and loadRepeatMode
            // can fall back to the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. It is bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Asks the cache service to load its saved state from "Audio339995_cache.dat" before
            // the sync task reads it.
            cacheService.queueLoad("Audio339995_cache.dat");
            // A sync task may already be running because a playlist broadcast started one, so a
            // new task is started only when none exists.
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio339995.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // Only cleared here; it is not assigned anywhere else in this class.
            cacheMonitor = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible, making it blink while
     * playback is paused. startBlinking and stopBlinking drive it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Moves the seek bar and time text to the service's position and reposts itself every 1000 ms
     * for as long as the service reports playing. Once playback stops the chain ends until
     * updateSeekBar schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. The bar still receives -1 but the
                // text shows "0:00" instead of a formatted time.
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
    };

    @Override
    protected final String getActivityType() {

        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {

        return getString(R.string.Audio339995_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {

        return featureChecker.isAllowed(this, "none");
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem metadata = playlist.getItem(position);
            if (metadata != null) {
                contextMenu.setHeaderTitle(metadata.title);
                // Track info (group 6) is offered only when the row's item could be fetched.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a cellular radio; devices that report no phone type
            // never see it.
            if (ringtoneEnabled && hasCellularRadio()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {

        // Class list read from a string-array resource and returned to the base activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio339995_activity_title);
        // The controls live in a ViewStub. With NO_ID as the inflated id, the inflated view keeps
        // the id set in its own layout instead of taking one from the stub.
        final ViewStub playControlsView = findViewById(R.id.music_controls);
        if (playControlsView != null) {
            playControlsView.setLayoutResource(R.layout.music_controls);
            playControlsView.setInflatedId(View.NO_ID);
            final View inflatedPlayControls = playControlsView.inflate();
            if (inflatedPlayControls == null) {
                playControlsView.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because setPlayButtonsVisible toggles them later;
        // prev, next, shuffle and repeat are only needed here.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view: it is dereferenced with no null check, so its
        // absence throws a NullPointerException.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = ThemeColors.getThemeId(this);
        }
        boolean gettingTrackInfo;
        // Restores the dialog, title and menu flags saved by onSaveInstanceState. gettingTrackInfo
        // becomes true when either the info dialog was showing or a fetch was under way.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            actionProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        pendingAutoPlay = false;
        // When the manager is not already loading, expandability is decided from the track-type
        // and file arrays. An expandable list is requested from the manager and arrives later by
        // broadcast; otherwise it is built right here from four resource arrays with the stored
        // modes.
        if (!Audio339995_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339995_track_types, R.array.Audio339995_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Asks for a saved list no older than 86400000 ms, that is 24 hours, unless a
                // track-info dialog is being restored; in that case the age limit passed is 0.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // The same id and source that expandPlaylist uses for its builder.
                playlistBuilder.id = "Audio339995/playlist_817945_548182_339995";
                final Playlist.PlaylistExpander builder = playlistBuilder
                        .fromResources(this, R.array.Audio339995_track_files, R.array.Audio339995_track_titles, R.array.Audio339995_track_descriptions, R.array.Audio339995_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                // Puts the freshly built list into the adapter and scrolls back to the saved
                // position.
                refreshList();
            }
        } else {
            // When the manager is already loading, the expandable flag is recomputed only on a
            // fresh start, because on recreation it was restored from the bundle. The list itself
            // still arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio339995_track_types, R.array.Audio339995_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio339995_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            currentOrientation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the active colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio339995_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Read again on each start so a changed preference is picked up. The bind intent below
        // still always sends player type 0.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent playIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so that the row cache actions reach it directly.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls them, so a start never registers one twice. The five audio actions cover
        // state, now-playing text, position, track change and errors.
        if (serviceReceiver == null) {
            final IntentFilter serviceFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistIntentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }
        // Shows whatever the service already knows. It stays disabled until onServiceConnected
        // runs if the bind is still pending.
        updateSeekBar();
    }

    @Override
    protected void onPause() {

        // Saves the list scroll position, playback state and current index on each pause, so
        // refreshList can scroll back later.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStop() {

        // Tears down everything onStart set up, together with the sync task and cached view
        // references.
        super.onStop();

        // The playlist is saved only when no save or expansion is already running in the manager,
        // to avoid starting a second one.
        if (playlistExpandable && !Audio339995_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or a bind is pending. Both flags are reset so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        stopBlinking();
        // Unbound without a flag check because every onStart binds the cache service.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        cacheService = null;
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are cleared so later calls look them up again, and updateSeekBar refreshes
        // the title when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        // Also clears actionProgressPending, so a spinner request from before the stop is not
        // carried over.
        hideRefreshSpinner();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // A running info task is cancelled so it cannot post into a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        // pendingItem is written only when a fetch is under way; onCreate treats its presence as
        // "still getting track info". The scroll offset is captured only while the info dialog is
        // showing.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", actionProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(final Bundle outState) {

        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Records that a configuration change is keeping the instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner asked for before this menu existed is shown now.
            if (actionProgressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        boolean result = false;
        final int menuItemId = menuItem.getItemId();
        switch (menuItemId) {
            // The playback state is saved before the playlist manager rebuilds the list from
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventKey();
                getString(R.string.Audio339995_activity_title);
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat choices act only when a playlist exists; without one, result stays
                // false.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The shuffle choices change the mode but leave result false, so the same item is
            // still passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stopping is done by sending the service its own stop action as a start intent,
                // not by a direct call.
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    final Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // Share text is built from the service's now-playing text, plus the item URI when that
            // item is remote. For example, now-playing "X" with a remote URI U gives
            // listening_to("X") followed by " U". Without a service track, the playlist's current
            // item is described instead, and an empty result falls back to the app name.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder does not count as a title, so it is never shared.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                final MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF is the default, so a mode the switch does not name checks the "off" entry.
                int repeatItemId = R.id.repeat_mode_off;
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a system sound needs the system-settings write permission first.
                        // Without it, the user is sent to the settings screen and the request
                        // resumes in onActivityResult.
                        if (canWriteSettings()) {
                            requestSetAudioAs(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioAs(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioAs(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // The share text describes the long-pressed row, not the playing track, and
                    // falls back to the app name when that text is empty.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem metadata = playlist.getItem(position);
                            if (metadata != null) {
                                String shareText = describeNowPlaying(metadata);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem metadata = playlist.getItem(position);
                        if (metadata != null) {
                            metadata.type.isLiveStream();
                            // Stores the item, then shows the progress dialog; onPrepareDialog for
                            // id 3 reads pendingItem and starts the fetch.
                            pendingItem = metadata;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem metadata = playlist.getItem(position);
                        // Only downloadable items that are not live streams can be cached.
                        if (metadata != null && metadata.isDownloadable() && !metadata.type.isLiveStream()) {
                            // Uses the bound cache service when there is one; otherwise a DOWNLOAD
                            // intent carrying the same URI and autoplay flag starts the service.
                            if (cacheService != null) {
                                cacheService.downloadFile(metadata.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", metadata.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventKey();
                            getString(R.string.Audio339995_activity_title);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem metadata = playlist.getItem(position);
                        if (metadata != null && metadata.isDownloadable() && !metadata.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(metadata.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", metadata.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        final AudioItem metadata = playlist.getItem(position);
                        if (metadata != null) {
                            cacheService.cancelDownload(metadata.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the long-pressed row.
                case 15:
                    playTrack(position);
                    eventKey();
                    getString(R.string.Audio339995_activity_title);
                    return true;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and reset act only on the row that is current in the list
                        // the service is playing.
                        final boolean wasActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (wasActive) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            final String action = audioService.getPauseAction();
                            final Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                            startService(pauseIntent);

                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean wasActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (wasActive) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            final String action = audioService.getStopAction();
                            final Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        final boolean wasActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean updated = false;
                        // For the active row, playback also seeks to 0. For any other row, only
                        // the cached progress is reset, and only when the cache service is bound.
                        // The rows are then redrawn to show the cleared progress.
                        if (wasActive) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem metadata = playlist.getItem(position);
                        if (metadata != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(metadata.uri);
                            } else {
                                // The fallback DELETE intent names the same URI the bound service
                                // would be given.
                                final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", metadata.uri);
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
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        switch (id) {
            case 2: {
                final LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill the dialog and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch, forgets the item and removes the dialog.
                // The next showDialog(3) then builds a new dialog, which prepares a new fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleTextView = trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }
                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                final View shoutHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutHeadingView != null) {
                        shoutHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutHeadingView != null) {
                        shoutHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                final View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has been laid out; an
                        // earlier scrollTo could be clamped to a content height that is not
                        // measured yet.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The info fetch starts each time the progress dialog is prepared. The item comes from
            // pendingItem, set before showDialog(3) or restored in onCreate. An asset that can't be
            // opened clears infoTask and pendingItem, then posts the item's own title and
            // description; with no item, the dialog removal and a toast are posted.
            final AudioItem metadata = pendingItem;
            if (metadata != null) {
                if (metadata.type.isLiveStream()) {
                    // Live items are queried only when their URL differs from lastFailedUrl.
                    // Otherwise the dialog is filled from DownloadResult.empty(), which
                    // applyStreamInfo treats as having no stream data.
                    if (hasNewUrl(metadata.uri)) {
                        pendingItem = metadata;
                        final StreamInfoTask.DownloadListener onTrackInfoTaskComplete = new Audio339995DownloadListener(this, metadata);
                        final StreamInfoTask task = new StreamInfoTask(onTrackInfoTaskComplete);
                        infoTask = task;
                        task.execute(new String[] {metadata.uri});
                    } else {
                        showTrackInfo(metadata, DownloadResult.empty());
                    }
                } else {
                    pendingItem = metadata;
                    final TrackInfoListener listener = new Audio339995TrackInfoListener(this, metadata);
                    if (metadata.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            final String audioPath = metadata.uri;
                            // Assets sit under the playlist folder when one is set. For example,
                            // folder "audio" and URI "a.mp3" give "audio/a.mp3", while an empty or
                            // null folder leaves just "a.mp3".
                            final String folder = (playlist != null) ? playlist.folder : null;
                            String fileName;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + audioPath;
                            } else {
                                fileName = audioPath;
                            }
                            // openFd throws an IOException when the asset is missing or cannot be
                            // opened as a file descriptor, which leads to the catch below.
                            final AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (final IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio339995ShowTrackInfoRunnable(this, metadata));
                            }
                        }
                    } else {
                        // Items that are neither assets nor live streams have their URI read
                        // directly by a FileInfoTask.
                        final FileInfoTask task = new FileInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {metadata.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio339995TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public final void refreshAds() {

        super.refreshAds();
        // Reloads the banner into the same layout onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackId = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // 50 is the code requestSettingsPermission passes when opening the system write-settings
        // screen. If the permission is now granted, the saved group and row move on to the
        // storage-permission step; otherwise the pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackId != -1) {
                    requestSetAudioAs(pendingRingtoneType, pendingTrackId);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {

        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets the activity's list before the play action, so the index
                    // sent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    final String action = audioService.getPlayAction();
                    final Intent playIntent = new Intent(action, null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventKey();
                    getString(R.string.Audio339995_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final String action = audioService.getPauseAction();
                    final Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final String action = audioService.getStopAction();
                    final Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                Intent nextIntent;
                RecyclerView.Adapter adapter;
                if (isPlayingThisPlaylist()) {
                    nextIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                Intent nextIntent;
                RecyclerView.Adapter adapter;
                if (isPlayingThisPlaylist()) {
                    nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                switch (loadRepeatMode()) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventKey();
        getString(R.string.Audio339995_activity_title);

    }

    private static String eventKey() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), which refreshList later
     * scrolls back to. When a playlist exists, it also stores its playback-state name and current
     * index. Everything goes to this activity's private preferences, and commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        final LinearLayoutManager manager = this.layoutManager;
        if (manager != null) {
            int savedListPosition = manager.findFirstCompletelyVisibleItemPosition();
            if (savedListPosition == RecyclerView.NO_POSITION) {
                savedListPosition = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedListPosition);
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
     * Sets the list's current index, then sends a play action with that index, provided the
     * adapter has an item at that position and the service is known. Without a service nothing is
     * sent.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            final String action = audioService.getPlayAction();
            final Intent playIntent = new Intent(action, null, this, audioService.getClass());
            playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar take the title from the service
            // again.
            trackTitleView = null;
            // If the bind has dropped, the same intent is used to bind again; onServiceConnected
            // then refreshes the seek bar, so the early return skips it here.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so a later restore or comparison
     * still sees the latest text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * type is a sound type: 1 ringtone, 2 notification, 4 alarm, as soundTypeName accepts. It
     * needs mounted external storage, a valid index, an item that is not a live stream, and a
     * cellular radio for type 1. The work is handed to SetRingtoneService with the item, folder
     * and type; each failed check shows its own toast instead.
     */
    private void setTrackAsSound(final int index, final int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem metadata = null;
                if (playlist.isValidIndex(index)) {
                    metadata = playlist.getItem(index);
                }
                if (metadata != null) {
                    if (!metadata.type.isLiveStream()) {
                        if (hasCellularRadio() || type != 1) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", metadata);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load "Audio339995_playlist.json" if the saved copy is no older than
     * maxLoadAge. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void startPlaylistLoad(final long maxLoadAge) {
        final Intent loadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.LOAD", null, this, Audio339995_PlaylistManager.class);
        loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339995_playlist.json");
        loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(loadIntent);
    }

    /**
     * Hands the manager an empty playlist with the fixed id and stored modes through the static
     * setLoadedPlaylist, plus the four resource-array ids. The manager fills the list, saves it
     * because SAVE_AFTER_EXPANDING is true, and broadcasts PLAYLIST_EXPANDED, which hides the
     * spinner shown here.
     */
    private void expandPlaylist() {
        final Intent playlistIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339995_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio339995/playlist_817945_548182_339995";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio339995_PlaylistManager.setLoadedPlaylist(builder.build());
        playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339995_track_files);
        playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339995_track_titles);
        playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339995_track_descriptions);
        playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339995_track_types);
        playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339995_playlist.json");
        playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshSpinner();
    }

    /**
     * The playlist travels to the manager through the static handoff, not inside the intent, so it
     * must be set before the SAVE action starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.action.SAVE", null, this, Audio339995_PlaylistManager.class);
        saveIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339995_playlist.json");
        Audio339995_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * The adapter is created on the first call and only given the new list afterwards. The list
     * then scrolls to the stored "listIndex", default 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio339995));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (pendingAutoPlay && playlist != null && audioService != null) {
            final boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
            // The && binds tighter, so this reads "stopped, or paused on a different list". For
            // example, when the service is paused on this same list, playback is not restarted.
            if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException if
     * a stored name matches no constant. The playlist and service fallbacks apply only when no
     * preferences object was returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffle;

        final SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(modeString);
        } else {
            shuffle = null;
        }
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Applies the mode to the local list and to the service's list, redraws the icon, stores the
     * mode and shows a toast if a message is given. The service copy is not shuffled again when it
     * already has the same order as the local list just shuffled; that is the case when both are
     * one shared instance.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentContent = true;
                if (playlist != null) {
                    differentContent = !servicePlaylist.hasSameOrder(playlist);
                }
                if (differentContent) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            final int length = message.length();
            if (length > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Reads the stored repeat-mode name, defaulting to OFF. An unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat;

        final SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(modeString);
        } else {
            repeat = null;
        }
        if (repeat == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Sets the mode on the service and on the local list, redraws the icon, stores the mode and
     * shows the message if it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            final int length = message.length();
            if (length > 0) {
                showToast(message);
            }
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick successive mode changes update a single
     * toast instead of queueing several.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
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
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
     * info fields, resets the scroll and shows dialog 2. DownloadResult.empty() as the result
     * produces a dialog without stream data.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    removeDialog(3);
                    applyStreamInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the fields read by onPrepareDialog; an identity comparison with DownloadResult.empty()
     * means no stream data. With data, the song follows the item title after a blank line:
     * "Station", two line separators, then "Song". The stream section gets five lines of status,
     * listeners and bitrate. Artist, album and year are always blanked, so their rows stay hidden.
     */
    private void applyStreamInfo(final AudioItem item, final DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            final String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Gives the service newPlaylist while keeping its place when it holds the same list. Callers
     * assign playlist = newPlaylist first, so the matches test compares the service list with the
     * new one. If the service list does not match and is not the same list, the method returns and
     * the service keeps its list. If the service has no list, it gets the new one without the
     * state copy.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is really playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by URI, with -1 when it is missing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the refreshed list shows it as playing or
                // paused.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * True for any non-null string that differs from lastFailedUrl; null is never new.
     */
    private boolean hasNewUrl(final String url) {
        boolean result = false;
        if (url != null && !url.equals(lastFailedUrl)) {
            result = true;
        }
        return result;
    }

    /**
     * True only when the cache service maps a non-empty URL to a path that exists on disk.
     */
    private boolean hasCachedFile(final AudioCacheService cacheService, final String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and appends the URL when the
     * item is shareable; the result is wrapped in listening_to. For example, title "T" and album
     * "B" with no artist or year give "T (B)". Without a title the URL alone is used. An empty
     * result, as for a null item, is returned as "" so the caller falls back to the app name.
     */
    private String describeNowPlaying(final AudioItem metadata) {
        String applicationName = "";
        if (metadata != null) {
            applicationName = metadata.title;
            if (applicationName != null && applicationName.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                final String artistUrl = metadata.artist;
                if (artistUrl != null && artistUrl.length() > 0) {
                    hasArtist = true;
                }
                final String albumUrl = metadata.album;
                if (albumUrl != null && albumUrl.length() > 0) {
                    hasAlbum = true;
                }
                final String year = metadata.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    applicationName += " (";
                    if (hasArtist) {
                        applicationName += artistUrl;
                        if (hasAlbum) {
                            applicationName += ", " + albumUrl;
                        }
                        if (hasYear) {
                            applicationName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        applicationName += albumUrl;
                        if (hasYear) {
                            applicationName += ", " + year;
                        }
                    } else if (hasYear) {
                        applicationName += year;
                    }
                    applicationName += ")";
                }
                if (metadata.isRemote()) {
                    if (applicationName.length() > 0) {
                        applicationName += " ";
                    }
                    applicationName += metadata.uri;
                }
            } else {
                applicationName = "";
                final String audioUrl = metadata.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    applicationName = metadata.uri;
                }
            }
        }
        if (applicationName.length() > 0) {
            applicationName = getString(R.string.listening_to, applicationName);
        }
        return applicationName;
    }

    /**
     * Maps a sound type to its display name. Only 1, 2 and 4 are valid; any other value, including
     * the menu group 3, throws IllegalArgumentException, so callers must map group 3 to 4 first.
     */
    private String soundTypeName(final int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Records the group and row, then checks storage-write permission. If it is missing, the
     * system request goes out directly, or after a rationale dialog when the platform says one
     * should be shown; the request code is the group, which onRequestPermissionsResult decodes. If
     * it is granted, the sound is set now and the pair is cleared.
     */
    private void requestSetAudioAs(final int type, final int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackId = index;
        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            } else {
                final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // Only the positive button continues; every other outcome clears the
                        // pending pair.
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio339995.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            }

        } else {

            switch (type) {
                case 1:
                    setTrackAsSound(index, 1);
                    break;
                case 2:
                    setTrackAsSound(index, 2);
                    break;
                case 3:
                    // Group 3 becomes sound type 4 (alarm).
                    setTrackAsSound(index, 4);
                    break;
                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackId = -1;
        }
    }

    /**
     * Records the group and row and asks the user to open the system write-settings screen for
     * this package. OK starts it with request code 50, which onActivityResult handles; any other
     * outcome clears the pair.
     */
    private void requestSettingsPermission(final int type, final int index) {
        this.pendingRingtoneType = type;
        this.pendingTrackId = index;
        final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackId = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton; the cancel listener
     * covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Reports a radio unless the telephony manager says PHONE_TYPE_NONE. A null manager also
     * counts as having a radio.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Before API 23 no runtime check exists, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * An actionColor of -1 takes the active colour from the toolbar theme's text colour, keeping
     * the old value if that theme does not resolve. Otherwise actionColor itself is used. The
     * inactive colour is the theme's secondary text colour based on the active one, or equal to it
     * without a theme. Both are then applied as tints to the controls.
     */
    private void applyThemeColors(final int actionColor) {

        if (actionColor == -1) {
            final int themeTextColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeTextColorId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeTextColorId));
            }
        } else {
            activeColor = actionColor;
        }
        inactiveColor = activeColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }
        final ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }
        final ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalText = findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(final int actionColor, final int navColor) {

        if (actionColor != -1) {
            this.barColor = actionColor;
            final LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(barColor);
            }
        }
        applyThemeColors(navColor);
    }

    /**
     * True when the service's playlist is the same list as the activity's, whether or not anything
     * is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon tinted inactive. SHUFFLE keeps the current drawable
     * and tints it active.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when state is true and the service holds this list; in every
     * other case the play button shows instead.
     */
    private void setPlayButtonsVisible(boolean state) {
        boolean on = false;
        if (state && isPlayingThisPlaylist()) {
            on = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!on) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (on) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Static helper that resets the bar and the time text to zero; it finds the seek bar if it has
     * not been looked up yet.
     */
    private static void seekBarReset(final Audio339995 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    /**
     * Starts the blinking current-time text that marks a paused track.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Stops blinking only when the time view is known, and leaves it visible in case the last tick
     * had hidden it.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on every call, since onStop clears it. It is enabled only
     * while the service holds this list. With a track loaded, the bar's maximum becomes the
     * duration and its progress the position, both texts are set, and progressUpdater is scheduled
     * while playing. A position or duration of -1 shows as "0:00".
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // is the case after onStop or playTrack cleared it.
                    if (trackTitleView == null) {
                        final String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String currentPositionText;
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentPositionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentPositionText = "0:00";
                    }
                    setCurrentTimeText(currentPositionText);
                    String totalTimeText;
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only when the service holds this list.
                        // Programmatic setProgress calls therefore never send seeks back to the
                        // service.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                final String currentTime = TimeFormatter.format(progress);
                                setCurrentTimeText(currentTime);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {

                    }
                });
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * If the refresh item exists, its action view is replaced by the progress layout. Otherwise
     * the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            actionProgressPending = false;
        } else {
            actionProgressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any pending spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        actionProgressPending = false;
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context receiverContext, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this activity's list. STATE_CHANGED
     * switches the buttons, blinking and title to match the new state and redraws the rows.
     * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED updates the title and ERROR shows
     * the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context receiverContext, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // valueOf throws if STATE is missing (NullPointerException) or names an unknown
                // state (IllegalArgumentException).
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            final String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // On stop the bar and time reset, and the title is blanked unless it
                        // already shows no_track.
                        seekBarReset(Audio339995.this);
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlaying = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty or missing text shows no_track. Real text is blanked while the service is
                // stopped, unless the title currently shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    title = nowPlaying;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the new list; NOT_LOADED
     * starts an expansion; ERROR hides the spinner only for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String plBroadcastLoaded = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_LOADED";
            final String plBroadcastNotLoaded = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            final String plBroadcastSaved = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_SAVED";
            final String plBroadcastExpanded = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            final String plBroadcastError = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339995.PlaylistManager.broadcast.ERROR";
            if (plBroadcastLoaded.equals(action)) {
                // playlistChanged is decided before the list is replaced: it is true when the
                // service is bound and its list is null or the same as the old local list. Only
                // then does the service receive the new list below.
                boolean playlistChanged = true;
                if (audioService == null) {
                    playlistChanged = false;
                } else {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        playlistChanged = false;
                    }
                }

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio339995_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list takes the stored modes, not the ones saved with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The list can arrive after the cache connection.
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio339995.this;
                        cacheSyncTask.execute();
                    }
                    updateModeIcons();
                    // The freshly loaded list is written back through the manager.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // Playback already paused on this list brings back the blinking time.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (plBroadcastNotLoaded.equals(action)) {
                expandPlaylist();
            } else if (plBroadcastExpanded.equals(action)) {
                // Same handling as LOADED, except the list is not saved again here (the manager
                // saves after expanding), the seek bar is not refreshed, and the refresh spinner
                // is hidden even when no list was returned.
                boolean playlistChanged = true;
                if (audioService == null) {
                    playlistChanged = false;
                } else {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            playlistChanged = false;
                        }
                    }
                }

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist loadedPlaylist = Audio339995_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio339995.this;
                        cacheSyncTask.execute();
                    }
                    updateModeIcons();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (plBroadcastSaved.equals(action)) {
            } else if (plBroadcastError.equals(action)) {
                final String statusName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    /**
     * Checks cache entries against the playlist off the main thread and returns whether any entry
     * changed. It clears "saved" marks whose file is gone or whose caching is off, starts queued
     * downloads when auto-download is on, and sets the state of the service's current item.
     * onPostExecute redraws the rows only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by the creator before execute; the background work reads the cache service, playlist
         * and audio service from it.
         */
        Audio339995 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean result = false;
            final AudioCacheService syncCache = activity.cacheService;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist != null && syncCache != null) {
                AudioItem currentItem;
                final boolean keepFiles = CacheSettings.isCacheEnabled();
                final boolean keepProgress = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, no row of this list can be its current
                    // item, so AudioItem.empty() is compared instead.
                    currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = playlist.size();
                    for (int index = 0; index < trackCount; ++index) {
                        // Cancellation is checked at each row, so cancel(true) from onStop or from
                        // a new playlist broadcast ends the loop at the next row.
                        boolean finished = isCancelled();
                        if (finished) {
                            break;
                        }
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            final String url = track.uri;
                            final boolean isCurrentItem = track.isSameAs(currentItem);
                            if (syncCache.hasItem(url)) {
                                final CacheItem cacheItem = syncCache.getItem(url);
                                // A "saved" mark stays only when caching is enabled and the file
                                // really exists. For example, with caching disabled every saved
                                // entry is cleared.
                                if (cacheItem.saved && !(keepFiles && activity.hasCachedFile(syncCache, url))) {
                                    syncCache.setItemSaved(url, false);
                                    result = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                if (keepProgress && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        syncCache.downloadFile(track.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        syncCache.setItemState(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left
                            // unchanged and continue skips setting result.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        syncCache.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        syncCache.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    syncCache.setItemState(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }

                } else {

                    // Without a bound audio service, only the saved marks are checked; no playback
                    // states are touched.
                    final int trackCount = playlist.size();
                    for (int index = 0; index < trackCount; ++index) {
                        boolean finished = isCancelled();
                        if (finished) {
                            break;
                        }
                        final AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            final String url = track.uri;
                            if (syncCache.hasItem(url) && syncCache.getItem(url).saved
                                    && !(keepFiles && activity.hasCachedFile(syncCache, url))) {
                                syncCache.setItemSaved(url, false);
                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // The rows are redrawn only when the task was not cancelled, some entry changed and
            // the list view exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context receiverContext, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
