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
 * Acts as its own click listener for the control buttons and as the adapter's context-menu and
 * row-click listener; refreshPlaylistView passes this activity to the PlaylistAdapter constructor
 * three times to fill those roles.
 */
public class Audio339965 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Static, so one ad policy object is shared by every instance of this activity; shouldShowAds
     * asks it with the key "none".
     */
    private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

    // Track title text shown in the player
    private String statusText;
    // Media player control (audio service)
    private AudioService audioService;
    // Cache service
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects, and cleared on its disconnect and in onStop, where
     * audioCacheService is also nulled.
     */
    private boolean cacheBound;
    // Whether the playlist can be expanded
    private boolean playlistExpandable;
    // Background task to sync cache states with the playlist
    private PlaylistCacheTask metadataTask;
    // Base color of playback control buttons
    private int controlsColor;
    // Active playlist
    private Playlist playlist;
    // Playlist loader
    private PlaylistLoader playlistLoader;
    // Recycler view playlist
    protected RecyclerView playlistView;
    /**
     * Used to restore the saved scroll row in refreshPlaylistView and to read the first fully
     * visible row in savePlaylistState; null until onCreate creates it.
     */
    protected LinearLayoutManager layoutManager;
    // Audio service broadcast receiver
    private AudioServiceReceiver audioServiceReceiver;
    // Playlist broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Set ringtone broadcast receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True only between playerConnection.onServiceConnected and either onServiceDisconnected or
     * onStop; playTrack checks it to choose between binding again and refreshing the controls now.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call on the player service so onStart does not bind a second
     * time while a connection is pending; onStop unbinds when this or serviceBound is set, so a
     * bind that has not connected yet is released too, and clears both.
     */
    private boolean bindRequested = false;

    /**
     * Holds the options menu's refresh item only when onCreateOptionsMenu kept it; while null,
     * showRefreshAction defers the spinner and hideRefreshAction skips the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner request: set by showRefreshAction when the menu is not built yet, honoured
     * by onCreateOptionsMenu, cleared by hideRefreshAction, and carried across recreation in the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; set whenever the
     * playlist is expandable and restored from instance state.
     */
    private boolean needRefreshAction;

    // Music control UI
    private SeekBar seekBar;
    /**
     * The time labels are looked up lazily by setCurrentTimeText and setTotalTimeText on first use
     * and then reused; the blinker toggles currentTimeView's visibility.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Reset to null by playTrack and onStop, so the next setTrackTitle looks the view up again and
     * updatePlayerControls, seeing null, refreshes the title from the service.
     */
    private TextView trackTitleView;

    /**
     * Cached by onCreate and looked up again by updatePlayPauseButtons if still null; that method
     * keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while dialog 2, the track info dialog, is meant to be on screen; its OK button and its
     * cancel clear it, and it is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info text; saved only while the dialog shows, reset to 0 by
     * showTrackInfo, and reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Inflated once by onCreateDialog(2) and reused by onPrepareDialog to fill rows and by
     * onSaveInstanceState to read the scroll view.
     */
    private View trackInfoView;

    /**
     * Text for the track info dialog rows; showTrackInfo fills them and sets artist, album and
     * year to empty strings, all six survive recreation through the instance state, and an empty
     * artist, album, year, station or description value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info lookup is in progress; set before showDialog(3) and cleared by
     * showTrackInfo, by cancelling the progress dialog while a task runs, by an asset open failure
     * and in onDestroy. onSaveInstanceState saves it, and onCreate treats a restored value like an
     * open info dialog.
     */
    AudioItem pendingItem;
    /**
     * The running background lookup, kept so the progress dialog's cancel and onDestroy can cancel
     * it with interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile so a write from another thread becomes visible to the main thread;
     * isNewUrl compares stream addresses against it, and it is carried across recreation in the
     * instance state.
     */
    volatile String lastFailedUrl;

    /**
     * -1 until onCreate asks ThemeColors for the theme id; both share paths pass it to
     * ThemeColors.getAppName for their fallback text.
     */
    int themeResId = -1;

    // If set, start playback from the first track once ready
    private boolean reloadPending;

    /**
     * Set when the framework asks for a non-configuration instance during a configuration change,
     * and reset at each onPause.
     */
    private boolean configChanging;

    /**
     * Permission round-trip state, where -1 in both means no request: ensureStoragePermission and
     * ensureWriteSettingsPermission set them so the action and row survive the rationale dialog,
     * the system prompt or the settings screen, and each finishing path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    // Activity-only toasts
    private Toast toast = null;

    /**
     * Replaced by applyThemeColors; play, pause, prev, next and the time and title texts use
     * primaryColor, while the shuffle and repeat indicators use accentColor when off and
     * primaryColor when on.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;


    /**
     * These five flags start true and nothing in this class changes them; the four menu flags gate
     * both adding each context menu entry and acting on it, and shareActionVisible decides whether
     * Share becomes an action button or is removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    // Blink state of the current time label
    private boolean blinkState = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; results of the
     * info lookups reach the dialogs through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;


    // Get formatted playing track and artist/album/year information if available
    private String buildNowPlayingText(AudioItem item) {

        // Stays empty when the item is null or has neither a title nor an address, which makes the
        // final return give "" so callers can fall back to the app name.
        String nowPlayingText = "";

        if (item != null) {

            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Builds a parenthesised suffix from whichever of artist, album and year are set,
                // separated by commas. Example: title "Surah", artist "A", no album and year
                // "2001" give "Surah (A, 2001)"; with only album "B" the result is "Surah (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }

                // Append the item's address when it can be shared
                if (item.isRemote()) {
                    // The title is non-empty on this branch, so a single space always separates it
                    // from the address: title "X" and address "u" give "X u".
                    if (title.length() > 0)
                        title += " ";
                    nowPlayingText = title + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // An item without a title but with an address is shown by its address alone.
                nowPlayingText = item.uri;
            }
        }

        // An empty text is returned as is, so the caller can fall back to the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    // Context menu group ids
    interface ContextMenuGroupId {
        /**
         * Group ids tag each context menu entry with its action while the item id carries the
         * playlist position; onCreateItemContextMenu adds only the track info, ringtone,
         * notification, alarm and share groups, and onContextItemSelected dispatches on every
         * group listed here.
         */
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION_SOUND = 2;
        public static final int ALARM_SOUND = 3;
        public static final int SHARE = 4;
        public static final int TRACK_INFO = 6;
        public static final int CACHE = 11;
        public static final int CACHE_ONLY = 12;
        public static final int CANCEL = 13;
        public static final int PLAY_TRACK = 14;
        public static final int PLAY = 15;
        public static final int PAUSE_TRACK = 16;
        public static final int STOP_TRACK = 17;
        public static final int RESTART_TRACK = 18;
        public static final int DELETE = 19;
    }

    // Read saved playlist from file
    private void loadPlaylist(long maxAgeMillis) {
        // Ask playlist manager service to load default playlist
        final Intent intent = new Intent(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.action.LOAD", null, this,
                Audio339965_PlaylistManager.class);
        // Same file name as savePlaylist and expandPlaylist send, so loading, saving and expanding
        // all work on one stored playlist file.
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio339965_playlist.json");
        // Callers pass 0 when a track info dialog was showing or a lookup was pending, and one day
        // otherwise: 1000 * 60 * 60 * 24 = 86,400,000 ms.
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The request returns at once; PlaylistManagerReceiver's handlers for PLAYLIST_LOADED,
        // PLAYLIST_NOT_LOADED and ERROR take over from there.
        startService(intent);
    }

    /**
     * Clears infoTask and pendingItem at once, then posts the dialog work to handler. A null
     * result or the DownloadResult.empty() instance gives only the item title and an empty station
     * block; any other result adds the song title when present and five lines of station figures.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removes the progress dialog, id 3, before the info dialog, id 2, is shown.
                    removeDialog(3);
                    String stationInfo = "";
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Now" give "Radio", two line
                        // separators, then "Now", so the song sits two lines below the station
                        // name.
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // The station block lists online status, current and unique listeners,
                        // peak, maximum and bitrate, each line ended with the platform line
                        // separator except the last.
                        stationInfo += getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator;
                        stationInfo += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + lineSeparator;
                        stationInfo += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + lineSeparator;
                        stationInfo += getString(R.string.metadata_max_listeners,
                                result.maxListeners) + lineSeparator;
                        stationInfo += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = stationInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh lookup opens the dialog at the top; a nonzero offset comes only from
                    // a value restored after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog(2) copies the trackInfo fields into the dialog's views every
                    // time it is shown.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    // Update shuffle mode indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the icon and uses accentColor; SHUFFLE keeps the current icon and uses
        // primaryColor; any other value resets the icon with accentColor and returns early. A
        // missing indicator view leaves everything unchanged.
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        int newColor = accentColor;
        if (indicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = accentColor;
                    break;
                case SHUFFLE:
                    newColor = primaryColor;
                    break;
                default:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            // The local list is reshuffled on every switch to SHUFFLE, even when it was already
            // shuffling.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist, if present
        Playlist sidePlaylist = null;
        if (audioService != null)
            sidePlaylist = audioService.getPlaylist();
        if (sidePlaylist != null) {
            sidePlaylist.shuffleMode = mode;
            // The service's list is shuffled too unless hasSameOrder reports that it already
            // matches the local list, which is the case the local shuffle above would otherwise be
            // repeated for.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !sidePlaylist.hasSameOrder(playlist)))
                sidePlaylist.shuffle();
        }

        // Update shuffle indicator
        updateShuffleIndicator(mode);

        // Save shuffle mode as persistent preference
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                Context.MODE_PRIVATE);
        // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode parses back with
        // valueOf; commit writes synchronously before the toast is shown.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    // Update repeat mode indicator
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in accentColor; ALL_TRACKS shows it and ONE_TRACK shows
        // the repeat-one icon, both ending in primaryColor through the filter applied after the
        // switch.
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        int newColor = accentColor;
        if (indicatorView != null) {
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = accentColor;
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = primaryColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = primaryColor;
                    break;
                default:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }


    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

        // The service gets the mode through its setter while the local list's field is written
        // directly; either one may be absent without stopping the rest.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Update repeat indicator
        updateRepeatIndicator(mode);

        // Save repeat mode as persistent preference
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                Context.MODE_PRIVATE);
        // Stored under REPEAT_MODE as the enum name, read back by getRepeatMode and
        // onPrepareOptionsMenu.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, so callers tell them apart by the which argument and
        // act only on BUTTON_POSITIVE; back or an outside touch goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created on first use and afterwards only its text is replaced, so quick
            // repeated toggles reuse it; null or empty text shows nothing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // AndromoActivity
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio339965_activity_title);
    }

    // AndromoActivity
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    // AndromoActivity
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    // AndromoActivity
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // AndromoActivity
    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        // -1 means no background color was supplied and leaves the controls bar untouched;
        // textColor goes on to applyThemeColors, where -1 means take the toolbar theme's color.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(controlsColor);
        }
        applyThemeColors(textColor);
    }

    // AndromoActivity
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, which onContextItemSelected reads back with
        // getItemId; a position outside the list adds no entries and no header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuGroupId.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when isGsmPhone reports a phone type other than
            // none.
            if (ringtoneMenuEnabled && isGsmPhone())
                menu.add(ContextMenuGroupId.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(ContextMenuGroupId.NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(ContextMenuGroupId.ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(ContextMenuGroupId.SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getString(R.string.Audio339965_activity_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            // 50 is the request code ensureWriteSettingsPermission uses when opening the
            // write-settings screen. On return the permission is checked again instead of relying
            // on resultCode; if it is granted and a request is pending, the flow moves on to the
            // storage check, otherwise the pending state is cleared.
            case 50:

                if (canWriteSettings()) {
                    // Check if request to write to storage was pending
                    if (pendingRequestCode != -1 && pendingItemIndex != -1)
                        ensureStoragePermission(pendingRequestCode, pendingItemIndex);
                } else
                    pendingRequestCode = pendingItemIndex = -1;
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play hands the activity's list to the service and sends the play action with the list's
        // current index, or 0 without a list; nothing happens until the service has connected.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
                } else {
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getString(R.string.Audio339965_activity_title);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next move the service when it plays this list; otherwise they move only the
            // local list's cursor and redraw the rows, leaving any other playback untouched.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Switch to shuffle mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Resume sequential mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 marks entries
        // this screen did not add, which go to the superclass.
        int index = menuItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        // Track info only stores the item and opens the progress dialog; onPrepareDialog(3) picks
        // the kind of lookup and starts it from pendingItem.
        if (groupId == ContextMenuGroupId.TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        AudioItem item = null;
        Intent intent = null;
        boolean handled = false;

        switch (groupId) {
            case ContextMenuGroupId.RINGTONE:
                // Ringtone, notification and alarm share one path with request codes 1, 2 and 3:
                // write-settings permission first, then storage permission, then setRingtone. The
                // code travels through onActivityResult and onRequestPermissionsResult, and the
                // row through pendingItemIndex.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(1, index);
                    else
                        ensureWriteSettingsPermission(1, index);
                }
                break;
            case ContextMenuGroupId.NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(2, index);
                    else
                        ensureWriteSettingsPermission(2, index);
                }
                break;
            case ContextMenuGroupId.ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermission(3, index);
                    else
                        ensureWriteSettingsPermission(3, index);
                }
                break;
            case ContextMenuGroupId.SHARE:
                if (shareMenuEnabled) {
                    String text = null;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            text = buildNowPlayingText(item);
                            // Empty text means the item had neither a title nor an address, so the
                            // app name is shared instead.
                            if (text.length() == 0) {
                                String colorName = ThemeColors.getAppName(this, themeResId);
                                text = getString(R.string.listening_to, colorName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Returns once the send intent is started; a missing item or list shows a
                    // toast and falls through to the final return true.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case ContextMenuGroupId.PAUSE_TRACK:
                // Pause and stop act only on the row that is current in the service's own list;
                // any other row does nothing.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case ContextMenuGroupId.STOP_TRACK:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart on the current row seeks the service to 0 and resets that item's cache
            // progress; on any other row it only resets cache progress, which needs the cache
            // service. Rows are redrawn only when something was done and an adapter exists.
            case ContextMenuGroupId.RESTART_TRACK:
                if (audioService != null && playlist != null) {
                    boolean restart = (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                    if (restart) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String url = playlist.getUri(index);
                            audioCacheService.setItemProgress(url, 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getUri(index);
                        audioCacheService.setItemProgress(url, 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:

                AudioItem audioItem = null;

                switch (groupId) {
                    // Context menu to play track
                    case ContextMenuGroupId.PLAY_TRACK: // Fall through
                    // Both play entries go through playTrack, which also sets the local current
                    // index.
                    case ContextMenuGroupId.PLAY:
                        // Play track, at the selected item index
                        playTrack(index);
                        handled = true;
                        break;
                    case ContextMenuGroupId.CANCEL:
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null)
                                audioCacheService.cancelDownload(audioItem.uri);
                        }
                        break;
                    case ContextMenuGroupId.CACHE_ONLY:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            // Only downloadable non-live items are fetched; a bound cache service
                            // is called directly, otherwise a DOWNLOAD intent starts it.
                            // CACHE_ONLY passes false both as downloadFile's last argument and as
                            // the AUTOPLAY extra, where CACHE passes true in both places.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, false);
                                } else {
                                    // Ask cache service to populate cache
                                    intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case ContextMenuGroupId.CACHE:
                        // Cache and play item from context menu
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true);
                                    handled = true;
                                } else {
                                    // Ask cache service to populate cache
                                    intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                    startService(intent);
                                    handled = true;
                                }
                            }
                        }
                        break;
                    // Delete goes straight to the bound cache service or, when it is not bound,
                    // through a DELETE intent carrying the item's address.
                    case ContextMenuGroupId.DELETE:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown group ids go to the superclass; every handled group, whether or
                        // not it did anything, reaches return true.
                        return super.onContextItemSelected(menuItem);
                }

                // Log the event for handled actions
                if (handled) {
                    getAnalyticsEventName();
                    getString(R.string.Audio339965_activity_title);
                }
        }
        return true;
    }

    // AndromoActivity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, and the
        // RecyclerView and its layout manager exist before any playlist is shown or the saved
        // scroll row restored.
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio339965_activity_title);

        // Initialize UI
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID as the inflated id, the inflated controls keep the id from their own layout.
            musicControls.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden so the controls area takes no space.
            if (musicControls.inflate() == null)
                musicControls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // content updates need no relayout of the view itself.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeResId == -1)
            themeResId = ThemeColors.getThemeId(this);

        // status becomes true when the track info dialog was showing or a lookup was pending,
        // which makes the playlist load below ask for a max age of 0 instead of one day.
        boolean status = false;
        if (savedInstanceState != null) {
            status = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = status;
            // The keys read here mirror those written in onSaveInstanceState; without a bundle
            // every field keeps its initializer.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                status = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        reloadPending = false;
        // With the manager idle, an expandable playlist is requested from it, while a fixed one is
        // built here at once from the four resource arrays with the stored shuffle and repeat
        // modes.
        if (!Audio339965_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio339965_track_types, R.array.Audio339965_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh menu item, which lets the user ask for a fresh
                // expansion.
                needRefreshAction = true;
                // Ask playlist manager service to load default  playlist
                loadPlaylist(showingTrackInfo || status ? 0 : (1000 * 60 * 60 * 24));
            } else {
                // Build the playlist from the bundled track arrays
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                // Same playlist id string that expandPlaylist sets, so lists from either path
                // carry one id.
                playlistExpander.id = "Audio339965/playlist_817945_548182_339965";
                Playlist.PlaylistExpander tracksExpander = playlistExpander
                        .fromResources(this, R.array.Audio339965_track_files, R.array.Audio339965_track_titles,
                                R.array.Audio339965_track_descriptions, R.array.Audio339965_track_types);
                // Source, modes and owner class name are set the same way expandPlaylist sets them
                // on its builder.
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Manager already busy: a fresh start works out the flags itself while a restored one
            // keeps the saved flags, and the playlist arrives later by broadcast; an expansion
            // under way shows the spinner now.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio339965_track_types, R.array.Audio339965_track_files);
            }
            // Playlist managment service is already busy loading and/or expanding playlist
            if (Audio339965_PlaylistManager.isExpanding(this)) {
                // Manager service is expanding playlist. Display refresh progress action
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is stored; it stays -1 when no default display is returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take its text color from the toolbar theme.
        applyThemeColors(-1);
    }

    // AndromoActivity
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 3 is an indeterminate progress dialog; cancelling it while a lookup runs
            // cancels the task and removes the dialog so it is built fresh next time, and without
            // a task only the dialog closes and pendingItem stays set.
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            // Dialog 2 holds the track info layout; the view is created once here and filled by
            // onPrepareDialog, and both OK and cancel clear showingTrackInfo so the dialog is not
            // reopened after recreation.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
        }
        return super.onCreateDialog(id);
    }

    // AndromoActivity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Display Share as an action, if enabled
        if (shareActionVisible) {
            // Share is pinned to the action bar with its own icon; when shareActionVisible is
            // false the item is removed.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Assign custom icon
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If expandable playlist, enable refresh option
        if (needRefreshAction) {
            // Holding the item lets showRefreshAction swap in a spinner later; a spinner requested
            // before the menu existed starts here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu helper with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    // AndromoActivity
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the info lookup with interruption allowed and drops the pending item and service
        // reference, so late callbacks find nothing pending.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    // AndromoActivity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // For some values, need to call superclass
        boolean callSuper = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Set shuffle mode, then let the superclass handle the item too
                setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ?
                        Playlist.ShuffleMode.SHUFFLE :
                            Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items apply the mode without a toast, then are also passed to the
                // superclass.
                callSuper = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll row and list state first, then asks the manager to
                // rebuild the list and shows the spinner.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getString(R.string.Audio339965_activity_title);
                break;
            case R.id.share:
                String text = null;
                // Sharing prefers the service's now-playing text; text equal to the no_track
                // string counts as empty, otherwise it is wrapped with listening_to, and a remote
                // item adds its address after a space. Example: text "X" and remote address "u"
                // give listening_to("X") + " u".
                if (audioService != null && audioService.hasTrack()) {
                    text = audioService.getNowPlayingText();
                    if (text == null || text.length() == 0 ||
                            text.equals(getString(R.string.no_track)))
                        text = "";
                    else
                        text = getString(R.string.listening_to, text);
                    AudioItem song = audioService.getCurrentItem();
                    if (song != null && song.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += song.uri;
                    }
                } else {
                    text = "";
                    // Without a track in the service, the local list's current item is formatted
                    // instead; an index of -1 means there is none.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem song = playlist.getCurrentItem();
                        text = buildNowPlayingText(song);
                    }
                }
                // Nothing to share from either source, so the app name resolved from themeResId is
                // shared.
                if (text == null || text.length() == 0) {
                    // No track playing. Share theme, instead
                    String colorName = ThemeColors.getAppName(this, themeResId);
                    text = getString(R.string.listening_to, colorName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only when a list exists; without one they go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                    callSuper = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                    callSuper = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                    callSuper = true;
                break;
            default:
                callSuper = true;
                break;
        }
        // true marks the item handled here; items flagged callSuper return the superclass result
        // instead.
        return (callSuper ? super.onOptionsItemSelected(item) : true);
    }

    // AndromoActivity
    @Override
    protected void onPause() {
        super.onPause();
        // Save playlist index, playing track, and player state
        savePlaylistState();
        // Reset at each pause, after the list state is saved;
        // onRetainCustomNonConfigurationInstance is what sets it.
        configChanging = false;
    }

    // AndromoActivity
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show: the title falls back to track_has_no_title, and each
        // of artist, album, year, station and description shows its heading, divider and text only
        // when non-empty, else all three are hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View view = null;
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));

                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The scroll restore below runs only when the description text is shown; both
                // other outcomes of this block return before it.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                    } else
                        return;
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                    return;
                }

                // Posting defers the scroll until the scroll view has laid out its content, so the
                // saved offset can be reached.
                final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (sv != null)
                    sv.post(new Runnable() {
                        @Override
                        public void run() {
                            sv.scrollTo(0, trackInfoScrollY);
                        }
                    });
            }
        } else if (id == 3) {

            // Dialog 3 starts the lookup for pendingItem; with no item the posted error runnable
            // takes over.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    // A live stream whose address is null or equals lastFailedUrl is not fetched
                    // again; the dialog opens at once with the empty result, showing the title
                    // only.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.DownloadListener listener = new Audio339965DownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new Audio339965TrackInfoListener(this, item);
                    // Non-stream items: bundled assets are opened as file descriptors and read by
                    // AssetInfoTask, and any other address goes to FileInfoTask as a string.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String audioPath = item.uri;
                            // Asset paths are taken relative to the list's folder when it has one:
                            // folder "audio" and address "a.mp3" give "audio/a.mp3"; a null or
                            // empty folder leaves the address as it is.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                audioPath = audioFolder + "/" + audioPath;
                            AssetFileDescriptor afd = getAssets().openFd(audioPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the lookup state and posts a
                            // runnable for this item instead of starting a task.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio339965ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing to look up, the progress dialog is dismissed on the next main-loop
                // pass instead of staying open, and unable_to_get_track_info is shown.
                if (handler != null) {
                    handler.post(new Audio339965TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // AndromoActivity
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the stored shuffle mode: SEQUENTIAL maps to
        // shuffle_mode_off, any other mode to shuffle_mode_on.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // repeat_mode_off.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // AndromoActivity
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            // Codes 1, 2 and 3 are ringtone, notification and alarm, as set by the context menu
            // handler; the row comes from pendingItemIndex because this callback does not carry
            // it.
            case 1:
                // If request is canceled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                // Only a granted first result proceeds; a denial simply ends the request through
                // the reset below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:

                // Unrecognized request code. Leave it to superclasses
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Runs for every code, the default branch included, so a finished or unknown request
        // always leaves no pending state behind.
        pendingRequestCode = pendingItemIndex = -1;
    }

    // AndromoActivity
    @Override
    protected void onRestart() {
        super.onRestart();
        // If playlist is expandable, check the playlist manager's status
        if (playlistExpandable) {
            // Only for expandable lists: ads resume, and the manager's stored status picks the
            // next step; EXPANDED rebuilds through expandPlaylist, SAVED reloads with a one-day
            // max age, and any other status does nothing.
            AdManager.resume();
            PlaylistStatus status = Audio339965_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Can load playlist
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    // AndromoActivity
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // AndromoActivity
    @Override
    protected void onResume() {
        super.onResume();
    }

    // AndromoActivity
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the superclass value unchanged; the flag only records that a configuration
        // change is under way.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // AndromoActivity
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved only when non-null; onCreate reads it back with getParcelable, so AudioItem has to
        // stay Parcelable.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read player type from preferences
        playerType = PodcastPreferences.getPlayerType(this);
        // The flag pair prevents a second bind while one is pending or live; the bind intent
        // carries the start action and player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Bind to audio service.
            Intent audioIntent = new Intent(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection receives
            // the binder.
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matched by the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register broadcast receiver
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null; onStop unregisters and
            // nulls it, so each start and stop pair registers it exactly once.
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

        // Register broadcast receiver
        if (setRingtoneReceiver == null) {
            // Registered so ringtone results reach SetRingtoneReceiver, which takes no action on
            // either of them.
            IntentFilter filter =
                    new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Register playlist broadcast receiver
        if (playlistManagerReceiver == null) {
            // Covers all five manager outcomes, so load, expand, save and error replies reach
            // PlaylistManagerReceiver while the activity is started.
            IntentFilter filter =
                    new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Update UI based on current player status, if possible
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        // Teardown mirrors onStart: save an expandable list unless the manager is already saving
        // or expanding, cancel the cache sync, unbind both services, stop the blinker, unregister
        // the receivers and drop cached views.
        super.onStop();
        if (playlistExpandable) {
            // If not saving or expanding playlist, save it
            if (!Audio339965_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // Cancelling here keeps the background pass from reading the activity's service fields
        // after they are nulled below.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinding also when only bindRequested is set releases a bind that has not connected
        // yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Blinking starts again in onServiceConnected while the service is paused.
        if (blinkTimer != null)
            blinkTimer.stop();
        // Leaves the time label visible, since the blinker may have stopped on an invisible phase.
        if (currentTimeView != null)
            currentTimeView.setVisibility(View.VISIBLE);
        unbindService(cacheConnection);
        cacheBound = false;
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

        // Nulling seekBar also ends progressUpdater's loop, which checks seekBar before
        // rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    // AndromoActivity
    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the superclass
    }

    /**
     * Background pass that reconciles the cache service's per-item records with the playlist and
     * the player; activity must be assigned before execute, and doInBackground reads the
     * activity's fields from the worker thread. It returns whether any record changed so
     * onPostExecute can redraw the rows.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio339965 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService boundCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            boolean hasChanges = false;
            if (currentPlaylist != null && boundCacheService != null) {
                // A saved flag stays only when the cache setting is on and the cached file exists.
                // Example: saved item, cache enabled and file present keeps the flag; cache
                // disabled or file gone clears it and marks a change.
                boolean deleteStale = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays a different list the current item is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = currentPlaylist.size();
                    // The loop stops early once the task is cancelled, as happens when a newer
                    // sync replaces it.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (boundCacheService.hasItem(url)) {
                                CacheItem cache = boundCacheService.getItem(url);
                                if (cache.saved) {
                                    // Clear the saved flag unless the cached file is still present
                                    boolean invalid = !(deleteStale &&
                                            boundCacheService != null && url != null &&
                                            url.length() > 0 && (new File(
                                            boundCacheService.getItemPath(url))).exists());
                                    if (invalid) {
                                        boundCacheService.setItemSaved(url, false);
                                        hasChanges = true;
                                    }
                                }
                                CacheItem.CacheState state = cache.state;
                                // With auto download on, a QUEUED downloadable non-live item is
                                // started without autoplay; a PLAYING or STREAMING record on a row
                                // that is not the service's current item is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        boundCacheService.downloadFile(item.uri, false, false);
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        boundCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The current row's record follows the service: playing and streaming
                            // gives STREAMING, playing gives PLAYING and paused gives PAUSED; a
                            // stopped player skips the row and leaves its record as it was.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState state = CacheItem.CacheState.STOPPED;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;
                                else
                                    continue;
                                boundCacheService.setItemState(url, state);
                                hasChanges = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the saved-flag check runs.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (boundCacheService.hasItem(url)) {
                                CacheItem cache = boundCacheService.getItem(url);
                                if (cache.saved) {
                                    // Clear the saved flag unless the cached file is still present
                                    boolean invalid = !(deleteStale &&
                                            boundCacheService != null && url != null &&
                                            url.length() > 0 && (new File(
                                            boundCacheService.getItemPath(url))).exists());
                                    if (invalid) {
                                        boundCacheService.setItemSaved(url, false);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag is unboxed in onPostExecute; false means no redraw.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean updateAdapter = ((Boolean) result).booleanValue();
            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && updateAdapter && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    // Broadcast receiver for intents from the PlaylistManager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED share their steps: take the manager's current list, reapply the
            // stored modes, sync it with the service, show it, restart the cache sync and refresh
            // the indicators. LOADED also saves the list and updates the controls, while EXPANDED
            // hides the spinner instead.
            String action = intent.getAction();
            // Response to load playlist intent
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list or holds the same list as the old local one, meaning the service should
                // follow the new one.
                boolean wasSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from preferences, so a loaded file cannot override the user's shuffle
                // or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio339965_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistSilently(playlist);
                    refreshPlaylistView();
                    // the list can arrive after the cache connection
                    if (audioCacheService != null) {
                        // Any running sync is cancelled before a new one starts, so only the
                        // newest pass works on this list; with the cache service not yet bound
                        // this is skipped, and cacheConnection starts a pass on connection if none
                        // exists.
                        if (metadataTask != null)
                            metadataTask.cancel(true);
                        metadataTask = new PlaylistCacheTask();
                        metadataTask.activity = Audio339965.this;
                        metadataTask.execute();
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // LOADED writes the list straight back through the manager.
                    savePlaylist();
                    if (wasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayerControls();
                    // Resumes blinking when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was loaded, so the manager is asked to build one from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio339965_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistSilently(playlist);
                    refreshPlaylistView();
                    if (audioCacheService != null) {
                        if (metadataTask != null)
                            metadataTask.cancel(true);
                        metadataTask = new PlaylistCacheTask();
                        metadataTask.activity = Audio339965.this;
                        metadataTask.execute();
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Hides the spinner even when the manager returned no list.
                hideRefreshAction();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do - playlist has been saved successfully
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name and valueOf throws on an unknown
                // one; only ERROR_EXPANDING acts, hiding the spinner, while loading and saving
                // errors are ignored.
                String statusStr = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Broadcast receiver for intents from the SetRingtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither ringtone broadcast causes any change here.
            String action = intent.getAction();
            // Nothing to do in response to these actions for now
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Broadcast receiver for intents from the audio player service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's list, so another
            // list's playback cannot drive these controls.
            if (! isPlayingThisPlaylist())
                return;

            boolean isPlaying = false;

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState name; valueOf throws on an unknown or null
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing counts as playing for the buttons: the pause button shows, the
                    // title comes from the service, blinking stops and the time resets to 0:00.
                    case Preparing:
                        isPlaying = true;
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(isPlaying);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Paused keeps the position and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(isPlaying);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Stopped resets the bar and time, shows play, stops blinking, and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(isPlaying);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes all controls, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        isPlaying = true;
                        updatePlayerControls();
                        updatePlayPauseButtons(isPlaying);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Every state change redraws the rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                // Update UI with track's current play position
                if (seekBar != null) {
                    // The position is in the same units as getPosition, which updatePlayerControls
                    // also feeds to the bar.
                    int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; non-empty text is blanked when the service is
                // stopped and the title does not already read no_track. Example: stopped, title
                // "A", new text "B" gives ""; while playing, "B" is shown.
                String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to be done, yet
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    // Callback for service binding, passed to bindService()
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName compName, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference read once here as the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Update player controls with the service's values
            updatePlayerControls();

            // Check if paused on this playlist. If so, turn on blinker
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                // A paused service on this list starts the time label blinking.
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Reconciles the two lists: the service adopts this list when it has none or an empty
            // one; when both are the same list, the activity and its adapter switch to the
            // service's instance so one object holds position and state.
            if (playlist != null && audioService != null) {
                Playlist sidePlaylist = audioService.getPlaylist();
                // A service with an empty or missing playlist adopts this one. Its position is not
                // kept, because setAutoPlay(false) is called.
                if (sidePlaylist == null || sidePlaylist.size() == 0) {
                    // Service has no playlist yet. Initialize it
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(sidePlaylist)) {
                    // Use the service's playlist in both PlaylistAdapter and activity
                    playlist = sidePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(sidePlaylist);
                }
                // A reload that completed before the service connected starts playback from the
                // first track now.
                if (reloadPending) {
                    // Start playback from the beginning of playlist
                    playTrack(0);
                    reloadPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName compName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Callback for cache service binding
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName compName, IBinder binder) {
            // The cache service is told to load its state file, then a sync pass starts unless one
            // already exists.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio339965_cache.dat");
            if (metadataTask == null) {
                metadataTask = new PlaylistCacheTask();
                metadataTask.activity = Audio339965.this;
                metadataTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName compName) {
            cacheBound = false;
            // Drops playlistLoader along with the flag.
            playlistLoader = null;
        }
    };

    private void savePlaylist() {
        // Ask playlist manager service to save playlist
        final Intent intent = new Intent(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.action.SAVE", null, this,
                Audio339965_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio339965_playlist.json");
        // The list itself does not travel in the intent; it is set on the manager class first,
        // then the SAVE intent names only the file.
        Audio339965_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Alternates the visibility of the current time label
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label: the first tick after start hides it while blinkState is
            // false, the next shows it, and so on; timing is up to BlinkTimer.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Updates the time indicator as audio plays
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Reschedules itself every 1000 ms while the service reports playing, and stops when
            // playback stops or seekBar is nulled in onStop. A position of -1 sets the bar to -1
            // and the label to 0:00.
            if (audioService != null && seekBar != null) {
                int msec = audioService.getPosition();
                if (msec != -1) {
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    seekBar.setProgress(msec);
                    setCurrentTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying)
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True only when a service is connected, a local list exists and isSameAs matches it against
     * the service's list; most UI updates depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Sets the local current index, then reads the item through the adapter, so nothing plays
     * before the adapter exists. The service gets this list and a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
            startService(intent);
            // Update UI
            trackTitleView = null;
            // If service not already bound, bind; otherwise update the controls now
            if (!serviceBound) {
                // When not bound, the play intent itself is reused for binding and the controls
                // update on connection; otherwise they update now.
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * WRITE_SETTINGS needs explicit user consent from API 23 on; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private void expandPlaylist() {
        // Ask playlist manager service to expand the playlist
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339965.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio339965_PlaylistManager.class);
        // Builds a list with only id, source, modes and owner set and hands it to the manager,
        // then sends the resource array ids and file name; PlaylistManagerReceiver handles
        // PLAYLIST_EXPANDED and ERROR_EXPANDING afterwards.
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio339965/playlist_817945_548182_339965";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio339965_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The four arrays travel as resource ids rather than contents.
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio339965_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio339965_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio339965_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio339965_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",
                "Audio339965_playlist.json");
        // SAVE_AFTER_EXPANDING is set true, with the same file name that loadPlaylist and
        // savePlaylist use.
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until an EXPANDED broadcast, an ERROR_EXPANDING status or onStop hides
        // it.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        // The first call creates the adapter with this activity as its three listeners and the row
        // layout; later calls only swap the list in.
        if (playlistView.getAdapter() == null) {
            // Manually initialize playlist view adapter
            playlistView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio339965));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Restore adapter's listIndex
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        // The scroll row comes from the activity's own preferences file, the one savePlaylistState
        // writes; 0 when never saved.
        if (savedValues != null) {
            int listIndex = savedValues.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // A pending reload starts track 0 only when the service is stopped, or paused on some
        // other list; the flag is cleared either way so it fires at most once.
        if (reloadPending && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean isIdle = audioService.isStopped();
            if (isIdle || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
            reloadPending = false;
        }
    }

    // Carry the service's current track and state over to a newly loaded playlist
    private void syncPlaylistSilently(Playlist newPlaylist) {
        // Makes the new list inherit the service's current track and playback state, then gives it
        // to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist sidePlaylist = audioService.getPlaylist();
            if (sidePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the current one, the track is carried
                // over only if the service's list is the same as the new one; otherwise the method
                // returns and the service keeps its own list.
                if (!sidePlaylist.matches(playlist)) {
                    if (!sidePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service list's own index is kept when its item equals the service's
                    // current item; else the new list is searched by item and then by address.
                    // Example: a current item found at index 4 of the new list sets index 4; not
                    // found leaves -1 and no index is set.
                    int index = sidePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sidePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service has a list.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service and list exist, except after the early return above.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // What we want to return
        Playlist.RepeatMode mode = null;
        // Get saved repeat mode from shared preferences.
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                Context.MODE_PRIVATE);
        // valueOf returns a constant or throws for an unknown stored name, so with preferences
        // available the fallbacks below do not apply; they cover only a null preferences object.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            // No shared preference. Use mode from existing playlist instance, or the audio service
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // What we want to return
        Playlist.ShuffleMode mode = null;
        // Get saved shuffle mode from shared preferences.
        SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                Context.MODE_PRIVATE);
        // As in getRepeatMode, the stored name is parsed with valueOf, and SEQUENTIAL is the
        // default when nothing was stored.
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            // No shared preference. Use mode from existing playlist instance, or the audio service
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Called from onPause and before a refresh; it writes nothing when the layout manager is
     * missing.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
            // example with an empty list. That is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor savedValuesEditor = savedValues.edit();
                if (savedValuesEditor != null) {
                    // Read back by refreshPlaylistView to restore the scroll row.
                    savedValuesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The list's playback state and current index are stored in the same file
                        // only when a list exists.
                        savedValuesEditor.putString("playerState", playlist.playbackState.name());
                        savedValuesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    savedValuesEditor.commit();
                }
            }
        }
    }

    private void showRefreshAction() {
        // If menu item is null, set flag to start the progress once the menu is ready
        startProgressWhenReady = (refreshMenuItem == null);
        // The spinner is an action view layout that replaces the refresh icon.
        if (!startProgressWhenReady)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }

    /**
     * Works before the menu exists as well, in which case it only clears the deferred flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        // Clear flag in case menu item is not initialized, so we won't try to start it
        startProgressWhenReady = false;
    }

    private static String getAnalyticsEventName() {
        // "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void updatePlayerControls() {
        // The seek bar is looked up on every call, which also restores it after onStop nulled it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only for this list; otherwise the bar is disabled and nothing else
            // changes.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's max is the service's duration and its progress the service's
                    // position; -1 from either shows 0:00 in its label.
                    seekBar.setMax(audioService.getDuration());
                    // Update track title, if player is refreshing from audio service
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    String progressStr;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        progressStr = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        progressStr = "0:00";
                    }
                    setCurrentTimeText(progressStr);

                    // Update total track play time text
                    int duration = audioService.getDuration();
                    String durationStr;
                    if (duration != -1) {
                        durationStr = TimeFormatter.format(duration);
                    } else {
                        durationStr = "0:00";
                    }
                    setTotalTimeText(durationStr);

                    // Each call while playing posts another progressUpdater run one second later.
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call; only user drags seek, and only
                // while this list is the service's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar barView, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar barView) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar barView) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Display play/pause button state
        boolean showPause = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String text) {
        // statusText is saved in instance state and compared with no_track by the receiver, so it
        // is kept even when the view is missing.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Looks the label up on first use; a missing view just drops the text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void applyThemeColors(int textColor) {
        // -1 asks for the toolbar theme's text color, and without a toolbar theme primaryColor
        // keeps its current value; accentColor then starts from primaryColor and takes the theme's
        // secondary text color when a toolbar theme exists.
        if (textColor == -1) {
            // Use color defined by the toolbar theme, if any
            int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
                primaryColor = textColor;
            }
        } else
            primaryColor = textColor;
        // Use accent color if we have a toolbar theme. Otherwise use primaryColor
        accentColor = primaryColor;
        int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            // If toolbar theme sets accent color, it overrides default
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleResId), primaryColor);
        }
        // Play, pause, prev, next and the three texts take primaryColor; the two indicators take
        // accentColor until their update methods recolor them.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(primaryColor);
        view = (TextView) findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(primaryColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        view = (TextView) findViewById(R.id.time_total);
        if (view != null)
            view.setTextColor(primaryColor);
    }

    /**
     * Records the pending request first so later callbacks know which action and row to finish.
     * With permission already granted it calls setRingtone at once; otherwise it asks, after a
     * rationale dialog when the platform wants one, and onRequestPermissionsResult finishes.
     */
    private void ensureStoragePermission(final int requestCode, final int itemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Check if we have storage permission
        int hasPermission = ContextCompat.checkSelfPermission(Audio339965.this, permission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // No permission. Provide explanation, if required
            boolean explanationNeeded = ActivityCompat.shouldShowRequestPermissionRationale(Audio339965.this, permission);

            if (explanationNeeded) {

                // Show confirm dialog, then request permission if user accepts
                final String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Positive. Ask user for permission to save file
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                String[] permissions = {permission};
                                // Uses pendingRequestCode rather than the requestCode argument, so
                                // the code returned matches the stored state.
                                ActivityCompat.requestPermissions(Audio339965.this, permissions,
                                        pendingRequestCode);
                                break;
                            default:
                                // Not positive; clear pending state of request
                                pendingRequestCode = pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User canceled confirm dialog. Clear pending request
                        pendingRequestCode = pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(title, listener, cancelListener);
            } else {
                // Directly ask for permission.
                // The callback method gets the
                // result of the request
                ActivityCompat.requestPermissions(Audio339965.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already have permission. Go set ringtone
            switch (requestCode) {
                // Code 1 is ringtone, 2 notification and 3 alarm; any other code does nothing
                // before the pending state is cleared.
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = pendingItemIndex = -1;
        }
    }

    private boolean isGsmPhone() {
        boolean status = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns true when no telephony manager is returned; false only when it reports
        // PHONE_TYPE_NONE.
        if (tm != null)
            status = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return status;
    }

    /**
     * Stores the request, then confirms before opening the write-settings screen; the flow resumes
     * in onActivityResult with request code 50.
     */
    private void ensureWriteSettingsPermission(final int requestCode, final int itemIndex) {

        // Save pending request code
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Show confirm dialog, then request permission if user accepts
        final String title = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Positive. Ask user for permission to write settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package URI points the system's write-settings screen at this app's
                        // own entry.
                        intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        // Not positive; stop ringtone set operation
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear saved pending values. Do not proceed.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(title, listener, cancelListener);
    }

    private void setRingtone(int index, int ringtoneMode) {
        String state = Environment.getExternalStorageState();
        // Refuses when external storage is not mounted, for live streams, and for ringtones when
        // isGsmPhone is false; otherwise SetRingtoneService gets the item, the list's folder and
        // the type, and its results are broadcast to SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
                Playlist playlist = Audio339965.this.playlist;

                AudioItem audioItem = null;
                if (playlist != null) {
                    if (playlist.isValidIndex(index))
                        audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            int resId = R.string.unable_to_set_live_stream;
                            Toast.makeText(this, getString(resId, getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
                        } else {
                            if (! isGsmPhone() && ringtoneMode == RingtoneManager.TYPE_RINGTONE) {
                                int resId = R.string.unable_to_set_ringtone_on_wifi;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            } else {
                                Intent service = new Intent(this, SetRingtoneService.class);
                                service.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM",
                                        audioItem);
                                service.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                                service.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneMode);
                                startService(service);
                            }
                        }
                    } else {
                        // Handle error - could not get the selected list item
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Playlist is null
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        } else {
            // External storage not mounted
            int resId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(resId, getRingtoneTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
            // Only the three RingtoneManager types are valid; any other value throws
            // IllegalArgumentException, including when building the toasts in setRingtone.
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    private boolean isNewUrl(String url) {
        // False for null and for the address of the last failed lookup, so that stream is not
        // fetched again.
        return (url != null && !url.equals(lastFailedUrl));
    }
}
