/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while an AudioCacheService tracks
 * downloaded copies. A list comes either straight from resource arrays in onCreate or from the
 * Audio339973_PlaylistManager service, whose load, expand and save results return as broadcasts to
 * PlaylistManagerReceiver; that receiver installs the list, hands it to the audio service and
 * starts a CacheSyncTask. onStart binds both services and registers three receivers, and onStop
 * undoes each of these. Shuffle and repeat modes persist in a named SharedPreferences file and are
 * read back whenever controls or menus are drawn.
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

public class Audio339973 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one AdPolicy is shared by every instance of this activity; shouldShowAds asks it
     * with the key "none".
     */
    private static AndromoActivity.AdPolicy adManager = new AndromoActivity.AdPolicy();

    /**
     * Created in onCreate. playTrack, the previous and next click handlers and several context
     * actions read its adapter without a null check, so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own copy of the list. It stays null until onCreate builds it from resources
     * or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast installs one, and it may be a different
     * object from the list the audio service plays; isPlaybackActive compares the two.
     */
    private Playlist playlist;
    /**
     * Looked up again on each updateSeekBar call and set to null in onStop, which also stops the
     * once-a-second progressUpdater from touching it.
     */
    private SeekBar seekBar;

    /**
     * -1 means no theme has been chosen yet; onCreate replaces it with the default theme id.
     */
    int themeId = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background of the music control bar, set by applyColors unless the toolbar color passed in
     * is 0xFFFFFFFF, in which case the layout's own background stays.
     */
    private int musicControlsColor;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the same Toast
     * instead of making another one.
     */
    private Toast toast = null;

    /**
     * These five flags are all true here. The first four decide both which context-menu entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them;
     * shareMenuEnabled keeps or removes the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Asks the shared static AdPolicy whether ads may show for this activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adManager.isAllowed(this, "none");
    }

    /**
     * Filled from the binder in audioConnection.onServiceConnected and cleared in onDestroy. Most
     * code checks it for null because until the bind completes there is no service to talk to.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * True from the moment bindService is called until onStop. It covers the gap before
     * onServiceConnected sets audioBound, so onStart does not bind twice and onStop unbinds a bind
     * that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Set when cacheConnection connects and cleared in onStop; several context actions fall back
     * to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;

    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
     * Only when the service is bound and plays this list is the bar enabled, given the duration as
     * max, the current position and a change listener; otherwise it is just disabled. While the
     * service is playing it also schedules progressUpdater one second out.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaybackActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // playTrack and onStop set trackTitleView to null, so this is where the title
                    // is fetched again from the service after a new track starts or the activity
                    // comes back.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position to report; the bar then
                    // goes to 0 and the label shows 0:00 instead of a formatted -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // Same rule for the duration: -1 shows 0:00 as the total.
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the polling loop: progressUpdater reposts itself each second
                        // while the service is playing, so the loop ends on its own once playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is set again on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from progressUpdater and
                        // from broadcasts arrive with fromUser false, so they do not send the
                        // player back to where it already is. The time label follows the thumb
                        // either way, but the service seeks only while isPlaybackActive holds.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaybackActive()) audioService.seekTo(progress);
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

                // Play/pause visibility follows the service's playing flag, filtered again by
                // isPlaybackActive inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disabled while the service is unbound or playing another list, so the user
                // cannot seek a track this screen does not own.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service once a second for the position. It runs on the UI thread through
     * seekBar.postDelayed and reschedules itself only while isPlaying is true.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop sets seekBar to null, so a tick that fires after the activity stopped does
            // nothing and does not reschedule.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when the service is
     * playing and isPlaybackActive holds; for example, when the service plays some other list,
     * isPlaying is true but playing becomes false and the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaybackActive();

        // Looked up lazily and cached in the fields declared below; onCreate fills the same fields
        // when it wires the click listeners.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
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
     * Cached lookups shared by onCreate and updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tints the shuffle button: primaryColor marks SHUFFLE, secondaryColor marks SEQUENTIAL and
     * any other value. The SHUFFLE case keeps whatever drawable the button holds and only changes
     * the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat state by icon and tint: ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the plain repeat icon, both in primaryColor; OFF and any other value use the plain icon in
     * secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local list, the indicator and
     * the preferences file. statusMessage drives a toast; the options-menu paths pass null so
     * picking from the menu stays silent, while the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        // The same file name is used by setPlaylistMode, loadRepeatMode and loadShuffleMode, so
        // writes here are what those readers see.
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a loadRepeatMode right after, as on the next tap
                // of the repeat button, reads the new value.
                prefsEditor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Returns the repeat mode saved by setRepeatMode, or OFF when none has been saved yet. The
     * stored string is turned back into a constant with Enum.valueOf, which throws
     * IllegalArgumentException for a name that matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) if (playlist != null) repeatMode = playlist.repeatMode;
        else if (audioService != null) repeatMode = audioService.getRepeatMode();
        else repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }

    /**
     * Sets the shuffle mode on the local list and on the service's list, persists it under
     * PLAYLIST_MODE and updates the indicator. Choosing SHUFFLE reorders the local list at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local list or hasSameOrder says
            // its order differs from the just-shuffled local one, so a list already in the local
            // order is not reordered a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // Written under PLAYLIST_MODE in the file shared with the repeat mode and
                // committed synchronously, for the same reason as in setRepeatMode.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Returns the saved shuffle mode, or SEQUENTIAL when nothing is stored. As with
     * loadRepeatMode, a stored name that is no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode()  {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) if (playlist != null) shuffleMode = playlist.shuffleMode;
        else if (audioService != null) shuffleMode = audioService.getShuffleMode();
        else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    /**
     * Cached label lookups. trackTitleView is set to null by playTrack and onStop to make
     * updateSeekBar fetch the title again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;

    /**
     * Which visibility the next blink tick applies; it flips on every tick, so successive ticks
     * alternate the current-time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. showTrackInfo and the track-info error paths post through it to reach
     * the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Toggles the current-time label on each tick. Started while playback of this list is paused;
     * the Stopped, Playing and Preparing broadcasts and onStop stop it and set the label back to
     * VISIBLE so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Last text given to setTrackTitle, kept even if the view was missing. It is saved in
     * onSaveInstanceState and compared against the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;

    /**
     * Chooses primaryColor and secondaryColor and tints the controls. A color of 0xFFFFFFFF takes
     * primaryColor from the text color of the theme named by the toolbar_theme attribute; any
     * other value is used as is. secondaryColor starts equal to primaryColor and is then replaced
     * by the toolbar theme's secondary text color when that attribute resolves.
     */
    private void applyThemeColors(int color) {
        if (color == 0xFFFFFFFF)
        {
            int tc = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tc != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tc));
                // When toolbar_theme does not resolve, tc is 0 and primaryColor keeps its previous
                // value, which is 0xDFFFFFFF on first use.
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int tc = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tc != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, tc), primaryColor);
        }

        // primaryColor goes to play, pause, previous, next, the title and both time labels;
        // secondaryColor goes only to the shuffle and repeat indicators, which
        // updateShuffleIndicator and updateRepeatIndicator later switch to primaryColor when their
        // mode is on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) track.setTextColor(primaryColor);

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(primaryColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) total.setTextColor(primaryColor);
    }

    /**
     * Receives toolbar and accent colors. A toolbar color of 0xFFFFFFFF leaves the control bar
     * background as the layout set it; the accent goes to applyThemeColors, where the same value
     * means take colors from the toolbar theme.
     */
    @Override
    protected final void applyColors(int toolbarColor, int accentColor) {
        if (toolbarColor != 0xFFFFFFFF)
        {
            musicControlsColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio339973_activity_title);
    }

    /**
     * Reads the class list from the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * On connect, keeps the cache service, queues loading of Audio339973_cache.dat and starts one
     * CacheSyncTask if none is running. onStop cancels the task and sets cacheTask to null, so
     * each new start gets a fresh sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.queueLoad("Audio339973_cache.dat");
            if (cacheTask == null) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio339973.this;
                cacheTask.execute();
            }
        }

        // Marks the cache service as gone; the cacheService reference itself is cleared in onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private PlaylistLoader pendingLoader = null;

    /**
     * Returns "audio_event": the lower-cased type name followed by "_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays and
     * save the result. A list built by PlaylistExpander with this screen's id, saved modes and
     * owner class is placed in the manager's static slot first; once the intent is sent, the
     * refresh spinner starts. The answer arrives as PLAYLIST_EXPANDED or ERROR at
     * PlaylistManagerReceiver, which reads the finished list from getCurrentPlaylist and hides the
     * spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339973_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same id string as the one onCreate gives a list built straight from resources, so both
        // paths name the list alike.
        final String playlistId = "Audio339973/playlist_817945_548182_339973";
        expander.id = playlistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio339973_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // The four extras pass resource ids of the files, titles, descriptions and track types
        // arrays; FILENAME names the JSON file, and SAVE_AFTER_EXPANDING asks for the result to be
        // written to it.
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339973_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339973_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339973_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339973_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339973_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, this only sets refreshSpinning, and
        // onCreateOptionsMenu shows the spinner once the refresh item is there.
        showRefreshSpinner();
    }

    /**
     * Shows the current local list: the first call creates a PlaylistAdapter, later calls swap the
     * list into the existing one. It then scrolls to the row saved by savePlaybackPosition, and if
     * reloadPending is set and the service is bound it may start track 0.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio339973));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preferences file, separate from the named file
        // that holds the shuffle and repeat modes; listIndex defaults to 0 so a first visit starts
        // at the top.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (reloadPending && playlist != null && audioService != null)
        {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            // Playback restarts from track 0 when the service is stopped, or when it is paused on
            // a different list. Example: paused on this same list, sameList is true and nothing is
            // started, so the paused position is kept.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            {
                playTrack(0);
            }
            // Cleared once the check has run with both a list and a bound service, so the
            // automatic start happens at most once per request.
            reloadPending = false;
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Asks the playlist manager to write the local list to Audio339973_playlist.json; the list is
     * handed over through the manager's static slot before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.action.SAVE", null, this, Audio339973_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339973_playlist.json");
        Audio339973_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ignores null or empty text. One Toast is created on first use and reused, so quick taps on
     * the shuffle or repeat button replace the message text on the same toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The toolbar refresh item, or null before the menu is built and whenever needRefresh removed
     * it; the spinner helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefresh keeps the refresh item in the menu; playlistExpandable means the list comes from
     * the playlist manager rather than straight from resources; reloadPending asks refreshList and
     * onServiceConnected to start track 0. The first two are saved across recreation.
     */
    private boolean needRefresh, playlistExpandable, reloadPending;
    /**
     * Records a spinner request that arrived before the refresh item existed; onCreateOptionsMenu
     * acts on it, and it is saved under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Set while the activity hands over a retained instance and cleared again in onPause.
     */
    private boolean retainedInstance;

    /**
     * Asks the playlist manager to read Audio339973_playlist.json, passing maxAgeMillis as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the
     * list, PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.action.LOAD", null, this, Audio339973_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339973_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts the progress layout into the refresh item's action view when the item exists and clears
     * refreshSpinning; without the item it sets refreshSpinning so the request is replayed once
     * the menu is built.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Restores the refresh icon when the item exists and clears the pending request in every case,
     * so a later onCreateOptionsMenu does not start a stale spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * True while the track info dialog (id 2) is meant to be open; its OK button and cancel clear
     * it. It is saved across recreation and, when set, makes onCreate load the list with a maximum
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is up. Saved as a
     * Parcelable so a recreated activity knows a lookup was under way; showTrackInfo, the dialog's
     * cancel and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Vertical scroll of the description in the info dialog; restored by onPrepareDialog after
     * layout and reset to 0 when new info is shown.
     */
    int trackInfoScrollY;
    /**
     * URL compared by hasChangedUrl; a live stream whose uri equals it is not queried again.
     * Declared volatile, so a write from any thread is seen by the next read. Saved under the key
     * LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * Text for the sections of the info dialog, filled by showTrackInfo and carried across
     * recreation in the saved-state bundle; onPrepareDialog hides each section whose text is null
     * or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription, trackInfoShoutcast;
    /**
     * The inflated content of dialog 2, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Called when a lookup for item ends. It clears currentTask and pendingTrackInfoItem at once,
     * then posts the UI work to handler: dismiss the progress dialog, fill the trackInfo fields
     * from result, and show dialog 2.
     */
    protected void showTrackInfo(final AudioItem item, final DownloadResult result) {
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // A null or empty result leaves just the item's title and no stream section.
                if (result != null && result != DownloadResult.empty())
                {
                    String separator = System.getProperty("line.separator");
                    // With a song title the header becomes the item title, a blank line, then the
                    // song. Example: item title A and song title B give A, two line separators, B;
                    // with an empty song title the header is just A.
                    trackInfoTitle = result.getSongTitle().length() > 0 ? (item.title + separator + separator + result.getSongTitle()) : item.title;
                    // The stream section is five lines joined by the platform line separator:
                    // online or offline status, current and unique listeners, peak listeners,
                    // maximum listeners and bitrate, each from a string resource with its value
                    // filled in.
                    trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator + getString(R.string.metadata_max_listeners, result.maxListeners) + separator + getString(R.string.metadata_bitrate, result.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are set empty here, so onPrepareDialog hides those three
                // sections; the description comes from the item itself.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new info dialog opens at the top of the description.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                hasChangedUrl(item.uri);
            }
        });
    }

    /**
     * True for any non-null URL that differs from lastFailedUrl. A null URL always gives false.
     */
    private boolean hasChangedUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Builds an OK/Cancel dialog in which both buttons share one listener; the listener tells them
     * apart by the which argument, BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing with the back
     * key calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener lis, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, lis).setNegativeButton(android.R.string.cancel, lis).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * At most one sync task is kept: a new list cancels the old task before starting another, and
     * onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheTask;

    /**
     * Background pass that reconciles AudioCacheService records with the list and the service's
     * playback state. doInBackground returns whether any record changed; onPostExecute then
     * redraws the list so rows show the new cache states.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio339973 activity;

        /**
         * Reads the activity's fields once at the start; a list or service swapped in during the
         * run is not seen until the next task.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                // keepAll is the cache-enabled setting and gates the saved flag; autoCache is the
                // auto-download setting and gates downloads of queued items.
                boolean keepAll = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // sameTrack is only consulted after sameList: in the stale-state check it sits
                    // behind !sameList ||, and the state update is inside if (sameList). So the
                    // AudioItem.empty() value used when another list plays does not decide any
                    // outcome.
                    AudioItem current = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int i;
                    int size = playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop or from a
                    // newer list ends the loop between items.
                    for (i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean sameTrack = item.isSameAs(current);

                            // Only items the cache service already knows are checked for saved
                            // flags and stale states.
                            if (cacheService.hasItem(path))
                            {
                                CacheItem cacheItem = cacheService.getItem(path);
                                if (cacheItem.saved)
                                {
                                    // A saved item stays saved only if caching is enabled, its uri
                                    // is non-empty and the cached file exists at getItemPath.
                                    // Example: with caching turned off every saved record is
                                    // unmarked and changed becomes true.
                                    boolean canSave = keepAll && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
                                    if (!canSave)
                                    {
                                        cacheService.setItemSaved(path, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading unless
                                // they are not downloadable or are live streams.
                                if (autoCache && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // An item still marked PLAYING or STREAMING that the service
                                    // is not playing now, because another list or another track is
                                    // active, is reset to STOPPED.
                                    if (!sameList || !sameTrack)
                                    {
                                        cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; in any other service state its record
                            // is left as it is. changed is set even if the state was already the
                            // same.
                            if (sameList)
                            {
                                if (sameTrack)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        cacheService.setItemState(path, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        cacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the saved-flag check runs; playback
                    // states are left untouched.
                    int i;
                    int size = playlist.size();
                    for (i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            if (cacheService.hasItem(path))
                            {
                                CacheItem cacheItem = cacheService.getItem(path);
                                if (cacheItem.saved)
                                {
                                    boolean canSave = keepAll && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
                                    if (!canSave)
                                    {
                                        cacheService.setItemSaved(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so it passes through AsyncTask's Object result into onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the main thread; the adapter is redrawn only when the task was not cancelled and
         * at least one record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect: keeps the service, syncs the seek bar, resumes blinking if this list is paused,
     * then reconciles lists. An empty service gets the local list; a service already holding the
     * same list wins, and the local field and adapter switch to the service's object, so both
     * sides share one list with its current index and state. The indicators are redrawn from
     * preferences at the end.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            updateSeekBar();

            // Paused on this list at bind time, for example after coming back to the screen, so
            // the time label blinks as it does after a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaybackActive())
            {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                // No list or an empty one in the service: hand it ours, pointing trackIndex at 0
                // and with auto-play turned off.
                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(newPlaylist))
                {
                    // The local field now refers to the service's list object, and the adapter
                    // gets the same object so rows reflect the service's state.
                    playlist = newPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // A pending reload starts track 0 once the service is available.
                if (reloadPending)
                {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // Indicators are drawn from the saved preferences, not from whichever list object won
            // above.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here.
            audioBound = false;
        }
    };

    /**
     * Makes track index the current one and asks the service to play it. The local list's current
     * index changes even when the service is not bound, but the item is taken from the adapter and
     * nothing is sent unless both it and the service exist. Example: onItemClick(4) sets index 4
     * and sends the play action with TRACK_INDEX 4.
     */
    private void playTrack(int index) {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // trackIndex is reset to 0 and the wanted index travels in the intent's TRACK_INDEX
            // extra instead.
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // Sent with startService, so the service is also in the started state and keeps
            // running after this activity unbinds in onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio339973.this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updateSeekBar to fetch the title of the new track from the service.
            trackTitleView = null;
            // If not bound yet, the same intent is used to bind, and bindRequested makes onStop
            // unbind it; otherwise the bar is refreshed now.
            if (!audioBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so it is saved with the instance
     * state even when the label is not in the layout.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)  currentTimeView.setText(timeText);
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)  totalTimeView.setText(timeText);
    }

    /**
     * Saves the first fully visible row as listIndex, plus the list's playback state and current
     * index when a list exists, in this activity's preferences. Nothing is saved when
     * layoutManager is null.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is completely visible, for example with an empty
            // list, is stored as 0 so refreshList scrolls to the top.
            if (first == RecyclerView.NO_POSITION) first = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and plays a list that isSameAs reports as this
     * one. Most controls check this so that another list playing in the service is not disturbed.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True when the cache service is bound, src is non-empty and a file exists at the cache path
     * for it; false in every other case.
     */
    private boolean isLocalAudioPresent(String src) {
        if (cacheService != null && src != null && src.length() > 0)
        {
            String filePath = cacheService.getItemPath(src);
            File file = new File(filePath);
            if (file.exists()) return true;
        }
        return false;
    }

    /**
     * Turns a RingtoneManager type into its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {

        String name = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * The sound request waiting for a permission step: type 1, 2 or 3 and the row position, with
     * -1 meaning none. They carry the request across the confirm dialog, the system settings
     * screen and onRequestPermissionsResult, and each outcome resets both to -1.
     */
    private int pendingType = -1, pendingPosition = -1;

    /**
     * Sets the row as a sound once storage writing is allowed. type is 1 (ringtone), 2
     * (notification) or 3 (alarm) and doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was asked for. When permission is missing it
     * asks, first through an explanation dialog if the system suggests one.
     */
    private void requestStoragePermissionAndSet(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound type, read back by
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio339973.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    // Cancel, and any other button, drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed: the system permission prompt is shown directly with type
                // as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds
            switch (type)
            {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Pending values are cleared after the direct path too; a type other than 1 to 3 sets
            // nothing.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * From API 23 (M) changing system sounds requires the write-settings grant checked by
     * Settings.System.canWrite; older versions report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Explains and then opens the system screen for this package's write-settings grant with
     * request code 50. The pending type and position wait for onActivityResult, which continues to
     * the storage step if the grant was given.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid index, not a live stream,
     * and for ringtones a phone radio. Each failed check shows a long toast naming the problem and
     * stops. If all pass, SetRingtoneService receives the item, the list's folder and the sound
     * type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // Out-of-range positions give null instead of reaching getItem, which leads to the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A device without telephony cannot take a ringtone; notification and alarm
                    // sounds are still allowed there.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * onCreate's applyThemeColors call replaces it unless the theme lacks a toolbar_theme
     * attribute.
     */
    private int primaryColor = 0xDFFFFFFF; // 87% white
    /**
     * applyThemeColors first sets it to primaryColor and then to the theme's secondary text color
     * when toolbar_theme resolves.
     */
    private int secondaryColor = 0xDFFFFFFF; // 87% white

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class refresh, loads a banner into the contentAdLayout container.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 returns from the write-settings screen. The outcome is judged by asking
     * canWriteSettings again rather than by resultCode: granted continues to the storage
     * permission step with the pending type and position, denied drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both values must still be set; a request cleared in the meantime is not resumed.
                if (pendingType != -1 && pendingPosition != -1)
                requestStoragePermissionAndSet(pendingType, pendingPosition);
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id. Play, pause and stop need a bound service and do
     * nothing without one; previous and next act on the service when it plays this list and
     * otherwise just move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first gives the service the local list, then sends the play action for
                    // the list's current index, or 0 when there is no list, with PLAYER_TYPE 0.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio339973.this, audioService.getClass());
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getString(R.string.Audio339973_activity_title);
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio339973.this, audioService.getClass()));
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio339973.this, audioService.getClass()));
                }
                return;
            } else if (id == R.id.prev) {
                // Through the service when it is playing this list; otherwise the local current
                // index moves back and every row is redrawn so the highlight follows.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, Audio339973.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.next) {
                // Same split as previous; the local path advances with reason MANUAL.
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio339973.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the saved mode: SEQUENTIAL becomes SHUFFLE and anything else
                // becomes SEQUENTIAL, with a toast for each.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, using the saved mode as
                // the starting point.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Builds the screen in a fixed order: inflate the control bar from its stub, wire the buttons,
     * set up the list view, restore saved state, then get a list, either through the playlist
     * manager or directly from resources. Colors are applied last so the freshly inflated controls
     * are tinted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio339973_activity_title);

        // Inflated before the button lookups below so they can find the control bar's views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, which lets it skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the field's initial value, so the default theme id is read only once per instance.
        if (themeId == -1) themeId = ThemeColors.getThemeId(this);

        boolean getTrackInfo = false;
        // Saved state brings back the info dialog fields, the title, and the refresh and
        // expandable flags; the keys match onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved item means a lookup was under way; together with showingTrackInfo
            // it makes the list load below use a maximum age of 0.
            getTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            // A spinner request pending at save time is replayed when the menu is built.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on each creation, so a recreated activity does not auto-start track 0 from an
        // older request.
        reloadPending = false;
        // If the manager is already loading, no new request is sent. On a fresh start the
        // expandable check is made here, since there is no saved flag to reuse.
        if (Audio339973_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefresh = Playlist.isExpandable(this, R.array.Audio339973_track_types, R.array.Audio339973_track_files);
                playlistExpandable = needRefresh;
            }
            // While the manager is expanding, the spinner is shown so the running refresh is
            // visible.
            if (Audio339973_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // Not loading: decide the source. An expandable list goes through the manager;
            // otherwise the list is built synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339973_track_types, R.array.Audio339973_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // Maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when the info
                // dialog was open or being fetched.
                loadPlaylist(showingTrackInfo || getTrackInfo ? 0L : 24 * 60 * 60 * 1000);
            } else {
                // Built straight from the four track arrays with the same id, the saved modes and
                // this class as owner, then shown at once by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String playlistId = "Audio339973/playlist_817945_548182_339973";
                expander.id = playlistId;
                expander = expander.fromResources(this, R.array.Audio339973_track_files, R.array.Audio339973_track_titles, R.array.Audio339973_track_descriptions, R.array.Audio339973_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Rotation of the default display at creation, kept in displayRotation.
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF asks applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Row taps play that row; positions below 0, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        analyticsEventName();
        getString(R.string.Audio339973_activity_title);
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action and its item id
     * carries the row position, which is how onContextItemSelected learns both. Entries are added
     * only for a valid index; the info entry only when the item exists, and the ringtone entry
     * only when the device has telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id set in
     * onCreateItemContextMenu. Example: choosing the notification entry on row 5 gives group 2 and
     * id 5; with write-settings granted this calls requestStoragePermissionAndSet(2, 5), otherwise
     * requestWriteSettingsPermission(2, 5).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1)
        {
            int group = item.getGroupId();
            switch (group)
            {
                // Groups 1 to 3 are the sound types; each needs the write-settings grant first and
                // storage permission second.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;
                // Share sends the track description as plain text, or a listening-to message with
                // the app name when the description is empty.
                case 4:
                    if (shareTrackEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildTrackDescription(audioItem);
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
                // Track info only records the item and opens the progress dialog; onPrepareDialog
                // for id 3 starts the lookup.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 to 19 are cache and playback actions. 11 downloads with the last
                // downloadFile flag true, or through a DOWNLOAD intent with AUTOPLAY true when the
                // cache service is not bound; live streams and non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            analyticsEventName();
                            getString(R.string.Audio339973_activity_title);
                        }
                    }
                    return true;
                // Same as 11 but with the last flag and AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Both groups play the row.
                case 14:
                case 15:
                    playTrack(position);
                    analyticsEventName();
                    getString(R.string.Audio339973_activity_title);
                    return true;
                // Pause here and stop in 17 reach the service only when it plays this list and the
                // row is the list's current item.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio339973.this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio339973.this, audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // Restart from the beginning: the current row of this list is sought to 0 and its
                // cached progress reset; any other row only has its cached progress reset, which
                // needs the cache service.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean updateUI = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setItemProgress(playlist.getUri(position), 0);
                            updateUI = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            updateUI = true;
                        }

                        if (updateUI)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                // Deletes the cached file through the bound service, or by a DELETE intent when
                // unbound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Unknown groups go to the base class.
                default:
                    return super.onContextItemSelected(item);
            }
            // Known groups that break out, including disabled features, still report the selection
            // as handled.
            return true;
        }
        // An item id of -1 carries no row, so the base class handles it.
        return super.onContextItemSelected(item);
    }

    /**
     * The running info lookup, cancelled from dialog 3's cancel handler and from onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * Creates the two managed dialogs. Id 2 is the info dialog built around trackInfoView; id 3 is
     * an indeterminate progress dialog whose cancel aborts the lookup. Both are filled or started
     * in onPrepareDialog, which runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id)
        {
            case 2:
                // Inflated once when the dialog is first created; onPrepareDialog and
                // onSaveInstanceState work on this same view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only acts while a task is running: it cancels it, drops the pending item
                        // and removes the dialog so the next showDialog(3) builds a fresh one.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Refreshes a managed dialog before each display. For id 2 every section is shown only when
     * its text is non-empty; id 3 starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and text are shown or hidden together; the same
                    // pattern repeats for album, year, stream and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the saved scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // With no pending item, Audio339973TrackInfoErrorRunnable is posted instead of a lookup.
                AudioItem item = pendingTrackInfoItem;
                if (item == null) {
                    if (handler != null) handler.post(new Audio339973TrackInfoErrorRunnable(this));
                    return;
                }
                // A live stream is queried only when its URL differs from lastFailedUrl. Otherwise
                // the dialog opens with an empty result.
                if (item.type.isLiveStream())
                {
                    if (hasChangedUrl(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        Audio339973DownloadListener listener = new Audio339973DownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                Audio339973TrackInfoListener listener = new Audio339973TrackInfoListener(this, item);
                // Assets are opened through the AssetManager, prefixed with the list's folder when
                // it is non-empty. Example: folder audio and uri track1.mp3 open audio/track1.mp3;
                // a null or empty folder opens the uri as is.
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    currentTask = assetInfoTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
                        AssetFileDescriptor fd = getAssets().openFd(filename);
                        assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and the error
                        // is shown through Audio339973ShowTrackInfoRunnable.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) handler.post(new Audio339973ShowTrackInfoRunnable(this, item));
                    }
                }
                else {
                    // Any other item is read by FileInfoTask from its uri.
                    FileInfoTask fileInfoTask = new FileInfoTask(listener);
                    currentTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.uri});
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the options menu, keeps or removes share and refresh, and replays a spinner request
     * that came before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for lists that need it; the field keeps it so the spinner
        // helpers can swap its action view.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Builds a share line for item. The title comes first, then whichever of album, artist and
     * year are non-empty in brackets, separated by commas; a remote item adds its uri after a
     * space. The result is wrapped in the listening_to string, or is empty when there is nothing
     * to say.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null) && trackAlbum.length() > 0;
                boolean hasArtist = (trackArtist != null) && trackArtist.length() > 0;
                boolean hasYear = (trackYear != null) && trackYear.length() > 0;

                // Example: title T, no album, artist A and year 1990 give "T (A, 1990)"; with
                // album B as well the result is "T (B, A, 1990)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackDescription = trackTitle + " (";
                    if (hasAlbum)
                    {
                        trackDescription += trackAlbum;
                        if (hasArtist)
                        {
                            trackDescription += ", " + trackArtist;
                        }
                        if (hasYear)
                        {
                            trackDescription += ", " + trackYear;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackDescription += trackArtist;
                        if (hasYear)
                        {
                            trackDescription += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        trackDescription += trackYear;
                    }
                    trackDescription += ")";
                }
                else
                {
                    trackDescription = trackTitle;
                }

                if (item.isRemote())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // Without a title the uri alone is used, whether remote or not.
                trackDescription = item.uri;
            }
        }
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Handles toolbar and overflow items. result marks the item as handled here; when it stays
     * false, the base class gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                result = true;
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio339973.this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_off:
                // Repeat choices need a list; without one result stays false and the base class is
                // asked.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Shuffle choices apply the mode without a toast and leave result false, so the item
            // is also passed to the base class.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                result = true;
                // The visible row is saved first so refreshList can scroll back to it when the
                // rebuilt list arrives.
                savePlaybackPosition();
                expandPlaylist();
                analyticsEventName();
                getString(R.string.Audio339973_activity_title);
                break;
            // This item shows the no_current_track message.
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
            {
                result = true;

                // Prefer the track the audio service holds, else the playlist's current item.
                String trackDesc = "";
                // Prefers the service's now-playing text, skipped when empty or equal to no_track,
                // and adds a remote item's uri. Without a track in the service it describes the
                // local list's current item; if neither path yields text, the app name is shared.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        trackDesc = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (trackDesc.length() > 0) trackDesc += " ";
                        trackDesc += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackDesc = buildTrackDescription(playlist.getCurrentItem());
                }
                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(shareIntent);
                break;
            }
            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
            return result;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainedInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Checks the radio item that matches the saved shuffle mode: SEQUENTIAL maps to
                // shuffle_mode_off, anything else to shuffle_mode_on.
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem shuffleModeOptionMenuItem = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeOptionMenuItem != null)
                {
                    shuffleModeOptionMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                // OFF and any value other than ONE_TRACK and ALL_TRACKS check repeat_mode_off.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeOptionMenuItem = repeatMenu.findItem(id);
                if (repeatModeOptionMenuItem != null)
                {
                    repeatModeOptionMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types set by requestStoragePermissionAndSet; on a
     * grant the pending row is set as that sound. A denial or an empty result array, as when the
     * request is interrupted, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any result, including codes handled by the base class.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * On returning from the stopped state, manager-backed lists repeat the last stored stage:
     * EXPANDED runs expandPlaylist again and SAVED reloads with a one-day maximum age. Other
     * statuses, and lists built from resources, trigger nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus state = Audio339973_PlaylistManager.readStoredStatus(this);
            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is handing its state to the next instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields onCreate restores, under the same keys. The pending item is stored only
     * when present, so its absence reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service, registers the three receivers if they are not registered yet, and
     * syncs the seek bar. Each step is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds at most once per start. onStop unbinds a pending or completed bind and clears
        // bindRequested.
        if (!audioBound && !bindRequested)
        {
            bindRequested = true;
            // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start with no flag check, matched by the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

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
        // Playlist manager replies are received only between onStart and onStop.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects this disables the bar; onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Saves a manager-backed list unless a save is in progress, cancels the cache sync, unbinds
     * both services, unregisters the receivers, drops cached views and stops blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // isSaving keeps a second save request from being sent while one is running.
        if (playlistExpandable && !Audio339973_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even a bind still pending, since bindRequested is true from the bindService call
        // on.
        if (audioBound || bindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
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
        // Dropping these makes progressUpdater stop at its next tick and makes the next
        // updateSeekBar fetch the title again.
        trackTitleView = null;
        seekBar = null;
        // Blinking starts again in onServiceConnected while the service is paused.
        if (blinker != null) blinker.stop();
        // The label is made visible in case blinking stopped on an invisible tick.
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        // Also clears any spinner request, so a later menu does not show a stale spinner.
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list; a service with no list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service holds a list other than the local one, the new list is adopted
                // only if isSameAs reports the same playlist.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;

                    // Recover the index of what the service is playing. If the stored index is -1
                    // or points to a different item, the playing item is looked up in the new
                    // list, first by indexOf and then by uri. Example: the service plays an item
                    // with uri U and the new list has U at index 7, so the new list's current
                    // index becomes 7.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's own current index alone.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state before being installed.
                newPlaylist.playbackState = audioService.getState();
            }
            // Installed with trackIndex reset to 0, as elsewhere in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Handles replies from the playlist manager service for load, expand and error results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: true when the service is bound and either
                // has no list or holds one isSameAs the old local list, so this path does not
                // switch a service that holds some other list.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // The saved modes override those stored with the loaded list.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio339973_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The manager's static slot holds the list it loaded; a null slot leaves
                    // everything unchanged.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    // the list can arrive after the cache connection
                    if (cacheService != null)
                    {
                        // A sync for the old list is cancelled before a new one starts, so at most
                        // one runs.
                        if (cacheTask != null) cacheTask.cancel(true);
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio339973.this;
                        cacheTask.execute();
                    }
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list, now carrying the saved modes, is written back through
                    // savePlaylist.
                    savePlaylist();
                    // When true, the service is given the list again here with trackIndex 0.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();

                    // Resume blinking when the service is paused on this list.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list could be loaded, so the list is rebuilt from resources through
                // the manager.
                expandPlaylist();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, as the expand
                // request already asked the manager to save, and the seek bar and blinking are not
                // refreshed. The spinner is hidden even when no list came back.
                boolean updateService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio339973_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (cacheService != null)
                    {
                        if (cacheTask != null) cacheTask.cancel(true);
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio339973.this;
                        cacheTask.execute();
                    }
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339973.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws for a name that
                // matches none. Only ERROR_EXPANDING acts, by hiding the spinner.
                String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            break;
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from the audio service to the controls. Every broadcast is
     * dropped while the service is unbound or plays another list, so this screen reflects only its
     * own list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) return;
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name; valueOf throws if it matches no
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    // Stopped resets the bar and time to zero, shows play, stops blinking and
                    // blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing resyncs through updateSeekBar, which also restarts the progress
                    // loop, and stops blinking.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    // Preparing shows the new title and the pause button, and zeros the position
                    // until playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current row's look follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions arrive in the SEEK_POSITION extra, 0 when missing, and are ignored
                // until the seek bar has been looked up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes no_track. Non-empty text arriving while the
                // service is stopped and the title shows something other than no_track is blanked;
                // for example, a stopped player sending a track name leaves an empty title.
                String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                if (status != null && status.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        status = "";
                    }
                }
                else
                {
                    status = getString(R.string.no_track);
                }
                setTrackTitle(status);
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the message; a broadcast without one changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
