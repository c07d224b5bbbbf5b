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

import com.dradenor.MahmoudKhalilAlHusaryQuran.AudioService.PlaybackState;
import com.dradenor.MahmoudKhalilAlHusaryQuran.CacheItem.CacheState;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.RepeatMode;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the control bar through onClick, and row clicks and row context menus through
 * the two PlaylistAdapter listener interfaces, which the adapter calls back because
 * refreshTrackList passes this activity to it three times.
 */
public class Audio340030 extends AndromoActivity
                      implements View.OnClickListener,
                                 PlaylistAdapter.ContextMenuListener,
                                 PlaylistAdapter.ItemClickListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads are allowed,
     * under the key "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    // The current theme
    int themeId = -1;
    // The bottom control bar
    private int barColor;

    // The list layout manager and list view
    protected LinearLayoutManager layoutManager;
    /**
     * Both are set up in onCreate. The adapter is not attached there but by the first
     * refreshTrackList call, so code that reads recycler.getAdapter() checks the result for null.
     */
    protected RecyclerView recycler;

    // File to save the playlist to
    private static final String playlistFilename = "Audio340030_playlist.json";
    /**
     * These three receivers are non-null only while they are registered, from onStart to onStop.
     * onStart checks for null so that a receiver is not registered a second time, and onStop
     * unregisters it and nulls it again.
     */
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // The audio service that plays the audio files.
    private AudioService audioService;
    // A flag indicating if we have called bind() on the service
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop. Together with serviceBound it
     * keeps onStart from binding twice while a connection is still on its way, and it lets onStop
     * unbind a bind that has not connected yet.
     */
    private boolean serviceBinding = false;
    // The connection to the service
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs on the main thread once the audio service is bound. It takes the service object,
        // brings the controls up to date, and then settles which Playlist instance the activity
        // and the service will share.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            // The binder carries a reference to the service object itself, so this cast holds only
            // for a service that runs in the same process and returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlist is reconciled, so the seek bar and the play
            // and pause buttons show the service's current state even if the block below returns
            // nothing new.
            refreshPlaybackUi();

            // A service that is paused on this activity's list resumes the blink of the current
            // time. onStop stopped the blinker, so a paused track would otherwise show a steady
            // time after the activity returns.
            if (isPlaylistActive() && audioService.getState() == PlaybackState.Paused)
            {
                startBlinking();
            }

            // A service with no playlist, or with an empty one, is given this activity's list with
            // autoplay off and trackIndex reset to 0, so binding alone starts no sound.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                if (playlist.isSameAs(servicePlaylist))
                {
                    // When the service already plays an equivalent list, the activity adopts the
                    // service's own instance. The current index and the playback state shown in
                    // the rows then come from the list that is really playing, and the adapter is
                    // rebound to it.
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // A pending reload starts the first track now that the service exists, and the
                // flag is cleared so the reload does not happen twice.
                if (reloadPending)
                {
                    startTrack(0);
                    reloadPending = false;
                }
            }

            // The shuffle and repeat icons are drawn from the stored preferences, which take
            // precedence over any mode carried by the service's list.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Shows either the play button or the pause button. Pause is shown only when showPause is
     * requested and the service is playing this activity's list. For example, while the service
     * plays a different list, isPlaylistActive() is false and the play button stays visible even
     * if the caller passed true.
     */
    private final void updatePlayButtons(boolean showPause)
    {
        // The request is narrowed here, so that state broadcasts about someone else's list cannot
        // turn this screen's play button into pause.
        showPause = (showPause && isPlaylistActive()) ? true : false;

        // The buttons are looked up lazily. The view can also be missing, for instance if the
        // controls stub failed to inflate, so each lookup is checked for null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When true, the next time both a playlist and the audio service are available, playback
     * starts from track 0. onCreate sets it to false, and it is cleared once acted on.
     */
    private boolean reloadPending;

    // The cache (download) manager service.
    private AudioCacheService cacheService;
    // A flag indicating if we have called bind() on the cache service
    private boolean cacheBound;
    // The connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Runs when the cache service binds. It asks the service to load its saved state from the
        // cache data file, then starts a sync of item states against the current playlist.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Notify the service that we're ready to load the cache
            cacheService.queueLoad("Audio340030_cache.dat");
            // A sync is started here only if none is recorded. The playlist receivers cancel and
            // replace the task when a new list arrives, and onStop clears the field so the next
            // bind starts a fresh sync.
            if (cacheSyncTask == null)
            {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio340030.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // loadTask is dropped together with the cache binding.
            loadTask = null;
        }
    };

    // The next track to set as ringtone/notification/alarm
    private int pendingType = -1;
    /**
     * Holds a set-as-sound request across permission dialogs and the system settings screen.
     * pendingType is the menu type (1 ringtone, 2 notification, 3 alarm) and also serves as the
     * permission request code. pendingTrack is the row index. -1 in both means nothing is pending.
     */
    private int pendingTrack = -1;

    // The player type to use in this activity
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader loadTask;

    // A reusable toast for status messages
    private Toast statusToast = null;

    // True if we need to expand the playlist's generated tracks
    private boolean playlistExpandable;

    // Buttons in the main controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    // The playlist
    private Playlist playlist;

    // A menu item to display a progress spinner while expanding the playlist
    private MenuItem refreshMenuItem;
    // True to start a progress spinner when the refresh
    // menu item becomes available
    private boolean progressWhenReady;
    // True to invalidate the refresh menu item when the menu
    // becomes available
    private boolean needRefresh;

    // The currently selected track
    private TextView titleView;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is absent, saved
     * in the instance state, and compared against the no_track string to decide whether a stopped
     * track's title should be cleared.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily by resetProgress and again on each refreshPlaybackUi call. onStop sets it
     * to null, so a new view hierarchy is picked up after a restart.
     */
    private SeekBar seekBar;

    // The active and inactive control colors
    private int shuffleColor = 0xdfffffff;
    /**
     * shuffleColor holds the accent used for active controls and for the text of the control bar,
     * and repeatColor the secondary tint used for inactive indicators. applyAccentColor replaces
     * both start values.
     */
    private int repeatColor = 0xdfffffff;

    // Control capabilities
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the entries that onCreateItemContextMenu adds and the handling of the
     * same groups in onContextItemSelected. All of them start out true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it with the accent. SEQUENTIAL
     * and any other mode put back the plain shuffle drawable and tint it with the secondary color,
     * so the button reads as off.
     */
    private final void updateShuffleIcon(ShuffleMode mode)
    {
        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(repeatColor,
                                                 PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(shuffleColor,
                                                 PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(repeatColor,
                                                 PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the drawable and the tint from the repeat mode. ONE_TRACK shows the repeat-one icon in
     * the accent color, ALL_TRACKS shows the plain repeat icon in the accent color, and OFF or
     * anything else shows the plain icon in the secondary color.
     */
    private final void updateRepeatIcon(RepeatMode mode)
    {
        ImageView repeatButton =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(shuffleColor,
                                                PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this,
                                           R.attr.colorPrimary));
                    repeatButton.setColorFilter(shuffleColor,
                                                PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(repeatColor,
                                                PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(repeatColor,
                                                PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes are read from the named preferences, not from the playlist, so the icons follow
     * what setShuffleMode and setRepeatMode last stored.
     */
    private final void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to the activity's list and to the service's list, redraws the icon, stores
     * the mode, and optionally shows a toast. The activity's list is reshuffled whenever SHUFFLE
     * is chosen. The service's list is reshuffled only when there is no activity list, or when
     * hasSameOrder reports that the two orders differ.
     */
    private final void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null ?
                                    audioService.getPlaylist() :
                                    null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) :
                                    true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE in the same named file that getShuffleMode reads. commit()
        // writes synchronously, so the next getShuffleMode call already sees the new value.
        SharedPreferences prefs =
            getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                                 MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Callers from the options menu pass null so that a radio selection shows no toast. The
        // shuffle and repeat buttons pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's list, then redraws the icon and
     * stores the mode under REPEAT_MODE in the named preferences. An optional toast follows.
     */
    private final void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs =
            getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                                 MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // A flag indicating that we're processing the return from
    // a configuration change
    private boolean configChanging;

    // A receiver to find out when the ringtone has been set and
    // to get error messages from SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action))
            {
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
     * Shows an OK and Cancel dialog. Both buttons report to okListener, which tells them apart by
     * the choice argument. cancelListener covers a dismissal by back press or by a touch outside
     * the dialog.
     */
    private final void showConfirmDialog(
                           String message,
                           DialogInterface.OnClickListener okListener,
                           DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step for a set-as-sound request when the system does not allow writing settings. It
     * records the request and asks the user to confirm. On OK it opens the system write-settings
     * screen for this package with request code 50, and onActivityResult then carries on with the
     * storage step. Declining or cancelling clears the pending request.
     */
    private final void requestWriteSettingsThenSet(int type, int track)
    {
        pendingType = type;
        pendingTrack = track;

        String message =
            getString(
                R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int choice)
            {
                switch (choice)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" +
                                       "com.dradenor.MahmoudKhalilAlHusaryQuran"));
                        // The request code 50 is the one onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * From Android 6.0 (API 23, M) an app must be granted the right to write system settings
     * explicitly. Below that, the manifest permission is enough, so true is returned.
     */
    private final boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Second step for a set-as-sound request. If write access to external storage is missing, it
     * either explains why first (when the system asks for a rationale) or requests it directly,
     * and the result arrives in onRequestPermissionsResult. If access is already granted, it sets
     * the sound at once and clears the pending request.
     */
    private final void requestStorageThenSet(int type, int track)
    {
        pendingType = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(
                             this,
                             Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                   this,
                   Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message =
                    getString(
                       R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int choice)
                    {
                        switch (choice)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType (1, 2 or 3) is used as the request code, which is
                                // how onRequestPermissionsResult knows which kind of sound to set.
                                ActivityCompat.requestPermissions(
                                    Audio340030.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                // The request is left pending here. Whether permission is asked for depends on the
                // user's choice in the rationale dialog.
                return;
           }
           ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                pendingType);
        }
        else
        {
            // Menu types map to the sound types that setTrackAsSound and getSoundTypeName expect:
            // 1 to 1, 2 to 2, and 3 to 4. For example, an alarm request with type 3 becomes
            // setTrackAsSound(track, 4).
            switch (type)
            {
                case 1:
                    setTrackAsSound(track, 1);
                    break;
                case 2:
                    setTrackAsSound(track, 2);
                    break;
                case 3:
                    setTrackAsSound(track, 4);
                    break;
            }
            // With permission already held, the request is finished here, so nothing stays
            // pending.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Derives the accent and the secondary colors and applies them to the control bar. 0xffffffff
     * means no color was given: the accent then comes from the text color of the toolbar theme,
     * and if that theme attribute is absent, shuffleColor keeps its previous value (0xdfffffff at
     * first). repeatColor starts equal to the accent and becomes the theme's secondary text color
     * when a toolbar theme exists.
     */
    private void applyAccentColor(int accentColor)
    {
        if (accentColor == 0xffffffff)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                shuffleColor =
                    ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            shuffleColor = accentColor;
        repeatColor = shuffleColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            repeatColor =
                ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, theme),
                    shuffleColor);

        // The play, pause, previous and next buttons, the title and both time labels use the
        // accent. The two mode indicators get the secondary color until updateShuffleIcon or
        // updateRepeatIcon tints them again for an active mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
    }

    /**
     * Asks SetRingtoneService to install the track at contextIndex as a ringtone (type 1),
     * notification sound (2) or alarm (4). Before starting the service it checks, in order, that
     * external storage is mounted, that there is a playlist, that the index is valid, that the
     * item is not a live stream, and that a ringtone request is on a device with telephony. A
     * failed check shows its own long toast instead of starting the service.
     */
    private final void setTrackAsSound(int contextIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                item = playlist.isValidIndex(contextIndex) ?
                                 playlist.getItem(contextIndex) :
                                 null;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Only a ringtone needs a phone. Notification and alarm sounds are allowed
                        // on devices whose phone type is PHONE_TYPE_NONE.
                        if (hasTelephony() || type != 1)
                        {
                            // The service gets the item, the playlist folder and the sound type as
                            // extras. Its RINGTONE_SET and ERROR broadcasts come back to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                      getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                          getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the control bar from the audio service's broadcasts. Broadcasts are ignored while
     * the service plays a list other than this activity's, so another list's progress or title
     * never appears on this screen.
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

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
            {
                String savedState =
                    intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra(
                           "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE",
                           0);
                // The STATE extra must be the name of a PlaybackState constant, because valueOf
                // throws on null or on an unknown name.
                PlaybackState state = PlaybackState.valueOf(savedState);
                switch (state)
                {
                    // A new track is being prepared: its title is shown, pause is offered,
                    // blinking stops, and the seek bar and current time are reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is cleared, unless it is the no_track message, which stays
                    // visible.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole control bar, which also sets the duration as the
                    // seek bar's maximum and restarts the progress ticker.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the current time blink until the next
                    // state change.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                }
                // Every state change redraws the rows, so the current track's play state in the
                // list follows the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same unit as the seek bar's maximum, which
                    // refreshPlaybackUi sets from getDuration().
                    int position =
                        intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title =
                    intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track message. A non-empty title is blanked when
                // the service is stopped and the screen is not already showing no_track. For
                // example, a stopped service reporting "Track 3" while "Track 3" is shown clears
                // the title, matching the Stopped case above.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else
                if (audioService != null &&
                    audioService.getState() ==
                    PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
            {
                // A playback error replaces the track title, so the error text stays until the
                // next title or state change.
                String error =
                    intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
       }
    }

    /**
     * Maps a sound type to its localized name for error toasts. It accepts 1, 2 and 4, which are
     * the sound types and not the menu types. A 3 or any other value throws
     * IllegalArgumentException, which is why requestStorageThenSet turns menu type 3 into 4 first.
     */
    private final String getSoundTypeName(int type)
    {
        switch (type)
        {
            case 1: return getString(R.string.ringtone);
            case 2: return getString(R.string.notification_sound);
            case 4: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is updated even when the view is missing, so that onSaveInstanceState still saves
     * the latest title and onCreate can restore it.
     */
    private final void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Caches the view on first use. currentTimeView is also what the blinker and stopBlinking act
     * on, so they do nothing until this has found the view.
     */
    private final void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration label.
     */
    private final void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(
    new Runnable() {
        // Each tick of the timer flips the current-time label between visible and invisible.
        // Nothing happens before setCurrentTimeText has cached the view.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * The visibility to apply on the next blink tick. It flips after each tick.
     */
    private boolean blinkOn = false;

    private final void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time back to visible, so a pause that ends halfway through a blink
     * does not leave the label hidden.
     */
    private final void stopBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and the current time back to zero, and looks the seek bar up if it has not
     * been cached yet.
     */
    private final void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts playback of the row at index. It marks the row current in the activity's list, hands
     * that list to the service without autoplay, and sends the service a play intent with
     * TRACK_INDEX. The first time, when no binding exists yet, the same intent is also used to
     * bind.
     */
    private final void startTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        // The item is taken through the adapter, which doubles as a check that the index maps to a
        // row. With no adapter, no item or no service, the method returns after only moving the
        // current index.
        AudioItem item = (adapter != null ?
                          (AudioItem) adapter.getItem(index) :
                          null);
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent =
            new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass()); 
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached title view makes refreshPlaybackUi reload the now-playing text from
        // the service, because it sets the title only when titleView is null.
        titleView = null;
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        else
            refreshPlaybackUi();
    }

    /**
     * Shows message in the shared toast. Null or empty messages are ignored.
     */
    private final void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Saves the first fully visible row into this activity's own preferences file, which is
     * separate from the named file that holds the modes. When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition returns -1 and 0 is saved. The playlist's playback
     * state name and current index are saved with it. Nothing is written when the layout manager
     * does not exist yet.
     */
    private final void savePlaybackPosition()
    {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState",
                                         playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack",
                                         playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins, and a missing value defaults to OFF. A stored name that is not
     * a RepeatMode constant makes valueOf throw.
     */
    private final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences prefs =
            getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(
                       prefs.getString(
                           "REPEAT_MODE",
                           RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * The stored PLAYLIST_MODE wins, and a missing value defaults to SEQUENTIAL. A stored name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private final ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
        SharedPreferences prefs =
            getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
                                 MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(
                       prefs.getString("PLAYLIST_MODE",
                           ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as its
     * context and both listeners, and later calls just swap the list. The list then scrolls back
     * to the row saved by savePlaybackPosition. If a reload is pending and the service is bound,
     * playback starts at track 0.
     */
    private final void refreshTrackList()
    {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(
                new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio340030));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row saved in onPause or before a refresh, so the
        // list reopens where the user left it. It defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (reloadPending && playlist != null && audioService != null)
        {
            boolean sameList =
                playlist.isSameAs(
                    audioService.getPlaylist());
            // The first track starts when the service is stopped, or when it is paused on a
            // different list. A paused service on the same list is left alone so the user can
            // resume it.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !sameList))
            {
                startTrack(0);
            }
            reloadPending = false;
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu has run. Before that,
     * progressWhenReady records the request so that onCreateOptionsMenu can start the spinner once
     * the menu is built.
     */
    private final void showRefreshSpinner()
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
     * Also clears progressWhenReady, so a menu created later does not start a spinner that is no
     * longer wanted.
     */
    private final void hideRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    // Hands a newly loaded playlist to the service, keeping the service's
    // current track selected when it plays the same list
    private final void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign playlist = newPlaylist before calling, so at this point playlist and
        // newPlaylist refer to the same object.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The index is carried over only when the service's list does not match the
                // activity's but is the same list as the new one. A different list returns early,
                // and in that case neither the playback state is copied nor the list handed to the
                // service.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's current index is trusted if the item at it is still the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by URI. For example, if the service reports
                    // index 3 but its current item now sits at 5 in the new list, indexOf finds 5.
                    int initialIndex = servicePlaylist.getCurrentIndex();
                    if (initialIndex == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(initialIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            initialIndex = newPlaylist.indexOf(item);
                            if (initialIndex == -1)
                                initialIndex =
                                    newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            initialIndex = -1;
                    }
                    // If the lookup found nothing, initialIndex stays -1, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(initialIndex))
                        newPlaylist.setCurrentIndex(initialIndex);
                }
                // Copying the service's state lets the rows show play or pause on the right track
                // before any state broadcast arrives.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace the activity's
     * list and are pushed to the service. If the saved file could not be loaded, an expansion from
     * resources is started instead. An error during expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updatePlaying is computed before the list is replaced, so it asks whether the
                // service has no list or is playing the old one. Only then is the new list pushed
                // to it again below.
                boolean updatePlaying =
                     ((audioService != null) &&
                      (audioService.getPlaylist() == null ||
                       audioService.getPlaylist().isSameAs(playlist)));

                // The modes come from preferences, so a stored choice overrides whatever modes the
                // loaded file carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through a static field rather than in the
                // broadcast intent.
                Playlist loaded = Audio340030_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null)
                    {
                        // A sync still running against the old list is cancelled, and a new one is
                        // started for the new list. Without a bound cache service nothing starts
                        // here, and the cache connection's own sync covers that case.
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340030.this;
                        cacheSyncTask.execute();
                    }
                    updateModeIcons();

                    // Writing the list straight back stores it with the modes just applied.
                    savePlaylist();

                    if (updatePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // After the list is replaced, the controls are refreshed, and blinking resumes
                    // if the service is paused on this list.
                    refreshPlaybackUi();
                    if (audioService != null &&
                        isPlaylistActive() &&
                        audioService.getState() == PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If no saved playlist could be read, the tracks are expanded from the resource
                // arrays instead, and the manager answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a loaded list, except that the manager saves the expanded list
                // itself, since expandPlaylist asks for SAVE_AFTER_EXPANDING.
                boolean updatePlaying =
                     ((audioService != null) &&
                      (audioService.getPlaylist() == null ||
                       audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio340030_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    if (cacheService != null)
                    {
                        if (cacheSyncTask != null)
                            cacheSyncTask.cancel(true);
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio340030.this;
                        cacheSyncTask.execute();
                    }
                    updateModeIcons();

                    if (updatePlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager delivered no list, so a failed
                // expansion does not leave it spinning.
                hideRefreshSpinner();
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws on
                // an unknown name. Only an expansion error changes the UI, by stopping the
                // spinner.
                String status =
                    intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // An object to perform track info download.
    TrackInfoTask trackInfoTask;
    // The track whose info is being fetched
    AudioItem pendingItem;
    // Track info shown in the track info dialog
    String trackTitle;
    /**
     * Filled by showTrackInfo, read by onPrepareDialog, and saved and restored across recreation
     * under the TrackInfo keys.
     */
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;
    String trackShoutcast;
    // como estava o scrollY da info da musica
    int trackInfoScrollY;
    // The last stream URL for which track info was looked up
    volatile String lastFailedUrl;
    // True if TrackInfoDialog is showing
    boolean showingTrackInfo;
    // The track info view
    private View trackInfoView;

    /**
     * True when url is non-null and differs from lastFailedUrl. For example, with lastFailedUrl
     * null, any non-null URL counts as new.
     */
    private final boolean hasNewUrl(String url)
    {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * True when the cache service is bound, url is non-empty, and the file at the cache path for
     * that URL exists on disk.
     */
    private final boolean cachedFileExists(String url)
    {
        return (cacheService != null &&
                url != null && url.length() > 0 &&
                new File(cacheService.getItemPath(url)).exists());
    }

    /**
     * 0xffffffff as the background means no bar color was given, so the layout's own background
     * stays. The foreground goes through applyAccentColor, which treats the same value as a
     * request to use the theme's colors.
     */
    @Override
    protected final void applyColors(int bgColor, int fgColor)
    {
        if (bgColor != 0xffffffff)
        {
            barColor = bgColor;

            LinearLayout controls =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }

        applyAccentColor(fgColor);
    }

    /**
     * Builds the share text. With a title, any album, artist and year follow in brackets, in that
     * order. Title T, album A, artist R and year Y give "T (A, R, Y)", and artist R alone gives "T
     * (R)". Without a title the URL is used instead. Remote items get their URL appended after a
     * space. A non-empty result goes through listening_to; with nothing to describe, it is "".
     */
    private final String buildTrackLabel(AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                // Without a title the URI becomes the label. The remote-URL suffix further down is
                // added only in the titled branch, so the URI never appears twice.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0) ?
                                       true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ?
                                        true : false;
                boolean hasYear = (year != null && year.length() > 0) ?
                                       true : false;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                label = title;
                if (item.isRemote())
                {
                    // The space separates the title from the URL. If the title were empty, the
                    // label would be the URL alone.
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        }

        if (label.length() > 0) {
            label = getString(R.string.listening_to, label);
        }
        return label;
    }

    /**
     * Shows the track info dialog for item, using result when it has stream metadata. It clears
     * trackInfoTask and pendingItem first, so that a later preparation of the progress dialog does
     * not start a second fetch. The dialog work is posted to the activity's handler, so the caller
     * may be on another thread.
     */
    final void showTrackInfo(final AudioItem item,
                                     final DownloadResult result)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so a later
                    // showDialog(DIALOG_PROGRESS) builds it anew and onPrepareDialog starts a new
                    // fetch.
                    Audio340030.this.removeDialog(DIALOG_PROGRESS);

                    String shoutcast = "";
                    // DownloadResult.empty() is compared by identity. A real result adds the
                    // stream's song title below the track title, after two line separators, and
                    // builds a block of status, listener, peak, maximum and bitrate lines.
                    if (result != null && result != DownloadResult.empty())
                    {
                        String separator = System.getProperty("line.separator");

                        trackTitle = (result.getSongTitle().length() > 0) ?
                            item.title + separator + separator + result.getSongTitle() :
                            item.title;

                        shoutcast =
                            getString(result.online == 0 ? R.string.metadata_status_offline :
                                                   R.string.metadata_status_online) + separator +
                            getString(R.string.metadata_current_listeners,
                                      result.currentListeners, result.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners,
                                      result.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners,
                                      result.maxListeners) + separator +
                            getString(R.string.metadata_bitrate,
                                      result.bitrate);
                    }
                    else
                        trackTitle = item.title;
                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    // The description comes from the item, and the scroll position goes back to
                    // the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ids for the activity's managed dialogs. onCreateDialog builds a dialog once per id, and
     * onPrepareDialog fills it in on every showDialog call.
     */
    private static final int DIALOG_TRACK_INFO  = 2;
    private static final int DIALOG_PROGRESS    = 3;

    /**
     * Builds the two managed dialogs. DIALOG_TRACK_INFO is an alert around the inflated info
     * layout, and DIALOG_PROGRESS is an indeterminate spinner. Other ids go to the base
     * implementation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState look
                // up its children later.
                trackInfoView = LayoutInflater.from(this).
                                        inflate(R.layout.audio_track_info,
                                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                 .setCancelable(true)
                                 .setView(trackInfoView)
                                 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                 {
                                     @Override
                                     public void onClick(
                                                 DialogInterface dialog,
                                                 int which)
                                     {
                                         // Closing the dialog by OK or by cancel clears the flag,
                                         // so that a recreated activity does not show it again.
                                         showingTrackInfo = false;
                                     }
                                 })
                                 .setOnCancelListener(new DialogInterface.OnCancelListener()
                                 {
                                     @Override
                                     public void onCancel(DialogInterface dialog)
                                     {
                                         showingTrackInfo = false;
                                     }
                                 })
                                 .create();
                break;
            case DIALOG_PROGRESS:
                // Cancelling the wait cancels the running info task and drops the pending item. It
                // also removes the dialog, so that the next request builds it anew.
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if(trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;

                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    });
                dialog = pdialog;
                break;
        }
        if (dialog == null)
            dialog = super.onCreateDialog(id);
        return dialog;
    }

    /**
     * Fills the track info dialog each time it is shown. It also starts the info fetch each time
     * the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) has a heading, a
                // divider line and a text view. An empty or null value hides all three. For
                // example, showTrackInfo sets trackArtist to "", so the artist heading, line and
                // text all become GONE.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A missing title falls back to the track_has_no_title string, so the dialog
                    // never shows a blank header.
                    if (textView != null)
                        textView.setText(
                            (trackTitle != null && trackTitle.length() > 0) ?
                                trackTitle :
                                getString(R.string.track_has_no_title));

                    View infoViewHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View infoViewLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (infoViewHeading != null)
                            infoViewHeading.setVisibility(View.VISIBLE);
                        if (infoViewLine != null)
                            infoViewLine.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoViewHeading != null)
                            infoViewHeading.setVisibility(View.GONE);
                        if (infoViewLine != null)
                            infoViewLine.setVisibility(View.GONE);
                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }

                    infoViewHeading = trackInfoView.findViewById(R.id.album_heading);
                    infoViewLine = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (infoViewHeading != null)
                            infoViewHeading.setVisibility(View.VISIBLE);
                        if (infoViewLine != null)
                            infoViewLine.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoViewHeading != null)
                            infoViewHeading.setVisibility(View.GONE);
                        if (infoViewLine != null)
                            infoViewLine.setVisibility(View.GONE);
                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }

                    infoViewHeading = trackInfoView.findViewById(R.id.year_heading);
                    infoViewLine = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (infoViewHeading != null)
                            infoViewHeading.setVisibility(View.VISIBLE);
                        if (infoViewLine != null)
                            infoViewLine.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoViewHeading != null)
                            infoViewHeading.setVisibility(View.GONE);
                        if (infoViewLine != null)
                            infoViewLine.setVisibility(View.GONE);
                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }

                    infoViewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoViewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (infoViewHeading != null)
                            infoViewHeading.setVisibility(View.VISIBLE);
                        if (infoViewLine != null)
                            infoViewLine.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (infoViewHeading != null)
                            infoViewHeading.setVisibility(View.GONE);
                        if (infoViewLine != null)
                            infoViewLine.setVisibility(View.GONE);
                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }

                    infoViewHeading = trackInfoView.findViewById(R.id.description_heading);
                    infoViewLine = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (infoViewHeading != null)
                            infoViewHeading.setVisibility(View.VISIBLE);
                        if (infoViewLine != null)
                            infoViewLine.setVisibility(View.VISIBLE);
                        if (infoView != null) {
                            infoView.setText(trackDescription);
                            infoView.setVisibility(View.VISIBLE);
                            // The saved scroll position is applied in a posted runnable, so it
                            // runs after the new text has been laid out and the scroll range is
                            // known.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(
                                    new Runnable()
                                    {
                                        @Override public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        if (infoViewHeading != null)
                            infoViewHeading.setVisibility(View.GONE);
                        if (infoViewLine != null)
                            infoViewLine.setVisibility(View.GONE);
                        if (infoView != null)
                            infoView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the info fetch for pendingItem every time the progress dialog is prepared,
            // including after recreation. Live streams use StreamInfoTask only when the URL
            // differs from lastFailedUrl. Otherwise an empty result shows the dialog at once.
            case DIALOG_PROGRESS:
                // pendingItem is set by the track info menu entry or restored from the instance
                // state, which is how a fetch interrupted by recreation starts again.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream URL that equals lastFailedUrl is not fetched again. The dialog
                        // opens at once with an empty result, showing only the title and the
                        // description.
                        if (hasNewUrl(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask receiver =
                                new StreamInfoTask(
                                        new Audio340030DownloadListener(this, item));
                            trackInfoTask = receiver;
                            // The listener receives the stream metadata and passes it on. The task
                            // is kept in trackInfoTask so that cancelling the progress dialog or
                            // destroying the activity can cancel it.
                            receiver.execute(new String[] { item.uri });
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoListener receiver =
                            new Audio340030TrackInfoListener(this, item);
                        // Asset tracks are opened by path, with the playlist folder in front when
                        // there is one. For example, folder "audio" and URI "a.mp3" give
                        // "audio/a.mp3". openFd throws IOException when the asset cannot be opened
                        // as a file descriptor.
                        if (item.isAsset())
                        {
                            AssetInfoTask infoTask =
                                new AssetInfoTask(receiver);
                            trackInfoTask = infoTask;
                            try
                            {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    url = folder + "/" + item.uri;
                                infoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
                            }
                            catch (IOException err)
                            {
                                err.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    // When the asset cannot be opened, the task and the pending
                                    // item are dropped, and the track info is shown without the
                                    // extra fields.
                                    handler.post(new Audio340030ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask infoTask =
                                new FileInfoTask(receiver);
                            trackInfoTask = infoTask;
                            // Other non-stream tracks are read by FileInfoTask from the item's
                            // URI.
                            infoTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                if (handler != null)
                {
                    // With no pending item the progress dialog has nothing to wait for. The
                    // removal and the unable_to_get_track_info toast are posted so they run after
                    // the dialog has finished showing.
                    handler.post(new Audio340030TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Shows share as an always-visible action when sharing is enabled, and removes it otherwise.
     * The refresh entry is kept only when needRefresh is set, that is for an expandable playlist.
     * If a spinner was asked for before the menu existed, it starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the base activity, which receives the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Before the menu opens, the radio entry that matches each stored mode is checked, so the
     * submenus reflect the preferences rather than the playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = null;
        SubMenu subMenu = null;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode mode = getShuffleMode();
                item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
                                            R.id.shuffle_mode_off :
                                            R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode)
                {
                    // default comes before OFF and has no break, so an unknown mode is shown as
                    // OFF.
                    default:
                    case OFF:        id = R.id.repeat_mode_off;    break;
                    case ONE_TRACK:  id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all;    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns "audio_event".
     */
    private static final String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved playlist file. maxAgeMillisecs is passed through
     * as MAX_AGE_MILLISECS. The callers use 24*60*60*1000L, which is 86,400,000 ms or one day, or
     * 0 when restoring an open track info dialog. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private final void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent =
            new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.action.LOAD", null,
                this, Audio340030_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The list to save is handed to the manager through its static current playlist before the
     * intent starts it.
     */
    private final void savePlaylist()
    {
        Intent intent =
            new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.action.SAVE", null,
                this, Audio340030_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio340030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and to save the
     * result. The list it starts from is built here with the playlist id, the stored modes and
     * this class as owner. The intent uses the application context, and the refresh spinner runs
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private final void expandPlaylist()
    {
        Intent intent =
            new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio340030_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio340030/playlist_817945_548182_340030";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio340030_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340030_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340030_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340030_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340030_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * True when the service is bound and the activity's list is the same list the service plays.
     * Most control updates and broadcasts are gated on this.
     */
    private final boolean isPlaylistActive()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A device counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE. If
     * the system service is missing, true is returned.
     */
    private final boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager manager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony =
                    (manager.getPhoneType() !=
                     TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Brings the control bar up to date with the service. The seek bar is disabled unless the
     * service plays this activity's list. With a track loaded, it sets the maximum to the
     * duration, shows the position and the total time (-1 is shown as 0:00), and starts the
     * one-second progress ticker while playing. It then installs the seek listener and switches
     * the play and pause buttons.
     */
    private final void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlaylistActive())
                seekBar.setEnabled(false);
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after startTrack or onStop, and in that case the title is
                    // reloaded from the service.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    String timeString;
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    position = audioService.getDuration();
                    if (position != -1)
                        timeString = TimeFormatter.format(position);
                    else
                        timeString = "0:00";
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                }
                else
                    seekBar.setProgress(0);
                // Listen for SeekBar state changes
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        // Only drags by the user seek. The setProgress calls from broadcasts and
                        // from the ticker have fromUser false, so they do not feed back into
                        // seekTo.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // The time label follows the drag even when the list is not
                                // active, but the service is asked to seek only for the active
                                // list.
                                if (isPlaylistActive())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(
                                    TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    // Syncs the cache service's item states with the playlist
    final class CacheSyncTask extends AsyncTask<Object,Object,Object>
    {
        /**
         * Set by the code that creates the task, before execute(). doInBackground reads the
         * activity's fields through it.
         */
        Audio340030 activity;
        /**
         * Runs on a worker thread. It reconciles the cache service's item states with the playlist
         * and returns whether any row needs redrawing. The fields are copied into locals first, so
         * that a list swapped in during the loop does not change the list being walked.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean notifyDataSetChanged = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (playlist != null &&
                cacheService != null)
            {
                // When the cache is disabled, verifyFiles is false and the check below marks every
                // saved item as not saved. When the cache is enabled, an item stays saved only if
                // its file still exists at its cache path.
                boolean verifyFiles = CacheSettings.isCacheEnabled();
                boolean autoDLoadPlaylist = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean samePlaylist =
                        playlist.isSameAs(
                            audioService.getPlaylist());
                    // For a different list, trackItem is an empty item, so no row counts as the
                    // one playing and stale play states are reset.
                    AudioItem trackItem =
                        (samePlaylist ? audioService.getCurrentItem() :
                                        AudioItem.empty());

                    int count = playlist.size();
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean matche_item = item.isSameAs(trackItem);
                        if (cacheService.hasItem(url))
                        {
                            CacheItem cacheItem =
                                cacheService.getItem(url);
                            if (cacheItem.saved &&
                                !(verifyFiles && url != null && url.length() > 0 &&
                                 new File(cacheService.getItemPath(url)).exists()))
                            {
                                cacheService.setItemSaved(url, false);
                                notifyDataSetChanged = true;
                            }

                            CacheState state = cacheItem.state;
                            // With automatic download on, queued items that are downloadable and
                            // not live streams are downloaded. The two false flags are passed
                            // through to downloadFile unchanged.
                            if (autoDLoadPlaylist &&
                                state == CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    cacheService.downloadFile(
                                        item.uri, false, false);
                            }
                            else
                            if ((state == CacheState.PLAYING ||
                                 state == CacheState.STREAMING) &&
                                (!samePlaylist || !matche_item))
                            {
                                cacheService.setItemState(
                                    url, CacheState.STOPPED);
                                notifyDataSetChanged = true;
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused. A stopped service changes nothing
                        // here.
                        if (samePlaylist && matche_item)
                        {
                            if (audioService.isPlaying())
                            {
                                cacheService.setItemState(url,
                                        audioService.isStreaming() ?
                                            CacheState.STREAMING :
                                            CacheState.PLAYING);
                                notifyDataSetChanged = true;
                            }
                            else
                            if (audioService.isPaused())
                            {
                                cacheService.setItemState(
                                    url, CacheState.PAUSED);
                                notifyDataSetChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the saved flags are checked against the
                    // files.
                    int count = playlist.size();
                    for (int i = 0;
                         i < count && !isCancelled();
                         i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (cacheService.hasItem(url) &&
                            cacheService.getItem(url).saved &&
                            !(verifyFiles && url != null && url.length() > 0 &&
                              new File(cacheService.getItemPath(url)).exists()))
                        {
                            cacheService.setItemSaved(url, false);
                            notifyDataSetChanged = true;
                        }
                    }
                }
            }
            else
            if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }
            return new Boolean(notifyDataSetChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. It redraws the rows when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean show = ((Boolean) result).booleanValue();
            if (!isCancelled() && show)
            {
                if (activity.recycler != null)
                {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The latest sync task. onStop cancels it and clears the field, and a new list cancels and
     * replaces it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A negative position means the row no longer maps to an item, so the click is ignored.
     * Otherwise the tapped track starts.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        startTrack(position);
        buildEventName();
        getString(R.string.Audio340030_activity_title);
    }

    /**
     * Moves the seek bar and the current time forward and posts itself again after 1000 ms while
     * the service is playing. A pause or a stop ends the loop. A missing service or seek bar also
     * ends it, which happens after onStop clears seekBar.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override public void run()
        {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000);
            }
        }
    };

    /**
     * Created with the activity, on the main thread, so work posted from track info callbacks runs
     * there.
     */
    private final Handler handler = new Handler();
    
    /**
     * Display rotation recorded in onCreate. It stays -1 if no display was returned.
     */
    private int lastRotation = -1;

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio340030_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The decision is delegated to the shared ad policy.
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        LinearLayout parent =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, parent);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the return from the system write-settings screen. If writing is now
     * allowed and a request is pending, the storage step runs next. If it is still not allowed,
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingTrack != -1)
                {
                    requestStorageThenSet(pendingType, pendingTrack);
                }
            }
            else
            {
                pendingType = -1;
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

    /**
     * Inflates the control bar, wires the buttons and sets up the list. It restores the track info
     * and spinner state from savedInstanceState, then gets a playlist: from the manager when the
     * tracks are expandable, or built directly from the resource arrays otherwise. If the manager
     * is already busy, its broadcast supplies the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
     {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Audio340030_activity_title);

        ViewStub controlsStub =
            (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The stub is replaced by the music_controls layout. If inflation returns nothing, the
            // stub is hidden.
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout gives its root instead of assigning
            // a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Get the recycler and configure it
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }

        // true when the track info dialog was open or its info was being fetched at save time. The
        // playlist load below then uses a maximum age of 0 instead of one day.
        boolean showingInfo = false;
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Keys must match those written in onSaveInstanceState. pendingItem is a Parcelable
            // AudioItem, and a non-null value means a fetch was interrupted and will restart when
            // the progress dialog is prepared again.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showingInfo = true;

            trackTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackYear =
                savedInstanceState.getString("TrackInfoYear");
            trackShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription =
                savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        reloadPending = false;

        // When the manager is neither loading nor expanding, this activity decides where the list
        // comes from.
        if (!Audio340030_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio340030_track_types,
                    R.array.Audio340030_track_files);
            if (playlistExpandable)
            {
                // Read the playlist and then expand it
                needRefresh = true;
                // Expandable lists are read from the saved file first. A normal start allows a
                // file up to 86,400,000 ms (one day) old. A restore with track info pending passes
                // 0.
                loadPlaylist(!showingTrackInfo && !showingInfo ?
                             24*60*60*1000L : 0L);
            }
            else
            {
                // Lists that are not expandable are built synchronously from the four resource
                // arrays, with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio340030/playlist_817945_548182_340030";
                Playlist.PlaylistExpander tracks =
                    expander.fromResources(this,
                                   R.array.Audio340030_track_files,
                                   R.array.Audio340030_track_titles,
                                   R.array.Audio340030_track_descriptions,
                                   R.array.Audio340030_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                // Show the tracks
                refreshTrackList();
            }
        }
        else
        {
            // The manager is already busy and will broadcast its result. Only a fresh creation
            // recomputes expandability, since a restore brought the value back from
            // savedInstanceState.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this,
                       R.array.Audio340030_track_types,
                       R.array.Audio340030_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio340030_PlaylistManager.isExpanding(this))
               showRefreshSpinner();
        }

        // Make sure music is always heard on the MUSIC channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout parent =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, parent);

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff asks applyAccentColor to take the accent from the toolbar theme.
        applyAccentColor(0xffffffff);
     }

    /**
     * The group id of a context menu item selects the action, and its item id is the row index, as
     * set by onCreateItemContextMenu. Groups 1 to 3 run the permission chain first: write-settings
     * access, then storage, then the ringtone service. An item id of -1 or an unknown group goes
     * to the base implementation.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        int contextIndex = item.getItemId();
        if (contextIndex != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Set as ringtone
                    if (ringtoneEnabled)
                    {
                        // With write access already allowed, the chain starts at the storage step.
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, contextIndex);
                        }
                        else {
                            requestWriteSettingsThenSet(1, contextIndex);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, contextIndex);
                        }
                        else {
                            requestWriteSettingsThenSet(2, contextIndex);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, contextIndex);
                        }
                        else {
                            requestWriteSettingsThenSet(3, contextIndex);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled)
                    {
                        // Shares the row's track label as plain text. If the label is empty, a
                        // listening_to message with the app name is sent instead.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(contextIndex);
                            if (audioItem != null)
                            {
                                String label = buildTrackLabel(audioItem);
                                String defLabel =
                                    label.length() != 0 ?
                                        label :
                                        getString(R.string.listening_to,
                                                  ThemeColors.getAppName(this, themeId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, defLabel);
                            }
                            else
                            {
                                Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                            playlist.getItem(contextIndex);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Setting pendingItem before showing the progress dialog is what makes
                            // onPrepareDialog start the fetch for this row.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextIndex);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                        {
                            // The download goes through the bound cache service. Without a
                            // binding, the service is started with a DOWNLOAD intent carrying the
                            // URI and AUTOPLAY true, so the track plays when it is ready.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent =
                                    new Intent(
                                            "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            buildEventName();
                            getString(R.string.Audio340030_activity_title);
                        }
                    }
                    break;
                case 12:
                    // Download only
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextIndex);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                        {
                            // Same path as download and play, with autoplay false on both routes.
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent =
                                    new Intent(
                                            "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the row.
                case 14:
                case 15:
                    // Start playback
                    startTrack(contextIndex);
                    buildEventName();
                    getString(R.string.Audio340030_activity_title);
                    break;
                case 16:
                    // Pause the track if it is the current one
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextIndex))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent =
                            new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass()); 
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop the track if it is the current one
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(contextIndex))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent =
                            new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass()); 
                        startService(intent);
                    }
                    break;
                case 18:
                    // Seek to start
                    if (audioService != null && playlist != null)
                    {
                        boolean updateContextMenu = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(contextIndex))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemProgress(
                                    playlist.getUri(contextIndex), 0);
                            updateContextMenu = true;
                        }
                        else
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(
                                playlist.getUri(contextIndex), 0);
                            updateContextMenu = true;
                        }
                        if (updateContextMenu)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(contextIndex);
                        if (audioItem != null)
                        {
                            // The cached file is deleted through the bound service, or through a
                            // DELETE intent when the service is not bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent =
                                    new Intent(
                                            "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                intent.putExtra(
                                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            result = super.onContextItemSelected(item);
        return result;
    }

    /**
     * Saves the list position and playback state while the activity is still around, and clears
     * the flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        configChanging = false;
    }

    /**
     * Builds a row's context menu, using the group ids that onContextItemSelected handles and the
     * row index as the item id. The track info entry needs a real item. The ringtone entry also
     * needs a device with telephony. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled &&
                hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * For an expandable list, the manager's last status decides what happens on return. After
     * EXPANDED the tracks are expanded again; after SAVED the saved file is loaded with a one-day
     * maximum age. Any other status does nothing here.
     */
    @Override
    protected void onRestart()
     {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio340030_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24*60*60*1000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info state, the spinner flags, expandability and the title under the keys
     * that onCreate reads back. The dialog's scroll offset is read from the live view only while
     * it is showing. Otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
             View scrollView =
                 trackInfoView.findViewById(R.id.scrollview);
             if (scrollView != null)
             {
                 trackInfoScrollY = scrollView.getScrollY();
                 savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
             }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState
            .putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                                      progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                                      needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                                      playlistExpandable);
        savedInstanceState.putString("StatusText",
                                     statusText);
    }

    /**
     * Reads the player type preference, binds the audio service if no bind exists or is in
     * progress, and binds the cache service. It registers the three receivers and then refreshes
     * the controls. onStop reverses each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent =
                new Intent(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START",
                        null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value the play button sends.
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, because onStop unbinds it every time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Set up the receiver of playback state and track text broadcasts
        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        // Set up the receiver of RingtoneSet / Error intents
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up the receiver of PlaylistManager intents
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding already. It then cancels
     * the cache sync, unbinds both services, stops the blinker, unregisters the receivers and
     * forgets cached views, so that onStart starts from a clean state.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
            !Audio340030_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service, also when the bind is still pending
        if (serviceBound || serviceBinding)
        {
            // Unbinding while a bind is still pending also cancels it, so no onServiceConnected
            // arrives after the activity has stopped.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onServiceConnected starts blinking again if the service is still paused.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (serviceReceiver != null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped, so the next refresh looks them up again and
        // refreshPlaybackUi reloads the title.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint()
    {}

    /**
     * Cancels a running track info fetch and drops the pending item and the service reference, so
     * later callbacks find nothing to act on.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * Dispatches the control bar's buttons. Play sends the current index to the service. Previous
     * and next go to the service when it plays this list, and otherwise only move the highlighted
     * row. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles through its modes,
     * each with a toast.
     */
    @Override
    public void onClick(View clickedView)
    {
        if (clickedView != null)
        {
            int viewId = clickedView.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is handed the activity's list before every play, so play starts
                    // this screen's tracks even if the service was playing another list.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent =
                        new Intent(
                                audioService.getPlayAction(), null,
                                this, audioService.getClass()); 
                    intent.putExtra(
                        "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getString(R.string.Audio340030_activity_title);
                }
            }
            else
            if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent =
                        new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass()); 
                    startService(intent);
                }
            }
            else
            if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent =
                        new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass()); 
                    startService(intent);
                }
            }
            else
            if (viewId == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    Intent intent =
                        new Intent(
                                audioService.getPrevAction(), null,
                                this, audioService.getClass()); 
                    startService(intent);
                }
                else
                if (playlist != null)
                {
                    // With no active service list, previous and next just move the current row and
                    // redraw, so the next play starts from there.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            if (viewId == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent =
                        new Intent(
                                audioService.getNextAction(), null,
                                this, audioService.getClass()); 
                    startService(intent);
                }
                else
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            if (viewId == R.id.indicator_shuffle)
            {
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                        ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(
                        ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else
            if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, two
                // taps starting from OFF end at ALL_TRACKS.
                RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles the options menu. The shuffle entries and the repeat entries without a playlist
     * return false, so that the base activity also sees them. Unknown ids go to the base as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        int itemId = item.getItemId();
        switch (itemId)
        {
            // The list position is saved first, so the refreshed list reopens at the same row.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio340030_activity_title);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }
                break;
            // Shares a short text. While the service has a track, it is listening_to with the
            // now-playing text, followed by the URL for a remote item. Otherwise it is the label
            // of the playlist's current item. If the result is empty, a listening_to message with
            // the app name is sent instead.
            case R.id.share:
                String url = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // Build a message containing the title and the url
                    String statusTextNew = audioService.getNowPlayingText();
                    if (statusTextNew != null &&
                        statusTextNew.length() > 0 &&
                        !statusTextNew.equals(
                            getString(R.string.no_track)))
                    {
                        statusTextNew = getString(R.string.listening_to, statusTextNew);
                    }
                    else {
                        statusTextNew = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (statusTextNew.length() > 0) {
                            statusTextNew += " ";
                        }
                        statusTextNew += currentItem.uri;
                    }
                    url = statusTextNew;
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    url = buildTrackLabel(playlistItem);
                }
                String defLabel =
                    url.length() != 0 ?
                        url :
                        getString(R.string.listening_to,
                                  ThemeColors.getAppName(this, themeId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, defLabel);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent =
                        new Intent(
                                audioService.getStopAction(), null,
                                Audio340030.this,
                                audioService.getClass()); 
                    startService(stopIntent);
                }
                break;
            default:
                result = false;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The class names come from the activity_000_classes string array.
        return getResources().getStringArray(
                                  R.array.activity_000_classes);
    }

    /**
     * Request codes 1 to 3 are the menu types that requestStorageThenSet passed. When the first
     * result is a grant, the pending track is set as sound type 1, 2 or 4. A denial or an empty
     * result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Set as ringtone
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrack, 1);
                }
                break;
            case 2:
                // Set as notification sound
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrack, 2);
                }
                break;
            case 3:
                // Set as alarm sound
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // activity, so a later result cannot reuse an old track.
        pendingType = -1;
        pendingTrack = -1;
    }
}
