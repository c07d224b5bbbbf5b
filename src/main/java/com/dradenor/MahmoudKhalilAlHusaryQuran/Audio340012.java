/*
 * Runs the screen that lists the tracks of one playlist and drives playback through a bound player
 * service, with play, pause, previous, next, shuffle, repeat and a seek bar. onCreate builds the
 * playlist straight from resource arrays. When those arrays need expanding, it asks a playlist
 * manager service to load or expand the playlist, and PlaylistManagerReceiver takes the result.
 * onStart binds the player and cache services and registers the receivers that keep the controls
 * in step with the player; onStop undoes each of these and saves an expandable playlist. The
 * connections and receivers all write the shared fields playlist, audioService and cacheService,
 * which may still be null when another callback reads them. A per-row context menu opens a track
 * info dialog, sets a track as a ringtone, notification or alarm sound once permissions allow,
 * shares it or manages its cached copy.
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
import android.view.ViewGroup;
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
 * Hosts the list and controls for one playlist. It also acts as the adapter's row-click and
 * context-menu listener, and is passed in those roles when refreshList creates the
 * PlaylistAdapter.
 */
public class Audio340012 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    // Static
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one ad policy object; shouldShowAds asks it
     * with the placement key "none".
     */
    private static AndromoActivity.AdPolicy adManager = new AndromoActivity.AdPolicy();

    // Theme
    int themeId = -1;
    /**
     * Background color of the controls bar, recorded by applyColors only when it is handed a color
     * other than -1.
     */
    private int controlsColor;
    /**
     * Tint for the transport buttons, the track title, the time labels and any indicator whose
     * mode is on. It keeps this initial value only when applyThemeColors is given -1 and finds no
     * toolbar theme.
     */
    private int activeColor = -536870913;
    /**
     * Tint for an indicator whose mode is off. applyThemeColors first copies activeColor into it,
     * then replaces it with the theme's secondary text color when a toolbar theme resolves.
     */
    private int inactiveColor = -536870913;

    // Control buttons
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons swaps the visibility of the play and pause buttons, and both are
     * looked up again whenever their field is still null.
     */
    private ImageButton pauseButton;
    /**
     * onStop sets this to null and updateSeekBar fetches it again, so code reached from a
     * broadcast has to cope with null here.
     */
    private SeekBar seekBar;
    /**
     * Also works as a flag: playTrack sets it to null so that the next updateSeekBar pulls the
     * now-playing text from the service, and setTrackTitle then fetches the view again.
     */
    private TextView titleView;
    /**
     * The time labels are fetched lazily by setCurrentTimeText and setTotalTimeText;
     * currentTimeView is also the view that blinkTimer shows and hides while paused.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Last text passed to setTrackTitle, kept even when no label view exists. It is saved with the
     * instance state. The Stopped branch and the now-playing handler compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * True when the resource track list needs the playlist manager to load or expand it. It gates
     * the load in onCreate, the save in onStop and the reload in onRestart, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * A refresh spin asked for before the refresh menu item existed; onCreateOptionsMenu starts it
     * once the item is there.
     */
    private boolean refreshSpinning;
    /**
     * Null whenever the refresh action is absent, so startRefreshSpin and stopRefreshSpin can tell
     * whether there is an item to animate.
     */
    private MenuItem refreshItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set true
     * only when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set to false in onCreate. When it is true, onServiceConnected and refreshList start track 0
     * and clear it, so a start that waits on loading happens only once.
     */
    private boolean needsPlaylistLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The values 1 to 3 name the sound to set. They are passed as the type to
     * requestRingtonePermission and reused as the permission request code, so
     * onRequestPermissionsResult can switch on them directly.
     */
    private static final int ASK_FOR_RINGTONE_PERMISSION = 1;
    private static final int ASK_FOR_NOTIFICATION_PERMISSION = 2;
    private static final int ASK_FOR_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the ringtone
     * flow when a result comes back with this code.
     */
    private static final int ASK_FOR_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * The sound type and row waiting for a permission answer, with -1 meaning none. They are
     * always set and cleared together, so checking both against -1 tells whether a request is
     * open.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read again from the podcast preferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Item whose info is being fetched. It is saved as a parcelable. A non-null value after
     * recreation makes onCreate treat the track info dialog as being restored, and the playlist
     * load then passes a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Uri that isDifferentFromLastUrl compares against to skip a repeated stream query, saved
     * under the key "LastBad7Html". Being volatile, a write is visible to any thread that reads
     * it.
     */
    volatile String lastFailedUrl;

    /**
     * True while the track info dialog should be up. The OK button and cancel clear it, and
     * onSaveInstanceState stores it so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog: showTrackInfo fills them, onPrepareDialog writes them
     * into the views, and saved state carries them over; an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog and
     * onSaveInstanceState look up views inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, read from the scroll view on save and applied
     * again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    // Playlist and adapter
    protected RecyclerView recyclerView;
    /**
     * The saved list position in savePlaybackState comes from this layout manager, and refreshList
     * scrolls it back there.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list, null until one of the build paths runs. onServiceConnected
     * replaces it with the service's instance when both are the same playlist, and
     * PlaylistManagerReceiver replaces it with a loaded or expanded one.
     */
    private Playlist playlist;

    // Services
    private AudioService audioService;
    /**
     * serviceBound is true only between connect and disconnect. bindRequested is set before
     * bindService, so onStart does not bind twice while a connection is pending, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each receiver is registered in onStart and unregistered in onStop; a null field means not
     * registered, which the null checks on both sides depend on.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get service from binder and mark as bound
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Set seek bar
            updateSeekBar();

            // A service already paused on this playlist gets the blinking time label straight
            // away, without waiting for a Paused broadcast.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this playlist at index 0 with auto-play off, so
                // binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If service has no playlist or playlist has no items,
                    // initialize with the main playlist
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already plays the main playlist,
                    // take over the service's copy of it
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If main playlist has just been loaded because we were trying to play,
                // now is the time to start.
                if (needsPlaylistLoad) {
                    playTrack(0);
                    needsPlaylistLoad = false;
                }
            }

            // The indicators show the modes stored in preferences, not the modes held by either
            // playlist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so later
            // null checks on it still pass.
            serviceBound = false;
        }
    };

    /**
     * At most one scan of cache states is meant to run. The cache connection starts one only when
     * none exists, the playlist receiver cancels and replaces it, and onStop cancels it.
     */
    private CacheUpdateTask cacheTask;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private PlaylistLoader cacheCallback;

    /**
     * Name handed to the cache service's queueLoad each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio340012_cache.dat";

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Get service from binder and mark as bound
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The load is queued before the scan, and the scan starts only when no task exists
            // yet, so a reconnect while a scan runs does not start a second one.
            cacheService.queueLoad(CACHE_FILENAME);
            if (cacheTask == null) {
                cacheTask = new CacheUpdateTask();
                // The task reads the playlist and both services through this back reference, so it
                // must be set before execute.
                cacheTask.activity = Audio340012.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Both fields are cleared here, but cacheService itself is set to null only in onStop.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Makes string with information about the track:
     * Track title (Artist, Album, Year)
     *
     * @param item An {@link AudioItem}.
     * @return A string.
     */
    private String buildTrackLabel(AudioItem item) {
        // Starts empty, and stays empty when the item is null or has neither a title nor a uri.
        String label = "";

        if (item != null) {
            String trackTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (trackTitle != null && trackTitle.length() > 0) {
                boolean displayArtist = artist != null && artist.length() > 0;
                boolean displayAlbum = album != null && album.length() > 0;
                boolean displayYear = year != null && year.length() > 0;

                // The non-empty parts among artist, album and year go in parentheses,
                // comma-separated, in that order. For example, title "Intro" with an empty artist,
                // album "Vol 1" and year "1960" gives "Intro (Vol 1, 1960)". With all three parts
                // empty, the title stands alone.
                if (displayArtist || displayAlbum || displayYear) {
                    String format = trackTitle + " (";

                    if (displayArtist) {
                        format += artist;

                        if (displayAlbum) {
                            format += ", " + album;
                        }

                        if (displayYear) {
                            format += ", " + year;
                        }
                    } else if (displayAlbum) {
                        format += album;

                        if (displayYear) {
                            format += ", " + year;
                        }
                    } else if (displayYear) {
                        format += year;
                    }

                    format += ")";

                    label = format;
                } else {
                    label = trackTitle;
                }

                // A remote item also gets its uri after a space, for example "Intro (Vol 1)"
                // followed by a space and the uri.
                if (item.isRemote()) {
                    String webAddress = item.uri;

                    if (label.length() > 0) {
                        label += " ";
                    }

                    label += webAddress;
                }
            } else {
                // Without a title the label is the uri alone; it stays empty when the uri is null
                // or empty.
                String webAddress = item.uri;

                if (webAddress != null && webAddress.length() > 0) {
                    label = item.uri;
                }
            }
        }

        // A non-empty label is wrapped in the listening_to text. An empty one, or a null item,
        // gives "", so callers fall back to the app name.
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Each tick shows or hides the current time label according to blinkOn, then flips it. It is
     * started when playback pauses on this playlist, and stopped on Preparing, Playing, Stopped
     * and in onStop, each time leaving the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Starts false, so the first tick after a start hides the label.
     */
    private boolean blinkOn = false;
    /**
     * Android constructs activities on the main thread, so this handler posts to the main looper;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast is kept and its text replaced, so quick successive messages update the same toast
     * instead of making a new one each time.
     */
    private Toast toast = null;

    /**
     * Polls the service position once a second. It reschedules itself only while isPlaying is
     * true, so it stops on its own after a pause or stop; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Display rotation at creation time, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the share
     * action; all start from defaultEnabled, which is true.
     */
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean shareActionEnabled = defaultEnabled;

    /**
     * Defers entirely to the base class.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and restores saved state, then picks how the playlist is obtained: built
     * here, loaded by the manager, or awaited from a manager job already running. Colors are
     * applied last, once the controls are inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must call super method before doing other actions.
        super.onCreate(savedInstanceState);

        // Initialize toolbar
        setActivityTitle(R.string.Audio340012_activity_title);

        // The controls bar is inflated from a stub. NO_ID as the inflated id leaves the inflated
        // root with the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewGroup.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, since they live in the
        // controls layout; each lookup is null-checked in case the layout lacks that button.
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

        // Get the view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Make it efficient by saying it will have a fixed length
        recyclerView.setHasFixedSize(true);
        // The adapter is attached later by refreshList; until then the list is empty and playTrack
        // finds no item.
        layoutManager = new LinearLayoutManager(this);
        // Set the layout manager in the recyclerview
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a theme id that has not been resolved yet.
        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }

        // True when the dialog was open or an info request was pending at save time. It makes the
        // playlist load below pass a max age of 0 instead of one day.
        boolean restoringTrackInfo;

        // If there was an activity restart, restore the saved state
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key names here must match the ones onSaveInstanceState writes, or the value is
            // lost on recreation.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending track info request counts as showing track info
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text goes back into the title label at once.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh state is restored, so a spin that was running resumes once the menu is
            // built.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        needsPlaylistLoad = false;

        // When the manager is idle, the playlist is produced now. When it is already loading or
        // expanding, its result will come through the playlist receiver, so only the flags are
        // set, and a running expansion shows the spin.
        if (!Audio340012_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio340012_track_types,
                    R.array.Audio340012_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours: normally a stored playlist up to a day old is accepted,
                // and 0 is passed while the track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays, tagged
                // with this class as owner and the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id, so both build paths produce playlists with one
                // id.
                expander.id = "Audio340012/playlist_817945_548182_340012";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio340012_track_files,
                        R.array.Audio340012_track_titles,
                        R.array.Audio340012_track_descriptions,
                        R.array.Audio340012_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        } else {
            // On recreation the saved flags already hold these values, so only a fresh start
            // computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio340012_track_types,
                        R.array.Audio340012_track_files);

                needRefreshAction = playlistExpandable;
            }
            if (Audio340012_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means the colors come from the theme rather than from a given color.
        applyThemeColors(-1);
    }

    /**
     * Fills the track info fields from the item and the stream metadata, then
     * shows the track info dialog.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final DownloadResult downloadResultParam) {
        // The fetch counts as finished as soon as this is called, so the progress dialog's cancel
        // listener and onSaveInstanceState no longer see a running task or a pending item.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the main thread, whatever
            // thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(ID_GETTING_INFO) goes through onCreateDialog again.
                    removeDialog(ID_GETTING_INFO);

                    String shoutcast;
                    DownloadResult downloadResult = downloadResultParam;

                    // DownloadResult.empty() is compared by identity, so only that shared
                    // instance, or null, means there is no stream data.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String text = downloadResult.getSongTitle();

                        // With a song title, the dialog title becomes the item title, a blank line
                        // and the song title, for example "Station", an empty line and "Song";
                        // otherwise it is the item title alone.
                        if (text.length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator
                                    + lineSeparator + downloadResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // The stream statistics are five lines: online or offline, chosen by
                        // online being non-zero; current and unique listeners; peak; maximum; and
                        // bitrate.
                        shoutcast = getString(downloadResult.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                downloadResult.currentListeners,
                                downloadResult.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                downloadResult.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                downloadResult.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for info fetched this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts at the top; only a restored one reuses a saved scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);

                    isDifferentFromLastUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * The running info task, or null. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask infoTask;

    /**
     * Ids of the managed dialogs. Each dialog is created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int ID_TRACK_INFO = 2;
    private static final int ID_GETTING_INFO = 3;

    /**
     * Called when a dialog is created. Gives the opportunity to set various
     * dialog options
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case ID_GETTING_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and forgets the item; when no task is running, the
                // listener leaves everything as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(ID_GETTING_INFO);
                        }
                    }
                });

                return progressDialog;
            }

            case ID_TRACK_INFO: {
                // Inflated without a parent because the AlertDialog hosts the view; the reference
                // is kept for onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag here and on cancel keeps a later save from
                                // restoring a dialog that was closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            default:
                // Any other id goes to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called before showing a dialog. Gives the opportunity to dynamically set
     * dialog options
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show. For ID_GETTING_INFO this is where the fetch starts, so
        // showDialog(ID_GETTING_INFO) both shows the spinner and begins the work.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO:
                // Without the flag or the view, the dialog keeps the content it was last prepared
                // with.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;

                        // A null or empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        textView.setText(title);
                    }

                    // Each section is a heading, a divider and a text. All three are shown
                    // together when the field has text and hidden together otherwise, using GONE
                    // so hidden sections take no space.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out,
                            // restoring the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case ID_GETTING_INFO:
                // Copied to a local because the branches below reassign and clear the field.
                final AudioItem pendingItemLocal = pendingItem;

                if (pendingItemLocal != null) {
                    if (pendingItemLocal.type.isLiveStream()) {
                        // A stream is queried only when its uri differs from lastFailedUrl. For a
                        // repeated uri the info dialog opens without stream statistics.
                        boolean tryStart = isDifferentFromLastUrl(pendingItemLocal.uri);
                        if (tryStart) {
                            pendingItem = pendingItemLocal;

                            // The listener carries the activity and the item; the task itself is
                            // given only the uri.
                            StreamInfoTask.DownloadListener listener = new Audio340012DownloadListener(this, pendingItemLocal);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{pendingItemLocal.uri});
                        } else {
                            showTrackInfo(pendingItemLocal, DownloadResult.empty());
                        }
                    } else {
                        // Kept as pending so the request survives recreation through saved state.
                        pendingItem = pendingItemLocal;

                        TrackInfoListener listener = new Audio340012TrackInfoListener(this, pendingItemLocal);

                        // Assets are opened relative to the playlist folder when one is set:
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3". An empty folder
                        // leaves the uri as it is.
                        if (pendingItemLocal.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                String uri = pendingItemLocal.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                // openFd throws IOException when the asset cannot be opened. The
                                // catch then clears the pending state and posts a runnable built
                                // from the item instead of running the task.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio340012ShowTrackInfoRunnable(this, pendingItemLocal));
                                }
                            }
                        } else {
                            // Items that are neither streams nor assets are read as files from
                            // their uri.
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{pendingItemLocal.uri});
                        }
                    }
                } else {
                    // With nothing pending there is nothing to fetch, so the progress dialog is
                    // dropped instead of spinning and the failure told. The removal is posted
                    // because the dialog is still being prepared at this point.
                    if (handler != null) {
                        handler.post(new Audio340012TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }

    }

    /**
     * Selects the track locally, hands the playlist to the service and sends a start intent with
     * the index, so the service keeps running after this screen unbinds. Nothing is sent when the
     * adapter has no item at that index or the service is not connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so the index is a list position.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The service's own trackIndex and auto-play are reset each time; the track to play
            // travels in the intent's TRACK_INDEX extra instead.
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // Send intent to start playing from specified track
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view reference makes the next updateSeekBar fetch the new now-playing
            // text from the service.
            titleView = null;

            // After a disconnect audioService can still be set while the service is unbound. The
            // same intent is then used to bind, and onServiceConnected refreshes the controls.
            if (!serviceBound) {
                // Service is not yet bound, request binding
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is already bound, update seek bar
                updateSeekBar();
            }
        }
    }

    /**
     * Updates the seek bar, time labels and play/pause buttons from the
     * service state.
     */
    private void updateSeekBar() {
        // Fetched on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is disabled unless the service holds this playlist, so dragging cannot seek
            // in a different playlist.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // The maximum is the service duration, so progress and maximum share the service's
                // units.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service only when the label reference has been
                    // cleared, as playTrack and onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Retrieve current playback position
                    int currentPosition = audioService.getPosition();

                    String currentTimeText;

                    // -1 means there is no position; the bar and the label then both show zero.
                    if (currentPosition != -1) {
                        // Update controls and seek bar
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);

                    String timeText;
                    int duration = audioService.getDuration();

                    // A duration of -1 likewise shows "0:00" as the total.
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // Schedule update
                    if (audioService.isPlaying()) {
                        // Scheduling happens only while playing; from then on progressUpdater
                        // keeps itself going.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // With no track the bar goes to zero and the labels keep their previous text.
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                        // Skip if seek was initiated programmatically
                        if (fromUser && audioService != null) {
                            // If user selected to play this playlist, seek
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // The time label follows the drag even when no seek is sent.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag, which updatePlayPauseButtons
                // further limits to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows the pause button while this playlist is playing, the play button
     * otherwise.
     *
     * @param show If the pause button should be shown.
     */
    private void updatePlayPauseButtons(boolean show) {
        // The pause button shows only when requested and this playlist is the service's. For
        // example, show true while the service plays another playlist still shows the play button.
        boolean showLocal = show ? isPlayingThisPlaylist() : false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showLocal) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showLocal) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares playlists only. It is true when the service holds a playlist that isSameAs this
     * one, whether that playlist is playing, paused or stopped. The receiver and most controls are
     * filtered through it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands the given playlist to the service, keeping the service's current
     * track and state when it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist simply receives the new one.
            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers assign the new playlist to the field before calling, so this compares
                // the service's playlist with the new one. If they neither match nor are the same
                // playlist, the service keeps its own and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when the item there is the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first as the same item and then by uri; if it moved from position 3 to 5,
                    // index 5 is used.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes the service's playback state before it is handed over, so
                // the list shows the right play or pause state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Every path that gets here sets the service's trackIndex to 0 right after setting the
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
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
     * Keeps the controls in step with the player's broadcasts. Every broadcast is ignored unless
     * the service holds this playlist, so playback of another playlist leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name. valueOf below throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                String stateValue = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                // Update state on play and pause buttons
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Paused: the play button comes back and the time label starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing: a new title from the service, the pause button shown, blinking
                    // stopped with the label left visible, and progress reset to zero for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: updateSeekBar restores the maximum, position and total time and
                    // restarts the once-a-second poll.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Stopped: the bar is looked up again if onStop cleared it, progress resets,
                    // and the title is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn on every state change so each one can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Position broadcasts move the bar and the label directly, without asking the
                // service.
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    // Empty text becomes the no_track string. While the service is stopped,
                    // non-empty text gives way to an empty title when the current status is
                    // anything but no_track, matching the Stopped branch.
                    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String infoText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                        if (infoText == null || infoText.length() == 0) {
                            infoText = getString(R.string.no_track);
                        } else {
                            if (audioService != null &&
                                    audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null &&
                                        !statusText.equals(getString(R.string.no_track))) {
                                    infoText = "";
                                }
                            }
                        }
                        setTrackTitle(infoText);
                    } else {
                        // TRACK_CHANGED needs no action here; an ERROR broadcast puts its message
                        // in the title when it carries one.
                        if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
                            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                                String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                                if (message != null) {
                                    setTrackTitle(message);
                                }
                            }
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
     * Applies the active and inactive colors to the music controls.
     */
    private void applyThemeColors(int primaryColor) {
        // -1 takes the active color from the toolbar theme's text color; if no toolbar theme
        // resolves, the previous activeColor stays.
        if (primaryColor == -1) {
            // Color determined from theme...
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            // ...or custom color
            activeColor = primaryColor;
        }

        // The inactive color defaults to the active one and becomes the theme's secondary text
        // color when the theme resolves.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView;
        TextView textView;

        // The transport buttons and labels get the active color. The shuffle and repeat indicators
        // start inactive, and their update methods tint them again when a mode is on.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A background of -1 keeps the bar's current color. The foreground, which may itself be
        // -1, goes on to applyThemeColors.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public final String[] getActivityClasses() {
        // The class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio340012_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adManager.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // audio_main must contain the recycler view, since onCreate uses it without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The banner is reloaded into the same container that onCreate uses.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist, passing how old a stored
     * copy may be. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.action.LOAD",
                null, this, Audio340012_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340012_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(intent);
    }

    private void refreshList() {
        // Returns early when the list view does not exist.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use, with this activity passed for its context and both
        // listener roles; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio340012));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the previously saved position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // listIndex is written by savePlaybackState; 0 is used when none was saved.
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If main playlist has just been loaded because we were trying to play,
        // now is the time to start. If service is not yet bound,
        // the service connection listener will do it.
        if (needsPlaylistLoad && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Playback starts only when the service is stopped, or paused on another playlist;
            // when paused on this playlist it waits for the user. The flag is cleared either way.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }

            needsPlaylistLoad = false;
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays with SAVE_AFTER_EXPANDING
     * set, and shows the refresh spin meanwhile. The receiver's EXPANDED branch takes the result
     * and stops the spin.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio340012_PlaylistManager.class);

        // An empty playlist with the same id, owner and stored modes is placed in the manager
        // before the start intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340012/playlist_817945_548182_340012";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio340012_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio340012_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio340012_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio340012_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio340012_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340012_playlist.json");
        intent.putExtra(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, this playlist, the indicator and
     * the stored preference, then shows the toast when one is given. commit writes synchronously,
     * so loadRepeatMode sees the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor pEdit = prefs.edit();
            if (pEdit != null) {
                pEdit.putString("REPEAT_MODE", mode.name());
                pEdit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color and ONE_TRACK the repeat-one icon in the
     * active color. ALL_TRACKS shows the repeat icon, and its colorPrimary filter is replaced by
     * the active color at the end of the method.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int filterColor;

            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    filterColor = activeColor;
                    break;
                default:
                    // Any other constant gets the plain icon in the inactive color and returns
                    // early.
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The stored name defaults to OFF. valueOf never returns null, so the fallback chain runs only
     * when no preferences object is returned; a stored name that is not a constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                Context.MODE_PRIVATE);

        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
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
     * Sets the shuffle mode on the playlist and the service playlist, updates
     * the indicator and stores the mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode,
                                 String toast) {
        // Choosing SHUFFLE reshuffles this playlist every time; SEQUENTIAL only records the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist is reshuffled too, unless it already has the same order as this
        // one, which avoids shuffling an identical order twice. With no local playlist it is
        // always reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // The indicator and the PLAYLIST_MODE preference follow, as in setRepeatMode.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor pEdit = prefs.edit();
            if (pEdit != null) {
                pEdit.putString("PLAYLIST_MODE", mode.name());
                pEdit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Updates the shuffle button image and color for the given mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL sets the shuffle icon in the inactive color; SHUFFLE keeps the current icon
        // and only tints it with the active color.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int filterColor;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = inactiveColor;
                    break;
                case SHUFFLE:
                    filterColor = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as loadRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                Context.MODE_PRIVATE);

        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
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

    /**
     * A null uri never counts as different. lastFailedUrl is restored from saved state in onCreate.
     */
    private boolean isDifferentFromLastUrl(String url) {
        // Examples: with last "u1", url "u2" gives true and url "u1" gives false; with no last
        // url, any non-null url gives true.
        return url != null && !url.equals(lastFailedUrl);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the total time label text.
     */
    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the current time label text.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Stores the status text and shows it in the track title label.
     */
    private void setTrackTitle(String title) {
        // Stored before the label lookup, so saved state keeps the text even while no label
        // exists.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        getString(R.string.Audio340012_activity_title);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 without a playlist; nothing happens before the service connects.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio340012_activity_title);
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent to the service as intents, again only once it is connected.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With this playlist on the service, the service moves to the previous track.
            // Otherwise only the list's current index moves and the rows are redrawn, and with no
            // playlist an error toast shows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Next mirrors previous, advancing with the MANUAL reason when the service is not on
            // this playlist.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the stored mode, not from the playlist field.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
            switch (loadRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Only the write-settings result is handled here. If the permission is now granted and a
        // request is open, the ringtone flow is retried with the saved type and row; without the
        // permission the open request is dropped.
        switch (requestCode) {
            case ASK_FOR_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingTrackIndex != -1) {
                        requestRingtonePermission(
                                pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Write-settings is a special permission only from API 23; earlier versions always report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package, which returns through onActivityResult with code 50. Declining or cancelling drops
     * the request.
     */
    private void requestWriteSettingsPermission(final int type,
                                                final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener dialogListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse(
                                                "package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                startActivityForResult(intent,
                                        ASK_FOR_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        final int titleResId = R.string.write_settings_permission_request;

        showConfirmDialog(
                getString(titleResId),
                dialogListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Displays a dialog asking the user to confirm a permission request.
     */
    private void showConfirmDialog(
            String title,
            DialogInterface.OnClickListener dialogListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called when the activity no longer interacts with the user.
     */
    @Override
    protected void onPause() {
        // The list position and player state are saved on every pause.
        super.onPause();

        // Save scroll position
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as an action with the share
        // icon; otherwise it is removed.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when the playlist is expandable. A spin requested earlier
        // starts now that the item exists, and startRefreshSpin then clears the pending flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position and state are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio340012_activity_title);
                handled = true;
                break;
            // The repeat entries in the menu need a playlist and set the mode without a toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String message = "";

                // The share text comes from the service when it has a track: listening_to with the
                // now-playing text unless that is empty or no_track, then the uri for a remote
                // item. Otherwise the label of the playlist's current track is used when an index
                // is set.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                // When nothing is found, the text names the app instead, filling listening_to with
                // the app name.
                String text = message.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getAppName(this, themeId))
                        : message;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries set the mode but report unhandled, so the base class also
            // receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Prepare the Screen's standard options menu to be displayed. This is
     * called right before the menu is shown, every time it is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Each time the menu opens, the submenu entry matching the stored shuffle mode is checked.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int shuffleMode = R.id.shuffle_mode_on;

                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = R.id.shuffle_mode_off;
                }

                item = subMenu.findItem(shuffleMode);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // Repeat defaults to the off entry; ONE_TRACK and ALL_TRACKS check their own
                // entries.
                int repeatMode = R.id.repeat_mode_off;

                Playlist.RepeatMode playlistMode = loadRepeatMode();

                switch (playlistMode) {
                    case ONE_TRACK:
                        repeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(repeatMode);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // A non-expandable playlist needs no reload, and the ad resume below is skipped too.
        if (!playlistExpandable) {
            return;
        }

        AdManager.resume();

        // A playlist that was last expanded is expanded again, and a saved one is reloaded,
        // accepting a stored copy up to 24 hours old; any other status does nothing.
        PlaylistStatus status = Audio340012_PlaylistManager.readStoredStatus(this);

        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only when it is set; onCreate reads a missing key as null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read live from the open dialog. Otherwise the key is not written, and
        // onCreate restores the scroll as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys match the ones read in onCreate; renaming one on either side loses that value
        // across recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Retain the current instance regardless of configuration changes
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained; onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs the storage-permission step for setting a sound. If the permission is already granted,
     * the sound is set at once and the request cleared. Otherwise the rationale dialog or the
     * system prompt is shown with the type as request code, and onRequestPermissionsResult
     * finishes the job.
     */
    private void requestRingtonePermission(final int type,
                                           final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(
                this,
                permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permission)) {
                // Show an explanation to the user asynchronously; after the
                // user sees it, request the permission again.

                DialogInterface.OnClickListener dialogListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String permissions[] =
                                                {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                };

                                        // The request code is read from pendingPermissionType at
                                        // click time; it still holds the type unless a cancel
                                        // cleared it.
                                        ActivityCompat.requestPermissions(
                                                Audio340012.this,
                                                permissions,
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                final int titleResId = R.string.file_save_permission_request;

                showConfirmDialog(
                        getString(titleResId),
                        dialogListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]
                                {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                        type);

            }
        } else {
            // The type maps to a RingtoneManager type; any other value sets nothing, and the
            // request is still cleared.
            switch (type) {
                case ASK_FOR_RINGTONE_PERMISSION:
                    setAsSound(index,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case ASK_FOR_NOTIFICATION_PERMISSION:
                    setAsSound(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ASK_FOR_ALARM_PERMISSION:
                    setAsSound(index,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Each case goes ahead only when the first result is a grant. The request is cleared
        // afterwards in every case, unknown codes included.
        switch (requestCode) {
            case ASK_FOR_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row comes from pendingTrackIndex, which requestRingtonePermission
                    // stored.
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ASK_FOR_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ASK_FOR_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for a ringtone, that the device has voice telephony; the
     * first failure shows its toast. When all pass, the item, the playlist folder and the sound
     * type go to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.isValidIndex(trackIndex) ?
                                playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds do not need voice telephony; only the
                        // ringtone does.
                        if (hasVoiceTelephony() ||
                                soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(
                                    Audio340012.this,
                                    SetRingtoneService.class);

                            intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the track context menu choices.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rows add their entries with the position as item id, so the id is the row index and the
        // group picks the action; an id of -1 goes to the base class.
        int itemPosition = item.getItemId();
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info records the item and shows the progress dialog, and onPrepareDialog then
        // starts the fetch.
        if (groupId == TRACK_INFO_GROUP_ID) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemPosition);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    pendingItem = audioItem;

                    showDialog(ID_GETTING_INFO);
                }
            }

            return true;
        }

        switch (groupId) {
            case RINGTONE_GROUP_ID:
                // The sound entries need write-settings first. Without it, that permission is
                // requested, and onActivityResult continues with the storage step.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ASK_FOR_RINGTONE_PERMISSION,
                                itemPosition);
                    } else {
                        requestWriteSettingsPermission(ASK_FOR_RINGTONE_PERMISSION,
                                itemPosition);
                    }
                }
                break;
            case NOTIFICATION_GROUP_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ASK_FOR_NOTIFICATION_PERMISSION,
                                itemPosition);
                    } else {
                        requestWriteSettingsPermission(ASK_FOR_NOTIFICATION_PERMISSION,
                                itemPosition);
                    }
                }
                break;
            case ALARM_GROUP_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ASK_FOR_ALARM_PERMISSION,
                                itemPosition);
                    } else {
                        requestWriteSettingsPermission(ASK_FOR_ALARM_PERMISSION,
                                itemPosition);
                    }
                }
                break;
            case SHARE_GROUP_ID:
                // Share uses the same track label as the list and falls back to naming the app.
                if (shareMenuEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);

                        if (audioItem != null) {
                            String format = buildTrackLabel(audioItem);
                            String message;

                            if (format.length() != 0) {
                                message = format;
                            } else {
                                message = getString(R.string.listening_to,
                                        ThemeColors.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case SAVE_FOR_OFFLINE_GROUP_ID:
                // Save for offline requires a downloadable item that is not a stream. The bound
                // cache service is asked directly; when it is unbound a DOWNLOAD intent is sent.
                // It differs from save to phone only in the last downloadFile argument and the
                // AUTOPLAY extra, which are true here.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY",
                                    true);

                            startService(intent);
                        }

                        eventName();
                        getString(R.string.Audio340012_activity_title);
                    }
                }
                break;
            case SAVE_TO_PHONE_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY",
                                    false);

                            startService(intent);
                        }
                    }
                }
                break;
            case CACHE_GROUP_ID:
                // Cancelling a download needs the bound cache service; there is no intent path.
                if (playlist != null &&
                        cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case SWITCH_TO_ONLINE_GROUP_ID:
            case SWITCH_TO_CACHED_GROUP_ID:
                // Both switch entries play the row again through playTrack.
                playTrack(itemPosition);

                eventName();
                getString(R.string.Audio340012_activity_title);
                break;
            case PAUSE_GROUP_ID:
                // Pause and stop act only when the row is the current track of this playlist on
                // the service.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemPosition)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    // Send intent to pause
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_GROUP_ID:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemPosition)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    // Send intent to stop
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case RESET_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean didReset = false;

                    // For the current track on the service, the service seeks to 0 and the cached
                    // progress is cleared too. For any other row only the cached progress is
                    // cleared, which needs the bound cache service. The rows are redrawn only when
                    // something was reset.
                    boolean stop = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemPosition);

                    if (stop) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                        }
                        didReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemPosition), 0);
                        didReset = true;
                    }

                    if (didReset) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_GROUP_ID:
                // Delete goes to the bound cache service, or through a DELETE intent when it is
                // unbound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                    audioItem.uri);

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
     * Creates context menu for the selected track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty. Every entry carries the position as its item
        // id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with voice telephony.
            if (ringtoneMenuEnabled && hasVoiceTelephony()) {
                menu.add(RINGTONE_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(ALARM_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SHARE_GROUP_ID,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing telephony manager counts as telephony being present; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasVoiceTelephony() {
        TelephonyManager telephonyMgr =
                (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyMgr == null || telephonyMgr.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Name of a sound type for toasts; any type other than ringtone, notification or alarm throws.
     */
    private String soundTypeName(int soundType) {
        int resid;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }

        return getString(resid);
    }

    /**
     * Starts the refresh progress on the menu item, or remembers to start it
     * once the item exists.
     */
    private void startRefreshSpin() {
        // If the item exists, the progress view replaces it and no spin is pending; otherwise the
        // spin is remembered for onCreateOptionsMenu.
        boolean spin = true;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            spin = false;
        }

        refreshSpinning = spin;
    }

    /**
     * Stops the refresh progress on the menu item.
     */
    private void stopRefreshSpin() {
        // Restores the item's normal view and clears any pending spin.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshSpinning = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences again every time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound at most once per start, with the START action, guarded by
        // the two flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so that the row cache actions reach it directly.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered only when absent, so a second start without a stop
        // in between cannot register them twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshed at the end, using any connection that already exists; a new connection
        // refreshes again when it arrives.
        updateSeekBar();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable &&
                !Audio340012_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache scan is cancelled because it reads this activity's fields.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was requested but has not yet connected is unbound too, and both flags reset
        // so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Blinking stops and the time label is left visible.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cache service is unbound on every stop, pairing with the bind on every start, and
        // its reference is dropped.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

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

        // The views are dropped so the next start looks them up again and updateSeekBar refreshes
        // the title.
        titleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info task is cancelled; the service reference is dropped only here.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Brings the cache's per-track states into line with the player and the files on disk, off the
     * main thread, and reports whether anything changed. It reads the activity's playlist and
     * services once at the start and checks for cancellation between items.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio340012 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean anyChanges = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;

            if (playlist != null &&
                    cacheService != null) {
                // A saved flag is kept only when caching is on and the file exists; with caching
                // off, every saved flag is cleared.
                boolean deleteWhenNoFile = CacheSettings.isCacheEnabled();
                boolean updateQueued = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean samePlaylist =
                            playlist.isSameAs(audioService.getPlaylist());

                    // Only the service's current item counts as current, and only when the service
                    // holds this playlist; otherwise items are compared with the empty item.
                    AudioItem extItem = samePlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameItem =
                                    audioItem.isSameAs(extItem);

                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        cacheService.getItem(uri);

                                if (cacheItem.saved) {
                                    boolean keep =
                                            deleteWhenNoFile &&
                                                    uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();

                                    if (!keep) {
                                        cacheService.setItemSaved(uri, false);
                                        anyChanges = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued items that are downloadable and
                                // not streams are started.
                                if (updateQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING state on any track other than the
                                    // service's current one is reset to STOPPED.
                                    if (!samePlaylist || !sameItem) {
                                        cacheService.setItemState(
                                                uri, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }

                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the state as set above.
                            if (samePlaylist && sameItem) {
                                if (audioService.isPlaying()) {
                                    boolean streaming =
                                            audioService.isStreaming();
                                    cacheService.setItemState(
                                            uri,
                                            streaming ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    anyChanges = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(
                                            uri, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the saved flags are checked
                    int itemCount = playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String webAddress = audioItem.uri;

                            // Same rule as above: the saved flag is cleared unless caching is on
                            // and the file exists.
                            if (cacheService.hasItem(webAddress)
                                    && cacheService.getItem(webAddress).saved
                                    && !(deleteWhenNoFile && webAddress != null && webAddress.length() > 0
                                            && new File(cacheService.getItemPath(webAddress)).exists())) {
                                cacheService.setItemSaved(webAddress, false);
                                anyChanges = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // The result is boxed because the AsyncTask is untyped.
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean anyChanges = (Boolean) result;

            // The rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && anyChanges &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the list position, player state and current track.
     */
    private void savePlaybackState() {
        // Saves the first fully visible row, or 0 when none is, and, when there is a playlist, its
        // playback state name and current index. Nothing is saved without a layout manager.
        if (layoutManager != null) {
            SharedPreferences preferences =
                    getPreferences(Context.MODE_PRIVATE);

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            if (preferences != null) {
                SharedPreferences.Editor PEdit = preferences.edit();
                if (PEdit != null) {
                    PEdit.putInt("listIndex", index);

                    if (playlist != null) {
                        PEdit.putString("playerState",
                                playlist.playbackState.name());
                        PEdit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    PEdit.commit();
                }
            }
        }
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylist() {
        // The playlist is placed in the manager before the SAVE intent is sent.
        Intent intent = new Intent(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.action.SAVE",
                null, this, Audio340012_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340012_playlist.json");
        Audio340012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Takes the playlist manager's results. A loaded or expanded playlist replaces the screen's
     * playlist and is synced with the player, shown and scanned against the cache again. A missing
     * stored playlist triggers an expansion, and an expansion error stops the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service exists and
                // either has no playlist or holds the same playlist as the old one; a service
                // playing another playlist gives false, so that playlist is not taken from it.
                boolean assignToService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override the ones in the loaded playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist =
                        Audio340012_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before refreshList, so a start waiting on needsPlaylistLoad
                    // finds the playlist already on the service.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The list can arrive after the cache connection.
                    if (cacheService != null) {
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheUpdateTask();
                        cacheTask.activity = Audio340012.this;
                        cacheTask.execute();
                    }
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // The controls are refreshed, and a service paused on this playlist sets the
                    // time label blinking.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist, the resource list is expanded instead.
                expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignToService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist =
                        Audio340012_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    // Handled like a load, except that nothing is saved here, since the expand
                    // request asks the manager to save, and the controls are not refreshed. The
                    // spin stops even when no playlist came back.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (cacheService != null) {
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheUpdateTask();
                        cacheTask.activity = Audio340012.this;
                        cacheTask.execute();
                    }

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshSpin();
            } else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340012.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Saved broadcasts need no action. An error carries a PlaylistStatus name, and
                // only an expansion error has an effect, stopping the spin; valueOf throws for a
                // name that is not a constant.
                String value = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Context menu groups */
    private static final int TRACK_INFO_GROUP_ID = 6;
    /**
     * Context menu group ids, each picking a case in onContextItemSelected, so the values must
     * stay distinct. This class adds entries only for the info, ringtone, notification, alarm and
     * share groups.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int SWITCH_TO_ONLINE_GROUP_ID = 14;
    private static final int SWITCH_TO_CACHED_GROUP_ID = 15;
    private static final int SAVE_FOR_OFFLINE_GROUP_ID = 11;
    private static final int SAVE_TO_PHONE_GROUP_ID = 12;
    private static final int CACHE_GROUP_ID = 13;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;


}
