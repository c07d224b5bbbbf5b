/*
 * Runs an audio list screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService tracks
 * downloaded copies of tracks. onStart binds both services and registers three broadcast
 * receivers; onStop may save the list and then unbinds and unregisters them, so the service and
 * view fields are only usable between those two calls. When the audio service connects, this
 * activity's playlist is handed to the service if the service has none, or the activity adopts the
 * service's copy if both are the same list. PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts from
 * the playlist manager replace the playlist, resync the service and restart a background cache
 * scan. Context menu actions, the track info dialogs and ringtone saving share a set of pending
 * fields that carry state across permission prompts and dialog callbacks.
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

public class Audio340024 extends AndromoActivity implements View.OnClickListener, 
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
    private static boolean enabled = true;
    
    /**
     * Static, so one policy object serves every instance of this screen; shouldShowAds asks it
     * with a fixed tag.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
    
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeColors only while it is still -1. The
     * share fallback text reads it to get the app name.
     */
    int themeId = -1;
    
    /**
     * Set by applyColors only when a real colour arrives (anything but -1), and painted onto the
     * music_controls background.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, is
     * saved in instance state, and is compared with the no_track string by the receivers when they
     * decide whether to blank the title.
     */
    private String statusText;
    
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the audio service connects and cleared in onDestroy. It is null until binding
     * completes, so every use checks it first.
     */
    private AudioService audioService;

    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop,
     * so it is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Available only between the cache connection's onServiceConnected and onStop, which nulls it.
     * Callers fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
        
    /**
     * Follows the same create-in-onStart, release-in-onStop cycle as audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Follows the same create-in-onStart, release-in-onStop cycle. It delivers the playlist
     * manager's load, expand and error results.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one scan runs at a time. The cache connection starts one only if none exists, a
     * playlist broadcast cancels the old scan and starts a fresh one, and onStop cancels it and
     * clears the field.
     */
    private CacheSyncTask cacheTask;
    
    private boolean cacheBound;
    
    /**
     * True when the track arrays need expanding through the playlist manager. In that case the
     * playlist lives in a JSON file that is loaded, refreshed and saved, and onRestart and onStop
     * act on it. It is saved in instance state.
     */
    private boolean playlistExpandable;
    
    /**
     * When true, the next service connection or refreshList starts track 0 and then clears it.
     * onCreate resets it to false.
     */
    private boolean needsExpand;
    
    private boolean retained;
    
    private int displayRotation = -1;
    
    /**
     * Holds the pending action (1 ringtone, 2 notification, 3 alarm) and also serves as the
     * runtime permission request code. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    
    /**
     * Holds the playlist index of the track for the pending action. -1 means nothing is pending.
     * Every success, refusal or cancel path resets both fields together.
     */
    private int pendingRequestType = -1;
    
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists.
     * onCreateOptionsMenu then shows the spinner, and the flag survives recreation through
     * instance state.
     */
    private boolean startProgressWhenReady;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists and is saved in instance state.
     */
    private boolean needRefreshAction;

    
    
    private PlayerType playerMode = PlayerType.STREAM;
    
    
    /**
     * A single toast is reused so that quick repeated mode changes replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    
    
    /**
     * The list shown on screen. After the service connects, this can be the very instance the
     * service plays, because onServiceConnected adopts the service's copy when both are the same
     * list.
     */
    private Playlist playlist;
    
    private PlaylistLoader serviceRequest;

    
    /**
     * Looked up again by updatePlayerUi and nulled in onStop. progressUpdater stops rescheduling
     * once this is null.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Both colours start from the same value and are replaced by applyThemeColors. activeColor
     * tints the controls and the "on" indicators.
     */
    private int activeColor = -536870913;

    /**
     * Tints the shuffle and repeat indicators when their mode is off. It equals activeColor unless
     * the toolbar theme supplies a secondary text colour.
     */
    private int inactiveColor = -536870913;
    
    protected RecyclerView recyclerView;

    /**
     * Tracks whether the audio connection is live. onServiceDisconnected clears it, and so does
     * onStop after unbinding.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice. onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;

    
    /**
     * These feature switches are all on here. The context menu adds an entry only when its switch
     * is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;
    

    /**
     * The options menu item whose action view becomes a progress layout while the playlist
     * expands. It is null until the menu is built, or when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    
    
    /**
     * Flipped on every blinker tick, so the current time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    
    /**
     * The content view of dialog 2, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the description inside the track info dialog. It is captured on save and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * setTrackInfo fills the trackInfo strings, and instance state carries them so dialog 2 can be
     * refilled after recreation. A null or empty field hides its heading, line and text in the
     * dialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True while track info dialog 2 is up. Its OK button and cancel clear it. A restored true
     * value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The item whose details are being fetched behind progress dialog 3. It is saved as a
     * parcelable, so after recreation onCreate treats a non-null value as a fetch still to finish.
     */
    AudioItem pendingItem;

    /**
     * Compared by isNewUrl so that stream details are fetched again only for a different address.
     * It is volatile, so a write made on another thread is seen here.
     */
    volatile String lastUrl;

    /**
     * The running details fetch. Cancelling dialog 3 and onDestroy both cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask pendingTask;

    
    /**
     * Created while the activity is built on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The connection to AudioService. It reconciles the activity's playlist with the one the
     * service already holds, then refreshes the player controls and indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, 
                IBinder service) {
            // The binder carries a reference to the service instance, so calls go straight to the
            // object rather than through intents.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A service that is paused on this playlist makes the current time blink, matching
            // what the receiver does when a Paused broadcast arrives.
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            
            // Three outcomes are possible. A service with an empty list is given this one without
            // autoplay. A service already holding the same list has that instance adopted here and
            // pushed to the adapter, so the index and state follow the service. A different list
            // in the service is left untouched.
            if (playlist != null && audioService != null) {
	            Playlist servicePlaylist = audioService.getPlaylist();
	            if (servicePlaylist == null || servicePlaylist.size() == 0) {
	                audioService.setPlaylist(playlist);
	                audioService.trackIndex = 0;
	                audioService.setAutoPlay(false);
	            }
	            else if (playlist.isSameAs(servicePlaylist)) {
	                playlist = servicePlaylist;
	                audioService.trackIndex = 0;
	                audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = 
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
	            }
	            // A pending expansion starts track 0 once the service is ready, and the flag is
	            // cleared so that this happens only once.
	            if (needsExpand) {
			        playTrackAt(0);
			        needsExpand = false;
			    }
            }
            
            // The indicators show the modes stored in preferences, not modes read from the
            // service.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * The connection to AudioCacheService. On connect it queues the cache data file for loading
     * and starts a cache scan if none is running.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, 
                IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio340024_cache.dat"); 
            if (cacheTask == null) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio340024.this;
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // serviceRequest is also dropped when the cache service goes away.
            serviceRequest = null;
        }
    };
    
    /**
     * Ticks toggle the current time view, which makes it flash while playback is paused. The
     * runnable does nothing once the view has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Keeps the seek bar and current time in step with the service. It reposts itself every 1000
     * ms while the service reports playing, and it stops when the service or seek bar is gone or
     * playback halts.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null)
                return;
            
            if (seekBar == null)
                return;

            int currentTime = audioService.getPosition();
            // -1 means the service has no position yet. The bar receives -1, which SeekBar clamps
            // to its minimum, and the label shows 0:00.
            if (currentTime == -1) {
                seekBar.setProgress(currentTime);
                setCurrentTimeText("0:00");
            }
            else {
                seekBar.setProgress(currentTime);
                setCurrentTimeText(TimeFormatter.format(currentTime));
            }
            
            if (audioService.isPlaying()) {
                // The next tick is posted on the seek bar view, so it is tied to that view's
                // message queue.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    
    
    /**
     * Tints the player controls. With -1 the active colour comes from the toolbar theme's text
     * colour, and it keeps its previous value if that theme attribute resolves to 0. The inactive
     * colour is the theme's secondary text colour derived from the active one, or the active
     * colour itself. onCreate passes -1, while applyColors passes its text colour. Missing views
     * are skipped.
     */
    private void applyThemeColors(int normal) {
        if (normal == -1) {
            int attr = ThemeUtils.resolveResourceId(this, 
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.attr.toolbar_theme);
            if (attr != 0) {
                normal = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                activeColor = normal;
            }
        }
        else {
            activeColor = normal;
        }
        // inactiveColor starts equal to activeColor, so both colours match whenever the theme
        // lookup below fails.
        inactiveColor = activeColor;
        
        int attr = ThemeUtils.resolveResourceId(this, 
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, attr), activeColor);
        }
        
       ImageView play = (ImageView)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.play);
       if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
       }

       ImageView pause = (ImageView)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.pause);
       if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
       }
       
        TextView titleText = (TextView)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView timeText = (TextView)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }

        ImageView previous = (ImageView)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.prev);
        if (previous != null) {
            previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleMode = (ImageView)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                .indicator_shuffle);
        if (shuffleMode != null) {
            shuffleMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatMode = (ImageView)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.indicator_repeat);
        if (repeatMode != null) {
            repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The position is the playlist index. Every entry added below uses that index as its item
        // id and an action code as its group id, and onContextItemSelected reads them back the
        // same way. The codes are 6 track info, 1 ringtone, 2 notification, 3 alarm and 4 share.
        int index = position;
        // An index outside the playlist produces no entries at all, so the menu stays empty.
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem item = playlist.getItem(index);
        // A missing item gets a generic header and no track info entry, but it can still get the
        // other entries.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info
            menu.add(6, index, 
                    Menu.NONE, 
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.
                    audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.
                    audio_context_menu_title);        
        }
        
        // The ringtone entry also needs phone capability. hasPhoneService also answers true when
        // no TelephonyManager is available.
        if (!ringtoneEnabled || !hasPhoneService())
            ;
        else
            menu.add(1, index,
                    Menu.NONE, 
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.
                    audio_context_menu_ringtone);
        if (!notificationEnabled)
            ;
        else
            menu.add(2, index,
                    Menu.NONE, 
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.
                    audio_context_menu_notification_sound);
        if (!alarmEnabled)
            ;
        else
            menu.add(3,
                    index, Menu.NONE, 
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.
                    audio_context_menu_alarm_sound);

        if (!shareEnabled)
            ;
        else
            menu.add(4,
                    index, Menu.NONE, 
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.
                    audio_context_menu_share);
    }
    
    @Override
    public final String[] getActivityClasses() {
        // The class list comes from a string array resource rather than from code.
        return getResources().getStringArray(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.array.
                activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Plays the tapped row. Negative positions, such as the -1 RecyclerView uses for no position,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return; 
        
        playTrackAt(position);
            
        getEventName();
        getString(com.dradenor.MahmoudKhalilAlHusaryQuran.R
                .string.Audio340024_activity_title);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                string.Audio340024_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Defers to the shared AdPolicy with a fixed placement tag.
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        
        AdManager.loadBanner(this, 
                (LinearLayout)findViewById(com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                id.contentAdLayout));
    }

    @Override
    protected final void applyColors(int newColor, int textColor) {
        if (newColor != -1) {
            toolbarColor = newColor;
            LinearLayout controlsLayout = 
                (LinearLayout)findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses when opening the system
        // write-settings page. On return, a granted permission continues to the storage step with
        // the saved action and index; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()){
                if (pendingRequestCode != -1 &&
                   pendingRequestType != -1) {
                    requestStoragePermissionAndSave(pendingRequestCode,
                        pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();    
        if (id == 
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.play) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist. Player type 0 is sent every time.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(), null, 
                    this, audioService.getClass());
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", 
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 
                        0);
                startService(intent);
                
                getEventName();
                getString(com.dradenor.MahmoudKhalilAlHusaryQuran.R
                        .string.Audio340024_activity_title);
            }
        }
        else if (id == com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, 
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.prev) {
            // When the service plays this list, previous goes to the service. Otherwise only the
            // local index moves, and the whole list is redrawn so the highlighted row follows it.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, 
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = 
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, 
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R
                            .string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, 
                        audioService.getClass());
                startService(intent);
            }
            else {
                // Same as previous, but the local list advances with the MANUAL reason.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = 
                            recyclerView.getAdapter();
                        if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, 
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R
                            .string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (id == com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                .indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
                    getString(com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                    string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
                    getString(com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                    string.audio_shuffle_is_off));
            }
        }
        else if (id == com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
            .indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast at
            // each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                    getString(com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                    string.repeating_current_song));
                break;
                
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                    getString(com.dradenor.MahmoudKhalilAlHusaryQuran.
                    R.string.repeating_all_songs));
                break;
            
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, 
                    getString(com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                    string.repeat_is_off));
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
            
        int group = item.getGroupId();
        Intent intent;
        switch (group) {
        // Track info stores the item and opens progress dialog 3. The fetch itself starts in
        // onPrepareDialog for dialog 3.
        case 6:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
            
        // Codes 14 and 15 both play the chosen track.
        case 14:
        case 15:
            playTrackAt(index);
            getEventName();
            getString(com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                    string.Audio340024_activity_title);
            return true;

        // Pause only acts when the chosen row is the current track of the list the service is
        // playing. Any other row is ignored.
        case 16:
            if (audioService != null && playlist != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (isCurrent && playlist.isCurrentIndex(index)) {
	                audioService.trackIndex = 0;
	                audioService.setAutoPlay(false);
	                intent = new Intent(audioService.getPauseAction(), null, this, 
	                        audioService.getClass());
	                startService(intent);
                }
            }
            return true;

        // Stop follows the same rule as pause: only the current track in the service's list is
        // affected.
        case 17:
            if (audioService != null && playlist != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (isCurrent && playlist.isCurrentIndex(index)) {
	                audioService.trackIndex = 0;
	                audioService.setAutoPlay(false);
	                intent = new Intent(audioService.getStopAction(), null, this, 
	                        audioService.getClass());
	                startService(intent);
                }
            }
            return true;

        // Restarting seeks to 0 when the row is the one playing, and in every case clears its
        // saved progress in the cache. The list is redrawn only if something was reset, for
        // example when the cache service is unbound and the row isn't current, nothing changes.
        case 18:
            if (audioService != null && playlist != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean needsUpdate = false;
                if (isCurrent && playlist.isCurrentIndex(index)) {
	                audioService.trackIndex = 0;
	                audioService.setAutoPlay(false);
	                audioService.seekTo(0);
	                if (cacheService != null) {
	                    cacheService.setItemProgress(playlist.getUri(index), 0);
	                }
	                needsUpdate = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(index), 0);
                    needsUpdate = true;
                }
                
                if (needsUpdate) {
                    RecyclerView.Adapter adapter = 
                            recyclerView.getAdapter();    
                    if (adapter != null) {
                       adapter.notifyDataSetChanged();
                       return true;
                    }
                }
            }
            return true;

        // Download with autoplay. Live streams and non-downloadable items are skipped. Without a
        // bound cache service the request goes to AudioCacheService as a DOWNLOAD intent with the
        // AUTOPLAY extra set to true.
        case 11:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null && trackItem.isDownloadable() && 
                    !trackItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(trackItem.uri, 
                            false, true);
                    }
                    else {
                        Intent cacheIntent = new Intent(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), 
                            AudioCacheService.class);
                        cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", 
                            trackItem.uri);
                        cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", 
                            true);
                        startService(cacheIntent);
                    }
                    getEventName();
                    getString(com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                            string.Audio340024_activity_title);
                }
            }
            return true;
                
        // Same as code 11, but the download does not start playback afterwards.
        case 12:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null && trackItem.isDownloadable() && 
                    !trackItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.downloadFile(trackItem.uri, 
                            false, false);
                    }
                    else {
                        Intent cacheIntent = new Intent(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", 
                            null, getApplicationContext(), 
                            AudioCacheService.class);
                        cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", 
                            trackItem.uri);
                        cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", 
                            false);
                        startService(cacheIntent);
                    }
                }
            }
            return true;
                
        // Cancelling needs the bound cache service; without it, nothing happens.
        case 13:
            if (playlist != null) {
                if (cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(
                            trackItem.uri);
                    }
                }
            }
            return true;

        // Deletes the cached copy, either directly or through a DELETE intent when the cache
        // service is unbound.
        case 19:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(
                            trackItem.uri); 
                    }
                    else {
                        Intent cacheIntent = new Intent(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", 
                            null, getApplicationContext(), 
                            AudioCacheService.class);
                        cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", 
                            trackItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            return true;
                
        // Codes 1 to 3 share one path. Writing system settings must be allowed first, which is
        // always true before Android M, and then storage permission is checked before the track is
        // saved.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSave(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            return true;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSave(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            return true;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStoragePermissionAndSave(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            return true;

        // Shares a text description of the track. When describeItem yields nothing, the text names
        // the app instead. Error toasts replace the share when the playlist or item is missing.
        case 4:
            if (shareEnabled) {
                Intent share = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        String shareText = describeItem(trackItem);
                        if (shareText.length() == 0) {
                            shareText = getString(
                                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                                    string.listening_to, 
                                    ThemeColors.getAppName(this, themeId));
                        }
    
                        share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(android.content.Intent.EXTRA_TEXT,
                           shareText);
                    }
                    else {
                        Toast.makeText(this, 
                                com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                                string.error_could_not_get_selected_item, 
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
                else {
                    Toast.makeText(this, 
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                            string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
                
                if (share != null)
                    startActivity(share);
            }
            return true;
        }
        
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(com.dradenor.MahmoudKhalilAlHusaryQuran.R.string
                .Audio340024_activity_title);
        
        // The music_controls stub is swapped for the controls layout. If inflation returns
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.dradenor.MahmoudKhalilAlHusaryQuran.R.layout
                    .music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other buttons are only wired to this listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                .indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.
                indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
       
        recyclerView = (RecyclerView)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.
               recycler);
        // Rows don't change the RecyclerView's own size, so setHasFixedSize lets it skip relayout
        // when the adapter data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeId == -1) {
            themeId = ThemeColors.getThemeId(this);
        }
        
        boolean shouldFetchMetadata = false;

        // Restores the dialog, track info, title and menu flags written by onSaveInstanceState. A
        // restored pendingItem means a details fetch was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingItem != null) {
                shouldFetchMetadata = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsExpand = false;
        // With the playlist manager idle, an expandable list is loaded from its JSON file. The max
        // age is 0 when the info dialog is up or a fetch is pending, and otherwise 86400000 ms,
        // which is one day. The result arrives later through PlaylistManagerReceiver.
        if (!Audio340024_PlaylistManager.isLoadingOrExpanding(this)) {           
            playlistExpandable = Playlist.isExpandable(this, 
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.array
                .Audio340024_track_types,
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.array
                .Audio340024_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylist(showingTrackInfo || shouldFetchMetadata ? 0L : 
                    86400000L);
            }
            else {
	            // A non-expandable list is built synchronously from the four track array
	            // resources, using the fixed id and the stored modes, and is shown at once.
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            expander.id = 
	                    "Audio340024/playlist_817945_548182_340024";
	            Playlist.PlaylistExpander loaded = expander.fromResources(this,
	                com.dradenor.MahmoudKhalilAlHusaryQuran.R.array.Audio340024_track_files,
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.array.Audio340024_track_titles,
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.array.Audio340024_track_descriptions,
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.array.Audio340024_track_types);
	            loaded.source = Playlist.PlaylistSource.AUTOMATIC;
	            loaded.shuffleMode = getPlaylistMode();
	            loaded.repeatMode = getRepeatMode();
	            loaded.ownerClassName = getClass().getName();
	            playlist = loaded.build();
	            refreshList();
            }
        }
        else {
            // While the manager is busy, the flags are computed only on a first launch, because a
            // recreated activity already restored them. An expansion in progress shows the
            // spinner, and the list arrives by broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = 
                    Playlist.isExpandable(this, 
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.array.Audio340024_track_types,
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.array.Audio340024_track_files);
                playlistExpandable = needRefreshAction;    
            }
            if (Audio340024_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, 
                (LinearLayout)findViewById(com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.layout.audio_track_info, 
                    null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

        case 3:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Only a running task triggers the cleanup; with no task, cancel just closes
                    // the dialog.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;

                        pendingItem = null;
                        removeDialog(3);
                    }                    
                }
            });
            return dialog;
        }
        
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.menu.
                audio_list_options_menu, 
                menu);
        
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.drawable.
                        ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.share);
        }
        
        if (needRefreshAction) {
            refreshItem = menu.findItem(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.refresh);
            if (startProgressWhenReady)
                showRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.refresh);
        }
        
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	// The service reference is copied once, so the share branch reads a single value
    	// throughout.
    	AudioService backupAudioService = audioService;
        switch (item.getItemId()) {
        case com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.goto_current_track:
            Toast.makeText(this, 
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.no_current_track, 
                    Toast.LENGTH_LONG).show();
            break;
    
        case com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, 
                        audioService.getClass());
                startService(intent);
            }
            break;
        
        case com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.refresh:
        	// The list's scroll position is saved before expansion replaces the playlist, so
        	// refreshList can scroll back to it.
        	savePosition();
            expandPlaylist();
            
            getEventName();
            getString(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                    string.Audio340024_activity_title);
            break;

        case com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.share:{
                String shareText = "";
                // The share text prefers the service's now-playing text, unless that text is the
                // no_track placeholder, and appends the address for remote items. Without a loaded
                // service track it describes the playlist's current item, and as a last resort it
                // names the app.
                if (backupAudioService != null && 
                		backupAudioService.hasTrack()) {
                    String title = 
                    		backupAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(
                              com.dradenor.MahmoudKhalilAlHusaryQuran.R.string
                              .no_track))) {
                        shareText = getString(
                                  com.dradenor.MahmoudKhalilAlHusaryQuran.R
                                  .string.listening_to, title);
                    }
                    AudioItem currentItem = backupAudioService.getCurrentItem();
                    if (currentItem != null && 
                            currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else 
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                
                if (shareText.length() == 0) {
                    shareText = getString(
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R.string
                            .listening_to, ThemeColors.getAppName(this, themeId));
                }
                
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(android.content.Intent.EXTRA_TEXT,
                        shareText);
                startActivity(share);
            }
            break;
            
        case com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.shuffle_mode_off:
        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	handled = false;
            break;

        case com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.shuffle_mode_on:
        	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        	handled = false;
            break;

        case com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.repeat_mode_off:
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
            	handled = false;
            }
            break;

        case com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.repeat_mode_all:
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
            	handled = false;
            }
            break;

        case com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.repeat_mode_single:
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
            	handled = false;
            }
            break;

        default:
            handled = false;
            break;
        }
    
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        savePosition();
        retained = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? 
                            getString(com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.track_has_no_title) : 
                                trackInfoTitle);
                }
    
                View artistHeading = trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                        .artist_heading);
                View artistLine = trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.artist_line);
                titleView = (TextView)trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.
                        artist_text);
                if (trackInfoArtist == null || 
                        trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
                else { 
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackInfoArtist);
                        titleView.setVisibility(View.VISIBLE);
                    }
                }
    
                View albumHeading = trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.
                        album_heading);
                View albumLine = trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.
                        album_line);
                titleView = (TextView)trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.
                        album_text);
                if (trackInfoAlbum == null || 
                        trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
                else { 
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackInfoAlbum);
                        titleView.setVisibility(View.VISIBLE);
                    }
                }
    
                View yearHeading = trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.year_line);
                titleView = (TextView)trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.
                        year_text);
                if (trackInfoYear == null || 
                        trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
                else { 
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackInfoYear);
                        titleView.setVisibility(View.VISIBLE);
                    }
                }
    
                View shoutcastHeading = trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                        .shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                        .shoutcast_line);
                titleView = (TextView)trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.shoutcast_text);
                if (trackInfoShoutcast == null || 
                        trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
                else { 
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackInfoShoutcast);
                        titleView.setVisibility(View.VISIBLE);
                    }
                }
    
                View descriptionHeading = trackInfoView
                        .findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                        .description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                        .description_line);
                titleView = (TextView)trackInfoView.findViewById(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.
                        description_text);
                if (trackInfoDescription == null || 
                        trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                }
                else { 
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (titleView != null) {
                        titleView.setText(trackInfoDescription);
                        titleView.setVisibility(View.VISIBLE);
                        
                        final ScrollView scroller = (ScrollView)trackInfoView
                                .findViewById(
                                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.scrollview);
                        if (scroller != null) {
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would have no effect.
                            scroller.post(new Runnable() {
                                public final void run() {
                                    scroller.scrollTo(
                                          0, trackInfoScrollY);
                                }
                            });
                        }
                     }
                }
    
            }
            break;

        case 3:
            if (pendingItem != null) {
                // For a live stream whose address equals lastUrl, the dialog opens with an empty
                // result and no new request. Any other stream address starts a StreamInfoTask.
                if (pendingItem.type.isLiveStream()) {
                    if (!isNewUrl(pendingItem.uri)) {
                        showTrackInfo(pendingItem, 
                          DownloadResult.empty());
                        break;
                    }

                    AudioItem item = pendingItem;
                    pendingItem = item;

                    StreamInfoTask.DownloadListener listener = 
                            new Audio340024DownloadListener(this, item);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[] { item.uri });
                }
                else {
                    AudioItem item = pendingItem;
                    pendingItem = item;

                    TrackInfoListener callback = 
                            new Audio340024TrackInfoListener(this, item);
                    
                    // Assets are opened through a file descriptor under the playlist folder; for
                    // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". If opening
                    // fails, the pending state is cleared and the dialog is still shown through a
                    // posted runnable.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(new AssetFileDescriptor[] { 
                                    getAssets().openFd(filename) });
                        } 
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;

                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                    new Audio340024ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Items that are not assets go to FileInfoTask with their uri.
                        FileInfoTask task = new FileInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Audio340024TrackInfoErrorRunnable(this));
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.
                shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // SEQUENTIAL checks the off entry, and any other mode checks the on entry.
                int offId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                       com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.shuffle_mode_off :
                       com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.shuffle_mode_on);
                MenuItem activeItem = shuffleMenu.findItem(offId);
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.
            repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int offId = com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                        .repeat_mode_off;
                switch (mode) {
                case OFF:
                    offId = 
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                        .repeat_mode_off;
                    break;
                    
                case ALL_TRACKS:
                    offId = 
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                        .repeat_mode_all;
                    break;
                    
                case ONE_TRACK:
                    offId = 
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                        .repeat_mode_single;
                    break;
                }
                MenuItem activeItem = repeatMenu.findItem(offId);
                if (activeItem != null) {
                    activeItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, 
    		int[] grantResults) {
        switch (requestCode) {
            case 1: 
                {
                    if (grantResults.length > 0 
                        && grantResults[0] == 
                               PackageManager.PERMISSION_GRANTED) {
                    		saveTrackAsRingtone(pendingRequestType, 
                            RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
             
            case 2: 
                {
                    if (grantResults.length > 0 
                        && grantResults[0] == 
                               PackageManager.PERMISSION_GRANTED) {
                        saveTrackAsRingtone(pendingRequestType, 
                            RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case 3: 
                {
                    if (grantResults.length > 0 
                        && grantResults[0] == 
                               PackageManager.PERMISSION_GRANTED) {
                        saveTrackAsRingtone(pendingRequestType, 
                            RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, 
                   grantResults);
                break;
        }
        
        // The pending request is cleared for every code, whether it was granted, refused or
        // unknown.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.resume();
            
            PlaylistStatus status = Audio340024_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", 
              pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", 
          showingTrackInfo);
        
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt(
                    "TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", 
            trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", 
            trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, 
                    AudioService.class);
            audioIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 
                    0);
            bindService(audioIntent, audioConnection, 
                    Context.BIND_AUTO_CREATE);
        }
        // The cache bind is unconditional and onStop unbinds it unconditionally, so each start is
        // paired with exactly one stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        IntentFilter intentFilter;
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && 
            !Audio340024_PlaylistManager
            .isSavingOrExpanding(this)) {
        	savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
                
        // Unbinding happens when connected or when a bind is still pending. The flags are reset
        // so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onServiceConnected starts blinking again when the service is still paused.
        if (blinker != null) {
            blinker.stop();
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

        // The title view and seek bar are forgotten here; updatePlayerUi and setTrackTitle look
        // them up again.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshSpinner();
    }   

    /**
     * Exactly one of play and pause is visible. Pause appears only when playback is on and the
     * service is playing this very list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showAsPlaying = (isPlaying && isPlayingCurrentPlaylist());
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                    id.play);
        }
        if (playButton != null) {
            if (showAsPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                    id.pause);
        }
        if (pauseButton != null) {
            if (showAsPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
   
    private boolean isNewUrl(String url) {
        // A null address is never new, so a live stream with no uri shows an empty result without
        // a fetch.
        return (url != null && 
                !url.equals(lastUrl));
    }
 
    /**
     * Stores the action and index, then checks storage permission. Without it, the rationale
     * dialog or a direct request follows, and the result returns through
     * onRequestPermissionsResult keyed by the action code. With it, the track is saved at once and
     * the pending fields are cleared.
     */
    private void requestStoragePermissionAndSave(int requestType, int index) {
        pendingRequestCode = requestType;
        pendingRequestType = index;
        
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.string
                        .file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, 
                                int which) {
                            switch (which) { 
                            case Dialog.BUTTON_POSITIVE:
                                // The stored action code doubles as the request code, so
                                // onRequestPermissionsResult can tell which ringtone type was
                                // asked for.
                                ActivityCompat.requestPermissions(
                                    Audio340024.this, 
                                    new String[] { 
                                        Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE }, 
                                    pendingRequestCode);
                                break;
                                
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }                         
                        }
                    }, 
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this, 
                    new String[] { Manifest.permission
                        .WRITE_EXTERNAL_STORAGE }, 
                    requestType);
            }
        }
        else {
            switch (requestType) { 
            case 1:
                saveTrackAsRingtone(index, 
                     RingtoneManager.TYPE_RINGTONE);
                break;
                
            case 2:
                saveTrackAsRingtone(index, 
                    RingtoneManager.TYPE_NOTIFICATION);
                break;
                
            case 3:
                saveTrackAsRingtone(index, 
                    RingtoneManager.TYPE_ALARM);
                break;
                
            default:
                break;
            }
            
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }
    
    /**
     * Asks the user to allow writing system settings. OK opens this package's system settings page
     * with request code 50, and onActivityResult continues from there. Cancel or dismissal clears
     * the pending action.
     */
    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestCode = requestType;
        pendingRequestType = index;

        showConfirmDialog(
            getString(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.string
                .write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, 
                        int which) {
                    switch (which) { 
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                android.provider.Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse(
                                "package:com.dradenor.MahmoudKhalilAlHusaryQuran");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                        
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }                         
                }
            }, 
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }
    
    /**
     * The same click listener serves OK and Cancel, and the which argument tells them apart.
     */
    private void showConfirmDialog(String prompt, 
            DialogInterface.OnClickListener clickListener, 
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio340024.this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show(); 
    }
    
    /**
     * Records the text in statusText before showing it, so the saved state keeps the title even
     * when the view is not present.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        
        if (trackTitleView == null) {
            trackTitleView = 
                    (TextView)findViewById(
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                            .track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                    .time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                    .time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    
    private boolean isPlayingCurrentPlaylist() {
        // Compares lists with isSameAs rather than by identity, so an equivalent list counts as
        // the current one.
        if (audioService == null || playlist == null)
            return false;
        
        return playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Rebuilds the player area from the service. The seek bar is disabled unless the service is
     * playing this list. Otherwise its max, position, time labels and title come from the service,
     * the position ticker starts when playing, and a new seek listener replaces any previous one.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view has been cached
                    // yet. playTrackAt clears that cache to force a refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition == -1) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }

                    int maxTime = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    setTotalTimeText(maxTime == -1 ? "0:00" : 
                            TimeFormatter.format(maxTime));

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
    
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, 
                            int progress, boolean fromUser) {
                        // Only drags by the user seek; the ticker's own setProgress calls are
                        // ignored here. The service seeks only while it plays this list, but the
                        // label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
        
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
        
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });               
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE. A missing manager counts as having
     * phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = 
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || 
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
       
    /**
     * Seeds the playlist manager with a playlist built from an expander that has only the id,
     * source, modes and owner set. The manager is then asked to expand the track arrays and save
     * the result as JSON. The result arrives as PLAYLIST_EXPANDED, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.action.EXPAND", 
            null, getApplicationContext(), Audio340024_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = 
                "Audio340024/playlist_817945_548182_340024";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        
        Audio340024_PlaylistManager.setCurrentPlaylist(
                        expander.build());
        
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", 
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.array.Audio340024_track_files);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", 
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.array.Audio340024_track_titles);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.array.Audio340024_track_descriptions);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.array.Audio340024_track_types);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", 
                "Audio340024_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                true);
        startService(intent);
        showRefreshSpinner();
    }
    
    private void loadPlaylist(long refreshAfterMillisecs) {
        // Asks the manager to read the saved JSON if it is no older than the given age. The answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expansion.
        Intent intent = new Intent(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.action.LOAD", 
                null, this, Audio340024_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", 
                "Audio340024_playlist.json");
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                refreshAfterMillisecs);
        startService(intent);
    }
    
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.action.SAVE", 
                null, this, Audio340024_PlaylistManager.class);
        intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", 
                "Audio340024_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE intent
        // starts, and the service reads it from there.
        Audio340024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);                        
    }
  
    /**
     * Creates the adapter on first use and later only swaps its playlist. It restores the saved
     * scroll row, then handles a pending expansion. Track 0 starts if the service is stopped, or
     * is paused on a different list.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                  new PlaylistAdapter(this, this, this, 
                  playlist, com.dradenor.MahmoudKhalilAlHusaryQuran.
                  R.layout.audio_list_row_audio340024));
        }
        else {
            PlaylistAdapter adapter = 
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        
        if (needsExpand && playlist != null && audioService != null) {
            Playlist audioPlaylistService = audioService.getPlaylist();
            boolean playlistLoadedOk = playlist.isSameAs(audioPlaylistService);
            
            if (audioService.isStopped() || 
                (audioService.isPaused() && !playlistLoadedOk)) {
                playTrackAt(0);
            }

            needsExpand = false;
        }
    }
    
    /**
     * Marks the index as current first, so the adapter highlights it. The item is taken from the
     * adapter, and a null item stops the call before the service is touched. When the service is
     * not yet bound, the play intent itself is used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item == null)
            return;
        
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), 
                    null, this, audioService.getClass());
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", 
                    index);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi load the new track's title.
            trackTitleView = null;
            
            if (serviceBound) {
                updatePlayerUi();
            }
            else {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Reads the shuffle mode from shared preferences, defaulting to SEQUENTIAL. A stored name that
     * is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = 
                 Playlist.ShuffleMode.valueOf(
                 prefs.getString("PLAYLIST_MODE", 
                 Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null)
               mode = playlist.shuffleMode;
            else
            if (audioService != null) 
               mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour. SHUFFLE keeps the current icon and
     * uses the active colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                .indicator_shuffle);
        if (button != null) {
            int color;
            
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                        drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                        drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the repeat mode from shared preferences, defaulting to OFF. As with shuffle, an
     * unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = 
                 Playlist.RepeatMode.valueOf(
                 prefs.getString("REPEAT_MODE", 
                 Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else
            if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        
        return mode;
    }
    
    /**
     * OFF uses the plain repeat icon in the inactive colour. ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS uses the plain icon; both end up in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(
                com.dradenor.MahmoudKhalilAlHusaryQuran.R.id
                .indicator_repeat);
        if (button != null) {
            int color;

            switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                        drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                        drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                        drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, 
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                        drawable.ic_repeat_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this list and to the service's list, then stores it and may show a
     * toast. The service's list is shuffled only when its order differs from this list's, so a
     * list shared by both after adoption is shuffled once, not twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
	        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	            playlist.shuffle();
	        }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		        if (playlist != null && 
		           servicePlaylist.hasSameOrder(playlist)) {
		            ; // Already shuffled
		        }
		        else {
		            servicePlaylist.shuffle();
		        }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service and the list, updates the indicator, stores the mode
     * in preferences and may show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current track. refreshList reads the row back as listIndex.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = 
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
             } 
         }
     }

    /**
     * Write-settings permission exists only from Android M on, so earlier versions always pass.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        
        return true;
    }

    
    /**
     * Checks run in order: external storage must be mounted, the index must be valid, the item
     * must not be a live stream, and ringtones also need phone capability. Only then does
     * SetRingtoneService receive the item, folder and type. Each failure shows its own toast.
     */
    private void saveTrackAsRingtone(int playlistIndex, 
            int whichCommand) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, 
                    getString(
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                    string.unable_to_set_no_external_storage, 
                    getRingtoneTypeName(whichCommand)),
                    Toast.LENGTH_LONG).show();
            return;
        }
                    
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(playlistIndex)) {
                item = playlist.getItem(playlistIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, 
                        getString(
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                        string.unable_to_set_live_stream, 
                        getRingtoneTypeName(whichCommand)),
                        Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && 
                        whichCommand == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, 
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                            string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = 
                            new Intent(this, 
                                    SetRingtoneService.class);
                    intent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", 
                                item);
                    intent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", 
                                playlist.folder);
                    intent.putExtra(
                            "com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", 
                                whichCommand);
                    startService(intent);
                }
            }
            else { 
                Toast.makeText(this, 
                        com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                        string.error_could_not_get_selected_item, 
                        Toast.LENGTH_LONG).show();
            }
        } 
        else {
            Toast.makeText(this, 
                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                    string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int whichCommand) {
        int strId = -1;
        switch (whichCommand) {
        case RingtoneManager.TYPE_RINGTONE:
            strId = com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.ringtone;
            break;
        
        case RingtoneManager.TYPE_NOTIFICATION:
            strId = com.dradenor.MahmoudKhalilAlHusaryQuran.R.string
                    .notification_sound;
            break;
            
        case RingtoneManager.TYPE_ALARM:
            strId = com.dradenor.MahmoudKhalilAlHusaryQuran.R.string
                    .alarm_sound;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + 
                    whichCommand);
        }
        
        return getString(strId);
    }
    
    
    /**
     * Builds "audio" + "_event", which gives "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }  

    
    /**
     * For example, title "A" with album "B" and description "D" gives "A (B, D)", and a link adds
     * " " plus the path. With no title, the path alone is used. A non-empty result is wrapped in
     * the listening-to string; a null item or one with no title and no path yields "".
     */
    private String describeItem(AudioItem item) {
        String itemText = "";
        if (item != null) {
          if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String description = item.description;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDescription = 
                        (description != null && description.length() > 0);
                
                itemText = item.title;
                if (hasAlbum || hasArtist || hasDescription) {
                  itemText += " (";
                  
                  // Album, artist and description follow in that order, separated by commas. For
                  // example, title A with artist C and description D but no album gives "A (C,
                  // D)".
                  if (hasAlbum) {
                      itemText += album;
                      if (hasArtist) {
                          itemText += ", ";
                          itemText += artist;
                      }
                      if (hasDescription) {
                          itemText += ", ";
                          itemText += description;
                      }
                  }
                  else 
                  if (hasArtist) {
                      itemText += artist;
                      if (hasDescription) {
                          itemText += ", ";
                          itemText += description;
                      }
                  }
                  else
                  if (hasDescription) {
                      itemText += description;
                  }
                  
                  itemText += ")";
                }

                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        
        if (itemText.length() > 0) {
            itemText = getString(com.dradenor.MahmoudKhalilAlHusaryQuran.R.
                    string.listening_to, itemText);
        }
        return itemText;
    }

    /**
     * With a non-empty result, the title gains the song title after a blank line, and the
     * shoutcast text lists the online status, listeners, peak, maximum and bitrate on five lines.
     * Artist, album and year are always set blank, so their dialog rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + newline + newline + result.getSongTitle() : 
                    item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ?
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.metadata_status_online :
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), 
                            Integer.valueOf(result.uniqueListeners)))
                    .append(newline)
                    .append(getString(
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)))
                    .append(newline)
                    .append(getString(
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)))
                    .append(newline)
                    .append(getString(
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate)))
                    .toString();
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
     * Clears the pending fetch state at once. The dialog switch is posted to the UI thread, where
     * it drops the progress dialog, fills the fields, resets the scroll and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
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
     * False when the cache service is unbound or the name is empty; otherwise it checks the file
     * at the cache's path for that name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 
                && new File(cacheService.getItemPath(filename)).exists();
    }

    // Hands the reloaded playlist to the service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list no longer matches this screen's old list, the new list
                // replaces it only when the two are the same list; otherwise the service keeps its
                // own list untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item actually
                    // playing. Otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri, and -1 is used if it has no current item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the UI and adapter show
                // the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }
    
    /**
     * Updates the player controls from the audio service's broadcasts. All of them are ignored
     * while the service is playing a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;
                
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                  "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                
                intent.getIntExtra(
                  "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                
                // Paused starts the blinking time, and Playing and Preparing stop it and keep the
                // time visible. Preparing and Stopped reset the bar and time to 0:00, and Stopped
                // also blanks the title unless it already shows no_track.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }                
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    if (seekBar == null) {
	                    seekBar = (SeekBar)findViewById(
	                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.
	                    id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }                
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null &&
                            !statusText.equals(getString(
                                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.string
                                    .no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = 
                        recyclerView.getAdapter();    
                if (adapter != null) {
                   adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A real text is blanked when the
                // service is stopped and the current title isn't no_track.
                if (text == null || text.length()== 0) { 
                    text = getString(
                            com.dradenor.MahmoudKhalilAlHusaryQuran.R.string
                            .no_track);
                }
                else
                if (audioService != null) {
                    AudioService.PlaybackState state = 
                            audioService.getState();
	                if (state == AudioService.PlaybackState.Stopped) {
	                    if (statusText != null &&
	                            !statusText.equals(getString(
	                                    com.dradenor.MahmoudKhalilAlHusaryQuran.R.string
	                                    .no_track))) {
	                        text = "";
	                    }
	                }
                }

                setTrackTitle(text);
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
                // A reported error replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra(
                "com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * This runs off the main thread and reads the activity's fields once, at its start, so activity
     * must be set before execute. It returns whether any cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio340024 activity;
        
        @Override 
        protected final Object doInBackground(Object[] params) {
            Playlist thisPlaylist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (thisPlaylist == null || cacheService == null) {
                return new Boolean(false);
            }
            
            boolean updated = false;
            
            // Both cache settings are read once per scan.
            boolean storageAvailable = CacheSettings.isCacheEnabled();
            boolean requestCache = CacheSettings.isAutoDownloadEnabled();

            if (audioService != null) {
                boolean isCurrentPlaylist = thisPlaylist.isSameAs(
                  audioService.getPlaylist());
                // For a list the service isn't playing, every item is compared with an empty item,
                // so no row counts as current.
                AudioItem currentItem = (isCurrentPlaylist ? 
                        audioService.getCurrentItem() : 
                            AudioItem.empty());
                
                int numTracks = thisPlaylist.size();
                for (int i = 0; i < numTracks; i++) {
                    if (isCancelled())
                        break;

                    AudioItem item = thisPlaylist.getItem(i);
                    if (item == null)
                        continue;
                    
                    String filename = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);
                                                   
                    if (cacheService.hasItem(filename)) {
                        CacheItem cacheItem = 
                                cacheService.getItem(filename);
                        // A saved entry whose file is gone is marked unsaved. With storage
                        // disabled, fileExists is always false, so every saved entry is marked
                        // unsaved.
                        if (cacheItem.saved) {
                            boolean fileExists = storageAvailable && 
                                    filename != null && filename.length() > 0 &&
                                    new File(cacheService.getItemPath(filename)).exists();
                            if (fileExists) {
                                ;
                            }
                            else {
                                cacheService.setItemSaved(filename, false);
                                updated = true;
                            }
                        }

                        CacheItem.CacheState cacheItemState = cacheItem.state;

                        // With auto download on, queued items start downloading without autoplay,
                        // except live streams and items that can't be downloaded.
                        if (requestCache && cacheItemState == 
                                CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri,
                                    	false, false);
                                }
                            }
                        }
                        else 
                        if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                cacheItemState == CacheItem.CacheState.STREAMING) &&
                                (!isCurrentPlaylist || !isCurrentItem)) {
                            cacheService.setItemState(filename, 
                                CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }
                    
                    // The current item's cache state follows the service: STREAMING or PLAYING
                    // while it plays, and PAUSED while it is paused.
                    if (isCurrentPlaylist && isCurrentItem) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setItemState(filename, 
                                        CacheItem.CacheState.STREAMING);
                            }
                            else {
                                cacheService.setItemState(filename, 
                                        CacheItem.CacheState.PLAYING);
                            }
                            updated = true;
                        }
                        else 
                        if (audioService.isPaused()) {
                            cacheService.setItemState(filename, 
                                    CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
                
            }
            else {
                // Without the audio service, only the saved-file check runs.
                int numTracks = thisPlaylist.size();
                for (int i = 0; i < numTracks; i++) {
                    if (isCancelled())
                        break;

                    AudioItem item = thisPlaylist.getItem(i);
                    if (item == null)
                        continue;

                    String filename = item.uri;
                    if (cacheService.hasItem(filename)) {
                        CacheItem cacheItem = 
                                cacheService.getItem(filename);
                        if (cacheItem.saved) {
                            boolean fileExists = storageAvailable && 
                                    filename != null && filename.length() > 0 &&
                                    new File(cacheService.getItemPath(filename)).exists();
                            
                            if (fileExists) {
                                ;
                            }
                            else {
                                cacheService.setItemSaved(filename, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            
            return new Boolean(updated);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        
        @Override
        protected final void onPostExecute(Object res) {
            // The list is redrawn only when the scan changed something and was not cancelled.
            Boolean updated = (Boolean)res;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = 
                        activity.recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Reacts to the playlist manager's results: a loaded or expanded list replaces the current
     * one, a missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        .equals(action)) {
                // Judged before the playlist is replaced. It is true when the service has no list
                // or holds the same list as the old one, and it can be true only while the service
                // is bound.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = (
                      servicePlaylist == null ||
                      servicePlaylist.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = 
                        Audio340024_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null) {
                    // The loaded list takes the modes stored in preferences, is reconciled with
                    // the service, shown, rescanned and saved back to the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The list can arrive after the cache connection, so it is synced again here.
                    if (cacheService != null) {
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio340024.this;
                        cacheTask.execute();
                    }
                    
                    updateShuffleIndicator(
                            getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    savePlaylist();
    
                    if (isCurrentPlaylist)
                    {
		                // A service that was on the old list, or had none, is moved onto the new
		                // instance.
		                audioService.setPlaylist(playlist);
		                audioService.trackIndex = 0;
                    }

                    // Controls are refreshed, and the time blinks again if the service is paused
                    // on this list.
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
	                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
	                        if (blinker != null) {
	                            blinker.start();
	                        }
	                    }
	                }
                }
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                expandPlaylist();
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                // Same as the load path, but without saving, because expandPlaylist asked the
                // manager to save after expanding.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = (
                      servicePlaylist == null ||
                      servicePlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = 
                        Audio340024_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (cacheService != null) {
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }
                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio340024.this;
                        cacheTask.execute();
                    }
                    
                    updateShuffleIndicator(
                            getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (isCurrentPlaylist)
                    {
		                audioService.setPlaylist(playlist);
		                audioService.trackIndex = 0;
                    }
                }
                // The spinner stops whether or not a list was produced.
                hideRefreshSpinner();
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)) {
            }
            else
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340024.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                // This local statusText shadows the activity field. Only an expansion error needs
                // handling, since it is the only one that leaves the spinner running.
                String statusText = intent.getStringExtra(
                    "com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = 
                            PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    }
                }
            }
        }
    }
  
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET"
                        .equals(action)) {
            }
            else 
            if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR"
                        .equals(action)) {
            }
        }
    }
    
    /**
     * With the refresh item present, its action view becomes the progress layout. Without it, the
     * request is remembered in startProgressWhenReady so onCreateOptionsMenu can show it later.
     */
    private void showRefreshSpinner() {
        boolean pending = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }
    
    /**
     * Restores the normal refresh icon and clears any remembered spinner request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }
}
