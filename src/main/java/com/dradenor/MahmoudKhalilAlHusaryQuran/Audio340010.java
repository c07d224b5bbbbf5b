/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService through start-service intents instead of playing audio
 * itself. The list is built from resource arrays, or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by Audio340010_PlaylistManager. That manager passes lists through its static
 * loaded-playlist slot and answers through broadcasts to PlaylistManagerReceiver. Shuffle and
 * repeat modes are kept in shared preferences and copied into both this playlist and the
 * service's. onStart binds the audio and cache services and registers the receivers; onStop undoes
 * both, so their callbacks arrive only in between.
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
 * Serves as the click listener for the control buttons wired in onCreate, and as the row click and
 * row context-menu callback of the PlaylistAdapter that refreshList installs. Every user action on
 * the screen therefore enters through onClick, onItemClick, onCreateItemContextMenu,
 * onContextItemSelected or the options menu handlers.
 */
public class Audio340010 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Set by applyColors only when it gets a background other than -1, then painted onto the
	 * music_controls layout; -1 leaves both the field and the layout as they were.
	 */
	private int controlsBackgroundColor;

    private static boolean enabled = true;
    /**
     * Shared by every instance; shouldShowAds asks it with the "none" argument each time the base
     * activity wants to know whether ads may show.
     */
    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

    /**
     * Stays -1 until onCreate resolves it through ThemeColors.getThemeId; both share paths pass it
     * to ThemeColors.getAppName for their fallback text.
     */
    int themeIndex = -1;

    /**
     * These two carry a ringtone request, a type of 1, 2 or 3 and a row index, across the
     * asynchronous write-settings screen and permission prompt. -1 in both means nothing is
     * pending, and each finishing path (grant, refusal, cancel, activity result) resets them to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Views cached by lazy findViewById calls in the setters below; trackTitleView and seekBar are
     * nulled in onStop, so lookups after a restart fetch the current views.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate, and the service receiver compares it with the
     * no_track string before blanking the title.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    // for Toast reuse
    private Toast toast = null;

    /**
     * Starting tint until applyThemeColors replaces it; primaryColor colours the transport
     * buttons, times, title and an active shuffle or repeat icon, secondaryColor the inactive
     * icons.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected and serviceBindRequested when bindService is
     * called. onStart binds only if both are false and onStop unbinds if either is true, so the
     * audio connection is not bound twice or unbound when it was never bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Each flag gates both adding its row context-menu entry and acting on that entry in
     * onContextItemSelected; the ringtone entry additionally needs hasTelephony.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows. It can be swapped for the service's own instance on connection
     * and for the manager's loaded list on a broadcast, so code holding an older reference sees an
     * outdated list.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection, or refreshList with a bound service, starts track 0
     * and clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    private boolean showShareAction = true;
    /**
     * Visibility applied on the next blink tick; the runnable applies it first and flips it after,
     * so the current time alternates between shown and hidden.
     */
    private boolean statusBlinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Paced by BlinkTimer; started while this playlist is paused and stopped on play, prepare,
     * stop and in onStop, each of which leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader pendingInfoLoader;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu removes
     * it; startRefreshSpinner checks it before setting the progress action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a spinner was requested while no refresh item existed, so onCreateOptionsMenu
     * starts it once the item is found; saved and restored as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean nonConfigRetained;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the
     * playlist is expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Polls the service once a second: a position of -1 shows 0:00, any other value goes to both
     * the seek bar and the time text. It reposts itself only while isPlaying is true, so the loop
     * ends by itself after a pause or stop and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Caching related.
    private boolean cacheServiceBound;
    /**
     * Non-null only while the cache connection is bound; onStop clears it, and the row cache
     * actions fall back to start-service intents while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * The single running cache reconciliation; a newly loaded or expanded playlist cancels it and
     * starts another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once by onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to
     * reach the dialog's views.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK button and cancel
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * These fields are the content of the track info dialog: showTrackInfoDialog fills them before
     * showDialog(2), onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3); set by the track info
     * menu entry or restored from "GettingTrackInfo", and cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfoDialog clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URL that isNewPageUrl rejects; volatile, so a write from another thread is seen
     * by the next read here. Saved and restored under "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist comes through the playlist manager; onStop saves such a list and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Handles the audio service binding requested by onStart or playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // the cast throws otherwise.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // This check runs before the playlist hand-off below, so it compares against whatever
            // list the service held at connection time.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinkTimer();
            }
            // Hands the activity's list to a service with no list, or adopts the service's
            // instance when it holds the same playlist, so both sides then share one current index
            // and playback state. A service playing a different playlist is left alone.
            if (playlist != null && audioService != null) {
                // Attempt to get the current playlist from the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use same present playlist.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted instance so the rows reflect the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Icons are refreshed from the stored modes on every connection, since
            // applyThemeColors in onCreate tinted both with the inactive colour.
            Playlist.ShuffleMode mode = loadPlaylistMode();
            updateShuffleIcon(mode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }

    };

    /**
     * Handles the cache service binding made in every onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Asks the cache service to load its index from the named data file, then starts one
            // reconciliation pass unless one is running. If the playlist has not arrived yet the
            // pass finds it null and changes nothing, and PlaylistManagerReceiver starts a fresh
            // pass once the list comes.
            audioCacheService.queueLoad("Audio340010_cache.dat");
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio340010.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingInfoLoader = null;
        }
    };

    /**
     * Builds the share text for an item. Title "T" with artist "A" and year "Y" gives "T (A, Y)".
     * A remote item adds " " and its URL. Without a title only the URL is used. A non-empty result
     * is wrapped in the listening_to string; when every part is empty it is "", so callers fall
     * back to the app name.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Only the present parts are joined, comma-separated, inside the brackets.
                // Example: title "T", no artist, album "B", year "Y" gives "T (B, Y)"; with only
                // artist "A" it gives "T (A)".
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    title = description + ")";
                }

                // The title is non-empty on this branch, so a remote item always gets a space
                // before its URI, for example "T (A) U".
                if (item.isRemote()) {
                    String url = item.uri;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += url;
                }

                description = title;
            } else {
                // Without a title the URI alone is used, and whether the item is remote is not
                // checked.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // A null item, or one with no title and no URL, yields "".
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as its
     * max-age extra; onCreate sends 86400000, or 0 while track info is showing. The answer comes
     * back as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.action.LOAD", null, this, Audio340010_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340010_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with a fetch result, or with DownloadResult.empty() when a live stream is skipped.
     * Both fields are cleared first, so the progress dialog's cancel listener, which acts only
     * while trackInfoTask is set, no longer aborts anything. The dialog work is posted to handler,
     * created with the activity on its thread, so removeDialog and showDialog run there whichever
     * thread calls this.
     */
    void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // A null or empty result shows only the item title and no stream section.
                    // Otherwise a non-empty song title is appended after two line separators, and
                    // the stream section gets five lines: online or offline by result.online != 0,
                    // current with unique listeners, peak, maximum and bitrate.
                    if (result == null || result == DownloadResult.empty()) {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        String title = result.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle += newline + newline + result.getSongTitle();
                        }
                        shoutcast = "";
                        shoutcast += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The fields are all set before showDialog(2) because onPrepareDialog reads
                    // them to fill the view on every show.
                    showingTrackInfo = true;
                    showDialog(2);
                    String url = item.uri;
                    isNewPageUrl(url);
                }
            });
        }
    }

    /**
     * Applies the mode to this playlist and to the service's list, shuffling each on SHUFFLE; the
     * service list is shuffled only when hasSameOrder(playlist) is false for it. Any other mode
     * only sets the field, without restoring an order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Stored with commit under PLAYLIST_MODE; onClick and onPrepareOptionsMenu read the mode
        // back from here rather than from the playlist, so this write is what the next toggle acts
        // on.
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent; the shuffle and repeat buttons pass a message
        // and get a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL resets the drawable and
     * tints it secondary; any other value does the same as SEQUENTIAL and returns early. Without
     * an indicator_shuffle view nothing happens.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable; the
     * two active modes end tinted primary and OFF secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on this playlist, then persists it under
     * REPEAT_MODE with commit; onClick cycles from that stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons, so it must switch on which; back or a touch outside
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist;
     * otherwise play shows. Example: the service playing another screen's playlist with isPlaying
     * true still shows play here. Once both views are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URL different from lastFailedUrl. A null URL is never new.
     */
    private boolean isNewPageUrl(String url) {
        boolean isNew = url != null && !url.equals(lastFailedUrl);
        return isNew;
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the text of a
     * showing toast instead of queueing another one.
     */
    private void showToast(String message) {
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
     * Records the request first so every later path can read it. With storage permission granted
     * it acts at once and clears the record; a type outside 1 to 3 then does nothing. Otherwise it
     * asks, using the request type as the request code, so onRequestPermissionsResult can tell the
     * three sound types apart.
     */
    private void requestStoragePermissionFor(int type, int index) {
        final int finalType = type;
        pendingPermissionType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Request types 1, 2 and 3 map to ringtone types 1, 2 and 4.
            switch (type) {
                case 1:
                    setItemAsSound(pendingItemIndex, 1);
                    break;

                case 2:
                    setItemAsSound(pendingItemIndex, 2);
                    break;

                case 3:
                    setItemAsSound(pendingItemIndex, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        } else {
            // When the system says a rationale should show, the user confirms first: OK asks with
            // pendingPermissionType as the code, Cancel or dismissing clears the record.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio340010.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, finalType);
            }
        }
    }

    /**
     * Gives the service newPlaylist while keeping its place in the track it is on; nothing happens
     * when the service or newPlaylist is null. Both callers assign playlist = newPlaylist just
     * before calling, so the matches test compares the service list with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service list does not match ours, the track is carried over only if
                // isSameAs holds; otherwise the method returns and the service keeps its unrelated
                // list.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = current.getCurrentIndex();
                    // The index is recomputed when the service list has no current index or its
                    // item there differs from the service's current item, first by item equality
                    // in the new list, then by URI. Example: the current item, at index 4 in the
                    // old list, found at index 2 in the new list by its URI makes 2 current.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves newPlaylist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a list, before the hand-off below.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Each hand-off of a playlist to the service in this class is followed by trackIndex =
            // 0.
            audioService.trackIndex = 0;
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Shows a confirm dialog whose OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult then continues to requestStoragePermissionFor with the
     * stored type and index, or clears them if writing is still not allowed.
     */
    private void requestWriteSettingsFor(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                            startActivityForResult(intent, 50);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * A color of -1 means use the toolbar theme's text colour; if no toolbar theme resolves,
     * primaryColor keeps its previous value. secondaryColor starts equal to primary and is
     * replaced by the theme's secondary text colour when the theme exists. Each found view is then
     * tinted; the shuffle and repeat icons get secondary, and the icon update methods later
     * recolour an active one primary.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context style = ThemeUtils.getThemedContext(this, theme);
                color = ThemeUtils.getTextColor(style);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context style = ThemeUtils.getThemedContext(this, theme);
            color = ThemeUtils.getSecondaryTextColor(style, primaryColor);
            secondaryColor = color;
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that it is not a live stream and, for type 1 only, that the device has
     * telephony, showing a long toast at the first failed check. Passing all, it hands item,
     * folder and type to SetRingtoneService. Example: type 4 on a live stream gives the
     * unable_to_set_live_stream text with the alarm sound name.
     */
    private void setItemAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            boolean validIndex = playlist.isValidIndex(itemIndex);
            if (validIndex) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Moves this playlist's current index, then fetches the row from the adapter, so nothing is
     * sent when the adapter is missing or returns null, though the index has still moved. With the
     * service known, it takes this playlist and a play intent carrying the track index; an unbound
     * activity then binds with that same intent, a bound one redraws at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlayerUi call setTrackTitle with
            // the service's now-playing text, which it skips while a view is cached.
            trackTitleView = null;
            // Bind to service
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4 and throws IllegalArgumentException for any
     * other, so the alarm request type 3 must be mapped to 4 before it gets here.
     */
    private String getSoundTypeName(int type) {
        int resID;
        switch (type) {
            case 1:
                resID = R.string.ringtone;
                break;

            case 2:
                resID = R.string.notification_sound;
                break;

            case 4:
                resID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both methods need the blink timer and the time view; each leaves the time visible, so
     * stopping does not leave it hidden mid-blink.
     */
    private void startBlinkTimer() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinkTimer() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reapplies both icons from the stored modes after a new playlist is installed.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadPlaylistMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Negative indices are ignored; any other is played through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio340010_activity_title);
    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row index, which onContextItemSelected decodes. An
     * invalid index adds nothing; a null item gets the generic header and no info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                if (hasTelephony()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityType() {
        return "Audio";

    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio340010_activity_title);
    }

    /**
     * A background of -1 leaves the controls' colour unchanged; the foreground goes to
     * applyThemeColors, where -1 means the theme colour.
     */
    @Override
    protected void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * The request code is the type given to requestStoragePermissionFor, so 1, 2 and 3 set a
     * ringtone, notification sound or alarm sound (type 4) for the stored row, and only when the
     * first result is a grant. The pending record is cleared after every code, including ones
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, 1);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, 2);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsFor; its result code is
     * ignored and canWriteSettings is asked directly. If writing is allowed and the record is
     * complete, the flow goes on to the storage permission step; if not, the record is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionFor(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at our current index, or 0 without a
     * playlist. Previous and next go to the service when it holds this playlist; otherwise they
     * only move our current index and redraw the rows, without starting audio.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio340010_activity_title);
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // audioService is non-null here because isPlayingThisPlaylist returns false
                    // without it.
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (v.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Toggles from the stored mode: SEQUENTIAL turns shuffle on, any other stored
                // value turns it off.
                Playlist.ShuffleMode mode = loadPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per press.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
     * The item id is the row index set by the context menu; -1 marks an entry without one and goes
     * to super. A case that breaks out still returns true at the end, so only the default case and
     * -1 reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // Only records the item and shows the progress dialog; onPrepareDialog(3) starts
                // the fetch, and showTrackInfoDialog later replaces the progress dialog with the
                // info dialog.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (showRingtoneOption) {
                    // Write-settings permission is checked before storage permission; without it
                    // the flow passes through the system settings screen first and resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, index);
                        return true;
                    } else {
                        requestWriteSettingsFor(1, index);
                        return true;
                    }
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, index);
                        return true;
                    } else {
                        requestWriteSettingsFor(2, index);
                        return true;
                    }
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, index);
                        return true;
                    } else {
                        requestWriteSettingsFor(3, index);
                        return true;
                    }
                }
                break;

            case 4:
                if (showShareOption) {
                    // Shares the describeItem text, falling back to the listening_to text with the
                    // app name when it is empty; a missing playlist or item shows an error toast
                    // instead.
                    Intent shareIntent = null;
                    String description = "";
                    int message = 0;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            description = describeItem(ai);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, ThemeColors.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            message = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        message = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 14:
            // Both groups play the row through playTrack.
            case 15: {
                playTrack(index);
                getEventName();
                getString(R.string.Audio340010_activity_title);
                return true;
            }

            case 16: {
                // Pauses only when the row is the current track of the list the service holds;
                // otherwise it breaks and still returns true.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            case 18: {
                // For the current row of the service's list, playback rewinds to 0 and its cached
                // progress is cleared; any other row only has its cached progress cleared, and
                // only while the cache service is bound. The rows are redrawn when either
                // happened.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the row's cached file directly when the cache service is bound,
                        // otherwise through a DELETE intent to it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Downloadable rows that are not live streams are downloaded with the third
                    // downloadFile argument true, matching the AUTOPLAY extra of the unbound path;
                    // group 12 below does the same with false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false, true);
                        } else {
                            // Cache service not bound yet, so ask it to download through an intent.
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getString(R.string.Audio340010_activity_title);
                        return true;
                    }
                }
                break;

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false, false);
                        } else {
                            // Cache service not bound yet, so ask it to download through an intent.
                            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 13:
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * "listIndex" saved by savePlaylistState in this activity's own preferences. With
     * pendingRefresh, track 0 starts when the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio340010));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSame = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * False whenever the service or the playlist is missing; otherwise whatever isSameAs says
     * about the service's current list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingThisPlaylist = playlist.isSameAs(servicePlaylist);
        }
        return isPlayingThisPlaylist;
    }

    /**
     * The stored name defaults to OFF. valueOf throws IllegalArgumentException for a name that is
     * not a RepeatMode and never returns null, so the fallbacks below run only when prefs itself
     * is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    /**
     * Same scheme as loadRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, along with the playlist's playback state and current index; nothing is saved
     * before layoutManager exists.
     */
    private void savePlaylistState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Below API 23 the setting needs no grant, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as having
     * it.
     */
    private boolean hasTelephony() {
        boolean has = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            switch (type) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    has = false;
                    break;

                default:
                    has = true;
                    break;
            }
        }
        return has;
    }

    /**
     * With the refresh item present, its action view becomes the progress layout; without it the
     * request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the action view and any pending spinner request together.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the seek bar up again on every call and enables it only while the service holds this
     * playlist. With a track, max is the duration, and -1 for position or duration shows 0:00. The
     * progress loop is started only while playing, and the title is filled only when no title view
     * is cached.
     */
    private void updatePlayerUi() {
        int currentPosition = 0;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingThis = false;
            if (audioService != null && isPlayingThisPlaylist()) {
                isPlayingThis = true;
            }

            if (isPlayingThis) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    currentPosition = audioService.getPosition();
                    String currentTime = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(currentPosition);
                }
                // The listener is replaced on every call; only user drags act, seeking the service
                // when it still holds this playlist and updating the time text either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                            return;
                        } else {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds the base playlist with the fixed id, stored modes and owner class, parks it in the
     * manager's static slot, and sends the resource array ids so the manager can expand the list
     * and then save it. The spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR
     * broadcast with status ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340010_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340010/playlist_817945_548182_340010";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist sourcePlaylist = expander.build();
        Audio340010_PlaylistManager.setLoadedPlaylist(sourcePlaylist);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340010_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340010_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340010_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340010_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340010_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The list is parked in the manager's static slot before the SAVE intent is sent, so it is
     * already there when the service handles that intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.action.SAVE", null, this, Audio340010_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340010_playlist.json");
        Audio340010_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }


    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void refreshAds() {
        // The base refresh runs first, then the banner is loaded into contentAdLayout, as onCreate
        // also does.
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist rows and
     * returns whether anything changed, so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(). doInBackground dereferences it without a null check
         * and reads the activity's fields once, at its start, into locals.
         */
        Audio340010 activity;


        @Override
        protected Object doInBackground(Object[] params) {
            boolean didChange = false;
            Boolean result;
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            // Without both a playlist and a bound cache service nothing is done and the task
            // returns false.
            if (playlist != null && audioCacheService != null) {
                boolean keepSaved = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                if (audioService != null) {
                    // Only when the service holds this playlist is its current item used;
                    // otherwise no row counts as current and every leftover playing state is
                    // reset.
                    boolean needCurrentItem = playlist.isSameAs(audioService.getPlaylist());
                    currentItem = needCurrentItem ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(path)) {
                                CacheItem ci = audioCacheService.getItem(path);
                                // Example: a row marked saved whose file isCachedFile no longer
                                // finds loses the flag even with caching enabled.
                                if (ci.saved) {
                                    // Clear the saved flag unless saved files are kept and the file still exists.
                                    if (!keepSaved || !isCachedFile(audioCacheService, path)) {
                                        audioCacheService.setItemSaved(path, false);
                                        didChange = true;
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, queued rows that are downloadable and not
                                // live streams are downloaded without autoplay. A row left PLAYING
                                // or STREAMING that is not the service's current item becomes
                                // STOPPED; for example row 3 marked PLAYING while the service
                                // plays row 5 is reset, and row 5 is then set below.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!needCurrentItem || !isCurrentItem) {
                                        // Not the item in play, so reset its state.
                                        audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                        didChange = true;
                                    }
                                }
                            }
                            // The current item becomes STREAMING or PLAYING by isStreaming while
                            // playing, PAUSED while paused, and is left as it is in any other
                            // state.
                            if (needCurrentItem && isCurrentItem) {
                                // Update the cache state to match the currently playing/paused item.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                    }
                                    didChange = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved flags are checked.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (audioCacheService.hasItem(path)) {
                                CacheItem ci = audioCacheService.getItem(path);
                                if (ci.saved) {
                                    // Clear the saved flag unless saved files are kept and the file still exists.
                                    if (!keepSaved || !isCachedFile(audioCacheService, path)) {
                                        audioCacheService.setItemSaved(path, false);
                                        didChange = true;
                                    }
                                }
                            }
                        }
                    }

                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            result = new Boolean(didChange);
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object taskResult) {
            // AsyncTask calls onCancelled instead of this for a cancelled task; with a change, the
            // adapter redraws all rows.
            Boolean result = (Boolean) taskResult;
            if (!isCancelled()) {
                boolean didChange = result;
                if (didChange && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Maps the item URI to its local path through the cache service and checks that the file
     * exists; a null or empty path or a null service gives false.
     */
    private static boolean isCachedFile(AudioCacheService audioCacheService, String path) {
        boolean is = false;
        if (audioCacheService != null) {
            if (path != null && path.length() > 0) {
                String internalPath = audioCacheService.getItemPath(path);
                File file = new File(internalPath);
                is = file.exists();
            }
        }
        return is;
    }


    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        nonConfigRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores saved dialog and
     * menu state, then picks the playlist source. When the manager is not busy, an expandable list
     * is loaded from its saved file and a fixed one is built from resources and shown at once;
     * when it is busy, the activity waits for its broadcast and shows the spinner if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio340010_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        if (themeIndex == -1) {
            themeIndex = ThemeColors.getThemeId(this);
        }
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was cut short by recreation, so the info flow
            // counts as showing.
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;

        if (!Audio340010_PlaylistManager.isLoading(this)) {
            // See if this playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio340010_track_types, R.array.Audio340010_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000; // One day
                // With track info showing or pending, the max age drops to 0.
                if (showTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340010/playlist_817945_548182_340010";
                expander = expander.fromResources(this, R.array.Audio340010_track_files, R.array.Audio340010_track_titles,
                        R.array.Audio340010_track_descriptions, R.array.Audio340010_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; on recreation the restored value
            // stands.
            if (savedInstanceState == null) {
                // See if this playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio340010_track_types, R.array.Audio340010_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio340010_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Runs last so the inflated controls exist to be tinted.
        applyThemeColors(-1);
    }

    /**
     * Pins share as an always-shown action, or removes it when showShareAction is false. The
     * refresh item stays only with needRefreshAction, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Shuffle items, repeat items without a playlist and unknown items leave processed false and
     * go on to super; the others return true after being handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    processed = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // With a track, the text is listening_to with the now-playing text unless that is
            // empty or equals no_track, followed by the URI of a remote item; without one,
            // describeItem of our current item is used. An empty result falls back to the app
            // name.
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ThemeColors.getAppName(this, themeIndex));
                }
                // Send an intent to share something.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
            }
            break;

            // The scroll position is saved before the list is rebuilt by expansion.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio340010_activity_title);
                break;

            default:
                processed = false;
                break;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the radio items that match the stored modes: any shuffle mode other than SEQUENTIAL
     * checks the "on" item, and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                boolean isOn = loadPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL;
                int found = isOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                item = submenu.findItem(found);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int found = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        found = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        found = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        found = R.id.repeat_mode_off;
                        break;

                    default:
                        break;
                }
                item = submenu.findItem(found);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable lists act: status EXPANDED re-expands, SAVED reloads with the one-day bound,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio340010_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000); // One day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise no offset is
     * written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a binding exists or is pending, and binds
     * the cache service on every start, matched by the unconditional unbind in onStop. Each
     * receiver is registered only when its field is null; onStop nulls them, so each start
     * registers each once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = null;
        // Get player type.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so that the row cache actions reach it directly.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService is not cleared by onStop, so this call can draw from the earlier reference
        // before the new connection arrives.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, then cancels
     * the cache pass, unbinds both services, unregisters the receivers and drops cached views,
     * undoing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio340010_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        stopBlinkTimer();
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the fetch progress; onPrepareDialog fills the
     * first and starts the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes dialog 3, so the next
                        // showDialog(3) builds it afresh; with no task running the cancel only
                        // closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Cancels any fetch and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Saves scroll position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        nonConfigRetained = false;
    }

    /**
     * Fills dialog 2 from the track info fields, or starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = null;
                    View divider = null;
                    View tv = null;
                    // Each of the five sections below is hidden as heading, line and text together
                    // when its field is null or empty, and shown with its text otherwise; views
                    // absent from the layout are skipped.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // A missing title shows the track_has_no_title text.
                        textView.setText(title != null && title.length() > 0 ? title : getString(R.string.track_has_no_title));
                    }
                    // Hide heading and divider for artist if none available.
                    divider = trackInfoView.findViewById(R.id.artist_heading);
                    tv = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Hide heading and divider for album if none available.
                    divider = trackInfoView.findViewById(R.id.album_heading);
                    tv = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Hide heading and divider for year if none available.
                    divider = trackInfoView.findViewById(R.id.year_heading);
                    tv = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Hide heading and divider for shoutcast info if none available.
                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tv = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Hide heading and divider for description + URL if none available.
                    divider = trackInfoView.findViewById(R.id.description_heading);
                    tv = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once the view has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // Live streams use StreamInfoTask on the URL unless isNewPageUrl rejects it, in
                // which case the dialog opens at once with the empty result. Assets use
                // AssetInfoTask and other items FileInfoTask on the URI. Without a pending item
                // the error runnable is posted.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        final String url = item.uri;
                        // Live streams are fetched only when the URL differs from lastFailedUrl.
                        // Otherwise the info dialog opens straight away with no stream data.
                        if (isNewPageUrl(url)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.DownloadListener cb = new Audio340010DownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(cb);
                            trackInfoTask = task;
                            task.execute(url);
                        } else {
                            showTrackInfoDialog(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener cb = new Audio340010TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(cb);
                            trackInfoTask = task;
                            try {
                                String source = item.uri;
                                // Asset paths get the playlist folder in front when one is set:
                                // folder "audio" with uri "a.mp3" opens "audio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    source = folder + "/" + source;
                                }
                                task.execute(getAssets().openFd(source));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // On failure the progress dialog is replaced through a posted
                                // runnable, so removal runs after this preparation call has
                                // returned.
                                if (handler != null) {
                                    handler.post(new Audio340010ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(cb);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio340010TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts; onReceive reads
     * the action and changes no activity state.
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
     * Installs playlists sent by the manager and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useLoadedPlaylist = true;
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the previous list before it is replaced: false when there is no
                // service or the service holds another playlist, true when the service has none or
                // the same one. So audioService is non-null whenever the hand-off below runs.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    useLoadedPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                // The loaded list replaces ours with the stored modes applied, is synced to the
                // service, shown, reconciled with the cache and saved back.
                Playlist loaded = Audio340010_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The list can arrive after the cache connection.
                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340010.this;
                        cacheSyncTask.execute();
                    }
                    updateModeIcons();
                    // A loaded list is saved back here; the expanded branch below relies on the
                    // SAVE_AFTER_EXPANDING extra instead.
                    savePlaylist();
                    if (useLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinkTimer();
                    }
                }
                return;
            }
            // No saved list came back, so expansion builds one.
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    useLoadedPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist loaded = Audio340010_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340010.this;
                        cacheSyncTask.execute();
                    }
                    updateModeIcons();
                    if (useLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // Only ERROR broadcasts act here; PLAYLIST_SAVED changes nothing. An ERROR_EXPANDING
            // status stops the spinner, and valueOf throws on a status name that is not a
            // PlaylistStatus.
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340010.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Applies the service's broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Events for a playlist other than this one are ignored.
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(stateName);
                switch (ps) {
                    // Stopped resets seek bar and time, shows play, stops blinking and blanks the
                    // title unless it already reads no_track. Playing redraws the player and shows
                    // pause; Paused shows play and blinks the time; Preparing shows the service's
                    // text and pause, with progress reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkTimer();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkTimer();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until a seek bar is cached by updatePlayerUi or the Stopped case.
                if (seekBar != null) {
                    int newTime = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newTime);
                    setCurrentTime(TimeFormatter.format(newTime));
                }
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped unless the title already reads no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
                return;
            }
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
