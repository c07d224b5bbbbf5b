/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService while AudioCacheService keeps per-track cache and progress
 * state. The list is either built straight from four resource arrays or loaded, expanded and saved
 * by the Audio340013_PlaylistManager service. That service's broadcasts reach
 * PlaylistManagerReceiver, which installs the new Playlist, reconciles it with the list the
 * service plays and restarts CacheSyncTask. onStart binds both services and registers three
 * receivers and onStop undoes each of these, so the service references are only usable between
 * those two calls. Shuffle and repeat modes live in shared preferences and are copied into the
 * Playlist and the service on every change, while row menus lead to sharing, cache downloads, a
 * track info dialog and setting a track as a system sound.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
 * The activity is its own click listener for every control button and its own row click and
 * context menu listener for PlaylistAdapter, so onClick, onItemClick and onContextItemSelected
 * tell the sources apart by view id, row position and menu group id rather than by separate
 * listener objects.
 */
public class Audio340013 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean featureEnabled;
    /**
     * Created once in the static initializer and shared by all instances; shouldShowAds asks it
     * with this activity and the key "none".
     */
    private static AndromoActivity.AdPolicy adPolicy;
    /**
     * Holds the last background color passed to applyColors other than -1; only the music_controls
     * layout is painted with it.
     */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle, stored even when the title view cannot be found, so
     * onSaveInstanceState can write it under StatusText and the Stopped handling in
     * AudioServiceReceiver can compare it with the no_track string before clearing the title.
     */
    private String statusText;
    /**
     * Null until playbackConnection connects and again after onDestroy. A disconnect only clears
     * audioServiceBound and leaves this reference in place, so code that needs the service tests
     * this field, not the flag.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null, so one instance is never registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects and cleared in onStop. Where it is null, the download and
     * delete actions fall back to starting AudioCacheService with an intent, while cancel and
     * progress reset need it bound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Like audioServiceReceiver, non-null only between its registration in onStart and its
     * unregistration in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync task is referenced: a newly arrived playlist cancels the running one before
     * starting another, and onStop cancels it and sets this to null so the next cache connection
     * starts a fresh sync.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it on
     * every show and onSaveInstanceState reads the scroll offset of its scrollview.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved while the dialog is open and reapplied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new item so a new
     * description starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what dialog 2 shows. showTrackInfo sets them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * every field except the title when its text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being looked up; it is non-null while wait dialog 3 is up. It is
     * saved as a parcelable so a recreated activity treats the lookup as still running, and it is
     * cleared by showTrackInfo, a failed asset open, the wait dialog's cancel and onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, if any; the wait dialog's cancel listener and onDestroy cancel it
     * with interruption allowed and set this to null.
     */
    TrackInfoTask infoTask;
    /**
     * isNewUrl compares a live stream uri with this value, and a match skips the stream lookup and
     * shows the info dialog with the empty result. It is carried across recreation under the
     * LastBad7Html key.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist comes through Audio340013_PlaylistManager by load, expand and save,
     * rather than being built directly from the resource arrays in onCreate; onRestart and onStop
     * only talk to the manager when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, whichever of onServiceConnected or refreshList first finds both a list and a
     * service starts track 0 and clears the flag; onCreate sets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set when the activity hands over a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, or null while the menu is not built or has no refresh
     * item; showRefreshAction and hideRefreshAction swap its action view between a progress layout
     * and none.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh that began while refreshMenuItem was still null, so onCreateOptionsMenu
     * shows the progress view as soon as the item exists; it is saved as
     * StartProgressWhenActionReady and reset by hideRefreshAction.
     */
    private boolean refreshStarted;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from playlistExpandable
     * and it is saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be visible; the dialog's OK button and cancel
     * clear it, and onCreate uses it to pick the load age when the dialog is being restored.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. After a service connection finds an equivalent list it
     * becomes the very instance returned by the service's getPlaylist, so index and state changes
     * made through it are made on that object.
     */
    private Playlist currentPlaylist;
    private PlaylistLoader audioInfoLoader;
    /**
     * Looked up again on every updateSeekBarState call and set to null in onStop, which is why
     * every handler that uses it tests for null first.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it with ThemeColors.getThemeId; the share fallbacks pass it to
     * ThemeColors.getAppName to name the app.
     */
    int themeId;
    /**
     * The menu action waiting on a permission, 1 ringtone, 2 notification or 3 alarm, paired with
     * pendingTrackIndex as its row; -1 in both means nothing waits. The action also serves as the
     * permission request code, and action 3 becomes sound type 4 when setAsSound is called.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * Replaced from PodcastPreferences on every onStart, so the constructor's STREAM value only
     * lasts until then.
     */
    private PlayerType playerType;
    /**
     * Created by showToast on first use and reused afterwards, so a new message replaces the text
     * of one that is still on screen instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for play, pause, prev, next and the time and title texts, while inactiveColor tints the
     * shuffle and repeat indicators when off. Both start with the same value and applyTheme
     * replaces them, from onCreate and from applyColors.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * True from onServiceConnected until a disconnect or onStop; with bindRequested it decides
     * whether onStart and playTrack issue another bind.
     */
    private boolean audioServiceBound;
    /**
     * Set whenever a bind is issued and cleared by onStop, which unbinds when either this or
     * audioServiceBound is set, so a bind still waiting for its connection is also released.
     */
    private boolean bindRequested;
    /**
     * The four allowed flags gate both the entries onCreateItemContextMenu adds and the actions
     * onContextItemSelected performs for groups 1 to 4.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Chooses in onCreateOptionsMenu between showing share as an always-visible toolbar action and
     * removing it from the menu.
     */
    private boolean showShareAction;
    /**
     * Which visibility the next blink tick applies to the current time view; onStop makes the view
     * visible whatever this holds.
     */
    private boolean blinkState;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; the dialog work after a track info lookup is posted through it.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate, -1 until then.
     */
    private int lastRotation;

    /**
     * Callbacks for the AudioService binds made in onStart and playTrack; both binds use this one
     * object, so a single unbind in onStop releases them.
     */
    private ServiceConnection playbackConnection;
    /**
     * Callbacks for the AudioCacheService bind that onStart makes on every start.
     */
    private ServiceConnection cacheConnection;
    /**
     * Blinks the current time view while the service holds this list paused: started on a Paused
     * broadcast or when a paused list is found again, stopped on Preparing, Playing, Stopped and
     * in onStop.
     */
    private BlinkTimer progressAnimator;
    /**
     * Refreshes the seek bar and time label once a second while the service is playing; it reposts
     * itself, so a single post from updateSeekBarState keeps it running until playback stops.
     */
    private Runnable seekBarUpdater;

    /**
     * Fills in defaults and builds both connections, the blink timer and the seek bar updater
     * here, so they already exist when onStart binds and when receivers and the seek bar code use
     * them.
     */
    public Audio340013()
    {
        this.themeId = -1;
        // -1 in both pending fields means no context menu action is waiting on a permission.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        // Only a default; onStart replaces it from PodcastPreferences.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.audioServiceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.showShareAction = true;
        this.blinkState = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is a ServiceBinder whose serviceReference yields the AudioService
                // instance; the cast holds because the bind intent names AudioService.
                Audio340013.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio340013.this.audioServiceBound = true;
                // onStart ran updateSeekBarState before this connection existed and left the seek
                // bar disabled, so it runs again now that the service can be queried.
                Audio340013.this.updateSeekBarState();
                // Restores the paused blink when the activity comes back to a list the service
                // still holds paused.
                if (Audio340013.this.isPlayingThisPlaylist() && Audio340013.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio340013.this.progressAnimator != null) {
                    Audio340013.this.progressAnimator.start();
                }
                if (Audio340013.this.currentPlaylist != null && Audio340013.this.audioService != null) {
                    final Playlist playlist = Audio340013.this.audioService.getPlaylist();
                    // A service with no list, or an empty one, receives this activity's list with
                    // trackIndex 0 and autoplay off, so it holds the list without starting
                    // playback.
                    if (playlist == null || playlist.size() == 0) {
                        Audio340013.this.audioService.setPlaylist(Audio340013.this.currentPlaylist);
                        Audio340013.this.audioService.trackIndex = 0;
                        Audio340013.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio340013.this.currentPlaylist.isSameAs(playlist)) {
                        Audio340013.this.currentPlaylist = playlist;
                        Audio340013.this.audioService.trackIndex = 0;
                        Audio340013.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio340013.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // A pending refresh starts the first track now that a service and a list are
                    // both present.
                    if (Audio340013.this.pendingRefresh) {
                        Audio340013.this.playTrack(0);
                        Audio340013.this.pendingRefresh = false;
                    }
                }
                // The indicators are redrawn from the saved preferences, which are the source of
                // both modes, not from the service.
                Audio340013.this.updateShuffleIndicator(Audio340013.this.loadPlaylistMode());
                Audio340013.this.updateRepeatIndicator(Audio340013.this.loadRepeatMode());
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its old reference, and onStart
                // binds again because the flag is false.
                Audio340013.this.audioServiceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio340013.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio340013.this.cacheServiceBound = true;
                // Asks the cache service to load its saved state from this activity's cache file
                // before the sync compares that state with the list.
                Audio340013.this.audioCacheService.queueLoad("Audio340013_cache.dat");
                // A sync already started, for example by a playlist broadcast that arrived before
                // this connection, is left to finish rather than starting a second one.
                if (Audio340013.this.cacheSyncTask == null) {
                    Audio340013.this.cacheSyncTask = new CacheSyncTask();
                    Audio340013.this.cacheSyncTask.activity = Audio340013.this;
                    Audio340013.this.cacheSyncTask.execute();
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                Audio340013.this.cacheServiceBound = false;
                Audio340013.this.audioInfoLoader = null;
            }
        };
        // Each tick of the BlinkTimer runs this body; the timing itself is set inside BlinkTimer.
        this.progressAnimator = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // currentTimeView stays null until setCurrentTime has looked it up, and then there
                // is nothing to blink.
                if (Audio340013.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    // Alternates VISIBLE and INVISIBLE on each tick. INVISIBLE keeps the
                    // view's space, so the controls do not shift while the time blinks.
                    if (Audio340013.this.blinkState) {
                        textView = Audio340013.this.currentTimeView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        textView = Audio340013.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Audio340013.this.blinkState = !Audio340013.this.blinkState;
                }
            }
        });
        this.seekBarUpdater = new Runnable() {
            @Override
            public void run() {
                // Without a service or a seek bar the runnable returns without reposting, which
                // ends the once-a-second loop.
                if (Audio340013.this.audioService == null) {
                    return;
                }
                else if (Audio340013.this.seekBar == null) {
                    return;
                }
                else {
                    final int position = Audio340013.this.audioService.getPosition();
                    // getPosition returns -1 when no position is known; the seek bar then receives
                    // -1, which ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        Audio340013.this.seekBar.setProgress(position);
                        Audio340013.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio340013.this.seekBar.setProgress(position);
                        Audio340013.this.setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing means a pause or stop ends the updates
                    // without removing callbacks; updateSeekBarState posts the runnable again when
                    // playback resumes.
                    if (Audio340013.this.audioService.isPlaying()) {
                        Audio340013.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Read from the activity_000_classes string array for the superclass.
     */
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The same "Audio" text that getEventName lowercases to build "audio_event".
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio340013_activity_title);
    }

    /**
     * Ads are shown only when the shared policy allows them for this activity with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return Audio340013.adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * After the superclass refresh, a banner is loaded into contentAdLayout, the same container
     * onCreate fills.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    static {
        // Both static fields are set when the class loads, so every instance shares one policy
        // object.
        Audio340013.featureEnabled = true;
        Audio340013.adPolicy = new AdPolicy();
    }

    /**
     * A background of -1 leaves the stored color and the controls untouched; the foreground always
     * goes to applyTheme, where -1 means taking the color from the toolbar theme.
     */
    @Override
    protected final void applyColors(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        this.applyTheme(foregroundColor);
    }

    /**
     * Builds the long-press menu for a row. Group ids encode the action: 6 track info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. The item id carries the row index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // With no list or an out-of-range row the method returns before setting a header or adding
        // any item.
        if (this.currentPlaylist == null || !this.currentPlaylist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.currentPlaylist.getItem(position);
        // Track info is offered only for a real item; a null item still gets the other actions
        // under the generic menu title.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // The item id carries the row position so onContextItemSelected can find the item
            // again, and group 6 selects the info lookup.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, so a device without a phone never sees it.
        if (this.ringtoneAllowed && this.hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A tapped row is selected in the list and played through playTrack, which does nothing more
     * when the row has no adapter item or no service is connected.
     */
    @Override
    public final void onItemClick(final int position) {
        // A tap on a row plays it; negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getString(R.string.Audio340013_activity_title);
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by requestWriteSettings. On
     * return the permission is checked again instead of reading resultCode; if granted and a
     * request is still pending, saveWithPermission moves on to the storage permission, and if not,
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.saveWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop do nothing while audioService is null; prev and next fall back to
     * moving the selection in the list when the service is not playing this list.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // The list is handed to the service before the play action, and the intent carries
                // the list's current index, 0 with no list, and player type 0. Sending the action
                // with startService makes the service a started one, which the unbind in onStop
                // does not destroy.
                this.audioService.setPlaylist(this.currentPlaylist);
                this.audioService.trackIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getString(R.string.Audio340013_activity_title);
                return;
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, prev goes to the service; otherwise only the
            // list's selection moves back and the rows are redrawn, with no playback, and with no
            // list at all a toast reports it.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.currentPlaylist != null) {
                this.currentPlaylist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            // Without playback of this list, next moves the selection with reason MANUAL and
            // redraws the rows; with no list a toast reports it.
            if (this.currentPlaylist != null) {
                this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so each tap switches between SEQUENTIAL
            // and SHUFFLE and shows a toast saying which.
            if (this.loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving
            // the new mode and showing its toast.
            final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
            switch (loadRepeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                default:
                    return;
            }
        }
    }

    /**
     * The item id is the row position put there by the menu builder and the group id picks the
     * action. Group 6 reaches the else branch at the end, which stores the item and opens wait
     * dialog 3; groups 11 to 19 are not added by onCreateItemContextMenu and act on the same row
     * index.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 belongs to no row and is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            Intent intent = null;
            boolean listChanged = false;
            menuGroups:
            switch (groupId) {
                // Groups 1 to 3 need the write-settings permission first: with it,
                // saveWithPermission moves on to the storage permission, and without it
                // requestWriteSettings stores the request and asks the user to open the system
                // screen.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(1, itemId);
                            return true;
                        }
                        this.requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(2, itemId);
                            return true;
                        }
                        this.requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(3, itemId);
                            return true;
                        }
                        this.requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                // Sharing sends describeItem's text, or "listening to" plus the app name when that
                // text is empty, as plain text with ACTION_SEND; a missing list or item shows a
                // toast instead and nothing is sent.
                case 4:
                    if (this.shareAllowed) {
                        int messageId;
                        if (this.currentPlaylist != null) {
                            final AudioItem item = this.currentPlaylist.getItem(itemId);
                            if (item != null) {
                                final String describedItem = this.describeItem(item);
                                final String shareText = describedItem.length() == 0
                                        ? this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeId)) : describedItem;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default: {
                    switch (groupId) {
                        // Group 11 downloads the row's file with autoplay on, through the bound
                        // cache service or, when it is not bound, by starting AudioCacheService
                        // with the DOWNLOAD action, the uri and the AUTOPLAY extra. Live streams
                        // and items that are not downloadable are skipped.
                        case 11:
                            if (this.currentPlaylist != null) {
                                final AudioItem item = this.currentPlaylist.getItem(itemId);
                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadFile(item.uri, false, true);
                                        break;
                                    }
                                    final Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                    this.startService(downloadIntent);
                                    break;
                                }
                            }
                            break menuGroups;
                        // Group 12 is the same download as group 11 with autoplay off.
                        case 12:
                            if (this.currentPlaylist != null) {
                                final AudioItem item = this.currentPlaylist.getItem(itemId);
                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadFile(item.uri, false, false);
                                        return true;
                                    }
                                    final Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        case 13:
                            // Cancelling a download needs the bound cache service; there is no
                            // intent route for it here.
                            if (this.currentPlaylist != null && this.audioCacheService != null) {
                                final AudioItem item = this.currentPlaylist.getItem(itemId);
                                if (item != null) {
                                    this.audioCacheService.cancelDownload(item.uri);
                                    return true;
                                }
                            }
                            break menuGroups;
                        // Groups 14 and 15 both play the row through playTrack.
                        case 14:
                        case 15:
                            this.playTrack(itemId);
                            break;
                        case 16:
                            // Pause applies only when the service plays this list and the row is
                            // its current track; for any other row playback is left alone.
                            if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                                this.audioService.trackIndex = 0;
                                this.audioService.setAutoPlay(false);
                                final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(pauseIntent);
                                return true;
                            }
                            break menuGroups;
                        case 17:
                            // Stop uses the same guard as pause: only the current row of the list
                            // the service plays.
                            if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                                this.audioService.trackIndex = 0;
                                this.audioService.setAutoPlay(false);
                                final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(stopIntent);
                                return true;
                            }
                            break menuGroups;
                        case 18:
                            // For the current row of the playing list, playback seeks to 0 and the
                            // cached progress is reset; for any other row only the cached progress
                            // is reset, which needs the cache service. The rows are redrawn when
                            // either of these happened.
                            if (this.audioService != null && this.currentPlaylist != null) {
                                if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                                    this.audioService.trackIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.currentPlaylist.getUri(itemId), 0);
                                    }
                                    listChanged = true;
                                }
                                else if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.currentPlaylist.getUri(itemId), 0);
                                    listChanged = true;
                                }
                                if (listChanged) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break menuGroups;
                        case 19:
                            // Deleting a cached file goes to the bound service or, when it is not
                            // bound, to AudioCacheService with the DELETE action and the uri.
                            if (this.currentPlaylist != null) {
                                final AudioItem item = this.currentPlaylist.getItem(itemId);
                                if (item != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(item.uri);
                                        return true;
                                    }
                                    final Intent deleteIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                                    this.startService(deleteIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        // Groups this method does not know are left to the superclass.
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    getEventName();
                    this.getString(R.string.Audio340013_activity_title);
                    return true;
                }
            }
        }
        else if (this.currentPlaylist != null) {
            final AudioItem item = this.currentPlaylist.getItem(itemId);
            if (item != null) {
                item.type.isLiveStream();
                this.pendingItem = item;
                this.showDialog(3);
            }
        }
        return true;
    }

    /**
     * Restores the saved state, wires the control buttons, and then either builds the list from
     * resources or asks the playlist manager for it; when the manager is already busy its
     * broadcast delivers the list later.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setActivityTitle(R.string.Audio340013_activity_title);
        // The stub holds the playback controls. View.NO_ID keeps the id the inflated layout
        // declares, and a failed inflate hides the stub.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are kept in fields because updatePlayPauseButtons toggles
        // their visibility later; the other buttons only need the listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton indicatorShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        final ImageButton indicatorRepeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The theme id is resolved only once; a value set before onCreate is kept.
        if (this.themeId == -1) {
            this.themeId = ThemeColors.getThemeId(this);
        }
        boolean showingTrackInfo;
        // The keys mirror those written by onSaveInstanceState; a key that is absent yields null,
        // false or the given default.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A restored pending lookup counts as an open dialog when choosing the load age below,
            // while the showingTrackInfo field keeps the saved flag.
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // The restored status text is shown at once, before any service has connected.
                this.setTrackTitle(this.statusText);
            }
            this.refreshStarted = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        this.pendingRefresh = false;
        // With the manager idle, an expandable list is loaded from its saved file, and any other
        // list is built here from the four track arrays with the saved shuffle and repeat modes
        // and shown at once.
        if (!Audio340013_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio340013_track_types, R.array.Audio340013_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 while a track info dialog is being restored and 86400000
                // ms, one day, otherwise; for example a fresh start with no dialog passes
                // 86400000L.
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same id is given to the expander in expandPlaylist, so both paths produce a
                // list with one identity.
                playlistExpander.id = "Audio340013/playlist_817945_548182_340013";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio340013_track_files,
                        R.array.Audio340013_track_titles, R.array.Audio340013_track_descriptions, R.array.Audio340013_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.loadPlaylistMode();
                resourceExpander.repeatMode = this.loadRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.currentPlaylist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // While the manager is busy, a fresh start still works out whether the list is
            // expandable so the refresh item appears, and a restart keeps the saved flags; if the
            // manager is expanding, the progress view is shown now.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio340013_track_types, R.array.Audio340013_track_files);
            }
            if (Audio340013_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyTheme take its colors from the toolbar theme.
        this.applyTheme(-1);
    }

    /**
     * Dialogs are managed through showDialog: onCreateDialog builds each id once and
     * onPrepareDialog runs before every show. Dialog 2 is the track info view and dialog 3 the
     * indeterminate wait dialog of a lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the OK button and cancel clear showingTrackInfo, so a later recreation does
                // not reopen the dialog.
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio340013.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio340013.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the wait stops the task, forgets the item and removes the
                        // dialog, so the next showDialog(3) builds a new dialog and prepares a new
                        // lookup.
                        if (Audio340013.this.infoTask != null) {
                            Audio340013.this.infoTask.cancel(true);
                            Audio340013.this.infoTask = null;
                            Audio340013.this.pendingItem = null;
                            Audio340013.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share becomes an always-visible toolbar action or is removed; the refresh item stays only
     * while needRefreshAction holds, and a refresh started earlier gets its progress view now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshStarted) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's createOptionsMenu decides what is returned.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * After the superclass teardown, cancels any running lookup and drops the service reference;
     * the unbind already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Items the switch does not mark handled go to the superclass; the shuffle items also go
     * there, after their mode has been switched.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // goto_current_track always shows the no_current_track toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before the list is replaced, so refreshList can
                // scroll back to it.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getString(R.string.Audio340013_activity_title);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                // The repeat items need a list and are otherwise passed to the superclass; they
                // pass null text, so no toast appears.
                if (this.currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text prefers the service: "listening to" with the now-playing text unless
                // it is empty or no_track, then the uri for a remote item. For example a
                // now-playing text X and a remote uri u give listening_to(X) followed by " u".
                // Without a track the list's current item is described, and an empty result falls
                // back to the app name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.currentPlaylist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                // The stop item counts as handled even when no service is connected and nothing is
                // sent.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The scroll position is written to the activity preferences on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional field has a heading, a separator line and a text. All three are shown
        // together when the field has text, and set to GONE when it is null or empty.
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo holds and the view exists; an empty
            // title shows the track_has_no_title text instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted because the description text was just set and has
                        // no layout yet; ScrollView clamps scrollTo to the content it has
                        // measured, so scrolling at once would lose the offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio340013.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == 3) {
            // For dialog 3 the lookup depends on the item: a live stream uses StreamInfoTask
            // unless its uri equals lastFailedUrl, an asset reads its file descriptor with
            // AssetInfoTask, and anything else uses FileInfoTask with the uri. Each task reports
            // to a listener built from this activity and the item.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewUrl(item.uri)) {
                        this.pendingItem = item;
                        final StreamInfoTask.DownloadListener streamListener = new Audio340013DownloadListener(this, item);
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    // A stream uri equal to lastFailedUrl skips the lookup and shows the dialog
                    // with the empty result, so only the title and description appear.
                    this.showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingItem = item;
                final TrackInfoListener fileListener = new Audio340013TrackInfoListener(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                    this.infoTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        // The asset path is the uri under the playlist folder when one is set:
                        // folder "a" and uri "b.mp3" open "a/b.mp3", while a null or empty folder
                        // opens "b.mp3".
                        final String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the lookup state is cleared and
                        // Audio340013ShowTrackInfoRunnable is posted for the item.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio340013ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                final FileInfoTask fileInfoTask = new FileInfoTask(fileListener);
                this.infoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { item.uri });
                return;
            }
            // With no item to look up, the wait dialog is removed and unable_to_get_track_info is
            // shown.
            if (this.handler != null) {
                this.handler.post(new Audio340013TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entry that matches each saved mode, so the radio groups follow the
     * preferences each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem checkedItem = shuffleMenu.findItem(this.loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem checkedRepeatItem = repeatMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending action passed by saveWithPermission, 1, 2 or 3, and action 3
     * maps to sound type 4; the pending fields are cleared afterwards whatever the outcome,
     * including codes sent on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted, and it counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable lists a restart resumes ads and follows the manager's status: EXPANDED runs
     * the expansion again, SAVED reloads the saved file with a one-day limit, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio340013_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * The flag marks a hand-off during a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The lookup item is written only when one is pending, so
     * its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshStarted);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the playback service once, binds the cache service on every
     * start, registers each receiver that is not yet registered, and updates the seek bar; onStop
     * reverses the binds and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first connection is still pending; onStop
        // resets both flags after unbinding.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 0, the same type the play
            // button sends.
            final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // This bind is made on every start and matched by the unbind in onStop, which runs on
        // every stop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            // The playback receiver listens for state, now-playing text, position, track and error
            // broadcasts in the DEFAULT category.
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
            final IntentFilter playlistFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Before the service connects this disables the seek bar; onServiceConnected calls it
        // again once the service is available.
        this.updateSeekBarState();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync, unbinds both services, stops the blink and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio340013_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        if (this.progressAnimator != null) {
            this.progressAnimator.stop();
        }
        // The time view is made visible so a stop during an invisible blink phase does not leave
        // it hidden.
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // audioCacheService is cleared together with the unbind, so later code takes the intent
        // route until the next connection.
        this.unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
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
        // Clearing trackTitleView makes the next updateSeekBarState write the now-playing title
        // again, and the seek bar is looked up afresh on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also resets refreshStarted, so a refresh in progress is not shown as started when the
        // menu is next built.
        this.hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Lowercases the activity type text and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: "title (artist, album, year)" with empty parts left out,
     * then the uri when isCurrent holds. With no title, only the uri is used. For example, title
     * "T", artist "A", year "1990" and no album give "T (A, 1990)". A non-empty result is wrapped
     * in the listening_to string; with nothing to describe it is "", so callers fall back.
     */
    private String describeItem(final AudioItem audioItem) {
        // Starts empty, and the method returns "" only when the item is null or has neither a
        // title nor a uri.
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracketed part appears only when artist, album or year is present, joined
                // with ", " in that order: artist "A" and year "1990" with title "T" give "T (A,
                // 1990)", and album "B" alone gives "T (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                // Remote items add the uri after a space, so title "T" and uri "u" give "T u"
                // before the text is wrapped in listening_to.
                description = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                // Without a title the uri alone is used, remote or not.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return description.length() > 0 ? this.getString(R.string.listening_to, description) : "";
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis for it to apply; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.action.LOAD", null, this, Audio340013_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340013_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives a lookup result, clears the lookup state at once, and posts the dialog work through
     * the handler, which replaces the wait dialog with dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed rather than dismissed, so the next lookup gets a
                    // newly built one.
                    Audio340013.this.removeDialog(3);
                    String shoutcastInfo;
                    // A result other than null or the shared empty result fills the stream fields:
                    // a song title goes under the item title after a blank line, and five lines
                    // give online state, current and unique listeners, peak, maximum and bitrate.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        final String separator = System.getProperty("line.separator");
                        if (downloadResult.getSongTitle().length() > 0) {
                            Audio340013.this.trackInfoTitle = item.title + separator + separator + downloadResult.getSongTitle();
                        }
                        else {
                            Audio340013.this.trackInfoTitle = item.title;
                        }
                        shoutcastInfo = Audio340013.this.getString(downloadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + Audio340013.this.getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners)
                                + separator + Audio340013.this.getString(R.string.metadata_peak_listeners, downloadResult.peakListeners)
                                + separator + Audio340013.this.getString(R.string.metadata_max_listeners, downloadResult.maxListeners)
                                + separator + Audio340013.this.getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    }
                    else {
                        Audio340013.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Audio340013.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so their rows are hidden; only title,
                    // stream details and description remain.
                    Audio340013.this.trackInfoArtist = "";
                    Audio340013.this.trackInfoAlbum = "";
                    Audio340013.this.trackInfoYear = "";
                    Audio340013.this.trackInfoDescription = item.description;
                    Audio340013.this.trackInfoScrollY = 0;
                    Audio340013.this.showingTrackInfo = true;
                    Audio340013.this.showDialog(2);
                    Audio340013.this.isNewUrl(item.uri);
                }
            });
        }
    }

    // Hands the newly loaded playlist to the service, keeping the track that is currently playing selected.
    private void syncWithServicePlaylist(final Playlist playlist) {
        // With no service or no new list nothing happens.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the old list but is the same as the new
                // one, the current index is carried over. If the service list's index no longer
                // points at the service's current item, that item is searched in the new list with
                // indexOf and then by uri, and an index of -1 or out of range is not applied.
                if (!servicePlaylist.matches(this.currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // A service playing some other list is left as it is and does not receive
                        // the new list.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied into the new list.
                playlist.playbackState = this.audioService.getState();
            }
            // The service then holds the new list, with trackIndex reset to 0 as everywhere a list
            // is handed over.
            this.audioService.setPlaylist(playlist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * Reads PLAYLIST_MODE from the AudioActivity preferences with SEQUENTIAL as default;
     * Enum.valueOf throws IllegalArgumentException for a stored name that is not a constant. The
     * list and then the service are asked only when the preferences object is null.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.currentPlaylist != null) {
                return this.currentPlaylist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The list travels through the manager's static holder, not the intent, so it is set before
     * the SAVE action is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.action.SAVE", null, this, Audio340013_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340013_playlist.json");
        Audio340013_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    /**
     * Stores the request so onActivityResult can finish it. The positive button opens the system
     * screen for this package with request code 50. The negative button, any other button and
     * cancel all drop the request.
     */
    private void requestWriteSettings(final int pendingRequestType, final int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio340013.this.pendingRequestType = -1;
                        Audio340013.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data uri names this app's own package, so the settings screen opens
                        // on this app's entry.
                        intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                        Audio340013.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio340013.this.pendingRequestType = -1;
                        Audio340013.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio340013.this.pendingRequestType = -1;
                Audio340013.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then scrolls to
     * the row savePosition stored, 0 when none was stored.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio340013));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.currentPlaylist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending refresh plays track 0 when the service is stopped, or paused on a different
        // list; playback of this same list is left as it is, and the flag is cleared in every
        // case.
        if (this.pendingRefresh && this.currentPlaylist != null && this.audioService != null) {
            final boolean sameAs = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                this.playTrack(0);
            }
            this.pendingRefresh = false;
        }
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without telephony. A missing TelephonyManager is
        // treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the first fully visible row as listIndex, with -1, when no row is fully visible,
     * stored as 0, together with the list's playback state and current index; commit writes
     * synchronously.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int position;
            if ((position = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.currentPlaylist != null) {
                        edit.putString("playerState", this.currentPlaylist.playbackState.name());
                        edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds a list that isSameAs this one; most
     * controls and all playback broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Works like loadPlaylistMode for the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                return this.currentPlaylist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Starts a new expansion: a Playlist built from an expander with this list's id, modes and
     * owner goes through the manager's static holder, and the intent names the four track arrays,
     * the save file and SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED, and the
     * progress view shows meanwhile.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio340013_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio340013/playlist_817945_548182_340013";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.loadPlaylistMode();
        playlistExpander.repeatMode = this.loadRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio340013_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340013_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340013_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340013_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340013_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340013_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Restores the refresh item's normal look by removing its action view; refreshStarted is
     * cleared even when there is no item.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshStarted = false;
    }

    /**
     * Looks the seek bar up again and enables it only while the service plays this list. With a
     * track it sets the maximum to the duration, the position and both labels, posts the updater
     * while playing and installs a fresh listener; without a track the bar shows 0.
     */
    private void updateSeekBarState() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is written only when trackTitleView is null, which playTrack and
                // onStop arrange, so a status text shown meanwhile is not overwritten on every
                // call.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                // A position of -1 is shown as 0 and 0:00, and a duration of -1 likewise gives a
                // total of 0:00.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int duration = this.audioService.getDuration();
                String setTotalTime;
                if (duration != -1) {
                    setTotalTime = TimeFormatter.format(duration);
                }
                else {
                    setTotalTime = "0:00";
                }
                this.setTotalTime(setTotalTime);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Programmatic setProgress calls also reach this listener, with fromUser
                    // false; skipping them keeps the updater and position broadcasts from seeking
                    // the player.
                    if (!fromUser) {
                        return;
                    }
                    if (Audio340013.this.audioService == null) {
                        return;
                    }
                    // Only a drag while the service plays this list seeks; the label follows the
                    // thumb in any case.
                    if (Audio340013.this.isPlayingThisPlaylist()) {
                        Audio340013.this.audioService.seekTo(progress);
                    }
                    Audio340013.this.setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
        else {
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Selects the row, then needs an adapter item at that index and a connected service; it hands
     * over the list and sends the play action with the index. If the service is not bound, it
     * binds with the same intent and leaves the seek bar to onServiceConnected.
     */
    private void playTrack(final int currentIndex) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(currentIndex) : null) == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.currentPlaylist);
        this.audioService.trackIndex = 0;
        this.audioService.setAutoPlay(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", currentIndex);
        this.startService(intent);
        this.trackTitleView = null;
        if (!this.audioServiceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updateSeekBarState();
    }

    /**
     * Only 1, 2 and 4 are valid sound types, so the alarm menu action 3 is turned into 4 before
     * reaching here; any other value throws IllegalArgumentException.
     */
    private String soundTypeName(final int soundType) {
        int nameId = 0;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                nameId = R.string.ringtone;
                break;
            }
            case 2: {
                nameId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameId);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF ends
     * tinted with inactiveColor and both repeating modes with activeColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.activeColor;
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.activeColor;
                break;
            }
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint, while SHUFFLE keeps the current
     * drawable and tints it with activeColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case SHUFFLE: {
                color = this.activeColor;
                break;
            }
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks the view up on first use and keeps it; when the layout has no such view the text is
     * dropped.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a list present, a valid row, not a live
     * stream, and for ringtones a phone. Each failure shows its own toast. The sound type is
     * 1, 2 or 4.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other state, read-only
        // included, stops here with a toast naming the sound type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (this.currentPlaylist.isValidIndex(trackIndex)) {
            item = this.currentPlaylist.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // The telephony check applies only to ringtones; notification and alarm sounds pass.
        if (!this.hasPhoneService() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist folder and the sound type, and
        // reports back with RINGTONE_SET or ERROR broadcasts.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
    }

    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog any other way goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * With a menu item the progress view is set now; without one refreshStarted is set so
     * onCreateOptionsMenu applies it once the item exists.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshStarted = false;
        }
        else {
            this.refreshStarted = true;
        }
    }

    /**
     * A null uri counts as not new; any other uri is new unless it equals lastFailedUrl.
     */
    private boolean isNewUrl(final String uri) {
        return uri != null && !uri.equals(this.lastFailedUrl);
    }

    /**
     * Records the request, then checks the external storage write permission. Without it, a
     * rationale dialog or a direct request follows, with the action as request code, and
     * onRequestPermissionsResult finishes the job; with it, the sound is set at once, mapping
     * action 3 to sound type 4, and the request is cleared.
     */
    private void saveWithPermission(final int pendingRequestType, final int pendingTrackIndex) {
        this.pendingRequestType = pendingRequestType;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio340013.this.pendingRequestType = -1;
                                Audio340013.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field when the button is
                                // tapped, which still holds the action recorded above unless the
                                // request was dropped meanwhile.
                                ActivityCompat.requestPermissions(Audio340013.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio340013.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Audio340013.this.pendingRequestType = -1;
                                Audio340013.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio340013.this.pendingRequestType = -1;
                        Audio340013.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
        }
        else {
            switch (pendingRequestType) {
                case 1: {
                    this.setAsSound(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingTrackIndex, 4);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * -1 takes activeColor from the toolbar theme's text color, and when the theme attribute
     * resolves to 0 the previous activeColor stays. inactiveColor is the same theme's secondary
     * text color, or equals activeColor when there is no such theme; controls and texts get
     * activeColor and both indicators inactiveColor.
     */
    private void applyTheme(int activeColor) {
        if (activeColor == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.activeColor = activeColor;
            }
        }
        else {
            this.activeColor = activeColor;
        }
        this.inactiveColor = this.activeColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }
        final ImageView playImage = (ImageView)this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        final ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView)this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Shows exactly one of play and pause; pause appears only when the service is playing and the
     * list it plays is this one.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing;
        if (isPlaying && this.isPlayingThisPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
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
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so repeated taps replace its text.
            // Null or empty text shows nothing.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the list, redraws the indicator, stores REPEAT_MODE and
     * shows the text if there is any; menu callers pass null, so they show no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Shuffles this list, then the service's list when there is no local list or its order differs
     * from this one; when both are one instance or already share an order, the service list is not
     * shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !playlist.hasSameOrder(this.currentPlaylist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this list, then updates the controls
     * according to the action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio340013.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant for Enum.valueOf. Preparing
                // shows the title and the pause button and resets the time, Stopped resets bar and
                // time and shows play, Playing refreshes the seek bar, and Paused shows play and
                // starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio340013.this.audioService != null) {
                            Audio340013.this.setTrackTitle(Audio340013.this.audioService.getNowPlayingText());
                        }
                        Audio340013.this.updatePlayPauseButtons(true);
                        if (Audio340013.this.progressAnimator != null && Audio340013.this.currentTimeView != null) {
                            Audio340013.this.progressAnimator.stop();
                            Audio340013.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio340013.this.seekBar != null) {
                            Audio340013.this.seekBar.setProgress(0);
                        }
                        Audio340013.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio340013.this.seekBar == null) {
                            Audio340013.this.seekBar = (SeekBar)Audio340013.this.findViewById(R.id.seekbar);
                        }
                        if (Audio340013.this.seekBar != null) {
                            Audio340013.this.seekBar.setProgress(0);
                        }
                        Audio340013.this.setCurrentTime("0:00");
                        Audio340013.this.updatePlayPauseButtons(false);
                        if (Audio340013.this.progressAnimator != null && Audio340013.this.currentTimeView != null) {
                            Audio340013.this.progressAnimator.stop();
                            Audio340013.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On Stopped the title is cleared unless it already shows the no_track
                        // text.
                        if (Audio340013.this.statusText != null && !Audio340013.this.statusText.equals(Audio340013.this.getString(R.string.no_track))) {
                            Audio340013.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio340013.this.updateSeekBarState();
                        Audio340013.this.updatePlayPauseButtons(true);
                        if (Audio340013.this.progressAnimator != null && Audio340013.this.currentTimeView != null) {
                            Audio340013.this.progressAnimator.stop();
                            Audio340013.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        Audio340013.this.updatePlayPauseButtons(false);
                        if (Audio340013.this.progressAnimator != null) {
                            Audio340013.this.progressAnimator.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows are redrawn after every state change, whichever state arrived.
                final RecyclerView.Adapter adapter = Audio340013.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and label to the SEEK_POSITION extra, 0 when it
                // is absent, and does nothing while the seek bar is null.
                if (Audio340013.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    Audio340013.this.seekBar.setProgress(position);
                    Audio340013.this.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // An empty or absent text shows no_track; a non-empty text arriving while the
                // service is stopped clears the title unless it already shows no_track.
                if (text == null || text.length() == 0) {
                    text = Audio340013.this.getString(R.string.no_track);
                }
                else if (Audio340013.this.audioService != null && Audio340013.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio340013.this.statusText != null && !Audio340013.this.statusText.equals(Audio340013.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio340013.this.setTrackTitle(text);
            }
            else {
                // TRACK_CHANGED causes no change here.
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; an ERROR broadcast without one changes
                    // nothing.
                    final String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio340013.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * The activity field must be set before execute, because doInBackground reads its fields once,
     * at its start, on a background thread. The result says whether any cache entry changed; onPostExecute redraws
     * the rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio340013 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.currentPlaylist;
            final AudioCacheService audioCacheService = this.activity.audioCacheService;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            // Without a list or the cache service nothing is checked and the result is false.
            if (playlist != null && audioCacheService != null) {
                // The first setting decides whether saved flags survive: a saved item loses its
                // flag when the setting is off, its uri is null or empty, or no file exists at
                // getItemPath. For example with the setting on and the file gone,
                // setItemSaved(uri, false) runs and onPostExecute redraws the rows.
                final boolean autoClean = CacheSettings.isCacheEnabled();
                // With the second setting on, items still QUEUED are downloaded again without
                // autoplay, skipping live streams and items that are not downloadable.
                final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list the empty item stands in for the current
                    // one, and sameAs being false keeps the current-item branch below from
                    // running.
                    final AudioItem current = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so a task replaced by a newer one
                    // stops early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(current);
                            if (audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.saved && !(autoClean && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists())) {
                                    audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !isCurrentItem)) {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (sameAs && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the saved-flag check runs.
                    final int count = playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem audioItem = playlist.getItem(j);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).saved && !(autoClean && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists())) {
                                audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                final AudioCacheService service = audioCacheService;
            }
            // The flag is boxed because the task's result type is untyped.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; the rows are redrawn only when an entry
         * changed and the activity's recycler view exists.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into list updates: LOADED and EXPANDED install the new
     * list, NOT_LOADED starts an expansion, and an ERROR with the expanding status hides the
     * progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service gets the list is decided before currentPlaylist is replaced,
                // because it compares the service's list with the old one; a service with no list
                // also qualifies.
                final boolean updateService = Audio340013.this.audioService != null && (Audio340013.this.audioService.getPlaylist() == null || Audio340013.this.audioService.getPlaylist().isSameAs(Audio340013.this.currentPlaylist));
                final Playlist.RepeatMode repeatMode = Audio340013.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio340013.this.loadPlaylistMode();
                final Playlist loadedPlaylist = Audio340013_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio340013.this.currentPlaylist = loadedPlaylist;
                    // The saved preferences override whatever modes the loaded list carries.
                    Audio340013.this.currentPlaylist.repeatMode = repeatMode;
                    Audio340013.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio340013.this.syncWithServicePlaylist(Audio340013.this.currentPlaylist);
                    Audio340013.this.refreshList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (Audio340013.this.audioCacheService != null) {
                        if (Audio340013.this.cacheSyncTask != null) {
                            Audio340013.this.cacheSyncTask.cancel(true);
                        }
                        Audio340013.this.cacheSyncTask = new CacheSyncTask();
                        Audio340013.this.cacheSyncTask.activity = Audio340013.this;
                        Audio340013.this.cacheSyncTask.execute();
                    }
                    Audio340013.this.updateShuffleIndicator(Audio340013.this.loadPlaylistMode());
                    Audio340013.this.updateRepeatIndicator(Audio340013.this.loadRepeatMode());
                    // A loaded list is written back to its file; the EXPANDED branch has no such
                    // step, as expandPlaylist asks the manager to save after expanding.
                    Audio340013.this.savePlaylist();
                    if (updateService) {
                        Audio340013.this.audioService.setPlaylist(Audio340013.this.currentPlaylist);
                        Audio340013.this.audioService.trackIndex = 0;
                    }
                    Audio340013.this.updateSeekBarState();
                    // Restores the paused blink when the service holds this list paused.
                    if (Audio340013.this.audioService != null && Audio340013.this.isPlayingThisPlaylist() && Audio340013.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio340013.this.progressAnimator != null) {
                        Audio340013.this.progressAnimator.start();
                    }
                }
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that did not succeed starts an expansion from the resource arrays.
                Audio340013.this.expandPlaylist();
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Audio340013.this.audioService != null && (Audio340013.this.audioService.getPlaylist() == null || Audio340013.this.audioService.getPlaylist().isSameAs(Audio340013.this.currentPlaylist));
                final Playlist.RepeatMode repeatMode = Audio340013.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio340013.this.loadPlaylistMode();
                final Playlist loadedPlaylist = Audio340013_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio340013.this.currentPlaylist = loadedPlaylist;
                    Audio340013.this.currentPlaylist.repeatMode = repeatMode;
                    Audio340013.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio340013.this.syncWithServicePlaylist(Audio340013.this.currentPlaylist);
                    Audio340013.this.refreshList();
                    if (Audio340013.this.audioCacheService != null) {
                        if (Audio340013.this.cacheSyncTask != null) {
                            Audio340013.this.cacheSyncTask.cancel(true);
                        }
                        Audio340013.this.cacheSyncTask = new CacheSyncTask();
                        Audio340013.this.cacheSyncTask.activity = Audio340013.this;
                        Audio340013.this.cacheSyncTask.execute();
                    }
                    Audio340013.this.updateShuffleIndicator(Audio340013.this.loadPlaylistMode());
                    Audio340013.this.updateRepeatIndicator(Audio340013.this.loadRepeatMode());
                    if (updateService) {
                        Audio340013.this.audioService.setPlaylist(Audio340013.this.currentPlaylist);
                        Audio340013.this.audioService.trackIndex = 0;
                    }
                }
                // The progress view is hidden even when no list arrived.
                Audio340013.this.hideRefreshAction();
                return;
            }
            // Only ERROR broadcasts reach the status switch; ERROR_EXPANDING hides the progress
            // view, while saving and loading errors and other statuses leave the screen as it is.
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340013.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            Audio340013.this.hideRefreshAction();
                            return;
                        }
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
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
