/*
 * Shows one audio playlist in a RecyclerView under a control bar with play, pause, previous, next,
 * shuffle, repeat, a seek bar and time labels. Playback runs through a bound AudioService, and
 * per-track download and progress state runs through a bound AudioCacheService. The playlist is
 * built at once from string-array resources, or, when the resources call for expansion, it is
 * loaded, expanded and saved by the playlist manager service, whose results arrive as broadcasts.
 * AudioServiceReceiver turns service broadcasts into control updates, a one-second poller moves
 * the seek bar, and PlaylistCacheTask reconciles cache flags with what is playing. onStart binds
 * both services and registers the receivers, and onStop saves the playlist and undoes that binding
 * and registration.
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
 * Acts as the click listener for the control-bar buttons and as the adapter's row-click and
 * context-menu listener. Views looked up with findViewById are cached in fields and fetched again
 * when the field is null, because onStop clears trackTitleView and seekBar. The shown playlist and
 * the service's playlist are kept apart and compared with isSameAs before either one drives the
 * other.
 */
public class Audio340056 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, so it only reacts while the activity is
     * started. Every broadcast is dropped unless the service's playlist is the same as the one
     * shown here, so playback of another list never moves this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            String value;
            boolean current = isCurrentPlaylistPlaying();

            if (current == false) {
                return;
            }

            // The STATE extra carries an AudioService.PlaybackState constant name, and valueOf
            // throws if the extra is missing or is not such a name.
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                value = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Paused shows the play button and starts blinking the current-time label,
                    // which marks a paused track.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    // refreshPlayerUi reads the duration and position again and restarts the
                    // one-second progress poller. The blinker is stopped and the label forced
                    // visible, because a blink may have left it invisible.
                    case Playing: {
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // A new track is being prepared, so the title comes from the service and the
                    // seek bar and time go back to zero before any position arrives. The pause
                    // button shows already, so the user can stop a slow start.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // onStop nulls seekBar, so a stop that arrives after restarting may need a
                        // fresh lookup.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it does not already read the no_track
                        // text, so that message is kept after a stop.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every row is rebound so each can show the new playback state. recyclerView is
                // set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's maximum, which
                    // refreshPlayerUi sets from audioService.getDuration().
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                value = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. A real text that arrives while
                // the service is stopped and the title is not no_track is blanked instead: for
                // example "Track 1" sent after a stop gives "", so a stopped player does not show
                // a stale title.
                if ((value == null) || (value.length() == 0)) {
                    value = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                          (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                    value = "";
                }

                setTrackTitle(value);
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                // The error text takes the title slot and stays until the next title change. A
                // broadcast without a message leaves the title as it is.
                value = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");

                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results for the load, expand, save and error actions listed
     * in onStart's filter, and installs any loaded or expanded list as the shown playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replaceQueue is worked out against the list shown before this broadcast. It ends
                // true only when the service exists and holds no list or the same list. For
                // example, no service gives false, and a service playing another playlist gives
                // false, so that playback is left alone.
                boolean replaceQueue = true;

                // only hand the new list to the service when it is idle or already plays this list
                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameAs(playlist) == false))) {
                    replaceQueue = false;
                }

                // The modes are read from preferences before the loaded list is installed, so the
                // user's current shuffle and repeat choice overrides whatever modes the saved list
                // carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager exchanges the list through a static current playlist rather than
                // through the intent.
                Playlist loaded = Audio340056_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // syncPlaylistState moves the loaded list's current index and playback state
                    // to match what the service is playing, and then refreshList rebinds the
                    // adapter to it.
                    syncPlaylistState(playlist);
                    refreshList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null) {
                        // An AsyncTask runs only once, so a new task is made each time. Any
                        // running one is cancelled first so two tasks do not race on the cache
                        // flags.
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new PlaylistCacheTask();
                        cacheTask.owner = Audio340056.this;
                        cacheTask.execute();
                    }

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The list is saved again right away with the modes that were just applied.
                    savePlaylistState();

                    // replaceQueue is true only when audioService is non-null, so the calls below
                    // cannot hit a null service.
                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlayerUi();

                    // A service found paused on this list makes the time label blink again, just
                    // as the Paused broadcast does.
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager has no loaded list, the list is built by expansion instead, and
                // that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same as the loaded branch, except that the list is not saved here, since the
                // EXPAND intent asks the manager to save after expanding, and the spinner is
                // stopped even when no list came back.
                boolean replaceQueue = true;

                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameAs(playlist) == false))) {
                    replaceQueue = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio340056_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistState(playlist);
                    refreshList();
                    if (cacheService != null) {
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new PlaylistCacheTask();
                        cacheTask.owner = Audio340056.this;
                        cacheTask.execute();
                    }

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name. Only ERROR_EXPANDING stops the spinner,
                // because expandPlaylist is the call that started it.
                String value = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");

                if (value != null) {
                    switch (PlaylistStatus.valueOf(value)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Reconciles the cache service's per-track flags with the playlist and the player, off the UI
     * thread. Each instance runs once: the caller makes a new task, sets owner and calls execute.
     * onPostExecute then runs on the UI thread and redraws the list only when something changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio340056 owner;

        private boolean fileExists (AudioCacheService cacheService, String url) {
            // A null or empty URL counts as missing without touching the disk. Otherwise the file
            // at the cache path for that URL decides.
            return((url != null) && (url.length() > 0) && new File(cacheService.getItemPath(url)).exists());
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The owner's fields are copied once, so a list or service swapped on the UI thread
            // during the loop does not change what this run works on.
            Playlist playlist = owner.playlist;
            AudioCacheService cacheService = owner.cacheService;
            AudioService audioService = owner.audioService;
            boolean changed = false;

            // Nothing is reconciled without both a playlist and a bound cache service, and the
            // result is then false.
            if ((playlist != null) && (cacheService != null)) {
                boolean keepSavedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // curItem is the service's current item only when the service plays this very
                    // list. Otherwise the empty item stands in, so no entry compares as current.
                    boolean match = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem curItem = match ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // isCancelled is checked on every pass, so onStop or a newer task stops the
                    // walk part-way.
                    for (int index = 0; (index < count) && (isCancelled() == false); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(curItem);

                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // drop the saved flag when saved files are not kept or the cached file is gone
                                if (cacheItem.saved && ((keepSavedFiles && fileExists(cacheService, url)) == false)) {
                                    // The saved flag survives only when saved files are kept and
                                    // the file still exists. For example, keepSavedFiles true with
                                    // the file gone clears it, and keepSavedFiles false clears it
                                    // whether or not the file exists.
                                    cacheService.setItemSaved(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Auto-download starts only queued entries that are downloadable
                                // and not live streams.
                                if ((autoDownload == true) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable() == true) && (item.type.isLiveStream() == false)) {
                                        cacheService.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                          (state == CacheItem.CacheState.STREAMING))
                                           &&
                                          ((match == false) || (current == false))) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // current item of the playing list is left over from earlier
                                    // playback, so it goes back to STOPPED.
                                    cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Only the current item of the playing list gets a live state:
                            // STREAMING or PLAYING while the service plays, PAUSED while it is
                            // paused. A stopped service leaves the row's state as it is.
                            if ((match == true) && (current == true)) {
                                if (audioService.isPlaying() == true) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service nothing is known about playback, so only the saved
                    // flags are checked.
                    int count = playlist.size();

                    for (int index = 0; (index < count) && (isCancelled() == false); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.hasItem(url) && cacheService.getItem(url).saved &&
                                ((keepSavedFiles && fileExists(cacheService, url)) == false)) {
                                cacheService.setItemSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return(new Boolean(changed));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute (Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled run or one with no change skips the redraw. owner.recyclerView is
            // checked because the task can finish after the views have gone away.
            if ((isCancelled() == false) && changed && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Group ids for context-menu entries. Each entry's item id is the playlist index of the row it
     * was opened on, and onContextItemSelected switches on the group to pick the action.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFORMATION = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_SAVE = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_PROGRESS = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;
    /**
     * These request codes also serve as the pending sound type, so the permission request code
     * equals the type and onRequestPermissionsResult maps it back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * The request code for the system write-settings screen, handled in onActivityResult and kept
     * apart from the three permission codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The id of the progress dialog shown while track information is fetched. The
     * track-information dialog itself uses id 2.
     */
    private static final int GETTING_INFO_DIALOG = 3;
    private static AndromoActivity.AdPolicy activityHelper = new AndromoActivity.AdPolicy();

    /**
     * Each tick flips the current-time label. blinkOff starts false, so the first tick hides the
     * label and the next one shows it. Stop callers set the label back to VISIBLE afterwards,
     * since the timer may stop while it is hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOff ? View.VISIBLE : View.INVISIBLE);
                blinkOff = !blinkOff;
            }
        }
    });

    private int barColor;
    /**
     * The last text given to setTrackTitle. Receivers compare it with no_track, and it is saved
     * under StatusText to restore the title after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistCacheTask cacheTask;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the next refreshList or service connection starts track 0. onCreate sets it to
     * false.
     */
    private boolean reloadPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * honours it, and it is saved under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    private boolean needsRefresh;
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * The sound type and row waiting on a permission or settings result. The value -1 means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    @Override
    public final void onItemClick (int index) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        getString(R.string.Audio340056_activity_title);
    }

    /**
     * This builds the share text for a track: the title, then the non-empty artist, album and year
     * in parentheses, then the URL when the item shows it. For example, title "T", artist "A" and
     * year "Y" give "T (A, Y)". Without a title, the URL alone is used whether or not the item
     * shows it. A non-empty result is passed through the listening_to string; an empty one is
     * returned as it is.
     */
    private String describeTrack (AudioItem info) {
        String desc = "";

        if (info != null) {
            String title = info.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = info.artist;
                String album = info.album;
                String year = info.year;
                boolean showArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
                boolean showAlbum = ((album != null) && (album.length() > 0)) ? true : false;
                boolean showYear = ((year != null) && (year.length() > 0)) ? true : false;

                if ((showArtist == true) || (showAlbum == true) || (showYear == true)) {
                    desc = title + " (";

                    if (showArtist == true) {
                        desc = desc + artist;
                        if (showAlbum == true) {
                            desc = desc + ", " + album;
                        }
                        if (showYear == true) {
                            desc = desc + ", " + year;
                        }
                    }
                    else if (showAlbum == true) {
                        desc = desc + album;
                        if (showYear == true) {
                            desc = desc + ", " + year;
                        }
                    }
                    else if (showYear == true) {
                        desc = desc + year;
                    }

                    desc = desc + ")";
                }
                else {
                    desc = title;
                }
                if (info.isRemote() == true) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }

                    desc = desc + info.uri;
                }
            }
            else if ((info.uri != null) && (info.uri.length() > 0)) {
                desc = info.uri;
            }
        }

        // A non-empty description is formatted into listening_to, and an empty one stays "" so
        // callers can put in their own fallback text.
        return((desc.length() > 0) ? getString(R.string.listening_to, desc) : "");
    }

    /**
     * freshness is a maximum age in milliseconds for the saved copy of the playlist file. The
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist (long freshness) {
        // load the playlist
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.action.LOAD", null, this, Audio340056_PlaylistManager.class);

        // set the playlist name
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340056_playlist.json");

        // only accept a saved playlist younger than the given age
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);

        // start service to load playlist
        startService(intent);
    }

    @Override
    protected final String getActivityType (){
        return "Audio";
    }

    /**
     * Always returns "audio_event", the lower-cased "Audio" plus "_event".
     */
    private static String eventName () {
        return("Audio".toLowerCase() + "_event");
    }

    /**
     * Returns true only for a non-null value that differs from lastFailedUrl. Null always counts as
     * already seen.
     */
    private boolean isNewUrl (String html) {
        if ((html == null) || (html.equals(lastFailedUrl) == true)) {
            return(false);
        }

        return(true);
    }

    /**
     * Fills the fields that onPrepareDialog shows in track-information dialog 2. The result is
     * compared by reference with DownloadResult.empty(). With a real result, any song title
     * follows the track title after two line separators, and five metadata lines follow: online
     * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * set to "" so their rows are hidden.
     */
    private void setTrackInfo (AudioItem info, DownloadResult result) {
        String shoutcast;

        if ((result != null) && (result != DownloadResult.empty())) {
            String separator = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = info.title + separator + separator + result.getSongTitle();
            }
            else {
                trackInfoTitle = info.title;
            }

            shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + separator;
            shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + separator;
            shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + separator;
            shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }
        else {
            trackInfoTitle = info.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = info.description;
    }

    /**
     * May be called by the info listeners away from the UI thread, so the dialog work is posted to
     * handler. currentTask and pendingItem are cleared first, so a saved state no longer restarts
     * the lookup and a progress-dialog cancel does not cancel a task that has finished.
     */
    void showTrackInfo (final AudioItem info, final DownloadResult result) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown. The scroll offset
                    // is reset so a new track's description opens at the top.
                    removeDialog(GETTING_INFO_DIALOG);
                    setTrackInfo(info, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(info.uri);
                }
            });
        }
    }

    /**
     * Called from onPause and before a refresh. refreshList scrolls back to listIndex when it next
     * binds the list. The value NO_POSITION, seen when no row is fully visible, is stored as 0.
     */
    private void saveListPosition () {
        if (layoutManager != null) {
            // store the index of the first fully visible item
            int first_pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first_pos == RecyclerView.NO_POSITION) {
                first_pos = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", first_pos);

                    // store the playlist state
                    if (playlist != null) {
                        // The playback state is kept as the enum constant's name, together with
                        // the current index, -1 when none.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes at once, while the activity is still pausing.
                    ed.commit();
                }
            }
        }
    }

    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().
            show();
    }

    /**
     * Stores the request so an asynchronous permission result can finish it later. The type
     * doubles as the request code. Without WRITE_EXTERNAL_STORAGE it either explains first, where
     * OK requests and Cancel or back clears the pending pair, or requests straight away. With the
     * permission granted it sets the sound at once and clears the pending pair.
     */
    private void setRingtoneWithPermission (final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE: {
                                                  ActivityCompat.requestPermissions(Audio340056.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                                      public final void onCancel(DialogInterface dialog) {
                                          pendingRingtoneType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
            }
        }
        else {
            // Maps a request-code type to its RingtoneManager sound type, and an unknown type does
            // nothing.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_NOTIFICATION: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_ALARM: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the user to the system's write-settings screen for this app. onActivityResult with
     * REQUEST_WRITE_SETTINGS then re-enters setRingtoneWithPermission if the permission was given.
     * A decline or cancel clears the pending pair.
     */
    private void requestWriteSettings (int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                          intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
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
                              public final void onCancel(DialogInterface dialog) {
                                  pendingRingtoneType = -1;
                                  pendingTrackIndex = -1;
                              }
                          }
        );
    }

    private boolean isCachedFileAvailable (String url) {
        // False without a bound cache service or with an empty URL. Otherwise it checks the cached
        // file's path on disk.
        return((cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getItemPath(url)).exists());
    }

    // aligns the loaded playlist with what the audio service is currently playing
    private void syncPlaylistState (Playlist loaded) {
        // Without a service or a list nothing happens. When the service holds no list at all, the
        // loaded list is handed over without any index matching.
        if ((audioService != null) && (loaded != null)) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepare();

                if (current.matches(playlist) == false) {
                    // The service plays another playlist altogether, so the loaded list is left
                    // untouched and the service keeps its own list.
                    if (current.isSameAs(loaded) == false) {
                        return;
                    }

                    // The service's current index is used as it is while its entry is still the
                    // service's current item. Otherwise the loaded list is searched for that item,
                    // first by item and then by uri, and -1 results when there is no item or no
                    // match.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || (AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()) == false)) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the loaded list's own current index
                    // alone.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's playback state, so its rows show what is
                // really playing.
                loaded.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.trackIndex = 0;
        }
    }

    private void showToast (String message) {
        // One Toast is reused and its text replaced, so quick messages update in place rather than
        // queueing one after another.
        if ((message != null) && (message.length() > 0)) {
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
     * True whenever the service holds the same list as the one shown, including when it is stopped
     * or paused. It does not mean audio is sounding.
     */
    private boolean isCurrentPlaylistPlaying () {
        if ((audioService != null) && (playlist != null)) {
            Playlist aService = audioService.getPlaylist();
            return(playlist.isSameAs(aService));
        }

        return(false);
    }

    private boolean canWriteSettings () {
        boolean allow = true;

        // Before API 23 (M) there is no runtime check, so writing system settings counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        }

        return(allow);
    }

    private boolean hasCellularRadio () {
        boolean hasRadio = true;
        // Without a telephony service the device is assumed to have a radio. Only PHONE_TYPE_NONE
        // returns false.
        Object object = getSystemService(Context.TELEPHONY_SERVICE);

        if (object != null) {
            TelephonyManager telephony = (TelephonyManager) object;

            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }

        return(hasRadio);
    }

    private void startRefreshSpinner () {
        // start the refresh spinner now, or once the menu item exists
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner () {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshSpinning = false;
    }

    private void setCurrentTime (String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime (String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle (String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void playTrack (int index) {
        if (playlist != null) {
            // The index is set on the shown list even when nothing is sent to the service below.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Playback starts only for a row the adapter can return and while a service exists. The
        // list and TRACK_INDEX go to the service, which plays that row.
        if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing trackTitleView makes refreshPlayerUi fetch the view again and set the title
            // from the service's now-playing text.
            trackTitleView = null;

            // An unbound service is bound here and the call returns. onServiceConnected refreshes
            // the controls once the connection exists.
            if (serviceBound == false) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    private void applyThemeColors (int color) {
        // -1 asks for the toolbar theme's text colour. If the theme attribute cannot be resolved,
        // activeIndicatorColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeIndicatorColor = color;
            }
        }
        else {
            activeIndicatorColor = color;
        }

        // The inactive colour falls back to the active one and is then replaced by the theme's
        // secondary text colour when the theme resolves.
        inactiveIndicatorColor = activeIndicatorColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIndicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeIndicatorColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIndicatorColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeIndicatorColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour. updateShuffleIcon and updateRepeatIcon
        // switch them to the active colour when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeIndicatorColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that there is a playlist, that the index
     * is valid, that the track is not a live stream and, for a ringtone, that the device has a
     * cellular radio. Each failure shows its own toast. On success SetRingtoneService gets the
     * item, the playlist folder and the type, and its result comes back as a broadcast.
     */
    private void setTrackAsSound (int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem info;

                if (playlist.isValidIndex(trackIndex)) {
                    info = playlist.getItem(trackIndex);
                }
                else {
                    info = null;
                }

                if (info != null) {
                    if (info.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ((hasCellularRadio() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", info);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds ThemeColors.getThemeId once onCreate has set it, and is passed to getAppName for the
     * fallback share text.
     */
    int sessionId = -1;

    private int activeIndicatorColor = 0xDFFFFFFF;
    private int inactiveIndicatorColor = 0xDFFFFFFF;

    /**
     * bindRequested is set as soon as bindService is called, so onStart and playTrack do not bind
     * twice before the connection arrives. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder exposes the service through serviceReference.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The cache state for this playlist's file is queued for loading. If no reconciliation
            // task exists yet, one starts now, and the playlist receivers start another once a
            // list arrives.
            cacheService.queueLoad("Audio340056_cache.dat");
            if (cacheTask == null) {
                cacheTask = new PlaylistCacheTask();
                cacheTask.owner = Audio340056.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * The trackInfo fields hold the text of the track-information dialog between setTrackInfo and
     * onPrepareDialog, and they are saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose information is being fetched, and currentTask is the running
     * lookup that cancel and onDestroy stop.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * isNewUrl compares against this, so an equal URL is not fetched again. It is saved under
     * LastBad7Html. volatile makes a write on one thread visible to others.
     */
    volatile String lastFailedUrl;

    /**
     * Throws for any type other than the three RingtoneManager types. The callers in this class
     * only pass those three.
     */
    private String getSoundTypeName (int type) {
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return(getString(resId));
    }

    private View trackInfoView;
    boolean showingTrackInfo;

    private void updatePlayPauseButtons (boolean playing) {
        // The pause button shows only when playing is true and the service holds this list. In
        // every other case the play button shows.
        int tracks = (playing && isCurrentPlaylistPlaying()) ? 1 : 0;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (tracks == 1) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (tracks == 1) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = null;

        // The stored name defaults to SEQUENTIAL, and valueOf throws on a name that is not a
        // ShuffleMode constant. The fallbacks below apply only when the preferences object is
        // null.
        SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String shuffle = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffle);
        }

        if (mode == null) {
            if (playlist != null) {
                return(playlist.shuffleMode);
            }

            if (audioService != null) {
                return(audioService.getShuffleMode());
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return(mode);
    }

    private void updateShuffleIcon (Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color = 0;

            // SHUFFLE keeps whatever drawable is already set and only takes the active colour.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIndicatorColor;
                    break;
                }

                case SHUFFLE: {
                    color = activeIndicatorColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the shown list when SHUFFLE is chosen. The service's list is reshuffled only when
     * it is missing from the shown side or when hasSameOrder says its order differs from the shown
     * list. The mode is then stored under PLAYLIST_MODE for getShuffleMode. Menu items pass a null
     * message, so only the control-bar button shows a toast.
     */
    private void setPlaylistMode (Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist aService = null;
        if (audioService != null) {
            aService = audioService.getPlaylist();
        }

        if (aService != null) {
            aService.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = false;

                if (playlist != null) {
                    if (aService.hasSameOrder(playlist) == false) {
                        shuffle = true;
                    }
                }
                else {
                    shuffle = true;
                }

                if (shuffle == true) {
                    aService.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // save to shared preferences
        SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Works like getShuffleMode: the name is stored under REPEAT_MODE with OFF as the default, and
     * the fallbacks run only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String repeat = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeat);
        }

        if (mode == null) {
            if (playlist != null) {
                return(playlist.repeatMode);
            }

            if (audioService != null) {
                return(audioService.getRepeatMode());
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return(mode);
    }

    private void updateRepeatIcon (Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int color = 0;

            // OFF shows the plain repeat icon in the inactive colour, ONE_TRACK shows the
            // repeat-one icon, and ALL_TRACKS shows the plain icon, both of the last two in the
            // active colour.
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIndicatorColor;
                    break;
                }

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIndicatorColor;
                    break;
                }

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIndicatorColor;
                    break;
                }

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIndicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the shown list, redraws the icon and stores the mode
     * under REPEAT_MODE. A toast shows only for a non-empty message.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // save to shared preferences
        SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Stores a playlist built from the expander as the manager's current playlist, then sends
     * EXPAND with the four resource-array ids and asks for a save afterwards. The spinner started
     * here is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist () {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340056_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is given to the resource-built list in onCreate.
        expander.id = "Audio340056/playlist_817945_548182_340056";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio340056_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340056_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340056_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340056_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340056_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340056_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    private void refreshList () {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on first use and only gets the new list after that, so its
        // listeners stay in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340056));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Restores the row saved by saveListPosition, or row 0 when none was saved.
            int index = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A pending reload plays track 0 only when the service is stopped, or paused on another
        // list, so playback already running on this list is not interrupted. The flag is cleared
        // either way.
        if (reloadPending && (playlist != null) && (audioService != null)) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && (same == false))) {
                playTrack(0);
            }

            reloadPending = false;
        }
    }

    private void refreshPlayerUi () {
        // The seek bar is always fetched again here, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                // Without a track the bar goes back to 0 but stays enabled.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;

                    // A position of -1 means no position is known, and it shows as 0 and "0:00".
                    // The same applies to a duration of -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // The poller reposts itself every 1000 ms only while the service keeps
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on the list the service holds. The
                        // time label follows the drag in every case.
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // The seek bar is disabled while the service is missing or plays another list.
            seekBar.setEnabled(false);
        }
    }

    private void savePlaylistState () {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.action.SAVE", null, this, Audio340056_PlaylistManager.class);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340056_playlist.json");
        // The manager saves its static current playlist, so that is set to this list before the
        // SAVE intent starts the service.
        Audio340056_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkOff = false;
    /**
     * Created on the thread that builds the activity, so posted runnables such as the track-info
     * display run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation is recorded in onCreate.
     */
    private int displayRotation = -1;
    private Toast toast = null;

    /**
     * Polls the service once a second while it plays and moves the seek bar and time label. It
     * stops rescheduling once the service is not playing, or when seekBar is null after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connection the controls are refreshed before the lists are compared. An empty service
     * list gets ours. A service already holding this list lends its copy, so the activity, the
     * adapter and the service all work on one list. A service with another non-empty list is left
     * alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            // A service found paused on this list resumes the blinking time label.
            if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist apl = audioService.getPlaylist();

                if ((apl == null) || (apl.size() == 0)) {
                    // replace audioService's playlist with ours
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // the service already holds this list, so show the service's copy
                    if (playlist.isSameAs(apl)) {
                        // From here on the shown playlist is the service's own object, so index
                        // and mode changes made here reach it directly.
                        playlist = apl;

                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(apl);
                        }
                    }
                }

                // A pending reload plays track 0 as soon as the service exists.
                if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup is saved so onCreate can treat the new instance as busy.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo == true) {
            // The dialog's scroll offset is read only while the dialog shows, so onPrepareDialog
            // can scroll back to it.
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        configChanging = true;

        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean selected = true;
        // The item id carries the playlist index of the row the menu was opened on, and -1 falls
        // back to the superclass.
        int playlistIndex = item.getItemId();

        if (playlistIndex == -1) {
            return(super.onContextItemSelected(item));
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_CACHE_DELETE: {
                if (playlist != null) {
                    // delete the item from cache
                    AudioItem info = playlist.getItem(playlistIndex);

                    if (info != null) {
                        // The cache service is used directly when bound. Otherwise it is started
                        // with a DELETE intent for the same URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(info.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", info.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_CACHE_CANCEL: {
                // Cancelling needs a bound cache service. Without one nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    // cancel the file download
                    AudioItem info = playlist.getItem(playlistIndex);

                    if (info != null) {
                        cacheService.cancelDownload(info.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem info = playlist.getItem(playlistIndex);

                    // Only downloadable, non-live items are fetched. The third downloadFile
                    // argument is true here and false for download-and-save, matching the AUTOPLAY
                    // extra sent when the service is not bound.
                    if ((info != null) && info.isDownloadable() && (info.type.isLiveStream() == false)) {
                        if (cacheService != null) {
                            cacheService.downloadFile(info.uri, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", info.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);

                            startService(intent);
                        }

                        eventName();
                        getString(R.string.Audio340056_activity_title);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_SAVE: {
                if (playlist != null) {
                    AudioItem info = playlist.getItem(playlistIndex);

                    if ((info != null) && info.isDownloadable() && (info.type.isLiveStream() == false)) {
                        if (cacheService != null) {
                            cacheService.downloadFile(info.uri, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", info.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_RESUME: {
                playTrack(playlistIndex);

                eventName();
                getString(R.string.Audio340056_activity_title);
                break;
            }

            case CONTEXT_MENU_GROUP_PAUSE: {
                // Pause and stop act only on the row that is the current track of the list the
                // service holds. A request on any other row is ignored.
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_STOP: {
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_RESET_PROGRESS: {
                // The current track is also seeked to 0 on the player. Other rows only have their
                // stored progress reset, which needs the cache service, and the list is redrawn
                // only when something was reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                        // reset the player
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                        changed = true;
                    }

                    if (changed == true) {
                        // redraw list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_TRACK_INFORMATION: {
                if (playlist != null) {
                    AudioItem info = playlist.getItem(playlistIndex);

                    if (info != null) {
                        info.type.isLiveStream();
                        // Setting pendingItem before showDialog matters, because onPrepareDialog
                        // for GETTING_INFO_DIALOG reads it to start the lookup.
                        pendingItem = info;

                        // the progress dialog starts fetching the track information
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (ringtoneMenuEnabled == true) {
                    // Writing system settings is checked first and storage permission second. Each
                    // step that needs the user stores the pending type and row so the result
                    // callback can finish the job.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, playlistIndex);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, playlistIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled == true) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, playlistIndex);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, playlistIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                if (alarmMenuEnabled == true) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, playlistIndex);
                    }
                    else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, playlistIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    int resId = 0;

                    if (playlist != null) {
                        AudioItem info = playlist.getItem(playlistIndex);

                        if (info != null) {
                            // An item that yields no description falls back to listening_to with
                            // the app name.
                            String desc = describeTrack(info);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, ThemeColors.getAppName(this, sessionId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        }
                        else {
                            resId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        resId = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            default: {
                selected = super.onContextItemSelected(item);
                break;
            }
        }

        return(selected);
    }

    @Override
    public void onCreate (Bundle savedInstance) {
        // The superclass is expected to set the content view through setContentLayout, since the
        // views are looked up right after.
        super.onCreate(savedInstance);

        setActivityTitle(R.string.Audio340056_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            controls.setInflatedId(View.NO_ID);

            View view = controls.inflate();

            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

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

        ImageButton ibutton = (ImageButton) findViewById(R.id.prev);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }

        ibutton = (ImageButton) findViewById(R.id.next);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }

        ibutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }

        ibutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sessionId == -1) {
            sessionId = ThemeColors.getThemeId(this);
        }

        boolean isBusy = false;

        // Restores the dialog text, the pending lookup, the title and the refresh-menu flags. A
        // restored pending item marks the instance busy.
        if (savedInstance != null) {
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstance.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isBusy = true;
            }

            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstance.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        reloadPending = false;

        // While the manager is already loading or expanding, no second request is sent, and its
        // result broadcast delivers the list instead.
        if (Audio340056_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio340056_track_types, R.array.Audio340056_track_files);

            if (playlistExpandable == true) {
                // needsRefresh keeps the refresh action in the options menu. The load below
                // accepts a saved copy up to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) old, or
                // an age of 0 while a track-info dialog or lookup is being restored.
                needsRefresh = true;

                // load a fresh saved copy unless track info is pending
                loadPlaylist((showingTrackInfo || isBusy) ? 0 : (24 * 60 * 60 * 1000));
            }
            else {
                // A list that needs no expansion is built at once from the four resource arrays
                // and shown without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340056/playlist_817945_548182_340056";

                expander = expander.fromResources(this,
                                                  R.array.Audio340056_track_files,
                                                  R.array.Audio340056_track_titles,
                                                  R.array.Audio340056_track_descriptions,
                                                  R.array.Audio340056_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // Only a fresh start works out whether the list is expandable. A restored instance
            // keeps the flags it saved.
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio340056_track_types, R.array.Audio340056_track_files);
                needsRefresh = playlistExpandable;
            }

            // already expanding or loading but if expanding, kick off the spinner
            if (Audio340056_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts from the toolbar theme's colours. applyColors may replace them later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog (int dialogId) {
        Dialog dialog = null;

        if (dialogId == 2) {
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(cancelListener).create();
        }
        else if (dialogId == GETTING_INFO_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;

                        removeDialog(GETTING_INFO_DIALOG);
                    }
                }
            });

            dialog = progressDialog;
        }
        else {
            dialog = super.onCreateDialog(dialogId);
        }

        return(dialog);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable lists. A spinner requested before the menu
        // existed is started now.
        if (needsRefresh == true) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.createOptionsMenu(inflater, menu));
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();

        // detach from pending asynchronous task
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean selected = true;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.share: {
                String desc = "";

                // With a track loaded, the share text comes from the service's now-playing text
                // plus the URI of a remote item. Otherwise it comes from the shown list's current
                // item, and an empty result falls back to the app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
                        desc = getString(R.string.listening_to, title);
                    }

                    AudioItem info = audioService.getCurrentItem();
                    if ((info != null) && (info.isRemote() == true)) {
                        if (desc.length() > 0) {
                            desc = desc + " ";
                        }

                        desc = desc + info.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        desc = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, ThemeColors.getAppName(this, sessionId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);

                startActivity(intent);

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                intent = null;
                break;
            }

            case R.id.shuffle_mode_on: {
                // selected is set to false after the mode is applied, so the superclass still sees
                // the shuffle items.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                selected = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selected = false;
                break;
            }

            case R.id.repeat_mode_all: {
                // Without a playlist the repeat items are not applied here and are passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    selected = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    selected = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    selected = false;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first, so the expanded list's refreshList returns
                // to the same row.
                saveListPosition();
                expandPlaylist();

                eventName();
                getString(R.string.Audio340056_activity_title);
                break;
            }

            default: {
                selected = false;
                break;
            }
        }

        if (selected == false) {
            selected = super.onOptionsItemSelected(item);
        }

        return(selected);
    }

    @Override
    protected void onPause () {
        super.onPause();

        // Each pause stores the scroll position and playlist state in the activity's preferences.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog (int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Fills dialog 2 from the trackInfo fields. Each of the artist, album, year, metadata and
        // description sections is shown only when its text is non-empty, heading and divider
        // included.
        if (dialogId == 2) {
            if ((showingTrackInfo == true) && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artisth = trackInfoView.findViewById(R.id.artist_heading);
                View artistl = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artisth != null) {
                        artisth.setVisibility(View.VISIBLE);
                    }

                    if (artistl != null) {
                        artistl.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artisth != null) {
                        artisth.setVisibility(View.GONE);
                    }

                    if (artistl != null) {
                        artistl.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View alba = trackInfoView.findViewById(R.id.album_heading);
                View albl = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (alba != null) {
                        alba.setVisibility(View.VISIBLE);
                    }

                    if (albl != null) {
                        albl.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (alba != null) {
                        alba.setVisibility(View.GONE);
                    }

                    if (albl != null) {
                        albl.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View datea = trackInfoView.findViewById(R.id.year_heading);
                View datel = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (datea != null) {
                        datea.setVisibility(View.VISIBLE);
                    }

                    if (datel != null) {
                        datel.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (datea != null) {
                        datea.setVisibility(View.GONE);
                    }

                    if (datel != null) {
                        datel.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shouta = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutl = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shouta != null) {
                        shouta.setVisibility(View.VISIBLE);
                    }

                    if (shoutl != null) {
                        shoutl.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shouta != null) {
                        shouta.setVisibility(View.GONE);
                    }

                    if (shoutl != null) {
                        shoutl.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View desca = trackInfoView.findViewById(R.id.description_heading);
                View descl = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (desca != null) {
                        desca.setVisibility(View.VISIBLE);
                    }

                    if (descl != null) {
                        descl.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Otherwise scrollTo would be clamped to the old height.
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (desca != null) {
                        desca.setVisibility(View.GONE);
                    }

                    if (descl != null) {
                        descl.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == GETTING_INFO_DIALOG) {
            // Starts the lookup that fills dialog 2. Live streams use a stream task unless the URL
            // equals lastFailedUrl, assets use an asset task on an opened file descriptor, and
            // anything else uses a file task on the URI. With no pending item the error runnable
            // is posted.
            final AudioItem info = pendingItem;

            if (info != null) {
                if (info.type.isLiveStream()) {
                    // live streams report their metadata from the stream source
                    if (isNewUrl(info.uri)) {
                        pendingItem = info;

                        StreamInfoTask streamTask = new StreamInfoTask(new Audio340056DownloadListener(this, info));
                        currentTask = streamTask;
                        streamTask.execute(new String[]{info.uri});
                        return;
                    }

                    // A URL equal to lastFailedUrl is not fetched again, and the dialog opens with an
                    // empty result.
                    showTrackInfo(info, DownloadResult.empty());
                    return;
                }

                pendingItem = info;

                TrackInfoListener fileListener = new Audio340056TrackInfoListener(this, info);

                if (info.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    currentTask = assetTask;

                    try {
                        String filepath = info.uri;
                        // A non-empty playlist folder is put in front of the asset path, for
                        // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        String baseFolder = (playlist != null) ? playlist.folder : null;

                        if ((baseFolder != null) && ("".equals(baseFolder) == false)) {
                            filepath = baseFolder + "/" + filepath;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the lookup is dropped and the info
                        // runnable is posted for the item without metadata.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio340056ShowTrackInfoRunnable(this, info));
                        }
                        return;
                    }
                }

                FileInfoTask fileTask = new FileInfoTask(fileListener);
                currentTask = fileTask;
                fileTask.execute(new String[]{info.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Audio340056TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Ticks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is shown. Any repeat mode other than ALL_TRACKS or ONE_TRACK ticks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem subitem;

        if (item != null) {
            submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                subitem = submenu.findItem(id);

                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                subitem = submenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected void onRestart () {
        super.onRestart();

        // After a restart an expandable list is re-synced with the manager's last status: EXPANDED
        // expands again, SAVED loads a copy up to one day old, and any other status does nothing.
        if (playlistExpandable == true) {
            AdManager.resume();

            PlaylistStatus status = Audio340056_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onStart () {
        // Binds the audio service only when no binding exists or is pending. The cache service is
        // bound on every start, since onStop always unbinds it. Each receiver is registered only
        // when its field is null, so a restart does not register it twice.
        super.onStart();

        // retrieve whether the stream will be streamed directly or cached
        playerType = PodcastPreferences.getPlayerType(this);

        if ((serviceBound == false) && (bindRequested == false)) {
            bindRequested = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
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

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340056.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected void onStop () {
        super.onStop();

        // The list is saved unless the manager is still saving or expanding, so two writes do not
        // overlap.
        if (playlistExpandable == true) {
            if (Audio340056_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylistState();
            }
        }

        // The reconciliation task is cancelled because the cache service it uses is unbound below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if ((serviceBound == true) || (bindRequested == true)) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The blinker is stopped and the label forced visible, so the label is not left hidden on
        // the next start.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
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

        // These views are fetched again after a restart, which is why the setters and receivers
        // look them up when they are null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public void onClick (View view) {
        if (view == null) {
            return;
        }

        // Play hands the shown list to the service and starts its current index, or 0 with no
        // list. Previous and next go to the service when it holds this list. Otherwise they only
        // move the shown list's index and redraw the rows.
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getString(R.string.Audio340056_activity_title);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and
            // shows a toast at each step.
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type, so it picks the RingtoneManager type. A denied or
        // empty result sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after any result, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                // On return from the settings screen the permission is checked again. If it is now
                // allowed and a request is still pending, the storage-permission step runs next.
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final void setContentLayout (){
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean shouldShowAds (){
        return activityHelper.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void applyColors(int color, int textColor) {
        // A colour of -1 leaves the control bar's background as it is. The text colour always goes
        // to applyThemeColors, where -1 again means the toolbar theme's colour.
        if (color != -1) {
            barColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public final String[] getActivityClasses() {
        String[] lines = getResources().getStringArray(R.array.activity_000_classes);
        return lines;

    }

    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int playlistIndex) {
        // An invalid index adds no entries. A row whose item is null gets a generic header and no
        // track-info entry. The ringtone entry appears only on devices with a cellular radio, and
        // every entry's item id carries the row's index.
        if ((playlist != null) && playlist.isValidIndex(playlistIndex)) {
            AudioItem info = playlist.getItem(playlistIndex);
            String title;

            if (info != null) {
                title = info.title;

                menu.setHeaderTitle(title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFORMATION, playlistIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneMenuEnabled == true) && (hasCellularRadio())) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, playlistIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled == true) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, playlistIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled == true) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, playlistIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, playlistIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio340056_activity_title);
    }
}
