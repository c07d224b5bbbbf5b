/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a controls bar for play, pause, previous, next, shuffle and repeat plus a
 * seek bar and time labels. The playlist is built straight from string-array resources, unless
 * those resources mark it expandable; then Audio339979_PlaylistManager loads, expands and saves it
 * as a JSON file and reports back through broadcasts that PlaylistManagerReceiver handles. onStart
 * binds the audio and cache services and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them. Shuffle and repeat modes persist in shared preferences and are
 * applied to both the activity's playlist and the service's playlist. Context-menu entries set a
 * track as ringtone, notification or alarm sound after permission checks, share it, show its info
 * in dialogs 2 and 3, or manage its cached copy through AudioCacheService.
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
 * Acts as its own click listener for every control button and as the adapter's item-click and
 * context-menu listener; refreshList passes `this` for these roles when it creates the
 * PlaylistAdapter.
 */
public class Audio339979 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener{
    private static boolean infoEnabled = true;
    /**
     * Created once in the static initializer and shared by every instance; shouldShowAds asks it
     * whether ads are allowed for the "none" placement.
     */
    private static AndromoActivity.AdPolicy adPolicy;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate resolves it through ThemeColors; it is then used to look up the app
     * name for the fallback share text.
     */
    int themeId;

    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the asset-error path use it to run dialog work from task callbacks.
     */
    private final Handler handler;
    private boolean retainingInstance;
    /**
     * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which playlist position are waiting for a permission answer. -1 in both means
     * nothing is pending, and every denial, cancel or completion resets both to -1.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text of
     * the toast on screen instead of queueing another one.
     */
    private Toast toast;
    /**
     * The three receivers are non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int lastRotation;

    /**
     * The activity's own playlist. It can be replaced by the service's instance when both are the
     * same playlist (onServiceConnected), or by the playlist that the manager loaded or expanded
     * (PlaylistManagerReceiver).
     */
    private Playlist playlist;
    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear it; onCreate
     * resets it to false.
     */
    private boolean playlistPending;
    private PlaylistLoader cacheFetchTask;
    /**
     * At most one cache reconciliation task is tracked. A newer one cancels the older in
     * PlaylistManagerReceiver, the cache connection starts one only if none is tracked, and onStop
     * cancels it.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * These views are looked up lazily and cached. onStop clears titleView and seekBar so they are
     * looked up again on the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private BlinkTimer blinker;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state so the title survives
     * rotation.
     */
    private String statusText;
    /**
     * The refresh menu item, or null before the menu exists or when the menu has no refresh entry;
     * showRefreshing and hideRefreshing swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a request for the refresh spinner that arrived before refreshItem existed, so
     * onCreateOptionsMenu can show the spinner once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Current phase of the blinking time label, flipped on each blinker tick.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;
    /**
     * Reposts itself on the seek bar every second while the service is playing, so the bar and the
     * time label advance without broadcasts.
     */
    private Runnable progressUpdater;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the track resources describe a playlist that the manager must expand. It then
     * governs the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True while the track-info dialog (id 2) is meant to be shown. The dialog's OK and cancel
     * handlers clear it, and onCreate restores it after a configuration change.
     */
    boolean showingTrackInfo;
    /**
     * Layout inflated for dialog 2; onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by dialog 2. showTrackInfo fills them, and they are
     * saved and restored across configuration changes.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Background task that fetches info for pendingItem. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a new URL by isUrlChanged, and saved under the key "LastBad7Html".
     */
    volatile String lastUrl;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, and onCreate treats a restored value as active track info when choosing the
     * playlist cache age.
     */
    AudioItem pendingItem;

    /**
     * primaryColor tints the main controls and texts, and the shuffle and repeat indicators when
     * their mode is on; secondaryColor tints those indicators when the mode is off.
     */
    private int controlsColor;
    private int primaryColor;
    private int secondaryColor;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * serviceBinding is set before bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection audioConnection;
    /**
     * The cache service reference is set when its connection arrives and cleared in onStop;
     * callers fall back to sending intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;

    /**
     * Feature switches, all set to true in the constructor. They decide which context-menu entries
     * are added and whether the share action is shown.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;

    /**
     * True only when the service is connected, a local playlist exists and the service holds the
     * same playlist by isSameAs. Control actions and service broadcasts are routed through this
     * check.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons is made visible. Pause appears only when `visible` is true
     * and the service is playing this playlist; for example, while the service plays a playlist
     * from elsewhere, a true `visible` still leaves the play button shown.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        boolean showPause = visible && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative positions, such as the -1 that RecyclerView uses for "no position", are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        String reportLabel = getEventName() + "_" + getString(R.string.Audio339979_activity_title);
    }

    /**
     * Reloads the content banner in addition to whatever the base class refreshes.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A controls color of -1 leaves the bar's current background alone. The preferences color is
     * forwarded, where -1 means "take it from the toolbar theme".
     */
    @Override
    protected final void applyColors(int controlsColor, int preferencesColor) {
        if (controlsColor != -1) {
            this.controlsColor = controlsColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(this.controlsColor);
        }

        applyThemeColors(preferencesColor);
    }

    /**
     * With -1, the primary color is the text color of the toolbar theme; if the theme attribute
     * resolves to 0, primaryColor keeps its previous value. The secondary color starts equal to
     * the primary color and is then derived from it through the same theme. The primary color
     * tints play, pause, previous, next, the title and both times; the secondary color tints the
     * shuffle and repeat indicators.
     */
    private void applyThemeColors(int preferencesColor) {
        int toolbarTheme;

        if (preferencesColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                preferencesColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = preferencesColor;
            }
        } else
            this.primaryColor = preferencesColor;

        // The secondary color falls back to the primary color when no toolbar theme is defined.
        this.secondaryColor = this.primaryColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio339979_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio339979_activity_title);

        // The controls bar lives in a ViewStub; inflating it here must come before the
        // findViewById calls below, which look up buttons inside it. An inflated id of NO_ID keeps
        // the layout's own root id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Every control button routes its clicks to onClick, which tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list has fixed size and a vertical linear layout manager, which savePosition and
        // refreshList also use to store and restore the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1, set by the constructor, means no theme id was assigned.
        if (themeId == -1)
            themeId = ThemeColors.getThemeId(this);

        // True when the track-info dialog was showing or an info request was pending at save time.
        // It forces a fresh playlist load (maximum age 0) instead of accepting a cached one.
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // Uses the same key that onSaveInstanceState writes.
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoActive = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        playlistPending = false;

        // When the manager is not already loading, the playlist is either requested from the
        // manager (expandable case) or built here synchronously from the resource arrays.
        if (!Audio339979_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339979_track_types,
                    R.array.Audio339979_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a cached playlist up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // A fixed playlist is built from the four parallel resource arrays under a fixed
                // id, takes the saved shuffle and repeat modes, and records this class as its
                // owner so it can be matched to this activity later.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio339979/playlist_817945_548182_339979";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio339979_track_files,
                        R.array.Audio339979_track_titles,
                        R.array.Audio339979_track_descriptions,
                        R.array.Audio339979_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A load is already running, for example after a rotation during loading, so no new
            // request is sent; the result comes later through PLAYLIST_LOADED. The flags are
            // recomputed only on a fresh start, since saved state already restored them.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio339979_track_types,
                        R.array.Audio339979_track_files);

            // Shows the spinner again if the manager is still expanding, so the refresh action
            // reflects work started earlier.
            if (Audio339979_PlaylistManager.isExpanding(this))
                showRefreshing();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Runs after the controls stub is inflated, so the play, pause and time views it tints
        // exist.
        applyThemeColors(-1);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts it at the local playlist's
            // current index, or 0 without a playlist. Nothing happens until the service is
            // connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                String reportLabel = getEventName() + "_" + getString(R.string.Audio339979_activity_title);
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent as service intents rather than direct calls, so the service
            // handles them through its own action handling.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // While the service plays this playlist, it moves to the previous track itself.
            // Otherwise only the local cursor moves and the list is redrawn so the highlight
            // follows without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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

    /**
     * Moves the local cursor, reads the item through the adapter and, if both the item and the
     * service exist, sends a play intent for that position with auto-play turned off. When the
     * service is not bound, it binds with the same intent and returns; the UI refresh then happens
     * in onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing titleView makes refreshPlaybackUi reload the title from the service's
            // now-playing text.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * SHUFFLE keeps the current icon with the primary tint; SEQUENTIAL and any other value show
     * the plain shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffles where needed,
     * updates the indicator, saves the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        // The service's playlist is shuffled only when its order differs from the local one. When
        // both fields refer to one object, as after onServiceConnected adopts the service's
        // instance, hasSameOrder is true, so that object is shuffled once, not twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        // Saves the enum name under PLAYLIST_MODE; getShuffleMode reads it back with valueOf.
        // commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }

        // The options menu passes null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon. OFF
     * gets the secondary tint and both active modes get the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null)
            return;

        int color;
        switch (repeatMode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is told directly, the local playlist is updated, and the mode is saved under
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Empty or null messages are dropped. The shared toast is created on first use with empty text
     * and then updated in place.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Installs a freshly loaded or expanded playlist into the service and carries over the
     * service's current track where the playlists correspond. If the service holds a playlist that
     * neither matches the old local one nor is the same as the new one, it returns without
     * touching the service. With no service playlist, the new playlist is installed as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // Position is carried over only when the service's playlist no longer matches the old
            // local one but is still the same playlist as the new one.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                int trackIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only if it points at the service's current
                // item. Otherwise the item is looked up in the new list, first as an item and then
                // by URI. For example, index 4 while the current item now sits at position 6 gives
                // 6; an item missing from the new list gives -1, and the cursor stays put.
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                    } else {
                        trackIndex = -1;
                    }
                }

                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }
            // Copies the service's playback state so the list can show it.
            newPlaylist.playbackState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.trackIndex = 0;
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm and double as permission
     * request codes. They are stored in fields because the dialog and the permission answer arrive
     * later. With storage permission already granted, the sound is set at once and the pending
     * values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, this dialog is shown first. OK goes on to the system
            // request, which is answered in onRequestPermissionsResult, and any other button or a
            // cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message;
                DialogInterface.OnClickListener onClickListener;

                message = getString(R.string.file_save_permission_request);
                onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored code, which equals requestCode, so
                                // onRequestPermissionsResult can pick the sound type.
                                ActivityCompat.requestPermissions(Audio339979.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };

                showPermissionDialog(message, onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
        } else {
            switch (requestCode) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Handles the menu items this screen owns; any item it leaves unhandled is passed to the base
     * class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        String text;
        String reportLabel;
        Intent share;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode;
        boolean itemHandled;

        itemHandled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                reportLabel = getEventName() + "_" + getString(R.string.Audio339979_activity_title);
                itemHandled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                itemHandled = true;
                break;
            }
            // Share text comes from the service's now-playing text (unless it is the "no track"
            // message), followed by the URI when the current item is remote. Without a service
            // track, the local current item is formatted; if that is empty too, a "listening to"
            // line with the app name is used.
            case R.id.share: {
                text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0) {
                        if (!trackName.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, trackName);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatTrackTitle(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String title = ThemeColors.getAppName(this, themeId);
                    text = getString(R.string.listening_to, title);
                }

                share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);

                itemHandled = true;
                break;
            }
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track: {
                text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            }
            // The shuffle entries leave itemHandled false, so the base class's
            // onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // Repeat entries count as handled only when a playlist exists; otherwise they go to
            // the base class unchanged.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    itemHandled = true;
                }
                break;
            }
        }

        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else
            return true;
    }

    /**
     * Share is kept with its icon shown if room allows, unless shareMenuEnabled is false. Refresh
     * is kept only for expandable playlists, and a spinner requested earlier is shown now that the
     * item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        MenuItem item;

        inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entry matching the saved mode each time the menu opens, so it matches
     * changes made through the control buttons.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int modeId;
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    modeId = R.id.shuffle_mode_off;
                else
                    modeId = R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the "off" entry so a mode not listed in the switch still checks an
                // entry.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem modeItem = repeatMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Code 50 is the system write-settings screen that requestWriteSettingsPermission opens. If
     * settings can now be written and a request is pending, the flow continues with the storage
     * permission step; otherwise the pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Before API 23 writing system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Asks, through a dialog, to open the system screen for this app's write-settings permission.
     * The answer returns to onActivityResult with code 50, and declining clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));

                        startActivityForResult(intent, 50);
                        break;
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };

        showPermissionDialog(message, onClickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the item is not a live stream, and that a ringtone is only set on a device
     * with a phone. It then hands the item, the playlist folder and the sound type to
     * SetRingtoneService. Each failed check shows its own toast.
     */
    private void setAsSound(int position, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                boolean validTrack = (playlist.isValidIndex(position));
                AudioItem audioItem = validTrack ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    String errorDetail;

                    if (audioItem.type.isLiveStream()) {

                        errorDetail = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, errorDetail, Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        String folder = playlist.folder;

                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", folder);
                        setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    String errorDetail;

                    errorDetail = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorDetail, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorDetail;

                errorDetail = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorDetail, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorDetail;

            errorDetail = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, errorDetail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setAsSound receives; anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;

        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        String resourceName = getString(resourceId);
        return resourceName;
    }

    /**
     * A missing TelephonyManager counts as having cellular. Otherwise any phone type other than
     * PHONE_TYPE_NONE counts, so a tablet without a phone radio gives false and cannot set a
     * ringtone.
     */
    private boolean hasCellular() {
        boolean hasCellular = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            int phoneType = phoneManager.getPhoneType();
            hasCellular = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasCellular;
    }

    /**
     * Always returns "audio_event", the lower-cased "Audio" plus "_event".
     */
    private static String getEventName() {
        String eventName;

        String className = "Audio";
        className = className.toLowerCase();
        eventName = className + "_event";
        return eventName;
    }

    /**
     * Seeds the manager with a playlist built without track arrays but carrying this screen's id,
     * modes and owner, then passes the resource array ids from which the service builds the full
     * list and saves it to the JSON file. The result comes back as PLAYLIST_EXPANDED, which hides
     * the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio339979_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio339979/playlist_817945_548182_339979";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = Audio339979.this.getClass().getName();
        Audio339979_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339979_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339979_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339979_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339979_track_types);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339979_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshing();
    }

    /**
     * The first call creates the adapter with this screen's row layout; later calls only swap its
     * playlist. The scroll position stored by savePosition under "listIndex" is then restored.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio339979);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // A pending auto-start plays track 0 only when the service is stopped, or paused on a
        // different playlist. The flag is cleared either way once a service and a playlist exist.
        if (playlistPending && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean samePlaylist = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            playlistPending = false;
        }
    }

    /**
     * The saved REPEAT_MODE name decides, with OFF as the default. The playlist, then the service,
     * then OFF are consulted only when no preference value was obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    /**
     * The playlist is handed to the manager through its static setter before the service starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.action.SAVE",
                null, this, Audio339979_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339979_playlist.json");
        Audio339979_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (for example an empty list),
     * together with the playlist's playback state and current index in this activity's private
     * preferences.
     */
    private void savePosition() {
        if (layoutManager == null)
            return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor prefsEdit = prefs.edit();
        if (prefsEdit != null) {
            prefsEdit.putInt("listIndex", firstVisible);
            // `playlist.playbackState` must be non-null here because `name()` is called on it.
            if (playlist != null) {
                prefsEdit.putString("playerState", playlist.playbackState.name());
                prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
            }
            prefsEdit.commit();
        }
    }

    /**
     * Caches the text in statusText even when no title view exists yet, so onSaveInstanceState
     * still has it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * With a refresh item present, its action view becomes a progress layout; without one, the
     * request is recorded for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Also clears any recorded request, so a later menu creation does not show a stale spinner.
     */
    private void hideRefreshing() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

        startProgressWhenReady = false;
    }

    /**
     * Binds the audio service with a START intent unless a binding is already bound or under way.
     * The cache service is bound on every start, and onStop unbinds it every time. The UI refresh
     * at the end uses whatever service reference is still held from before.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services, stops the blinker and unregisters the receivers. The
     * time label is made visible because the blinker may have left it hidden.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio339979_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next refresh looks them up again and reloads the title from the service.
        titleView = null;
        seekBar = null;

        hideRefreshing();
    }

    /**
     * Re-reads the seek bar and enables it only while the service is playing this playlist.
     * Duration sets the maximum, a position or duration of -1 shows "0:00", and the progress
     * updater is scheduled one second ahead while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        String timeString = TimeFormatter.format(currentPos);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        String timeString = "0:00";
                        setCurrentTime(timeString);
                    }
                    int durationMs = audioService.getDuration();
                    String timeString;
                    if (durationMs != -1)
                        timeString = TimeFormatter.format(durationMs);
                    else
                        timeString = "0:00";
                    setTotalTime(timeString);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A drag by the user seeks only when the service still plays this playlist, but
                // the time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTime(timeString);
                            }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Passing isPlaying means the pause button shows only during playback.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * For expandable playlists only: an EXPANDED status re-runs the expansion, and a SAVED status
     * reloads the file if it is at most one day old.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio339979_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else {
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The manager ignores a cached file older than maxAgeMilliseconds; 86400000 ms is 24 hours,
     * and 0 is what onCreate passes when restoring track info. The answer comes back as
     * PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.action.LOAD",
                null, Audio339979.this, Audio339979_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339979_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so refreshList can restore it later.
        savePosition();
        retainingInstance = false;
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The description scroll offset is captured only while the info dialog is showing; the other
     * track-info strings are saved either way.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onUserLeaveHint() {
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * False for a null URL. Otherwise true whenever the URL differs from lastUrl, including when
     * lastUrl is still null.
     */
    private boolean isUrlChanged(String url) {
        boolean changed;

        changed = (url != null && !url.equals(lastUrl));

        return changed;
    }

    /**
     * May be called from task callbacks, so all dialog and field work is posted to the handler. It
     * closes the progress dialog, builds the title and details, clears artist, album and year so
     * their sections hide, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String details;
                    String lineSeparator = System.getProperty("line.separator");
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        details = "";
                    } else {
                        // The item title and the stream's song title are separated by a blank
                        // line, for example "Title", an empty line, then "Song".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Details list, one per line, the online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        String detailsStatus = getString((result.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String detailsCurrent = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String detailsPeak = getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        String detailsMax = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        String detailsBitrate = getString(R.string.metadata_bitrate,
                                result.bitrate);
                        details = detailsStatus + lineSeparator + detailsCurrent +
                                lineSeparator + detailsPeak + lineSeparator +
                                detailsMax + lineSeparator + detailsBitrate;
                    }
                    trackInfoShoutcast = details;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String newUrl = item.uri;
                    isUrlChanged(newUrl);
                }
            });
        }
    }

    /**
     * Dialog 2 is the track-info view, inflated anew each time the dialog is created; OK and
     * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the fetch and removes the dialog, so the next showDialog(3) creates it fresh.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, fills each section from its field and hides the section's heading, line and
     * text when the value is empty. For dialog 3, starts the info fetch that matches the pending
     * item's type.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    String networkType;
                    networkType = trackInfoArtist;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (networkType != null && networkType.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(networkType);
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

                    networkType = trackInfoAlbum;
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (networkType != null && networkType.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(networkType);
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

                    networkType = trackInfoYear;
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (networkType != null && networkType.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(networkType);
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

                    networkType = trackInfoShoutcast;
                    View icyHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View icyLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView icyText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (networkType != null && networkType.length() > 0) {
                        if (icyHeading != null)
                            icyHeading.setVisibility(View.VISIBLE);
                        if (icyLine != null)
                            icyLine.setVisibility(View.VISIBLE);
                        if (icyText != null) {
                            icyText.setText(networkType);
                            icyText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (icyHeading != null)
                            icyHeading.setVisibility(View.GONE);
                        if (icyLine != null)
                            icyLine.setVisibility(View.GONE);
                        if (icyText != null)
                            icyText.setVisibility(View.GONE);
                    }

                    networkType = trackInfoDescription;
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (networkType != null && networkType.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(networkType);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout, when the restored
                            // offset can take effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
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
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream with an unchanged URL, the info dialog is shown at once
                    // with an empty result; otherwise a stream task fetches the stream's data from
                    // its URI.
                    if (item.type.isLiveStream()) {
                        final String future = item.uri;
                        if (!isUrlChanged(future))
                            showTrackInfo(item, DownloadResult.empty());
                        else {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener listener = new Audio339979DownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            String[] params = new String[1];
                            params[0] = item.uri;
                            task.execute(params);
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio339979TrackInfoListener(this, item);
                        // Assets are opened by path, prefixed with the playlist folder when it is
                        // set; for example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        // Other items are read from their URI by a file task.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String assetPath = item.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder))
                                    assetPath = audioFolder + "/" + assetPath;
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                                params[0] = assetFd;
                                task.execute(params);
                            } catch (IOException e) {
                                // A missing asset ends the request. The progress dialog is closed
                                // and the info is shown with the item's own title and description.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio339979ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            String[] params = new String[1];
                            params[0] = item.uri;
                            task.execute(params);
                        }
                    }
                } else {
                    // Without a pending item, an error runnable is posted instead of starting any
                    // task.
                    if (handler != null) {
                        handler.post(new Audio339979TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the `which` argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);

        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * An empty result array, which arrives when a request is interrupted, counts as denied. The
     * pending values are cleared afterwards for every request code, including codes passed on to
     * the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                boolean granted;

                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                boolean granted;

                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                boolean granted;

                granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The menu item id is the playlist position, so onContextItemSelected reads the position back
     * from getItemId. The group id selects the action: 6 info, 1 ringtone (only on devices with a
     * phone), 2 notification, 3 alarm, 4 share. Invalid positions get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem currentItem = playlist.getItem(id);
            if (currentItem != null) {
                contextMenu.setHeaderTitle(currentItem.title);
                contextMenu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasCellular())
                contextMenu.add(1, id, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                contextMenu.add(2, id, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                contextMenu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                contextMenu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An item id of -1 carries no playlist position and goes straight to the base class, as does
     * any unknown group.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1: {
                // Setting a sound first needs permission to write system settings (API 23 and up),
                // then storage permission; each missing step opens its own request and resumes
                // from there.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            // Shares the formatted title of the chosen track, falling back to a "listening to"
            // line with the app name when it formats to empty.
            case 4: {
                if (shareEnabled) {
                    String text;
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            text = formatTrackTitle(currentItem);
                            if (text.length() == 0) {
                                String title = ThemeColors.getAppName(this, themeId);
                                text = getString(R.string.listening_to, title);
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            text = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            // Stores the item and shows dialog 3; onPrepareDialog then starts the fetch for it.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Starts caching with auto-play on, through the bound cache service or, if it is not
            // connected, through a DOWNLOAD intent with the same arguments.
            case 11: {
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;
                if (cacheService != null) {
                    cacheService.downloadFile(audioItem.uri, false, true);
                } else {
                    Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }

                String reportLabel = getEventName() + "_" + getString(R.string.Audio339979_activity_title);
                break;
            }
            // Same as the entry above but with auto-play off.
            case 12: {
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;
                if (cacheService != null) {
                    cacheService.downloadFile(audioItem.uri, false, false);
                } else {
                    Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist == null || cacheService == null)
                    break;
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null)
                    break;
                cacheService.cancelDownload(audioItem.uri);
                break;
            }
            case 14:
            case 15: {
                playTrack(itemId);

                String reportLabel = getEventName() + "_" + getString(R.string.Audio339979_activity_title);
                break;
            }
            // Pauses only when the chosen row is the current track of the playlist the service is
            // playing.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            // Stops only under the same condition as the pause entry.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // For the current track of the service's playlist it seeks to 0 and resets the stored
            // progress; for any other track it only resets the stored progress, which needs the
            // cache service. The list is redrawn only if something changed.
            case 18: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound service or through a DELETE intent.
            case 19: {
                if (playlist == null)
                    break;
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null)
                    break;
                if (cacheService != null)
                    cacheService.deleteCachedFile(audioItem.uri);
                else {
                    Intent removeIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    removeIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                    startService(removeIntent);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends the URI for
     * remote items. For example title "T", artist "A" and year "Y" give "T (A, Y)", and album "B"
     * with year "Y" and no artist give "T (B, Y)". An item with no title uses its URI instead.
     */
    private String formatTrackTitle(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                String trackAlbum = item.album;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                String trackYear = item.year;
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum)
                            trackTitle += ", " + trackAlbum;
                        if (hasYear)
                            trackTitle += ", " + trackYear;
                    } else {
                        if (hasAlbum)
                            trackTitle += trackAlbum;
                        if (hasYear)
                            trackTitle += (hasAlbum ? ", " : "") + trackYear;
                    }
                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            } else {
                trackTitle = "";
                if (item.uri != null && item.uri.length() > 0)
                    trackTitle = item.uri;
            }
        }
        // A non-empty result is wrapped in the "listening to" string; an empty one is returned as
        // "" so the caller can fall back to the app name.
        if (trackTitle.length() > 0)
            trackTitle = getString(R.string.listening_to, trackTitle);

        return trackTitle;
    }

    /**
     * Ignores every service broadcast unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean playingSamePlaylist;

            String action = intent.getAction();

            playingSamePlaylist = isPlayingThisPlaylist();
            if (!playingSamePlaylist)
                return;
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                // The state travels as the enum's name and is turned back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the bar and time, shows play, stops blinking and blanks the
                    // title unless it is the "no track" message.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    // Preparing shows the new track's text and the pause button and resets
                    // progress, since the new track starts at 0.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused blinks the current time until playback resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                }

                // Each state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates apply only while seekBar is set, that is between a UI
                    // refresh and onStop.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String positionText = TimeFormatter.format(seekPosition);
                        setCurrentTime(positionText);
                    }
                } else
                    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        // An empty text shows the "no track" message. A new text that arrives
                        // while stopped blanks the title, unless the title already shows "no
                        // track"; for example, a stopped service with title "A" receiving "B" sets
                        // "".
                        String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                        boolean noTextMessage = (text == null || text.length() == 0);
                        if (noTextMessage)
                            text = getString(R.string.no_track);
                        else
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";

                        setTrackTitle(text);
                    } else
                        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
                        } else
                            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
                            {
                                String statusMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                                if (statusMessage != null) {
                                    setTrackTitle(statusMessage);
                                }
                            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else {
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {

                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
     * missing file triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean playingSamePlaylist;
            String status;

            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: the service follows the new list
                // only if it has no playlist or holds the same playlist as the old local one.
                playingSamePlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio339979_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // The saved modes override whatever was stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // the list can arrive after the cache connection
                    if (cacheService != null) {
                        if (cacheCheckTask != null)
                            cacheCheckTask.cancel(true);
                        cacheCheckTask = new CacheCheckTask();
                        cacheCheckTask.activity = Audio339979.this;
                        cacheCheckTask.execute();
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once; expanded ones are not, since the
                    // expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else {
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No usable saved file (missing or older than the allowed age), so the list is
                    // rebuilt from resources.
                    expandPlaylist();
                } else {
                    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        playingSamePlaylist = (audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist)));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist newPlaylist = Audio339979_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            refreshList();
                            if (cacheService != null) {
                                if (cacheCheckTask != null)
                                    cacheCheckTask.cancel(true);
                                cacheCheckTask = new CacheCheckTask();
                                cacheCheckTask.activity = Audio339979.this;
                                cacheCheckTask.execute();
                            }
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (playingSamePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.trackIndex = 0;
                            }
                        }
                        hideRefreshing();
                    } else {
                        if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            // Only an expansion error changes the UI, by hiding the spinner; save
                            // and load errors and other statuses change nothing.
                            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339979.PlaylistManager.broadcast.ERROR".equals(action)) {
                                status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                                if (status != null) {
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                                    switch (playlistStatus) {
                                        case ERROR_SAVING:
                                        case ERROR_LOADING:
                                            break;
                                        case ERROR_EXPANDING:
                                            hideRefreshing();
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the service in the background,
     * and returns whether any record changed so onPostExecute can redraw the list. It reads the
     * activity's playlist and service fields once at the start.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio339979 activity;

        protected final Object doInBackground(Object[] params) {
            int count;
            boolean stateChanged;
            stateChanged = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.cacheService;
            AudioService audioService = activity.audioService;

            // Returns false without work when the playlist or the cache service is missing.
            if (playlist == null || cache == null) {
                if (playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return new Boolean(false);
            }

            boolean cleanUnsaved = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (audioService != null) {
                boolean playingSamePlaylist = playlist
                        .isSameAs(audioService.getPlaylist());
                AudioItem currentTrack = (playingSamePlaylist) ?
                        audioService.getCurrentItem() : AudioItem.empty();

                count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;
                    boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                    String audioUri = audioItem.uri;
                    if (cache.hasItem(audioUri)) {
                        CacheItem cacheItem = cache.getItem(audioUri);
                        boolean itemIsSaved = cacheItem.saved;
                        if (itemIsSaved) {
                            // A saved item stays saved only if caching is enabled and its file
                            // exists. For example, with caching disabled every saved item is
                            // marked unsaved, and with a deleted file only that item is.
                            boolean cacheState = (cleanUnsaved && cache != null &&
                                    audioUri != null && audioUri.length() > 0 &&
                                    new File(cache.getItemPath(audioUri)).exists());
                            if (!cacheState) {
                                cache.setItemSaved(audioUri, false);
                                stateChanged = true;
                            }
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // A queued item is downloaded here when auto-download is on, unless it
                        // cannot be downloaded or is a live stream; starting a download does not
                        // count as a change.
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                cache.downloadFile(audioItem.uri, false, false);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on any track other than the service's
                            // current track is reset to STOPPED.
                            if (!playingSamePlaylist || !isCurrentTrack) {
                                cache.setItemState(audioUri, CacheItem.CacheState.STOPPED);
                                stateChanged = true;
                            }
                        }
                    }
                    // The current track's mark is set from the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. This happens even when the cache has no record
                    // for it.
                    if (playingSamePlaylist && isCurrentTrack) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cache.setItemState(audioUri, CacheItem.CacheState.STREAMING);
                            } else {
                                cache.setItemState(audioUri, CacheItem.CacheState.PLAYING);
                            }
                            stateChanged = true;
                        } else if (audioService.isPaused()) {
                            cache.setItemState(audioUri, CacheItem.CacheState.PAUSED);
                            stateChanged = true;
                        }
                    }
                }
            } else {
                // Without a connected audio service, only the saved-flag check runs.
                count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String audioUri = audioItem.uri;
                    if (cache.hasItem(audioUri)) {
                        CacheItem cacheItem = cache.getItem(audioUri);
                        boolean itemIsSaved = cacheItem.saved;
                        if (itemIsSaved) {
                            boolean cacheState = (cleanUnsaved && cache != null &&
                                    audioUri != null && audioUri.length() > 0 &&
                                    new File(cache.getItemPath(audioUri)).exists());
                            if (!cacheState) {
                                cache.setItemSaved(audioUri, false);
                                stateChanged = true;
                            }
                        }
                        continue;
                    }
                }
            }

            return new Boolean(stateChanged);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            boolean stateChanged;

            stateChanged = (Boolean)result;
            // Redraws the list only when something changed and the task was not cancelled.
            if (!isCancelled() && stateChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    static {
        infoEnabled = true;
        adPolicy = new AndromoActivity.AdPolicy();
    }

    /**
     * -1 marks unset values: theme id, pending request, track index and rotation.
     */
    public Audio339979()
    {
        themeId = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        // Created here, on the thread constructing the activity, so posted track-info work runs on
        // that thread.
        handler = new Handler();
        lastRotation = -1;
        audioConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service instance, so the activity calls it
                // directly. The UI refresh runs first, so the seek bar and buttons reflect the
                // service at once.
                audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                serviceBound = true;

                refreshPlaybackUi();
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }

                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service without tracks receives this playlist with auto-play off. If it
                    // already holds the same playlist, the activity adopts the service's instance,
                    // so shuffle and index changes made here are seen by the service.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    } else
                        if (playlist.isSameAs(serviceList))
                        {
                            playlist = serviceList;
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(serviceList);
                        }

                    // A play request recorded before the connection existed is carried out now.
                    if (playlistPending) {
                        playTrack(0);
                        playlistPending = false;
                    }
                }

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                updateShuffleIndicator(shuffleMode);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                updateRepeatIndicator(repeatMode);
            }

            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheBound = true;
                // Queues loading of this screen's cache data file, then starts a reconciliation
                // unless one is already tracked, for example one started by PLAYLIST_LOADED.
                cacheService.queueLoad("Audio339979_cache.dat");
                if (cacheCheckTask == null) {
                    cacheCheckTask = new CacheCheckTask();
                    cacheCheckTask.activity = Audio339979.this;
                    cacheCheckTask.execute();
                }
            }

            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Clears the fetch task along with the flag; cacheService itself is cleared in
                // onStop.
                cacheFetchTask = null;
            }
        };

        // Each tick flips the current-time label between visible and invisible; the Paused state
        // starts it, and the other states stop it and leave the label visible.
        blinker = new BlinkTimer(new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = (!blinkVisible);
                }
            }
        });

        progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(currentPosition);
                        String timeString = "0:00";
                        setCurrentTime(timeString);
                    }

                    // The updater reposts itself only while playing, so it ends on pause or stop;
                    // refreshPlaybackUi schedules it again when playback resumes.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }
}
