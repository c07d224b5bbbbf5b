/*
 * Runs an Android screen that lists one fixed audio playlist, plays it through a bound
 * AudioService and tracks downloaded copies through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when expandable, loaded from or expanded into a
 * JSON file by a separate playlist manager service, whose results come back as broadcasts. onStart
 * binds the services and registers three receivers, and onStop releases them. Shuffle and repeat
 * modes live in shared preferences and are applied to both the activity's playlist and the
 * service. Context menu groups route a track index to track info dialogs, sound setting, sharing
 * and cache actions.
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
 * Serves as the adapter's item-click and context-menu callback, and as the click listener for
 * every control button wired up in onCreate.
 */
public class Audio339980 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    // UI
    int themeResId = -1;

    // Saved state keys
    private static final String SAVED_STATE_LIST_INDEX = "listIndex";
    /**
     * Together with the list index key, these name values that savePlaybackState writes to the
     * activity's own preferences; refreshList reads back the list index to restore the scroll
     * position.
     */
    private static final String SAVED_STATE_PLAYER_STATE = "playerState";
    private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Permission types double as the request codes passed to requestPermissions, so
     * onRequestPermissionsResult can switch on the request code to know which sound slot to set.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    /**
     * Carry which sound slot and track a request is for across the asynchronous dialog, settings
     * screen and permission callbacks; -1 means nothing is pending, and the callbacks reset both
     * once the request is settled.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3 so onActivityResult can tell it from other results.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Managed dialog ids for showDialog: the finished info dialog and the progress dialog shown
     * while the info loads.
     */
    private static final int TRACK_INFO_DLG = 2;
    private static final int GETTING_TRACK_INFO_DLG = 3;
    /**
     * True while the info dialog is up; it is saved across recreation, decides whether
     * onSaveInstanceState stores the scroll offset, and makes onCreate reload the saved playlist
     * regardless of age.
     */
    boolean showingTrackInfo;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused for every showToast message.
     */
    private Toast toast = null;
    /**
     * ARGB with alpha 0xDF, that is 223 of 255; it is kept until applyThemeColors finds a toolbar
     * theme or receives an explicit color.
     */
    private int primaryColor = 0xDFFFFFFF; // near-white text default
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set by applyColors whenever it receives a highlight other than -1, and painted on the music
     * control dock.
     */
    private int highlightColor;

    // A color of -1 takes the foreground color from the toolbar theme
    private void applyThemeColors(int headerColor) {
        if (headerColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme the primary color keeps its previous value, which on the first
            // call is the near-white default.
            if (toolbarThemeId != 0) {
                headerColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                primaryColor = headerColor;
            }
        } else {
            primaryColor = headerColor;
        }
        // The secondary color starts equal to the primary and is replaced by the toolbar theme's
        // secondary text color for it when such a theme exists; the shuffle and repeat indicators
        // use it in their off state.
        secondaryColor = primaryColor;
        int taId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (taId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, taId), primaryColor);
        }

        // Every control looked up here may be missing from the layout, so each is tinted only if
        // found; SRC_IN keeps the icon's shape and fills its opaque pixels with the color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    // Playlist
    private boolean playlistExpandable;
    /**
     * The list the activity shows; it is replaced when the manager broadcasts a loaded or expanded
     * list, and becomes the very object the service holds when onServiceConnected finds both
     * describe the same list.
     */
    private Playlist playlist;
    /**
     * When set, the next refreshList or service connection starts track 0; onCreate clears it.
     */
    private boolean expandPlaylistPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu starts it; it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; it mirrors whether the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;

    // UI elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;

    // Audio Service
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceStartRequested marks a bindService
     * call made before that, so onStart does not bind twice and onStop still unbinds a binding
     * that never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set by the cache connection and cleared in onStop; several cache actions start
     * AudioCacheService with an intent instead while no service object is held.
     */
    private boolean cacheServiceBound;

    // Options menu item visibility
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs phone hardware.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned in the bar or removed from
     * the menu.
     */
    private boolean shareMenuItemVisible = true;

    /**
     * Item whose info is being fetched; it is saved as a parcelable so a recreated activity still
     * knows which item the progress dialog is for.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared by isNewSource to decide whether a live stream's info must be fetched again;
     * volatile so a write on one thread is seen by readers on another, and saved and restored
     * under the LastBad7Html key.
     */
    volatile String lastLoadedUrl;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoLoadTask;

    private String statusText;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset restored into the info dialog after layout; each new info result resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the info dialog; a null or empty one hides its heading, line and text, and
     * all are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * At most one sync task is kept: a new playlist cancels the old task before replacing it, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    private static AndromoActivity.AdPolicy themeHelper = new AndromoActivity.AdPolicy();
    private static boolean enabled = true;

    private PlaylistLoader pendingCacheLoader;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds share text for one item: the title followed, in parentheses, by whichever of album,
     * artist and year are non-empty, joined with commas, then the URI for a remote item. For title
     * T, album A, no artist and year Y the result inside listening_to is "T (A, Y)"; with only a
     * year it is "T (Y)". Without a title only the URI is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackName = item.title;

            if ((trackName != null) && (trackName.length() > 0)) {
                StringBuilder sb;
                String album = item.album;
                String artist = item.artist;
                // Despite its local name this value comes from item.year, and it is always the
                // last part inside the parentheses.
                String genre = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasGenre = ((genre != null) && (genre.length() > 0));

                // Parentheses are added only when at least one part exists, so a lone title stays
                // bare.
                if (hasAlbum || hasArtist || hasGenre) {
                    trackName += " (";

                    if (hasAlbum) {
                        trackName += album;

                        if (hasArtist) {
                            trackName += ", ";
                            sb = new StringBuilder();
                            sb.append(trackName);
                            sb.append(artist);
                            trackName = sb.toString();
                        }

                        if (hasGenre) {
                            trackName += ", ";
                            sb = new StringBuilder();
                            sb.append(trackName);
                            sb.append(genre);
                            trackName = sb.toString();
                        }
                    }
                    else if (hasArtist) {
                        trackName += artist;

                        if (hasGenre) {
                            trackName += ", ";
                            sb = new StringBuilder();
                            sb.append(trackName);
                            sb.append(genre);
                            trackName = sb.toString();
                        }
                    }
                    else if (hasGenre) {
                        sb = new StringBuilder();
                        sb.append(trackName);
                        sb.append(genre);
                        trackName = sb.toString();
                    }

                    trackName += ")";
                }

                // A remote item gets a space and its URI appended, for example "T (A) " followed
                // by the URI; trackName is never empty here because it began as a non-empty title.
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }

                    trackName += item.uri;
                }

                nowPlayingText = trackName;
            }
            else {
                // Without a title, fall back to the item's URI
                String playingUrl = item.uri;
                if ((playingUrl != null) && (playingUrl.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Wrapped in listening_to unless the inner text is empty, for example for a null item;
        // then "" is returned so the caller shares the app's name instead.
        return (nowPlayingText.length() > 0) ?
                getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Asks the playlist manager service to read Audio339980_playlist.json; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expandPlaylist. Callers pass
     * either one day, 24 × 60 × 60 × 1000 = 86400000 ms, or 0.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent loadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.action.LOAD",
                null, this, Audio339980_PlaylistManager.class);
        loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio339980_playlist.json");

        loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisec);

        startService(loadIntent);
    }

    /**
     * Receives an info task's result. The task and pending item are cleared at once, and the
     * dialog work is posted to mainHandler so fields and dialogs are touched on the main thread. A
     * null result, or the DownloadResult.empty() instance compared by reference, gives a dialog
     * with only the item's title and description.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        infoLoadTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            final AudioItem finalItem = item;
            final DownloadResult finalResult = result;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean gotInfo = ((finalResult != null) && (finalResult != DownloadResult.empty()));

                    // Removing the progress dialog destroys it, so a later request builds a new
                    // one through onCreateDialog.
                    removeDialog(GETTING_TRACK_INFO_DLG);

                    String shoutcastInfo = "";

                    if (gotInfo) {
                        String newLine = System.getProperty("line.separator");

                        // When the stream reports a song title, the info title becomes the item
                        // title, a blank line, then the song title; otherwise it is just the item
                        // title.
                        trackInfoTitle = (finalResult.getSongTitle().length() > 0) ?
                                (finalItem.title + newLine + newLine + finalResult.getSongTitle()) :
                                finalItem.title;

                        // The stream section is built line by line: online or offline status,
                        // current and unique listeners, peak, maximum and bitrate, separated by
                        // the platform line separator.
                        shoutcastInfo =
                                getString((finalResult.online != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline);

                        shoutcastInfo +=
                                newLine +
                                getString(
                                        R.string.metadata_current_listeners,
                                        finalResult.currentListeners,
                                        finalResult.uniqueListeners);


                        shoutcastInfo +=
                                newLine +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        finalResult.peakListeners);


                        shoutcastInfo +=
                                newLine +
                                getString(
                                        R.string.metadata_max_listeners,
                                        finalResult.maxListeners);

                        shoutcastInfo +=
                                newLine +
                                getString(
                                        R.string.metadata_bitrate,
                                        finalResult.bitrate);
                    }
                    else {
                        trackInfoTitle = finalItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are cleared so onPrepareDialog hides those sections;
                    // only title, stream status and description remain.
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = finalItem.description;

                    // A new result always opens at the top of the dialog's scroll view.
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DLG);

                    isNewSource(finalItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's, redraws the indicator,
     * stores the mode name under PLAYLIST_MODE and toasts message when it is non-empty; the
     * options menu passes null, so it shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist audioServicePlaylist = (audioService != null) ?
                audioService.getPlaylist() :
                null;

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports it differs from
                // the activity's freshly shuffled list; with no activity playlist it is always
                // reshuffled.
                boolean differentPlaylists =
                        (playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true;

                if (differentPlaylists) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes the preference before returning, so the indicators and menus that call
        // loadShuffleMode see the new value.
        SharedPreferences settings =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL, and any other value, resets the drawable to the plain shuffle icon tinted with
     * the secondary color; SHUFFLE keeps whatever drawable is set and tints it with the primary
     * color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color = secondaryColor;

            switch (mode) {
                case SEQUENTIAL:
                default: {
                    icon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }

                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * primary color; OFF uses the plain icon in the secondary color. The final SRC_IN filter sets
     * the tint in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color = secondaryColor;

            switch (mode) {
                case ONE_TRACK: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }

                case ALL_TRACKS: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int colorRes = R.attr.colorPrimary;
                    icon.setColorFilter(ThemeUtils.resolveColor(this, colorRes));

                    color = primaryColor;
                    break;
                }

                case OFF:
                default: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
            }

            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service's mode is set through its own setRepeatMode rather than on its
     * playlist; the mode name goes to REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel prompt whose two buttons call the same listener, which tells them apart
     * by its which argument; the cancel listener covers the dialog being dismissed without a
     * button.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(prompt).setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service is on this activity's playlist, so playback of another list leaves the play button
     * up.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service exists, the URI is non-empty and a file is on disk at the
     * service's path for that URI; CacheSyncTask uses it to decide whether a saved flag still
     * holds.
     */
    private boolean keepCached(AudioCacheService audioCacheService, String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * A null URL is never new; any other URL that differs from lastLoadedUrl, including when that
     * is null, counts as new.
     */
    private boolean isNewSource(String url) {
        boolean newSource = ((url != null) && (!url.equals(lastLoadedUrl)));

        return newSource;
    }

    /**
     * Storage step of setting a sound. The pending type and track are stored; if external storage
     * write access is missing it is requested, with an explanation dialog first when Android
     * advises one, and the answer returns to onRequestPermissionsResult with the type as request
     * code. With access already granted the sound is set at once and the pending values are
     * cleared.
     */
    private void ensureStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code comes from the field, which still holds
                                        // the type because only a negative answer or a cancel
                                        // clears it.
                                        ActivityCompat.requestPermissions(
                                                Audio339980.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingPermissionType);
            }
        }
        else {
            // A type other than the three constants sets nothing but still clears the pending
            // values.
            switch (permissionType) {
                case RINGTONE_PERMISSION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_PERMISSION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_PERMISSION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands a new playlist to the audio service while keeping its place. If the service's list
     * matches the activity's playlist it is replaced directly; if not, it is replaced only when
     * isSameAs says it describes the same list as the new one, otherwise the method returns and
     * the service keeps its own. A service with no list simply receives the new one. Callers
     * assign the new list to playlist before calling, so both checks compare against it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes over the service's playback state so both report the same
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single lazily created toast receives the
     * new text and is shown again.
     */
    private void showToast(String message) {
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
     * Write-settings step when the app may not change system settings: the pending request is
     * stored and a prompt explains why, and OK opens the system's write-settings screen for this
     * package. The result returns through onActivityResult with WRITE_SETTINGS_REQUEST, which
     * continues to the storage step if access was granted.
     */
    private void ensureWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Looks the view up lazily and caches it; nothing happens when the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time label; the blinker and stopBlinking act only once this
     * has cached the view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the track at index: it is marked current in the activity's playlist, the whole
     * playlist goes to the service, and the service receives its play action with the index as an
     * extra. The item comes from the adapter, so nothing is sent if the adapter has no item there
     * or no service is connected. A bound service gets an immediate seek bar refresh; otherwise
     * the activity binds and refreshes on connection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Find the track the user wants
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(index) :
                null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                // Start the service to play the selected track
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
                        index);

                // After the intent is sent the cached title view is dropped, so updateSeekBar
                // finds it null and re-reads the now-playing text from the service.
                startService(intent);

                // Update UI
                trackTitleView = null;

                // Update and start the seek bar
                if (!serviceBound) {
                    // Binding with the play intent marks an outstanding request, so onStart does
                    // not bind again and onStop unbinds it.
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection,
                            BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * statusText keeps the last title even without a view, so it survives in saved state and the
     * Stopped handling can compare it with the no-track text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Before Android 6.0 (API 23) no special grant is needed to change system settings, so true is
     * returned; from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Final step of setting a ringtone, notification or alarm sound. It checks in order that
     * external storage is mounted, a playlist exists, the index holds an item, the item is not a
     * live stream and, for ringtones only, that the device has phone hardware, showing a long
     * toast for the first failed check. Then SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType) {
        String storageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails the
        // check.
        boolean externalStorageWritable = Environment.MEDIA_MOUNTED.equals(storageState);
        if (externalStorageWritable) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    boolean isStream = item.type.isLiveStream();

                    if (isStream) {
                        final int typeResId = soundType;

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(typeResId)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!isPhoneCapable() &&
                                (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device without a TelephonyManager counts as phone-capable; otherwise PHONE_TYPE_NONE means
     * no phone.
     */
    private boolean isPhoneCapable() {
        boolean isCapable = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            isCapable = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return isCapable;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other; every caller here passes one of the three.
     */
    private String getSoundTypeName(int type) {
        int nameResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        String name = getString(nameResId);
        return name;
    }

    /**
     * Returns "audio_event": "Audio" lower-cased, an underscore, then "event".
     */
    private static String buildEventName() {
        String name = "Audio";
        String prefix = name.toLowerCase();
        String suffix = "event";
        String separator = "_";

        return prefix + separator + suffix;
    }

    /**
     * Swaps the refresh action for a progress view. refreshInProgress is true only while the
     * animation still waits for the menu item, so the saved value records just a pending start.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else {
            // Started once the refresh item exists
            refreshInProgress = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears any pending start, so an animation requested
     * before the menu existed will not appear later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshInProgress = false;
    }

    /**
     * Called when playback is paused on this activity's playlist; the timer runs the visibility
     * toggle defined in titleBlinker.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The elapsed time is forced visible again because the timer may stop on its hidden phase.
     */
    private void stopBlinking() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops: the seek bar goes to 0 and the elapsed label to "0:00", while the
     * total time is left as it was.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both indicators from the stored preferences, with the same fallbacks as
     * loadShuffleMode and loadRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());

        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it as
     * JSON. A playlist carrying the id, source, stored modes and owner class is built and placed
     * in the manager's static slot before startService, so it is there when the intent is handled.
     * The finished list arrives as PLAYLIST_EXPANDED, which also stops the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio339980_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio339980/playlist_817945_548182_339980";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Make the current playlist available to the expander thread.
        Playlist workingPlaylist = expander.build();
        Audio339980_PlaylistManager.setCurrentPlaylist(workingPlaylist);

        // Add the resource identifiers for the arrays that define the playlist items.
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio339980_track_files);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio339980_track_titles);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio339980_track_descriptions);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio339980_track_types);

        // File the expanded playlist is saved to
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio339980_playlist.json");

        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on first use with this activity as click
     * and context-menu listener, or else given the new playlist, and the list scrolls to the row
     * savePlaybackState stored, 0 if none.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create the adapter for the list view
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio339980));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Set layout information
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int index = state.getInt(SAVED_STATE_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A pending expansion starts track 0 only if the service is stopped, or paused on a
        // different list; any other state is left alone, and the flag is cleared either way.
        if (expandPlaylistPending && (playlist != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);

            if (audioService.isStopped() ||
                    ((audioService.isPaused()) && (!isSamePlaylist))) {
                playTrack(0);
            }

            expandPlaylistPending = false;
        }
    }

    /**
     * The stored name must match a RepeatMode constant, since valueOf throws
     * IllegalArgumentException otherwise; OFF is the default when nothing is stored. The chain
     * below, activity playlist, then service, then OFF, applies only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL;
     * setShuffleMode writes that key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when RecyclerView reports NO_POSITION, for example
     * while the list is empty; the playlist's state name and current index are added only when a
     * playlist exists. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index != RecyclerView.NO_POSITION) ? index : 0;

            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

            if (state != null) {
                SharedPreferences.Editor state_editor = state.edit();
                if (state_editor != null) {
                    state_editor.putInt(SAVED_STATE_LIST_INDEX, index);
                    if (playlist != null) {
                        state_editor.putString(
                            SAVED_STATE_PLAYER_STATE,
                            playlist.playbackState.name());

                        state_editor.putInt(SAVED_STATE_CURRENT_TRACK,
                            playlist.getCurrentIndex());
                    }
                    state_editor.commit();
                }
            }
        }
    }

    /**
     * True only with a service object whose playlist isSameAs the activity's; the seek bar,
     * play/pause buttons, previous/next and service broadcasts all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The playlist travels through the manager's static slot, set before startService, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.action.SAVE",
                null, this, Audio339980_PlaylistManager.class);
        saveIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio339980_playlist.json");

        Audio339980_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Re-finds the seek bar and, when the service plays this activity's list, enables it, sets its
     * maximum and position from the service, fills both time labels and, while playing, schedules
     * progressUpdater after one second. Each call installs a new change listener in place of the
     * old one. For another playlist or no service the bar is only disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Initialize Progress
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 is treated as no position: the bar resets to 0 and the
                    // label reads "0:00"; a duration of -1 likewise shows "0:00" as total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    String totalTime = (duration != -1) ?
                            TimeFormatter.format(duration) :
                            "0:00";

                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Listener for the user adjusting the track position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    // As the user changes the position, update the time to show their selected position
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act here; progress set by code also fires this callback
                        // with fromUser false. The label follows the drag whenever a service is
                        // held, but the audio is moved only when the service plays this list.
                        if (fromUser) {
                            if (audioService != null) {
                                // Change the audio only if playing the current playlist
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // If the audio service isn't running or we're not playing the current playlist,
                // just disable the seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A highlight of -1 leaves the dock background unchanged; newColor goes to applyThemeColors,
     * where -1 means the toolbar theme's text color.
     */
    @Override
    protected final void applyColors(int newHighlight, int newColor) {
        if (newHighlight != -1) {
            highlightColor = newHighlight;
            LinearLayout dockLayout = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (dockLayout != null) {
                dockLayout.setBackgroundColor(highlightColor);
            }
        }
        applyThemeColors(newColor);
    }

    /**
     * Builds the long-press menu for one row: each entry's group id names the action and its item
     * id carries the track index that onContextItemSelected reads back. An invalid index gets no
     * entries; the info entry needs a real item, the ringtone entry phone hardware, and each sound
     * or share entry its enabled flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add the track information option
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneMenuEnabled) && (isPhoneCapable())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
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
     * Row taps go straight to playTrack; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        buildEventName();
        getString(R.string.Audio339980_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio339980_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return themeHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base refresh, the banner is reloaded into this layout's ad container.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the return from the write-settings screen: if access is now granted and a request is
     * pending, the flow continues to the storage step; otherwise the pending request is dropped.
     * The base class still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches by group id with the track index as item id. Group 6 opens the info progress
     * dialog; 1 to 3 set a ringtone, notification or alarm sound after the settings and storage
     * checks; 4 shares; 11 and 12 download; 13 cancels a download; 14 and 15 play; 16 and 17 pause
     * or stop only the service's current track; 18 rewinds; 19 deletes from the cache; other
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // showDialog leads to onPrepareDialog, which starts the fetch for pendingTrackInfoItem, so
        // the item must be set first.
        if (groupId == 6) {
            // Track information
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackInfoItem = selectedItem;
                    showDialog(GETTING_TRACK_INFO_DLG);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    // Without write-settings access the write-settings prompt comes first and
                    // resumes with the storage step through onActivityResult.
                    if (canWriteSettings()) {
                        ensureStoragePermission(RINGTONE_PERMISSION, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(RINGTONE_PERMISSION, itemId);
                    }
                }
                return true;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(NOTIFICATION_PERMISSION, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(NOTIFICATION_PERMISSION, itemId);
                    }
                }
                return true;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(ALARM_PERMISSION, itemId);
                    }
                    else {
                        ensureWriteSettingsPermission(ALARM_PERMISSION, itemId);
                    }
                }
                return true;
            }

            case 4: {
                if (shareMenuEnabled) {
                    Intent textIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            // An empty now-playing text falls back to the app's name in the
                            // listening_to template.
                            String shareText = (nowPlayingText.length() == 0) ?
                                    getString(R.string.listening_to,
                                            ThemeColors.getAppName(this, themeResId)) :
                                    nowPlayingText;

                            textIntent = new Intent(Intent.ACTION_SEND);
                            textIntent.setType("text/plain");
                            textIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (textIntent != null) {
                        startActivity(textIntent);
                    }
                }
                return true;
            }

            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                        // With a cache service object the download is requested directly;
                        // otherwise the service is started with a DOWNLOAD intent carrying the URI
                        // and AUTOPLAY set to true.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri, false, true);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY",
                                    true);
                            startService(downloadIntent);
                        }

                        buildEventName();
                        getString(R.string.Audio339980_activity_title);
                    }
                }
                return true;
            }

            case 12: {
                // Download only
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Like group 11, with false in place of true for both the direct call's
                        // last argument and the AUTOPLAY extra.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri, false, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }

            case 13: {
                // Cancelling needs the cache service object; without one this choice does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }

            case 14:
            case 15: {
                playTrack(itemId);

                buildEventName();
                getString(R.string.Audio339980_activity_title);
                return true;
            }

            case 16: {
                // Pause and stop act only when the service is on this list and itemId is its
                // current track, so the entry on any other row does nothing.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                return true;
            }

            case 17: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                return true;
            }

            case 18: {
                // Rewind to the start of the track
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;

                    // For this list's current track the audio seeks to 0 and the cache's stored
                    // progress resets; for any other track only the stored progress resets, which
                    // needs the cache service. The rows redraw only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19: {
                // Delete from the cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Deletion uses the cache service object when present, else a DELETE
                        // intent starts the service with the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    // Implementation of onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int titleId = R.string.Audio339980_activity_title;

        // Configure action bar
        setActivityTitle(titleId);

        // Stub for the music control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from a stub; NO_ID as the inflated id keeps the id from
        // the inflated layout instead of overriding it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // Populate with the inflated layout
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the UI elements
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play, pause, previous, next and both indicators all report to this activity's onClick,
        // which switches on the view id.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Initialize recycler view for the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; themeResId later selects the app name used in share text.
        if (themeResId == -1) {
            themeResId = ThemeColors.getThemeId(this);
        }

        // Restore instance state
        boolean savedShowingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; savedShowingTrackInfo also turns true when a
        // pending info item was saved, which makes the saved playlist reload regardless of age
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedShowingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            lastLoadedUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            savedShowingTrackInfo |= (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        expandPlaylistPending = false;

        // Playlist handling
        if (!Audio339980_PlaylistManager.isLoading(this)) {
            // An expandable list needs the manager and gets the refresh action; any other list is
            // built synchronously from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio339980_track_types,
                    R.array.Audio339980_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload a saved playlist older than a day, or any age when a dialog is being restored
                loadPlaylist((!showingTrackInfo && !savedShowingTrackInfo) ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio339980/playlist_817945_548182_339980";

                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio339980_track_files,
                        R.array.Audio339980_track_titles,
                        R.array.Audio339980_track_descriptions,
                        R.array.Audio339980_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // When the manager is already loading, its broadcast will deliver the list. Restored
            // state already carries the expandability flags, so they are recomputed only on a
            // fresh start, and a running expansion gets its refresh animation back.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio339980_track_types,
                        R.array.Audio339980_track_files);
            }

            if (Audio339980_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Configure the volume buttons to control the stream audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors are applied last, after the controls are inflated, so the views being tinted
        // exist; -1 asks for the toolbar theme's color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Share is pinned to the action bar with its icon, or removed when hidden. The refresh
        // item is kept only when needRefreshAction is set, and an animation requested before the
        // menu existed starts now.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuItemVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu decides the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Creates the two managed dialogs; other ids go to the base class.
        Dialog result = null;

        switch (id) {
            case TRACK_INFO_DLG: {
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Dialog dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

                result = dialog;
                break;
            }

            case GETTING_TRACK_INFO_DLG: {
                ProgressDialog gettingTrackInfoDlg = new ProgressDialog(this);
                gettingTrackInfoDlg.setMessage(
                        getString(R.string.getting_track_info));
                gettingTrackInfoDlg.setIndeterminate(true);

                // Cancelling the progress dialog stops a running task, forgets the item and
                // destroys the dialog; with no task held the cancel only dismisses it.
                gettingTrackInfoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DLG);
                        }
                    }
                });

                result = gettingTrackInfoDlg;
                break;
            }

            default: {
                result = super.onCreateDialog(id);
            }
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the pending item and service reference are dropped.
        super.onDestroy();

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Implementation of onResume
    @Override
    protected void onResume() {
        super.onResume();
    }

    // Implementation of onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves every field needed to rebuild the info dialogs and the refresh state; the scroll
        // offset is written only while the info dialog shows, and onCreate reads 0 when it is
        // absent.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastLoadedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Takes the service object from the binder's reference, refreshes the seek bar, starts
     * blinking if paused on this list and reconciles playlists: a service with no or an empty list
     * receives the activity's, and one holding the same list becomes the shared instance that the
     * activity and adapter use. Mode indicators are redrawn last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // Flag that the service is bound
            serviceBound = true;

            updateSeekBar();

            if (isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Ensure the active playlist is synced with the audio service, if needed.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // From here the activity and the service share one Playlist object, so index
                    // and mode changes made by either are seen by both.
                    playlist = servicePlaylist;

                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending expansion waits for the service before starting track 0.
                if (expandPlaylistPending) {
                    playTrack(0);
                    expandPlaylistPending = false;
                }
            }

            updateModeIndicators();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Loading the cache index is queued, then the first sync task starts unless one is
            // already held; a later playlist broadcast replaces that task.
            cacheServiceBound = true;

            // Load the cache index
            audioCacheService.queueLoad("Audio339980_cache.dat");
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioCacheService stays set until onStop clears it.
            cacheServiceBound = false;
            pendingCacheLoader = null;
        }
    };

    /**
     * Mirrors service broadcasts into the controls; each broadcast is dropped unless the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String state = intent
                        .getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant, since valueOf
                // throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updateSeekBar();

                        // Change to pause button
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        // Change to play button
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    }

                    // A stopped player zeroes the progress, shows the play button and clears the
                    // title, unless it already reads the no-track text.
                    case Stopped: {
                        resetProgress();

                        // Change to play button
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Force the items to update to show playing/playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The seek position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {

                String text = intent
                        .getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track message; non-empty text is blanked while the
                // service is stopped unless the title already reads no-track, matching the Stopped
                // handling.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR"
                    .equals(action)) {
                // Error text replaces the title until the next title update.
                String errorText = intent
                        .getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the activity's
     * and is synced into the service, a missing saved list starts expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Hand the loaded playlist to the service only if it has none or the same tracks
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                // updateService was decided against the old playlist, before it is replaced below;
                // the stored modes then override whatever the new list carried.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // When the playlist loads, use it in the activity
                Playlist newPlaylist = Audio339980_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // the list can arrive after the cache connection
                    if (audioCacheService != null) {
                        // The old task may still be walking the previous list, so it is cancelled
                        // and a fresh one started.
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.execute();
                    }

                    updateModeIndicators();

                    // Save current playlist with loaded files
                    savePlaylist();

                    // Runs after syncServicePlaylist, which may already have installed the list;
                    // this covers a service whose list was null or isSameAs the activity's earlier
                    // list.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist, so expand the list
                expandPlaylist();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same sequence as PLAYLIST_LOADED without saving, since the expand request asked
                // the manager to save after expanding; the refresh animation stops even when no
                // list came back.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // When the playlist is expanded, use it in the activity
                Playlist newPlaylist = Audio339980_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.execute();
                    }

                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Done!
                stopRefreshAnimation();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorState =
                        intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");

                if (errorState != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error changes the UI, by ending the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorState);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Implementation of onClick
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the service the activity's playlist and starts its current track, or
                // index 0 when there is no playlist, with player type 0.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        // Start the service to play the selected track
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
                                trackIndex);

                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE",
                                0);

                        startService(intent);

                        buildEventName();
                        getString(R.string.Audio339980_activity_title);
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // With the service on this list, previous and next are sent to it; otherwise only
                // the activity's current index moves and the rows redraw, without starting
                // playback.
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                        startService(prevIntent);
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
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(nextIntent);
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
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // The indicator toggles between sequential and shuffle, based on the stored mode
                // rather than on the icon.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = loadShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = loadRepeatMode();

                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                          break;
                        }
                    }
                    break;
                }

                default: {
                }
            }
        }
    }

    // Implementation of onPause
    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and playback state are saved on every pause, for refreshList to restore
        // later.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Reconciles the cache index with the playlist and the player off the main thread, returning
     * whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;
            // The fields are read once, so the loop keeps working on the same objects even if the
            // activity replaces them meanwhile.
            final AudioCacheService audioCacheService = Audio339980.this.audioCacheService;
            final Playlist playlist = Audio339980.this.playlist;
            final AudioService audioService = Audio339980.this.audioService;

            if ((playlist != null) && (audioCacheService != null)) {
                boolean audioCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autocacheFiles = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem =
                            playingCurrentPlaylist ?
                                    audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int count = playlist.size();
                    // Cancellation is checked before each item, so cancel(true) from onStop or
                    // from a new playlist ends the walk early.
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            // With another playlist playing, currentItem is AudioItem.empty(), and
                            // the checks below also require playingCurrentPlaylist, so no item
                            // counts as current.
                            boolean currentItemMatch = item.isSameAs(currentItem);

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // Drop saved files that are no longer kept in the cache
                                if (cacheItem.saved) {
                                    // A saved flag survives only while caching is enabled and the
                                    // file still exists on disk.
                                    boolean shouldSaveItem =
                                            (audioCacheEnabled && keepCached(audioCacheService, uri));

                                    if (!shouldSaveItem) {
                                        audioCacheService.setItemSaved(uri, false);
                                        cacheUpdated = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a queued item is requested for download
                                // unless it is not downloadable or is a live stream.
                                if (autocacheFiles && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.downloadFile(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                            ((!playingCurrentPlaylist) ||
                                             (!currentItemMatch)))
                                {
                                    // An item still marked playing or streaming that is not the
                                    // service's current item on this list is reset to STOPPED.
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other player state
                            // changes nothing here.
                            if (playingCurrentPlaylist && currentItemMatch) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        cacheUpdated = true;
                                    }
                                    else {
                                        audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        cacheUpdated = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only saved flags are checked; play states stay as they
                    // are.
                    int count = playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.saved) {
                                    if (!(audioCacheEnabled && keepCached(audioCacheService, uri))) {
                                        audioCacheService.setItemSaved(uri, false);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean)result;

            // A cancelled task leaves the UI alone; otherwise the rows redraw only when some cache
            // entry changed.
            if (!isCancelled()) {
                if (cacheUpdated) {
                    // Update the UI
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Implementation of onPrepareDialog
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time a managed dialog is shown, so the info dialog is refilled from the
        // trackInfo fields and the progress dialog starts a fresh fetch.
        switch (id) {
            case TRACK_INFO_DLG: {
                // Views are filled only while showingTrackInfo is set, which showTrackInfo does
                // before showDialog.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title is replaced by the no-title text.
                        String infoText =
                                ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ?
                                        getString(R.string.track_has_no_title) :
                                        trackInfoTitle;

                        titleView.setText(infoText);
                    }

                    // Each section below follows one rule: non-empty text shows its heading,
                    // separator line and text; otherwise all three are GONE so no empty heading
                    // remains.
                    View artistSeparatorView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistSeparatorView != null) {
                            artistSeparatorView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistSeparatorView != null) {
                            artistSeparatorView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumSeparatorView =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumSeparatorView != null) {
                            albumSeparatorView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumSeparatorView != null) {
                            albumSeparatorView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearSeparatorView =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearSeparatorView != null) {
                            yearSeparatorView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearSeparatorView != null) {
                            yearSeparatorView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastSeparatorView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastSeparatorView != null) {
                            shoutcastSeparatorView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastSeparatorView != null) {
                            shoutcastSeparatorView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionSeparatorView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionSeparatorView != null) {
                            descriptionSeparatorView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's layout, when the
                            // content has a height to scroll within; the saved offset is restored
                            // only when a description is shown.
                            final ScrollView target =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (target != null) {
                                // Post a runnable that scrolls the view
                                target.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        target.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionSeparatorView != null) {
                            descriptionSeparatorView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case GETTING_TRACK_INFO_DLG: {
                // The fetch is for the item set by the context menu, with a listener built for
                // this activity and that item.
                final AudioItem finalItem = pendingTrackInfoItem;
                if (finalItem != null) {
                    // A live stream's info is fetched only when its URL differs from
                    // lastLoadedUrl; the same URL shows the dialog at once with an empty result,
                    // which gives only title and description.
                    if (finalItem.type.isLiveStream()) {
                        if (isNewSource(finalItem.uri)) {
                            pendingTrackInfoItem = finalItem;

                            StreamInfoTask.DownloadListener callback =
                                    new Audio339980DownloadListener(this, finalItem);

                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoLoadTask = task;
                            task.execute(new String[]{finalItem.uri});
                        }
                        else {
                            showTrackInfo(finalItem, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = finalItem;

                        TrackInfoListener callback =
                                new Audio339980TrackInfoListener(this, finalItem);

                        // A bundled asset is opened as a file descriptor under the playlist's
                        // folder: folder "audio" and URI "a.mp3" give "audio/a.mp3", and with no
                        // or an empty folder the URI is used as is. Other items go to FileInfoTask
                        // with their URI.
                        if (finalItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoLoadTask = task;

                            try {
                                String filePath = finalItem.uri;
                                String srcFolder = (playlist != null) ? playlist.folder : null;
                                if ((srcFolder != null) && (!"".equals(srcFolder))) {
                                    filePath = srcFolder + "/" +
                                            filePath;
                                }

                                AssetFileDescriptor afd =
                                        getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                // If the asset cannot be opened, the task never starts. The state
                                // is cleared, the progress dialog removed so it does not stay up,
                                // and the info shows the item's own title and description.
                                infoLoadTask = null;
                                pendingTrackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new ResetTrackInfoRunnable(this, finalItem));
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(callback);
                            infoLoadTask = task;
                            task.execute(new String[]{finalItem.uri});
                        }
                    }
                }
                else {
                    // With no item to look up, a runnable that reports the failure is posted to
                    // the main thread.
                    if (mainHandler != null) {
                        mainHandler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
            }
        }
    }

    // Implementation of onPrepareOptionsMenu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens; any repeat mode besides ONE_TRACK and ALL_TRACKS checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();

                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                repeatMenuItem = subMenu.findItem(itemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Implementation of onOptionsItemSelected()
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // message stays null, so mode changes from the menu show no toast, unlike the on-screen
        // indicators.
        String message = null;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, message);

                // Also passed on to the base class
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, message);

                // Also passed on to the base class
                handled = false;
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat entries act only when a playlist exists; without one the base class gets
                // the item.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, message);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, message);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, message);
                }
                else {
                    handled = false;
                }
                break;
            }

            case R.id.refresh: {
                // Save the state of the playlist and the position of the current playing track,
                // and then refresh the list
                savePlaybackState();

                expandPlaylist();

                buildEventName();
                getString(R.string.Audio339980_activity_title);
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share: {
                // Share text prefers the service's now-playing text in the listening_to template,
                // plus the URI of a remote current item; with no track in the service it uses the
                // activity's current item, and with neither the app name.
                String shareText = "";

                // Build the track information from the stream meta data, if we have it
                if ((audioService != null) && (audioService.hasTrack())) {
                    String metadata = audioService.getNowPlayingText();

                    // The no-track placeholder is not worth sharing, so it counts as empty.
                    if ((metadata != null) && (metadata.length() > 0) && (!metadata.equals(getString(R.string.no_track)))) {
                        metadata = getString(R.string.listening_to, metadata);
                    }
                    else {
                        metadata = "";
                    }

                    shareText = metadata;

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        String activityLink = currentItem.uri;

                        shareText += activityLink;
                    }
                }
                else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    String nowPlayingText = buildNowPlayingText(
                            playlist.getCurrentItem());

                    shareText = nowPlayingText;
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeColors.getAppName(this, themeResId));
                }

                Intent textIntent = new Intent(android.content.Intent.ACTION_SEND);
                textIntent.setType("text/plain");
                textIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(textIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // Unhandled items go to the base class; false is returned only when the base class
        // declines too.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending permission type; an empty results array counts as
        // denied. The pending values are cleared after any result, including ones passed to the
        // base class.
        switch (requestCode) {
            case RINGTONE_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is rechecked on return: the manager's stored status EXPANDED
        // starts a fresh expansion, and SAVED loads the file with the same one-day limit onCreate
        // uses.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio339980_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start: playTrack may already have requested it, and
        // onStop clears both flags so the next onStart binds again.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent startIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in every onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Register to get updates from the audio service
        if (audioServiceReceiver == null) {
            // Register this activity to receive notification when the track changes
            // or the player state is changed.
            IntentFilter filter = new IntentFilter(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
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

        // Register to get updates from the set ringtone service
        if (setRingtoneReceiver == null) {
            // Register this activity to receive notification when the ringtone is set.
            IntentFilter filter = new IntentFilter(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register this activity to receive notifications when the playlist manager
            // loads, saves, and expands a playlist
            IntentFilter filter = new IntentFilter(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339980.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is refreshed last; with no service object yet it is simply disabled.
        updateSeekBar();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Implementation of onStop
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and the manager is not already saving it.
        if ((playlistExpandable) &&
                (!Audio339980_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceStartRequested) {
            // A binding that was requested but never connected is unbound as well.
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceStartRequested = false;
        }
        stopBlinking();
        // Releases the cache binding made in onStart.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        // Deregister our receivers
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

        // Release widget holders
        trackTitleView = null;
        // Cached views are dropped so the next start looks them up again; updateSeekBar reloads
        // the title when trackTitleView is null.
        seekBar = null;

        // Stop the progress indicator, if running
        stopRefreshAnimation();
    }

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Starts false, so the first tick hides the elapsed time and the next shows it; ticks do
        // nothing until setCurrentTimeText has cached the view.
        boolean titleBlinkState = false;

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (titleBlinkState) ? View.VISIBLE : View.INVISIBLE);

                titleBlinkState = !titleBlinkState;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Polls the service's position once a second while it plays and reschedules itself; it stops
     * once the service is not playing, and updateSeekBar schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
}
