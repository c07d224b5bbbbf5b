/*
 * Shows a playlist of audio tracks with play, pause, previous and next controls, a seek bar,
 * shuffle and repeat toggles, and a per-track context menu for track info, sounds, sharing and
 * cache actions. Playback runs in a bound AudioService and caching in a bound AudioCacheService.
 * Both are bound in onStart and unbound in onStop, as are three broadcast receivers that bring
 * service and playlist-manager events back to the screen. A playlist is built at once from
 * resource arrays or loaded and expanded by Audio340001_PlaylistManager through its static current
 * playlist. Shuffle and repeat modes persist in shared preferences.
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

import com.dradenor.MahmoudKhalilAlHusaryQuran.AudioService.PlaybackState;
import com.dradenor.MahmoudKhalilAlHusaryQuran.CacheItem.CacheState;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.AdvanceReason;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistSource;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.RepeatMode;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Button clicks, row context menus and row clicks all come back to this one activity through the
 * three listener interfaces, so the adapter created in refreshList receives this object for both
 * its menu and its click listener.
 */
public class Audio340001 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; when false,
     * playTrack binds again instead of only refreshing the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to the audio service is requested, before the connection arrives, so
     * onStart does not request a second bind; onStop unbinds when either this or serviceBound is
     * set, then clears both.
     */
    private boolean serviceStarted = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; nearly every
     * method checks it for null, because clicks and broadcasts can arrive before the connection
     * exists.
     */
    private AudioService audioService;

    /**
     * Cache service state: set when cacheConnection connects, cleared in onStop, read by the
     * context menu actions and by CacheSyncTask on its background thread.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows and edits; it is replaced by load and expand broadcasts, by the
     * resource build in onCreate, and by the service's own instance when onServiceConnected finds
     * that both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle; it is saved in the instance state and shown again in
     * onCreate, and the Stopped handling compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and reset in onPause.
     */
    private boolean configChanging;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Whether the track resource arrays need expansion by the playlist manager; when true, the
     * list goes through load, expand and save round trips instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears the
     * flag; onCreate resets it to false.
     */
    private boolean needsRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu holds the refresh item; startRefreshProgress swaps a
     * progress layout into its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed, so onCreateOptionsMenu
     * can start the progress once refreshMenuItem is known; it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * A context-menu sound request held while the write-settings and storage permission dialogs
     * run; -1 in either field means nothing is pending, and every outcome path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Placeholder colors until applyColors(-1) at the end of onCreate resolves them from the
     * toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int controlsBackgroundColor;

    /**
     * Gates for the context menu entries and the share action; onCreateItemContextMenu and
     * onContextItemSelected both check them, so an entry that is not offered is also not acted on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareActionShown = true;

    /**
     * Toggled on each blinker tick; when it is true the next tick makes the time view visible, and
     * when false it hides it.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so the runnables posted through it run on the thread that built
     * the activity, where the views and dialogs may be touched.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Resolved once in onCreate when still -1; used to fetch the app name for the share text
     * fallback.
     */
    int themeId = -1;

    /**
     * Refreshes the whole player strip from the service: the bar is looked up again on every call
     * because onStop drops the cached reference, and it is enabled only while the service plays
     * this screen's playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Max and progress come from the same scale the service reports; with duration
                // 300000 and position 150000 the thumb sits halfway, and TimeFormatter renders
                // both for the two time views.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // trackTitleView is null after playTrack or onStop drops it, which is when the
                    // title needs to be filled again from the service's now-playing text.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    String positionText;

                    // The service reports -1 when it has no position; that case shows the bar at 0
                    // and the text "0:00" instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progressUpdater loop only while playing; the loop
                    // reposts itself and ends on the first tick after playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is installed on each refresh; a user drag seeks the service
                // only when it plays this playlist, but the current-time text follows the thumb in
                // every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Play and pause visibility follow the same service state read above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The bar stays disabled while the service is missing or plays another playlist,
                // so it cannot seek a list this screen does not show.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Drives the blinking current-time text while paused; every place that stops it also sets the
     * view visible, because the last tick may have left it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * One tick of the progress loop: it copies the service position into the bar and the time text
     * and reposts itself after 1000 ms while the service is still playing; it does nothing once
     * onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            String formattedPosition;

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedPosition = TimeFormatter.format(position);
                        setCurrentTimeText(formattedPosition);
                    } else {
                        seekBar.setProgress(position);
                        formattedPosition = "0:00";
                        setCurrentTimeText(formattedPosition);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the screen's
     * list, is reconciled with the service, redrawn and checked against the cache; a missing list
     * triggers expansion; errors end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compares the service's list with the old value of the field, before it is
                // replaced below; with no service the answer is false, and with a service that
                // holds no list it stays true.
                boolean samePlaylist = true;

                if (audioService == null) {
                    samePlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    samePlaylist = audioService.getPlaylist().isSameAs(playlist);
                }

                // The modes come from preferences before the field changes, so the loaded list
                // takes the user's saved shuffle and repeat settings instead of whatever it
                // carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio340001_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist reads the field too, so the field must already hold the
                    // loaded list at this point.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The list can arrive after the cache connection.
                    if (cacheService != null) {
                        // Cancels a sync still running over the old list before a new task scans
                        // the new one, so at most one task is referenced at a time.
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340001.this;
                        cacheSyncTask.execute();
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back through the manager so the file holds the modes just
                    // applied.
                    savePlaylist();

                    // When the service held the same playlist, it is handed the new instance again
                    // and its trackIndex reset, as at every handover in this class.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // Restores the paused blink after a reload, since the receiver's own Paused
                    // handling only runs when the state changes.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            // A paused service blinks the time text, as after a bind.
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the list is rebuilt from the resource arrays;
                // the answer returns as a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, minus the save, because expandPlaylist asks
                // the manager to save after expanding, and minus the seek bar and blink refresh.
                boolean samePlaylist = true;

                if (audioService == null) {
                    samePlaylist = false;
                } else if (audioService.getPlaylist() != null) {
                    samePlaylist = audioService.getPlaylist().isSameAs(playlist);
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio340001_PlaylistManager.getCurrentPlaylist();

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
                        cacheSyncTask.activity = Audio340001.this;
                        cacheSyncTask.execute();
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Runs even when the manager delivered no list, so the refresh spinner never stays
                // on after an expansion attempt ends.
                stopRefreshProgress();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; valueOf throws IllegalArgumentException for
                // a name outside PlaylistStatus, and a missing extra skips the switch entirely.
                String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;

                if (stateName != null) {
                    status = PlaylistStatus.valueOf(stateName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's events onto the player strip; every event is dropped unless the
     * service is playing this screen's playlist, so another list's playback cannot move this seek
     * bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                int playerTypeIndex = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // valueOf needs the state extra to be present and to name a PlaybackState
                // constant, or it throws.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Passing true shows pause and hides play, because the track is about to
                        // start.
                        updatePlayPauseButtons(true);

                        // Stops the blinking time text and shows it now, whatever state the
                        // last toggle left it in.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A new track starts from the beginning, so bar and text are zeroed before
                        // the first position update.
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing re-reads everything from the service, which also restarts the
                        // one-second progress loop.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Pausing starts the blinking time text; Playing, Preparing and Stopped
                        // each stop it again.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // The cached bar may have been dropped by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player blanks the title, except when the title already shows
                        // the no_track text, which stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusText = "";
                            setTrackTitle(statusText);
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row can show the state of its own
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates pushed by the service move the thumb and the time text
                // directly; a missing extra counts as position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track; while the service is stopped, other
                // text is blanked unless no_track is already shown, matching the Stopped case
                // above.
                String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title until the next title update.
                String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Gate used by the receivers and the transport buttons: true only when the service exists,
     * this screen has a list, and the two lists are the same playlist by isSameAs.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null)
            return false;

        if (playlist == null)
            return false;

        return playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();

            // With no list in the service there is nothing to reconcile, and the loaded list is
            // handed over directly.
            if (existingPlaylist != null) {
                Playlist.prepare();

                // Callers set the field to the loaded list first, so this asks whether the
                // service's list already matches the new one; only a non-matching list needs its
                // current track recovered.
                if (!existingPlaylist.matches(playlist)) {
                    // A different playlist in the service ends the method here, leaving the
                    // service's own list in place and untouched.
                    if (!existingPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only if its item is the one the
                    // service is actually playing; otherwise the playing item is searched for in
                    // the loaded list, first as an item and then by its uri.
                    int index = existingPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // For example, if the service plays an item found at index 4 of the
                            // loaded list, the loaded list's current index becomes 4, so its
                            // highlight follows the playing track.
                            index = loadedPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, whether not found or nothing playing, leaves the loaded
                    // list's current index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state onto the list, which savePlaybackState later
                // writes to preferences.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Every handover in this class resets trackIndex to 0 after setPlaylist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Builds the share text for one item. With title "T", artist "A", no album and year "1999",
     * the inner text is "T (A, 1999)". A URL item then gets a space and its path appended. Without
     * a title, the path alone is used. A non-empty result is wrapped in the listening_to string; a
     * null item, or one with no title and no path, yields "", so callers fall back.
     */
    private String buildTrackTitle(AudioItem item)
    {
        String trackTitle = "";

        if (item != null) {
            String title = item.title;
            boolean haveTitle = (title != null && title.length() > 0);

            if (haveTitle) {
                trackTitle = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Only the present parts are joined with ", " inside one pair of brackets: title
                // "T" with only album "B" becomes "T (B)", and with all three it becomes "T (A, B,
                // 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";

                    if (haveArtist) {
                        trackTitle += artist;

                        if (haveAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackTitle += album;

                        if (haveYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // For an item where isRemote is true, the uri goes after a single space so the
                // shared text carries the link.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }

            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Fills the fields that onPrepareDialog shows in the track info dialog. Artist, album and year
     * are always blanked here, so their rows stay hidden for any lookup that passes through this
     * method.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcastText;

        // The result is compared by reference with DownloadResult.empty(), so only a result with
        // its own stream data gets the status block.
        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");

            // With item title "A" and song title "B", the dialog title reads A, a blank line, then
            // B; an empty song title leaves only A.
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;

            // Five lines joined by the platform line separator: online or offline status, current
            // and unique listeners, peak, maximum and bitrate, each through a formatted string
            // resource.
            shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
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
     * Finishes a track-info lookup: the task and pending item are cleared at once, and the dialog
     * work is posted to the handler, so it runs on the activity's thread whichever thread calls
     * in.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds it fresh through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACKINFO);
                    setTrackInfo(item, result);
                    // Each newly shown info dialog starts scrolled to the top; only a recreation
                    // restores a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Starts the track at the given row: the list's current index is set first, then the service
     * gets the list and a play intent carrying TRACK_INDEX. Without an adapter item or a service,
     * only the current index changes.
     */
    private void playTrack(int position)
    {
        Intent intent = null;

        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
            // startService keeps the service alive on its own; the bind below only connects this
            // screen to it.
            startService(intent);

            // Dropping the cached view makes the next updateSeekBar fill the title from the
            // service again.
            trackTitleView = null;

            // When not bound, the bind is requested here and serviceStarted stops onStart from
            // binding again; when bound, the strip is refreshed at once.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps a SOUND_TYPE constant to its display name for toasts; any other value throws
     * IllegalArgumentException, and the callers only pass the three constants.
     */
    private String getSoundTypeName(int type)
    {
        String soundTypeName;
        int resourceId;

        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        soundTypeName = getString(resourceId);

        return soundTypeName;
    }

    /**
     * Runs when the audio service bind completes; it takes the service from the binder, refreshes
     * the strip, and reconciles the two playlists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // A service already paused on this playlist gets the blinking time text, since no
            // Paused broadcast will arrive for a state that already holds.
            if (isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A non-empty service list describing the same playlist wins: the screen adopts
                // that instance and the adapter shows it, keeping the service's current track and
                // order. A different non-empty list is left alone on both sides.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                } else {
                    // An empty or missing service list is replaced by this screen's list, with
                    // auto-play off so the handover starts nothing.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (needsRefresh) {
                    playTrack(0);

                    needsRefresh = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service bind completes: it queues the load of this screen's cache file
     * and starts a sync unless the playlist receiver already started one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            cacheService.queueLoad("Audio340001_cache.dat");
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio340001.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    private PlaylistLoader cacheCallback;

    /**
     * Builds the screen: inflates the control strip, wires the buttons, sets up the list, restores
     * saved state, then either builds the playlist at once or starts a manager load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio340001_activity_title);

        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsView != null) {
            // With NO_ID as the inflated id, the inflated layout keeps its own root id; if
            // inflation gives no view, the stub is hidden.
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout is expected to contain this RecyclerView; several methods use it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }

        boolean restartTrackInfoDialog = false;

        // Everything written in onSaveInstanceState is read back here; a pending track-info item
        // marks a lookup that was in flight, and the saved status text is shown again at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACKINFO);
            lastFailedUrl = savedInstanceState.getString(BUNDLE_LASTBADHTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACKINFO);
            if (pendingItem != null) {
                restartTrackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        needsRefresh = false;

        // If the manager is not already loading, an expandable playlist is loaded from file. The
        // normal maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, and 0 is passed instead while
        // a track-info dialog is showing or being restored.
        if (!Audio340001_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio340001_track_types, R.array.Audio340001_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                boolean forSWInfo = (!showingTrackInfo && !restartTrackInfoDialog);

                if (forSWInfo) {
                    loadPlaylist(24 * 60 * 60 * 1000);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // A non-expandable playlist is built here from the four resource arrays with the
                // same fixed id used by expandPlaylist, so the screen shows it without a broadcast
                // round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340001/playlist_817945_548182_340001";
                Playlist.PlaylistExpander chain = expander.fromResources(this, R.array.Audio340001_track_files, R.array.Audio340001_track_titles, R.array.Audio340001_track_descriptions, R.array.Audio340001_track_types);
                chain.source = PlaylistSource.AUTOMATIC;
                chain.shuffleMode = getShuffleMode();
                chain.repeatMode = getRepeatMode();
                chain.ownerClassName = getClass().getName();
                playlist = chain.build();

                refreshList();
            }
        } else {
            // A load is already running; a fresh start recomputes the flags, while a recreation
            // keeps those restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio340001_track_types, R.array.Audio340001_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running shows the spinner; if the menu does not exist yet,
            // startRefreshProgress only records the request.
            if (Audio340001_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes the colors come from the toolbar theme.
        applyColors(-1);

    }

    /**
     * The share item is pinned as an always-shown action with its icon, or removed; the refresh
     * item is kept, and picks up a deferred spinner, only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionShown) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
     * modes stored in preferences; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the
     * off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();

            if (submenu != null) {
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();

            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode)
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

                MenuItem item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; its OK button and cancel both clear
     * showingTrackInfo, so a closed dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACKINFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case DIALOG_GETTING_TRACKINFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup task and removes the dialog,
                // so a late result has no pending item to show.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });

                dialog = progress;
            }
            break;
            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the trackInfo
     * fields and hides any section whose text is empty; for the progress dialog it starts the
     * lookup task for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACKINFO:
            {
                // Nothing is filled while showingTrackInfo is false or before the dialog view has
                // been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // a blank heading.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, divider line and text share one visibility: all
                    // visible with text, all GONE without it.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new text has been
                                // laid out; scrolling at once could be clamped to the old, shorter
                                // content.
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }

            }
            break;
            case DIALOG_GETTING_TRACKINFO:
            {
                final AudioItem item = pendingItem;

                if (item != null) {
                    // A live stream's metadata is read from the stream by a network task, unless
                    // its URL equals lastFailedUrl, in which case the dialog opens at once with an
                    // empty result.
                    if (item.type.isLiveStream()) {
                        // It's a Web stream, so scan it for title, etc.
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener callback = new Audio340001DownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Non-stream items are read locally, from the app's assets or from a file
                        // path, and report through the same TrackInfoListener.
                        pendingItem = item;
                        TrackInfoListener callback = new Audio340001TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;

                            try {
                                String filePath = item.uri;

                                String playlistFolder = playlist != null ? playlist.folder : null;

                                // A playlist folder prefixes the asset path: folder "audio" and
                                // uri "t1.mp3" open "audio/t1.mp3"; a null or empty folder opens
                                // the uri as it is.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    filePath = playlistFolder + "/" + filePath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filePath);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio340001ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // There is no item to look up, so the progress dialog is removed and the failure
                    // told.
                    if (handler != null) {
                        handler.post(new Audio340001TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
            default:
            {
            }
            break;
        }
    }

    /**
     * Connects the screen each time it becomes visible: binds the audio service unless a bind is
     * already active or requested, binds the cache service, registers the three receivers and
     * refreshes the strip.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so that the row cache actions reach it directly.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // onStop unregisters each receiver and sets its field to null, so each start registers
        // exactly one instance of each.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Writes scroll position and playback state whenever the screen leaves the foreground, which
     * covers both rotation and leaving the app.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate restores. The info dialog's scroll offset is read live from its view
     * only while it shows; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(BUNDLE_GETTING_TRACKINFO, pendingItem);

        outState.putString(BUNDLE_LASTBADHTML, lastFailedUrl);

        outState.putBoolean(BUNDLE_SHOWING_TRACKINFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(BUNDLE_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a value written under one key can
     * only be read back under the same key.
     */
    private static final String BUNDLE_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String BUNDLE_LASTBADHTML = "LastBad7Html";
    private static final String BUNDLE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Preference file for the shuffle and repeat modes; scroll and playback state go to the
     * separate activity-private file returned by getPreferences.
     */
    private static final String PREFS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity";

    /**
     * False for a null URL and for the URL held in lastFailedUrl; true otherwise.
     */
    private boolean isNewUrl(String url)
    {
        boolean result = false;

        if (url != null) {
            result = !url.equals(lastFailedUrl);
        }

        return result;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tears down what onStart set up. An expandable list is saved first unless a save is already
     * running, and the cache sync is cancelled before the services go away.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio340001_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind is active or merely requested, then clears both flags so onStart
        // binds again.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // The blinker is stopped and the time view forced visible, so a pause blink never leaves
        // it hidden while the screen is away.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cache service is bound in every onStart, so it is unbound in every onStop to keep
        // the pair balanced.
        unbindService(cacheConnection);
        cacheServiceBound = false;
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

        // Cached views are dropped so the next start looks them up again; the progress loop ends
        // on its next tick because seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelling the lookup task here stops its result from reaching a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Returning to a stopped screen re-syncs an expandable list with the manager's last status:
     * EXPANDED expands again and SAVED reloads with the 86,400,000 ms maximum age; any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio340001_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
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
        return getString(R.string.Audio340001_activity_title);
    }

    /**
     * A background color of -1 keeps the controls' background unchanged; the text color is applied
     * in either case.
     */
    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(textColor);
    }

    // A text color of -1 means: take it from the toolbar theme.
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context context = ThemeUtils.getThemedContext(this, theme);

                activeColor = ThemeUtils.getTextColor(context);
            }
        } else {
            activeColor = textColor;
        }

        // Inactive starts equal to active and becomes the theme's secondary text color when the
        // toolbar theme resolves; a missing theme with textColor -1 also leaves activeColor at its
        // previous value.
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = ThemeUtils.getThemedContext(this, theme);

            inactiveColor = ThemeUtils.getSecondaryTextColor(context, activeColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        image = (ImageView)findViewById(R.id.prev);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the inactive color here; updateShuffleIcon and
        // updateRepeatIcon recolor them for the current modes.
        image = (ImageView)findViewById(R.id.indicator_shuffle);

        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

	@Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * SHUFFLE tints the indicator with the active color and keeps its drawable; SEQUENTIAL and any
     * other mode show the plain shuffle icon in the inactive color.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color;

        if (shuffleIndicator != null) {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's list, to the service's list and to preferences, then
     * updates the icon and optionally shows a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist svcPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();

        // The service's list is shuffled only when hasSameOrder says its order differs from the
        // screen's list, or when the screen has no list at all.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!svcPlaylist.hasSameOrder(playlist)) {
                        svcPlaylist.shuffle();
                    }
                } else {
                    svcPlaylist.shuffle();
                }

            }
        }

        updateShuffleIcon(shuffleMode);


        // commit writes the preference synchronously, so getShuffleMode reads the new value right
        // away.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        int color;

        if (repeatIndicator != null) {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Applies a repeat mode to the service, the screen's list, the icon and the REPEAT_MODE
     * preference, in that order, and toasts the message if one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One toast is reused, so tapping the toggles quickly replaces its text instead of queuing a
     * stack of toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves both OK and Cancel and tells them apart by which button was
     * pressed; the back key goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        Dialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        confirmDialog.show();
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when playing is true and the
     * service plays this playlist, play otherwise, for example while the service plays another
     * list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThis = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            int playVisibility = View.GONE;

            if (isPlayingThis) {
                playVisibility = View.GONE;
                playButton.setVisibility(playVisibility);
            } else {
                playVisibility = View.VISIBLE;
                playButton.setVisibility(playVisibility);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            int pauseVisibility = View.GONE;

            if (isPlayingThis) {
                pauseVisibility = View.VISIBLE;
                pauseButton.setVisibility(pauseVisibility);
            } else {
                pauseVisibility = View.GONE;
                pauseButton.setVisibility(pauseVisibility);
            }
        }
    }

    /**
     * Returns false only when the device reports PHONE_TYPE_NONE; without a TelephonyManager it
     * returns true.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    /**
     * Below Android M no runtime check exists, so writing settings counts as allowed; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Asks the user to grant write-settings; OK opens the system settings screen for this package
     * with request code 50, which onActivityResult handles, while Cancel or back clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            // Back from the write-settings screen: the permission is checked again, and if granted
            // the pending request continues to the storage permission step.
            case 50:
            {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        onTrackSelectedRequest(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The permission request code is the menu group, 1, 2 or 3, so each grant maps back to its
     * sound type. The pending index is used before being cleared, and it is cleared whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second permission step: without storage permission it shows a rationale dialog or requests
     * it directly, using the menu group as the request code; with permission it sets the sound at
     * once.
     */
    private void onTrackSelectedRequest(final int requestType, final int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio340001.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                    }
                                    break;
                                    default:
                                    {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Menu groups map to sound types: ringtone 1 to 1, notification 2 to 2, alarm 3 to 4.
            switch (requestType)
            {
                case MENU_GROUP_RINGTONE:
                    setAsSound(index, SOUND_TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setAsSound(index, SOUND_TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setAsSound(index, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Each entry's item id carries the track index and its group carries the action;
     * onContextItemSelected reads them back the same way. The ringtone entry is offered only on
     * devices with a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            int groupId = index;

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACKINFO, groupId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasPhoneRadio()) {
                    menu.add(MENU_GROUP_RINGTONE, groupId, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, groupId, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, groupId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, groupId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A negative row position is ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventKey();
        getString(R.string.Audio340001_activity_title);
    }

    /**
     * The item id is the track index and the group id selects the action; an id of -1 and any
     * group not listed go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem trackItem = null;

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Only the item is recorded here; showDialog triggers onPrepareDialog, which starts
            // the lookup for pendingItem.
            case MENU_GROUP_TRACKINFO:
            {
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        boolean isWeb = trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
            }
            break;
            // Each sound action first needs write-settings permission, then passes through
            // onTrackSelectedRequest for storage permission.
            case MENU_GROUP_RINGTONE:
            {
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        onTrackSelectedRequest(MENU_GROUP_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                }
            }
            break;
            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (notificationAllowed) {
                    if (canWriteSettings())
                        onTrackSelectedRequest(MENU_GROUP_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, index);
                }
            }
            break;
            case MENU_GROUP_ALARM_SOUND:
            {
                if (alarmAllowed) {
                    if (canWriteSettings())
                        onTrackSelectedRequest(MENU_GROUP_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, index);
                }
            }
            break;
            case MENU_GROUP_SHARE:
            {
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // An empty track title falls back to listening_to with the app name,
                            // so the shared text is never empty.
                            String title = buildTrackTitle(trackItem);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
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
            }
            break;
            // Only downloadable, non-live items are downloaded. A bound cache service is called
            // directly; otherwise a DOWNLOAD intent starts the service with the same uri and
            // auto-play flag.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable()) {
                        if (!trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventKey();
                            getString(R.string.Audio340001_activity_title);
                        }
                    }
                }
            }
            break;
            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable()) {
                        if (!trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            }
            break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                if (playlist != null) {
                    if (cacheService != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                }
            }
            break;
            case MENU_GROUP_DELETE_FROM_CACHE:
            {
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_ITEM:
            {
                playTrack(index);

                getEventKey();
                getString(R.string.Audio340001_activity_title);
            }
            break;
            // Stop and pause act only when the row is the current track of the playlist the
            // service is playing.
            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case MENU_GROUP_PAUSE:
            {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
            break;
            // On the current track of the service's playlist, playback seeks to 0 and the stored
            // progress is reset; on any other row only the cache progress is reset, and only when
            // the cache service is bound. Rows redraw only if something changed.
            case MENU_GROUP_CLEAR_PROGRESS:
            {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean same = playlist.isSameAs(audioService.getPlaylist());

                    if (same && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets a track as ringtone, notification or alarm through SetRingtoneService. It needs mounted
     * external storage, a list and a valid index, and refuses live streams and, on devices without
     * a phone radio, ringtones; each refusal explains itself in a toast.
     */
    private void setAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(soundType);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    } else {
                        boolean allowed = true;

                        if (!hasPhoneRadio()) {
                            if (soundType == SOUND_TYPE_RINGTONE) {
                                allowed = false;
                            }
                        }

                        if (allowed) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(soundType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Stores the first fully visible row, with -1 stored as 0, for refreshList to scroll back to,
     * plus the list's playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();

                }
            }
        }
    }

    /**
     * Routes the control strip. Previous and next go to the service only when it plays this
     * playlist; otherwise they move only the list's own current track and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = null;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the list's current index, or 0 without a list.
                    int playIndex = 0;

                    if (playlist != null)
                        playIndex = playlist.getCurrentIndex();

                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getString(R.string.Audio340001_activity_title);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else    if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else    if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays. Its static current
     * playlist is first seeded with the id, source and modes; the arrays travel as extras, and the
     * manager saves the result and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340001_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340001/playlist_817945_548182_340001";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio340001_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340001_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340001_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340001_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340001_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340001_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * The manager saves whatever its static current playlist holds, so the screen's list is placed
     * there before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.action.SAVE", null, this, Audio340001_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340001_playlist.json");
        Audio340001_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a load of the playlist file; the manager answers with PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED, which leads to an expansion, or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340001.PlaylistManager.action.LOAD", null, this, Audio340001_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340001_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * With the refresh item present, its action view becomes a spinner; without it, the request is
     * kept in progressWhenReady until the menu is created.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Handles the options menu. Shuffle entries, unhandled repeat entries and unknown ids also go
     * to the base class, and false is returned only when it declines too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = true;

        switch (id)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before expanding, so the rebuilt list scrolls back to
            // it in refreshList.
            case R.id.refresh:
            {
                savePlaybackState();

                expandPlaylist();

                getEventKey();
                getString(R.string.Audio340001_activity_title);
            }
            break;
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.share:
            {
                // Shared text is the service's now-playing text wrapped in listening_to, excluding
                // no_track, followed by the uri for an item where isRemote is true; without a
                // track it comes from the list's current item, and the last fallback is the app
                // name.
                String title = "";

                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1)
                            title = buildTrackTitle(playlist.getCurrentItem());
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reconciles cache entries with the playlist off the main thread, reading the activity's
     * fields directly. It returns whether any entry changed, so rows redraw only when needed, and
     * it checks for cancellation before each item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio340001 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean anySaved = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;

            if (playlist != null && cacheService != null) {
                boolean oneItemPlaying = false;
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem = null;

                // Without the audio service only the saved flags are checked; with it, download
                // and play states are reconciled too.
                if (audioService != null) {
                    oneItemPlaying = playlist.isSameAs(audioService.getPlaylist());

                    if (oneItemPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, an empty item stands in as current
                        // so no row counts as the playing one.
                        currentItem = AudioItem.empty();
                    }

                    int size = playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);

                        if (item != null)    {
                            String path = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);

                            if (cacheService.hasItem(path)) {
                                CacheItem cacheItem = cacheService.getItem(path);

                                // A saved flag survives only while caching is on and the cached
                                // file exists: saved, caching on and file present keeps it; a
                                // missing file or caching off clears it.
                                if (cacheItem.saved && (!keepCached || !(path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists()))) {
                                    cacheService.setItemSaved(path, false);
                                    anySaved = true;
                                }

                                // With auto-download on, a QUEUED entry starts downloading if the
                                // item is downloadable and not live; a PLAYING or STREAMING entry
                                // for any track other than the one playing is set STOPPED.
                                if (autoDownload && cacheItem.state == CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.downloadFile(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheItem.state == CacheState.PLAYING || cacheItem.state == CacheState.STREAMING) {
                                    if (!oneItemPlaying || !isSameItem) {
                                        cacheService.setItemState(path, CacheState.STOPPED);
                                        anySaved = true;
                                    }
                                }
                            }

                            // The playing item's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other service state
                            // leaves the entry as it is.
                            if (oneItemPlaying && isSameItem) {
                                CacheState newState = CacheState.STOPPED;
                                boolean needToChange = true;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheState.PAUSED;
                                } else {
                                    needToChange = false;
                                }

                                if (needToChange) {
                                    cacheService.setItemState(path, newState);
                                    anySaved = true;
                                }
                            }

                        }
                    }

                } else {
                    int size = playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String path = item.uri;

                            if (cacheService.hasItem(path)) {
                                CacheItem cacheItem = cacheService.getItem(path);

                                if (cacheItem.saved) {
                                    if (!keepCached || !(path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists())) {
                                        cacheService.setItemSaved(path, false);
                                        anySaved = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(anySaved);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object param) {
            boolean anySaved = ((Boolean)param).booleanValue();

            // A cancelled task changes no views, because a newer task or onStop has replaced it.
            if (!isCancelled() && anySaved) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the current list: the adapter is created once and later only given the new list, then
     * the view scrolls to the row savePlaybackState stored.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340001));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int idx = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(idx);
            }
        }

        // A pending refresh starts track 0 when the service is stopped, or paused on another
        // playlist; playback of this list is not restarted, and the flag is then cleared.
        if (needsRefresh && playlist != null && audioService != null) {
            boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
                playTrack(0);
            }

            needsRefresh = false;
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is stored in statusText even while the view is missing, so it is saved and shown
     * again later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The stored name decides the mode, with OFF when none is stored; valueOf throws for a name
     * that is not a RepeatMode. The list and service fallbacks apply only when no preferences
     * object is returned.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    // Activity-specific variables and/or constants

    private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();

    /**
     * Group ids for context menu entries; ringtone, notification and alarm also serve as
     * permission request codes, so those three must stay distinct from each other.
     */
    private static final int MENU_GROUP_TRACKINFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ITEM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR_PROGRESS = 18;
    /**
     * Managed dialog ids; any other id goes to the base class in onCreateDialog.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * Sent to SetRingtoneService as the RINGTONE_TYPE extra; getSoundTypeName accepts only these
     * three values.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * The one running or last started sync; it is replaced after each new list and cancelled and
     * cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track info state: filled by setTrackInfo, saved and restored across recreation, and read by
     * onPrepareDialog each time the info dialog is shown.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in flight: set by the context menu, cleared by showTrackInfo, by
     * cancelling the dialog, by asset errors and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNewUrl to skip network lookups for this stream URL; volatile, so reads see the
     * latest write from any thread.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog should show; it is saved across recreation and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

}
