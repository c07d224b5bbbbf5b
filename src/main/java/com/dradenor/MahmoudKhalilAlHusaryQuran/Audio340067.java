/*
 * Shows a playlist of audio tracks in a list with player controls, driving playback through a
 * bound AudioService while a bound AudioCacheService tracks downloads and per-track cache state.
 * The playlist is built straight from resource arrays, or, when those need expanding, is loaded,
 * expanded and saved by Audio340067_PlaylistManager, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Player broadcasts reach AudioServiceReceiver, which updates the seek
 * bar, title, play/pause buttons and the blinking paused time, but only while the service plays
 * this activity's playlist. onStart binds both services and registers the receivers, and onStop
 * undoes each of these. CacheSyncTask reconciles cache records with the player on a background
 * thread after each cache bind or playlist load, while shuffle and repeat modes persist in a
 * shared preferences file and a per-track context menu offers sounds, sharing, downloads and track
 * info.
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

import java.io.File;
import java.io.IOException;

/**
 * Receives its own control clicks and the list's row clicks and context menu requests, which is
 * why refreshList passes this three times when it creates the PlaylistAdapter. Most state lives in
 * fields shared by the lifecycle callbacks, the two ServiceConnection objects and the inner
 * receivers, which run on the main thread, while CacheSyncTask reads a few of those fields from a
 * background thread.
 */
public class Audio340067 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance shares it; shouldShowAds asks it whether ads are allowed, passing
     * this activity and the string none.
     */
    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog
     * once and onPrepareDialog fills it, or starts work for it, every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected picks the action from the group id and reads
     * the track index from the item id. The first three also serve as permission request codes, so
     * onRequestPermissionsResult can switch on them to know which sound to set.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Further group ids for download, playback and cache actions, each handled by its own case in
     * onContextItemSelected.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Sound kinds sent to SetRingtoneService as the RINGTONE_TYPE extra and turned into a label by
     * soundTypeName, which throws for any other value.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Background color of the music controls bar, stored by applyColors only when it receives a
     * color other than -1.
     */
    private int controlsColor;
    /**
     * Last text given to setTrackTitle. It is saved under StatusText and restored in onCreate, and
     * the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Player service taken from the binder in onServiceConnected. It is null before the first bind
     * and after onDestroy, so most callers test it first; onServiceDisconnected only clears
     * serviceBound and leaves this reference set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service set by cacheConnection; onStop sets it back to null and clears cacheBound, and
     * onContextItemSelected falls back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running cache reconciliation task. A new one starts on cache connect only when this is
     * null, a loaded or expanded playlist cancels and replaces it, and onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * rows and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved while the dialog shows and applied after layout
     * in onPrepareDialog; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog texts. setTrackInfo fills them from an item and a download result, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be refilled
     * without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * read by onPrepareDialog to start the fetch, cleared when a result is shown, the asset cannot
     * be opened or the progress dialog is cancelled, and saved as a parcelable under
     * GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for the info dialog; cancelling the progress dialog or destroying the
     * activity cancels it with interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * URL tested by isNewPageUrl before a live stream info fetch. It is saved and restored under
     * LastBad7Html, and volatile so a write from any thread is visible to isNewPageUrl.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resource arrays need expanding through the playlist manager. It decides
     * whether onStop saves the playlist, whether onRestart reloads or expands it, and whether the
     * refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first point that has both a playlist and a bound service starts track 0 and
     * clears the flag; onServiceConnected and refreshList both check it. onCreate always clears
     * it.
     */
    private boolean needsReload;
    private boolean retainedInstance;

    /**
     * Assigned in onCreate and used without null checks by playTrack, onClick and the receivers,
     * so those must not run before onCreate has set it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Options menu refresh item, whose action view is swapped for a progress layout while the
     * playlist is expanding. It is null until onCreateOptionsMenu runs and whenever the refresh
     * action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that showRefreshing ran while refreshItem was null, so onCreateOptionsMenu can show
     * the progress view once the menu exists. It is saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. onPrepareDialog fills the dialog only when it is
     * set, and onCreate uses it to request a max age of 0 when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. It can be a different object from the service's playlist, and
     * isPlayingCurrentPlaylist compares the two to decide whether player state belongs on screen.
     */
    private Playlist playlist;
    private PlaylistLoader metadataTaskRef;

    /**
     * Views cached on first lookup. onStop clears seekBar and trackTitleView, and playTrack clears
     * trackTitleView so that updateControls fetches the now playing text again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * When both exist, updatePlayPauseButtons leaves exactly one of them visible, looking them up
     * itself if onCreate found none.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate resolves it from ThemeColors, and the share fallbacks
     * pass it on to get the app name.
     */
    int themeResId = -1;

    /**
     * Menu group and track index carried across the write settings screen or a permission prompt.
     * -1 in either means nothing is pending; onActivityResult continues only when both are set,
     * and a refusal, a cancelled dialog or any permission result resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the last one instead of
     * queuing another toast.
     */
    private Toast toast = null;

    /**
     * Tint colors for the controls and for the shuffle and repeat indicators. applyTheme, run at
     * the end of onCreate, always sets indicatorColor but keeps this initial controlColor when
     * given -1 and the theme has no toolbar_theme attribute.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * serviceStarting marks a bind that was requested but has not connected, so onStart does not
     * bind twice; onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Feature switches that decide which context menu entries onCreateItemContextMenu adds and
     * which onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Decides whether the options menu keeps the share item, pinned to the action bar, or removes
     * it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Blink phase. Each tick shows the current time view with this value and then flips it, so the
     * view alternates between visible and invisible.
     */
    private boolean indicatorVisible = false;

    /**
     * Created with the activity on the main thread, so work posted to it, such as the result
     * dialog in showTrackInfo, runs on the main thread whichever thread posts it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // On connect, takes the service from the binder, refreshes the controls and reconciles
        // playlists: an empty service gets this playlist without autoplay, a service already
        // holding the same playlist lends its instance to this activity and the list adapter, and
        // a service holding some other playlist keeps it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder, since the cast fails otherwise.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs only after audioService is set, because updateControls disables the seek bar
            // and returns early while the service is null.
            updateControls();

            // Receivers are unregistered between onStop and onStart, so a pause that happened
            // meanwhile brings no Paused broadcast here; starting the blink on connect covers that
            // case.
            if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist existingPlaylist = audioService.getPlaylist();

                // A service with no tracks receives this playlist with autoplay off, so binding
                // alone does not start playback.
                if ((existingPlaylist == null) || (existingPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(existingPlaylist)) {
                    playlist = existingPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }

                // A reload requested before the service connected is carried out here and then
                // cleared, so refreshList does not repeat it.
                if (needsReload) {
                    playTrack(0);
                    needsReload = false;
                }
            }

            // Icons come from the stored preferences, not from the service's playlist.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService stays set, so later calls still reach the old
            // object until onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Loads the cache data file named for this activity and starts one reconciliation pass
            // when none is running. When no playlist exists yet the task returns false and changes
            // nothing.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio340067_cache.dat");
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio340067.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the metadata task reference; cacheService itself is
            // cleared only in onStop.
            cacheBound = false;
            metadataTaskRef = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Skips the tick until the time view has been looked up. onStop and the Preparing,
            // Stopped and Playing handlers stop the timer and force the view visible, since the
            // last tick may have hidden it.
            if (currentTimeView != null) {
                int visibility = (indicatorVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second while playing. It reschedules itself
     * on the seek bar only while the service reports playing, so a pause or stop ends the chain,
     * and updateControls, also run for a Playing broadcast, starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // seekBar is nulled in onStop and audioService in onDestroy, so a tick that fires
            // afterwards does nothing.
            if ((audioService == null) || (seekBar == null)) {
                return;
            }

            String text;
            int pos = audioService.getPosition();

            // -1 means no position is available; the bar then receives -1 and the label shows
            // 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                text = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(pos);
                text = "0:00";
            }

            setCurrentTime(text);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds the share text. Metadata that is present goes in parentheses in the order artist,
     * album, year, comma separated. A shareable item gets its path appended after a space. For
     * example, title "A", artist "B", year "2001" and shareable path "p" give "A (B, 2001) p"
     * inside the listening_to text. With no title the path alone is used, and a null item gives an
     * empty label, returned without listening_to.
     */
    private String formatTrackLabel(AudioItem item)
    {
        String trackLabel = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            trackLabel = item.title;

            if (hasArtist || hasAlbum || hasYear) {
                trackLabel += " (";

                if (hasArtist) {
                    trackLabel += artist;

                    if (hasAlbum) {
                        trackLabel += ", " + album;
                    }

                    if (hasYear) {
                        trackLabel += ", " + year;
                    }
                } else if (hasAlbum) {
                    trackLabel += album;

                    if (hasYear) {
                        trackLabel += ", " + year;
                    }
                } else if (hasYear) {
                    trackLabel += year;
                }

                trackLabel += ")";
            }

            if (item.isRemote()) {
                if (trackLabel.length() > 0) {
                    trackLabel += " ";
                }

                trackLabel += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            trackLabel = item.uri;
        }

        return (trackLabel.length() > 0) ? getString(R.string.listening_to, trackLabel) : "";
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON for this activity. The
     * result arrives as PLAYLIST_LOADED, handled by adopting the manager's current playlist, or
     * PLAYLIST_NOT_LOADED, handled by expanding from the resource arrays. onCreate passes 0 or
     * 86400000 ms, which is 24 hours, and onRestart passes 24 hours.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.action.LOAD",
            null, this, Audio340067_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340067_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields. With a stream result the title gains the stream's song title after
     * a blank line, and the stream block lists status, current and unique listeners, peak, maximum
     * and bitrate on separate lines. For example, item title T and song title S give T, two line
     * separators, then S. Artist, album and year are always set empty here, so onPrepareDialog
     * hides those rows.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcast;

        // A null result, or the very object returned by DownloadResult.empty(), leaves the title
        // as the item's own and the stream block empty, which hides that row.
        if ((result != null) && (result != DownloadResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any nonzero online value counts as online.
            int statusResId = (result.online != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline);
            shoutcast = getString(statusResId) + lineSeparator
                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
                + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then does the dialog work through the handler so it runs on
     * the main thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog closes first. showingTrackInfo must be true before
                    // showDialog because onPrepareDialog leaves the dialog unfilled otherwise, and
                    // the scroll offset is reset so a new result starts at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewPageUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL, and any other value, sets the shuffle drawable in
     * indicatorColor, while SHUFFLE keeps the current drawable and tints it with controlColor. A
     * null mode throws in the switch.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
     * icon, stores the mode under PLAYLIST_MODE in the shared AudioActivity preferences and shows
     * the toast when one is given. loadShuffleMode reads that stored value, so the shuffle button
     * toggles on what was last committed here; the options menu passes a null toast and so shows
     * nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // SHUFFLE calls shuffle on the local playlist at once; SEQUENTIAL only records the
            // mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist existingPlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (existingPlaylist != null) {
            existingPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when there is no local playlist or its
                // order differs from the local one shuffled just above.
                if ((playlist == null) || !existingPlaylist.hasSameOrder(playlist)) {
                    existingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // loadShuffleMode call.
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Tints the repeat indicator. OFF, and any other value, shows the repeat drawable in
     * indicatorColor; ONE_TRACK switches to the repeat-one drawable in controlColor; ALL_TRACKS
     * shows the plain repeat drawable, and its last filter call leaves it in controlColor with
     * SRC_IN.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView image = findViewById(R.id.indicator_repeat);

        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon and commits it
     * under REPEAT_MODE in the shared AudioActivity preferences. The repeat button cycles from
     * this stored value, so each tap advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The same listener handles both buttons, so it must switch on the button id; cancelling the
     * dialog goes to the cancel listener instead, and each caller uses that path to clear its
     * pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancelListener);

        builder.create().show();
    }

    /**
     * Shows pause only when the service is playing and the playlist it plays is this activity's;
     * any other case shows play, so a different playlist playing in the service still leaves play
     * offered here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastFailedUrl. lastFailedUrl survives
     * recreation under its saved key.
     */
    private boolean isNewPageUrl(String url)
    {
        return ((url != null) && !url.equals(lastFailedUrl));
    }

    /**
     * Runs a ringtone, notification or alarm request once external storage write permission is
     * held, after first recording it in pendingType and pendingIndex. Without permission it either
     * explains with a confirm dialog whose OK asks for it, or asks directly; either way the
     * request code is the menu group, and onRequestPermissionsResult finishes the job with
     * pendingIndex. With permission it sets the sound at once. Types other than the three sound
     * groups do nothing and clear the pending values.
     */
    private void ensureStoragePermission(final int type, final int position)
    {
        pendingType = type;
        pendingIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code here, which equals type because
                                // it was stored at the start of the method.
                                ActivityCompat.requestPermissions(Audio340067.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
                return;
            } else {
                // No rationale needed: the system prompt is shown directly and the method returns
                // with the request still pending.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Menu group ids map to sound types: group 3 for alarms becomes sound type 4, so
                // the group id itself must never reach soundTypeName.
                case MENU_GROUP_SET_RINGTONE:
                    setAsSound(position, SOUND_TYPE_RINGTONE);
                    break;

                case MENU_GROUP_SET_NOTIFICATION:
                    setAsSound(position, SOUND_TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_SET_ALARM:
                    setAsSound(position, SOUND_TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    // Moves the current track and state of the service's playlist over to the newly loaded playlist.
    private void mergePlaylistState(Playlist newPlaylist)
    {
        // Nothing happens unless the service is bound and a new playlist was given.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist existingPlaylist = audioService.getPlaylist();

            if (existingPlaylist != null) {
                Playlist.prepare();

                // If the service's playlist matches the current local one, its current index is
                // not transferred. Otherwise it must be the same as the new playlist, or the
                // method returns without handing anything to the service.
                if (!existingPlaylist.matches(playlist)) {
                    if (!existingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new playlist,
                    // first as an item and then by uri; for example, if the service index is 5 but
                    // that slot holds another item and the playing item sits at 7 in the new list,
                    // 7 is chosen.
                    int index = existingPlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Runs for every non-null service playlist that was not rejected above, so the new
                // playlist carries the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            // A service with no playlist also receives the new one, with no state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text and then reused
     * for each message.
     */
    private void showToast(String message)
    {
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
     * Records the request, then asks with a confirm dialog whether to open the system screen that
     * grants this package the right to modify system settings. OK starts that screen with request
     * code 50, which onActivityResult handles; cancel or the other button clears the pending
     * request.
     */
    private void requestWriteSettings(final int type, final int position)
    {
        pendingType = type;
        pendingIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    /**
     * Looks the total time view up once and then reuses it.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Resolves the control colors and tints the player controls. A defaultColor of -1 takes the
     * text color of the toolbar theme; any other value is used as given. The shuffle and repeat
     * indicators get the toolbar theme's secondary text color derived from controlColor, or
     * controlColor itself when the theme has no toolbar_theme attribute.
     */
    private void applyTheme(int defaultColor)
    {
        if (defaultColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                controlColor = defaultColor;
            }
        } else {
            controlColor = defaultColor;
        }

        indicatorColor = controlColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), controlColor);
        }

        // Play, pause, previous and next, plus the title, current and total time texts, all take
        // controlColor; only the shuffle and repeat indicators take indicatorColor.
        ImageView image = findViewById(R.id.play);

        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_shuffle);

        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        image = findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for ringtones, that the device has telephony,
     * showing a long toast for the first failed check. When all pass it hands the item, the
     * playlist folder and the sound type to SetRingtoneService, whose result broadcasts go to
     * SetRingtoneReceiver. An index of -1, such as a cleared pendingIndex, gives the
     * could-not-get-item toast.
     */
    private void setAsSound(int index, int soundType)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && (soundType == SOUND_TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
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
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Plays one track of this activity's playlist. The local current index is set first, even if
     * the method then returns. The item comes from the list adapter, so nothing plays until
     * refreshList has installed it, and nothing plays without a service reference. The service
     * receives this playlist with autoplay off and then a play intent carrying the index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);

        startService(intent);
        // Clearing the cached title view makes updateControls read the now playing text again,
        // since it only sets the title while this view is null.
        trackTitleView = null;

        // If the service is not bound yet, the play intent also serves to bind, and the controls
        // update when the connection arrives.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Stores the text in statusText even when no title view exists, so it survives in the saved
     * state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a sound type to its display name for error toasts. Only the three sound constants are
     * accepted; anything else, such as 3, throws IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        int typeResId;

        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

            case SOUND_TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;

            case SOUND_TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;

            case SOUND_TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
        }

        return getString(typeResId);
    }

    /**
     * Returns audio_event, built by lowering the activity type name.
     */
    private static String eventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A pending
     * playlist with this activity's id, stored modes and owner class is registered with the
     * manager first, then the EXPAND intent carries the resource array ids and asks for a save
     * afterwards. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio340067_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340067/playlist_817945_548182_340067";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist pendingPlaylist = expander.build();
        Audio340067_PlaylistManager.setCurrentPlaylist(pendingPlaylist);

        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340067_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340067_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340067_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340067_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340067_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Shows the current playlist in the list: the adapter is created on first use and otherwise
     * given the new playlist, and the list scrolls to the position savePosition stored. A pending
     * reload then starts track 0 only if the service is stopped, or paused on a different
     * playlist; a playing service, or one paused on this same playlist, is left alone. The flag is
     * cleared either way once playlist and service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340067));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in this activity's own preferences file, not in the shared AudioActivity
        // file used for the modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (needsReload && (playlist != null) && (audioService != null)) {
            Playlist existingPlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.isSameAs(existingPlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }

            needsReload = false;
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name. The playlist,
     * service and OFF fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Reads the stored shuffle mode the same way, defaulting to SEQUENTIAL; an unknown stored name
     * throws, and the playlist, service and SEQUENTIAL fallbacks apply only when the preferences
     * object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when none is, as listIndex, and with a playlist
     * also its playback state name and current index. refreshList scrolls back to listIndex;
     * onPause and the refresh action call this.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);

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
     * True only when the service is bound and its playlist is the same as this activity's. Control
     * updates, the seek listener, previous and next, and every AudioServiceReceiver broadcast
     * depend on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // prior to Marshmallow, this was granted automatically
            return true;
        }
    }

    /**
     * A missing telephony service counts as having telephony; only a reported phone type of NONE,
     * as on devices without a phone radio, returns false, which hides the ringtone entry and
     * blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Shows the progress action view if the menu exists; otherwise records the request so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshing()
    {
        boolean needProgress = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needProgress = false;
        }

        progressWhenReady = needProgress;
    }

    /**
     * Removes the progress view and drops any recorded request.
     */
    private void hideRefreshing()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Syncs the seek bar, title, times and play/pause buttons with the service. The seek bar is
     * disabled and nothing else updates when the service is missing or plays another playlist.
     * setMax runs before setProgress so the position is not limited by an old maximum, and while
     * playing the once-a-second polling starts again. A new seek listener is installed on each
     * call.
     */
    private void updateControls()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            if (trackTitleView == null) {
                String text = audioService.getNowPlayingText();
                setTrackTitle(text);
            }

            String formatted;
            int pos = audioService.getPosition();

            if (pos != -1) {
                seekBar.setProgress(pos);
                formatted = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
                formatted = "0:00";
            }

            setCurrentTime(formatted);

            // A duration of -1 shows 0:00 as the total.
            formatted = "0:00";
            pos = audioService.getDuration();

            if (pos != -1) {
                formatted = TimeFormatter.format(pos);
            }

            setTotalTime(formatted);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags count. The service seeks only when it plays this playlist, but
                // the label follows the drag in any case.
                if (fromUser && (audioService != null)) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * The manager saves the playlist it holds as current, so it is registered before the SAVE
     * intent; PLAYLIST_SAVED needs no handling.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.action.SAVE",
            null, this, Audio340067_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340067_playlist.json");
        Audio340067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A bgColor of -1 leaves the controls background untouched; fgColor goes to applyTheme, where
     * -1 means the toolbar theme's text color.
     */
    @Override
    protected void applyColors(int bgColor, int fgColor)
    {
        if (bgColor != -1) {
            controlsColor = bgColor;
            LinearLayout container = findViewById(R.id.music_controls);

            if (container != null) {
                container.setBackgroundColor(controlsColor);
            }
        }

        applyTheme(fgColor);
    }

    /**
     * Builds the per-track context menu. The item id of every entry is the track index, which
     * onContextItemSelected reads back. Track info is offered only when the slot holds an item,
     * and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType()
    {
        return "Audio";
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        eventName();
        getString(R.string.Audio340067_activity_title);
    }

    @Override
    protected String getActivityTitle()
    {
        return getString(R.string.Audio340067_activity_title);
    }

    @Override
    protected boolean shouldShowAds()
    {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void refreshAds()
    {
        super.refreshAds();

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Request 50 comes back from the write settings screen. If the right is now granted and a
     * request is pending, it continues to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingIndex != -1)) {
                        ensureStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands this playlist to the service and plays its
     * current index, or 0 without a playlist. Previous and next go to the service when it plays
     * this playlist; otherwise they only move the local cursor and redraw the list, so nothing
     * starts playing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    eventName();
                    getString(R.string.Audio340067_activity_title);
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent whatever playlist the service is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles from the stored mode, not from the icon, and shows a toast.
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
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
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id picks the action. Ringtone, notification and
     * alarm first need the right to write system settings and then storage permission. Every
     * listed group returns true even when its checks fail and it does nothing; only unknown groups
     * and id -1 reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemId = item.getItemId();

        if (menuItemId != -1) {
            int trackIndex = menuItemId;
            int groupId = item.getGroupId();
            Intent intent = null;

            switch (groupId) {
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_GROUP_SET_RINGTONE, trackIndex);
                            return true;
                        } else {
                            requestWriteSettings(MENU_GROUP_SET_RINGTONE, trackIndex);
                            return true;
                        }
                    }

                    break;

                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_GROUP_SET_NOTIFICATION, trackIndex);
                            return true;
                        } else {
                            requestWriteSettings(MENU_GROUP_SET_NOTIFICATION, trackIndex);
                            return true;
                        }
                    }

                    break;

                case MENU_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_GROUP_SET_ALARM, trackIndex);
                            return true;
                        } else {
                            requestWriteSettings(MENU_GROUP_SET_ALARM, trackIndex);
                            return true;
                        }
                    }

                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String trackLabel = formatTrackLabel(audioItem);

                                // formatTrackLabel returns empty for an item with neither title
                                // nor uri, and the app name is shared instead.
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, ThemeColors.getAppName(this, themeResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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
                    }

                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                // Downloads and autoplays through the bound cache service, or through a DOWNLOAD
                // intent with AUTOPLAY true when it is not bound. Only downloadable items that are
                // not live streams qualify.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio340067_activity_title);
                            return true;
                        }
                    }

                    break;

                // Same as above without autoplay.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, false);
                                return true;
                            } else {
                                intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; there is no intent path for it.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }

                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(trackIndex);
                    eventName();
                    getString(R.string.Audio340067_activity_title);
                    return true;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; any other row does nothing.
                case MENU_GROUP_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = (isSamePlaylist && playlist.isCurrentIndex(trackIndex));

                        if (isCurrentTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }

                    break;

                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = (isSamePlaylist && playlist.isCurrentIndex(trackIndex));

                        if (isCurrentTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }

                    break;

                // Reset rewinds the current track to 0 and clears its stored progress, or only
                // clears stored progress for another track. The list redraws only when something
                // changed.
                case MENU_GROUP_RESET:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrentTrack = (isSamePlaylist && playlist.isCurrentIndex(trackIndex));
                        boolean updated = false;

                        if (isCurrentTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }

                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;

                case MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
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

    /**
     * Inflates the controls from the view stub, wires the buttons, sets up the list, restores
     * saved dialog and status state, then obtains the playlist. If the manager is not already
     * loading, an expandable playlist is loaded through it and a plain one is built from the
     * resource arrays and shown at once; if it is loading, the activity waits for its broadcast
     * and only shows progress while expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio340067_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and later, so the content layout
        // must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = ThemeColors.getThemeId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was in progress; here it only changes the load max
            // age below.
            gettingTrackInfo = (pendingItem != null);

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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsReload = false;

        if (!Audio340067_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio340067_track_types, R.array.Audio340067_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;

                // An open or pending track info dialog makes the max age 0; otherwise a saved
                // playlist up to 86400000 ms, that is 24 hours, old is requested.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = 86400000L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expanding is built here from the four resource arrays
                // with the stored modes and shown without any service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340067/playlist_817945_548182_340067";
                expander = expander.fromResources(this,
                    R.array.Audio340067_track_files,
                    R.array.Audio340067_track_titles,
                    R.array.Audio340067_track_descriptions,
                    R.array.Audio340067_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // During a load that is already running, expandability is computed only on a fresh
            // start; after recreation it was restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio340067_track_types, R.array.Audio340067_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio340067_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Runs last so the controls inflated from the view stub exist to be tinted.
        applyTheme(-1);
    }

    /**
     * The progress dialog's cancel stops the running fetch and removes the dialog so it is rebuilt
     * next time. The info dialog clears showingTrackInfo on OK or cancel, so a later save stores
     * false.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // If no fetch is running, cancelling leaves the state untouched.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                return builder.create();
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Pins the share item when sharing is enabled and removes it otherwise. The refresh item stays
     * only when a refresh action is needed, and a progress request made before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels an unfinished info fetch and drops the service reference so later callbacks see no
     * service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Refresh stores the list position and expands the playlist again. Share prefers the service's
     * now playing text, adding the uri of a remote item, then falls back to the local current item
     * and finally to the app name. Repeat choices need a playlist. Items not handled here go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio340067_activity_title);
                handled = true;
                break;

            case R.id.share:
                String trackLabel = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }

                        trackLabel += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackLabel = formatTrackLabel(playlist.getCurrentItem());
                }

                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, ThemeColors.getAppName(this, themeResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position each time the activity leaves the foreground.
        savePosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists. Each optional section, artist, album, year, stream block and
                // description, shows its heading, divider and text only when its value is
                // non-empty and hides all three otherwise.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View infoHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View infoLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.GONE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoHeaderView = trackInfoView.findViewById(R.id.album_heading);
                infoLineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.GONE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoHeaderView = trackInfoView.findViewById(R.id.year_heading);
                infoLineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.GONE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.GONE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoHeaderView = trackInfoView.findViewById(R.id.description_heading);
                infoLineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.VISIBLE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the text has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoHeaderView != null) {
                        infoHeaderView.setVisibility(View.GONE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            // Showing the progress dialog starts the fetch for pendingItem. Live streams use
            // StreamInfoTask, asset items AssetInfoTask on a descriptor opened from the assets,
            // and other items FileInfoTask on the uri.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    String url = audioItem.uri;
                    boolean isLive = audioItem.type.isLiveStream();

                    if (isLive) {
                        // Stream info is fetched only for a URL different from lastFailedUrl. For
                        // the same URL, the dialog opens at once with an empty result.
                        if (isNewPageUrl(url)) {
                            pendingItem = audioItem;

                            StreamInfoTask task = new StreamInfoTask(new Audio340067DownloadListener(this, audioItem));

                            infoTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = audioItem;

                        TrackInfoListener listener = new Audio340067TrackInfoListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try {
                                // Assets are opened under the playlist folder when it is set:
                                // folder audio and uri a.mp3 give audio/a.mp3, while a null or
                                // empty folder opens a.mp3 directly.
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                String assetPath = url;

                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + url;
                                }

                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio340067ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(url);
                        }
                    }
                } else {
                    // With no pending item an error runnable is posted instead.
                    if (handler != null) {
                        handler.post(new Audio340067TrackInfoErrorRunnable(this));
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int shuffleModeItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem shuffleModeItem = sub.findItem(shuffleModeItemId);

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int repeatModeItemId;

                switch (mode) {
                    default:
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatModeItem = sub.findItem(repeatModeItemId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group recorded by ensureStoragePermission. On a grant the sound
     * is set for pendingIndex before the pending values are cleared; a denial, an empty result
     * array or any other code just clears them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, SOUND_TYPE_RINGTONE);
                }

                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, SOUND_TYPE_NOTIFICATION);
                }

                break;

            case MENU_GROUP_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, SOUND_TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * When the playlist is expandable, coming back from stopped resumes ads and refreshes the
     * playlist by the manager's stored status: EXPANDED expands again and SAVED reloads with a 24
     * hour max age; any other status does nothing more.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio340067_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. pendingItem is stored only when set, and the info
     * scroll offset only while the dialog shows, so onCreate otherwise reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastFailedUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start, always binds the cache service, registers the three
     * receivers if they are not registered, and refreshes the controls. onStop reverses each of
     * these, so the two must stay paired.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with auto create; serviceStarting prevents a second bind before
        // the connection arrives.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops
     * background and blink work, unbinds both services, unregisters the receivers and drops cached
     * views so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio340067_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cache service is unbound without a check because onStart binds it on every start.
        unbindService(cacheConnection);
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

        trackTitleView = null;
        seekBar = null;

        // Clears the progress view and any progress request recorded before the menu existed.
        hideRefreshing();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, receives the stored modes and the service's state, is shown, and triggers a new cache
     * pass; a failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the old local one; it is also true when the service has no
                // playlist. The service adopts the new playlist only when this holds.
                boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager keeps the playlist it built as its current playlist, which is read
                // here rather than from the intent.
                Playlist builtPlaylist = Audio340067_PlaylistManager.getCurrentPlaylist();

                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // State is merged into the service before the list redraws, and the cache pass
                    // starts only after the playlist it reads is in place.
                    mergePlaylistState(playlist);
                    refreshList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340067.this;
                        cacheSyncTask.execute();
                    }

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is saved back at once.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Controls refresh only after the service may have adopted the playlist,
                    // because updateControls needs the service to be playing this playlist.
                    updateControls();

                    if ((audioService != null)
                        && isPlayingCurrentPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built from the resource arrays.
                expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist builtPlaylist = Audio340067_PlaylistManager.getCurrentPlaylist();

                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylistState(playlist);
                    refreshList();
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340067.this;
                        cacheSyncTask.execute();
                    }

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshing();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340067.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name, and valueOf throws if it is not a
                // PlaylistStatus name. Only an expanding error changes the UI, by hiding progress.
                String statusStr = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_LOADING:
                            // nothing to do here
                            break;

                        case ERROR_SAVING:
                            // nothing to do here
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the player's broadcasts on the controls and list rows, but only while the service
     * plays this activity's playlist; broadcasts for any other playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing already shows the pause button, stops blinking and rewinds the
                    // displayed position.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }

                        updatePlayPauseButtons(true);

                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the position and button, stops blinking and blanks the title
                    // unless it already is the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing runs updateControls, which also restarts the once-a-second position
                    // polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);

                        if ((blinkController != null) && (currentTimeView != null)) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows play and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped blanks the title unless the title currently is the no_track text.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it.
                String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with the player and with the files on disk
     * on a background thread, and redraws the list on the main thread when anything changed. It
     * reads the activity's playlist and services once at the start, so later changes to those
     * fields do not affect a running pass.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; doInBackground and onPostExecute read it without a
         * check.
         */
        Audio340067 activity;

        @Override
        protected final Object doInBackground(Object[] ignored)
        {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;

            if ((playlist != null) && (cacheService != null)) {
                // With caching disabled keepOffline is false, so the existence check never runs
                // and every saved flag is cleared.
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), and matchesCurrent is compared against that.
                    AudioItem currentItem = (isPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int numTracks = playlist.size();

                    // Cancellation is checked before each track, so onStop stops the pass between
                    // tracks.
                    for (int trackIndex = 0; (trackIndex < numTracks) && !isCancelled(); ++trackIndex) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            String path = item.uri;
                            boolean matchesCurrent = item.isSameAs(currentItem);

                            if (cacheService.hasItem(path)) {
                                CacheItem cacheItem = cacheService.getItem(path);

                                // A record marked saved whose file is missing loses the flag.
                                if (cacheItem.saved) {
                                    boolean isSaved = false;

                                    if (keepOffline && (cacheService != null) && (path != null) && (path.length() > 0)) {
                                        isSaved = new File(cacheService.getItemPath(path)).exists();
                                    }

                                    if (!isSaved) {
                                        cacheService.setItemSaved(path, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued tracks start downloading only with auto download on, and
                                // only if downloadable and not live.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaylist || !matchesCurrent) {
                                        // lost track of which file was being PLAYED or STREAMED and set it back to STOPPED
                                        cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's record is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it as it is.
                            if (isPlaylist && matchesCurrent) {
                                // The current item should be STREAMING/PLAYING or PAUSED

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        cacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the saved flags can be checked.

                    int numTracks = playlist.size();

                    for (int trackIndex = 0; trackIndex < numTracks; ++trackIndex) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            String path = item.uri;

                            if (cacheService.hasItem(path)) {
                                CacheItem cacheItem = cacheService.getItem(path);

                                if (cacheItem.saved) {
                                    boolean isSaved = false;

                                    if (keepOffline && (cacheService != null) && (path != null) && (path.length() > 0)) {
                                        isSaved = new File(cacheService.getItemPath(path)).exists();
                                    }

                                    if (!isSaved) {
                                        cacheService.setItemSaved(path, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only for a pass that was not cancelled, changed something, and finds
         * the list view still present.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean notify = ((Boolean)result).booleanValue();

            if (!isCancelled() && notify && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
