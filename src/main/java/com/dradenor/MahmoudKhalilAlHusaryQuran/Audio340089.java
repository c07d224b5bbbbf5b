/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with a
 * bound AudioCacheService keeping download and cached-state records. The playlist is either built
 * at once from resource arrays or requested from Audio340089_PlaylistManager, which answers by
 * broadcast; PlaylistManagerReceiver then installs it, reconciles it with the service's playlist
 * and refreshes the RecyclerView. AudioServiceReceiver turns playback broadcasts into seek bar,
 * elapsed time, title and play/pause updates. Row context-menu actions set ringtones, share,
 * download or fetch track info, going through permission prompts and the numbered dialogs 2 and 3.
 * onStart binds both services and registers the receivers, and onStop undoes both and clears
 * cacheService.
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
 * The activity is its own listener three ways: onClick serves the control buttons, while
 * onItemClick and onCreateItemContextMenu are called by PlaylistAdapter for taps and long presses
 * on rows.
 */
public class Audio340089 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * refreshList gives the adapter to this view. savePlaylistState stores the layout manager's
     * first fully visible row under "listIndex", and refreshList scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean flagSet = true;
    /**
     * Static, so every instance of this activity shares it; shouldShowAds asks it with the key
     * "none".
     */
    private static AndromoActivity.AdPolicy accessChecker = new AndromoActivity.AdPolicy();
    /**
     * The three receivers are created and registered in onStart only while null, then unregistered
     * and set back to null in onStop, so a non-null value means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync pass is referenced at a time: a new playlist cancels the old task before
     * starting another, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view offset so the description can be scrolled back after recreation.
     */
    private View trackInfoView;

    /**
     * The track info fields are written by setTrackInfo, read by onPrepareDialog(2), and
     * round-tripped through the instance bundle so a shown dialog can be rebuilt with the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details dialog 3 is fetching. It is non-null from the context menu until
     * showTrackInfo or a failure clears it, and it is saved as "GettingTrackInfo" so a fetch in
     * progress survives recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task; cancelling dialog 3 or destroying the activity cancels it through
     * this reference.
     */
    TrackInfoTask pendingTask;
    /**
     * Restored from the bundle key "LastBad7Html" and compared by isNewUrl; a live stream whose
     * URL equals it is shown with an empty result instead of being fetched again.
     */
    volatile String lastFailedUrl;

    /**
     * True when the playlist must come from the manager service (load or expand) rather than be
     * built straight from resources. It is saved in the bundle, and onRestart and onStop only talk
     * to the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears it again;
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean configRetained;

    /**
     * Remembers that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu applies it once refreshMenuItem is known.
     */
    private boolean progressAnimating;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is on screen. Its two buttons clear it, and a restored true
     * value makes onCreate request the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. The
     * receivers compare it with the no_track string, and it is saved under "StatusText".
     */
    private String statusText;

    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when both describe the same list, so later changes then reach both.
     */
    private Playlist playlist;
    private PlaylistLoader playlistHolder;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is set only by onServiceConnected. serviceStarting is set before bindService so
     * onStart does not bind twice while a connection is pending, and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;

    /**
     * A ringtone request waiting on a permission answer: kind 1, 2 or 3 and the row position. -1
     * in both means nothing is pending, and every outcome path resets them.
     */
    private int pendingKind = -1;
    private int pendingTrack = -1;

    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private int displayRotation = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Each flag gates both the row context-menu entry and its handler in onContextItemSelected;
     * shareActionEnabled instead decides whether the toolbar share item is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // Each tick flips titleBlinkVisible and shows or hides the elapsed time, so it
            // alternates between visible and hidden. A stopped blink can leave the view hidden,
            // which is why every caller of stop also sets it VISIBLE.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private boolean titleBlinkVisible = false;
    /**
     * Created with no Looper argument while the activity is being constructed, so it is bound to
     * the main thread; runnables posted from fetch listeners run there and may touch dialogs and
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * Cached views are looked up lazily. onStop clears trackTitleView and seekBar, and playTrackAt
     * clears trackTitleView, so the next use finds them again and updateSeekBarState knows to
     * refresh the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it from ThemeColors; share falls back to the app name for this
     * theme.
     */
    int themeId = -1;

    /**
     * accentColor and toolbarColor keep these start values until applyThemeColors runs at the end
     * of onCreate. The indicators use toolbarColor when their mode is off and accentColor when it
     * is on.
     */
    private int backgroundColor;
    private int accentColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;

    /**
     * Builds the "listening to" text. Example: title "T", artist "A", year "Y", no album gives "T
     * (A, Y)". Album "B" with no artist gives "T (B)". Remote items get a space and their URL
     * appended. Without a title, the URL alone is used; with neither, an empty string is returned
     * without listening_to.
     */
    private String buildTitleText(AudioItem item)
    {
        String titleText = "";

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));

            // Whichever fields are present are joined in the order artist, album, year with ", "
            // between them, so artist "A" and year "Y" give "T (A, Y)".
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                }
                else {
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                }

                title += ")";
            }

            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
            }

            titleText = title;
        }
        else {
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
                titleText = item.uri;
            }
        }

        // Only a non-empty result is wrapped in the listening_to format, so callers can test for
        // length 0 and fall back to the app name.
        return (titleText.length() > 0) ? getString(R.string.listening_to, titleText) : "";
    }

    /**
     * Asks the manager service to load the saved playlist JSON file, passing the age limit through
     * unchanged. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes the receiver expand the playlist from resources instead.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.action.LOAD", null,
                this, Audio340089_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340089_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the fields read by onPrepareDialog(2). Only a result that is a different object from
     * DownloadResult.empty() adds the song title under the item title and builds the listener
     * block: status, current and unique listeners, peak, max, then bitrate, each followed by a
     * line separator except the last. Artist, album and year are always emptied, so those sections
     * stay hidden.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcastText;
        if ((result != null) && (result != DownloadResult.empty())) {
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            shoutcastText =
                    getString(result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + separator;
            shoutcastText +=
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + separator;
            shoutcastText +=
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)) + separator;
            shoutcastText +=
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)) + separator;
            shoutcastText +=
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate));
        }
        else {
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
     * May be called off the main thread by a fetch listener. It clears the pending references at
     * once, then posts the dialog work to the handler: the progress dialog 3 is removed, the
     * fields are filled, the scroll is reset to the top, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other mode reset the icon and use the dimmer toolbar colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlist. The activity's list is
     * shuffled first, and the service's copy is reshuffled only when no activity playlist exists
     * or the two orders now differ, so one shared instance is not shuffled twice. The mode is
     * committed to the "AudioActivity" preferences that loadPlaylistMode reads, which is what the
     * toggle in onClick checks next time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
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
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * ONE_TRACK swaps in the repeat-one icon. Both active modes use the accent tint, and OFF
     * returns to the plain icon in the toolbar colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity playlist, then commits it under
     * "REPEAT_MODE" so loadRepeatMode and the options menu agree with what was chosen.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, so callers must switch on which button was pressed. The
     * cancel listener covers dismissal by back press or by touching outside.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the requested state is playing and the service holds
     * this activity's playlist; otherwise play is shown. When both buttons exist, exactly one of
     * them is visible.
     */
    private void updatePlayButtons(boolean requestedState)
    {
        boolean isPlaying;
        isPlaying = requestedState && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCached(String url)
    {
        return ((cacheService != null) && (url != null) && (url.length() > 0) &&
                new File(cacheService.getItemPath(url)).exists());
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl. lastFailedUrl is volatile, so a write
     * from another thread is seen here.
     */
    private boolean isNewUrl(String url)
    {
        return ((url != null) && (!url.equals(lastFailedUrl)));
    }

    /**
     * Stores the kind and position first so the asynchronous permission callbacks can find them,
     * and uses the kind itself as the request code, which onRequestPermissionsResult maps back to
     * a ringtone type. If storage write is already granted, kind 1, 2 or 3 becomes a ringtone,
     * notification or alarm sound at once, and the pending values are cleared.
     */
    private void ensureStoragePermission(int kind, int position)
    {
        pendingKind = kind;
        pendingTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the request only goes out after
            // the user confirms the dialog; declining or cancelling it drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio340089.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingKind);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingKind = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingKind = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        kind);
            }
        }
        else {
            int type;
            switch (kind) {
                default:
                    break;
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(position, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(position, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(position, type);
                    break;
            }
            pendingKind = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Empty or null messages are ignored, so callers can pass a null message to change a mode
     * silently.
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
     * Writing system sound settings needs a separate grant on newer platforms. This asks for
     * confirmation, then opens the system settings screen for this package with request code 50;
     * onActivityResult checks the grant again on return and continues to the storage check.
     */
    private void requestSettingsPermission(int kind, int position)
    {
        pendingKind = kind;
        pendingTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingKind = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingKind = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * An argument of -1 means "take the colour from the theme": the accent becomes the text colour
     * of the toolbar theme, and is left unchanged if that attribute is missing. toolbarColor
     * starts as the accent and is replaced by the theme's secondary text colour derived from it.
     * The locals shadow the cached view fields, so those fields are neither read nor set here.
     */
    private void applyThemeColors(int accentColorFromDetector)
    {
        if (accentColorFromDetector == -1) {
            // Look up defined accent color
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context themeColor = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                accentColor =  ThemeUtils.getTextColor(themeColor);
            }
        }
        else {
            accentColor = accentColorFromDetector;
        }

        toolbarColor = accentColor;

        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context themeColor = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            toolbarColor = ThemeUtils.getSecondaryTextColor(themeColor, accentColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton !=null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the neutral colour here; updateShuffleIndicator and
        // updateRepeatIndicator later switch to the accent when their mode is on.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and, for the ringtone type only, that the device has
     * telephony. Each failure shows its own toast. Success starts SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setItemIntent = new Intent(this, SetRingtoneService.class);
                    setItemIntent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                    setItemIntent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setItemIntent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setItemIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The activity playlist's index moves even when the method returns early because the adapter
     * has no item or the service is missing. Otherwise the service receives this playlist and a
     * play intent with the row as TRACK_INDEX. Clearing trackTitleView makes the next
     * updateSeekBarState take the title from the service.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate before any row or service event can reach this method.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
        startService(playIntent);
        trackTitleView = null;
        // Not yet bound: the play intent doubles as the bind intent, and onServiceConnected
        // refreshes the seek bar once the connection arrives.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBarState();
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types used in this activity have names; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * The menu item id carries the row position and the group id carries the action, as set up in
     * onCreateItemContextMenu. A position of -1 or an unknown group goes to the superclass; every
     * handled group returns true even when its flag or a null playlist made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        AudioItem item;
        Intent intent;
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Ringtone-type actions pass two gates in order: system write-settings
                        // access first, then storage permission, before setAsRingtone runs.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        }
                        else {
                            requestSettingsPermission(1, position);
                        }
                        break;
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        }
                        else {
                            requestSettingsPermission(2, position);
                        }
                        break;
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        }
                        else {
                            requestSettingsPermission(3, position);
                            break;
                        }
                    }
                    break;
                case 6: // track info
                    // Live and file items take the same route: the item is parked in pendingItem
                    // and dialog 3 is shown, and its onPrepareDialog starts the fetch.
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            if (item.type.isLiveStream()) {
                                pendingItem = item;
                                showDialog(3);
                            }
                            else {
                                pendingItem = item;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                // An item that yields no title text falls back to "listening to"
                                // plus the app name, so the shared text is never empty.
                                String titleText = buildTitleText(item);
                                if (titleText.length() == 0) {
                                    titleText = getString(R.string.listening_to,
                                            ThemeColors.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, titleText);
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
                        if (intent != null) {
                            startActivity(intent);
                        }
                        break;
                    }
                    break;
                // Only downloadable, non-live items qualify. The bound cache service is called
                // directly when available; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                // the cache service unbound.
                case 11: // download and play
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true);
                            }
                            else {
                                intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getString(R.string.Audio340089_activity_title);
                        }
                    }
                    break;
                // Same route as download-and-play, but with autoplay off.
                case 12: // download
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, false);
                            }
                            else {
                                intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if ((playlist != null) && (cacheService != null)) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 19: // delete download
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            // Deleting, unlike cancelling, falls back to a DELETE intent when the
                            // cache service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    playTrackAt(position);
                    buildEventName();
                    getString(R.string.Audio340089_activity_title);
                    break;
                case 16: // pause selection
                    // Pause and stop act only when the service holds this activity's playlist and
                    // the row is its current track; other rows are ignored.
                    if ((audioService != null) &&
                            (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop selection
                    if ((audioService != null) &&
                            (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track the service also seeks to 0; for any other row only the
                // cache record's progress is reset, which needs the cache service. The list is
                // redrawn only when something was reset.
                case 18: // remove progress
                    if ((audioService != null) &&
                            (playlist != null)) {
                        boolean progressRemoved = false;
                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            progressRemoved = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                progressRemoved = true;
                            }
                        }
                        if (progressRemoved) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds a playlist shell from the same id, the saved modes and this class name, and puts it
     * in the manager's static slot before starting the service, which reads it from there. The
     * resource arrays and the file name go as extras, with saving after expansion turned on. The
     * refresh spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent;
        Playlist.PlaylistExpander expander;
        expandIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio340089_PlaylistManager.class);
        expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340089/playlist_817945_548182_340089";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Audio340089_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio340089_track_files);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio340089_track_titles);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio340089_track_descriptions);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio340089_track_types);
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340089_playlist.json");
        expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter; later calls hand the current playlist to the existing
     * one. The list then scrolls to the saved "listIndex", defaulting to 0. A pending start plays
     * track 0 only if the service is stopped, or paused on a different playlist, so playback
     * already running on this list is not interrupted.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio340089));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int pendingIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pendingIndex);
            }
        }

        if (refreshPending && (playlist != null) && (audioService != null)) {
            boolean newPlaylist = !playlist.isSameAs(audioService.getPlaylist());
            if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) &&
                            (newPlaylist))) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    /**
     * The stored preference wins, with OFF as its default. The playlist, service and OFF fallbacks
     * are used only if no preferences object is returned. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String preferenceName =
                    sharedPreferences.getString("REPEAT_MODE", defaultMode);
            repeatMode = Playlist.RepeatMode.valueOf(preferenceName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same order as loadRepeatMode: stored preference first with SEQUENTIAL as default, then
     * playlist, service and SEQUENTIAL only without preferences; an unknown stored name throws
     * from valueOf.
     */
    private Playlist.ShuffleMode loadPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String preferenceName =
                    sharedPreferences.getString("PLAYLIST_MODE", defaultMode);
            shuffleMode = Playlist.ShuffleMode.valueOf(preferenceName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Called from onPause and before a refresh. It writes to the activity's private preferences, a
     * separate file from the shared "AudioActivity" one. When no row is fully visible, NO_POSITION
     * is stored as 0. Playback state and current track are added only when a playlist exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0; // Start at beginning
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this activity's, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings;
        // Before Android 6.0 writing system settings needed no runtime grant, so it is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as having no phone; if the telephony manager is
     * unavailable the device is assumed to have one.
     */
    private boolean hasPhoneService()
    {
        boolean hasService;
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telManager != null) {
            int telephonyPhoneType = telManager.getPhoneType();
            if (telephonyPhoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
            else {
                hasService = true;
            }
        }
        else {
            hasService = true;
        }

        return hasService;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service list
     * matches the activity's, only the playback state is copied. If it is a different list that
     * isSameAs the loaded one, the current index is carried over. A service list unrelated to the
     * loaded one is left alone and the method returns. With no service playlist, the loaded one is
     * handed over directly.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if ((audioService == null) || (loadedPlaylist == null)) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                    return;
                }
                // The service's own index is trusted only while it still points at the item the
                // service is playing. Example: index 5 whose item is not current item X, with X at
                // 7 in the loaded list, gives 7. The URI search catches items that are equal by
                // address only, and an index that is still invalid leaves the loaded list
                // unchanged.
                int targetTrack = servicePlaylist.getCurrentIndex();
                if ((targetTrack == -1) ||
                        (!AudioItem.areSame(servicePlaylist.getItem(targetTrack),
                                audioService.getCurrentItem()))) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        targetTrack = loadedPlaylist.indexOf(currentItem);
                        if (targetTrack == -1) {
                            targetTrack = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        targetTrack = -1;
                    }
                }
                if (loadedPlaylist.isValidIndex(targetTrack)) {
                    loadedPlaylist.setCurrentIndex(targetTrack);
                }
            }
            loadedPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(loadedPlaylist);
        audioService.trackIndex = 0;
    }

    /**
     * Called on the main thread once binding completes. It stores the service, then reconciles
     * playlists: an empty or missing service playlist receives this activity's list, while an
     * equivalent one replaces the activity's instance so both share index and state. The adapter
     * is pointed at it, and the indicators are refreshed from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBarState();
            // If the service is already paused when the connection comes up, the elapsed time
            // starts blinking right away, if it is paused on this playlist.
            if (isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused) &&
                    (blinkHelper != null)) {
                blinkHelper.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each connection queues loading of this activity's cache file and starts a sync pass only if
     * none is referenced; a playlist arriving later starts another pass from
     * PlaylistManagerReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio340089_cache.dat");
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio340089.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // playlistHolder is cleared here together with the bound flag.
            cacheBound = false;
            playlistHolder = null;
        }
    };

    /**
     * Posted on the seek bar, so it runs on the main thread. It reschedules itself every 1000 ms
     * while the service reports playing and stops on the first tick that is not. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * If the menu does not exist yet, the request is remembered in progressAnimating and
     * onCreateOptionsMenu replays it; otherwise the refresh item's action view becomes the
     * progress layout.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressAnimating = false;
        }
        else {
            progressAnimating = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressAnimating = false;
    }

    /**
     * Looks up the seek bar every time, because onStop clears it. The bar is enabled only when the
     * service holds this playlist: its max becomes the track duration, the title is taken from the
     * service only when the cached title view was cleared, and the progress ticker starts when
     * playing.
     */
    private void updateSeekBarState()
    {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        SeekBar seekBar = this.seekBar;

        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // User drags move playback only while the service still holds this playlist, but
                // the elapsed time always follows the thumb; programmatic progress changes are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Like expandPlaylist, the playlist goes through the manager's static slot before the SAVE
     * intent starts the service.
     */
    private void savePlaylistToService()
    {
        Intent saveIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.action.SAVE", null, this,
                Audio340089_PlaylistManager.class);
        saveIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio340089_playlist.json");
        Audio340089_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A background of -1 leaves the controls' background untouched; the accent is passed to
     * applyThemeColors, where -1 means "use the theme".
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. The track info entry needs a non-null item, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (hasPhoneService())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        buildEventName();
        getString(R.string.Audio340089_activity_title);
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
     * The ad decision is delegated to the shared static policy object.
     */
    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio340089_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the manager's answers. LOADED and EXPANDED both install the manager's playlist,
     * reapply the saved modes, reconcile with the service, refresh the list and rerun the cache
     * sync. LOADED then saves the playlist back, updates the seek bar and resumes blinking when
     * paused, while EXPANDED hides the spinner. NOT_LOADED starts an expansion, and only an ERROR
     * carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service is moved to the new
                // list only if it had none or was on this activity's previous list.
                boolean newServicePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))));
                // Saved preferences override whatever modes were stored inside the loaded
                // playlist.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist loadedPlaylist = Audio340089_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340089.this;
                        cacheSyncTask.execute();
                    }
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list, now carrying the reconciled index and modes, is written
                    // back through the manager.
                    savePlaylistToService();
                    if (newServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBarState();
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if ((audioService.getState() == AudioService.PlaybackState.Paused) &&
                                (blinkHelper != null)) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else {
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                }
                else {
                    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean newServicePlaylist = ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSameAs(playlist))));
                        Playlist.RepeatMode repeatMode = loadRepeatMode();
                        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                        Playlist loadedPlaylist = Audio340089_PlaylistManager.getCurrentPlaylist();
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
                                cacheSyncTask.activity = Audio340089.this;
                                cacheSyncTask.execute();
                            }
                            updateShuffleIndicator(loadPlaylistMode());
                            updateRepeatIndicator(loadRepeatMode());
                            if (newServicePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.trackIndex = 0;
                            }
                        }
                        hideRefreshAction();
                    }
                    else {
                        if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                                if (stateName != null) {
                                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                                    switch (state) {
                                        case ERROR_LOADING:
                                            break;
                                        case ERROR_SAVING:
                                            break;
                                        case ERROR_EXPANDING:
                                            hideRefreshAction();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist. STATE_CHANGED
     * requires a state name that is a PlaybackState constant, since valueOf throws for anything
     * else, and after any state the list is redrawn so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // A new track is loading: the title comes from the service and the pause
                    // button shows, while blinking stops and the time and bar reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if ((blinkHelper != null) &&
                                (currentTimeView != null)) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if ((blinkHelper != null) &&
                                (currentTimeView != null)) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no_track text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBarState also restarts the once-per-second progress ticker.
                        updateSeekBarState();
                        updatePlayButtons(true);
                        if ((blinkHelper != null) &&
                                (currentTimeView != null)) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Pause shows the play button and starts blinking the elapsed time;
                        // Preparing, Playing and Stopped all stop it again.
                        updatePlayButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else {
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int currentPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                }
                else {
                    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                        // An empty text becomes no_track. A real text is blanked instead while the
                        // service is stopped and the title shows something other than no_track.
                        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                            nowPlayingText = getString(R.string.no_track);
                        }
                        else {
                            if ((audioService != null) &&
                                    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                    (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                        setTrackTitle(nowPlayingText);
                    }
                    else {
                        if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)
                                && "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitle(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings the cache records in line with the files and the player, on a background thread. It
     * reads the activity's fields directly and checks for cancellation before each item. The
     * boolean result is true once any record changes, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio340089 activity;

        private boolean fileExists(AudioCacheService cacheService, String url)
        {
            return ((url != null) && (url.length() > 0) &&
                    new File(cacheService.getItemPath(url)).exists());
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;

            if ((playlist != null) &&
                    (cacheService != null)) {
                boolean fixSaveFlag = CacheSettings.isCacheEnabled();
                boolean retryQueued = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean usePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack = (usePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.isSameAs(currentTrack);
                            if (cacheService.hasItem(url)) {
                                CacheItem cachedItem = cacheService.getItem(url);
                                // A saved flag survives only when caching is enabled and the file
                                // exists; with caching disabled, every saved flag is cleared.
                                if (cachedItem.saved && !(fixSaveFlag && fileExists(cacheService, url))) {
                                    cacheService.setItemSaved(url, false);
                                    result = true;
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                // With auto-download on, items left QUEUED are queued again if
                                // downloadable and not live. Otherwise a record stuck in PLAYING
                                // or STREAMING is reset to STOPPED unless it is the track the
                                // service plays from this list.
                                if ((retryQueued) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.downloadFile(item.uri, false, false);
                                        }
                                    }
                                }
                                else {
                                    if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING))) {
                                        if ((!usePlaylist) || (!current)) {
                                            cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record copies the player state, e.g. a streaming
                            // track that is playing becomes STREAMING. A stopped player leaves the
                            // record as it is through continue.
                            if ((usePlaylist) && (current)) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                cacheService.setItemState(url, newState);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the saved flags are checked, using the same rule as
                    // above.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasItem(url) &&
                                    cacheService.getItem(url).saved &&
                                    !(fixSaveFlag && fileExists(cacheService, url))) {
                                cacheService.setItemSaved(url, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
            }

            return new Boolean(result);
        }

        /**
         * Runs on the main thread; a cancelled task or a pass that changed nothing leaves the list
         * alone.
         */
        @Override
        protected final void onPostExecute(Object resultObject)
        {
            boolean result = ((Boolean)resultObject).booleanValue();
            if ((isCancelled()) || (!result)) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestSettingsPermission. With the grant in place, the
        // pending ringtone request moves on to the storage check; without it, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingKind != -1) &&
                        (pendingTrack != -1)) {
                    ensureStoragePermission(pendingKind, pendingTrack);
                }
            }
            else {
                pendingKind = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();

        // Play hands this playlist to the service and starts its current index, or 0 without a
        // playlist, so a track chosen with prev or next while another list played starts here.
        if (id == R.id.play) {
            Intent playIntent;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                buildEventName();
                getString(R.string.Audio340089_activity_title);
            }
        }
        else {
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else {
                if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                else {
                    // When the service is on another list or absent, prev and next only move this
                    // playlist's index and redraw the rows; the next play starts from there.
                    if (id == R.id.prev) {
                        if (isPlayingThisPlaylist()) {
                            Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
                    }
                    else {
                        if (id == R.id.next) {
                            if (isPlayingThisPlaylist()) {
                                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                        }
                        else {
                            if (id == R.id.indicator_shuffle) {
                                // Shuffle toggles against the stored mode, not the playlist's
                                // field.
                                if (loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                }
                                else {
                                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            }
                            else {
                                if (id == R.id.indicator_repeat) {
                                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                    // OFF, showing a toast for each step.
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
                    }
                }
            }
        }
    }

    /**
     * Sets up the controls, then restores saved state, and only then decides where the playlist
     * comes from, since that choice depends on restored flags. If the manager is idle, an
     * expandable playlist is requested from it; otherwise the playlist is built from resources and
     * shown at once. If the manager is already busy, its broadcast is awaited instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio340089_activity_title);

        // The controls live in a ViewStub; if inflation yields nothing, the stub is hidden so it
        // takes no space.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControls.inflate();
            if (musicControlsInflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row count changes do not resize the RecyclerView, so it can skip remeasuring on list
        // updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }

        boolean signInBySelf = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track info dialog that was shown, or a fetch in progress, marks the restart as one
            // that must not reuse an old saved list.
            signInBySelf = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                signInBySelf = true;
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
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        if (!Audio340089_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio340089_track_types, R.array.Audio340089_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day: a normal start accepts a saved playlist up to a day old,
                // while a start that restores track info asks with age 0.
                long maxAgeMilliseconds = (!showingTrackInfo && !signInBySelf ? 86400000L : 0L);
                requestPlaylistLoad(maxAgeMilliseconds);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340089/playlist_817945_548182_340089";
                expander = expander.fromResources(this, R.array.Audio340089_track_files,
                        R.array.Audio340089_track_titles, R.array.Audio340089_track_descriptions,
                        R.array.Audio340089_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // Expandability is computed here only on a fresh start, since a restart already
            // restored it from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction =
                        playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio340089_track_types, R.array.Audio340089_track_files);
            }
            boolean expanding = Audio340089_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each is created once per id and reused until removeDialog, so
     * onPrepareDialog refills the content each time. Dialog 2 shows the track details and clears
     * showingTrackInfo on OK or cancel. Dialog 3 is the indeterminate progress dialog; cancelling
     * it cancels and forgets the fetch and removes the dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2: // track info
                Dialog dialog;
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo =  false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo =  false;
                            }
                        })
                        .create();
                return dialog;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The refresh item is kept only when needRefreshAction is set; refreshMenuItem records it so
     * spinner requests made before the menu existed can be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The fetch task is cancelled here so its listener cannot later show a dialog on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Shuffle choices set the mode but report unhandled, so the superclass sees them too. Repeat
     * choices need a playlist and are passed on without one. "Go to current track" always answers
     * with the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean itemHandled = true;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before expansion replaces the list, so refreshList can
            // return to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio340089_activity_title);
                break;

            case R.id.share:
                // Share prefers the service's now-playing text unless it is no_track, adding the
                // URL of a remote current item. Without a loaded track it builds text from this
                // playlist's current item, and with nothing at all it uses "listening to" plus the
                // app name.
                String currentTrackInfo = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        currentTrackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (currentTrackInfo.length() > 0) {
                            currentTrackInfo += " ";
                        }
                        currentTrackInfo += currentItem.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        currentTrackInfo = buildTitleText(currentItem);
                    }
                }
                if (currentTrackInfo.length() == 0) {
                    currentTrackInfo = getString(R.string.listening_to,
                            ThemeColors.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrackInfo);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    itemHandled = false;
                }
                break;

            default:
                itemHandled = false;
                break;
        }

        if (!itemHandled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and playback state every time the activity leaves the
        // foreground.
        savePlaylistState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // Each section (heading, divider line and text) is shown only when its field is
                // non-empty. Since setTrackInfo empties artist, album and year, those sections
                // stay hidden.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleString = (
                                ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title)
                        );
                        titleText.setText(titleString);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out;
                                // scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: // getting track info
                // With no request in hand, Audio340089TrackInfoErrorRunnable is posted to the handler, so it
                // runs after this method has returned.
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Audio340089TrackInfoErrorRunnable(this));
                    }
                    return;
                }
                // A live stream whose URL equals lastFailedUrl is not fetched again; the dialog is
                // shown with an empty result instead. Every other item starts a background task
                // kept in pendingTask, so cancelling the dialog or destroying the activity can
                // cancel it.
                if (pendingItem.type.isLiveStream()) {
                    boolean isNewUrl = isNewUrl(pendingItem.uri);
                    if (isNewUrl) {
                        final AudioItem pendingItemRef = pendingItem;
                        StreamInfoTask.DownloadListener listener = new Audio340089DownloadListener(this, pendingItemRef);
                        pendingItem = pendingItemRef;
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{pendingItemRef.uri});
                    }
                    else {
                        showTrackInfo(pendingItem, DownloadResult.empty());
                    }
                }
                else {
                    final AudioItem pendingItemRef = pendingItem;
                    pendingItem = pendingItemRef;
                    TrackInfoListener listener = new Audio340089TrackInfoListener(this, pendingItemRef);
                    if (pendingItemRef.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String uri = pendingItemRef.uri;
                            // Asset paths are relative to the playlist folder when it is set, e.g.
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String playlistDir = (playlist != null) ? playlist.folder : null;
                            if ((playlistDir != null) && (!"".equals(playlistDir))) {
                                uri = playlistDir + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio340089ShowTrackInfoRunnable(this, pendingItemRef));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{pendingItemRef.uri});
                    }
                }
                break;
        }
    }

    /**
     * Ticks the shuffle and repeat sub-menu entries that match the stored modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistModeItem =
                menu.findItem(R.id.shuffle_mode);
        if (playlistModeItem != null) {
            SubMenu playlistModeSubMenu = playlistModeItem.getSubMenu();
            if (playlistModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                int shuffleItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleMenuItem = playlistModeSubMenu.findItem(shuffleItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatMenuItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatMenuItem != null)
                {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone kind passed by ensureStoragePermission. A grant applies
     * that type to pendingTrack, a denial does nothing, and the pending values are cleared
     * whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingKind = -1;
        pendingTrack = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's recorded status: EXPANDED expands again, SAVED reloads with the one-day age limit,
     * and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio340089_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags the instance as retained across a configuration change; onPause resets the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while track
     * info is on screen; otherwise the last stored offset is written unchanged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a connection exists or is pending; the START intent only serves
        // as the bind target here.
        if ((!serviceBound) && (!serviceStarting)) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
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
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340089.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection arrives on a fresh start, when it only disables the bar;
        // onServiceConnected calls it again.
        updateSeekBarState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on the way out unless the manager is still saving or
        // expanding.
        if ((playlistExpandable) &&
                (!Audio340089_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistToService();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a pending bind, so a connection that has not arrived yet does not
        // outlive the stop.
        if ((serviceBound) || (serviceStarting)) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // Blinking stops and the time is left visible, so the next start does not find it hidden.
        if (blinkHelper != null) {
            blinkHelper.stop();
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

        // The cached views are cleared so the next start looks them up again and refreshes the
        // title; the refresh spinner is hidden too.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
