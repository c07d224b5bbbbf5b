/*
 * Shows one audio playlist as a scrolling track list with a control panel. Playback runs through
 * AudioService and downloads through AudioCacheService, both bound in onStart and unbound in
 * onStop. The playlist is either built at once from resource arrays or, when its tracks need
 * expanding, loaded or expanded by the Audio340041_PlaylistManager service, whose broadcasts hand
 * the result back to PlaylistManagerReceiver. That receiver passes the list to the player, the
 * list adapter and a CacheSyncTask, while player broadcasts reach AudioServiceReceiver, which
 * updates the title, buttons, seek bar and blinking time. Shuffle and repeat modes live in a
 * shared preferences file, and list position and track info dialog state are saved separately so
 * they survive restarts and recreation.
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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the control buttons, and it is passed to
 * PlaylistAdapter in refreshTrackList as both the item click and the context menu listener, so row
 * taps end in onItemClick and row menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio340041 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean featureEnabled = true;
    /**
     * Static, so every instance shares it; shouldShowAds asks it whether ads are allowed, passing
     * the key "none".
     */
    private static AndromoActivity.AdPolicy featureGate = new AndromoActivity.AdPolicy();
    /**
     * Set by applyColors only when it receives a bar colour other than -1; it becomes the
     * background of the music controls panel.
     */
    private int accentColor;
    /**
     * The last text given to setTrackTitleText, kept even when the title view is missing. It is
     * saved under "StatusText", restored in onCreate, and compared with the no_track string by
     * AudioServiceReceiver before the title is cleared.
     */
    private String statusText;
    /**
     * Assigned in onServiceConnected and set to null only in onDestroy; onServiceDisconnected
     * clears serviceBound but leaves this reference. Most methods test this field for null rather
     * than serviceBound before sending commands.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Non-null only between the cache connection's onServiceConnected and onStop. Where it is
     * null, the context menu download and delete actions fall back to starting AudioCacheService
     * with an intent instead of calling it.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is registered in onStart only while it is null and is unregistered and
     * nulled in onStop, so a receiver is registered at most once per start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync task is tracked: a newly delivered playlist cancels the running task before
     * starting a new one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created and filled by onPrepareDialog; onSaveInstanceState
     * reads its scroll view to keep the scroll position across recreation.
     */
    private View trackInfoView;
    // Scroll position of the track info dialog, restored when the dialog is prepared.
    int trackInfoScrollY;
    // Track info text, saved between invocations.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Filled by fillTrackInfo with the online status, listener counts and bitrate lines of a live
     * stream, or with "" when no metadata came back; the dialog hides its section when empty.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up. onContextItemSelected sets it before showDialog(3),
     * showTrackInfo and the dialog cancel clear it, and onSaveInstanceState stores it as
     * "GettingTrackInfo" so onCreate knows a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup, one of the stream, asset or file tasks started in onPrepareDialog;
     * cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isDifferentFromLastUrl and kept across recreation under "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * True when the track list needs the playlist manager rather than being built straight from
     * resources. It chooses the load path in onCreate, enables the reload in onRestart and the
     * save in onStop, and is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshTrackList starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean pendingResume;
    /**
     * Set when the framework asks for a retained instance during a configuration change and reset
     * in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, looked up in onCreateOptionsMenu only when needRefreshAction is set;
     * otherwise null, and the refresh indicator then only records refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * shows it once the item is found. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen; its OK button and cancel clear it, and onCreate
     * restores it so a reload starts at once after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be a separate object from the service's playlist;
     * isSameAs is what the code uses to decide whether both describe the same list.
     */
    private Playlist currentPlaylist;
    private PlaylistLoader cacheReceiver;
    /**
     * The three views below are looked up lazily by their setters; onStop nulls seekBar so it is
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Null also works as a flag: updateSeekBar writes the service's now playing text only while
     * this is null, and playTrackAt and onStop null it so the next update rewrites the title.
     */
    private TextView trackTitleView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate reads the theme id; the share actions pass it to
     * ThemeColors.getAppName for the fallback share text.
     */
    int themeIndex = -1;
    /**
     * The pending set-as-sound request: the context menu group (1 ringtone, 2 notification, 3
     * alarm) and the track index, -1 when none. They are held across permission prompts and the
     * system write settings screen, and reset once the request is carried out or declined.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyColorTheme, which onCreate calls; primaryColor tints the main controls and
     * active mode indicators, secondaryColor the inactive ones.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    /**
     * serviceBound is true from connection until disconnect or onStop; bindRequested is true from
     * the bindService call until onStop. onStart and playTrackAt bind only when both are false,
     * and onStop unbinds when either is true.
     */
    private boolean serviceBound = false, bindRequested = false;
    // Some features can be disabled when using an on-demand source plug-in:
    private boolean ringtoneEnabled = true, notificationSoundEnabled = true,
            alarmSoundEnabled = true, shareEnabled = true, showShareAction = true;
    /**
     * The visibility the next blink step applies; it flips on each step.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; track info results and errors are posted
     * through it so dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    // Remember display rotation (for orientation change)
    private int displayRotation = -1;
    /**
     * Receives the player service. On connect it aligns the service's playlist with the
     * activity's, starts any pending resume and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service instance, and the activity afterwards
            // calls the service object directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed first so a player already running shows its position,
            // title and buttons as soon as the connection exists.
            updateSeekBar();
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // We're paused; make the current time blink.
                startBlinking();
            }
            // Update the service player data with the latest
            // playlist. This data might have been updated while
            // we were disconnected from the service.
            if (currentPlaylist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same list, the activity adopts the
                    // service's object so both share one playlist instance, including its current
                    // index and play state.
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        // The same playlist was loaded before.
                        currentPlaylist = servicePlaylist;
                        // Each time the activity hands a playlist to the service it resets
                        // trackIndex to 0 and turns autoplay off, here, in playTrackAt and in the
                        // context menu actions.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // There's no playlist in the service. Assign
                    // the current one to the service.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A resume requested before the service was connected starts the first track now.
                if (pendingResume) {
                    playTrackAt(0);
                    pendingResume = false;
                }
            }
            // Update the UI.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Receives the cache service; on connect it asks it to load the saved cache data file and
     * starts a sync of the list's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio340041_cache.dat");
            // A sync is started only if none is running; a PLAYLIST_LOADED or PLAYLIST_EXPANDED
            // broadcast may already have started one.
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio340041.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheReceiver = null;
        }
    };
    // Toggles the visibility of the current time view while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Successive runs alternate INVISIBLE and VISIBLE, because the stored value is
                // applied and then inverted; stopBlinking and onStop set the view back to VISIBLE.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the seek bar every second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 means the player has none, so the time text shows 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable re-posts itself every second only while the player is playing,
                    // so the loop ends by itself after pause or stop; updateSeekBar and the
                    // Playing broadcast start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio340041.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Formats "title (artist, album, year)" using only the non-empty parts. For example, title
     * "T", album "B", year "Y" gives "T (B, Y)", and title "T" alone gives "T". Without a title
     * the URL alone is used, and with neither the result is "". A non-empty result is wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the URI is appended after a space: title "T" and uri "U" give
                // "T U". If the title were empty only the URI would be used.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is placed into the listening_to format string; an empty text stays empty so
        // callers can substitute their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Asks the playlist manager to load the playlist saved in the JSON file, passing the maximum
     * age it accepts. The answer arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. Callers pass 86400000 ms (24 hours)
     * or 0.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.action.LOAD",
                null, this, Audio340041_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340041_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the six track info fields that onPrepareDialog reads for dialog 2 and
     * onSaveInstanceState stores.
     */
    private void fillTrackInfo(final AudioItem item, final DownloadResult metadata) {
        final String shoutcastInfo;
        // Metadata counts only when it is non-null and is not the same object as
        // DownloadResult.empty(), which is what the stream path passes when it skips the download.
        if (metadata != null && metadata != DownloadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the track title, a blank line, then the
            // song: "Station" and "Song" give "Station", two line separators, "Song".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // Builds five lines, online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined by the platform line separator with
            // none after the last.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are set to "" for every track, so onPrepareDialog hides those
        // three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a track info lookup: the stream, asset and file paths in onPrepareDialog reach it with
     * the item and its metadata, or with DownloadResult.empty() when the download is skipped.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        // The task and pending item are cleared at once, so a state save before the posted work
        // runs no longer records a lookup in progress.
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the main thread. removeDialog(3) discards the progress
            // dialog, so the next showDialog(3) creates and prepares it afresh; the scroll
            // position is reset to the top before dialog 2 is shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor; SHUFFLE keeps the current drawable and
     * tints it primaryColor, so the indicator looks active.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            final int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. When switching to
     * SHUFFLE, the activity's list is reshuffled, and the service's list is reshuffled only if its
     * order does not already equal the activity's.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (currentPlaylist == null || !servicePlaylist.hasSameOrder(currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE in the shared preferences file that
        // loadShuffleMode reads, so the icon, menus and next launch follow it; commit writes
        // synchronously.
        final SharedPreferences settings =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The option menu passes null and shows no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with a primaryColor tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            final int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, the activity's playlist and the indicator, then stores its
     * enum name under REPEAT_MODE for loadRepeatMode, and shows the message if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences settings =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back or tapping outside, which reach neither button.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible once both are found. Pause shows only when playing
     * is true and the service holds this activity's playlist: with the service playing another
     * list, play stays visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * cache path for that URL.
     */
    private boolean isCached(final String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists();
    }

    /**
     * False for a null URL; while lastFailedUrl is null, any non-null URL counts as different.
     */
    private boolean isDifferentFromLastUrl(final String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Carries out a set-as-sound request, with requestCode 1, 2 or 3 for ringtone, notification or
     * alarm and itemId the track index. Without storage write permission it records the request
     * and asks for the permission, showing an explanation first if the system suggests one;
     * onRequestPermissionsResult finishes the job. With permission it calls setAsSound at once and
     * clears the pending request.
     */
    private void handleRingtoneAction(final int requestCode, final int itemId) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = itemId;
        // Write access to external storage is needed
        // before a track can be set as a sound.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the sound kind, so
                                        // onRequestPermissionsResult can tell which kind of sound
                                        // to set.
                                        ActivityCompat.requestPermissions(Audio340041.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType);
                                        return;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Values other than 1 to 3 set nothing but still clear the pending request below.
        switch (requestCode) {
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Hands the loaded playlist to the service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(final Playlist playlist) {
        // With no service connection or a null playlist nothing happens. When the service has no
        // playlist yet, the new one is handed over directly.
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Reseed the service playlist ordering.
                Playlist.prepare();
                // Only when the service's list does not already match the activity's list, but is
                // the same list as the one just loaded, is the service's position copied into the
                // new list, so the highlighted row follows the player.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // A different list in the service is left alone: the method returns
                        // without handing over the new list, so the player keeps its own playlist.
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the player
                    // is on; otherwise the player item is searched in the new list, first as an
                    // item and then by URI. If nothing matches, the index stays -1 and the list's
                    // current index is not changed.
                    if (servicePlaylistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem())) {
                        // The active index does not match the player's current item,
                        // attempt to locate it among the playlist's items.
                        final AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            servicePlaylistIndex = playlist.indexOf(playerItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = playlist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(servicePlaylistIndex)) {
                        playlist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Make sure we copy the service player state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Empty and null messages are ignored.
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

    private static String formatTime(final int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Before a track can become a system sound on newer Android versions, the app must be allowed
     * to change system settings. This asks through a dialog, and OK opens the system screen for
     * this package with request code 50; onActivityResult then checks the permission and continues
     * with handleRingtoneAction.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTotalTimeText(final String text) {
        // Try to get the TextView.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * With -1 the text colour comes from the toolbar theme, and if that theme cannot be resolved
     * primaryColor keeps its earlier value. secondaryColor is derived from primaryColor through
     * the same theme. Play, pause, previous, next, title and both times are tinted primaryColor;
     * the shuffle and repeat indicators get secondaryColor until updateModeIcons recolours them by
     * mode.
     */
    private void applyColorTheme(final int actionTextColor) {
        if (actionTextColor == -1) {
            // We don't have a color to use for the title/emphasis.
            // Get the toolbar theme and detect the most appropriate color.
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = actionTextColor;
        }
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        final ImageView playImage =
                (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage =
                (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle =
                (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView currentTime =
                (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        final ImageView prevImage =
                (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage =
                (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime =
                (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream and, for ringtones, that the device is a
     * phone; each failure shows a long toast and stops. On success SetRingtoneService receives the
     * item, the playlist folder and the sound type, and reports back through RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsSound(final int itemId, final int kind) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                // Get the item from the track.
                AudioItem item;
                if (currentPlaylist.isValidIndex(itemId)) {
                    item = currentPlaylist.getItem(itemId);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // We can set only pre-downloaded sounds.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(kind)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones are refused on devices without phone support; notification and
                    // alarm sounds are still allowed there.
                    if (!hasPhoneSupport() && kind == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE",
                            kind);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(kind)),
                Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(final String text) {
        // Try to get the TextView.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the track current in the activity's list, then plays it only if the adapter has an
     * item at that index and the service object exists. The service receives the playlist and a
     * play intent with the index; an index without an item leaves only the new current index.
     */
    private void playTrackAt(final int itemId) {
        // Set the current track in the current playlist.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(itemId);
        }
        // Check that we will have something to play.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(itemId) : null) != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            // Create an intent to start the service.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", itemId);
            startService(intent);
            // Clear any existing title display.
            trackTitleView = null;
            // If the connection is not up, the same intent binds the service, and
            // onServiceConnected refreshes the seek bar; otherwise the seek bar is refreshed here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so it is still saved
     * with the instance state.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;
        // Try to get the TextView.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and the callers pass only the three types listed.
     */
    private String getSoundTypeName(final int kind) {
        final int nameId;
        switch (kind) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + kind);
        }
        return getString(nameId);
    }

    private static String getEventKey() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The empty shell with id, saved modes and owner class is given to the manager
     * statically before the intent starts, and the intent carries the four resource array ids and
     * the file name. The spinner shown here is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio340041_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340041/playlist_817945_548182_340041";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio340041_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio340041_track_files);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio340041_track_titles);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio340041_track_descriptions);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio340041_track_types);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340041_playlist.json");
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshIndicator();
    }

    /**
     * Leaves the time view visible, so blinking never ends with it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            // Show the current time view permanently; no blinking
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after a playlist is loaded.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and only given the new playlist on later calls.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio340041));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Scroll to the first visible item saved earlier; this is
        // not necessarily the current track.
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // The stored index comes from savePlaybackState in the activity's own preferences,
            // separate from the shared modes file; it defaults to 0.
            final int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (pendingResume && currentPlaylist != null && audioService != null) {
            final boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
            // Reads as stopped, or paused on another list: a service paused on this same list
            // keeps its position and is not restarted.
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                playTrackAt(0);
            }
            pendingResume = false;
        }
    }

    /**
     * Returns the saved repeat mode, OFF when none was saved. valueOf throws
     * IllegalArgumentException for an unknown stored name and never returns null, so the fallbacks
     * to the playlist, the service and OFF are reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Try to load the last saved repeat mode.
        final SharedPreferences settings =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode;
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Puts the seek bar and the time text back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Try to load the last saved shuffle mode.
        final SharedPreferences settings =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode;
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                return currentPlaylist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Save last known playback state, track and list position
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, not the current track; NO_POSITION, for
            // example with an empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                // No visible item found. Save the first.
                listIndex = 0;
            }
            final SharedPreferences stateSettings = getPreferences(MODE_PRIVATE);
            if (stateSettings != null) {
                final SharedPreferences.Editor stateSettingsEdit = stateSettings.edit();
                if (stateSettingsEdit != null) {
                    stateSettingsEdit.putInt("listIndex", listIndex);
                    // The player state and current index are stored only when a playlist exists;
                    // the list position is stored in every case.
                    if (currentPlaylist != null) {
                        stateSettingsEdit.putString("playerState", currentPlaylist.playbackState.name());
                        stateSettingsEdit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    stateSettingsEdit.commit();
                }
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * True when the service holds the same list as the activity, whether it is playing, paused or
     * stopped; it is false before the service connects.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M the write settings permission is granted at install, so the method returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as phone support; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasPhoneSupport() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with the progress layout, or records refreshPending so
     * onCreateOptionsMenu shows it once the menu exists.
     */
    private void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            // Show the indicator once the menu item exists.
            refreshPending = true;
        }
    }

    /**
     * Also clears refreshPending, so a menu created later does not show the spinner.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * The seek bar is looked up on every call. It is enabled only while the service holds this
     * list; then its maximum is the track duration, the title is written if the title view was
     * reset, position and total time are shown, the once-a-second updater is started if playing,
     * and the user can seek. Otherwise the bar is disabled and the buttons are left as they are.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    final String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service plays this list;
                        // progress changes made by the code are ignored here. The time text
                        // follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * Hands the activity's playlist to the manager statically, then starts the SAVE action with
     * the JSON file name; the manager replies with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.action.SAVE",
                null, this, Audio340041_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340041_playlist.json");
        Audio340041_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    protected final void applyColors(final int actionBarColor, final int actionTextColor) {
        // -1 means no bar colour was given, and the panel keeps its background; the text colour is
        // still applied.
        if (actionBarColor != -1) {
            accentColor = actionBarColor;
            // Set the accent color on the control panel.
            final LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }
        applyColorTheme(actionTextColor);
    }

    /**
     * Adds actions for one row, using the track index as the menu item id and the group id as the
     * action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm and 4 share. An index that
     * is not valid gives an empty menu; track info needs an item, and the ringtone entry needs
     * phone support.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int itemId) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(itemId)) {
            final AudioItem item = currentPlaylist.getItem(itemId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneSupport()) {
                contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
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
    public final void onItemClick(final int selectedIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (selectedIndex < 0) {
            return;
        }
        // Restart playback from that point.
        playTrackAt(selectedIndex);
        getEventKey();
        getString(R.string.Audio340041_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio340041_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return featureGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 returns from the system write settings screen. If the permission is now
     * granted and a request is pending, handleRingtoneAction resumes it and may still ask for
     * storage access; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    handleRingtoneAction(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands the activity's list to the service and starts it at the list's
                // current index, or 0 without a list, with player type 0. Without a service object
                // the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.trackIndex = 0;
                    // Create an intent to start the service.
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getString(R.string.Audio340041_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, the service moves to the previous track;
                // otherwise only the list's current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    // Change the UI to indicate the change.
                    currentPlaylist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    // Change the UI to indicate the change.
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves to the next repeat mode, OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, and shows a toast for it.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(final MenuItem contextItem) {
        // The item id is the track index set when the menu was built; -1 means no track and goes
        // to the base class.
        final int itemId = contextItem.getItemId();
        if (itemId != -1) {
            final int groupId = contextItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean updated = false;
                groups:
                switch (groupId) {
                    case 1:
                        // Set as ringtone, if allowed.
                        if (ringtoneEnabled) {
                            // Two permissions are checked in turn for a sound: the write settings
                            // permission here, then storage write access in handleRingtoneAction.
                            // Each step records the pending request before leaving the activity.
                            if (canWriteSettings()) {
                                handleRingtoneAction(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        // A disabled action falls out of the switch and still returns true below,
                        // so the base class does not see the item.
                        break;
                    case 2:
                        // Set as notification sound, if allowed.
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                handleRingtoneAction(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        // Set as alarm sound, if allowed.
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                handleRingtoneAction(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Share it, if allowed.
                        if (shareEnabled) {
                            if (currentPlaylist != null) {
                                final AudioItem shareItem = currentPlaylist.getItem(itemId);
                                if (shareItem != null) {
                                    // The share text describes the chosen track, not the one
                                    // playing; when it is empty, the app name goes into
                                    // listening_to instead.
                                    final String text = buildNowPlayingText(shareItem);
                                    final String titleText = text.length() == 0
                                            ? getString(R.string.listening_to, ThemeColors.getAppName(this, themeIndex))
                                            : text;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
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
                    default:
                        switch (groupId) {
                            // Group 11 downloads and plays a track, group 12 only downloads it.
                            // Live streams and tracks that are not downloadable are skipped; with
                            // the cache service bound it is called directly, otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the URI
                            // and the autoplay flag.
                            case 11:
                                // Queue it to be cached and played.
                                if (currentPlaylist != null) {
                                    final AudioItem cacheItem = currentPlaylist.getItem(itemId);
                                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(cacheItem.uri, false, true);
                                            // This break leaves only the inner switch, which
                                            // reaches the event lines after it and returns true.
                                            break;
                                        }
                                        final Intent intent = new Intent(
                                                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                                cacheItem.uri);
                                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                        startService(intent);
                                        break;
                                    }
                                }
                                // The labelled break leaves the outer switch, and the method still
                                // returns true at its end.
                                break groups;
                            case 12:
                                // Queue it to be cached.
                                if (currentPlaylist != null) {
                                    final AudioItem cacheItem = currentPlaylist.getItem(itemId);
                                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(cacheItem.uri, false, false);
                                            return true;
                                        }
                                        final Intent intent = new Intent(
                                                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                                cacheItem.uri);
                                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancel caching for the track.
                                if (currentPlaylist != null && cacheService != null) {
                                    final AudioItem cacheItem = currentPlaylist.getItem(itemId);
                                    if (cacheItem != null) {
                                        cacheService.cancelDownload(cacheItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            case 16:
                                // Pause the selected track if it is the current one.
                                if (audioService != null && currentPlaylist != null
                                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                                        && currentPlaylist.isCurrentIndex(itemId)) {
                                    audioService.trackIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                // Stop the selected track if it is the current one.
                                if (audioService != null && currentPlaylist != null
                                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                                        && currentPlaylist.isCurrentIndex(itemId)) {
                                    audioService.trackIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Replay from the beginning.
                                if (audioService != null && currentPlaylist != null) {
                                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                                            && currentPlaylist.isCurrentIndex(itemId)) {
                                        audioService.trackIndex = 0;
                                        audioService.setAutoPlay(false);
                                        // Reset playback position.
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
                                        }
                                        updated = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(currentPlaylist.getUri(itemId), 0);
                                        updated = true;
                                    }
                                    // Only update the UI if a change was indeed made.
                                    if (updated) {
                                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Remove the cached data for this track.
                                if (currentPlaylist != null) {
                                    final AudioItem uncacheItem = currentPlaylist.getItem(itemId);
                                    if (uncacheItem != null) {
                                        // Deleting uses the bound cache service when there is one,
                                        // otherwise a DELETE intent to AudioCacheService with the
                                        // track URI.
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(uncacheItem.uri);
                                            return true;
                                        }
                                        final Intent intent = new Intent(
                                                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                                uncacheItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                // Groups not handled here go to the base class, which decides the
                                // return value.
                                return super.onContextItemSelected(contextItem);
                        }
                        getEventKey();
                        getString(R.string.Audio340041_activity_title);
                        return true;
                }
            } else if (currentPlaylist != null) {
                // Show track info.
                final AudioItem infoItem = currentPlaylist.getItem(itemId);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    // Only the item is stored and dialog 3 shown; preparing that dialog is what
                    // starts the lookup.
                    pendingTrackInfoItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(contextItem);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Audio340041_activity_title);
        // Create the control panel.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Get control buttons.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Create the recycler for the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; this and later uses call it without a null
        // check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ThemeColors.getThemeId(this);
        }
        boolean trackInfoPending;
        // Restores the track info, title and refresh state saved by onSaveInstanceState;
        // trackInfoPending becomes true when the dialog was showing or a lookup was in progress.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // The activity may have been destroyed while track info was being requested.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            // Restore track info, if existing.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        pendingResume = false;
        // Nothing new is started while the manager is already loading or expanding; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio340041_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio340041_track_types,
                    R.array.Audio340041_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload immediately when track info has to be shown again.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Create the current playlist from the given track list.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340041/playlist_817945_548182_340041";
                // A list needing no expansion is built directly from the four resource arrays with
                // the saved modes, and the list is shown at once, since no manager broadcast will
                // follow.
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio340041_track_files,
                        R.array.Audio340041_track_titles,
                        R.array.Audio340041_track_descriptions,
                        R.array.Audio340041_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                currentPlaylist = resourceExpander.build();
                // Populate the UI with the current playlist.
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a manager run the expandable flag is read from the
                // resources, and the refresh action follows it.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio340041_track_types, R.array.Audio340041_track_files);
            }
            if (Audio340041_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember display rotation (for orientation change)
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Apply the theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, forgets the pending item and
                // removes the dialog, so the next showDialog(3) builds it again. With no task
                // running the cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancel the track info request.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is kept in the action bar with its icon while showShareAction is set,
        // and removed otherwise.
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
        // The refresh action is kept only for expandable playlists; a spinner requested earlier is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled and references to the pending item and service cleared when
        // the activity is destroyed.
        super.onDestroy();
        if (infoTask != null) {
            // Cancel the track info request.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the rebuild starts, so refreshTrackList can
                // scroll back to it when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio340041_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they go to the base class.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a track loaded in the service, the text is its now playing text, unless
                // that is empty or equals no_track, plus the URI for remote items. Otherwise it
                // comes from the playlist's current track through buildNowPlayingText, and the app
                // name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getAppName(this, themeIndex)) : text;
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle items return handled as false, so the base class also receives them
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

    @Override
    protected void onPause() {
        // Playback state and list position are saved each time the activity leaves the foreground.
        super.onPause();
        // Save current music state.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Check if we should be showing track info.
                if (showingTrackInfo && trackInfoView != null) {
                    View infoHeading;
                    View infoLine;
                    TextView infoText;
                    // Set the title.
                    infoText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoText != null) {
                        infoText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    // Set the artist info.
                    infoHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    infoLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    infoText =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    // Set the album info.
                    infoHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    infoLine =
                            trackInfoView.findViewById(R.id.album_line);
                    infoText =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    // Set the year info.
                    infoHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    infoLine =
                            trackInfoView.findViewById(R.id.year_line);
                    infoText =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    // Set the Shoutcast info.
                    infoHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    // Set the description.
                    infoHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    infoLine =
                            trackInfoView.findViewById(R.id.description_line);
                    infoText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // The description is the last field set, so the
                            // saved scroll position can be restored now.
                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved scroll position is applied only in this branch, so without
                            // a description it is not restored.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if (infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Dialog 3 is only a progress dialog; preparing it is what starts the track info
                // request. The finished task's listener removes this dialog and opens dialog 2.
                final AudioItem infoItem = pendingTrackInfoItem;
                if (infoItem != null) {
                    // Live streams are queried for server metadata from their URL. A URL equal to
                    // lastFailedUrl is not fetched again, and the dialog opens with no metadata.
                    if (infoItem.type.isLiveStream()) {
                        // Skip the download if this location already failed to parse.
                        if (isDifferentFromLastUrl(infoItem.uri)) {
                            pendingTrackInfoItem = infoItem;
                            final StreamInfoTask.DownloadListener streamListener = new Audio340041DownloadListener(this, infoItem);
                            final StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            infoTask = streamTask;
                            // The stream URL goes to StreamInfoTask, whose listener reports back
                            // and in the end calls showTrackInfo.
                            streamTask.execute(new String[]{infoItem.uri});
                            return;
                        }
                        showTrackInfo(infoItem, DownloadResult.empty());
                        return;
                    }
                    pendingTrackInfoItem = infoItem;
                    final TrackInfoListener trackListener = new Audio340041TrackInfoListener(this, infoItem);
                    // Assets are opened from the playlist folder when it is set: folder "a" and
                    // uri "b.mp3" give "a/b.mp3", while a null or empty folder uses the uri alone.
                    // If opening fails, the dialog is shown without metadata through a posted
                    // runnable.
                    if (infoItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                        infoTask = assetTask;
                        try {
                            final String url = infoItem.uri;
                            final String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (final IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio340041ShowTrackInfoRunnable(this, infoItem));
                            }
                            return;
                        }
                    }
                    // Tracks that are neither live streams nor assets are read by FileInfoTask
                    // from their URI.
                    final FileInfoTask fileTask = new FileInfoTask(trackListener);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{infoItem.uri});
                    return;
                }
                // With no item to look up, the progress dialog is removed and
                // unable_to_get_track_info shown. This is posted so it runs after this prepare
                // call has returned.
                if (handler != null) {
                    handler.post(new Audio340041TrackInfoErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 come from handleRingtoneAction and name the sound type. An empty
        // result array, as when the request is interrupted, counts as refusal. The pending request
        // is cleared in every case, including codes handed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: status EXPANDED runs the expansion
        // again, SAVED reloads the file with a one-day maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio340041_PlaylistManager.readStatus(this);
            switch (status) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    requestPlaylistLoad(86400000L);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores every value onCreate reads back, under the same keys. The pending item is stored
        // only during a lookup, and the scroll position only while dialog 2 is showing, otherwise
        // onCreate uses 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Remember the URL that caused the HTML parsing to fail.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the player once per start and the cache service each time, registers the three
        // receivers, then refreshes the seek bar. Before the player connects, that refresh
        // disables the bar, and onServiceConnected refreshes it again.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the service and check the player status.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0; binding with
            // BIND_AUTO_CREATE creates the service if it is not running.
            final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter =
                    new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receive broadcasts from the service.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter =
                    new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the current playlist if the manager has not saved it yet.
        if (playlistExpandable && !Audio340041_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // The sync task holds the activity, so it is cancelled here and a new one is started when
        // the cache service connects again.
        if (cacheSyncTask != null) {
            // Stop the caching task to prevent leaking this activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding, also of a bind still pending, clears bindRequested, so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onServiceConnected starts blinking again if the player is still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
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
        // These views are forgotten so the next start looks them up again; the null title view
        // also lets updateSeekBar rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to notifications from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before currentPlaylist is replaced: the service is updated only if it
                // exists and has no list or the same list as before. A service playing another
                // list keeps it.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    updateService = false;
                }
                // Preserve the current repeat and shuffle modes.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Get the playlist instance from the manager.
                final Playlist playlist = Audio340041_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The new list is first synced with the service and then shown, so the adapter
                    // sees the current index taken from the player.
                    syncServicePlaylist(currentPlaylist);
                    refreshTrackList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340041.this;
                        cacheSyncTask.execute();
                    }
                    updateModeIcons();
                    // The loaded list is written back through the manager.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // If the player is paused on this list, the time view resumes blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist could not be loaded; expand it instead.
                expandPlaylist();
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like PLAYLIST_LOADED, except the list is not saved here, since the
                // expand intent already asked the manager to save, and the refresh spinner is
                // hidden.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    updateService = false;
                }
                // Preserve the current repeat and shuffle modes.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist playlist = Audio340041_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshTrackList();
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340041.this;
                        cacheSyncTask.execute();
                    }
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshIndicator();
                return;
            }
            // For ERROR broadcasts only a status of ERROR_EXPANDING has an effect, hiding the
            // spinner. PlaylistStatus.valueOf throws IllegalArgumentException for an unknown
            // status name.
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340041.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString =
                        intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * This class will receive broadcasts from the media player service and
     * update the UI according to the player state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only consider changes from a player using the current playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                final String stateChange =
                        intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws on an unknown name,
                // and null gives an exception as well.
                switch (AudioService.PlaybackState.valueOf(stateChange)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the position to zero.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            // Reset the seek bar, as we are preparing.
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the bar and buttons and clears the title, unless the
                        // title is already the no_track text.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Reset the info text as we are stopping.
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing runs updateSeekBar, which sets the new duration and restarts the
                        // once-a-second updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so each row shows the new play
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Show the new position.
                    final int seekPosition =
                            intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    // The new position is shown as sent, with 0 when the extra is missing.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // If nothing was passed, show "No Track". If we are
                // stopped, show no text instead.
                String nowPlayingText =
                        intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, a non-empty text is replaced by "" unless the title already
                    // shows no_track; with the title "Track", a stopped player and the text
                    // "Track" arriving, the title becomes "".
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
                return;
            }
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                final String errorText =
                        intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    /**
     * Class for a background AsyncTask to synchronize the cache
     * state of the items in a playlist.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // The activity using this task.
        Audio340041 activity;

        /**
         * This runs off the UI thread and reads the activity's playlist and services once, at its
         * start, so the activity field must be assigned before execute. Both loops stop early once
         * the task is cancelled, which onStop does.
         */
        @Override
        protected final Boolean doInBackground(final Void... nothing) {
            final Playlist playlist = activity.currentPlaylist;
            final AudioCacheService cacheService = activity.cacheService;
            final AudioService audioService = activity.audioService;
            // Assume no state change will be necessary.
            boolean dataChanged = false;
            if (playlist != null && cacheService != null) {
                // Both cache settings are read once for the whole pass.
                final boolean cacheAcrossRestarts = CacheSettings.isCacheEnabled();
                final boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean audioServicePlaylistMatches =
                            playlist.isSameAs(audioService.getPlaylist());
                    // Only use the service's current track if it plays this playlist.
                    final AudioItem playerItem = audioServicePlaylistMatches
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = playlist.size();
                    dataChanged = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            final String hashKey = item.uri;
                            // The player item is compared with each row; when the service plays
                            // another list it is AudioItem.empty().
                            final boolean isPlayerItem = item.isSameAs(playerItem);
                            if (cacheService.hasItem(hashKey)) {
                                final CacheItem cacheItem = cacheService.getItem(hashKey);
                                // Unflag persistent items whose file is gone or may not be kept.
                                if (cacheItem.saved && !(cacheAcrossRestarts && hashKey != null && hashKey.length() > 0 && new File(cacheService.getItemPath(hashKey)).exists())) {
                                    cacheService.setItemSaved(hashKey, false);
                                    dataChanged = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued items that can be downloaded and
                                // are not live streams start downloading, without autoplay. This
                                // alone does not count as a data change.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!audioServicePlaylistMatches || !isPlayerItem)) {
                                    // This item is no longer being played.
                                    cacheService.setItemState(hashKey, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The playing item gets STREAMING, PLAYING or PAUSED from the player;
                            // when the player is neither playing nor paused, its cache state is
                            // left as it is.
                            if (audioServicePlaylistMatches && isPlayerItem) {
                                final CacheItem.CacheState playerState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(hashKey, playerState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the saved flags are checked, by the same rule as
                    // above.
                    final int itemCount = playlist.size();
                    dataChanged = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            final String hashKey = item.uri;
                            if (cacheService.hasItem(hashKey)
                                    && cacheService.getItem(hashKey).saved
                                    && !(cacheAcrossRestarts && hashKey != null && hashKey.length() > 0 && new File(cacheService.getItemPath(hashKey)).exists())) {
                                cacheService.setItemSaved(hashKey, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean dataChanged) {
            // The rows are redrawn only when the pass changed something and the task was not
            // cancelled.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                // The data has been modified. Update the UI.
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
