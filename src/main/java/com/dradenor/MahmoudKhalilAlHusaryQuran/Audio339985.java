/*
 * Runs a playlist screen for bundled audio tracks. It builds or loads the playlist, shows it in a
 * RecyclerView, and sends play, pause, seek and navigation requests to a bound AudioService.
 * Loading and expanding the playlist happen in the Audio339985_PlaylistManager service, which
 * replies through broadcasts that PlaylistManagerReceiver handles; playback state arrives through
 * AudioServiceReceiver and a one-second progress poller. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both the activity's playlist and the service's copy. Services
 * are bound and receivers registered in onStart and released in onStop, so the fields that point
 * at them are meant to be used between those two calls.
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

public class Audio339985 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter.ItemClickListener {

    /**
     * Name of the shared preferences file for the shuffle and repeat modes. The list position and
     * playback keys go through getPreferences instead, which is a separate file private to this
     * activity.
     */
    private static final String PREFS_NAME = "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity";
    /**
     * savePosition writes these three keys to the activity's own preferences; refreshList reads
     * the list index back to restore the scroll position.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the PREFS_NAME file. Their values are enum names, which loadPlaylistMode and
     * loadRepeatMode turn back into modes with valueOf.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares it; shouldShowAds asks it whether ads may be
     * shown.
     */
    private static AndromoActivity.AdPolicy adBridge = new AndromoActivity.AdPolicy();
    /**
     * Background colour of the music controls bar. applyColors sets it only when the base colour
     * it receives is not -1.
     */
    private int controlsColor;

    /** The current status text, in case the user rotates the screen */
    private String statusText;

    /**
     * Playback service instance, set when playbackConnection connects. onStop does not clear it;
     * only onDestroy does, so it can outlive the binding.
     */
    private AudioService audioService;
    /**
     * Each receiver is registered in onStart only while its field is null, and onStop unregisters
     * it and nulls the field, so none is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service instance, set by cacheConnection and nulled in onStop. When it is null, the
     * context-menu actions fall back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background pass that matches cache item states to the player. Before a new pass starts after
     * a playlist arrives, the one held here is cancelled, so a single task stays referenced.
     */
    private CacheSyncTask cacheSyncTask;

    /** Container view of the track info dialog */
    private View trackInfoView;

    /**
     * Fields shown by the track info dialog. fillTrackInfo fills them, onSaveInstanceState saves
     * them and onCreate restores them, so the dialog comes back with the same text after rotation;
     * trackInfoScrollY holds the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info the progress dialog (id 3) is fetching. showTrackInfo or a cancel clears it,
     * and it is saved in the bundle so onCreate knows a fetch was under way.
     */
    AudioItem pendingItem;

    /** Task used to get track info */
    TrackInfoTask infoTask;
    /**
     * Uri of a stream whose metadata isNewUrl treats as already tried, so onPrepareDialog skips
     * fetching it again. Volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastFailedUrl;

    /* Playlist-related members */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection plays track 0 and clears the flag.
     * onCreate always resets it to false.
     */
    private boolean refreshPlaylistPending;
    /**
     * Set while a non-configuration instance is retained for recreation; onPause clears it.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item. It stays null until the options menu exists, or when no refresh action
     * is offered; startRefreshAnimation then only records the request in refreshing.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing; // started, or needs to be, once action bar is ready
    /**
     * True when the playlist can be re-expanded from resources. It makes onCreateOptionsMenu keep
     * the refresh item, and it is saved across rotation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo; // need to restore this after screen rotation
    /**
     * This activity's playlist. It may be replaced by the service's instance when the service
     * connects, or by a playlist that the manager has loaded or expanded.
     */
    private Playlist playlist;
    private PlaylistLoader infoCache;

    /**
     * Views looked up when first needed. onStop nulls seekBar and trackTitleView, so the next use
     * looks them up again instead of keeping a view from before.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A value of -1 means not yet resolved; onCreate fills it from ThemeColors, and the share text
     * uses it for the app name.
     */
    int themeId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
     * dialog or the settings screen is open. A value of -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * A single Toast that is reused, so showToast updates the text of the same toast rather than
     * creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Control colours, replaced by applyThemeColors. The indicators use primaryColor for an active
     * shuffle or repeat mode and secondaryColor for an inactive one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart skips binding while either is set, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which context-menu and action-bar entries appear; nothing in this class
     * changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * blinkTimer flips this flag on each tick, so the current-time view alternates between visible
     * and invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created together with the activity, so runnables posted to it run on that thread's looper,
     * where the views live.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Binds the playback service and reconciles the service's playlist with this activity's
     * playlist before the indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // audioService is now set, so the seek bar, title and play/pause buttons can be filled
            // from the service.
            refreshPlaybackUi();

            // A service that is paused on this playlist makes the current time blink, the same as
            // a Paused broadcast would.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // audioService is checked again because a failed cast or an empty reference above
            // would leave it null.
            if (playlist != null && audioService != null) {

                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one. A different
                // non-empty playlist in the service is left as it is.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // When both describe the same playlist, the activity takes the service's
                    // instance, so the list and the player work on one object with one current
                    // index.
                    if (playlist.isSameAs(svcPlaylist)) {
                        // Use the service's copy of the playlist
                        playlist = svcPlaylist;
                        // Resets the service's trackIndex and turns auto-play off, the same pair
                        // of calls playTrack makes when it hands a playlist over.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // Load current playlist
                    audioService.setPlaylist(playlist);
                    // The same reset after handing this playlist to a service that had none.
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If a refresh left the first track to be played, it is played now, once the
                // service can receive it, and the flag is cleared.
                if (refreshPlaylistPending) {
                    // Play the first track
                    playTrack(0);
                    refreshPlaylistPending = false;
                }
            }

            // Shuffle and repeat buttons are redrawn from the saved modes, whichever playlist
            // instance is now in use.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, asks it to load this screen's saved cache data, and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Load cache
            audioCacheService.queueLoad("Audio339985_cache.dat");
            // Loading is queued before the sync starts. A task that the playlist receiver already
            // started is left running rather than started a second time.
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio339985.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader reference goes with the connection.
            infoCache = null;
        }
    };

    /**
     * Blinks the current time text while the player is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick shows the view when titleBlinkOn was true and hides it otherwise, then flips
        // the flag, so the time label blinks at the timer's rate.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Repeating task that periodically updates the seek bar and current time.
     */
    private Runnable progressUpdater = new Runnable() {

        // Reads the service position into the seek bar and time label and repeats until playback
        // stops.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position. That value still goes to the
                // seek bar, but the label shows 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Schedule next update while playing
                if (audioService.isPlaying()) {
                    // The runnable reposts itself every second only while the service is playing.
                    // When playback stops the loop ends, and refreshPlaybackUi starts it again.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds a share line for the item. For example, title T, album A, no artist and year Y give
     * "T (A, Y)", wrapped in the listening_to string. An empty result means nothing could be
     * described, and callers then substitute the app name.
     */
    private String describeTrack(AudioItem item) {

        String details = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {

                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                // The item's year field fills the third slot, here named genre.
                String genre = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                // The part in brackets lists whichever of album, artist and year are present, in
                // that order and separated by commas; if none is present the bare title is used.
                if (hasAlbum || hasArtist || hasGenre) {

                    details = title + " (";

                    if (hasAlbum) {

                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasGenre) {
                            details += ", " + genre;
                        }

                    } else if (hasArtist) {

                        details += artist;

                        if (hasGenre) {
                            details += ", " + genre;
                        }

                    } else if (hasGenre) {

                        details += genre;
                    }

                    details += ")";
                } else {
                    details = title;
                }

                // If the track is a web stream, add the url
                if (item.isRemote()) {
                    // A remote item gets a space and its uri added, e.g. "T (A)" followed by the
                    // uri.
                    if (details.length() > 0) {
                        details += " ";
                    }

                    details += item.uri;
                }

            } else {

                // An untitled item falls back to the uri alone. This branch does not append the
                // uri a second time, and with no uri the result stays empty.
                if (item.uri != null && item.uri.length() > 0) {
                    details = item.uri;
                }
            }
        }

        // Only non-empty details are wrapped in the listening_to string; otherwise the empty
        // string goes back to the caller.
        return details.length() > 0 ? getString(R.string.listening_to, details) : "";
    }

    /**
     * Queues a load-playlist request.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager service to load the saved JSON playlist. The answer arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the not-loaded
        // case falls back to expandPlaylist. onCreate passes 24 hours as the age limit, or 0.
        Intent getManager = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio339985_PlaylistManager.class);

        getManager.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                            "Audio339985_playlist.json");

        // Maximum age of a saved playlist that can be used in lieu of re-expanding it
        getManager.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            maxAgeMillis);

        startService(getManager);
    }

    /** Fills the track info fields from the item and the stream metadata, if any. */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        // Fills the track info fields that onPrepareDialog displays. Stream metadata is added only
        // when a real result came back.
        String shoutcast;
        // The check compares references with the object DownloadResult.empty() returns, so only
        // that object counts as having no metadata.
        if (result != null && result != DownloadResult.empty()) {

            String endl = System.getProperty("line.separator");

            // A non-empty stream song title goes under the item title after a blank line: item
            // title X and song S give X, two line separators, then S.
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                                        item.title + endl + endl + result.getSongTitle() :
                                        item.title;

            // The stream summary has one line each for online status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcast =
                    getString(result.online != 0 ?
                                       R.string.metadata_status_online :
                                       R.string.metadata_status_offline) + endl +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + endl +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + endl +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + endl +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with fetched metadata. It clears the fetch state at once, then on the handler's
     * thread replaces the progress dialog (3) with the info dialog (2), starting at scroll offset
     * 0.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the button with primaryColor and keeps its current drawable. SEQUENTIAL and
     * any other value show the shuffle icon tinted with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets playlist shuffle mode and saves it in the preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            // Switching to SHUFFLE reorders this playlist at once; SEQUENTIAL only changes the
            // mode field, so the current order stays.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds this playlist's order, for example the same instance
                // taken over on connection, it has just been shuffled above, and shuffling it
                // again would reorder it a second time.
                if (playlist == null ? true : !svcPlaylist.hasSameOrder(playlist)) {
                    // Ensure we don't shuffle twice
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so valueOf can read it back; commit writes
                // synchronously.
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryColor. Any other value falls back to the plain
     * icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets repeat mode for playlist and service and saves it in the preferences.
     * @param repeat repeat mode: current track, all tracks, or off
     * @param text toast text, or "" or <code>null</code> for no toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String text) {
        // Both the service and the activity playlist get the mode, because they can be separate
        // instances.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows either the play or the pause button, depending on whether
     * this playlist is playing.
     */
    private void updatePlayControls(boolean playing) {
        // Even when the caller says playing, the play button stays visible unless the service
        // holds this playlist. When both buttons exist, exactly one of them is visible.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Returns whether the cached file for the uri exists. */
    private boolean isCached(AudioCacheService audioCacheService, String uri) {
        // Checks the file at the path the cache service gives for the uri. The result is false
        // when there is no service or the uri is null or empty.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * onPrepareDialog uses this to decide whether a live stream's metadata is fetched.
     */
    private boolean isNewUrl(String url) {
        // A null value never counts as new. Any other value is new unless it equals lastFailedUrl.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Stores the request for the permission callbacks, then checks WRITE_EXTERNAL_STORAGE. If the
     * permission is missing it asks for it, first through a rationale dialog when the platform
     * says one is due. If it is already granted, the sound is set at once.
     */
    private void checkStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingSoundType = index;
        // Ensure we have permission to write
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                              != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK sends the real request with the stored code; its cancel
            // button or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(
                                                      Audio339985.this,
                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingRequestCode);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingSoundType = -1;
                                                  break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingSoundType = -1;
                                      }
                                  });
            } else {
                // The answer comes back in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Previously allowed
            switch (requestCode) {
                // Request codes 1 and 2 match sound types 1 and 2.
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                // Request code 3 (alarm) maps to sound type 4, the value soundTypeName and
                // setAsSound expect; any other code does nothing.
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            // The request is finished either way, so the pending pair is cleared.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /** Hands the new playlist to the service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service. Without a service or a new playlist nothing
        // happens. A service with no playlist gets the new one as it is, with no index or state
        // carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {

                Playlist.prepare();

                // If the service's playlist matches the old one, the index logic is skipped.
                // Otherwise the new playlist must be the same playlist as the service's, or the
                // method returns without handing it over.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is kept only if its item is the one the service
                    // reports as current. Otherwise the current item is looked up in the new
                    // playlist, first as an item and then by uri.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {

                        // Keep service current item selected
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void showToast(String text) {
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

    /** Shows dialog asking whether to enable Write Settings permission */
    private void promptWriteSettings(int copierAction, int index) {
        // Stores the request so that onActivityResult can pick it up again after the settings
        // screen.
        pendingRequestCode = copierAction;
        pendingSoundType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // Opens the system screen for this package's
                                          // write-settings permission. The result returns to
                                          // onActivityResult as code 50, which continues with the
                                          // stored request.
                                          Intent permissionIntent = new Intent(
                                              Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          permissionIntent.setData(
                                              Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                          startActivityForResult(permissionIntent, 50);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingRequestCode = -1;
                                          pendingSoundType = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingSoundType = -1;
                              }
                          });
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * An accent of -1 takes primaryColor from the text colour of the toolbar theme; any other
     * value is used as it is. secondaryColor is derived from primaryColor through the toolbar
     * theme, or equals primaryColor when there is no toolbar theme. Buttons, title and times get
     * primaryColor; the two mode indicators get secondaryColor.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and an accent of -1, primaryColor keeps the value it had
            // before.
            if (toolbarTheme != 0) {
                Context actionBarColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryColor = ThemeUtils.getTextColor(actionBarColor);
            }
        } else {
            primaryColor = accent;
        }
        secondaryColor = primaryColor;

        // Calculate secondary color by blending it with toolbar theme color
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context actionBarTextColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(actionBarTextColor, primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * Starts the service that sets the track as ringtone (1), notification sound (2)
     * or alarm sound (4).
     */
    private void setAsSound(int trackIndex, int soundType) {

        // Each failed check shows a long toast and starts nothing. The checks are: external
        // storage not mounted, no playlist, an index with no item, a live stream, or a ringtone on
        // a device without telephony.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           soundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index gives null here instead of an exception.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                           soundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && soundType == 1) {
            // Only the ringtone (type 1) needs telephony; notification and alarm sounds are
            // allowed on any device.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // The service gets the item, the playlist folder and the sound type. Its result comes
            // back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
            Intent getCopier = new Intent(this, SetRingtoneService.class);
            getCopier.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
            getCopier.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            getCopier.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(getCopier);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the track at the index current and has the service play it.
     */
    private void playTrack(int trackIndex) {

        // Save the current index
        if (playlist != null) {
            // The index is saved on the playlist even with no service, so a later play tap in
            // onClick starts from it.
            playlist.setCurrentIndex(trackIndex);
        }
        // Get the item at the index
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a missing adapter or an index with no item means
        // nothing is played. recyclerView must already be set.
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to this
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // Playback is started with startService, so the service can keep running after onStop
            // unbinds it.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                            audioService.getClass());
            startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Nulling the reference makes refreshPlaybackUi set the title from the service's
            // now-playing text, since it does so only while this is null.
            trackTitleView = null;
            // Bind to the service, so we can update play and pause buttons
            if (!serviceBound) {
                // Without a binding, the service is bound with the same intent and the method
                // returns early; the connection callback then refreshes the UI.
                serviceBinding = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Sets track title text field.
     */
    private void setTrackTitle(String text) {
        // Kept so it can be saved across rotation and compared by the Stopped and now-playing
        // handlers.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps 1, 2 and 4 to their display names. Any other value throws IllegalArgumentException, so
     * callers must pass sound types, not request codes such as 3.
     */
    private String soundTypeName(int soundType) {
        int nameId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Requests expanding the playlist.
     */
    private void expandPlaylist() {
        // Has the manager service rebuild the playlist from the track resource arrays and save it
        // to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the
        // spinner started at the end of this method.
        Intent getManager = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.action.EXPAND",
                                       null,
                                       getApplicationContext(),
                                       Audio339985_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id as the playlist built directly in onCreate.
        expander.id = "Audio339985/playlist_817945_548182_339985";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built playlist is handed to the manager through a static setter before the intent is
        // sent.
        Audio339985_PlaylistManager.setCurrentPlaylist(expander.build());

        getManager.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio339985_track_files);
        getManager.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio339985_track_titles);
        getManager.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio339985_track_descriptions);
        getManager.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio339985_track_types);

        // Pass the filename so the playlist can be saved
        getManager.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                            "Audio339985_playlist.json");
        getManager.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(getManager);
        startRefreshAnimation();
    }

    /**
     * Stops the timer and forces the time visible, so stopping in mid-blink cannot leave it
     * hidden. Nothing happens if the view was never looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, then scrolls to the
     * row saved by savePosition. If a first-track start is pending, track 0 plays when the service
     * is stopped, or when it is paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio339985));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (refreshPlaylistPending && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this reads as stopped, or (paused and a different
            // playlist). A service paused on this same playlist is left paused.
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrack(0);
            }
            refreshPlaylistPending = false;
        }
    }

    /** Returns repeat mode from preferences, or playlist, or service, or default if not found */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key gives OFF. valueOf throws on an unknown stored name rather than
            // returning null, so the fallbacks below run only when prefs is null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE,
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
     * Looks the bar up again if onStop cleared it, then shows position 0 and the text 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /** Returns playlist mode from preferences, or playlist, or service, or default if not found */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key gives SEQUENTIAL. As in loadRepeatMode, the fallbacks below run only
            // when prefs is null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE,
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
     * Saves top visible item, playback state and current track.
     */
    private void savePosition() {

        // Nothing is saved before the layout manager exists. The playback keys are written only
        // when a playlist is present.
        if (layoutManager != null) {
            // NO_POSITION, which comes back when no row is completely visible, is stored as 0, so
            // refreshList then scrolls to the top.
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, firstPos);

                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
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
     * Gate for most playback UI: broadcasts, seek bar enabling and the play/pause buttons react
     * only when the service holds a playlist that isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the check counts as
     * passed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a progress view in the refresh item. Before the item exists, refreshing records the
     * request, and onCreateOptionsMenu calls this again once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshing = false;
        } else {
            // Start once the action bar is ready
            refreshing = true;
        }
    }

    /**
     * Removes the progress view and drops any start that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /** Updates the seek bar and play controls for the media service */
    private void refreshPlaybackUi() {

        // Ensure any stale view isn't referenced
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Fills the seek bar, time labels, title and buttons only while the service plays this
        // playlist. Otherwise the bar is disabled and the buttons are left as they were.
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // The duration sets the bar's range, so progress values are positions in the
                    // same unit getPosition returns.
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when the view reference is null. Otherwise the text
                    // set by broadcasts stays.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second poller. While paused it stays off and the last
                    // position remains shown.
                    if (audioService.isPlaying()) {
                        // Start updating progress time
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                        // A new listener replaces the old one on each refresh. A user drag seeks
                        // only when the service holds this playlist, but the time label follows
                        // the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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

                updatePlayControls(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes this playlist to the manager through setCurrentPlaylist, then asks it to write the
     * JSON file. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio339985_PlaylistManager.class);

        // Pass the filename so the playlist can be saved
        saveIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                            "Audio339985_playlist.json");

        Audio339985_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * A base of -1 leaves the controls background as it is. The accent goes on to
     * applyThemeColors, where -1 means use the toolbar's text colour.
     */
    @Override
    protected final void applyColors(int base, int accent) {
        if (base != -1) {
            controlsColor = base;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * Adds the track info, sound and share items to the context menu of a track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Invalid positions get no menu items at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
                // share) and item ids carry the row position; onContextItemSelected decodes both.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on telephony devices, matching the check in
            // setAsSound.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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

    /**
     * Plays the selected track.
     */
    @Override
    public final void onItemClick(int trackIndex) {

        // Negative indices are ignored; any other index goes to playTrack.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getString(R.string.Audio339985_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio339985_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adBridge.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // After the base refresh, the banner is loaded again into the content ad container.
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now granted, the
     * stored sound request continues with the storage check; otherwise it is dropped. Every code
     * then also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    checkStoragePermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                // Permission was denied by user on the settings screen
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the control bar. Prev and next go through the service when it plays this
     * playlist; otherwise they only move the playlist's current index and redraw the list. Shuffle
     * toggles between two modes, and repeat cycles through OFF, ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Unlike playTrack, auto-play is not touched here and nothing is bound. With no
                // service the tap does nothing.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                // Playback starts at the playlist's saved current index, or 0 when there is no
                // playlist.
                startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
                                     playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getString(R.string.Audio339985_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                // Move to previous track and play it
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Move to previous track
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Move to next track and play it
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Move to next track
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The saved mode, not the playlist's field, decides which way the toggle goes.
            if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = loadRepeatMode();

            switch (mode) {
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
     * The group is the action and the item id the row index set when the menu was built. An id of
     * -1 or an unknown group goes to the base class. Every handled group returns true, even when
     * its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        // Track info: the row's item becomes pendingItem, and showDialog(3) shows the spinner,
        // whose onPrepareDialog starts the fetch.
        if (group == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selected = playlist.getItem(id);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (group) {

            case 1:
                if (showRingtoneOption) {
                    // Each sound action first needs write-settings access. Without it the user is
                    // sent to the settings screen, and onActivityResult continues with the storage
                    // check.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, id);
                    } else {
                        promptWriteSettings(1, id);
                    }
                    return true;
                }
                break;

            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, id);
                    } else {
                        promptWriteSettings(2, id);
                    }
                    return true;
                }
                break;

            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, id);
                    } else {
                        promptWriteSettings(3, id);
                    }
                    return true;
                }
                break;

            case 4:
                if (showShareOption) {

                    Intent intent = null;
                    if (playlist != null) {

                        AudioItem info = playlist.getItem(id);
                        if (info != null) {

                            // An item with no title and no uri gives an empty description, which
                            // is replaced by a line naming the app.
                            String details = describeTrack(info);
                            if (details.length() == 0) {
                                details = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, details);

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

            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    // Only downloadable, non-live items are fetched. A bound cache service is
                    // called directly; otherwise a DOWNLOAD intent carries the uri and the
                    // autoplay flag.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.uri, false, true);
                        } else {
                            Intent caching = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                            caching.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selected.uri);
                            caching.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                            startService(caching);
                        }
                        getEventName();
                        getString(R.string.Audio339985_activity_title);
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.uri, false, false);
                        } else {
                            Intent caching = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                            caching.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selected.uri);
                            caching.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                            startService(caching);
                        }
                    }
                }
                break;

            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        // Cancelling needs the bound cache service; without it nothing is
                        // cancelled.
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            // Both groups play the row through playTrack.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getString(R.string.Audio339985_activity_title);
                break;

            // Pause, and stop below, act only when the row is the current track of the playlist
            // the service holds; other rows are ignored.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewinding the current track seeks the player to 0 and zeroes its cached progress. On
            // another row only the cached progress is zeroed, which needs the cache service. The
            // list is redrawn when anything changed.
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean updateIndicator = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        updateIndicator = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        updateIndicator = true;
                    }
                    if (updateIndicator) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(id);
                    if (selected != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                        } else {
                            Intent deletion = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                                         null,
                                                         getApplicationContext(),
                                                         AudioCacheService.class);
                            deletion.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selected.uri);
                            startService(deletion);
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
     * Inflates the controls, wires up the buttons, sets up the list, and restores dialog and
     * refresh state from the bundle. Then it either asks the manager for an expandable playlist or
     * builds a fixed one straight from the resource arrays. Services and receivers are bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio339985_activity_title);

        // Music controls
        ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlViewStub != null) {
            controlViewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated controls keep the id from their own layout.
            // applyColors looks them up by R.id.music_controls.
            controlViewStub.setInflatedId(View.NO_ID);
            View controlLayout = controlViewStub.inflate();

            if (controlLayout == null) {
                controlViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }

        // gettingTrackInfo is true when the info dialog was showing or a fetch was under way at
        // save time; in either case the saved playlist is not reused.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {

            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // If the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is sent.
        refreshPlaylistPending = false;

        // Load the saved playlist, or build the playlist from the resources
        if (!Audio339985_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio339985_track_types,
                                                       R.array.Audio339985_track_files);
            // Expandable playlists arrive from the manager later and show the refresh action;
            // fixed ones are built here and shown at once.
            if (playlistExpandable) {
                needRefresh = true;

                // If we're showing info, don't use a saved playlist
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio339985/playlist_817945_548182_339985";

                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                                                                       R.array.Audio339985_track_files,
                                                                       R.array.Audio339985_track_titles,
                                                                       R.array.Audio339985_track_descriptions,
                                                                       R.array.Audio339985_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from preferences, so shuffle and repeat carry over between
                // launches.
                tracks.shuffleMode = loadPlaylistMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        } else {

            // The playlist manager is loading the saved playlist
            if (savedInstanceState == null) {
                // After rotation these flags came from the bundle; on a fresh start while the
                // manager is loading, they are computed here.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                                                                         R.array.Audio339985_track_types,
                                                                         R.array.Audio339985_track_files);
            }

            // If an expansion is still running, the spinner is started again.
            if (Audio339985_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns one of the Surface.ROTATION_* constants for the default display.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view; it is inflated each time the dialog is created and kept in
     * trackInfoView for onPrepareDialog. Dialog 3 is a cancellable spinner shown while info is
     * fetched. Closing dialog 2 by OK or cancel clears showingTrackInfo, so rotation does not
     * reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2:

                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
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

            case 3: {

                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                // request builds it again. With no task running, this cancel changes nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar with its icon. The refresh item stays only when
     * the playlist can be re-expanded, and a refresh requested before the menu existed starts its
     * spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a pending track info task and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        // The service reference is dropped here, not in onStop, so it survives stop and start
        // cycles.
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist. The repeat items need a
     * playlist and report unhandled without one. Share builds its text from the service's
     * now-playing line plus the uri of a remote current item, or else from the playlist's current
     * track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio339985_activity_title);
                handled = true;
                break;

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
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        // The no_track placeholder is never shared as a title, but the uri of a
                        // remote item is still added.
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // When nothing can be described, the share text names the app instead.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ThemeColors.getAppName(this, themeId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle choices apply the mode but report unhandled, so the base class also
                // sees them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop needs no playlist; even with no service the item counts as handled.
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
        super.onPause();
        // The list position is saved each time the screen leaves the foreground.
        savePosition();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it copies the stored info fields into the
     * view, showing each heading, divider and text only when its value is non-empty. For 3 it
     * starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title placeholder.
                        titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the pending layout pass, when
                            // the description's height is known.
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: {

                // The pending item decides the fetch: live streams get stream metadata, assets are
                // read through an AssetFileDescriptor, and anything else is read as a file.
                // Results go to listener objects built with this activity and the item.
                final AudioItem item = pendingItem;

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // Stream info is fetched only when the uri differs from lastFailedUrl. A
                        // repeated request shows the dialog with empty metadata.
                        if (isNewUrl(item.uri)) {

                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio339985DownloadListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackInfoListener resultHandler = new Audio339985TrackInfoListener(this, item);

                    if (item.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                        infoTask = assetTask;

                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is folder/filename when the playlist has a non-empty
                            // folder, e.g. folder a and file b.mp3 give a/b.mp3; otherwise it is
                            // the bare filename.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;

                        } catch (IOException e) {
                            // If openFd throws, the fetch state is cleared and
                            // Audio339985ShowInfoRunnable is posted for the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio339985ShowInfoRunnable(this, item));
                            }
                            return;
                        }
                    }

                    FileInfoTask fileTask = new FileInfoTask(resultHandler);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item there is nothing to fetch. Removal and the
                // unable_to_get_track_info toast are posted so they happen after this method returns.
                if (handler != null) {
                    handler.post(new Audio339985ErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each time the menu opens, the shuffle and repeat submenu entries matching the saved modes
     * are checked. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage request begun by checkStoragePermission. On a grant, codes 1, 2 and 3 set
     * the stored track as sound type 1, 2 and 4; a denial or an empty result does nothing. The
     * pending pair is cleared in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * For an expandable playlist, the manager's last status decides what happens. EXPANDED
     * re-expands from the resources, SAVED reloads the saved file if it is younger than the limit,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio339985_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the pending info item, the last failed stream uri, the
     * dialog text and scroll offset, the refresh flags and the status line.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Need these variables to restore track info on rotation
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshing);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless a binding is already up or pending, binds the cache
     * service, registers the three receivers, then refreshes the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is made every time, and onStop always unbinds it, so the two calls
        // stay paired.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService may still hold the instance from an earlier start, since onStop keeps it,
        // so this can show playback state before the new connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services, stops the blinking, unregisters the receivers, drops
     * the cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio339985_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        stopBlinking();
        unbindService(cacheConnection);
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
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives SetRingtoneService's result; both the success and the error action are accepted
     * without any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Nothing to do.

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {

                // Ignore this one.
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces this activity's
     * playlist, takes the saved modes, is synced to the service and redrawn. A failed load falls
     * back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service should get the new playlist instance
                boolean isPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSameAs(playlist));
                // isPlaying above was computed against the old playlist, before it is replaced; it
                // is also true when the service had no playlist yet.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist loaded = Audio339985_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Modes from preferences override whatever the playlist was saved with.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // the list can arrive after the cache connection
                    if (audioCacheService != null) {
                        // A running sync is cancelled first, so only one task works on the new
                        // playlist.
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio339985.this;
                        cacheSyncTask.execute();
                    }
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded playlist is saved again, now carrying the current modes.
                    savePlaylist();

                    // Update service playlist to new playlist instance.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist, so one is built from the resources.
                expandPlaylist();

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Save whether service is playing selected playlist
                boolean isPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSameAs(playlist));

                // Get the current playlist settings.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist expanded = Audio339985_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio339985.this;
                        cacheSyncTask.execute();
                    }
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Update service playlist to new playlist instance
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Ignore this one
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339985.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error has visible state to undo, the spinner.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Updates the control bar from playback broadcasts and ignores all of them while the service
     * is on another playlist. STATE_CHANGED drives the buttons, blinking, title and seek bar, then
     * redraws the list. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                // A null state name throws NullPointerException and an unknown one
                // IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        stopBlinking();
                        // After a stop the title is blanked, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and makes the time blink.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // While stopped, new text is blanked if the title shows something other than
                // no_track; if it shows no_track, the new text is displayed. Empty or missing text
                // becomes no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);

            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {

                // Ignore this one
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by whoever creates the task, before execute; the background pass reads the
         * activity's fields through it.
         */
        Audio339985 activity;

        @Override
        protected final Boolean doInBackground(Void... unused) {

            // The references are read once at the start, so a playlist or service swapped in later
            // is not seen by this run.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean updated = false;
            if (playlist != null && cacheService != null) {

                // These come from CacheSettings. A saved flag is cleared unless caching is on and
                // the file is actually on disk.
                boolean deletingStale = CacheSettings.isCacheEnabled();
                boolean enqueuingOnPlay = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // isCurrentItem is only used together with isPlaylist, so when the service
                    // holds another playlist the empty item just keeps the comparison non-null.
                    AudioItem currentItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();

                    // Each iteration checks isCancelled, so onStop or a newer task can end the
                    // loop early.
                    for (int j = 0; j < n && !isCancelled(); ++j) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String file = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.hasItem(file)) {
                                CacheItem ci = cacheService.getItem(file);
                                // For example, with caching off a saved flag is cleared even
                                // though the file exists.
                                if (ci.saved && !(deletingStale && activity.isCached(cacheService, file))) {
                                    cacheService.setItemSaved(file, false);
                                    updated = true;
                                }

                                // QUEUED with auto-download on starts the download for
                                // downloadable, non-live items. PLAYING or STREAMING on any row
                                // other than the service's current item of this playlist becomes
                                // STOPPED.
                                CacheItem.CacheState state = ci.state;

                                if (enqueuingOnPlay && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isCurrentItem)) {
                                    cacheService.setItemState(file, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item gets the player's state
                            if (isPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                // Playing maps to STREAMING or PLAYING depending on the source,
                                // and paused maps to PAUSED. Any other player state leaves the row
                                // as it is and moves on to the next.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setItemState(file, state);
                                updated = true;
                            }
                        }
                    }

                } else { // no audio service

                    // Without a player only the saved flags are checked.
                    int n = playlist.size();

                    for (int j = 0; j < n && !isCancelled(); ++j) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String file = item.uri;

                            if (cacheService.hasItem(file)
                                    && cacheService.getItem(file).saved
                                    && !(deletingStale && activity.isCached(cacheService, file))) {
                                cacheService.setItemSaved(file, false);
                                updated = true;
                            }
                        }
                    }
                }

            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag tells onPostExecute whether the list needs redrawing.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {

            // The list is redrawn only when some cache state changed and the task was not
            // cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
