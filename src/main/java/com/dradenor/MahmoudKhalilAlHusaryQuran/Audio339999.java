package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.Manifest;
import android.app.AlarmManager;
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
 * The activity is its own click listener for every control-bar button and its own row-click and
 * context-menu listener for the PlaylistAdapter, so all user input arrives in onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio339999 
    extends AndromoActivity 
    implements View.OnClickListener,
               PlaylistAdapter.ContextMenuListener,
               PlaylistAdapter.ItemClickListener
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog's content and scroll offset, a pending info fetch, the status text and the
     * refresh-action flags all survive recreation of the activity.
     */
    static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds lastFailedUrl in the bundle, so a stream already found to have no metadata is not
     * fetched again after a rotation.
     */
    static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    static final String BUNDLE_START_PROGRESS_WHEN_ACTIONBAR_IS_READY = "StartProgressWhenActionReady";
    static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * The same file name goes with every load, expand and save request to the playlist manager, so
     * the list saved in onStop or after loading is the one a later load reads back.
     */
    static final String PLAYLIST_FILENAME = "Audio339999_playlist.json";

    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads may be shown.
     */
    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

    /**
     * Set when audioConnection connects and set to null in onDestroy; most controls check it for
     * null and do nothing without a bound service.
     */
    private AudioService audioService;
    private PlaylistLoader playlistLoader;
    /**
     * The list this activity shows. It may be the very object the service holds (adopted in
     * audioConnection) or a separate list with the same identity, which is why many checks go
     * through isSameAs rather than ==.
     */
    private Playlist playlist;
    /**
     * serviceBound is true once the audio connection has connected; serviceStarting is set before
     * each bindService call, so onStart and playTrack do not bind twice and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * Non-null only while the cache connection is bound; set to null in onStop, after which cache
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task is kept; any older task is cancelled before a new one replaces it, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    private int controlsBackgroundColor;
    /**
     * Used for the control icons until applyThemeColors sets a color from the given toolbar color
     * or the toolbar theme; if neither applies, this initial value stays.
     */
    private int accentColor = -536870913;
    private int dimmedColor = -536870913;

    /**
     * When true the share item is pinned to the action bar with its icon; when false
     * onCreateOptionsMenu removes the share item.
     */
    private boolean refreshMenuEnabled = true;
    /**
     * playlistExpandable says whether the list comes from the playlist manager; needRefreshAction
     * decides whether the refresh menu item is kept. Both are restored from the bundle and only
     * recomputed on a fresh start.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner when it finds this set.
     */
    private boolean progressWhenReady;
    /**
     * Last text put in the title view, kept even when the view is missing; the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string, and it is saved in
     * the bundle.
     */
    private String statusText;

    /**
     * Which visibility the next blink tick applies; it flips on every tick.
     */
    private boolean blinkVisible = false;
    private boolean configChanging; // True if the app is destroyed because of a config change, false otherwise.
    
    /**
     * Looked up in onCreate without a null check, so the layout set by setContentLayout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toggles the position text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTimeText, so a tick can come before
            // it exists; in that case the tick does nothing and blinkVisible does not flip.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Saves the first fully visible row under listIndex, plus the list's playback state and
     * current index, in the activity-private preferences; refreshList reads listIndex back to
     * restore the scroll position.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list or a row taller than the screen, so 0 is stored instead
            // and the scroll restore stays in range.
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Swaps the refresh item for a progress view. If the menu has not been created yet, it only
     * records the request in progressWhenReady, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady even when there is no menu item, so a menu created later does not
     * restart a spinner for work that is already done.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressWhenReady = false;
    }

    /**
     * Non-null only when needRefreshAction kept the refresh item in the menu; startRefreshProgress
     * and stopRefreshProgress act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * True only when the service is bound and holds a list with the same identity as ours.
     * Broadcast handling, the seek bar and the prev/next buttons check this, so they ignore
     * playback that belongs to another playlist.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads the stored shuffle mode from the shared preferences file that setPlaylistMode writes,
     * defaulting to SEQUENTIAL when nothing is stored. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The fallback to the list,
     * then the service, then SEQUENTIAL is used only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmed color and SHUFFLE keeps the current drawable
     * in the accent color; any other mode resets the icon to dimmed and returns early, skipping
     * the shared color filter at the end.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimmedColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list (reshuffling it when turning shuffle on), then to
     * the service's list, updates the icon, saves the mode, and shows the text as a toast when it
     * is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = mode;
            // The service list is shuffled again only when there is no activity list or
            // hasSameOrder reports a different order, so a service list whose order already
            // matches the freshly shuffled activity list keeps that order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcList.hasSameOrder(playlist))) {
                svcList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Save the mode
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null, so choosing a mode from the overflow menu gives no toast, while
        // the shuffle button passes the on/off text.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Works like loadShuffleMode, using the REPEAT_MODE key and defaulting to OFF; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the accent color,
     * ALL_TRACKS the plain icon in the accent color; the shared filter after the switch sets the
     * final color for these three cases.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimmedColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                // Any mode outside the three handled above resets to the dimmed plain icon and
                // returns before the shared color filter.
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first and then on the activity's list, so both hold it even
     * when they are separate objects, then refreshes the icon and saves the mode under REPEAT_MODE
     * in the same file that loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        // Set the mode
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);
    
        // Save the mode
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Only a non-empty text gives a toast; the overflow-menu paths pass null.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons get the same listener and tell OK from Cancel by the which argument; dismissing
     * with back or a tap outside goes to cancelListener, so every way out of the dialog reaches
     * one of the two callbacks.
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
     * The sound request (RINGTONE, NOTIFICATION_SOUND or ALARM_SOUND) and the row it applies to,
     * kept across the settings screen and the permission prompt. -1 in either means nothing is
     * pending, and every outcome path sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * First step for a sound request when the app cannot write system settings: it stores the
     * request and asks the user. OK opens the system write-settings screen for this package with
     * request code WRITE_SETTINGS, and onActivityResult then continues with
     * setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        String question = getString(R.string.write_settings_permission_request);
        showConfirmDialog(question,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                            startActivityForResult(intent, WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel (and any other button) drops the pending request, so a later
                            // return to onActivityResult cannot replay it.
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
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
            }
        );
    }

    /**
     * Second step: checks WRITE_EXTERNAL_STORAGE. The sound type itself is the permission request
     * code, so onRequestPermissionsResult can tell which sound to set. When the permission is
     * already held, the sound is set at once and the pending request is cleared.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        // Check if we have write permission
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first sees an
            // explanation dialog and the system prompt comes only after OK; otherwise the system
            // prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String question = getString(R.string.file_save_permission_request);
                showConfirmDialog(question,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType is read when the user presses OK, which
                                    // is the type stored at the start of this method unless
                                    // another request replaced it in the meantime.
                                    ActivityCompat.requestPermissions(Audio339999.this,
                                                                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                      pendingRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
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
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            return; // onRequestPermissionResult() will be called when the user finishes interacting with the prompt
        }

        // Permission is already granted
        switch (type) {
            // Maps the request type to the RingtoneManager sound type; an unknown type does
            // nothing but still clears the pending request below.
            case RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * These values are also permission request codes and reach onRequestPermissionsResult
     * unchanged; WRITE_SETTINGS is an activity-result code and lies outside this range so the two
     * kinds of result cannot be confused.
     */
    static final int RINGTONE = 1;
    static final int NOTIFICATION_SOUND = 2;
    static final int ALARM_SOUND = 3;
    
    static final int WRITE_SETTINGS = 50;

    /**
     * Each flag decides whether the matching entry is added to a row's context menu and whether
     * its action runs when selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Builds a row's context menu with the row index as each item's id and the action as its group
     * id; onContextItemSelected decodes both. Nothing is added for an invalid index, and Track
     * info is offered only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set as ringtone is offered only when hasTelephony reports a phone radio; setAsSound
            // checks telephony again for ringtones before setting one.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 until onCreate resolves the theme; the share paths pass it to ThemeColors.getAppName for
     * the fallback share text.
     */
    int themeId = -1;
    private int lastRotation = -1;

    /**
     * toolbarColor -1 means take the accent from the toolbar theme's text color; any other value
     * is used as the accent directly. The dimmed color is the theme's secondary text color derived
     * from that accent, or the accent itself when no toolbar theme is set.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else {
            accentColor = toolbarColor;
        }

        dimmedColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            dimmedColor = ThemeUtils.getSecondaryTextColor(themedContext, accentColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView positionText = (TextView)findViewById(R.id.time_current);
        if (positionText != null) {
            positionText.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the dimmed color here; updateShuffleIcon and
        // updateRepeatIcon later switch them to the accent when a mode is on.
        ImageView shuffleIconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            shuffleIconView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            repeatIconView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTotalView = (TextView)findViewById(R.id.time_total);
        if (totalTotalView != null) {
            totalTotalView.setTextColor(accentColor);
        }
    }

    /**
     * -1 as background leaves the control bar's background as it was; the toolbar color is always
     * passed on to applyThemeColors, where -1 has its own meaning.
     */
    @Override
    protected final void applyColors(int backgroundColor, int toolbarColor)
    {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    /**
     * requestCode is the sound type passed to requestPermissions, and the track comes from
     * pendingTrackIndex, set before the prompt. An empty grantResults array, as when the prompt is
     * interrupted, or a denial sets nothing. The pending request is cleared for every code,
     * including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Managed dialog ids: DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation
     * starts the info fetch, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The item whose info is being fetched. Non-null means a fetch is pending; it is saved in the
     * bundle, so onCreate can tell that the fetch should run again.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    // HTML already found to have no Shoutcast metadata.
    volatile String lastFailedUrl;

    /**
     * Final step of an info fetch: clears the fetch state at once, then on the main thread closes
     * the progress dialog, turns the result into the dialog fields and opens DIALOG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the progress dialog completely, so it is not restored
                    // after a configuration change.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // DownloadResult.empty() is compared by reference, so only that exact instance
                    // counts as no result.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        String text = "";

                        // With item title "Radio" and song title "Live Show", the dialog title
                        // becomes "Radio", a blank line, then "Live Show"; with an empty song
                        // title it is just "Radio".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? (item.title + newline + newline + result.getSongTitle()) : item.title;

                        // Builds one line each for online status, current and unique listeners,
                        // peak listeners and maximum listeners, then the bitrate without a
                        // trailing separator.
                        text = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        text += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
                        text += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                        text += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                        text += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = text;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a dialog restored from the bundle uses
                    // a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Group ids for context actions. onCreateItemContextMenu adds groups 1 to 4 and 6;
     * onContextItemSelected handles every id listed here.
     */
    static final int CONTEXT_RINGTONE = 1;
    static final int CONTEXT_NOTIFICATION = 2;
    static final int CONTEXT_ALARM = 3;
    static final int CONTEXT_SHARE = 4;
    static final int CONTEXT_INFO = 6;
    static final int CONTEXT_CACHE = 11;
    static final int CONTEXT_SAVE = 12;
    static final int CONTEXT_STOP_DOWNLOAD = 13;
    static final int CONTEXT_PLAY = 14;
    static final int CONTEXT_RESUME = 15;
    static final int CONTEXT_PAUSE = 16;
    static final int CONTEXT_STOP = 17;
    static final int CONTEXT_RESET = 18;
    static final int CONTEXT_DELETE = 19;

    /**
     * Created when the activity is constructed, so it belongs to the main thread; task callbacks
     * post through it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays. It moves the seek bar and time label, and
     * posts itself again only while isPlaying holds, so a pause or stop ends the loop by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Schedule an update if we are still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies the service's playback broadcasts to the controls. Every action is ignored unless
     * this activity's list is the service's list, because the broadcasts otherwise describe
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or names no state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    case Stopped:
                        // seekBar is set to null in onStop, so a Stopped broadcast can arrive
                        // before updateSeekBar finds it again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title after a stop, unless the status already shows the
                        // no-track text, which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Leaving a paused state ends the blinking; the time view is made visible
                        // so it is not left hidden halfway through a blink.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the time label blink until playback resumes, stops or
                        // onStop runs.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current track's row shows the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                // Only the seek bar and time label move; the seek bar maximum was set by
                // updateSeekBar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. While the service is stopped a real
                // text is blanked, matching the Stopped branch, unless the status already shows
                // no_track.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        value = "";
                }

                setTrackTitle(value);
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title; a missing message leaves the
                // title unchanged.
                String value = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the current one
     * and is handed to the service, a failed load starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or holds
                // the list being replaced, so only then is the service switched to the new list
                // below. It is false when the service is not bound.
                boolean serviceHasList = audioService != null && (audioService.getPlaylist() == null ||
                              audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever the loaded list carried, so the user's last
                // choice wins over the saved file.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newList = Audio339999_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The playlist field already points at the new list here, so
                    // syncServicePlaylist compares the service's list with the new one.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The list can arrive after the cache connection.
                    if (cacheService != null) {
                        // Any older sync task is cancelled so only one task runs over the new
                        // list.
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio339999.this;
                        cacheTask.execute();
                    }

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // A loaded list is written back at once; the expanded branch below skips this
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (serviceHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this list makes the time label blink, as after a fresh
                    // bind.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built from the resource arrays
                // instead; the EXPANDED branch then receives it.
                expandPlaylist();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasList = audioService != null && (audioService.getPlaylist() == null ||
                              audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newList = Audio339999_PlaylistManager.getPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (cacheService != null) {
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio339999.this;
                        cacheTask.execute();
                    }

                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (serviceHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Runs even when the manager returns no list, so the spinner started by
                // expandPlaylist always ends here or in the ERROR branch.
                stopRefreshProgress();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // Enum.valueOf throws for a status name that matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure needs UI work: the spinner started by
                            // expandPlaylist is stopped. The other statuses are ignored.
                            stopRefreshProgress();
                            break;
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
     * Background pass that brings each playlist item's cache entry into line with storage and with
     * the service, and returns whether anything changed so the list is redrawn only when needed.
     * The caller must set activity before execute; the loops check isCancelled on each item, so
     * cancel(true) from onStop or from a replacement task ends it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio339999 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // The activity's fields are read once, so a list swapped in later does not affect this
            // run; the replacement task handles it.
            final AudioCacheService cache = activity.cacheService;
            final Playlist playlist = activity.playlist;
            final AudioService audioService = activity.audioService;
            if (playlist != null && cache != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {

                    boolean currentList = playlist.isSameAs(audioService.getPlaylist());
                    // When this list is not the service's, currentItem is AudioItem.empty()
                    // instead of the service's item, and isCurrent is computed against it.
                    AudioItem currentItem = currentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // Check if a file marked as saved has actually been removed from external storage
                                if (cacheItem.saved) {
                                    // For example, with caching off every saved entry counts as
                                    // removed; with caching on, a null or empty uri, or a path
                                    // whose file no longer exists, counts as removed; only an
                                    // existing file keeps the saved flag.
                                    boolean removed = !useCache || !(uri != null && uri.length() > 0 && new File(cache.getItemPath(uri)).exists());
                                    if (removed) {
                                        cache.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }

                                // Resume any downloads that were waiting
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are restarted only when auto-download is on and
                                // the item can be downloaded and is not a live stream; download is
                                // called with both flags false.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cache.downloadFile(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Change the state of playing items that are not 
                                    // the current track
                                    if (!currentList || !isCurrent) {
                                        cache.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Set the current playing item
                            if (currentList && isCurrent) {
                                // The current item becomes STREAMING or PLAYING while the service
                                // plays, or PAUSED while it is paused; a stopped service leaves
                                // its state unchanged.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cache.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cache.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cache.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Check if a file marked as saved has actually been removed from external storage
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (cache.hasItem(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean removed = !useCache || !(uri != null && uri.length() > 0 && new File(cache.getItemPath(uri)).exists());
                                    if (removed) {
                                        cache.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the rows are redrawn only when the task was not cancelled,
         * something changed and the recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Sets up the control bar and list, restores the saved dialog and status state, then either
     * starts the playlist manager or builds the list at once. Colors are applied last because they
     * look up the views inflated above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio339999_activity_title);

        // Inflate the appropriate music control layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout, so R.id.music_controls
            // still finds it in onThemeColorsChanged.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
	
        // Buttons are looked up only when not yet cached; updatePlayPauseButtons uses the same
        // lazy lookup.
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

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, so a content change does not trigger a full
        // re-layout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the current theme
        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }

        // Becomes true when the info dialog was showing or a fetch was pending when the state was
        // saved; the playlist load then gets a maximum age of 0 instead of a day.
        boolean shouldGetSavedInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            shouldGetSavedInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                shouldGetSavedInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // The saved status text is put back in the title at once, before the service has
            // connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTIONBAR_IS_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // Cleared so that neither refreshList nor the audio connection starts playback on their
        // own.
        shouldAutoPlay = false;

        // Load or build the playlist
        if (!Audio339999_PlaylistManager.isLoading(this)) {
            // Asks the resource arrays whether the list must be expanded by the playlist manager;
            // if so the refresh action is shown and a load is requested, which accepts a saved
            // copy up to AlarmManager.INTERVAL_DAY (one day in milliseconds) old.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339999_track_types, R.array.Audio339999_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                requestPlaylistLoad(!showingTrackInfo && !shouldGetSavedInfo ? AlarmManager.INTERVAL_DAY : 0);
            }
            else {
                // A list that needs no expansion is built directly from the four resource arrays,
                // given the stored modes and this class as owner, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PlaylistId;
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                                                                          R.array.Audio339999_track_files,
                                                                          R.array.Audio339999_track_titles,
                                                                          R.array.Audio339999_track_descriptions,
                                                                          R.array.Audio339999_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // When a load is already running, the flags come from the bundle if there is one; they
            // are recomputed only on a fresh start, and the spinner is restarted if the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio339999_track_types, R.array.Audio339999_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio339999_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad view
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Check the orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            lastRotation = display.getRotation();
        }

        // -1 means no explicit toolbar color: the accent comes from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Unbinding and receiver removal already happened in onStop; this only cancels a running info
     * fetch and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Saves the scroll position and playback cursor each time the activity leaves the foreground,
     * and resets configChanging, which onRetainCustomNonConfigurationInstance sets again if a
     * configuration change follows.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();
        configChanging = false;
    }

    /**
     * Keeps one Toast and changes its text, so quick taps on shuffle or repeat update one toast
     * instead of queuing several.
     */
    private void showToast(String text)
    {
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

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime check, so true is
     * returned; from 6.0 on the user must allow it on the settings screen.
     */
    private boolean canWriteSettings()
    {
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enabled = Settings.System.canWrite(this);
        }
        return enabled;
    }

    /**
     * A device counts as having telephony when the TelephonyManager reports a phone type other
     * than PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = telephony == null;
        if (!hasTelephony) {
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Called when the user returns from the write-settings screen. resultCode is ignored because
     * canWrite is checked again directly; if it is now allowed, the pending request moves on to
     * the storage-permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case WRITE_SETTINGS:
                // Get the last permissions request, if any.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs before each display of a managed dialog. The info dialog is filled from the trackInfo
     * fields; the progress dialog's preparation is where the background fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog only while showingTrackInfo is set and its view exists; each
                // section's heading, divider and text are shown together when the value is
                // non-empty and hidden with GONE otherwise.
                if (showingTrackInfo &&
                    trackInfoView != null) {
                    TextView trackInfo = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfo != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        String newText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                         trackInfoTitle : getString(R.string.track_has_no_title);
                        trackInfo.setText(newText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE); 
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE); 
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // ScrollView clamps scrollTo to its content, and an earlier call
                                // could cut a restored offset short.
                                scrollView.post(new Runnable() {
                                        public void run() {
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch for trackInfoItem. Live streams use StreamInfoTask unless their URL
            // already failed; other items use AssetInfoTask or FileInfoTask. Each task reports to
            // a listener that leads to showTrackInfo, and a null item posts the error runnable so
            // the progress dialog is closed.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    // A stream whose URL equals lastFailedUrl goes straight to the dialog with an
                    // empty result and no network request.
                    if (trackInfoItem.type.isLiveStream()) {
                        // Skip streams whose HTML is already known to have no Shoutcast metadata.
                        if (isNewUrl(trackInfoItem.uri)) {
                            this.trackInfoItem = trackInfoItem;
                            StreamInfoTask.DownloadListener stopListener = new Audio339999DownloadListener(this, trackInfoItem);

                            StreamInfoTask newTask = new StreamInfoTask(stopListener);
                            trackInfoTask = newTask;
                            newTask.execute(new String[] { trackInfoItem.uri });
                        }
                        else {
                            showTrackInfo(trackInfoItem, DownloadResult.empty());
                        }
                    }
                    else {
                        this.trackInfoItem = trackInfoItem;
                        final TrackInfoListener stopListener = new Audio339999TrackInfoListener(this, trackInfoItem);

                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask newTask = new AssetInfoTask(stopListener);
                            trackInfoTask = newTask;
                            try {
                                String folder = trackInfoItem.uri;
                                // For playlist folder "audio" and item uri "intro.mp3" the asset
                                // opened is "audio/intro.mp3"; a null or empty folder leaves the
                                // uri unchanged.
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    folder = playlistFolder + "/" + folder;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(folder);
                                newTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and the
                                // item alone is shown through the fallback on the handler. The
                                // dialog then closes the normal way.
                                e.printStackTrace();

                                trackInfoTask = null;
                                this.trackInfoItem = null;
                                final Handler handler = this.handler;
                                if (handler != null) {
                                    handler.post(new Audio339999ShowTrackInfoRunnable(this, trackInfoItem));
                                }
                            }
                        }
                        else {
                            FileInfoTask newTask = new FileInfoTask(stopListener);
                            trackInfoTask = newTask;
                            newTask.execute(new String[] { trackInfoItem.uri });
                        }
                    }
                }
                else {
                    // Ensure the task is dismissed.
                    final Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new Audio339999TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open. OK and cancel clear it, so a dialog the user closed is
     * not reopened after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog's OK
     * and cancel only clear showingTrackInfo; cancelling the progress dialog cancels the fetch,
     * clears its state and removes the dialog, but only when a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // progress bar
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the refresh item only when needRefreshAction is set and, when a spinner was requested
     * before the menu existed, starts it now; without the refresh action the item is removed and
     * refreshMenuItem is null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu inflateMenu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, inflateMenu);

        if (refreshMenuEnabled) {
            MenuItem shareItem = inflateMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            inflateMenu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = inflateMenu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            inflateMenu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, inflateMenu);
    }

    /**
     * The menu item id is the row index and the group id is the action. An id of -1 or an unknown
     * group goes to the base class; every handled group returns true even when its guard skipped
     * the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_INFO:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(index);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();
                            // Check for track info
                            this.trackInfoItem = trackInfoItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Sound actions first need permission to write system settings, then
                        // storage permission; the two steps run in that order through
                        // requestWriteSettingsPermission and setSoundWithPermission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_SOUND, index);
                        }
                    }
                    break;
                case CONTEXT_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                String nowPlaying = describeTrack(shareItem);
                                // describeTrack gives "" when the item has neither title nor uri;
                                // the share text then names the app.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_CACHE:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are cached. The bound
                        // service gets the download call directly; without a binding the cache
                        // service is started with a DOWNLOAD intent whose AUTOPLAY extra is true,
                        // while CONTEXT_SAVE below sends false.
                        if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(cacheItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventPrefix();
                            getString(R.string.Audio339999_activity_title);
                        }
                    }
                    break;
                case CONTEXT_SAVE:
                    if (playlist != null) {
                        AudioItem saveItem = playlist.getItem(index);
                        if (saveItem != null && saveItem.isDownloadable() && !saveItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(saveItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", saveItem.uri);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_STOP_DOWNLOAD:
                    // Needs the bound cache service; without it, stopping a download does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null) {
                            cacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                case CONTEXT_PLAY:
                case CONTEXT_RESUME:
                    playTrack(index);
                    getEventPrefix();
                    getString(R.string.Audio339999_activity_title);
                    break;
                case CONTEXT_PAUSE:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; for any other row they do nothing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_RESET:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // Resetting the current track also seeks the service to 0; for any other
                        // row only the stored progress is cleared, which needs the cache service.
                        // The rows are redrawn only when something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_DELETE:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            // Deletion goes to the bound cache service, or else to
                            // AudioCacheService started with a DELETE intent for the item's uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", deleteItem.uri);
                                startService(intent);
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
     * The id given to every list this activity builds or expands, so lists built at different
     * times carry the same identity.
     */
    static final String PlaylistId = "Audio339999/playlist_817945_548182_339999";

    /**
     * Creates the adapter on the first call and later only swaps its list, restores the scroll
     * position saved by savePosition, and, when shouldAutoPlay is set, plays the first track if
     * the service is stopped or paused on another list.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio339999));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
		
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (shouldAutoPlay && playlist != null && audioService != null) {
            boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                audioService.isPaused() && !playlistActive) {
                // Start the service with the current track.
                playTrack(0);
            }
            // The flag is cleared whether or not playback started, so autoplay is tried once.
            shouldAutoPlay = false;
        }
    }	
	
    /**
     * Seeds the manager with an empty list that carries this playlist's id, source, stored modes
     * and owner, then asks the manager service to fill it from the resource arrays. Because
     * SAVE_AFTER_EXPANDING is set, the EXPANDED handler does not save it again. The spinner
     * started here stops on EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        // Load or expand the playlist
        Intent svcIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339999_PlaylistManager.class);
		
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PlaylistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio339999_PlaylistManager.setPlaylist(expander.build());
        
        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339999_track_files);
        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339999_track_titles);
        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339999_track_descriptions);
        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339999_track_types);
        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svcIntent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to read the saved list file if it is no older than maxAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        // Load or expand the playlist
        Intent svcIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.action.LOAD", null, this, Audio339999_PlaylistManager.class);
        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svcIntent);
    }

    /**
     * The manager gets the current list before the SAVE intent is sent, so the service writes this
     * list rather than one left from an earlier request.
     */
    private void savePlaylist()
    {
        Intent svcIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.action.SAVE", null, this, Audio339999_PlaylistManager.class);
        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio339999_PlaylistManager.setPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Read by refreshList and the audio connection; onCreate clears it, so neither starts playback
     * on its own.
     */
    private boolean shouldAutoPlay;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Ads are shown only when the shared policy allows them for the "none" key.
        return adHelper.isAllowed(this, "none");
    }
    
    @Override
    protected final String getActivityType()
    {
		return "Audio";
    }
    
    @Override
    public final String[] getActivityClasses()
    {
		return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final String getActivityTitle()
    {
		return getString(R.string.Audio339999_activity_title);
    }
    
    @Override
    protected final void setContentLayout()
    {
       setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        // After the base class refresh, the banner is loaded again into the content ad layout.
        super.refreshAds();
        
        LinearLayout myLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, myLayout);
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes such as -1 are ignored so no play request is sent without a row.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getString(R.string.Audio339999_activity_title);
    }

    /**
     * Control-bar clicks. Play hands this list to the service and plays its current index;
     * prev/next go through the service when this list is active and otherwise only move this
     * list's cursor and redraw; shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    // Start the service with the selected track.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a list the index sent is 0; otherwise it is the list's current
                    // index, which prev/next may have moved while the service was playing
                    // something else.
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio339999_activity_title);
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
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // When the service is not playing this list, prev and next only move the
                    // highlighted row; nothing plays until play is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Cache binding: takes the service from the binder, asks it to load the cache file for this
     * activity, and starts a sync task if none is running. A list that arrives later starts its
     * own task in PlaylistManagerReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio339999_cache.dat");
            if (cacheTask == null) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio339999.this;
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    
    /**
     * Audio binding: refreshes the seek bar, starts the blink if the service is paused on this
     * list, then either adopts the service's list when it has the same identity or gives the
     * service this list when the service has none, and finally refreshes the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Check if the service already has a list
                Playlist svcList = audioService.getPlaylist();
                // A non-empty service list with another identity is left alone: the service keeps
                // playing it, and this activity shows its own list without controlling the
                // playback.
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.isSameAs(svcList)) {
                        // Switch to the service list
                        playlist = svcList;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }
            
            Playlist.ShuffleMode mode = loadShuffleMode();
            updateShuffleIcon(mode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Finds the seek bar again (onStop clears it) and enables it only when the service is playing
     * this list. It sets the maximum to the track duration, shows the position and duration,
     * starts the one-second poller while playing and installs a seek listener; otherwise the bar
     * is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // titleView is null after playTrack or onStop, so the title is taken from the
                    // service only at those times and otherwise keeps its current text.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    // A duration of -1 means it is not known yet, and the total shows 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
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
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Ignore programmatic progress change events.
                        if (fromUser && audioService != null) {
                            // Dragging while another list is playing only moves the label; no seek
                            // reaches the service.
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            }
            else {
                // Disable the seek slider
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and this list
     * is the service's list, so playback of another list leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves this list's cursor to index, then, when the adapter has an item there and the service
     * is bound, hands the list to the service and sends a play intent for that index. If the
     * service is not yet bound, the same intent is used to bind it; otherwise the seek bar is
     * refreshed.
     */
    private void playTrack(int index)
    {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (currentItem != null && audioService != null) {
            // Set the current playlist in the service
            audioService.setPlaylist(this.playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // Start the service with the selected track.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar look the view up again and take the
            // now-playing text from the service.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * The parts present are joined as "Title (author, artist, year)", so author "A" and artist "B"
     * give "Intro (A, B)". Remote items append their URI after a space. With no title, the URI
     * alone is used. A non-empty result is wrapped in the listening_to string; with nothing to
     * describe it is "", so callers fall back to the app title.
     */
    private String describeTrack(AudioItem item)
    {
        // Starts empty, so an item with neither title nor uri yields "" and callers use their own
        // fallback.
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String author = item.album;
                String artist = item.artist; 
                String year = item.year; 
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAuthor ||
                    hasArtist ||
                    hasYear) {
                    title += " (";
                    if (hasAuthor) {
                        title += author;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                // In this branch the title is never empty, so a remote item's uri is always added
                // after a space, for example "Intro (A) http-uri".
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri; 
                }
            }
        }
        
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }
            
        return nowPlaying;
    }

    /**
     * True when url is non-null and differs from lastFailedUrl. For lastFailedUrl "s1", "s1" gives
     * false and "s2" gives true; a null url always gives false, so such a stream skips the fetch.
     */
    private boolean isNewUrl(String url)
    {
        // Check if this is HTML we've already checked.
        boolean newHtml = url != null && !url.equals(lastFailedUrl);
        return newHtml;
    }
    
    /**
     * statusText is updated even when the title view is missing, so the bundle and the broadcast
     * checks still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    /**
     * Both time setters look up their view only once it is needed and simply do nothing while the
     * view cannot be found.
     */
    private void setCurrentTimeText(String text)  
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)  
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid row, the item not a live
     * stream, and telephony for ringtones. If all pass, SetRingtoneService gets the item, the list
     * folder and the RingtoneManager type; each failure shows a long toast naming the problem.
     */
    private void setAsSound(int index, int soundType)
    {
        String cardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(cardState)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        svcIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(svcIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the three RingtoneManager types used by setSoundWithPermission are accepted; any other
     * type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name;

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
                throw new IllegalArgumentException ("Invalid type: " + soundType);
        }
        return name;
    }

    // Hands the newly loaded list to the service, carrying over the current track and state.
    private void syncServicePlaylist(Playlist newList)
    {
        // Nothing happens until the service is bound. When the service has no list, the new list
        // is simply handed over.
        if (audioService != null && newList != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepare();
                // The playlist field already points at newList when the receivers call this. If
                // the service list does not match it and also has a different identity, the method
                // returns and the service keeps its own list.
                if (!svcList.matches(playlist)) {
                    if (!svcList.isSameAs(newList)) {
                        return;
                    }
                    int index = svcList.getCurrentIndex();
                    // The carried-over index is found again when the service list has no cursor or
                    // its item differs from what the service plays: first by item, then by uri.
                    // For example, if the service plays "b.mp3", which sits at position 3 in the
                    // new list, the cursor is set to 3; an index of -1 leaves the new list's
                    // cursor unchanged.
                    if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows of the new list show the right
                // state at once.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Handles options-menu choices; anything left unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, so the rebuilt list can be scrolled back to
            // the same row.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio339999_activity_title);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a list; without one the item counts as unhandled and goes to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // Prefers the service's now-playing text, ignoring the no_track string, and
                // appends the current item's uri for remote items; without a track it describes
                // the list's current item, and with nothing to say it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeTrack(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle choices apply the mode silently and then report unhandled, so the base
            // class also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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

    /**
     * Before the menu opens, the submenu entries matching the stored shuffle and repeat modes are
     * checked, so the menu follows changes made with the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // The repeat checkmark defaults to off, so any mode other than ONE_TRACK or
                // ALL_TRACKS checks the off entry.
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back to an expandable list asks the manager for its last status: after an expansion
     * the list is expanded again and nothing else is done; after a save it is loaded again with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio339999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(AlarmManager.INTERVAL_DAY);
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

    /**
     * Runs during teardown for a configuration change, after onPause has reset configChanging, so
     * the flag is true only for that kind of destruction.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and status state that onCreate reads back. The scroll offset is read from
     * the live dialog view only while the info dialog is showing; otherwise the last known offset
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastFailedUrl);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTIONBAR_IS_READY, progressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the audio service with a START intent unless a binding exists
     * or is in progress, binds the cache service, and registers the three receivers. Each receiver
     * is created only when its field is null; onStop clears the fields, so the receivers are
     * registered again on every start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so that the row cache actions reach it directly.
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339999.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the seek bar at once; until the service connects, it is disabled.
        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving, cancels the
     * sync task, stops the blink and leaves the time visible, unbinds both services, unregisters
     * the receivers, drops cached view references so they are looked up again, and stops the
     * refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio339999_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinds when a bind was only requested, too, because bindService registered the
        // connection even before it connected.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
