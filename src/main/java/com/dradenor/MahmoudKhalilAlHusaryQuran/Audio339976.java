/*
 * Runs an audio player screen: it lists a playlist in a RecyclerView, drives a separately bound
 * AudioService by sending it start intents for play, pause, stop, previous and next, and mirrors
 * the service's state, position and now-playing text from the broadcasts it receives. The playlist
 * is either built at once from resource arrays or, when those resources are expandable, obtained
 * from Audio339976_PlaylistManager through load, expand and save intents whose outcome returns as
 * broadcasts. Each playlist that arrives is synced into the audio service and checked against
 * AudioCacheService by a background CacheSyncTask. Services are bound and receivers registered in
 * onStart and released in onStop. Shuffle and repeat modes live in shared preferences and are
 * copied to both the local and the service playlist.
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
 * The activity is its own click listener for the control bar buttons wired in onCreate.
 * refreshList also passes it to PlaylistAdapter as both the item click listener and the context
 * menu listener, so row positions arrive in onItemClick and onCreateItemContextMenu.
 */
public class Audio339976 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing. It is saved
     * under StatusText and compared with R.string.no_track when playback stops or the now-playing
     * text changes.
     */
    private String statusText;
    /**
     * Theme whose app name fills the share text when nothing else is available; -1 until onCreate
     * asks ThemeColors for it.
     */
    int themeId;
    /**
     * Service instance taken from the binder in playerConnection. It stays set after
     * onServiceDisconnected and is cleared only in onDestroy, so every use checks it for null
     * rather than relying on serviceBound.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the scroll view
     * while the dialog shows, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0
     * for new info.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold what dialog 2 shows. showTrackInfo fills them, onSaveInstanceState
     * and onCreate carry them across recreation, and onPrepareDialog hides each optional row whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared once results
     * are shown or the fetch is cancelled or fails, so a non-null value in saved state tells
     * onCreate that a fetch was under way.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isDifferentFromLastBad. A live stream whose uri equals it skips
     * StreamInfoTask and shows empty info at once. Being volatile, a write from any thread is seen
     * by the next read on the UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * Whether the track resources go through the playlist manager. When true the list arrives
     * through PlaylistManagerReceiver, is saved in onStop and reloaded in onRestart; when false
     * onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected, or refreshList with a connected service, starts
     * track 0 and clears it; onCreate starts it as false.
     */
    private boolean needsInitialPlay;
    /**
     * Set while the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Refresh menu entry whose action view shows a progress spinner during expansion. It is null
     * before the menu exists and whenever refreshNeeded is false and the entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was null, so onCreateOptionsMenu can
     * replay it; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry; it follows playlistExpandable when the
     * playlist source is decided.
     */
    private boolean refreshNeeded;
    private static boolean sReady;

    /**
     * True while the track info dialog is meant to be shown. Its OK button or cancel clears it,
     * and it is saved so a recreated screen knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The sound request waiting on a permission: type 1 ringtone, 2 notification, 3 alarm, with
     * the playlist position of the track in pendingTrackIndex. -1 in both means nothing is
     * pending.
     */
    private int pendingType;
    private int pendingTrackIndex;

    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * Background pass that reconciles cache entries with the current playlist; cancelled in onStop
     * and replaced when a new playlist arrives.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Bound cache service, or null before cacheConnection connects and after onStop. While it is
     * null, context actions fall back to intents or do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another.
     */
    private Toast toast;

    /**
     * activeColor tints the play, pause, previous and next buttons, the time and title texts and
     * indicators that are on; inactiveColor tints indicators in their off state; controlsColor is
     * the control bar background set by applyColors.
     */
    private int activeColor;
    private int inactiveColor;
    private int controlsColor;

    /**
     * serviceBound becomes true on connection. bindRequested is set when bindService is called, so
     * onStart does not bind twice while a connection is pending, and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean cacheBound;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and is
     * unregistered and nulled in onStop, so registrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The first four switches gate the matching context menu entries and their actions;
     * shareMenuEnabled keeps or removes the share item in the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;

    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkOn;
    /**
     * Blinks the current time label while the service is paused on this playlist; stopped again on
     * preparing, playing, stopped and in onStop.
     */
    private BlinkTimer blinkTimer;
    /**
     * Content of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    private static AdPolicy adPolicy;

    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler;
    /**
     * Rotation of the default display captured in onCreate; -1 before that or when no display is
     * returned.
     */
    private int rotation;

    /**
     * themeId -1 means "not chosen" and is resolved in onCreate. The colors are placeholders
     * until applyTheme runs, and pendingType and pendingTrackIndex start empty.
     */
    public Audio339976() {
        super();
        themeId = -1;
        pendingType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = 0xDFFFFFFF;
        inactiveColor = 0xDFFFFFFF;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkOn = false;
        // Toggles the current time label while playback is paused
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the label: starting from false it hides the label, the next tick
                // shows it, and so on. A missing label leaves blinkOn unchanged.
                if (currentTimeView != null) {
                    (blinkOn ? currentTimeView : currentTimeView).setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
        handler = new Handler();
        rotation = -1;
    }

    static {
        // Runs once when the class loads, so every instance shares one AdPolicy.
        Audio339976.adPolicy = new AdPolicy();
        Audio339976.sReady = true;
    }

    /**
     * Builds "title (album, artist, shoutcast)" and leaves out empty parts. For example, title
     * "A", no album, artist "B" and shoutcast "C" give "A (B, C)". Remote items get their uri
     * appended after a space. An item without a title yields its uri alone, and a null item yields
     * an empty string. A non-empty result is wrapped in R.string.listening_to.
     */
    private String getListeningText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third bracketed part is read from the item's year field.
                String shoutcast = item.year;
                boolean alb = (album != null && album.length() > 0);
                boolean art = (artist != null && artist.length() > 0);
                boolean sho = (shoutcast != null && shoutcast.length() > 0);
                if (alb || art || sho) {
                    title += " (";
                    if (alb) {
                        title += album;
                        if (art) {
                            title += ", " + artist;
                        }
                        if (sho) {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (art) {
                        title += artist;
                        if (sho) {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (sho) {
                        title += shoutcast;
                    }
                    title += ")";
                }
                text = title;
                // The uri is appended only in this titled branch; an untitled item already uses
                // its uri as the whole text.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // R.string.listening_to takes the built text as its single format argument.
        return (text.length() > 0) ? this.getString(R.string.listening_to, new Object[]{text}) : "";
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from the string array resource activity_000_classes.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored and nothing plays.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        final String eventName = eventName();
        final String string = this.getString(R.string.Audio339976_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio339976_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad decision is delegated to the shared AdPolicy with the placement name "none".
        return Audio339976.adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh, a banner is loaded into this screen's contentAdLayout.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void applyColors(final int backgroundColor, final int foregroundColor) {
        // -1 means no background color was given, and the control bar keeps its current color. The
        // foreground goes to applyTheme, where -1 likewise means resolving the color from the
        // toolbar theme.
        if (backgroundColor != -1) {
            this.controlsColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(this.controlsColor);
        }
        this.applyTheme(foregroundColor);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // Returning from the write settings screen: with the permission now granted, a pending
            // request is retried through requestSetSound, which may still ask for storage access;
            // without it the request is dropped.
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetSound(this.pendingType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The result is handed to the base class whatever the request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the local playlist to the service and asks it to play the playlist's
            // current index, or 0 without a playlist. Nothing happens until the service is
            // connected.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    final String eventName = eventName();
                    final String string = this.getString(R.string.Audio339976_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, it moves to the previous track
                // itself. Otherwise only the local cursor moves and the list is redrawn to mark
                // the new current row; no playback starts.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), (Uri)null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                // Same as previous, with the local cursor moved by advance(MANUAL) instead.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, each change
                // announced in a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, announcing each step in a
                // toast.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Every entry's item id is the row position, read back with getItemId in
        // onContextItemSelected, and its group id names the action. An invalid position or missing
        // playlist leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            // Track info is offered only for a resolved item; without one the header falls back to
            // a generic title, and the sound and share entries below are added either way.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs telephony.
            if (this.ringtoneEnabled && this.hasTelephony())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Groups: 1-3 set as ringtone, notification or alarm sound, 4 share, 6 track info, 11-19 cache and playback actions
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // handled says whether the selection was handled here; unhandled groups fall through to super.
        boolean handled = true;
        final int itemId = menuItem.getItemId();
        // An item id of -1 is passed to the base class untouched.
        if (itemId != -1) {
            final int groupId = menuItem.getGroupId();
            // Group 6 stores the item and opens progress dialog 3; the fetch itself starts in
            // onPrepareDialog. A null playlist or item does nothing.
            if (groupId == 6) {
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        final boolean liveStream = selectedItem.type.isLiveStream();
                        this.trackInfoItem = selectedItem;
                        this.showDialog(3);
                    }
                }
            }
            else {
                switch (groupId) {
                    default: {
                        handled = super.onContextItemSelected(menuItem);
                        break;
                    }
                    // Groups 14 and 15 both play the selected position.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        final String eventName = eventName();
                        final String string = this.getString(R.string.Audio339976_activity_title);
                        break;
                    }
                    // Pause acts only when the row is the current track of the playlist the
                    // service is playing; otherwise nothing happens, but the selection still
                    // counts as handled.
                    case 16: {
                        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                            break;
                        }
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                        break;
                    }
                    // Stop, under the same condition as pause.
                    case 17: {
                        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                            break;
                        }
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                        break;
                    }
                    // Restart: for the service's current track, seek to 0 and reset the cached
                    // progress; for any other row only the cached progress is reset, which needs
                    // the cache service. The list is redrawn only when something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.trackIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            else {
                                changed = false;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                                break;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    // Download with autoplay. Items that are not downloadable or are live streams
                    // are skipped. Without a bound cache service, a DOWNLOAD intent starts
                    // AudioCacheService with the uri and AUTOPLAY true.
                    case 11: {
                        if (this.playlist == null) {
                            break;
                        }
                        final AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                            break;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(selectedItem.uri, false, true);
                        }
                        else {
                            final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        final String eventName = eventName();
                        final String string = this.getString(R.string.Audio339976_activity_title);
                        break;
                    }
                    // Download without autoplay: as group 11, but with false as downloadFile's
                    // last argument and AUTOPLAY false in the intent.
                    case 12: {
                        if (this.playlist == null) {
                            break;
                        }
                        final AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                            break;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(selectedItem.uri, false, false);
                            break;
                        }
                        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                        this.startService(intent);
                        break;
                    }
                    // Cancel needs the bound cache service; there is no intent fallback.
                    case 13: {
                        if (this.playlist == null || this.audioCacheService == null) {
                            break;
                        }
                        final AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                            break;
                        }
                        break;
                    }
                    // Deletes the cached file through the bound service, or else through a DELETE
                    // intent carrying the uri.
                    case 19: {
                        if (this.playlist == null) {
                            break;
                        }
                        final AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(selectedItem.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selectedItem.uri);
                            this.startService(intent);
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    // Groups 1 to 3 set a system sound. With WRITE_SETTINGS already allowed the
                    // request goes to requestSetSound; otherwise requestWriteSettings asks the
                    // user first and onActivityResult resumes it.
                    case 1: {
                        if (!this.ringtoneEnabled) {
                            break;
                        }
                        if (this.canWriteSettings()) {
                            this.requestSetSound(1, itemId);
                            break;
                        }
                        this.requestWriteSettings(1, itemId);
                        break;
                    }
                    case 2: {
                        if (!this.notificationEnabled) {
                            break;
                        }
                        if (this.canWriteSettings()) {
                            this.requestSetSound(2, itemId);
                            break;
                        }
                        this.requestWriteSettings(2, itemId);
                        break;
                    }
                    case 3: {
                        if (!this.alarmEnabled) {
                            break;
                        }
                        if (this.canWriteSettings()) {
                            this.requestSetSound(3, itemId);
                            break;
                        }
                        this.requestWriteSettings(3, itemId);
                        break;
                    }
                    case 4: {
                        if (!this.shareEnabled) {
                            break;
                        }
                        // An item without a title or uri gives an empty text, which the theme
                        // label replaces.
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            final AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareText = this.getListeningText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{ThemeColors.getAppName(this, this.themeId)});
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                            break;
                        }
                        break;
                    }
                }
            }
        }
        else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setActivityTitle(R.string.Audio339976_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated bar keeps the id its own layout declares.
            // onThemeColorsChanged later looks the bar up as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden, so it takes no layout space.
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayControls toggles their visibility;
        // an earlier lookup is reused.
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        final RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        (this.recyclerView = recyclerView).setHasFixedSize(true);
        // savePosition and refreshList use this layout manager to store and restore the first
        // visible row.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1)
            this.themeId = ThemeColors.getThemeId(this);
        boolean fetchingTrackInfo = false;
        // Restores dialog and menu state written by onSaveInstanceState; the keys must match those
        // written there.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastFailedUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                fetchingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            final String savedStatusText = bundle.getString("StatusText");
            if (savedStatusText != null) {
                // The saved title is shown again and also becomes statusText.
                this.setTrackTitle(savedStatusText);
            }
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        needsInitialPlay = false;
        // When the manager is idle, this screen decides how to get its playlist. When it is
        // already loading or expanding, the result comes as a broadcast to
        // PlaylistManagerReceiver, registered in onStart, so only the flags and spinner are set
        // here.
        if (!Audio339976_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339976_track_types, R.array.Audio339976_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved playlist is loaded with a maximum age of 86400000 ms, which is 24
                // hours, or 0 while a track info dialog is shown or being fetched.
                long maxAge = 0L;
                if (!this.showingTrackInfo && !fetchingTrackInfo) {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // Tracks that do not expand: the playlist is built at once from the four resource
                // arrays with the saved shuffle and repeat modes, then shown.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio339976/playlist_817945_548182_339976";
                final Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio339976_track_files, R.array.Audio339976_track_titles, R.array.Audio339976_track_descriptions, R.array.Audio339976_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                playlist = loadedExpander.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                // Only a fresh start recomputes expandability; after recreation the restored flags
                // stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio339976_track_types, R.array.Audio339976_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio339976_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Stores the rotation of the default display.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyTheme resolve its colors from the toolbar theme.
        this.applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can
            // fill it each time it is shown. OK and cancel clear showingTrackInfo so recreation
            // does not show it again.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog shown while info is fetched.
                // Cancelling stops the running task and removes the dialog so the next request
                // builds a fresh one; with no task, cancel only dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                // Other dialog ids go to the base class.
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is always shown in the action bar with its icon;
        // otherwise it is removed from the menu.
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only when refreshNeeded is set. A spinner requested before the
        // menu existed is applied now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is finally passed to the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running info fetch and drops the item and service references held by this
        // instance.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // handled false hands the item on to super. Shuffle choices act here and are still handed on.
        // Repeat choices act only when a playlist exists and are handed on otherwise.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Shuffle choices from the menu change the mode silently, with a null message and so
            // no toast.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshList can return to the same row
                // when the expanded list arrives.
                this.savePosition();
                this.startPlaylistExpand();
                final String eventName = eventName();
                final String string = this.getString(R.string.Audio339976_activity_title);
                break;
            }
            case R.id.stop: {
                // Stop sends the stop action only when the service is connected.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.share: {
                // Share text prefers what the service plays: its now-playing text, unless empty or
                // equal to no_track, wrapped in listening_to, plus the uri of a remote current
                // item. For example, text "T" with remote uri "u" gives listening_to("T") followed
                // by " u". Without a service track the playlist's current item is used, and if all
                // is empty the app name fills listening_to.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null) {
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        shareText = this.getListeningText(this.playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{ThemeColors.getAppName(this, this.themeId)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
        }
        // Items this method did not handle go to the base class, whose result is returned; handled
        // items return true without it.
        if (!handled && super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the scroll row and playback state each time the screen leaves the foreground.
        this.savePosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The view is filled only while showingTrackInfo is set. The title falls back to
                // track_has_no_title, and artist, album, year, shoutcast and description each show
                // heading, divider and text together when non-empty and hide all three otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is restored only when there is a description. It is
                            // posted so it runs after this prepare call returns and the dialog is
                            // being shown.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                                break;
                            }
                            break;
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                        break;
                    }
                    break;
                }
                break;
            }
            case 3: {
                // Dialog 3 starts the fetch for trackInfoItem; which task runs depends on whether
                // the item is a live stream, an asset or another uri.
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    // For a live stream whose uri equals lastFailedUrl the stream request is
                    // skipped and the dialog shows empty results; a null uri also counts as not
                    // different.
                    if (trackInfoItem.type.isLiveStream()) {
                        final boolean differentFromLastBad = this.isDifferentFromLastBad(trackInfoItem.uri);
                        this.trackInfoItem = trackInfoItem;
                        if (differentFromLastBad) {
                            final StreamInfoTask.DownloadListener streamInfoListener = new Audio339976DownloadListener(this, trackInfoItem);
                            (this.trackInfoTask = new StreamInfoTask(streamInfoListener)).execute(new String[] { trackInfoItem.uri });
                            break;
                        }
                        else {
                            this.showTrackInfo(trackInfoItem, DownloadResult.empty());
                            break;
                        }
                    }
                    else {
                        this.trackInfoItem = trackInfoItem;
                        final TrackInfoListener fileInfoListener = new Audio339976TrackInfoListener(this, trackInfoItem);
                        // Assets are opened relative to the playlist folder: folder "a" and uri
                        // "b.mp3" give "a/b.mp3", while a null or empty folder uses the uri as it
                        // stands.
                        if (trackInfoItem.isAsset()) {
                            final AssetInfoTask trackInfoTask = new AssetInfoTask(fileInfoListener);
                            this.trackInfoTask = trackInfoTask;
                            try {
                                final String fileName = trackInfoItem.uri;
                                final String folder = (playlist != null) ? playlist.folder : null;
                                String path;
                                if (folder != null && !"".equals(folder)) {
                                    final StringBuilder append = new StringBuilder().append(folder);
                                    final String separator = "/";
                                    path = append.append(separator).append(fileName).toString();
                                }
                                else {
                                    path = fileName;
                                }
                                final AssetFileDescriptor openFd = this.getAssets().openFd(path);
                                trackInfoTask.execute(new AssetFileDescriptor[] { openFd });
                                break;
                            }
                            catch (final IOException ex) {
                                // If the asset cannot be opened, the task and item are cleared and
                                // an Audio339976ShowTrackInfoRunnable for the item is posted
                                // instead.
                                ex.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio339976ShowTrackInfoRunnable(this, trackInfoItem));
                                    break;
                                }
                                break;
                            }
                        }
                        // Other items are read by FileInfoTask from their uri.
                        final FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[] { trackInfoItem.uri });
                        break;
                    }
                }
                else {
                    // A prepare without an item removes the progress dialog and shows
                    // unable_to_get_track_info. This is posted so it runs after showDialog(3) has
                    // returned.
                    if (this.handler != null) {
                        this.handler.post(new Audio339976TrackInfoErrorRunnable(this));
                        break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the shuffle submenu entry matching the saved mode: off for SEQUENTIAL, on for
        // anything else.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem shuffleItem = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat defaults to the off entry and switches to single or all for ONE_TRACK and
                // ALL_TRACKS.
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        i = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        i = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem repeatItem = repeatSubMenu.findItem(i);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            // Request codes are the pendingType values 1 to 3. A grant sets the sound at once,
            // with type 3 mapped to sound type 4 as in requestSetSound and getSoundTypeName.
            case 1: {
                // An empty result array sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
        }
        // The pending request is cleared after any permission result, granted or not, and for any
        // request code.
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync on restart: an EXPANDED status starts another
        // expansion, SAVED reloads with the 24 hour maximum age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus readStatus = Audio339976_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch in progress is saved as the item itself, so onCreate can tell a fetch was under
        // way.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread each time the screen becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds to AudioService with a START action and PLAYER_TYPE 0, unless a connection already
        // exists or is pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start because onStop unbinds it every time.
        this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            // Audio broadcasts: state, now-playing text, position, track change and error.
            // AudioServiceReceiver acts on them only while the service plays this playlist.
            final IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            final IntentFilter playlistManagerFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Before the service connects this leaves the seek bar disabled; onServiceConnected
        // repeats the update.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio339976_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistState();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds only if a bind was made or requested, then clears both flags so onStart binds
        // again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Blinking starts again in onServiceConnected while the service is paused.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.unbindService(cacheConnection);
        this.cacheBound = false;
        this.audioCacheService = null;
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these cached views makes later calls look them up again, and a null
        // trackTitleView lets updateSeekBar reload the now-playing title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        // Removes any refresh spinner and clears the pending spinner flag.
        this.hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isDifferentFromLastBad(final String url) {
        // True only for a non-null url unequal to lastFailedUrl; for example "x" against a null
        // lastFailedUrl gives true, and a null url gives false.
        return url != null && !url.equals(this.lastFailedUrl);
    }

    private void requestSetSound(final int pendingType, final int pendingTrackIndex) {
        this.pendingType = pendingType;
        this.pendingTrackIndex = pendingTrackIndex;
        // With storage access the sound is set at once and the pending
        // pair is cleared. Without it, the pair stays set until the permission result or the
        // dialog clears it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            // Maps pendingType to the sound type passed to setRingtone: 1 to 1, 2 to 2, 3 to 4.
            // Other values set nothing but are still cleared below.
            int ringtoneType = 0;
            switch (pendingType) {
                case 1: {
                    ringtoneType = 1;
                    setRingtone(pendingTrackIndex, ringtoneType);
                    break;
                }
                case 3: {
                    ringtoneType = 4;
                    setRingtone(pendingTrackIndex, ringtoneType);
                    break;
                }
                case 2: {
                    ringtoneType = 2;
                    setRingtone(pendingTrackIndex, ringtoneType);
                    break;
                }
            }
            this.pendingType = -1;
            this.pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // When the system advises a rationale, the user sees an explanation before the
            // permission is requested.
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    switch (which) {
                        default: {
                            Audio339976.this.pendingType = -1;
                            Audio339976.this.pendingTrackIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            // pendingType doubles as the
                            // request code, so onRequestPermissionsResult can tell which sound was
                            // asked for.
                            ActivityCompat.requestPermissions(Audio339976.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio339976.this.pendingType);
                            break;
                        }
                        // Declining, like cancelling or any other button,
                        // forgets the pending request.
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Audio339976.this.pendingType = -1;
                            Audio339976.this.pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    Audio339976.this.pendingType = -1;
                    Audio339976.this.pendingTrackIndex = -1;
                }
            });
        }
        else {
            // Without a rationale the permission is requested directly, with pendingType again as
            // the request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
        }
    }

    private void showConfirmDialog(final String title, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing by back or an outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check, and this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(final int pendingType, final int pendingTrackIndex) {
        this.pendingType = pendingType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio339976.this.pendingType = -1;
                        Audio339976.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system write settings screen for this package with request
                        // code 50, and onActivityResult continues the pending request on return.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio339976.this.pendingType = -1;
                        Audio339976.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio339976.this.pendingType = -1;
                Audio339976.this.pendingTrackIndex = -1;
            }
        });
    }

    private void setRingtone(final int trackIndex, final int soundType) {
        // Checks run in order: external storage mounted, a playlist, an item at a valid position,
        // not a live stream, and telephony when setting a ringtone (type 1). Each failure shows
        // its own toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    final boolean liveStream = item.type.isLiveStream();
                    if (!liveStream) {
                        if (!this.hasTelephony() && soundType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(final int soundType) {
        // Accepts only the sound types 1, 2 and 4 that setRingtone's callers pass; any other value
        // throws.
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void savePosition() {
        // Stores the first fully visible row, the playlist's playback state name and its current
        // index in this activity's private preferences; commit writes them before returning.
        if (this.layoutManager != null) {
            // NO_POSITION means no row is completely visible, and the first row is stored instead.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void applyTheme(int colorAccent) {
        // -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0,
        // activeColor keeps its previous value.
        if (colorAccent == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                colorAccent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.activeColor = colorAccent;
            }
        }
        else {
            this.activeColor = colorAccent;
        }
        // The inactive color defaults to the active one and becomes the toolbar theme's secondary
        // text color when that theme exists.
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start in the inactive color; setShuffleIndicator and setRepeatIndicator later
        // recolor them per mode.
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both service and playlist exist and the service's playlist is the same as
        // this one by isSameAs.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        // The mode is read from PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf never returns
        // null, so the fallbacks below run only when no preferences object is returned; an unknown
        // stored name makes valueOf throw.
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                final Playlist.ShuffleMode name = Playlist.ShuffleMode.SEQUENTIAL;
                shuffleMode = name;
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the
        // service's playlist. The service's list is reshuffled only when there is no local
        // playlist or hasSameOrder reports an order different from the local one.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.setShuffleIndicator(shuffleMode);
        // The mode is saved so getShuffleMode returns it next time.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL sets the plain shuffle icon in the inactive color; SHUFFLE only recolors
            // the current icon with the active color.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            // As getShuffleMode, with REPEAT_MODE defaulting to OFF.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                final Playlist.RepeatMode name = Playlist.RepeatMode.OFF;
                repeatMode = name;
            }
        }
        return repeatMode;
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // Sets the mode on the service, the local playlist and the indicator, then saves it. Menu
        // choices pass a null message, so only the indicator button shows a toast.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.setRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the
            // active color; OFF and anything else show the repeat icon in the inactive color.
            switch (repeatMode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updatePlayControls(final boolean servicePlaying) {
        // Shows pause and hides play only when the service is playing and its playlist is this
        // one; in every other case play shows and pause hides.
        final boolean playing = servicePlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist does not match this.playlist, the call returns
                // without handing anything over unless that playlist is the same as newPlaylist.
                // In that case the service's index is kept if it still points at the service's
                // current item; otherwise the item is looked up in newPlaylist, first as an item,
                // then by uri. For example, index 3 pointing elsewhere and the item found at 5
                // makes newPlaylist's current index 5.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service already had a playlist.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // The service receives newPlaylist even when it had none before.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ticks once a second while the service plays, rescheduling itself on the seek bar; it
            // stops after a tick that finds playback stopped or the service or seek bar gone. A
            // position of -1 resets the label to 0:00.
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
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
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Takes the service from the binder's reference and updates the seek bar now that a
            // service exists.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // The playlist check keeps the label steady when the service is paused on a different
            // list.
            if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null && isPlayingPlaylist()) {
                blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that is the same as ours, its object
                // is adopted so both refer to one instance, and the adapter is pointed at it. A
                // service with no or an empty playlist receives ours. A service holding a
                // different non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending initial play starts track 0 here and clears the flag.
                if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
            }
            // Indicators are refreshed from the saved preferences once the service is known.
            setShuffleIndicator(getShuffleMode());
            setRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Queues the load of this screen's cache file, then starts a sync pass unless one is
            // already running.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio339976_cache.dat");
            if (cacheSyncTask == null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio339976.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    private void setCurrentTime(final String text) {
        // The view is looked up once and cached in its field; a missing view makes the call do
        // nothing.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is recorded first, so it is saved even when no title view exists yet.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void playTrack(final int trackIndex) {
        // The local cursor moves first, and the item is then read from the adapter at the same
        // position. Without an item or a connected service nothing plays, though the cursor has
        // already moved.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            // The play action carries the position as TRACK_INDEX.
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes updateSeekBar show the service's new
            // now-playing text.
            this.trackTitleView = null;
            // If not yet bound, the same play intent is used to bind and onServiceConnected
            // updates the seek bar; otherwise it is updated now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on each call. It is enabled only when the service plays this
        // playlist.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's maximum is the duration, so its progress is a position in the same
                    // unit. A position or duration of -1 shows as 0:00.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int i = this.audioService.getDuration();
                    if (i != -1) {
                        this.setTotalTime(TimeFormatter.format(i));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    // Starts the once-a-second progressUpdater while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag.
                        if (fromUser && Audio339976.this.audioService != null) {
                            if (isPlayingPlaylist()) {
                                Audio339976.this.audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Finally the play and pause buttons are matched to the service's state.
                this.updatePlayControls(this.audioService.isPlaying());
            }
            else {
                // Without the service playing this playlist the bar is disabled and its progress
                // left as it is.
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void loadPlaylist(final long maxAge) {
        // Asks the manager to load the saved playlist file, passing maxAge as MAX_AGE_MILLISECS;
        // PlaylistManagerReceiver handles the resulting broadcasts.
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.action.LOAD", (Uri)null, this, Audio339976_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339976_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylistState() {
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.action.SAVE", (Uri)null, this, Audio339976_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339976_playlist.json");
        // The playlist reaches the manager through its static setCurrentPlaylist, not the intent,
        // and is set before the intent is sent.
        Audio339976_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio339976_PlaylistManager.class);
        // Builds an empty template carrying the id, source, modes and owner class and publishes it
        // through setCurrentPlaylist; the intent carries the four track resource array ids and
        // asks for a save after expanding.
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio339976/playlist_817945_548182_339976";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio339976_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339976_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339976_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339976_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339976_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339976_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        this.showRefreshAction();
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context and both listeners;
        // later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio339976));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls back to the row savePosition stored, or to the top when none was stored.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // An initial play starts track 0 when the service is stopped, or paused on another
        // playlist; once a service and playlist exist the flag is cleared either way.
        if (this.needsInitialPlay && this.playlist != null && this.audioService != null) {
            final boolean playingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingPlaylist)) {
                this.playTrack(0);
            }
            this.needsInitialPlay = false;
        }
    }

    private void showRefreshAction() {
        // Without a menu item the request is remembered in refreshAnimating, and
        // onCreateOptionsMenu applies it later.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshAnimating = false;
        }
        else {
            this.refreshAnimating = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            // Removes the spinner view when the menu item exists; the pending flag is cleared in
            // either case.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.refreshAnimating = false;
    }

    private static String eventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    void showTrackInfo(final AudioItem trackInfoItem, final DownloadResult downloadResult) {
        // Clearing the task and item first means saved state no longer reports a fetch in
        // progress.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // Posting to the handler runs the dialog work on the UI thread, whichever thread calls
            // this.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog so a later request recreates it.
                    removeDialog(3);
                    String shoutcastText;
                    // With a real stream result, the song title follows the item title after two
                    // line separators, so title "R" and song "S" give "R", a blank line, then "S".
                    // The shoutcast text lists online status, current and unique listeners, peak,
                    // maximum and bitrate on separate lines.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        final String property = System.getProperty("line.separator");
                        String title;
                        if (downloadResult.getSongTitle().length() > 0) {
                            title = trackInfoItem.title + property + property + downloadResult.getSongTitle();
                        }
                        else {
                            title = trackInfoItem.title;
                        }
                        trackInfoTitle = title;
                        final String status = getString(downloadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        final String currentListeners = getString(R.string.metadata_current_listeners, new Object[] { downloadResult.currentListeners, downloadResult.uniqueListeners });
                        final String peakListeners = getString(R.string.metadata_peak_listeners, new Object[] { downloadResult.peakListeners });
                        final String maxListeners = getString(R.string.metadata_max_listeners, new Object[] { downloadResult.maxListeners });
                        shoutcastText = status + property + currentListeners + property + peakListeners + property + maxListeners + property + getString(R.string.metadata_bitrate, new Object[] { downloadResult.bitrate });
                    }
                    else {
                        trackInfoTitle = trackInfoItem.title;
                        shoutcastText = "";
                    }
                    // Artist, album and year are emptied so dialog 2 hides those rows; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(trackInfoItem.uri);
                }
            });
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist.
            if (!Audio339976.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name; valueOf throws for any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: show the new title, switch to the pause button, stop blinking and
                    // reset progress to 0:00.
                    case Preparing: {
                        if (Audio339976.this.audioService != null) {
                            Audio339976.this.setTrackTitle(Audio339976.this.audioService.getNowPlayingText());
                        }
                        Audio339976.this.updatePlayControls(true);
                        if (Audio339976.this.blinkTimer != null && Audio339976.this.currentTimeView != null) {
                            Audio339976.this.blinkTimer.stop();
                            Audio339976.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio339976.this.seekBar != null) {
                            Audio339976.this.seekBar.setProgress(0);
                        }
                        Audio339976.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped: reset progress, show the play button, stop blinking and blank the
                    // title unless it already reads no_track.
                    case Stopped: {
                        if (Audio339976.this.seekBar == null) {
                            Audio339976.this.seekBar = (SeekBar)Audio339976.this.findViewById(R.id.seekbar);
                        }
                        if (Audio339976.this.seekBar != null) {
                            Audio339976.this.seekBar.setProgress(0);
                        }
                        Audio339976.this.setCurrentTime("0:00");
                        Audio339976.this.updatePlayControls(false);
                        if (Audio339976.this.blinkTimer != null && Audio339976.this.currentTimeView != null) {
                            Audio339976.this.blinkTimer.stop();
                            Audio339976.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio339976.this.statusText != null && !Audio339976.this.statusText.equals(Audio339976.this.getString(R.string.no_track))) {
                            Audio339976.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: refresh the seek bar, which restarts progress updates, and stop
                    // blinking.
                    case Playing: {
                        Audio339976.this.updateSeekBar();
                        Audio339976.this.updatePlayControls(true);
                        if (Audio339976.this.blinkTimer != null && Audio339976.this.currentTimeView != null) {
                            Audio339976.this.blinkTimer.stop();
                            Audio339976.this.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    // Paused: show the play button and start blinking the time.
                    case Paused: {
                        Audio339976.this.updatePlayControls(false);
                        if (Audio339976.this.blinkTimer != null) {
                            Audio339976.this.blinkTimer.start();
                            break;
                        }
                        break;
                    }
                }
                // After any state change the list is redrawn so rows reflect the new state.
                final RecyclerView.Adapter adapter = Audio339976.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
            else {
                // Position updates move the bar and label; a missing extra counts as 0.
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio339976.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                        Audio339976.this.seekBar.setProgress(position);
                        Audio339976.this.setCurrentTime(TimeFormatter.format(position));
                        return;
                    }
                    return;
                }
                else {
                    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // Empty text becomes no_track. While stopped, new text blanks the title
                        // unless it currently reads no_track.
                        String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = Audio339976.this.getString(R.string.no_track);
                        }
                        else if (Audio339976.this.audioService != null && Audio339976.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio339976.this.statusText != null && !Audio339976.this.statusText.equals(Audio339976.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                        Audio339976.this.setTrackTitle(nowPlayingText);
                        return;
                    }
                    if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {}
                    else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                        // Errors replace the title with the message; a missing message changes
                        // nothing.
                        final String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio339976.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles AudioCacheService entries with the playlist off the UI thread, reading the
     * activity's fields directly, and returns whether any entry changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio339976 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            final AudioCacheService cacheService = this.activity.audioCacheService;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Both cache settings are read once per pass.
                final boolean savingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // With a service, each item also gets its playing state; without one only the
                    // saved file check runs.
                    final boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = playlist.size();
                    int i = 0;
                    changed = false;
                    while (i < count) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                // A saved entry stays saved only if caching is enabled and its
                                // file exists at getItemPath; with caching disabled every saved
                                // entry is unmarked.
                                if (cacheItem.saved) {
                                    boolean cached = false;
                                    if (savingEnabled && cacheService != null && uri != null && uri.length() > 0) {
                                        final File file = new File(cacheService.getItemPath(uri));
                                        cached = false;
                                        if (file.exists()) {
                                            cached = true;
                                        }
                                    }
                                    if (!cached) {
                                        cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto download is on,
                                // unless not downloadable or a live stream. Entries marked playing
                                // or streaming that are not the service's current item of this
                                // playlist are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.downloadFile(item.uri, false, false);
                                        }
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING or PLAYING while playing and PAUSED
                            // while paused, and is left as it is in any other state; the manual
                            // increment keeps the while loop advancing on that continue.
                            if (playingPlaylist && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        ++i;
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemState(uri, cacheState);
                                changed = true;
                            }
                        }
                        ++i;
                    }
                }
                else {
                    final int count = playlist.size();
                    changed = false;
                    // The same saved file check as above, without any playing states.
                    for (int j = 0; j < count; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean cached = false;
                                    if (savingEnabled && cacheService != null && uri != null && uri.length() > 0) {
                                        final File file = new File(cacheService.getItemPath(uri));
                                        cached = false;
                                        if (file.exists()) {
                                            cached = true;
                                        }
                                    }
                                    if (!cached) {
                                        cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            // false when there was no playlist or no cache service.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled pass never touches the list.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncService is worked out before the local playlist is replaced: true when the
                // service has no playlist or holds the one this screen had.
                final boolean syncService = Audio339976.this.audioService != null && (Audio339976.this.audioService.getPlaylist() == null || Audio339976.this.audioService.getPlaylist().isSameAs(Audio339976.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio339976.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio339976.this.getShuffleMode();
                final Playlist currentPlaylist = Audio339976_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist becomes the local one with the saved modes applied,
                    // is synced to the service and shown.
                    Audio339976.this.playlist = currentPlaylist;
                    Audio339976.this.playlist.repeatMode = repeatMode;
                    Audio339976.this.playlist.shuffleMode = shuffleMode;
                    Audio339976.this.syncServicePlaylist(Audio339976.this.playlist);
                    Audio339976.this.refreshList();
                    // the list can arrive after the cache connection
                    if (Audio339976.this.audioCacheService != null) {
                        // A pass still running for the old list is cancelled before a new one
                        // starts.
                        if (Audio339976.this.cacheSyncTask != null) {
                            Audio339976.this.cacheSyncTask.cancel(true);
                        }
                        Audio339976.this.cacheSyncTask = new CacheSyncTask();
                        Audio339976.this.cacheSyncTask.activity = Audio339976.this;
                        Audio339976.this.cacheSyncTask.execute();
                    }
                    Audio339976.this.setShuffleIndicator(Audio339976.this.getShuffleMode());
                    Audio339976.this.setRepeatIndicator(Audio339976.this.getRepeatMode());
                    // The loaded list is saved back through the manager.
                    Audio339976.this.savePlaylistState();
                    if (syncService) {
                        Audio339976.this.audioService.setPlaylist(Audio339976.this.playlist);
                        Audio339976.this.audioService.trackIndex = 0;
                    }
                    // Seek bar and blinking are refreshed in case the service now plays this list.
                    Audio339976.this.updateSeekBar();
                    if (Audio339976.this.audioService != null && Audio339976.this.isPlayingPlaylist() && Audio339976.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio339976.this.blinkTimer != null) {
                        Audio339976.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resources instead.
                Audio339976.this.startPlaylistExpand();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded results are handled like loaded ones, without the save, seek bar and
                // blink steps, and the spinner is hidden even when no playlist was returned.
                final boolean syncService = Audio339976.this.audioService != null && (Audio339976.this.audioService.getPlaylist() == null || Audio339976.this.audioService.getPlaylist().isSameAs(Audio339976.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio339976.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio339976.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio339976_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio339976.this.playlist = expandedPlaylist;
                    Audio339976.this.playlist.repeatMode = repeatMode;
                    Audio339976.this.playlist.shuffleMode = shuffleMode;
                    Audio339976.this.syncServicePlaylist(Audio339976.this.playlist);
                    Audio339976.this.refreshList();
                    if (Audio339976.this.audioCacheService != null) {
                        if (Audio339976.this.cacheSyncTask != null) {
                            Audio339976.this.cacheSyncTask.cancel(true);
                        }
                        Audio339976.this.cacheSyncTask = new CacheSyncTask();
                        Audio339976.this.cacheSyncTask.activity = Audio339976.this;
                        Audio339976.this.cacheSyncTask.execute();
                    }
                    Audio339976.this.setShuffleIndicator(Audio339976.this.getShuffleMode());
                    Audio339976.this.setRepeatIndicator(Audio339976.this.getRepeatMode());
                    if (syncService) {
                        Audio339976.this.audioService.setPlaylist(Audio339976.this.playlist);
                        Audio339976.this.audioService.trackIndex = 0;
                    }
                }
                Audio339976.this.hideRefreshAction();
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339976.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by hiding the spinner; a missing status is
                // ignored.
                final String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio339976.this.hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
