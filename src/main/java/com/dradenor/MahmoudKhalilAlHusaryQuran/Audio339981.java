/*
 * An Android screen that lists one playlist of audio tracks and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks per-track download and cache state. The
 * playlist is either built directly from resource arrays or, when expandable, loaded or expanded
 * by Audio339981_PlaylistManager, whose results come back as broadcasts handled by
 * PlaylistManagerReceiver. That receiver, AudioServiceReceiver and the two ServiceConnections all
 * converge on the shared playlist, audioService and cacheService fields and repaint the controls
 * through refreshPlaybackUi. Binding and receiver registration happen in onStart and are undone in
 * onStop. Ringtone, notification and alarm requests pass through a write-settings check and a
 * storage permission check, with pendingSoundType and pendingTrackIndex carrying the request
 * across the asynchronous callbacks.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control bar and the adapter's row and
 * context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio339981 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Static, so every instance of this screen shares one policy object; shouldShowAds asks it
     * with the key "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    // Fields to hold value of parameters passed when setting ringtone, etc.
    private int pendingSoundType = -1;          // Ringtone, notification, etc.
    /**
     * pendingSoundType and pendingTrackIndex are set together when a sound request starts and are
     * both reset to -1 when it finishes or is abandoned. A value of -1 means no request is
     * waiting; onActivityResult resumes only when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    // Cache holder
    private PlaylistLoader cacheHolder;
    /**
     * At most one sync task is referenced at a time: a new playlist cancels the old task before
     * starting another, and onStop cancels it and clears the field so the next cache connection
     * starts a fresh one.
     */
    private CacheSyncTask cacheSyncTask;

    // Reconnectable tasks
    AudioItem pendingItem;
    /**
     * pendingItem is the track whose info dialog was requested and pendingTask is the background
     * lookup for it. showTrackInfo clears both, the progress dialog's cancel handler cancels and
     * clears them, and onDestroy cancels any task still running.
     */
    TrackInfoTask pendingTask;

    // Current playlist
    private Playlist playlist;

    // Track list
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // For playing, pausing, etc., we use this...
    private AudioService audioService;
    /**
     * serviceBinding is raised before bindService and serviceBound when the connection arrives.
     * onStart binds only when both are false, which keeps a single bind in flight, and onStop
     * unbinds when either is true and then lowers both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Act on what's playing
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These three receivers are created and registered in onStart only when null, and onStop
     * unregisters them and sets them back to null, so each visible period has exactly one
     * registration of each.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Refresh action in options menu
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable and is carried through saved state.
     */
    private boolean needRefreshAction;

    // Keep track of whether playlist manager is expandable
    private boolean playlistExpandable;
    /**
     * When set, the next service connection, or a refreshPlaylistView call with the service
     * present, starts playback from track 0 and then clears the flag so it fires once.
     */
    private boolean needsPlaylistRefresh;

    // For saving instance state
    int infoScrollY;
    /**
     * Volatile because it may be read from a thread other than the UI thread. A live stream whose
     * URL equals this value skips the metadata fetch in onPrepareDialog; it survives recreation
     * under the "LastBad7Html" key.
     */
    volatile String lastFailedUrl;
    /**
     * These strings are what dialog 2 shows. showTrackInfo fills them, onPrepareDialog reads them,
     * and onSaveInstanceState and onCreate carry them across recreation so a rotated screen can
     * show the same info again.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu checks it and starts the animation once the item is available.
     */
    private boolean refreshProgressActive;
    boolean showingTrackInfo;
    /**
     * Mirrors the text last put in the title view so it can be saved and put back in onCreate, and
     * so the Stopped handling can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Inflated once in onCreateDialog for dialog 2 and then reused by onPrepareDialog to fill the
     * fields and by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;

    // Persist views for other threads to access
    private TextView currentTimeView;
    /**
     * These view references are looked up lazily on first use. onStop drops trackTitleView and
     * seekBar so they are found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Music control colors
    private int barColor, primaryColor = -536870913, secondaryColor = -536870913;

    // Options allowed in the context and options menus
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * -1 means the theme has not been resolved yet. onCreate fills it, and the share paths pass it
     * to ThemeColors.getAppName for the fallback text.
     */
    int themeId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // For showing toasts
    private Toast toast = null;

    // For blinking the current time
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while playback is paused. Every place that stops the blinker also forces the label VISIBLE,
     * so the time is not left hidden after a stop that happened mid-blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is toggled after it is applied, so the first tick after start hides the
                // label because blinkVisible starts out false.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is being constructed, so it posts to the main thread.
     * showTrackInfo and the track-info failure paths use it to touch views from callbacks that may
     * arrive on other threads.
     */
    private final Handler handler = new Handler();

    /**
     * Records the display rotation at creation time.
     */
    private int displayRotation = -1;

    /**
     * Set when the framework asks for a non-configuration instance, which happens on a
     * configuration change, and cleared again on every onPause.
     */
    private boolean retaining;

    /** Update time as time elapses */
    private Runnable progressUpdater = new Runnable() {
        // Runs on the seek bar's message queue and re-posts itself every 1000 ms while the service
        // reports playing. It stops on its own once playback stops, or once audioService or
        // seekBar is null, which onStop and onDestroy cause.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // "0:00" instead of a formatted value.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // The self-rescheduling is what keeps the time running; after a pause,
                    // refreshPlaybackUi has to post the updater again to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Let service know about activity
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // The binder carries a reference to the service object, and the activity talks to it
        // directly from then on.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get service object
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // The controls are repainted first. isPlayingPlaylist compares against the playlist
            // the service holds at this moment, before the reconciliation below changes it.
            refreshPlaybackUi();

            // Reconnecting to a service that is paused on this list resumes the blinking time,
            // which matches what the Paused broadcast would have done.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // See if service already has a playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // There are three cases. The service holds an equivalent non-empty list, and
                    // the activity adopts the service's own object so both share one current
                    // index. The service holds no list or an empty one, and it receives the
                    // activity's list. The service holds a different non-empty list, and both are
                    // left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Service has a playlist; does it match ours?
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Yes, so update ours so same index, etc.
                            playlist = servicePlaylist;
                            audioService.trackIndex = 0;        // Don't specify track
                            audioService.setAutoPlay(false);    // Start paused

                            // Sync list
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            // Rows are redrawn from the adopted object so the highlighted row
                            // matches the service's current track.
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Set service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;        // Don't specify track
                        audioService.setAutoPlay(false);    // Start paused
                    }

                    // A pending refresh request begins playback from the first track now that a
                    // service exists to play it.
                    if (needsPlaylistRefresh) {
                        playTrack(0);   // List was refreshed, so start playing
                        needsPlaylistRefresh = false;
                    }
                }
            }

            // Shuffle and repeat icons are repainted from the saved preferences once the
            // connection is complete.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The cache connection is bound unconditionally in every onStart and unbound unconditionally
     * in every onStop, so the two calls stay paired.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get service object
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            // The cache index is queued for loading before the sync task runs, so the task works
            // against the file named here.
            cacheBound = true;

            // Load cache file in service
            cacheService.queueLoad("Audio339981_cache.dat");
            // A sync task is started only when none exists. If a playlist broadcast already
            // started one, it keeps running instead of being duplicated.
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio339981.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the holder here means nothing is left pointing into the disconnected
            // service.
            cacheHolder = null;
        }
    };

    /**
     * The order matters: the control bar is inflated before the buttons are looked up, the list is
     * set up before any playlist is shown, saved state is read before deciding how to load the
     * playlist, and theme colors are applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio339981_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control layout is inflated into the stub. If inflation yields nothing, the stub is
        // hidden so it takes no room.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them later. The
        // other buttons only need a click listener once, so local variables are enough.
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
        // This tells the RecyclerView that changes to its items do not change its own size, which
        // lets it skip extra layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is resolved once; it stays set across later calls because -1 marks it as
        // unresolved.
        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }

        // Restore state
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true if the dialog was open or a lookup was in progress. It
        // later forces a maximum age of 0 so the playlist load does not reload while info is being
        // restored.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A track whose info was still being fetched comes back from the bundle, and the
            // restored dialog then restarts the lookup for it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll position defaults to 0 when the key is absent, which happens when the
            // dialog was not showing at save time.
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is put back at once so the title bar does not flash empty before
            // the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // A refresh request is never carried over from a previous instance; it starts out false on
        // every creation.
        needsPlaylistRefresh = false;
        // When the manager is idle, the screen chooses how to get a list. An expandable list is
        // loaded from the saved file, and anything older than 86400000 ms (24 × 60 × 60 × 1000,
        // one day) counts as stale. A fixed list is built synchronously from the four resource
        // arrays.
        if (!Audio339981_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339981_track_types,
                    R.array.Audio339981_track_files);
            // An expandable list always shows the refresh action, so the user can force a new
            // expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload if older than 24 hours, unless restoring track info
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build playlist from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist, so lists built both ways carry one
                // identity.
                builder.id = "Audio339981/playlist_817945_548182_" + "339981";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio339981_track_files, R.array.Audio339981_track_titles,
                        R.array.Audio339981_track_descriptions, R.array.Audio339981_track_types);
                // Shuffle and repeat modes come from the shared preferences, so a rebuilt list
                // keeps the user's last choice.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The view is filled at once, because this path does not wait for a manager
                // broadcast.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes expandability from the
            // resources, but a recreated screen keeps the values it just restored. The busy
            // manager's broadcast delivers the list later.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio339981_track_types, R.array.Audio339981_track_files);
            }
            // An expansion still running from before recreation gets its progress animation back.
            if (Audio339981_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display may be missing, in which case displayRotation stays -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyColorTheme to take the primary color from the toolbar theme rather than
        // from an explicit value.
        applyColorTheme(-1);
    }

    /**
     * The pause button shows only while the service is playing this screen's own list; otherwise
     * the play button shows. When both views exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Don't show play/pause button if different playlist
        boolean thisPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Label format: title "T", artist "A", year "2001" gives "T (A, 2001)"; title and album "B"
     * only gives "T (B)"; a title alone gives "T". A shareable item gets its URL appended after a
     * space. Without a title, the URL alone is the label whether or not the item is shareable. A
     * null item gives an empty label. A non-empty label is wrapped in the listening_to string;
     * an empty one is returned as "", so callers fall back to the app name.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            // A missing or empty title falls through to the else branch further down, which uses
            // the bare URI.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = (artist != null && artist.length() > 0);
                boolean gotAlbum = (album != null && album.length() > 0);
                boolean gotYear = (year != null && year.length() > 0);
                // Parts go inside parentheses in the order artist, album, year, with a comma only
                // between parts that are present. For example, album "B" with year "2001" and no
                // artist gives "T (B, 2001)", and a year alone gives "T (2001)".
                if (gotArtist || gotAlbum || gotYear) {
                    label = title + " (";
                    if (gotArtist) {
                        label += artist;
                        if (gotAlbum) {
                            label += ", " + album;
                        }
                        if (gotYear) {
                            label += ", " + year;
                        }
                    } else {
                        if (gotAlbum) {
                            label += album;
                            if (gotYear) {
                                label += ", " + year;
                            }
                        } else {
                            if (gotYear) {
                                label += year;
                            }
                        }
                    }
                    label += ")";
                } else {
                    label = title;
                }

                // Append URL if known to be public
                if (item.isRemote()) {
                    // The guard adds a space only when text already exists; this path always has a
                    // title, so the space is always added here.
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * The LOAD request names the JSON file and the maximum age; the outcome comes back to
     * PlaylistManagerReceiver as its PLAYLIST_LOADED or PLAYLIST_NOT_LOADED branch. A max age of 0
     * is passed when track info is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.action.LOAD",
                null, this, Audio339981_PlaylistManager.class);
        serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio339981_playlist.json");
        // Playlist older than this is stale
        serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        // startService is used because the manager is an intent-driven service that is never
        // bound.
        startService(serviceIntent);
    }

    /**
     * This is the end point of a metadata lookup. It may be called off the main thread, so all
     * dialog and field work is posted to handler, and the pending references are cleared right
     * away so a cancel arriving later has nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        // Display the metadata
        if (handler != null) {
            // handler is final and set at construction, so this check always passes and the work
            // is always posted.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Dismiss the "please wait"
                    removeDialog(3);

                    // Get metadata
                    String shoutcastInfo = "";
                    // The DownloadResult.empty() sentinel is compared by identity, so only that
                    // shared instance counts as having no data.
                    if (result != null && result != DownloadResult.empty()) {
                        // Uses the platform line separator, so the text breaks lines the way the
                        // device expects.
                        String nl = System.getProperty("line.separator");
                        // With a stream song title the header becomes the track title, a blank
                        // line, then the song. For example, "T" with song "S" gives "T", an empty
                        // line, then "S". An empty song title leaves just "T".
                        infoTitle = result.getSongTitle().length() > 0
                                ? item.title + nl + nl +
                                result.getSongTitle() : item.title;
                        // A nonzero online value picks the online status text. The listener, peak,
                        // max and bitrate lines follow, one per line, each formatted from its
                        // resource string.
                        shoutcastInfo = getString(
                                result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // only title, stream info and description can appear.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new lookup always opens the dialog at the top, unlike a restored dialog,
                    // which keeps its saved scroll.
                    infoScrollY = 0;
                    // This must be set before showDialog(2), because onPrepareDialog fills the
                    // view only while showingTrackInfo is true.
                    showingTrackInfo = true;

                    // Show the metadata
                    showDialog(2);

                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Show menu options
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Builds the toolbar menu. The share item is either pinned as an always-visible action or
        // removed, and the refresh item is kept only for expandable lists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            // The refresh item is kept in a field so startRefreshProgress and stopRefreshProgress
            // can swap its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start refresh progress, if necessary
            if (refreshProgressActive) {
                // This picks up an animation that was requested before the menu existed, for
                // example during onCreate on a recreated screen.
                startRefreshProgress();
            }
        } else {
            // Without a refresh action the field is cleared, so later progress calls only record
            // state and touch no menu item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu and inflater are passed to the base activity's createOptionsMenu, which
        // produces the final return value.
        return(super.createOptionsMenu(inflater, menu));
    }

    /**
     * Check the current shuffle and repeat modes
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before each display of the menu, the submenus check the radio entry that matches the
        // saved modes. Shuffle shows "off" only for SEQUENTIAL and "on" for every other mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat starts at the "off" entry, and any mode other than ONE_TRACK or
                // ALL_TRACKS keeps it.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The icon is tinted with primaryColor when shuffle is active and with secondaryColor
     * otherwise, so the tint alone shows the state. The SHUFFLE case keeps whatever drawable the
     * button already has.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The new mode goes to the local list first, then to the service's list, then to the icon,
     * then to preferences. Preferences are what getShuffleMode reads back, so later rebuilds and
     * the menu checks follow this choice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Set it for activity
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders the list; switching back to SEQUENTIAL changes
            // the flag and leaves the current order alone.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set it for service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // When the service holds a list, the service's list is reshuffled only if hasSameOrder
        // reports that its order differs from the local one. A service with no local counterpart
        // is always reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // Need to ensure that service's playlist order matches
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save it in preferences
        final SharedPreferences preferences
        = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored, and getShuffleMode turns it back with valueOf, so
                // renaming a ShuffleMode constant would make older saved values fail to load.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk before anything reads it
                // back.
                editor.commit();
            }
        }

        // If message, show it
        if (toastMessage != null && toastMessage.length() > 0) {
            // Toasts appear only for toggles from the control bar; the menu paths pass null and
            // stay silent.
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in secondaryColor. ONE_TRACK switches to the
     * repeat-one icon, and ALL_TRACKS keeps the plain icon; both active modes are tinted with
     * primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call replaces this filter, so the icon ends up tinted with
                    // primaryColor in SRC_IN mode.
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The mode goes to the service first, then to the local list, the icon and the preferences
     * under REPEAT_MODE. As with shuffle, the stored enum name must keep matching a RepeatMode
     * constant.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set it for service (if available)
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save it in preferences
        final SharedPreferences preferences
        = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // If message, show it
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button code. A
        // back press or a tap outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Handle option menu item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // report stays true when a case fully handles the item, which makes the method return
        // true. Setting it false passes the item on to the base class.
        int itemId = item.getItemId();

        boolean report = true;
        switch (itemId) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle entries change the mode but still let the base class see the
                // selection.
                report = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                report = false;
                break;

            case R.id.repeat_mode_single:
                // The repeat entries take effect only when a playlist exists; with none, the
                // selection passes on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    report = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    report = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    report = false;
                }
                break;

            // Builds a plain-text share. When the service has a track, its now-playing text is
            // wrapped in listening_to and a remote item's URI is appended after it. For example,
            // text "T" with URI "U" gives listening_to("T") followed by " U".
            case R.id.share:
                String thisTrack = "";
                // The service's track is used whenever one is loaded, whichever list it came from.
                // Only when there is none does the screen's own current selection feed
                // buildTrackLabel.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        thisTrack = getString(R.string.listening_to, title);
                    }
                    // Append URL, if known to be public
                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null && item_.isRemote()) {
                        // Add a space between text and URL if title was added
                        if (thisTrack.length() > 0) {
                            thisTrack += " ";
                        }
                        thisTrack += item_.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    thisTrack = buildTrackLabel(playlist.getCurrentItem());
                }

                // If nothing could be described, the share falls back to listening_to with the app
                // name.
                if (thisTrack.length() == 0) {
                    thisTrack = getString(R.string.listening_to,
                            ThemeColors.getAppName(this, themeId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, thisTrack);
                startActivity(intent);
                break;

            // Stopping is sent as an intent to the service class rather than called directly, the
            // same way the pause and next controls work.
            case R.id.stop:
                if (audioService != null) {
                    // Stop playing
                    Intent notificationIntent
                    = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(notificationIntent);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position and playback state are saved before the list is replaced by
                // the expansion result.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio339981_activity_title);
                break;

            default:
                report = false;
                break;
        }

        // Unhandled items go to the base class, and its result is returned unchanged.
        if (report == false) {
            return(super.onOptionsItemSelected(item) ? true : false);
        }

        // Default
        return(true);
    }

    /**
     * Set current and total times
     */
    private void setTotalTime(String time) {
        // The view is looked up once and kept; if the layout lacks it, the call does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            // Set the time
            totalTimeView.setText(time);
        }
    }

    /**
     * The base activity supplies the toolbar colors. The text color becomes the control bar's
     * background, and the background color becomes the icons' primary tint.
     */
    @Override
    protected void applyColors(int toolbarTextColor, int toolbarBackgroundColor) {
        // Set music control background
        if (toolbarTextColor != -1) {
            // -1 acts as a "not given" marker here and in applyColorTheme. Because -1 is also
            // opaque white (0xFFFFFFFF), white cannot be chosen through this path.
            barColor = toolbarTextColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(barColor);
            }
        }

        // Use primary color
        applyColorTheme(toolbarBackgroundColor);
    }

    /**
     * Update icons with primary color
     * @param color primary color, or -1 to take it from the toolbar theme
     */
    private void applyColorTheme(int color) {
        // A color of -1 means the toolbar theme's text color should be used. If the theme
        // attribute does not resolve (id 0), primaryColor keeps its previous value.
        if (color == -1) {
            int defStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defStyle != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                        this, defStyle));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and is replaced by a dimmer derived color
        // only when the toolbar theme resolves.
        secondaryColor = primaryColor;

        int defStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (defStyle != 0) {
            // The secondary tint is computed from the final primary color, so an explicit color
            // from applyColors also gets a matching secondary.
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, defStyle), primaryColor);
        }

        ImageView playControl = (ImageView) findViewById(R.id.play);
        if (playControl != null) {
            playControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if (pauseControl != null) {
            pauseControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView previousControl = (ImageView) findViewById(R.id.prev);
        if (previousControl != null) {
            previousControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextControl = (ImageView) findViewById(R.id.next);
        if (nextControl != null) {
            nextControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted secondary here no matter which mode is active.
        // updateShuffleIcon and updateRepeatIcon, run later from onServiceConnected or the
        // playlist broadcasts, give the active mode its primary tint again.
        ImageView shuffleControl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleControl != null) {
            shuffleControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatControl != null) {
            repeatControl.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Set selected option as ringtone, etc.
     */
    private void setTrackAsSound(int position, int type) {
        // Make sure external storage available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Make sure there's a playlist
            if (playlist != null) {
                // Get selected item
                AudioItem item = null;
                // Checks run in this order: external storage mounted, playlist present, index
                // valid, item not a live stream, and a phone radio present for ringtones. Only
                // then does SetRingtoneService get the item, the playlist folder and the type. The
                // type must be a RingtoneManager constant, because getSoundTypeName throws for
                // anything else.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                // Make sure selected item provided
				if (item != null) {
					// Can't set streaming media as ringtone, etc.
					if (item.type.isLiveStream()) {
						// The message names the sound type, for example ringtone, through
						// getSoundTypeName.
						Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

                    // Can't set ringtone on WiFi-only device
                    if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones need a phone radio; notification and alarm sounds can be
                        // set on a device without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set it as the default ringtone
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the sound type travel as intent extras to
                    // SetRingtoneService, which performs the copy and the setting away from this
                    // screen.
                    serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM",
                            item);
                    serviceIntent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    // An index outside the list leaves item null and ends up here.
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like the other label setters, this looks the view up lazily, and the blinker reads the same
     * field.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * User selected track, so play it
     */
    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // attached, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio339981_activity_title);
    }

    /**
     * Selects the row locally, takes the item from the adapter, and needs a service object to do
     * anything more. It hands the whole list to the service and sends the play action with the
     * chosen index. Without a connected service it also binds, using the same intent.
     */
    private void playTrack(int position) {
        // Set current track
        if (playlist != null) {
            // The local index changes even when no service exists, so the highlighted row follows
            // the tap either way.
            playlist.setCurrentIndex(position);
        }

        // Get the track
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // Start (open if necessary) the track
        if (item != null && audioService != null) {

            // The service gets this screen's list before the play intent, so the TRACK_INDEX extra
            // refers to positions in this list.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;    // Don't specify track
            audioService.setAutoPlay(false);    // Start paused

            Intent notificationIntent
            = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Specify track to be opened
            notificationIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
            startService(notificationIntent);

            // Clearing the view reference makes refreshPlaybackUi treat the title as unset and
            // write the new track's now-playing text into it.
            trackTitleView = null;

            // Bind service
            if (serviceBound == false) {
                serviceBinding = true;
                // Binding with the play intent lets the connection callback reconcile playlists
                // and repaint once the service answers.
                bindService(notificationIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            // ...or just refresh the display
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Every title change goes through here so statusText always holds what is on screen for saving
     * and comparison.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Service broadcasts are ignored unless the service is playing this screen's list, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only pay attention if this activity's playlist is playing
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant, because
                // Enum.valueOf throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing, so the pause button appears while the track
                        // loads. The time resets to "0:00" and stops blinking.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The blinker runs only on Paused and stops in Preparing, Playing and Stopped.
                    // onServiceConnected starts it the same way when it finds the service paused.
                    case Paused:
                        // Only Paused starts the blinker; the other handled states stop it and
                        // make the time visible again.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the bar and time. The seek bar is looked up here because this
                    // broadcast may arrive before refreshPlaybackUi has set it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it shows real text; a no_track
                        // placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");  // Completely stopped
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so every handled state change triggers a
                // full redraw.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();    // Force redraw
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar
                if (seekBar != null) {
                    // The position goes into the bar and the label without asking the service,
                    // with 0 used when the extra is missing.
                    int seekPosition = intent.getIntExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update title
                String title = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text that arrives
                // while the service is Stopped is blanked instead, unless the title already shows
                // the placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    // If stopped, blank the text
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                // If message, set it
                String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                // A service error replaces the title with its message; a broadcast without a
                // message leaves the title as it was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Turns playlist-manager broadcasts into UI changes. LOADED and EXPANDED both replace the
     * local list while keeping the preference modes, re-sync it with the service and restart cache
     * syncing. NOT_LOADED falls back to an expansion, and ERROR stops the progress animation only
     * for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This must be decided before the local list is replaced, because it compares the
                // service's list with the old local list. The service is updated only if it had no
                // list or was holding this screen's list.
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The current modes are read before replacement so the incoming list cannot
                // override the user's shuffle or repeat choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager hands the list over through a static slot rather than through the
                // intent.
                Playlist servicePlaylist = Audio339981_PlaylistManager.getLoadedPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist; // Replace local playlist
                    playlist.repeatMode = oldRepeatMode; // Update repeat mode
                    playlist.shuffleMode = oldShuffleMode;
                    // The field already points at the new list, so inside syncPlaylist the field
                    // and the parameter are the same object.
                    syncPlaylist(playlist);                 // Sync it to service
                    refreshPlaylistView();                  // Display it
                    // the list can arrive after the cache connection
                    if (cacheService != null) {
                        // A running sync task still holds the old list snapshot, so it is
                        // cancelled and a new one is started against the replacement.
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio339981.this;
                        cacheSyncTask.execute();
                    }

                    // Update shuffle display, etc.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Auto-save the playlist
                    savePlaylistFile();

                    // Notify service that playlist changed
                    if (updateService) {
                        // The list goes to the service only when updateService was true, so a
                        // service busy with another screen's list is not disturbed.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;        // Don't specify track
                    }

                    // Update status, etc.
                    refreshPlaybackUi();

                    // A service paused on this list resumes the blinking time after the reload,
                    // matching onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Load the selections
                expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // This branch mirrors LOADED but skips the file save, because the EXPAND request
                // asked the manager to save after expanding. It also skips refreshPlaybackUi and
                // ends with stopping the progress animation, whether or not a list arrived.
                boolean updateService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Update list
                Playlist servicePlaylist = Audio339981_PlaylistManager.getLoadedPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist; // Replace local playlist
                    playlist.repeatMode = oldRepeatMode; // Update repeat mode
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);                 // Sync it to service
                    refreshPlaylistView();                  // Display it
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio339981.this;
                        cacheSyncTask.execute();
                    }

                    // Update shuffle display, etc.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;        // Don't specify track
                    }
                }
                // The spinner stops even when no list was delivered, so a failed hand-off does not
                // leave it running.
                stopRefreshProgress();
            } else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes anything, by stopping the spinner; load and save errors are only
                // recognised.
                String key = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (key != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(key);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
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
     * Reconciles the service's playlist with a newly loaded one. The parameter shadows the field:
     * the matches test compares the service list with the field, while the index lookups and the
     * final setPlaylist use the parameter. Nothing happens when no service object exists or the
     * argument is null.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null) {
            if (playlist != null) {
                // With no service list the index matching is skipped, and the new list is simply
                // given to the service below.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    // If service is paused, its track could change as user expands playlist
                    // So, check to see if track is in new playlist and, if so, update the index
                    Playlist.prepare();

                    // Unless service already holds this activity's playlist, keep its current track
                    if (!servicePlaylist.matches(this.playlist)) {
                        // If new playlist and service playlist don't match, do nothing
                        if (!servicePlaylist.isSameAs(playlist)) {
                            // A service holding an unrelated list is left alone, and this return
                            // also skips the setPlaylist call.
                            return;
                        }

                        // Get service playlist's current track index
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // If track index doesn't match what service thinks, try to get
                        // the track index using the current audio item
                        if (trackIndex == -1 || !AudioItem.areSame(
                                servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            // The stored index is tried first and accepted only when its item
                            // matches the service's current item. After that the item is searched
                            // by identity and then by URI. For example, a track that moved from
                            // position 3 to position 5 in the expanded list is found at 5.
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                // Find in playlist
                                trackIndex = playlist.indexOf(currentItem);
                                if (trackIndex == -1) {
                                    // Try using URL
                                    trackIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                // With no current item there is nothing to follow, and -1 fails
                                // the validity check below, which leaves the list's own index
                                // untouched.
                                trackIndex = -1;
                            }
                        }

                        // If track index is OK, use it
                        if (playlist.isValidIndex(trackIndex)) {
                            playlist.setCurrentIndex(trackIndex);
                        }
                    }

                    // Sync status
                    playlist.playbackState = audioService.getState();
                }
                // The reconciled list always reaches the service, including when the service had
                // no list of its own.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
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

    /**
     * One Toast instance is reused, so quick repeated toggles update the visible message instead
     * of queueing a toast for each press.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // If necessary, create toast
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // If successful, update
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * User clicked a control
     */
    @Override
    public void onClick(View view) {
        // Handles the control-bar buttons. Play, pause and stop are sent as service intents;
        // previous and next go to the service only when it is playing this list, and otherwise
        // just move the local selection.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always gives the service this screen's list first, which takes playback
                    // over from whatever list it held.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;        // Don't specify track

                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // The current local index is sent, or 0 without a list; a list with no
                    // selection passes -1 through unchanged.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getString(R.string.Audio339981_activity_title);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent notificationIntent
                    = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(notificationIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent notificationIntent
                    = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(notificationIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist being true guarantees audioService is non-null for the intents
                // below.
                if (isPlayingPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    // If playlist, update it
                    if (playlist != null) {
                        // With the service elsewhere, previous and next only move the highlighted
                        // row; playback does not start.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();    // Force redraw
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    // If playlist, update it
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();    // Force redraw
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is two-way: SEQUENTIAL becomes SHUFFLE, and every other mode becomes
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves repeat one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, with a toast naming the new mode.
                switch (getRepeatMode()) {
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
     * Remember where user left off
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and playback state are written on every pause, so they survive if
        // the process is killed in the background.
        savePlaybackState();

        // Cleared here and raised in onRetainCustomNonConfigurationInstance, so it is true only
        // between a configuration-change save and the next pause.
        retaining = false;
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

    /**
     * True only when both sides exist and the service's list counts as the same as this screen's;
     * most controls use this check to decide whether they may act on the service.
     */
    private boolean isPlayingPlaylist() {
        return(audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Clean up connections
     */
    @Override
    protected void onDestroy() {
        // Unbinding and receiver removal already happened in onStop; this only cancels an info
        // lookup and drops the service reference.
        super.onDestroy();

        // Cancel task if running
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        // Ads reload into the same container that onCreate filled.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected boolean shouldShowAds() {
        return(adPolicy.isAllowed(this, "none"));
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio339981_activity_title);
    }

    /**
     * WRITE_SETTINGS is checked only on API 23 and later; earlier versions always count as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // If API level is 23 or higher, check WRITE_SETTINGS permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Make sure app has WRITE_SETTINGS permission
            result = Settings.System.canWrite(this);
        }
        return(result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request code is the context menu group of the requested sound type
        switch (requestCode) {
            // The request code is the context-menu group, 1, 2 or 3, and each maps to its
            // RingtoneManager type. An empty grant array, as for a dismissed request, does
            // nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // File can be saved, so do so
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // File can be saved, so do so
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // File can be saved, so do so
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes handled by the base
        // class, so a stale index cannot be reused.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Request 50 is the return from the system write-settings screen. The permission is
        // checked again because the screen reports no result of its own.
        if (request == 50) {
            if (canWriteSettings()) {
                // If we had saved permission-dependent state, restore it
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    // Write access is now granted, so the saved request goes on to the storage
                    // permission step.
                    requestSoundPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                // Without write access the saved request is dropped.
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    /**
     * The pending request is stored before the dialog opens, because the answer comes back much
     * later through onActivityResult after the settings screen closes. Declining or cancelling
     * clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingSoundType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new Dialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Take user to "Can write settings"
                                Intent intent
                                = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI points the settings screen at this app's own entry.
                                intent.setData(Uri.parse("package:"
                                        + "com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new Dialog.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Check permission needed for requested file download
     * @param type context menu group of the sound type
     * @param index track index
     */
    private void requestSoundPermission(final int type, final int index) {
        // Save type and index
        pendingSoundType = type;
        // The type and index are stored first so the permission callback, which receives only the
        // request code, can finish the job.
        pendingTrackIndex = index;

        // Check permission in async manner
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app explains first and then asks for
            // permission only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new Dialog.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingSoundType is the request code, so
                                        // onRequestPermissionsResult receives the menu group, 1, 2
                                        // or 3.
                                        ActivityCompat.requestPermissions(
                                                Audio339981.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingSoundType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new Dialog.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);

                // Will repeat with callback, onRequestPermissionResult
            }
        } else {
            // We already have permission to save the audio file, so carry on
            switch (type) {
                // With permission already held, the menu group maps straight to its
                // RingtoneManager type. Group 3 maps to TYPE_ALARM, which has the value 4 in
                // RingtoneManager, so the two numbering schemes differ.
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
            // A request that completes immediately clears its pending state here, because no
            // callback will arrive.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Whether a cached copy of the given item exists on storage
     */
    private boolean cacheFileExists(AudioCacheService cacheService, String url) {
        // Returns false for a missing service or an empty URL; otherwise it checks for the file at
        // the path the cache service assigns to that URL.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * A background pass that brings the cache service's per-item flags in line with reality. Saved
     * flags whose file is gone are cleared, queued items are auto-downloaded, and playing or
     * streaming marks are moved to the track the service really has. If anything changed, the list
     * is redrawn on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity is set by the code that creates the task, before execute, because
         * the background pass reads its fields.
         */
        Audio339981 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            // The three references are read once at the start, so the whole pass works on one
            // snapshot even if the activity swaps them later.
            final AudioCacheService cacheService = activity.cacheService;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;

            // Make sure playlist and cache service are available
            if (playlist != null && cacheService != null) {
                // With caching disabled, keepPlayed is false, so the file test below is skipped
                // and every item marked saved is reset to unsaved.
                boolean keepPlayed = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                // If service available, sync cache states with playback
                if (audioService != null) {
                    // Make sure this activity's playlist = the service's playlist
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // If this activity's playlist is service's playlist, note the current item
                    AudioItem currentItem;
                    // Outside the service's list there is no current item, and an empty item is
                    // used as the placeholder.
                    if (isCurrentPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // Every use of isCurrentItem is paired with isCurrentPlaylist, so items
                        // from a list the service is not playing never count as current, whatever
                        // isSameAs returns for the empty item.
                        currentItem = AudioItem.empty();
                    }

                    // For each item in playlist, set state
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked once per item, so cancel(true) from onStop or
                        // from a new playlist ends the loop early. Changes already made stay
                        // applied.
                        if (isCancelled()) {
                            break;  // Stop whatever we're doing
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // If cache item already exists in cache service
                            if (cacheService.hasItem(path)) {
                                // If it's been saved, make sure it's still saved or reset it
                                CacheItem cacheItem = cacheService.getItem(path);
                                // A saved item loses its saved mark when caching is off or the
                                // file is missing.
                                if (cacheItem.saved && !(keepPlayed && activity.cacheFileExists(cacheService, path))) {
                                    // Reset, since copy not found
                                    cacheService.setItemSaved(path, false);
                                    hasChanges = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that can be downloaded and
                                // are not live streams are requested. The request does not set
                                // hasChanges, so no redraw follows from it.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false, false);    // Download, but don't save
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on anything other than the
                                    // service's current track of this list is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        // Reset
                                        cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // If current item and current playlist
                            if (isCurrentItem && isCurrentPlaylist) {
                                // The current track's mark follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while paused. Any other service
                                // state leaves its mark alone.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // For each item in playlist, update status, if necessary
                    int size = playlist.size();
                    // Without a service connection only the saved-file check runs, because
                    // playback marks cannot be judged.
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;  // Stop whatever we're doing
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            // If it's cached and saved, make sure it still exists
                            if (cacheService.hasItem(path)
                                    && cacheService.getItem(path).saved
                                    && !(keepPlayed && activity.cacheFileExists(cacheService, path))) {
                                // Reset, since copy not found
                                cacheService.setItemSaved(path, false);
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed as a Boolean for the raw AsyncTask signature and unboxed again
            // in onPostExecute.
            return(new Boolean(hasChanges));
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            // A cancelled task does no redraw, even if it finished its changes, because a newer
            // task or onStop has taken over.
            if (!isCancelled() && hasChanges) {
                // Refresh list UI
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
     * Restore instance state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        // Nothing is restored here; onCreate reads the bundle, and the playback UI catches up in
        // onServiceConnected.
        super.onRestoreInstanceState(savedInstanceState);

        // If playback was started, UI will sync in onServiceConnected()
    }

    /**
     * Persist state changes, e.g. while showing dialog when
     * user pressed BACK
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The in-flight item is saved only when one exists; onCreate treats its presence as a sign
        // that info is being restored.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Saved even when null, so a recreated screen does not inherit a stale URL.
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is left out and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        // Let onCreate() know to start icon animation, if necessary
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);

        // If activity re-created, need to know if should add a refresh button
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save whether playlist can be expanded
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The shown status text is saved so onCreate can restore the title before the service
        // reports.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public String[] getActivityClasses() {
        Resources resources=getResources();
        // The list of activity class names comes from a string-array resource.
        return (resources.getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected String getActivityType() {
        return("Audio");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When main audio activity resumes (optionally) check for changes to playlist
     */
    @Override
    protected void onRestart() {
        // Only expandable lists are rechecked on return. An EXPANDED status triggers a new
        // expansion, SAVED reloads the file if it is more than a day old, and any other status
        // leaves the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            // Resume the ad
            AdManager.resume();

            // Get current status
            PlaylistStatus status = Audio339981_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist up to date, so check to see if it's stale
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Puts a freshly built list, with the shared id and the preference modes, in the manager's
     * static slot. It then asks the manager to expand it from the four resource arrays, save the
     * result to the JSON file, and reply with PLAYLIST_EXPANDED. The refresh spinner runs until
     * that reply or an expansion error.
     */
    private void expandPlaylist() {
        // The application context is used so the request does not depend on this activity's
        // lifetime.
        Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio339981_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio339981/playlist_817945_548182_" + "339981";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Building now applies the current shuffle and repeat preferences to the list before the
        // manager expands it.
        Playlist lastPlaylist = builder.build();  // Built now, so preferences are applied
        Audio339981_PlaylistManager.setLoadedPlaylist(lastPlaylist);

        // Expand it with resource track info
        serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio339981_track_files);
        serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio339981_track_titles);
        serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio339981_track_descriptions);
        serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio339981_track_types);
        serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio339981_playlist.json");
        serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        // If the menu is not built yet, this records the request and onCreateOptionsMenu starts
        // the animation later.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later just swaps in the current list. It then
     * restores the scroll position saved by savePlaybackState and handles a pending
     * refresh-and-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first adapter gets this activity as both its context-menu and its click listener,
        // which routes row events back here.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, Audio339981.this,
                    Audio339981.this, playlist, R.layout.audio_list_row_audio339981);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll the list to previous position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The saved first visible row, or 0 when none was saved, is brought back into view.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If a refresh was pending, play the first track now
        if (needsPlaylistRefresh) {
            // Play or select the appropriate track
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist
                        = playlist.isSameAs(audioService.getPlaylist());
                // After a refresh, playback starts at track 0 only when the service is stopped, or
                // paused on a different list. Playback of this same list that was paused keeps its
                // position.
                if (audioService.isStopped()
                        || (audioService.isPaused() && isSamePlaylist == false)) {
                    playTrack(0);
                }
                // The flag clears only when a list and a service were both present; otherwise the
                // request waits for the service connection.
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Get repeat mode from activity's last used settings (if available)
     * @return repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins whenever the preference file is available, with OFF when
        // nothing is stored. The playlist and service fallbacks are used only if
        // getSharedPreferences returns null, and a stored name that matches no constant makes
        // valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences
        = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If necessary, get repeat mode from playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Use default mode for this service
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return(repeatMode);
    }

    /**
     * Get shuffle mode from activity's last used settings (if available)
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Works the same way as getRepeatMode: the stored shuffle name, with SEQUENTIAL as its
        // default, decides the mode whenever preferences exist.
        Playlist.ShuffleMode playlistMode = null;
        final SharedPreferences preferences
        = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If necessary, get shuffle mode from playlist
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Use default mode for this service
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(playlistMode);
    }

    /**
     * Save persistent data - e.g. to reuse, or in case app killed
     */
    private void savePlaybackState() {
        // Saves the list position and playback state to this activity's private preferences, which
        // are separate from the shared file that holds the modes. Nothing is saved while the
        // layout manager is missing.
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, NO_POSITION (-1) is stored as 0, so refreshPlaylistView
            // always gets a valid position back.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save the last displayed track for next time
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Save playlist state
                    if (playlist != null) {
                        // The enum name and the current index of the list are saved alongside the
                        // scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again on each call, since onStop clears it. It is enabled and
     * synced only while the service plays this screen's list; otherwise it is disabled so another
     * list's playback cannot be scrubbed from here.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the service's duration, so progress values and seek
                    // targets use the service's position units.
                    seekBar.setMax(audioService.getDuration());

                    // Restore title
                    if (trackTitleView == null) {
                        // The title is written only when the view reference was cleared, as
                        // playTrack and onStop do, so a live title is not overwritten with the
                        // same text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position, which shows as 0 and "0:00" instead
                    // of a formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set the duration, if available
                    int duration = audioService.getDuration();
                    // An unknown duration (-1) shows "0:00" as the total.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Display playback and update progress bar
                    if (audioService.isPlaying()) {
                        // Starting the updater one second from now keeps the time running while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek the service, and only when this list is playing; the
                // label follows the thumb in either case. Progress set by code is ignored, because
                // fromUser is false for it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Set service's seek position
                        if (fromUser) {
                            if (audioService != null) {
                                // Don't allow changing position unless this activity's playlist is playing
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // Update the display
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Play and pause are repainted from the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * With the refresh item present, its action view becomes the progress layout right away.
     * Otherwise the request is recorded in refreshProgressActive for onCreateOptionsMenu to honor.
     */
    private void startRefreshProgress() {
        boolean needToAnimate = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needToAnimate = false;
        }

        // If can't animate yet, let onCreateOptionsMenu() know to start
        refreshProgressActive = needToAnimate;
    }

    /**
     * Removing the action view brings back the item's plain refresh icon, and the pending flag is
     * cleared so a later menu build does not restart the animation.
     */
    private void stopRefreshProgress() {
        // If have "refresh" menu item, show refresh icon
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // Reset progress indicator
        refreshProgressActive = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items are created with the track position as their item id and the action as
        // their group id, so the two values together say what to do and to which track.
        int position = item.getItemId();
        // Default menu item
        if (position == -1) {
            // An id of -1 marks an item that carries no track, and the base class handles it.
            return(super.onContextItemSelected(item));
        }

        switch (item.getGroupId()) {
            // Add to ringtones
            case 1:
                // Write-settings access is needed before the storage permission step. Without it,
                // the system settings screen is offered first and the request continues from
                // onActivityResult.
                if (ringtoneAllowed) {
                    // SET_WRITE_SETTINGS is an action, not permission, so we can't simply check
                    // and wait for onRequestPermissionsResult
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            // Add to notification sounds
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            // Set as default alarm
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Share now-playing info
            case 4:
                if (shareAllowed) {
                    // Sharing a single row uses buildTrackLabel with the app-name fallback.
                    // Failures pick a message id and show it as a toast instead of starting an
                    // activity.
                    int reason = -1;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(position);
                        if (item_ != null) {
                            String track = buildTrackLabel(item_);

                            if (track.length() == 0) {
                                track = getString(R.string.listening_to,
                                        ThemeColors.getAppName(this, themeId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, track);

                        } else {
                            reason = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        reason = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast toast = Toast.makeText(this,
                                reason, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;

            // Show track info
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // pendingItem to start the lookup.
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;

            // Cache this track
            case 11:
                // Caching applies only to items that can be downloaded and are not live streams.
                // The bound service is called directly when available; otherwise a DOWNLOAD intent
                // starts the cache service.
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(position);
                    if (item_ != null &&
                            item_.isDownloadable() &&
                            !item_.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Group 11 passes true as the last argument here and AUTOPLAY true in
                            // the fallback intent; group 12 passes false in both places.
                            cacheService.downloadFile(item_.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                    item_.uri);
                            cacheIntent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getString(R.string.Audio339981_activity_title);
                    }
                }
                break;

            // Cache and save this track
            case 12:
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(position);
                    if (item_ != null &&
                            item_.isDownloadable() &&
                            !item_.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(item_.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                    item_.uri);
                            cacheIntent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Stop caching this track. Cache service responsible for immediate state change
            case 13:
                // Cancelling needs a bound cache service; without one, this entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem item_ = playlist.getItem(position);
                    if (item_ != null) {
                        cacheService.cancelDownload(item_.uri);
                    }
                }
                break;

            // Play (open if necessary)
            case 14:
            case 15:
                // Both play groups go through playTrack, which hands this list to the service.
                playTrack(position);
                getEventName();
                getString(R.string.Audio339981_activity_title);
                break;

            // Pause this track. Only available if is currently playing in this activity
            case 16:
                // Pause and stop act only on the row that is current in the service's own copy of
                // this list, so a long press on any other row does nothing.
                if (audioService != null &&
                        playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {
                    audioService.trackIndex = 0;        // Don't specify track
                    audioService.setAutoPlay(false);    // Start paused

                    // Pause playing
                    Intent notificationIntent
                    = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(notificationIntent);
                }
                break;

            // Stop this track. Only available if is currently playing in this activity
            case 17:
                if (audioService != null &&
                        playlist != null &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {
                    audioService.trackIndex = 0;        // Don't specify track
                    audioService.setAutoPlay(false);    // Start paused

                    // Stop playing
                    Intent notificationIntent
                    = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(notificationIntent);
                }
                break;

            // Reset this track
            case 18:
                // For the service's current track, playback seeks back to 0 and the cached
                // progress resets too. For any other row only the cached progress is reset. Rows
                // are redrawn only when something was actually reset.
                boolean needUiRefresh = false;
                if (audioService != null && playlist != null) {
                    // If track in current playlist, tell service to reset
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.trackIndex = 0;        // Don't specify track
                        audioService.setAutoPlay(false);    // Start paused
                        audioService.seekTo(0);
                        // Reset progress
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needUiRefresh = true;
                    }
                    // Otherwise, tell cache service so view is updated
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        needUiRefresh = true;
                    }

                    // Refresh viewable part of playlist
                    if (needUiRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Forget cached track. Cache service responsible for removing from cache
            // and reporting new state
            case 19:
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(position);
                    if (item_ != null) {
                        // Deletion goes straight to the bound cache service, or through a DELETE
                        // intent when the service is not bound.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                    item_.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCachedFile(item_.uri);
                        }
                    }
                }
                break;

            default:
                return(super.onContextItemSelected(item));
        }

        // It was handled by one of our cases, so report handled
        return(true);
    }

    /**
     * Nothing is added for an invalid position. Each entry uses its action number as the group and
     * the track position as the item id, the pair that onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Get selected track
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry appears only when the row has an item, which also gives the
                // menu its header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add options
            if (ringtoneAllowed && isGsmPhone()) {
                // The ringtone entry is offered only on devices with a phone radio, the same rule
                // setTrackAsSound enforces.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isGsmPhone() {
        // Check to see if running on WiFi-only device, i.e. no mobile radio
        // Ringtone can't be set on device that doesn't have a CDMA or GSM radio
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, a device without a
        // mobile radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Accepts only the RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM constants,
     * not the context-menu groups 1, 2 and 3.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw(new IllegalArgumentException("Invalid type: " + soundType));
        }
        return(getString(id));
    }

    /**
     * Whether the URL differs from the last one that returned bad HTML
     */
    private boolean hasNewUrl(String url) {
        // A null URL counts as not new, and any URL other than the one that last failed counts as
        // new.
        return url != null && !url.equals(lastFailedUrl);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Bind the audio service, register receivers and refresh the display
     */
    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers while the screen is visible. The
        // audio bind is skipped when one is already active or pending. The final repaint shows a
        // disabled seek bar until onServiceConnected repaints with real state.
        super.onStart();

        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);

        // If not already connected and attempting to connect, do so now
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START",
                    null, this, AudioService.class);
            // Use the player we're displaying
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if it is not already running, so the screen can
            // connect even when nothing is playing.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, which pairs with the
        // unguarded unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receiver(s) to show displayed track
        if (audioReceiver == null) {
            // Register receiver to show play progress
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            // The filter covers every action AudioServiceReceiver handles, plus TRACK_CHANGED,
            // which its branches do not act on.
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

        // Register receiver for ringtone
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register receiver for playlist manager
        if (playlistReceiver == null) {
            // All five playlist-manager outcomes are routed to one receiver, which tells them
            // apart by action.
            IntentFilter filter = new IntentFilter(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Flush changes and maybe save
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Persist current playlist, unless the manager is busy with it
        if (playlistExpandable && !Audio339981_PlaylistManager.isSavingOrExpanding(this)) {
            // The current list is saved when the screen stops, unless the manager is already
            // saving or expanding.
            savePlaylistFile();
        }

        // Cancel cache sync
        if (cacheSyncTask != null) {
            // Cancelling stops the background pass at its next per-item check and keeps
            // onPostExecute from redrawing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds after a connection or a bind still under way.
        if (serviceBound == true || serviceBinding == true) {
            // A bind that is still pending is unbound too, so a connection cannot arrive after the
            // screen has stopped.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The time label is forced visible so a paused blink does not leave it hidden when the
        // screen returns.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Clearing cacheService here makes the context-menu cache actions fall back to service
        // intents until the next connection.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        // Unregister broadcast receiver(s)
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

        // Free views, etc.
        trackTitleView = null;
        // The view references are dropped so onStart and the next refresh look them up again; this
        // also halts the progress updater, which needs seekBar.
        seekBar = null;

        // Stop refresh progress, if necessary
        stopRefreshProgress();
    }

    /**
     * The current list goes into the manager's static slot before the SAVE request, because the
     * request itself carries only the file name.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339981.PlaylistManager.action.SAVE",
                null, this, Audio339981_PlaylistManager.class);
        serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio339981_playlist.json");
        // Set playlist
        Audio339981_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Create custom dialogs for unique behavior
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. Dialog 2 shows track info using a kept view, and closing
        // it clears showingTrackInfo. Dialog 3 is a spinner whose cancel aborts the lookup.
        switch (id) {
            // Track info
            case 2:
                // Get track info view
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it
                // again on each show.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // "Getting track info" progress
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface interfaceId)
                    {
                        // The cancel handler acts only while a lookup is in flight. Removing the
                        // dialog makes the next request build a fresh one, which runs
                        // onPrepareDialog and starts a new task.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                break;
        }

        // Default dialog
        return(super.onCreateDialog(id));
    }

    /**
     * Populating prior to showing; for updating a premade dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each info section's heading, divider and text are hidden together when its value is
            // empty, and shown with the value otherwise.
            case 2:
                // If it's showing and was initialized, populate it
                if (showingTrackInfo && trackInfoView != null) {
                    // Set header
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (titleText != null) {
                        titleText.setText(infoTitle != null && infoTitle.length() > 0
                                ? infoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Set artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist == null || infoArtist.length() == 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(infoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum == null || infoAlbum.length() == 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(infoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear == null || infoYear.length() == 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(infoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    // If necessary, show Shoutcast metadata info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast == null || infoShoutcast.length() == 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(infoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Set description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription == null || infoDescription.length() == 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(infoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; done straight away, it could be clamped against the old content
                            // height.
                            if (scrollView != null) {
                                // Post so it gets called after populating
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // This runs on each showDialog(3) and starts one metadata lookup for pendingItem. Live
            // streams use StreamInfoTask, assets use AssetInfoTask on an opened file descriptor,
            // and everything else uses FileInfoTask on the URI. Each task's listener receives this
            // activity and the item.
            case 3:
                AudioItem item_ = pendingItem;
                if (item_ != null) {
                    // A live stream whose URL equals lastFailedUrl skips the network lookup, and
                    // showTrackInfo gets the empty result at once.
                    if (item_.type.isLiveStream()) {
                        // For a live stream, metadata is fetched unless the URL matches
                        // lastFailedUrl. In that case basic info is shown at once with the empty
                        // result.
                        if (hasNewUrl(item_.uri)) {
                            pendingItem = item_;
                            Audio339981DownloadListener callback = new Audio339981DownloadListener(this, item_);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(item_.uri);
                        } else {
                            showTrackInfo(item_, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item_;

                        Audio339981TrackInfoListener callback = new Audio339981TrackInfoListener(this, item_);
                        // If asset, use AssetFileDescriptor source
                        if (item_.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;

                            try
                            {
                                // An asset inside a playlist folder is opened as "folder/uri". For
                                // example, folder "f" and URI "a.mp3" open "f/a.mp3", while an
                                // empty folder opens the URI as given.
                                String audioPath = item_.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    audioPath = folder + "/" + audioPath;
                                }
                                task.execute(getAssets().openFd(audioPath));
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the pending state is cleared and
                                // a runnable is posted to show what is known about the item
                                // instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio339981ShowTrackInfoRunnable(this, item_));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            pendingTask = task;
                            task.execute(item_.uri);
                        }
                    }
                } else {
                    // Without a pending item, an error runnable is posted instead of starting a
                    // lookup.
                    if (handler != null) {
                        handler.post(new Audio339981TrackInfoErrorRunnable(this));
                    }
                }

                break;

            default:
                break;
        }
    }
}
