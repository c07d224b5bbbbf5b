/*
 * Shows a playlist screen whose tracks are listed in a RecyclerView and played through a bound
 * AudioService, while a bound AudioCacheService keeps the download state of each item. A fixed
 * playlist is built here from string-array resources; an expandable one is loaded, expanded and
 * saved by the playlist manager service, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * undoes all of that, so UI code must handle audioService or cacheService being null. Shuffle and
 * repeat modes are persisted in a shared preferences file and reapplied to every playlist that
 * arrives. Row context menus lead to ringtone setting (gated by write-settings and storage
 * permissions), sharing, caching and a track info dialog.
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
 * Acts as the click listener for the transport buttons and as the adapter's row click and context
 * menu callback; refreshList passes this activity three times to the PlaylistAdapter constructor,
 * so onItemClick and onCreateItemContextMenu are driven from the list rows.
 */
public class Audio340057
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener
        , PlaylistAdapter.ItemClickListener
{
    //**********************************************************************
    // Private Constants
    //**********************************************************************

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance; shouldShowAds asks it whether ads are allowed, passing "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();


    //**********************************************************************
    // Protected Data Members
    //**********************************************************************

    protected RecyclerView recyclerView;
    /**
     * Kept so refreshList can scroll back to the saved row and savePreferences can read the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;


    //**********************************************************************
    // Private Data Members
    //**********************************************************************

    private int controlsBackgroundColor;
    /**
     * Starting tint for the play, pause and skip buttons and the time texts; applyThemeColors
     * overwrites it with the toolbar theme's text colour when that theme resolves, or with an
     * explicit foreground colour passed through applyColors.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while they are off; applyThemeColors first copies
     * primaryColor into it, then replaces it with the theme's secondary text colour when the
     * toolbar theme resolves.
     */
    private int secondaryColor = -536870913;

    /**
     * The activity's own playlist; onServiceConnected can swap in the service's Playlist object
     * and PlaylistManagerReceiver the manager's loaded one, so code rereads this field instead of
     * keeping a copy. Null until one of those paths or onCreate's resource build supplies it.
     */
    private Playlist playlist;
    /**
     * Holds -1 until onCreate resolves a theme id through ThemeColors; share text uses it to look
     * up the app name when no track text is available.
     */
    int defaultTitleResId = -1;

    private PlaylistLoader pendingCacheItem;
    /**
     * Ringtone request kept across the permission dialogs and the write-settings screen: the
     * request code (1 to 3) chosen from the context menu, with -1 meaning nothing pending.
     * requestSaveAudio and requestWriteSettings set it; dialog cancels, denials and permission
     * results reset it.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index paired with pendingRingtoneType; onActivityResult continues the request only
     * when neither field is -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reusable toast, so consecutive shuffle or repeat messages replace the visible text
     * rather than queue one toast each.
     */
    private Toast toast = null;

    // Media player service

    private boolean serviceBound = false;
    /**
     * Set just before bindService so onStart and playTrack do not bind again while a connection is
     * pending; onStop unbinds when either this or serviceBound is set, then clears both.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder's serviceReference on connection; it stays non-null after
     * onServiceDisconnected and is cleared only in onDestroy, so callers test it, directly or
     * through isPlaylistActive, before use.
     */
    private AudioService audioService;
    /**
     * Registered in onStart only when null, and unregistered and nulled in onStop, so null means
     * not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service

    private boolean cacheBound;
    /**
     * Bound on each onStart and nulled in onStop; while it is null, the download and delete
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * At most one sync task is kept: a newly arrived playlist cancels the running task before
     * starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    // Broadcast receivers

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Registered and unregistered with the same null-marks-unregistered pattern as
     * audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Feature switches read both when building a row's context menu and again when the chosen
     * entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Menu item that shows the refresh spinner; null before the menu exists and when the refresh
     * item was removed, in which case startRefreshing only records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh began before the menu existed, so onCreateOptionsMenu starts the
     * spinner then. Saved in instance state so a rotation keeps the spinner.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it whenever the
     * resource playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True when Playlist.isExpandable reports the resource track list as expandable; such
     * playlists are loaded, expanded and saved through the playlist manager service instead of
     * being built in place.
     */
    private boolean playlistIsExpandable;
    /**
     * Set true when the activity hands over a non-configuration instance, and back to false in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, the next refreshList with a connected service, or the next service connection,
     * starts track 0 and clears it; onCreate starts it false.
     */
    private boolean pendingPlaybackStart;

    /**
     * Created during field initialisation on the main thread, so runnables posted to it from task
     * callbacks run there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation seen in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Blink phase, flipped on every tick of blinker.
     */
    private boolean titleBlinkVisible = false;

    // Makes the current time blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Shows the time when the flag is true and hides it otherwise, then flips the flag, so
            // successive ticks alternate; until setCurrentTime has found currentTimeView, a tick
            // does nothing.
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Seek bar, timing and controls

    private SeekBar seekBar;
    /**
     * Views are looked up lazily by the setter helpers and cached; onStop nulls trackTitleView so
     * the title is fetched again when the activity comes back.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track info

    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog; read from its scroll view in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; a null or empty value hides that section. All of them
     * are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while a fetch is pending, and parcelled into the
     * saved state so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task; cancelled by onDestroy and by cancelling the progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives a
     * configuration change.
     */
    private String statusText;
    /**
     * Root of the inflated track info dialog, created in onCreateDialog and used by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    // LastBad7Html
    volatile String lastFailedUrl;


    //**********************************************************************
    // Overridden Activity Methods
    //**********************************************************************

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the control stub, wires the buttons and restores saved runtime state, then builds
     * the playlist from resources, asks the manager to load the saved one, or joins a load already
     * running; the ad banner and theme colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio340057_activity_title);

        // Set up the controls, buttons, and indicators

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        // A layout without the stub skips this block. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();

            // Hides the stub if inflation produced no view.
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // Each control is optional in the layout; those found send their clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        // Initialize playList

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the view's own
        // size, so it can skip requesting a layout of itself.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only the first time; -1 marks it as unresolved.
        if (defaultTitleResId == -1)
            defaultTitleResId = ThemeColors.getThemeId(this);

        // Check if we should restore any runtime states.

        boolean trackInfoPending;

        // Restores the fields written by onSaveInstanceState. trackInfoPending becomes true if the
        // info dialog was open or a fetch was in flight.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status line back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // No playback is scheduled at creation; pendingPlaybackStart must be set later for
        // refreshList or the service connection to start track 0.
        pendingPlaybackStart = false;

        // If the playlist manager is not loading the playlist, then we need to load it

        if (!Audio340057_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                                                         R.array.Audio340057_track_types,
                                                         R.array.Audio340057_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Maximum age for the saved playlist file: 86,400,000 ms (24 hours) normally, or 0
                // when the info dialog was showing or a fetch was pending.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Builds the playlist straight from the four string arrays, with the same id,
                // source and owner that expandPlaylist uses and the persisted shuffle and repeat
                // modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio340057/playlist_817945_548182_340057";

                Playlist.PlaylistExpander resourceExpander =
                    expander.fromResources(this,
                                           R.array.Audio340057_track_files,
                                           R.array.Audio340057_track_titles,
                                           R.array.Audio340057_track_descriptions,
                                           R.array.Audio340057_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();

                playlist = resourceExpander.build();

                // Installs the adapter now, since no broadcast follows for a fixed playlist.
                refreshList();
            }
        }
        else {
            // A load is already running and the list will arrive by broadcast; the flags are
            // recomputed only on a fresh start, because restored state already holds them.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                                                             R.array.Audio340057_track_types,
                                                             R.array.Audio340057_track_files);

                needRefreshAction = playlistIsExpandable;
            }

            // Shows the spinner again if an expansion is still under way, for example after a
            // rotation.
            if (Audio340057_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Find a layout to load the ads into and load them.

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending info fetch and drops the item and service references; the service
        // itself is unbound earlier, in onStop.
        super.onDestroy();

        // Cancel and free other resources

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 stand for ringtone, notification and alarm sound; the track comes
        // from pendingTrackIndex stored by requestSaveAudio. A denial or an empty result array
        // does nothing beyond clearing the pending fields, which happens for every request code,
        // including those passed to super.
        switch (requestCode) {
            case REQUEST_PERMISSION_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission is granted

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission is granted

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_PERMISSION_FOR_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission is granted

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        // Return from the system write-settings screen: if writing is now allowed the stored
        // request moves on to the storage permission step, otherwise the pending request is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestSaveAudio(pendingRingtoneType, pendingTrackIndex);
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every field that onCreate reads back; the keys must match those read there.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binds the playback and cache services, registers the three broadcast receivers and
        // refreshes the controls; onStop undoes each step.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is pending or already established.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);

            startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard; onStop unbinds it
        // unconditionally, so the two calls must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receivers

        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // AudioService all go to AudioServiceReceiver.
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

        if (ringtoneReceiver == null) {
            // Success and failure broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Loaded, not-loaded, saved, expanded and error broadcasts from the playlist manager
            // for this activity.
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // On a first start the service has not connected yet, so this disables the seek bar;
        // onServiceConnected runs it again once audioService is set.
        updatePlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the activity leaves the foreground.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written back on stop unless the manager is already saving.
        if (playlistIsExpandable && !Audio340057_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether or not the connection completed, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }
        // Stops blinking and leaves the time visible, since a blink tick could have left it
        // hidden.
        if (blinker != null)
            blinker.stop();
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        unbindService(cacheServiceConnection);
        cacheBound = false;
        cacheService = null;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next updatePlaybackUi looks them up again and refreshes the title.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears startProgressWhenReady.
        stopRefreshing();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's status decides: EXPANDED triggers a fresh
        // expansion, SAVED a reload accepting a file up to 24 hours old; other statuses do nothing
        // here.
        if (playlistIsExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio340057_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }


    //**********************************************************************
    // Overridden AppCompatActivity Methods
    //**********************************************************************

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted modes: SEQUENTIAL checks shuffle
        // off, and any other mode checks shuffle on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                MenuItem modeItem = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL
                                                     ? R.id.shuffle_mode_off
                                                     : R.id.shuffle_mode_on);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                // Starts at repeat off; the switch picks the entry for each of the three modes.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }

                MenuItem modeItem = subMenu.findItem(id);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Inflates the options menu, then removes the share or refresh entries that do not apply.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share menu item if enabled
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                // Share stays on the action bar with the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only when the playlist can be refreshed.

        if (needRefreshAction) {
            // Kept so startRefreshing and stopRefreshing can swap its action view; a refresh that
            // began before the menu existed is shown now through startProgressWhenReady.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Change visual state to match current status

            if (startProgressWhenReady)
                startRefreshing();
        }
        else {
            // Nulled so the spinner helpers leave the removed item alone.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Returns through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean result = true;

        // result true consumes the item; cases that set it to false also hand the item to super.
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the list position, then starts a full re-expansion from resources with the
                // spinner shown.
                savePreferences();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio340057_activity_title);
                break;
            }

            case R.id.share: {
                // Get the title of the current song
                String text = "";

                // Share text prefers what the service is playing. Example: now-playing text "T"
                // for a remote item with uri U gives the listening_to text for "T", a space, then
                // U; a local item gives only the listening_to text.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared and is skipped.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += current.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getItemDescription(playlist.getCurrentItem());
                }

                // Last resort: the listening_to text built from the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeColors.getAppName(this, defaultTitleResId));
                }

                // Send the intent to other apps to share or whatever
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                break;
            }

            // Shuffle changes are persisted without a toast, and the item also goes to super.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            // Repeat changes need a playlist; without one the item goes to super.
            case R.id.repeat_mode_off: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            }

            // This entry answers with the no-current-track toast in every case.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.stop: {
                // Stop is sent as a started-service intent carrying the service's own stop action.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }

                break;
            }

            default: {
                result = false;
                break;
            }
        }

        // Items not consumed fall through to the base activity.
        return result ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Built once and then kept by the managed-dialog mechanism; trackInfoView is stored so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder;

                builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int btn) {
                                // Both OK and cancel clear showingTrackInfo, so the saved state
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                // Indeterminate progress while a fetch runs; cancelling it, when a task exists,
                // aborts the task, drops the item and removes the dialog so it is built anew next
                // time.
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown: for the info dialog it fills the sections, and
        // for the progress dialog it starts the fetch that later calls showTrackInfo.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Sections are filled only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    {
                        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                        if (textView != null) {
                            String titleText = trackInfoTitle;

                            // A null or empty title shows the track_has_no_title text.
                            if (titleText == null || titleText.length() == 0)
                                titleText = getString(R.string.track_has_no_title);

                            textView.setText(titleText);
                        }
                    }

                    {
                        // Each section follows one rule: a non-empty value shows heading, divider
                        // and text, while a null or empty value hides all three with GONE.
                        final View heading = trackInfoView.findViewById(R.id.artist_heading);
                        final View line = trackInfoView.findViewById(R.id.artist_line);
                        final TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }

                    {
                        final View heading = trackInfoView.findViewById(R.id.album_heading);
                        final View line = trackInfoView.findViewById(R.id.album_line);
                        final TextView textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }

                    {
                        final View heading = trackInfoView.findViewById(R.id.year_heading);
                        final View line = trackInfoView.findViewById(R.id.year_line);
                        final TextView textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }

                    {
                        final View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }

                    {
                        final View heading = trackInfoView.findViewById(R.id.description_heading);
                        final View line = trackInfoView.findViewById(R.id.description_line);
                        final TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Scrolling is posted so it runs after the current pass, once the
                                // new description text is in the scroll view; it restores
                                // trackInfoScrollY.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null)
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_TRACK_INFO_PROGRESS: {
                // The item stored by the context menu selects the fetch; a null item posts the
                // error runnable instead.
                final AudioItem item = trackInfoItem;

                if (item != null) {
                    // Non-live items read their tags from an asset or a file; live streams query
                    // the stream server's status instead.
                    if (!item.type.isLiveStream()) {
                        trackInfoItem = item;

                        TrackInfoListener callback = new Audio340057TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);

                            try {
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                String trackPath = item.uri;

                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    trackPath = playlist.folder + "/" + trackPath;

                                // openFd throws IOException when the asset cannot be opened, which
                                // the catch below handles.
                                AssetFileDescriptor afd = getAssets().openFd(trackPath);

                                trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // When the asset cannot be opened, the fetch is abandoned and the
                                // info dialog shows only the item's title and description.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio340057ShowTrackInfoRunnable(this, item));
                                }

                                return;
                            }
                        }
                        else {
                            // Items that are neither assets nor live streams are read from their
                            // uri by FileInfoTask.
                            trackInfoTask = new FileInfoTask(callback);
                            trackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                    else {
                        // A stream whose uri equals lastFailedUrl is not queried; the dialog opens
                        // right away with DownloadResult.empty().
                        if (hasChanged(item.uri)) {
                            trackInfoItem = item;

                            StreamInfoTask.DownloadListener streamCallback = new Audio340057DownloadListener(this, item);

                            trackInfoTask = new StreamInfoTask(streamCallback);
                            trackInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Audio340057TrackInfoErrorRunnable(this));
                }

                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        // onCreateItemContextMenu stores the track index as each entry's id and the action as its
        // group id.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            // Every handled group consumes the selection, even if nothing was done.
            result = true;

            switch (item.getGroupId()) {
                // Ringtone, notification and alarm follow one chain: write-settings access first
                // (through the system screen and onActivityResult), then the storage permission in
                // requestSaveAudio, then setAsRingtone. The request code also names the sound
                // type.
                case GROUP_CONTEXT_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAudio(REQUEST_PERMISSION_FOR_RINGTONE, trackIndex);
                            result = true;
                        }
                        else {
                            requestWriteSettings(REQUEST_PERMISSION_FOR_RINGTONE, trackIndex);
                            result = true;
                        }
                    }

                    break;
                }

                case GROUP_CONTEXT_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAudio(REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
                            result = true;
                        }
                        else {
                            requestWriteSettings(REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
                            result = true;
                        }
                    }

                    break;
                }

                case GROUP_CONTEXT_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSaveAudio(REQUEST_PERMISSION_FOR_ALARM_SOUND, trackIndex);
                            result = true;
                        }
                        else {
                            requestWriteSettings(REQUEST_PERMISSION_FOR_ALARM_SOUND, trackIndex);
                            result = true;
                        }
                    }

                    break;
                }

                case GROUP_CONTEXT_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        // Shares the chosen row's description; an empty description falls back to
                        // the app name, and a missing playlist or item shows an error toast
                        // instead.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String text = getItemDescription(audioItem);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                                     ThemeColors.getAppName(this, defaultTitleResId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    break;
                }

                case GROUP_CONTEXT_CACHE_AND_PLAY: {
                    // Only downloadable, non-live items are cached. With the cache service bound
                    // the download is requested directly; otherwise AudioCacheService is started
                    // with a DOWNLOAD intent. This case passes true as the third argument and sets
                    // AUTOPLAY true, where the plain cache case passes false for both.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);

                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio340057_activity_title);
                        }
                    }

                    break;
                }

                case 14:
                // Both 14 and GROUP_CONTEXT_PLAY play the chosen row.
                case GROUP_CONTEXT_PLAY: {
                    playTrack(trackIndex);
                    getEventName();
                    getString(R.string.Audio340057_activity_title);
                    result = true;
                    break;
                }

                case GROUP_CONTEXT_PAUSE: {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; any other row leaves the result true as set above.
                    if (audioService != null) {
                        boolean isCurrentTrack = false;
                        if (playlist != null)
                            isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                             playlist.isCurrentIndex(trackIndex);

                        if (isCurrentTrack) {
                            // trackIndex is reset and auto-play turned off before the pause action
                            // goes out.
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());

                            startService(intent);

                            result = true;
                        }
                    }

                    break;
                }

                case GROUP_CONTEXT_STOP: {
                    if (audioService != null) {
                        boolean isCurrentTrack = false;
                        if (playlist != null)
                            isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                             playlist.isCurrentIndex(trackIndex);

                        if (isCurrentTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());

                            startService(intent);

                            result = true;
                        }
                    }

                    break;
                }

                case GROUP_CONTEXT_RESET: {
                    // Resets playback progress: the current track seeks to 0 and, with the cache
                    // service bound, clears its stored progress; another track only clears stored
                    // progress, which needs the cache service. The adapter is redrawn when
                    // anything changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                                                 playlist.isCurrentIndex(trackIndex);

                        if (isCurrentTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case GROUP_CONTEXT_TRACK_INFO: {
                    // Stores the row's item and shows the progress dialog; onPrepareDialog then
                    // starts the fetch for it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                    result = true;
                    break;
                }

                case GROUP_CONTEXT_CACHE: {
                    // Same flow as cache-and-play, but without auto-play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, false);
                                result = true;
                            }
                            else {
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);

                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);

                                startService(intent);
                                result = true;
                            }
                        }
                    }

                    break;
                }

                case GROUP_CONTEXT_CACHE_CANCEL: {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            result = true;
                        }
                    }

                    break;
                }

                case GROUP_CONTEXT_CACHE_DELETE: {
                    // Deletion goes through the bound service or, when unbound, a DELETE intent to
                    // AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                result = true;
                            }
                            else {
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);

                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                                result = true;
                            }
                        }
                    }

                    break;
                }

                default: {
                    result = false;
                    break;
                }
            }
        }

        // Selections not consumed go to super.
        return result ? result : super.onContextItemSelected(item);
    }

    @Override
    public final void refreshAds() {
        // Reloads the banner into the content ad layout after the base class refreshes ads.
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    //**********************************************************************
    // Overridden AndromoActivity Methods
    //**********************************************************************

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
        return getString(R.string.Audio340057_activity_title);
    }

    @Override
    protected final void applyColors(int controlsBackgroundColor, int foregroundColor) {
        // -1 leaves the controls background unchanged; the foreground colour is passed on either
        // way, and -1 there makes applyThemeColors use the toolbar theme.
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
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
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Builds the row menu only for a valid index: track info when the item exists, then the
        // sound and share entries that are switched on. Each entry carries the track index as its
        // id for onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_CONTEXT_TRACK_INFO,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs a device with phone service; notification and alarm sounds do not.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(GROUP_CONTEXT_RINGTONE,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(GROUP_CONTEXT_NOTIFICATION_SOUND,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(GROUP_CONTEXT_ALARM_SOUND,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(GROUP_CONTEXT_SHARE,
                         trackIndex,
                         0,
                         R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getString(R.string.Audio340057_activity_title);
    }


    //**********************************************************************
    // Interface Implementations
    //**********************************************************************

    @Override
    public void onClick(View control) {
        if (control != null) {
            switch (control.getId()) {
                case R.id.play:
                {
                    // Play hands this playlist to the service and starts it at the playlist's
                    // current index, or 0 without a playlist, with player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());

                        if (playlist != null)
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist.getCurrentIndex());
                        else
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", 0);

                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getString(R.string.Audio340057_activity_title);
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null) {
                        // Pause is forwarded to the service without checking which playlist it
                        // holds.
                        Intent ai = new Intent(audioService.getPauseAction(),
                                               null,
                                               this,
                                               audioService.getClass());

                        startService(ai);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case R.id.prev:
                {
                    // When the service holds this playlist it changes the track; otherwise only
                    // the local current index moves and the rows are redrawn, with no playback
                    // started.
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());

                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isPlaylistActive()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());

                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Toggles between sequential and shuffled order, with a toast naming the new
                    // state.
                    Playlist.ShuffleMode playlistMode = getShuffleMode();

                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                       getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                       getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                          getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                          getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                          getString(R.string.repeat_is_off));
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }


    //**********************************************************************
    // Private Methods
    //**********************************************************************

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
        // it to the JSON file afterwards; the result arrives as PLAYLIST_EXPANDED, and the spinner
        // started here stops on that broadcast or on an ERROR_EXPANDING status.
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio340057_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio340057/playlist_817945_548182_340057";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The manager's current playlist is replaced with this one, carrying id, source, owner and
        // persisted modes, before the EXPAND intent is sent.
        Audio340057_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio340057_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio340057_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio340057_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio340057_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340057_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshing();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the saved JSON file, passing maxAgeMillis as the maximum age;
        // PLAYLIST_LOADED delivers the playlist, and PLAYLIST_NOT_LOADED makes the receiver expand
        // from resources instead.
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio340057_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340057_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void refreshList()
    {
        // Nothing to fill before onCreate has set the view.
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio340057));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore preferences

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            // Scrolls to the row saved as listIndex by savePreferences, or row 0 by default.
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Start the first track if playback was requested

        if (pendingPlaybackStart && playlist != null && audioService != null) {
            // A requested start plays track 0 only when the service is stopped, or paused on
            // another playlist; the request is cleared either way.
            boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrack(0);
            }

            pendingPlaybackStart = false;
        }
    }

    /**
     * For example, title "T", album "A" and year "Y" give "T (A, Y)", with the path added when the
     * item has a display name; without a title the path is used alone. A non-empty result goes
     * through the listening_to format; an empty one is returned as it is.
     */
    private String getItemDescription(AudioItem item) {
        String description = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;

                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";

                    // Album, artist and year join with commas inside parentheses, in that order.
                    // Example: no album, artist "B" and year "Y" give "T (B, Y)"; a year alone
                    // gives "T (Y)".
                    if (hasAlbum) {
                        description += item.album;

                        if (hasArtist)
                            description += ", " + item.artist;

                        if (hasYear)
                            description += ", " + item.year;
                    }
                    else if (hasArtist) {
                        description += item.artist;

                        if (hasYear)
                            description += ", " + item.year;
                    }
                    else if (hasYear) {
                        description += item.year;
                    }

                    description += ")";
                }

                // The uri is appended only for remote items; local items keep the title part
                // alone.
                if (item.isRemote()) {
                    if (description.length() > 0)
                        description += " ";

                    description += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the uri alone describes the item, local or remote.
                description = item.uri;
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }


    //**********************************************************************
    // Private Methods
    //**********************************************************************

    private boolean isPlaylistActive() {
        // True only when the service exists and holds the same playlist as this activity, as
        // decided by Playlist.isSameAs.
        return audioService != null && playlist != null
               && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePreferences() {
        // Writes the first fully visible row, or 0 when none is, plus the playlist's playback
        // state name and current index into the activity's preferences; nothing is written while
        // layoutManager is null.
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        // Shuffle on tints the icon with primaryColor; sequential uses secondaryColor with the
        // plain shuffle icon, and the default branch gives any other mode that same look.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int color = secondaryColor;

            switch (playlistMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Repeat one shows the repeat-one icon and repeat all the plain icon, both finally tinted
        // primaryColor; repeat off uses the plain icon in secondaryColor.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color = secondaryColor;

            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    color = primaryColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    color = primaryColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                                                     R.attr.colorPrimary));
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is enabled only while the service holds this playlist. Its maximum is the
        // track duration and its progress the position, so 65000 ms into a 200000 ms track gives
        // progress 65000 of 200000; a position of -1 shows 0 and "0:00".
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int seekTime = audioService.getPosition();

                    if (seekTime != -1)
                        seekBar.setProgress(seekTime);
                    else
                        seekBar.setProgress(0);

                    String currentTime = seekTime != -1
                                         ? TimeFormatter.format(seekTime)
                                         : "0:00";

                    setCurrentTime(currentTime);

                    int totalTime = audioService.getDuration();

                    String totalTimeString = totalTime != -1
                                             ? TimeFormatter.format(totalTime)
                                             : "0:00";

                    setTotalTime(totalTimeString);

                    boolean isPlaying = audioService.isPlaying();

                    if (isPlaying) {
                        // While playing, progressUpdater is scheduled for one second later to keep
                        // the bar moving.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while this playlist is active, but the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                // Play and pause buttons follow the service's playing state.
                updatePlayPauseButtons(isPlaying);
            }
            else {
                // Without the service or with another playlist in it, the bar is disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the seek bar and time label each second; it reposts itself only while the service is
     * playing, and ends once seekBar is nulled in onStop or audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        // A -1 position goes to setProgress, which clamps it to 0, and the label
                        // shows "0:00".
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void requestSaveAudio(int requestCode, int position) {
        // The request is stored first so permission callbacks and dialogs can find it. Without
        // storage permission the user gets a rationale dialog when the platform asks for one, or
        // the system prompt directly; the answer comes to onRequestPermissionsResult under the
        // same request code.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                             Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Permission has not been granted and must be requested

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Provide an optional rationale to the user.
                // This would happen if the user denied the permission
                // previously.

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE: {
                                                  // Uses pendingRingtoneType as the request code,
                                                  // which still holds the code stored above unless a
                                                  // later request replaced it.
                                                  ActivityCompat.requestPermissions(
                                                      Audio340057.this,
                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingRingtoneType);
                                                  break;
                                              }

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default: {
                                                  pendingRingtoneType = -1;
                                                  pendingTrackIndex = -1;

                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else {
                // Storage permission has not been granted yet. Request it directly.

                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else {
            // Storage permission is already available
            switch (requestCode) {
                // Already granted: the request code maps straight to a ringtone type, and the
                // pending fields are cleared.
                case REQUEST_PERMISSION_FOR_RINGTONE: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_PERMISSION_FOR_ALARM_SOUND: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettings(int requestCode, int position)
    {
        // Stores the request, then asks whether to open the system screen that lets this app
        // modify system settings; its result returns to onActivityResult under
        // REQUEST_WRITE_SETTINGS.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        // Permission has not been granted and must be requested
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          Intent intent = new Intent(
                                              Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                          // The data uri names this app's package so the screen
                                          // opens on its entry.
                                          intent.setData(Uri.parse(
                                              "package:com.dradenor.MahmoudKhalilAlHusaryQuran"));

                                          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                          break;
                                      }

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default: {
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;

                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRingtoneType = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    private String getTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to their display names; any other value throws
        // IllegalArgumentException.
        int resId = 0;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resId);
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index and a non-live
        // item. Ringtone also needs phone service, while notification and alarm do not. Passing
        // all checks sends item, folder and type to SetRingtoneService; each failure shows a toast
        // instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position)
                                      ? playlist.getItem(position)
                                      : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                                   getTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                    else {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                       getTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set before the view check, so the text is saved even without a title view.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text) {
        // Looked up once and cached; a missing view makes the call do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        // Same lazy lookup as setCurrentTime.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        //  Retrieve the preferred playlist mode or use the
        // one from the playlist or the service.

        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // The stored name, or SEQUENTIAL when none is stored, decides; valueOf throws on an
            // unknown name and never returns null, so the fallback chain below runs only if prefs
            // is null.
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        //  Retrieve the preferred repeat mode or use the
        // one from the playlist or the service.

        SharedPreferences prefs = getSharedPreferences(
            "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // Same rule as getShuffleMode, with OFF as the default name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Called when a fetch finishes or is skipped. Fetch state is cleared at once; the dialog
        // work is posted to handler so removeDialog and showDialog run on the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String separator = System.getProperty("line.separator");

                    // Statistics are built only when result is non-null and is not the object
                    // DownloadResult.empty() returns, compared by reference.
                    if (result != null && result != DownloadResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            // A non-empty song title goes under the item title after a blank line:
                            // "Station" and "Song" give "Station", two separators, then "Song".
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // online is read as a flag: any non-zero value shows the online status.
                        int serverStatusResId = result.online != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline;
                        String serverStatus = getString(serverStatusResId);

                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = serverStatus + separator
                                             + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                                             + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                                             + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                                             + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Scroll resets to the top, and the flag lets onPrepareDialog fill the dialog.
                    showingTrackInfo = true;
                    showDialog(Audio340057.DIALOG_TRACK_INFO);
                    hasChanged(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by its button argument;
        // dismissing by back or an outside touch goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean permission = true;

        // Before API 23 there is no runtime check, and writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }

        return permission;
    }

    private boolean hasPhoneService()
    {
        // Phone service is assumed unless the telephony service reports PHONE_TYPE_NONE, including
        // when that service is unavailable.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);

        // If this device returns a phone type of 0 then it has no
        // phone service.

        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType()
                == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }

        return result;
    }

    private void startRefreshing() {
        // Swaps the refresh item's view for a progress layout when the menu exists; otherwise
        // defers by setting startProgressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void stopRefreshing() {
        // Restores the plain refresh item and drops any deferred start.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);

        startProgressWhenReady = false;
    }

    private boolean hasChanged(String trackName) {
        // False for a null name or one equal to lastFailedUrl; true otherwise, including while
        // lastFailedUrl is null.
        return trackName != null && !trackName.equals(lastFailedUrl);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // One of the two buttons shows: pause only while playing this activity's playlist, play
        // otherwise.
        final boolean isPlayingCurrent = isPlaying && isPlaylistActive();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            int visibility = isPlayingCurrent ? View.GONE : View.VISIBLE;

            playButton.setVisibility(visibility);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            int visibility = isPlayingCurrent ? View.VISIBLE : View.GONE;

            pauseButton.setVisibility(visibility);
        }
    }

    private void playTrack(int position) {
        // Marks the row current, then, if the adapter has an item there and the service is
        // present, hands the playlist to the service and starts the play action with that index.
        // Without the item or the service only the local index changes.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());

            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulled so updatePlaybackUi reads the new now-playing text.
            trackTitleView = null;

            // If not yet bound, binds with the play intent and lets onServiceConnected update the
            // UI; otherwise the UI is updated at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        // Applies the mode to both playlists, updates the indicator, persists the mode name under
        // PLAYLIST_MODE and toasts any non-empty message.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null
                                   ? audioService.getPlaylist()
                                   : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder says its order differs from the
                // activity's playlist, which was already shuffled above.
                boolean shouldShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;

                if (shouldShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getSharedPreferences(
            "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat mode goes to the service through its setter and to the local playlist directly,
        // then is persisted under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
            "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void savePlaylist() {
        // Places the current playlist in the manager's slot and sends SAVE for the JSON file; the
        // resulting PLAYLIST_SAVED broadcast is received but not acted on.
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio340057_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340057_playlist.json");
        Audio340057_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void applyThemeColors(int foregroundColor) {
        // -1 takes the primary colour from the toolbar theme's text colour; any other value is
        // used as it is.
        if (foregroundColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            primaryColor = foregroundColor;
        }

        // Secondary starts equal to primary and becomes the theme's secondary text colour when the
        // toolbar theme resolves.
        secondaryColor = primaryColor;

        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    primaryColor);
            }
        }

        {
            // Primary tints play, pause, skip buttons, title and both times; secondary tints the
            // shuffle and repeat indicators.
            ImageView play = (ImageView)findViewById(R.id.play);

            if (play != null)
                play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        {
            ImageView pause = (ImageView)findViewById(R.id.pause);

            if (pause != null)
                pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        {
            TextView trackTitle = (TextView)findViewById(R.id.track_title);

            if (trackTitle != null)
                trackTitle.setTextColor(primaryColor);
        }

        {
            TextView currentTime = (TextView)findViewById(R.id.time_current);

            if (currentTime != null)
                currentTime.setTextColor(primaryColor);
        }

        {
            ImageView prev = (ImageView)findViewById(R.id.prev);

            if (prev != null)
                prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        {
            ImageView next = (ImageView)findViewById(R.id.next);

            if (next != null)
                next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        {
            ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

            if (shuffle != null)
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        {
            ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

            if (repeat != null)
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        {
            TextView totalTime = (TextView)findViewById(R.id.time_total);

            if (totalTime != null) {
                totalTime.setTextColor(primaryColor);
            }
        }
    }

    /**
    Background AsyncTask to synchronise the audio cache with the playlist.
    */

    final class CacheSyncTask
            extends AsyncTask
    {
        //**********************************************************************
        // Public Data Members
        //**********************************************************************

        Audio340057 activity;


        //**********************************************************************
        // Protected Methods
        //**********************************************************************

        @Override
        protected final Object doInBackground(Object[] unused) {
            // Update the cache:
            // 1. Check that files marked "saved" have actually been saved.
            //    If not, demote them to "unsaved".
            // 2. If queued downloads can occur, start downloading the "queued" items.
            // 3. Stop items that are no longer playing and set the current
            //    item to the current play state.

            boolean changed = false;

            // Runs in doInBackground, off the main thread. The activity's fields are read once
            // here, so the task keeps these references even if the activity later changes them.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                // The global cache switch and the auto-download switch from CacheSettings shape
                // the checks below.
                boolean cacheGlobalSettings = CacheSettings.isCacheEnabled();
                boolean activateQueuedDownloads = CacheSettings.isAutoDownloadEnabled();

                int count;

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist
                                                    .isSameAs(audioService.getPlaylist());

                    // When the service holds another playlist, rows are compared with
                    // AudioItem.empty(), and the isCurrentPlaylist tests below treat every row as
                    // not current.
                    AudioItem currentItem = isCurrentPlaylist
                                                ? audioService.getCurrentItem()
                                                : AudioItem.empty();
                    count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (cacheService.hasItem(path)) {
                                CacheItem item = cacheService.getItem(path);

                                if (item.saved) {
                                    // A saved mark survives only when caching is enabled and the
                                    // file exists at the service's path for the uri; otherwise it
                                    // is cleared.
                                    boolean saved = cacheGlobalSettings &&
                                                    cacheService != null &&
                                                    path != null &&
                                                    path.length() > 0 &&
                                                    (new File(cacheService.getItemPath(path)).exists());

                                    if (!saved) {
                                        cacheService.setItemSaved(path, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued rows start downloading when auto-download is on and the
                                // item is downloadable and not live.
                                if (activateQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream())
                                    {
                                        cacheService.downloadFile(audioItem.uri,
                                                                           false,
                                                                           false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Rows still marked playing or streaming that are not the
                                    // service's current track are set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other states leave it
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(
                                            path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the saved-file check runs.
                    count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String path = audioItem.uri;

                            if (cacheService.hasItem(path) &&
                                cacheService.getItem(path).saved)
                            {
                                boolean isSaved = cacheGlobalSettings &&
                                                  cacheService != null &&
                                                  path != null &&
                                                  path.length() > 0 &&
                                                  (new File(cacheService.getItemPath(path)).exists());

                                if (isSaved == false) {
                                    cacheService.setItemSaved(path, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // changed reports whether any cache state was written, so onPostExecute redraws only
            // then.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        // Update the UI from the adapter.
        @Override
        protected final void onPostExecute(Object param) {
            Boolean changed = (Boolean)param;

            // Skipped if the task was cancelled or nothing changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }


    //**********************************************************************
    // Implementation Details
    //**********************************************************************

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls first, then starts the blink if this playlist is paused.
            updatePlaybackUi();

            // Start blinking only if paused

            if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinker != null)
                    blinker.start();

            // Sync this activity's playlist with the one from the service if
            // they match.

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist without starting it; a service already
                // holding the same playlist shares its Playlist object with the activity and
                // adapter, so both read one current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);

                    if (isSamePlaylist) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A start requested before the connection runs now.
                if (pendingPlaybackStart) {
                    playTrack(0);
                    pendingPlaybackStart = false;
                }
            }

            // Indicators show the persisted modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Queues loading of the cache file and starts a sync task if none is running;
            // PlaylistManagerReceiver starts another one when a new playlist arrives.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio340057_cache.dat");
            if (cacheTask == null) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio340057.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears bound state; cacheService keeps its reference until onStop.
            pendingCacheItem = null;
        }
    };

    /**
    Receiver for the audio cache broadcasts from {@link AudioCacheService}.
    */

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
    Receiver for the status broadcasts from {@link AudioService}.
    */

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this activity's playlist.
            String action = intent.getAction();

            // Set the state and status

            if (!isPlaylistActive())
                return;

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped: {
                        // Stopped resets bar and time, shows play, stops blinking, and blanks the
                        // title unless it already shows the no_track text.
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

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    case Preparing: {
                        // Preparing shows the upcoming title and the pause button, with the time
                        // at zero.
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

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
                        // Playing refreshes the whole control set, which also restarts
                        // progressUpdater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused: {
                        // Paused shows play and blinks the time.
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                    }
                }

                // Rows are redrawn after each state broadcast so the current row's status follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is absent.
                    int seekPosition = intent.getIntExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while stopped with a title other than no_track,
                // incoming text blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line.
                String errorMsg = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");

                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    /**
    Receiver for the status broadcasts from {@link SetRingtoneService}.
    */

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
    Receiver for the playlist status broadcasts from {@link Audio340057_PlaylistManager}.
    */

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one this activity had.
                boolean isCurrentPlaylist = audioService != null &&
                                            (audioService.getPlaylist() == null ||
                                             audioService.getPlaylist().isSameAs(playlist));

                // Preserve user-preferences across loads

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio340057_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded playlist takes the persisted modes, is synced with the service,
                    // fills the list, gets a fresh cache sync and is saved back.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlinePlaylistSync(playlist);
                    refreshList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null) {
                        if (cacheTask != null)
                            cacheTask.cancel(true);
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio340057.this;
                        cacheTask.execute();
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // A service that held the old playlist, or none, now gets the new one.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackUi();

                    // Resumes blinking if the service is paused on this playlist.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from resources.
                expandPlaylist();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED minus the save and the control refresh, since
                // the expand request asked the manager to save; the spinner stops whether or not a
                // playlist arrived.
                boolean isCurrentPlaylist = audioService != null &&
                                            (audioService.getPlaylist() == null ||
                                             audioService.getPlaylist().isSameAs(playlist));

                // Preserve user-preferences across loads

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio340057_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlinePlaylistSync(playlist);
                    refreshList();
                    if (cacheService != null) {
                        if (cacheTask != null)
                            cacheTask.cancel(true);
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio340057.this;
                        cacheTask.execute();
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshing();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340057.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for unknown status names; only an expansion error stops the
                    // spinner, and other errors are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // Hands the loaded playlist to the service, keeping the service's current track.
        private void inlinePlaylistSync(Playlist loadedPlaylist) {
            // At both call sites audio.playlist already equals loadedPlaylist.
            Audio340057 audio = Audio340057.this;

            if (audio.audioService == null || loadedPlaylist == null) {
                return;
            }

            Playlist servicePlaylist = audio.audioService.getPlaylist();

            // A service without a playlist simply takes the loaded one.
            if (servicePlaylist == null) {
                audio.audioService.setPlaylist(loadedPlaylist);
                audio.audioService.trackIndex = 0;
                return;
            }

            Playlist.prepare();
            // If the service playlist matches, the loaded one is handed over with no index change;
            // otherwise it must at least be isSameAs the loaded one, or the service is left as it
            // is.
            boolean samePlaylist = servicePlaylist.matches(audio.playlist);

            if (!samePlaylist) {
                if (!servicePlaylist.isSameAs(loadedPlaylist))
                    return;

                // Keeps the service's index if its item there equals the playing item; otherwise
                // looks the playing item up in the loaded list, first by item and then by uri.
                // Example: service index 3 holding the playing item keeps 3; index -1 with the
                // playing item at 5 in the loaded list gives 5.
                int currentIndex = servicePlaylist.getCurrentIndex();

                if (currentIndex == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                           audio.audioService.getCurrentItem()))
                {
                    // Try to find the current track in the playlist.

                    AudioItem currentItem = audio.audioService.getCurrentItem();

                    if (currentItem != null) {
                        currentIndex = loadedPlaylist.indexOf(currentItem);

                        // Now try to match the path.

                        if (currentIndex == -1)
                            currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                    }
                    else {
                        currentIndex = -1;
                    }
                }

                // An index not valid for the loaded list, such as -1, leaves its current index
                // alone.
                if (loadedPlaylist.isValidIndex(currentIndex))
                    loadedPlaylist.setCurrentIndex(currentIndex);
            }

            // The loaded playlist takes the service's playback state before the handover.
            loadedPlaylist.playbackState = audio.audioService.getState();

            audio.audioService.setPlaylist(loadedPlaylist);
            audio.audioService.trackIndex = 0;
        }
    }

    /**
     * Group ids for row context menu entries, matched in onContextItemSelected; each entry's item
     * id carries the track index.
     */
    private static final int GROUP_CONTEXT_RINGTONE = 1;
    private static final int GROUP_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int GROUP_CONTEXT_ALARM_SOUND = 3;
    private static final int GROUP_CONTEXT_SHARE = 4;
    private static final int GROUP_CONTEXT_TRACK_INFO = 6;

    /**
     * Cache and playback groups handled in onContextItemSelected.
     */
    private static final int GROUP_CONTEXT_CACHE_AND_PLAY = 11;
    private static final int GROUP_CONTEXT_CACHE = 12;
    private static final int GROUP_CONTEXT_CACHE_CANCEL = 13;
    private static final int GROUP_CONTEXT_PLAY = 15;
    private static final int GROUP_CONTEXT_PAUSE = 16;
    private static final int GROUP_CONTEXT_STOP = 17;
    private static final int GROUP_CONTEXT_RESET = 18;
    private static final int GROUP_CONTEXT_CACHE_DELETE = 19;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Permission request codes, also stored in pendingRingtoneType; 1, 2 and 3 stand for ringtone,
     * notification and alarm sound in requestSaveAudio and onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_FOR_ALARM_SOUND = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

}
