/*
 * Shows a playlist of audio tracks in a list, with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService rather than playing audio
 * itself. onStart binds AudioService and AudioCacheService and registers broadcast receivers;
 * onStop saves state, unbinds and unregisters them, so nearly all playback state reaches the
 * screen through service callbacks and broadcasts. The playlist is either built at once from
 * resource arrays or loaded and expanded by the playlist manager service, whose result broadcasts
 * swap it in and hand it to the player. Per-row context menus set a track as ringtone,
 * notification or alarm sound after permission steps, share it, manage its cached download, or
 * show its metadata through a progress dialog and an info dialog.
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
 * Acts as the PlaylistAdapter's row-click and context-menu listener and as the click listener for
 * every music-control button, so list taps, long presses and control taps all come back into
 * onItemClick, onCreateItemContextMenu and onClick of this class. Shuffle and repeat modes are
 * kept in a shared preferences file and read back on demand, not held in fields.
 */
public class Audio340033 extends AndromoActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track string when deciding whether to blank the title on stop.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate resolves it from ThemeColors; it picks the app name used in the
     * fallback share text.
     */
    int themeId;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It survives recreation through the
     * bundle and is reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    private int musicControlsColor;
    /**
     * These track-info strings are filled by fillTrackInfo and read by onPrepareDialog for dialog
     * 2. fillTrackInfo always sets artist, album and year to "", so those sections are hidden for
     * any lookup made in this class.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set false in onCreate. When true, onServiceConnected or refreshList starts track 0 and then
     * clears it.
     */
    private boolean resumePending;
    /**
     * True while the info dialog is open; its OK button and cancel clear it. In onCreate a
     * restored true value makes loadPlaylist accept only a zero-age saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up. It must be set before showDialog(3), is parcelled under
     * "GettingTrackInfo", and is cleared once the result is posted or the lookup is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * A live stream whose URL equals this value is shown with an empty result instead of a new
     * network lookup. It is saved under "LastBad7Html".
     */
    volatile String lastFailedUrl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean isRetained;
    /**
     * The activity's own playlist. isPlaylistPlaying compares it with the service's, and it is
     * replaced by the service's object on connect or by the manager's result after a load or
     * expand.
     */
    private Playlist playlist;
    private PlaylistLoader cacheSession;
    /**
     * At most one sync task is held here. It is cancelled in onStop and before a new one starts
     * after a playlist arrives.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Remembers a refresh-progress request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the spinner later; stopRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Computed from the track-type and track-file resource arrays. It chooses between building the
     * playlist in place and going through the manager service, and gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    private MenuItem refreshMenuItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The pending pair holds a sound request while permission dialogs or the system settings
     * screen are open; -1 means nothing pending. The type (1, 2 or 3) doubles as the permission
     * request code, and every exit path resets both to -1.
     */
    private int pendingRingtoneType;
    private int pendingItemIndex;
    /**
     * Read from the default display in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy; callers check
     * it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The constructor value is kept until applyThemeColors runs. Primary tints the transport
     * buttons, the texts and the active mode indicators; secondary tints inactive shuffle and
     * repeat indicators.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested marks
     * that a bind was issued; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Non-null only between the cache connection and onStop; several menu actions fall back to
     * explicit intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Each receiver field is non-null exactly while registered: onStart registers when null and
     * onStop unregisters and nulls it, so one start never registers a receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These option flags start true in the constructor. They decide which context-menu entries are
     * added and whether a chosen entry acts.
     */
    private boolean ringtoneOptionEnabled;
    private boolean notificationOptionEnabled;
    private boolean alarmOptionEnabled;
    private boolean shareOptionEnabled;
    private boolean shareMenuVisible;
    /**
     * Flipped on every blink tick to alternate the elapsed time between shown and hidden.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * Created in the constructor and bound to that thread's looper; task callbacks post dialog
     * work through it.
     */
    private final Handler handler;
    private static boolean initialized = true;
    /**
     * Shared by every instance; shouldShowAds asks it whether ads may show.
     */
    private static AdPolicy adGate = new AdPolicy();

    /**
     * On connect the activity and the service settle on one playlist: a non-empty service playlist
     * that isSameAs ours is adopted, a different non-empty one is left alone, and an empty or
     * missing one receives ours.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, whose serviceReference yields the AudioService
            // instance.
            Audio340033.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio340033.this.serviceBound = true;
            // Runs before the playlist sync so the seek bar, times and play/pause buttons reflect
            // whatever track the service already has.
            Audio340033.this.updateSeekBar();
            // onStop stops the blink timer, so reconnecting to a service that is paused on this
            // playlist must start it again.
            if (Audio340033.this.isPlaylistPlaying() && Audio340033.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio340033.this.startBlinking();
            }
            if (Audio340033.this.playlist != null && Audio340033.this.audioService != null) {
                Playlist servicePlaylist = Audio340033.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio340033.this.playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's own object means later index changes and shuffles
                        // here act on the list the player uses.
                        Audio340033.this.playlist = servicePlaylist;
                        // Every hand-over in this class resets trackIndex to 0 and turns autoplay
                        // off, so the player does not start on its own.
                        Audio340033.this.audioService.trackIndex = 0;
                        Audio340033.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio340033.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio340033.this.audioService.setPlaylist(Audio340033.this.playlist);
                    Audio340033.this.audioService.trackIndex = 0;
                    Audio340033.this.audioService.setAutoPlay(false);
                }
                // A resume requested before the service was ready starts from the first track
                // here, once, and the flag is cleared.
                if (Audio340033.this.resumePending) {
                    Audio340033.this.playTrackAt(0);
                    Audio340033.this.resumePending = false;
                }
            }
            // Reads the saved modes, so the indicators show preferences even when no playlist was
            // synced.
            Audio340033.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            Audio340033.this.serviceBound = false;
        }
    };

    /**
     * On connect it asks the cache service to load this activity's cache file and starts the sync
     * task unless one is held; on disconnect it drops the bound flag and the cache session.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio340033.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio340033.this.cacheServiceBound = true;
            Audio340033.this.audioCacheService.queueLoad("Audio340033_cache.dat");
            // The null check keeps a second sync task from starting while one runs; onStop nulls
            // the field after cancelling.
            if (Audio340033.this.cacheUpdateTask == null) {
                Audio340033.this.cacheUpdateTask = new CacheUpdateTask();
                Audio340033.this.cacheUpdateTask.activity = Audio340033.this;
                Audio340033.this.cacheUpdateTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio340033.this.cacheServiceBound = false;
            Audio340033.this.cacheSession = null;
        }
    };

    // Keeps the seek bar and the elapsed time in step with playback, once a second.
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop ends when either reference is null; onStop nulls seekBar, so a pending tick
            // after stop does nothing.
            if (Audio340033.this.audioService != null && Audio340033.this.seekBar != null) {
                int position = Audio340033.this.audioService.getPosition();
                // -1 means the service has no position. It is still passed to setProgress, which
                // ProgressBar clamps into its range, and the text shows "0:00".
                if (position != -1) {
                    Audio340033.this.seekBar.setProgress(position);
                    Audio340033.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio340033.this.seekBar.setProgress(position);
                    Audio340033.this.setCurrentTimeText("0:00");
                }
                // The runnable re-posts itself only while playing, so pause or stop ends the loop;
                // updateSeekBar starts it again on the next Playing state.
                if (Audio340033.this.audioService.isPlaying()) {
                    Audio340033.this.seekBar.postDelayed(Audio340033.this.seekUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Sets the -1 sentinels for theme, pending sound request and display rotation, starts with the
     * STREAM player type, enables every row option, and creates the handler on the constructing
     * thread.
     */
    public Audio340033() {
        themeId = -1;
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneOptionEnabled = true;
        notificationOptionEnabled = true;
        alarmOptionEnabled = true;
        shareOptionEnabled = true;
        shareMenuVisible = true;
        blinkVisible = false;
        handler = new Handler();
        // Blinks the elapsed time while playback is paused.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Ticks that arrive before the time view has been looked up change nothing, not
                // even the blink flag.
                if (Audio340033.this.currentTimeView != null) {
                    // The time view alternates between VISIBLE and INVISIBLE on successive
                    // ticks. INVISIBLE keeps its space, so the layout does not shift while
                    // blinking.
                    if (Audio340033.this.blinkVisible) {
                        Audio340033.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio340033.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio340033.this.blinkVisible = !Audio340033.this.blinkVisible;
                }
            }
        });
        displayRotation = -1;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio340033_activity_title);
    }

    /**
     * Reads the activity class list from a string-array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 for backgroundColor keeps the layout's own color for the music controls. foregroundColor
     * goes to applyThemeColors, where -1 means "take it from the toolbar theme".
     */
    @Override
    protected final void applyColors(final int backgroundColor, final int foregroundColor) {
        // A -1 background skips the music controls entirely, so their layout color stays.
        if (backgroundColor != -1) {
            this.musicControlsColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.musicControlsColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    /**
     * For example, with color -1 and a toolbar theme present, primary becomes that theme's text
     * color and secondary its secondary text color derived from primary. With no toolbar theme
     * attribute (resolved id 0) primary keeps its previous value and secondary equals it.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int resolveStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolveStyle != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveStyle));
            }
        } else {
            this.primaryColor = color;
        }
        // Secondary starts equal to primary so that without a toolbar theme the mode indicators
        // get the same tint as the buttons.
        this.secondaryColor = this.primaryColor;
        final int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), this.primaryColor);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // These indicator tints are provisional; updateShuffleIndicator and
            // updateRepeatIndicator later pick primary or secondary by mode.
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getAnalyticsEventName();
        this.getString(R.string.Audio340033_activity_title);
    }

    /**
     * Moves the playlist's current index first so the list shows the selection, then returns
     * unless the adapter has an item at that index. With a service it hands over the playlist and
     * starts it with the play action and a TRACK_INDEX extra; without a service only the selection
     * changes.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(currentIndex) : null) == null) {
            return;
        }
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            // An explicit intent carrying the service's own play action; startService keeps
            // playback going independently of this activity's binding.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Nulling the cached title view makes the next updateSeekBar refresh the title from
            // the service's now-playing text, because it only sets the title when that reference
            // is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // bindRequested stops onStart from issuing a
                // second bind while this one is in flight.
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        // The gate is asked with the "none" placement key each time ads are considered.
        return Audio340033.adGate.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh, the banner is loaded again into the content ad layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout() {
        // Inflates audio_main, which holds the recycler, the controls stub and the ad layout this
        // class looks up.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
        // every item id carries the row position, which onContextItemSelected reads back. An
        // invalid position gives an empty menu.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            // The info entry needs an actual item; without one only the generic header appears,
            // though the sound and share entries are still added.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, so devices without a phone radio never see that
            // entry.
            if (this.ringtoneOptionEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationOptionEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmOptionEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareOptionEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The request code is whatever setRingtoneWithPermission stored as pendingRingtoneType: 1, 2
     * or 3. Code 3 maps to sound type 4, the value getSoundTypeName expects for an alarm.
     * Permission counts as granted only when the first result is PERMISSION_GRANTED. An empty
     * result array is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared after any result, including request codes passed to super.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * then telephony for ringtones. Each failure shows a long toast and stops there. The work
     * itself is handed to SetRingtoneService along with the item, the playlist folder and the
     * sound type.
     */
    private void setItemAsSound(final int itemIndex, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            // isValidIndex guards getItem, so an out-of-range index ends in the could-not-get
            // toast.
            final AudioItem item = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only type 1 needs telephony; notification and alarm sounds go ahead on phone-less
            // devices.
            if (!this.hasTelephony() && soundType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // Items are passed to SetRingtoneService as extras; its outcome comes back as
            // RINGTONE_SET or ERROR broadcasts.
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
            this.startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names. Type 3 or any other value throws
     * IllegalArgumentException, so callers must turn the alarm request code 3 into 4 first.
     */
    private String getSoundTypeName(final int soundType) {
        final int resId;
        switch (soundType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(resId);
    }

    /**
     * The item id is the row position for every group here. Groups 1–4 and 6 match
     * onCreateItemContextMenu; the rest pause, stop, reset progress, play or manage the cached
     * download of the chosen row.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // When WRITE_SETTINGS is held (always true below API 23) the flow moves to the
            // storage-permission step; otherwise a dialog leads to the system settings screen. The
            // entry is consumed even when the option is disabled.
            case 1: {
                if (this.ringtoneOptionEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                return true;
            }
            case 2: {
                if (this.notificationOptionEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                return true;
            }
            case 3: {
                if (this.alarmOptionEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                return true;
            }
            case 4: {
                if (this.shareOptionEnabled) {
                    // Sharing uses the item's now-playing text; when that is empty the app-name
                    // fallback is sent as plain text through ACTION_SEND.
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 16: {
                // Pause acts only on the row that is the current track of the playlist the service
                // is playing; other rows are ignored.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                // Stop follows the same rule as pause: only the current row of the playing
                // playlist reaches the service.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // With the cache service bound the file is deleted directly; otherwise an
                        // explicit DELETE intent carrying the URI goes through the application
                        // context.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                        this.startService(intent);
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Downloads apply only to downloadable, non-live items. Group 11 asks for
                    // autoplay after download and group 12 does not, through the third argument or
                    // the AUTOPLAY extra.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri, false, true);
                            break;
                        }
                        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                        this.startService(intent);
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri, false, false);
                            return true;
                        }
                        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
                        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                return true;
            }
            // Cancelling works only while the cache service is bound. There is no intent fallback
            // here.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 18: {
                // Resets the stored listening progress to 0. For the current row of the playing
                // playlist the player also seeks to 0; for other rows only the cache record
                // changes, and only then is the list redrawn.
                if (this.audioService != null && this.playlist != null) {
                    boolean listChanged = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        listChanged = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 14:
            // Groups 14 and 15 both play the row, through the same path as a tap.
            case 15: {
                this.playTrackAt(itemId);
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // The item must be stored before showDialog(3), because onPrepareDialog
                        // for that id reads it to start the lookup.
                        this.pendingTrackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        getAnalyticsEventName();
        this.getString(R.string.Audio340033_activity_title);
        return true;
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is recorded even when the view cannot be found, so onSaveInstanceState can still
     * keep the text.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The view reference is looked up once and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list is
     * set up before any playlist reaches refreshList, and bundle flags are restored before the
     * playlist path is chosen.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setActivityTitle(R.string.Audio340033_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes never resize the recycler, so layout passes are skipped on updates.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
        if (this.themeId == -1) {
            this.themeId = ThemeColors.getThemeId(this);
        }
        // The local copy also turns true when a lookup was in progress, so a pending lookup counts
        // as showing info when choosing the playlist's maximum age.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastFailedUrl = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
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
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.resumePending = false;
        // When the manager is not already loading or expanding: expandable playlists are loaded
        // from the saved JSON through the manager, and others are built here from resource arrays
        // with the saved modes. When it is busy, the screen waits for its broadcast and shows
        // progress if it is expanding.
        if (!Audio340033_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio340033_track_types, R.array.Audio340033_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 86,400,000 ms (24 hours) old; with
                // the info dialog showing or pending, the maximum age is 0.
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id, source and owner as expandPlaylist sets, so both paths describe this
                // activity's playlist.
                expander.id = "Audio340033/playlist_817945_548182_340033";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio340033_track_files, R.array.Audio340033_track_titles, R.array.Audio340033_track_descriptions, R.array.Audio340033_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; a restored bundle already carries them.
            if (bundle == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio340033_track_types, R.array.Audio340033_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Audio340033_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes all control colors from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Reads PLAYLIST_MODE from the shared activity preferences, defaulting to SEQUENTIAL. valueOf
     * never returns null, so the playlist and service fallbacks run only when getSharedPreferences
     * returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same pattern as getPlaylistMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode repeatMode;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Runs only once the time view is known, and always leaves it visible so a stop between ticks
     * cannot keep the time hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Both indicators are redrawn from the saved preferences.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getPlaylistMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * This is false when the cache service is unbound or the URL is null or empty. It touches the
     * file system.
     */
    private boolean isCachedOnDisk(final String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getItemPath(url)).exists();
    }

    /**
     * For example, title "T", artist "R" and album "L" give "T (R, L)", and with only a year "Y"
     * the result is "T (Y)". Without a title, the URL is used. When shouldShowUrl is true, the URL
     * is appended after a space. A non-empty result is wrapped in the listening_to string; with
     * nothing to describe, the result is "".
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String label = title;
                if (hasArtist || hasAlbum || hasYear) {
                    label = title + " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                result = label;
                if (audioItem.isRemote()) {
                    String prefix = label;
                    if (label.length() > 0) {
                        prefix = label + " ";
                    }
                    result = prefix + audioItem.uri;
                }
            } else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return result.length() > 0 ? this.getString(R.string.listening_to, result) : "";
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tint; SHUFFLE keeps the current icon in
     * the primary tint, so an active mode stands out.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in secondary tint, ONE_TRACK the repeat-one icon in primary, and
     * ALL_TRACKS the repeat icon in primary; the last SRC_IN filter set decides the final tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Menu actions for the whole playlist. Shuffle choices also return the base class's result;
     * repeat choices act only when a playlist exists; refresh saves the scroll position before
     * re-expanding.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This action always just shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String text = "";
                // Share text comes first from the service's now-playing text (unless it is the
                // no_track text), then from the playlist's current item, and finally from the app
                // name. For a remote item the URI is appended after a space.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String prefix = text;
                        if (text.length() > 0) {
                            prefix = text + " ";
                        }
                        text = prefix + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ThemeColors.getAppName(this, this.themeId));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    break;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    break;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    break;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.refresh: {
                // Storing the visible row first lets refreshList return to it when the expanded
                // list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getString(R.string.Audio340033_activity_title);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                if (!super.onOptionsItemSelected(menuItem)) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling the service's
     * copy only when there is no activity playlist or hasSameOrder reports a different order. The
     * mode is persisted with commit, which writes synchronously, and a toast shows only when a
     * message is given, as the indicator button does.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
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
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The service is told through its setter, while the activity's playlist field is set
        // directly.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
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
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * A single Toast is reused, so rapid taps replace its text instead of queuing several toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void setRingtoneWithPermission(final int pendingRingtoneType, final int pendingItemIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingItemIndex = pendingItemIndex;
        // Without the permission, a rationale dialog is
        // shown first when the system asks for one.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Using pendingRingtoneType
                                // as the request code lets onRequestPermissionsResult tell
                                // ringtone, notification and alarm apart. Any other button drops
                                // the pending request.
                                ActivityCompat.requestPermissions(Audio340033.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio340033.this.pendingRingtoneType);
                                return;
                            }
                            default: {
                                Audio340033.this.pendingRingtoneType = -1;
                                Audio340033.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio340033.this.pendingRingtoneType = -1;
                        Audio340033.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
            return;
        }
        // Reached only with the storage permission held; the alarm code 3 becomes sound type 4
        // here.
        switch (pendingRingtoneType) {
            case 1: {
                this.setItemAsSound(pendingItemIndex, 1);
                break;
            }
            case 2: {
                this.setItemAsSound(pendingItemIndex, 2);
                break;
            }
            case 3: {
                this.setItemAsSound(pendingItemIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Pending state is cleared only on this path; the request paths keep it for
        // onRequestPermissionsResult.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Stores the pending request and asks first; OK opens the system screen for changing system
     * settings, while the negative button or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int pendingRingtoneType, final int pendingItemIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingItemIndex = pendingItemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens this app's own entry on that screen.
                        intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
                        // The result comes back in onActivityResult with request code 50.
                        Audio340033.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio340033.this.pendingRingtoneType = -1;
                        Audio340033.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio340033.this.pendingRingtoneType = -1;
                Audio340033.this.pendingItemIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; below that the manifest permission is
        // enough, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The same listener serves OK and Cancel, so it must tell them apart by the which argument;
     * BUTTON_POSITIVE is the OK button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Code 50 comes only from requestWriteSettingsPermission. The outcome is judged by calling
        // canWriteSettings again rather than by the result code. On success, the storage
        // permission step runs next for the same pending item.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Resumes only when both pending values survived; otherwise nothing happens even
                // if permission was granted.
                if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingItemIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Pause is shown only when playing and the service holds this playlist; in every other case,
     * play is shown. GONE lets the two buttons share one slot.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-finds the seek bar each call. It is enabled only while the service holds this playlist;
     * the maximum is the track duration, the times are refreshed, and the tick loop starts when
     * playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // Maximum and progress use the same unit as getPosition and getDuration, and
                    // both are shown through TimeFormatter.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    this.setCurrentTimeText(text);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        // The fromUser check keeps programmatic updates from the tick loop and
                        // position broadcasts from seeking the player back.
                        if (fromUser && Audio340033.this.audioService != null) {
                            if (Audio340033.this.isPlaylistPlaying()) {
                                Audio340033.this.audioService.seekTo(progress);
                            }
                            Audio340033.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Play hands the playlist and its current index to the service. Prev and next go to the
     * service when it plays this playlist; otherwise they only move the local selection and redraw
     * the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.trackIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // For example, current index 3 sends TRACK_INDEX 3; without a playlist it sends 0.
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEventName();
                this.getString(R.string.Audio340033_activity_title);
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on the saved
            // mode rather than the playlist's field.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, toasting the new
            // state each time.
            switch (this.getRepeatMode()) {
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
                default: {
                    break;
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs ours, whatever its playback state;
     * it gates broadcasts, prev and next, and the seek bar.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * maxAgeMillis is the maximum accepted age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.action.LOAD", null, this, Audio340033_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340033_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Hands the manager a playlist built with only id, source, modes and owner, plus the resource
     * array ids to fill it, and asks it to save after expanding. Progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio340033_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340033/playlist_817945_548182_340033";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // Set before startService so the playlist is in place before the manager handles the
        // intent.
        Audio340033_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340033_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340033_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340033_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340033_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340033_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * The first fully visible row is stored, or 0 when none is fully visible, and refreshList
     * scrolls back to it. getPreferences(MODE_PRIVATE) is private to this activity class.
     */
    private void savePlaylistState() {
        // Also stores the playback state name and current track index when a playlist exists.
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the track that is currently playing.
    private void replaceTracksFrom(final Playlist newPlaylist) {
        // If the service's playlist matches ours, only the state is copied. If it is a different
        // playlist, nothing changes. Otherwise the playing track's index is carried over: its
        // index in the old copy when that entry is the item playing, else a lookup in the new list
        // by item and then by URI. The result is kept only if valid.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Static preparation runs before the playlists are compared.
                Playlist.prepare();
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
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows show the right status
                // after the swap.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each trip to the background stores the visible row and the current track.
        this.savePlaylistState();
        this.isRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A lookup in progress is parcelled so it can resume after recreation.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // last stored value is saved.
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
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * For expandable playlists the manager's status decides: EXPANDED expands again, SAVED reloads
     * with the 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.resume();
            final PlaylistStatus playlistStatus = Audio340033_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless already bound or a bind is pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, paired with the unconditional unbind in
        // onStop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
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
            final IntentFilter playlistFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Brings the seek bar up to date with whatever the service was doing while stopped.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding.
        if (this.playlistIsExpandable && !Audio340033_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // onServiceConnected starts blinking again if the service is still paused.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.unbindService(this.cacheServiceConnection);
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
        // The cached views are dropped so they are looked up fresh; nulling seekBar also ends the
        // tick loop.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled and its item dropped, so no result is posted to a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Checks the submenu entry that matches each saved mode; repeat defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem;
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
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
     * "phone" is Context.TELEPHONY_SERVICE. A missing manager is treated
     * as telephony present.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh item exists only when needRefreshAction is
     * set, and a progress start requested earlier happens here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns the base class's result from createOptionsMenu with the inflater and menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across the configuration change; onPause clears it.
        this.isRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Without a refresh item yet, the progress starts once the options menu is created.
    private void startRefreshProgress() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        // Clearing the flag keeps a later menu creation from restarting the spinner.
        this.startProgressWhenReady = false;
    }

    /**
     * With a non-empty stream result, the title becomes item title, two line separators and song
     * title when the song title is non-empty; the stream section lists status, listeners, peak,
     * maximum and bitrate on separate lines. Otherwise only the item title is used and the stream
     * section stays empty and hidden.
     */
    private void fillTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
        String shoutcast;
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // For example, title "A" and song "B" with "\n" as separator give "A\n\nB"; an empty
            // song title gives "A".
            this.trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + downloadResult.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(downloadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then on the handler's thread removes the progress
     * dialog, fills the info fields, resets the scroll and opens dialog 2.
     */
    void showTrackInfoDialog(final AudioItem pendingTrackInfoItem, final DownloadResult downloadResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio340033.this.removeDialog(3);
                    Audio340033.this.fillTrackInfo(pendingTrackInfoItem, downloadResult);
                    Audio340033.this.trackInfoScrollY = 0;
                    Audio340033.this.showingTrackInfo = true;
                    Audio340033.this.showDialog(2);
                    Audio340033.this.isDifferentFromLastUrl(pendingTrackInfoItem.uri);
                }
            });
        }
    }

    /**
     * A null URL gives false; for example, "u2" against a stored "u1" is true and "u1" against
     * "u1" is false.
     */
    private boolean isDifferentFromLastUrl(final String lastBad7Html) {
        return lastBad7Html != null && !lastBad7Html.equals(this.lastFailedUrl);
    }

    /**
     * Dialog 2 fills the info sections. Each heading, line and text view is GONE when its
     * value is null or empty and VISIBLE otherwise. Dialog 3 starts the lookup for
     * pendingTrackInfoItem, which must be set before showDialog(3).
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 needs trackInfoView, which onCreateDialog sets when it first builds that
            // dialog.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text is laid
                        // out; otherwise the offset could exceed the content.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio340033.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            // The lookup kind follows the item: live streams use StreamInfoTask on the URI, assets
            // use AssetInfoTask on an asset file descriptor, and all others use FileInfoTask on
            // the URI. Each task is kept in trackInfoTask so cancelling the progress dialog can
            // stop it.
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                // For a live stream whose URL equals lastFailedUrl, no lookup runs, and the dialog
                // is shown straight away with an empty result.
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    if (this.isDifferentFromLastUrl(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final Audio340033DownloadListener streamInfoCallback = new Audio340033DownloadListener(this, pendingTrackInfoItem);
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{pendingTrackInfoItem.uri});
                        return;
                    }
                    this.showTrackInfoDialog(pendingTrackInfoItem, DownloadResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = pendingTrackInfoItem;
                final Audio340033TrackInfoListener tagInfoCallback = new Audio340033TrackInfoListener(this, pendingTrackInfoItem);
                if (pendingTrackInfoItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(tagInfoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String url = pendingTrackInfoItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // For example, folder "f" and URI "a.mp3" give "f/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio340033ShowTrackInfoRunnable(this, pendingTrackInfoItem));
                        }
                    }
                    return;
                }
                final FileInfoTask fileInfoTask = new FileInfoTask(tagInfoCallback);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{pendingTrackInfoItem.uri});
                return;
            }
            // With no pending item, for example after a restore without one, an error runnable is
            // posted.
            if (this.handler != null) {
                this.handler.post(new Audio340033TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog; its OK
     * button and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio340033.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio340033.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio340033.this.trackInfoTask != null) {
                            Audio340033.this.trackInfoTask.cancel(true);
                            Audio340033.this.trackInfoTask = null;
                            Audio340033.this.pendingTrackInfoItem = null;
                            // Removing dialog 3 makes the next showDialog(3) build a fresh dialog
                            // and run onPrepareDialog again.
                            Audio340033.this.removeDialog(3);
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
     * The playlist travels through the manager's static setter rather than the intent; only the
     * file name is an extra.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.action.SAVE", null, this, Audio340033_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340033_playlist.json");
        Audio340033_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Creates the adapter the first time and swaps the playlist afterwards, then scrolls to the
     * saved row and handles any pending resume.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio340033));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.resumePending && this.playlist != null && this.audioService != null) {
            final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Starts playback only when the service is stopped, or paused on a different playlist;
            // a service paused on this playlist stays paused.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                this.playTrackAt(0);
            }
            this.resumePending = false;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes update
     * the title, buttons, blinking and seek bar and redraw the rows; position, text and error
     * broadcasts update the seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio340033.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the time to 0:00 before any
                    // position is known.
                    case Preparing:
                        if (Audio340033.this.audioService != null) {
                            Audio340033.this.setTrackTitle(Audio340033.this.audioService.getNowPlayingText());
                        }
                        Audio340033.this.updatePlayPauseButtons(true);
                        Audio340033.this.stopBlinking();
                        if (Audio340033.this.seekBar != null) {
                            Audio340033.this.seekBar.setProgress(0);
                        }
                        Audio340033.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio340033.this.resetSeekBar();
                        Audio340033.this.updatePlayPauseButtons(false);
                        Audio340033.this.stopBlinking();
                        // Stopped blanks the title unless it already shows the no_track text.
                        if (Audio340033.this.statusText != null && !Audio340033.this.statusText.equals(Audio340033.this.getString(R.string.no_track))) {
                            Audio340033.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio340033.this.updateSeekBar();
                        Audio340033.this.updatePlayPauseButtons(true);
                        Audio340033.this.stopBlinking();
                        break;
                    case Paused:
                        Audio340033.this.updatePlayPauseButtons(false);
                        Audio340033.this.startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio340033.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio340033.this.seekBar != null) {
                    // A missing position extra counts as 0.
                    final int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    Audio340033.this.seekBar.setProgress(position);
                    Audio340033.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while
                // stopped, with a title other than no_track, is replaced by "", matching the
                // blanking on Stopped.
                if (text == null || text.length() == 0) {
                    text = Audio340033.this.getString(R.string.no_track);
                } else if (Audio340033.this.audioService != null && Audio340033.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio340033.this.statusText != null && !Audio340033.this.statusText.equals(Audio340033.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio340033.this.setTrackTitle(text);
            } else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action) && "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio340033.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's playlist, apply the saved modes, sync it with
     * the service, redraw the list and restart cache sync. LOADED also saves the playlist and
     * refreshes the seek bar; EXPANDED ends the refresh progress. NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous one.
                final boolean updateService = Audio340033.this.audioService != null && (Audio340033.this.audioService.getPlaylist() == null || Audio340033.this.audioService.getPlaylist().isSameAs(Audio340033.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio340033.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio340033.this.getPlaylistMode();
                final Playlist loadedPlaylist = Audio340033_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio340033.this.playlist = loadedPlaylist;
                    Audio340033.this.playlist.repeatMode = repeatMode;
                    Audio340033.this.playlist.shuffleMode = shuffleMode;
                    Audio340033.this.replaceTracksFrom(Audio340033.this.playlist);
                    Audio340033.this.refreshList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (Audio340033.this.audioCacheService != null) {
                        if (Audio340033.this.cacheUpdateTask != null) {
                            Audio340033.this.cacheUpdateTask.cancel(true);
                        }
                        Audio340033.this.cacheUpdateTask = new CacheUpdateTask();
                        Audio340033.this.cacheUpdateTask.activity = Audio340033.this;
                        Audio340033.this.cacheUpdateTask.execute();
                    }
                    Audio340033.this.updateShuffleIndicator(Audio340033.this.getPlaylistMode());
                    Audio340033.this.updateRepeatIndicator(Audio340033.this.getRepeatMode());
                    Audio340033.this.savePlaylist();
                    if (updateService) {
                        Audio340033.this.audioService.setPlaylist(Audio340033.this.playlist);
                        Audio340033.this.audioService.trackIndex = 0;
                    }
                    Audio340033.this.updateSeekBar();
                    if (Audio340033.this.audioService != null && Audio340033.this.isPlaylistPlaying() && Audio340033.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio340033.this.startBlinking();
                    }
                }
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is accepted, the list is built again from the resource
                // arrays.
                Audio340033.this.expandPlaylist();
            } else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Audio340033.this.audioService != null && (Audio340033.this.audioService.getPlaylist() == null || Audio340033.this.audioService.getPlaylist().isSameAs(Audio340033.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio340033.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio340033.this.getPlaylistMode();
                final Playlist loadedPlaylist = Audio340033_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio340033.this.playlist = loadedPlaylist;
                    Audio340033.this.playlist.repeatMode = repeatMode;
                    Audio340033.this.playlist.shuffleMode = shuffleMode;
                    Audio340033.this.replaceTracksFrom(Audio340033.this.playlist);
                    Audio340033.this.refreshList();
                    if (Audio340033.this.audioCacheService != null) {
                        if (Audio340033.this.cacheUpdateTask != null) {
                            Audio340033.this.cacheUpdateTask.cancel(true);
                        }
                        Audio340033.this.cacheUpdateTask = new CacheUpdateTask();
                        Audio340033.this.cacheUpdateTask.activity = Audio340033.this;
                        Audio340033.this.cacheUpdateTask.execute();
                    }
                    Audio340033.this.updateShuffleIndicator(Audio340033.this.getPlaylistMode());
                    Audio340033.this.updateRepeatIndicator(Audio340033.this.getRepeatMode());
                    if (updateService) {
                        Audio340033.this.audioService.setPlaylist(Audio340033.this.playlist);
                        Audio340033.this.audioService.trackIndex = 0;
                    }
                }
                Audio340033.this.stopRefreshProgress();
            } else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340033.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the refresh progress; the other statuses change
                    // nothing visible.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio340033.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reconciles cache records with the playlist and playback off the main thread. Saved flags are
     * cleared when caching is off or the file is gone, queued items are downloaded when prefetch
     * is on, and stale PLAYING or STREAMING records are stopped. Without a player only the
     * saved-flag check runs. It returns whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; both places that start the task set it.
         */
        Audio340033 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            final AudioCacheService cacheService = this.activity.audioCacheService;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                final boolean keepSavedEnabled = CacheSettings.isCacheEnabled();
                final boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service holds a different playlist, matches is false, so every
                    // PLAYING or STREAMING record in this list is set to STOPPED.
                    final boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem currentItem = matches ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so cancel(true) from onStop or a
                    // newer load ends the loop between items.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cacheService.hasItem(url)) {
                                final CacheItem cacheItem = cacheService.getItem(url);
                                // For example, a saved record with caching on and its file present
                                // is kept; once the file is deleted, saved becomes false and
                                // changed is set.
                                if (cacheItem.saved && !(keepSavedEnabled && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists())) {
                                    cacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.downloadFile(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrentItem)) {
                                    cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (matches && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused, such as
                                    // one still preparing, is skipped without setting changed.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int count = playlist.size();
                    changed = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem audioItem = playlist.getItem(j);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (cacheService.hasItem(url) && cacheService.getItem(url).saved && !(keepSavedEnabled && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists())) {
                                cacheService.setItemSaved(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService audioCacheService = cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Rows are redrawn only for an uncancelled run that changed something and while the
            // recycler exists.
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
