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
 * Listens to its own control buttons and receives row clicks and row context-menu callbacks from
 * PlaylistAdapter.
 */
public class Audio339977 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * -1 means not resolved yet; onCreate fills it from ThemeColors.getThemeId, and the share
	 * actions use it to look up the app name for the fallback text.
	 */
	int themeId = -1;
	
	private static boolean featureEnabled = true;
	/**
	 * Static, so every instance asks the same policy; shouldShowAds passes it the key "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
	
	/**
	 * Each flag controls both whether its entry is added in onCreateItemContextMenu and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * Set only by applyColors when the primary colour passed in is not -1; it becomes the
	 * background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * primaryColor tints the play, pause, prev and next icons, the title and both time labels, and
	 * any active shuffle or repeat indicator; secondaryColor tints inactive indicators.
	 * applyThemeColors replaces both values.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	
	/**
	 * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * shows it again, and it is saved across recreation as StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshItem;
	
	/**
	 * bindRequested is set before bindService so onStart does not bind a second time while the
	 * connection is pending; serviceBound is set once the connection arrives. onStop unbinds when
	 * either flag is set and then clears both.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	
	/**
	 * When true, the next service connection or playlist refresh starts track 0; onCreate resets
	 * it to false and the code that plays clears it.
	 */
	private boolean pendingAutoplay;
	
	private AudioCacheService cacheService;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * Read from PodcastPreferences on every onStart; the intents built in this class still pass 0
	 * as their player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Computed from the track types and files arrays. It selects the load/expand path in onCreate,
	 * and decides whether onStop saves the playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * can be expanded.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingForConfigChange;
	
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	/**
	 * Mirrors the last text passed to setTrackTitle. It is saved as StatusText, and the stop
	 * handlers compare it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	
	/**
	 * A single Toast reused by showToast, so repeated mode changes replace the message on screen
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;
	
	/**
	 * The group id chooses the action and the item id carries the row position.
	 * onCreateItemContextMenu adds groups 1 to 4 and 6; onContextItemSelected handles every group
	 * listed here.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_START = 14;
    private static final int CONTEXT_MENU_GROUP_RESTART = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_START_FROM_BEGINNING = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_IN_BACKGROUND = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog flow.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen; its result comes back in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These hold a sound request across the settings-screen and permission round trips; -1 in
     * either one means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Each value names a sound kind and also serves as the runtime-permission request code, so
     * onRequestPermissionsResult can tell which kind to apply.
     */
    private static final int SET_FILE_PERMISSIONS_REQUESTED_RINGTONE = 1;
    private static final int SET_FILE_PERMISSIONS_REQUESTED_NOTIFICATION = 2;
    private static final int SET_FILE_PERMISSIONS_REQUESTED_ALARM = 3;
    /**
     * Inflated once in onCreateDialog and refilled from the trackInfo fields each time
     * onPrepareDialog runs.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog displays. They are saved and restored so that
     * a recreated activity can show the same dialog, and the scroll offset is reapplied after
     * layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress. It is non-null while the wait dialog is up, and when
     * restored from the bundle it makes onCreate reload the playlist with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task. It is cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
	/**
	 * isNewTrack compares a stream URL with this value to decide whether stream info must be
	 * fetched; it is saved and restored under the key LastBad7Html.
	 */
	volatile String lastLoadedUrl;
	/**
	 * True while the info dialog should be shown. Both the dialog's OK button and its cancel clear
	 * it, and it is saved so onCreate knows the dialog was open.
	 */
	boolean showingTrackInfo;
    
    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // statusView is found lazily in setCurrentTime; until the first time update it is null
            // and each tick does nothing.
            if(statusView != null)
            {
                statusView.setVisibility(blinkState? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Display rotation recorded in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;
    
    /**
     * Reposts itself every 1000 ms while the service reports playing, so the loop ends by itself
     * once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // onStop sets seekBar to null, so the next tick returns here and the loop stops.
            if(audioService == null || seekBar == null)
                return;
            int position = audioService.getPosition();
            // A position of -1 means the service has none; the bar still receives -1 and the label
            // shows 0:00.
            if(position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if(audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };
    
    /**
     * Built while the activity is constructed on the main thread, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
	
    /**
     * Connection to AudioService. It adopts the service, refreshes the controls, and then
     * reconciles the service playlist with the local one.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder handed back by the service is a ServiceBinder whose serviceReference
            // yields the AudioService instance.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = ((AudioService)binder.serviceReference.get());
            serviceBound = true;
            refreshPlayerUi();
            // If the service is paused on this activity's playlist, the time label starts blinking
            // again; onStop stopped it.
            if(audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist())
            {
                if(blinker != null)
                    blinker.start();
            }
            
            if(playlist != null)
            {
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one takes ours, starting from index 0
                    // with autoplay off.
                    if(servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // When both describe the same playlist, the activity switches to the
                        // service's instance so that current index and playback state are shared;
                        // the adapter is pointed at it as well.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                    // Autoplay waits until the service exists; playTrack(0) needs audioService to
                    // send the play intent.
                    if(pendingAutoplay)
                    {
                        playTrack(0);
                        pendingAutoplay = false;
                    }
                }
            }
            // The indicators are drawn from the stored modes, which may differ from the service's
            // until the user changes them.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * Connection to AudioCacheService. It queues loading of the cache data file and starts a
     * single CacheSyncTask, which onStop cancels and clears.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = ((AudioCacheService)binder.serviceReference.get());
            cacheServiceBound = true;
            cacheService.queueLoad("Audio339977_cache.dat");
            // A task that is already running is left alone; PlaylistManagerReceiver cancels and
            // restarts it when a new playlist arrives.
            if(cacheSyncTask == null)
            {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio339977.this;
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    
    private CacheSyncTask cacheSyncTask;
	
	/**
	 * Most UI updates and every AudioServiceReceiver broadcast depend on this: the service exists,
	 * a local playlist exists, and the service is playing that same playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
        return audioService != null 
                && playlist != null 
                && playlist.isSameAs(audioService.getPlaylist());
    }
	
	/**
	 * A primary colour of -1 leaves the controls background unchanged; the text and icon tints are
	 * still applied from the theme id.
	 */
	@Override
	protected final void applyColors(int primaryColor, int toolbarThemeId)
	{
		if(primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(toolbarThemeId);
	}
	
	private void applyThemeColors(int color)
	{
		// -1 means derive the colour from the toolbar theme's text colour. If the theme attribute
		// resolves to 0, primaryColor keeps its previous value.
		if(color == -1)
		{
			int toolbarThemeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeRef != 0)
			{
				Context defaultToolbarThemeId = ThemeUtils.getThemedContext(this, toolbarThemeRef);
				color = ThemeUtils.getTextColor(defaultToolbarThemeId);
				primaryColor = color;
			}
		}
		else
			primaryColor = color;
		
		// secondaryColor starts as primaryColor and is replaced by the theme's secondary text
		// colour when the toolbar theme resolves.
		secondaryColor = primaryColor;
		int toolbarThemeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeRef != 0)
		{
			Context defaultToolbarThemeId = ThemeUtils.getThemedContext(this, toolbarThemeRef);
			secondaryColor = ThemeUtils.getSecondaryTextColor(defaultToolbarThemeId, primaryColor);
		}
		
		ImageView div;
		div = (ImageView)findViewById(R.id.play);
		if(div != null)
			div.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		div = (ImageView)findViewById(R.id.pause);
		if(div != null)
			div.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv;
		tv = (TextView)findViewById(R.id.track_title);
		if(tv != null)
			tv.setTextColor(primaryColor);
		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null)
			tv.setTextColor(primaryColor);
		div = (ImageView)findViewById(R.id.prev);
		if(div != null)
			div.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		div = (ImageView)findViewById(R.id.next);
		if(div != null)
			div.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		div = (ImageView)findViewById(R.id.indicator_shuffle);
		if(div != null)
			div.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		div = (ImageView)findViewById(R.id.indicator_repeat);
		if(div != null)
			div.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null)
			tv.setTextColor(primaryColor);
	}
	
	/**
	 * An invalid position or a missing playlist leaves the menu empty. Each entry's item id is the
	 * row position, which onContextItemSelected reads back with getItemId.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int position)
	{
		Playlist playlist = this.playlist;
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			// Track info is offered only when the row has an item; otherwise a generic header is
			// shown.
			if(track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Ringtone is offered only on devices reporting telephony; setItemAsSound checks this
			// again.
			if(ringtoneMenuEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if(notificationMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0)
			return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio339977_activity_title);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio339977_activity_title);
	}

	/**
	 * Ads depend solely on the shared static policy queried with the key "none".
	 */
	@Override
	protected final boolean shouldShowAds()
	{
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reloads the content banner into contentAdLayout after the base refresh.
	 */
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdContainer);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen: a stored request is retried if writing is now
		// allowed, and cleared otherwise. requestSetSound may still need the storage permission.
		if(requestCode == REQUEST_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingSoundType != -1 && pendingItemIndex != -1)
					requestSetSound(pendingSoundType, pendingItemIndex);
			}
			else
			{
				pendingSoundType = -1;
				pendingItemIndex = -1;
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
	public void onClick(View v)
	{
		if(v == null)
			return;
		int id = v.getId();
		// Play hands the local playlist to the service and asks it to play from the playlist's
		// current index, or from 0 without a playlist.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio339977_activity_title);
			}
		}
		else
		if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else
		if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else
		if(id == R.id.prev)
		{
			// When the service is not on this playlist, prev and next only move the local current
			// index and redraw the rows; nothing starts playing.
			if(!isPlayingCurrentPlaylist())
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else
		if(id == R.id.next)
		{
			if(!isPlayingCurrentPlaylist())
			{
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
			else
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else
		if(id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else
		if(id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch(repeatMode)
			{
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Row menus carry the position as the item id; -1 marks an item that did not come from a
		// row, so it goes to the base class.
		int position = item.getItemId();
		if(position == -1)
		{
			boolean flag = super.onContextItemSelected(item);
			return flag;
		}
		switch(item.getGroupId())
		{
		// Shares the row's now-playing text through ACTION_SEND, falling back to listening_to with
		// the app name when that text is empty.
		case CONTEXT_MENU_GROUP_SHARE:
			if(shareMenuEnabled)
			{
			    boolean shared = false;
			    Intent result = null;
	    
			    if(playlist != null)
			    {
			        AudioItem trackInfo = playlist.getItem(position);
			        if(trackInfo != null)
			        {
    			        String text = buildNowPlayingText(trackInfo);
		    	        if(text.length() == 0)
    	    		        text = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
            
        		        shared = true;
    	    		    result = new Intent("android.intent.action.SEND");
	    	    	    result.setType("text/plain");
    	    		    result.putExtra("android.intent.extra.TEXT", text);
			        }
			        else
        		        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        		}
        		else
        		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	if(shared)
	        	    startActivity(result);
			}
			return true;
			
		// On API 23 and later, write-settings access must be granted before the storage-permission
		// step; canWriteSettings is always true below that level.
		case CONTEXT_MENU_GROUP_RINGTONE:
			if(ringtoneMenuEnabled)
			{
	            if(canWriteSettings())
        	        requestSetSound(SET_FILE_PERMISSIONS_REQUESTED_RINGTONE, position);
        	    else
        	        requestWriteSettings(SET_FILE_PERMISSIONS_REQUESTED_RINGTONE, position);
			}
			return true;
			
		case CONTEXT_MENU_GROUP_NOTIFICATION:
			if(notificationMenuEnabled)
			{
	            if(canWriteSettings())
        	        requestSetSound(SET_FILE_PERMISSIONS_REQUESTED_NOTIFICATION, position);
        	    else
        	        requestWriteSettings(SET_FILE_PERMISSIONS_REQUESTED_NOTIFICATION, position);
			}
			return true;
			
		case CONTEXT_MENU_GROUP_ALARM:
			if(alarmMenuEnabled)
			{
	            if(canWriteSettings())
        	        requestSetSound(SET_FILE_PERMISSIONS_REQUESTED_ALARM, position);
        	    else
        	        requestWriteSettings(SET_FILE_PERMISSIONS_REQUESTED_ALARM, position);
			}
			return true;
		
	    // Start and restart both play the row from its saved state in the service; neither seeks
	    // to 0 here.
	    case CONTEXT_MENU_GROUP_START:
		case CONTEXT_MENU_GROUP_RESTART:
	    	playTrack(position);
	    	getEventName();
	    	getString(R.string.Audio339977_activity_title);
	    	return true;
			
		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing; other rows are ignored.
		case CONTEXT_MENU_GROUP_PAUSE:
			if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;

        case CONTEXT_MENU_GROUP_STOP:
			if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
	
		// For the row the service is currently playing, this seeks to 0 and resets its stored
		// progress. For any other row, only the stored progress is reset, and only when the cache
		// service is bound. The rows are redrawn if anything changed.
		case CONTEXT_MENU_GROUP_START_FROM_BEGINNING:
			if(audioService != null && playlist != null)
			{
				boolean dataChanged = false;
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if(cacheService != null)
						cacheService.setItemProgress(playlist.getUri(position), 0);
					dataChanged = true;
				}
				else
				if(cacheService != null)
				{
					cacheService.setItemProgress(playlist.getUri(position), 0);
					dataChanged = true;
				}
				if(dataChanged)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			return true;
	
		// Deletes through the bound cache service, or otherwise sends a DELETE intent that starts
		// AudioCacheService.
		case CONTEXT_MENU_GROUP_DELETE:
			if(playlist != null)
			{
				AudioItem trackInfo = playlist.getItem(position);
				if(trackInfo != null)
				{
					if(cacheService != null)
						cacheService.deleteCachedFile(trackInfo.uri);
					else
					{
				        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", trackInfo.uri);
			            startService(intent);
					}
				}
			}
			return true;

		// Live streams and items that are not downloadable are skipped. The last downloadFile
		// argument matches the AUTOPLAY extra that is sent when the cache service is not bound.
		case CONTEXT_MENU_GROUP_DOWNLOAD:
			if(playlist != null)
			{
				AudioItem trackInfo = playlist.getItem(position);
				if(trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
				{
					if(cacheService != null)
						cacheService.downloadFile(trackInfo.uri, false, true);
					else
					{
				        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", trackInfo.uri);
			            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
			            startService(intent);
					}
					getEventName();
					getString(R.string.Audio339977_activity_title);
				}
			}
			return true;
		
		// Same as DOWNLOAD except that autoplay is false in both the direct call and the fallback
		// intent.
		case CONTEXT_MENU_GROUP_DOWNLOAD_IN_BACKGROUND:
			if(playlist != null)
			{
				AudioItem trackInfo = playlist.getItem(position);
				if(trackInfo != null && trackInfo.isDownloadable() && !trackInfo.type.isLiveStream())
				{
					if(cacheService != null)
						cacheService.downloadFile(trackInfo.uri, false, false);
					else
					{
				        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", trackInfo.uri);
			            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
			            startService(intent);
					}
				}
			}
			return true;
		
		// Cancelling needs the bound cache service; with none bound the request is dropped.
		case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
			if(playlist != null && cacheService != null)
			{
			    AudioItem trackInfo = playlist.getItem(position);
			    if(trackInfo != null)
			        cacheService.cancelDownload(trackInfo.uri);
			}
			return true;
		
		// Records the track and shows the wait dialog; onPrepareDialog then starts the lookup.
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			if(playlist != null)
			{
				AudioItem track = playlist.getItem(position);
				if(track != null)
				{
					track.type.isLiveStream();
					pendingTrack = track;
					showDialog(DIALOG_WAIT_GETTING_INFO);
				}
			}
			return true;
			
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
	 * is ready before any playlist is shown, and the theme colours are applied last, once every
	 * view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio339977_activity_title);
		{
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setLayoutResource(R.layout.music_controls);
				musicControls.setInflatedId(View.NO_ID);
				View controls = musicControls.inflate();
				if(controls == null)
					musicControls.setVisibility(View.GONE);
			}
			if(playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if(playButton != null)
				playButton.setOnClickListener(this);
			if(pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if(pauseButton != null)
				pauseButton.setOnClickListener(this);
    		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    		if(prevButton != null)
    			prevButton.setOnClickListener(this);
    		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    		if(nextButton != null)
    			nextButton.setOnClickListener(this);
    		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    		if(shuffleButton != null)
    			shuffleButton.setOnClickListener(this);
    		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    		if(repeatButton != null)
    			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if(themeId == -1)
			themeId = ThemeColors.getThemeId(this);
    	// True when an info lookup was in progress; together with showingTrackInfo it forces a
    	// playlist reload with a max age of 0.
    	boolean getFileList = false;
        if(savedInstanceState != null)
        {
        	// Restore state members from saved instance
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastLoadedUrl = savedInstanceState.getString("LastBad7Html");
        	pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if(pendingTrack != null)
        		getFileList = true;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	statusText = savedInstanceState.getString("StatusText");
        	if(statusText != null)
	        	setTrackTitle(statusText);
        	refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
		pendingAutoplay = false;

        // While the manager is already loading, no second load starts; the activity waits for its
        // broadcast and only recomputes the expandable flags on a fresh start.
        boolean loading = Audio339977_PlaylistManager.isLoading(this);
        if(!loading)
        {
            // Set up the playlist only while the playlist manager isn't loading one
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio339977_track_types, R.array.Audio339977_track_files);
	        if(playlistExpandable)
        	{
	        	needRefreshAction = true;
				long maxAgeMillis = 86400000L;	// 24 hours
	    		if(showingTrackInfo || getFileList)
		    		maxAgeMillis = 0;
	    		// The load runs in the manager service. The result comes back as PLAYLIST_LOADED,
	    		// or as PLAYLIST_NOT_LOADED, which triggers an expand.
	    		loadPlaylist(maxAgeMillis);
        	}
	        else
        	{
        		// Playlist can't be expanded. Use what we've got.
	        	Playlist.PlaylistExpander playlistOptions = new Playlist.PlaylistExpander(this);
	        	playlistOptions.id = "Audio339977/playlist_817945_548182_339977";
	        	// Builds the playlist from the four parallel resource arrays, and the rows are
	        	// filled immediately with no broadcast involved.
	        	Playlist.PlaylistExpander resourceOptions = playlistOptions.fromResources(
	        	        this,
	        	        R.array.Audio339977_track_files,
	        	        R.array.Audio339977_track_titles,
	        	        R.array.Audio339977_track_descriptions,
	        	        R.array.Audio339977_track_types);
	        	resourceOptions.source = Playlist.PlaylistSource.AUTOMATIC;
	        	resourceOptions.shuffleMode = getPlaylistMode();
	        	resourceOptions.repeatMode = getRepeatMode();
                resourceOptions.ownerClassName = getClass().getName();
	        	playlist = resourceOptions.build();
				refreshPlaylistView();
        	}
        }
        else
        {
        	if(savedInstanceState == null)
        	{
	        	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio339977_track_types, R.array.Audio339977_track_files);
    		}
    		// When an expand is still running, the spinner is shown again; it is hidden on
    		// PLAYLIST_EXPANDED or ERROR_EXPANDING.
    		if(Audio339977_PlaylistManager.isExpanding(this))
	    	{
    	    	showRefreshSpinner();
        	}
        }
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout contentAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdContainer);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			rotation = display.getRotation();
		// -1 asks applyThemeColors to take the colour from the toolbar theme.
		applyThemeColors(-1);
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		// The info dialog's OK button and its cancel both clear showingTrackInfo so a recreated
		// activity does not reopen it.
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
		}
			
		case DIALOG_WAIT_GETTING_INFO:
			ProgressDialog progressDialog;
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup and removes the dialog so the next showDialog builds it
			// anew; if infoTask is already null, nothing is cleaned up.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
    			@Override
    			public void onCancel(DialogInterface dialog)
    			{
    				if(infoTask != null)
    				{
						infoTask.cancel(true);
						infoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_WAIT_GETTING_INFO);
    				}
    			}
    		});
			return progressDialog;
			
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
	 * the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshSpinning)
				showRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels a running lookup and drops references to the pending track and the service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}
	
	/**
	 * Repeat items count as handled only when a playlist exists. Shuffle items leave itemSelected
	 * false, so after the mode change the result comes from the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemSelected = false;
		switch(item.getItemId())
		{
		case R.id.goto_current_track:
			itemSelected = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			
		// Saves the scroll position first, because the rebuilt list scrolls back to the stored
		// listIndex.
		case R.id.refresh:
			itemSelected = true;
			saveListPosition();
			startPlaylistExpand();
			getEventName();
			getString(R.string.Audio339977_activity_title);
			break;
			
		// Prefers the service's now-playing text, skipping the no_track string, and appends the
		// URI of a remote item. For example, title "X" and remote URI "u" give listening_to("X")
		// followed by " u". Without a current service track it uses the playlist's current item,
		// and then the app name.
		case R.id.share:
			{
				itemSelected = true;
			    String nowPlayingText = "";
			    if(audioService != null && audioService.hasTrack())
			    {
			    	String title = audioService.getNowPlayingText();
			    	if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			    		nowPlayingText = getString(R.string.listening_to, title);
			    	AudioItem trackInfo = audioService.getCurrentItem();
			    	if(trackInfo != null && trackInfo.isRemote())
			    	{
			    		if(nowPlayingText.length() > 0)
			    			nowPlayingText += " ";
			    		nowPlayingText += trackInfo.uri;
			    	}
			    }
			    else
			    {
		        	if(playlist != null && playlist.getCurrentIndex() != -1)
		        	{
		        		AudioItem trackInfo = playlist.getCurrentItem();
		        		nowPlayingText = buildNowPlayingText(trackInfo);
		        	}
		        }
			    if(nowPlayingText.length() == 0)
			    	nowPlayingText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
			    Intent sendIntent = new Intent("android.intent.action.SEND");
		        sendIntent.setType("text/plain");
		        sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
		        startActivity(sendIntent);
			}
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
			
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemSelected = true;
			}
			break;
			
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemSelected = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemSelected = true;
			}
			break;
			
		case R.id.stop:
			itemSelected = true;
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		if(!itemSelected)
		{
			if(super.onOptionsItemSelected(item))
				return true; 
			return false;
		}
		return true;
	}
	
	/**
	 * Saves the list position and current track on every pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingForConfigChange = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
		case DIALOG_TRACK_INFO:
			// Every section shows its heading, divider line and text only when its value is
			// non-empty; otherwise all three are set to GONE.
			if(showingTrackInfo && trackInfoView != null)
			{
				// Show track title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
				// Show artist if any
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
				// Show album if any
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
				// Show year if any
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
				// Show shoutcast info			
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
				// Track description if any
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null)
						heading.setVisibility(View.VISIBLE);
					if(line != null)
						line.setVisibility(View.VISIBLE);
					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Scrolling is posted so it runs after layout; before layout the scroll
						// view has no content height to scroll into.
						if(scrollView != null)
						scrollView.post(new Runnable()
	                    {
							@Override
							public void run()
							{
			                	scrollView.scrollTo(0, trackInfoScrollY);
			                }
	                    });
					}
				}
				else
				{
					if(heading != null)
						heading.setVisibility(View.GONE);
					if(line != null)
						line.setVisibility(View.GONE);
					if(textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
			
		// The lookup starts here rather than in onCreateDialog, because prepare runs every time
		// the dialog is shown, including after the activity is recreated with a pendingTrack
		// restored. Every completion path changes the dialogs on the main thread.
		case DIALOG_WAIT_GETTING_INFO:
			if(pendingTrack != null)
	    	{
	    		final AudioItem track = pendingTrack;
	    		// Live streams fetch stream info only when the URL differs from lastLoadedUrl; for
	    		// the same URL the dialog opens with an empty result, which shows just the title
	    		// and description.
	    		if(track.type.isLiveStream())
	    		{
	    			if(isNewTrack(track.uri))
	    			{
		    			StreamInfoTask.DownloadListener callback = new Audio339977DownloadListener(this, track);
			    		StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
				    	infoTask = streamInfoTask;
				    	streamInfoTask.execute(track.uri);
	    			}
	    			else
	    				showStreamInfo(track, DownloadResult.empty());
	    		}
	    		else
	    		{
		        	TrackInfoListener callback = new Audio339977TrackInfoListener(this, track);
	    			// Asset paths are prefixed with the playlist folder when one is set; for
	    			// example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
	    			if(track.isAsset())
	    			{
		    			AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
			        	infoTask = assetInfoTask;
			        	try
	                	{
			    			String nextClip;
			    			String audioFolder = playlist != null ? playlist.folder : null;
			    			if(audioFolder == null || "".equals(audioFolder))
			    				nextClip = track.uri;
			    			else
			    				nextClip = audioFolder + "/" + track.uri;
		                	AssetFileDescriptor afd = getAssets().openFd(nextClip);
							assetInfoTask.execute(afd);
	                	}
	                	catch(IOException e)
	                	{
	                		// If the asset can't be opened, the info dialog still appears. Its
	                		// title and description come from the playlist entry and every other
	                		// field is blank.
	                		e.printStackTrace();
	                		infoTask = null;
			    			pendingTrack = null; 
		            		if(handler != null)
		            		handler.post(new Audio339977ShowTrackInfoRunnable(this, track));
	                	}
	    			}
	    			else
			    	{
			    	    // Tracks that are neither streams nor assets are read by FileInfoTask from
			    	    // the URI as given.
			    	    FileInfoTask fileInfoTask = new FileInfoTask(callback);
			        	infoTask = fileInfoTask;
			            String nextClip = track.uri;
			        	fileInfoTask.execute(nextClip);
			    	}
	    		}
	    	}
	    	else
    		if(handler != null)
    		handler.post(new Audio339977TrackInfoErrorRunnable(this));
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Checks the shuffle and repeat radio items that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
		// Check the current shuffle and repeat modes
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    	if(menuItem != null)
    	{
    		SubMenu shuffleMenu = menuItem.getSubMenu();
    		if(shuffleMenu != null)
    	    {
    			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
    			menuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?
    					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if(menuItem != null)
    			{
    				menuItem.setChecked(true);
    			}
    		}
    	} 
		menuItem = menu.findItem(R.id.repeat_mode);
    	if(menuItem != null)
    	{
    		SubMenu repeatMenu = menuItem.getSubMenu();
    		if(repeatMenu != null)
    	    {
    			Playlist.RepeatMode repeatmode = getRepeatMode();
    			int id = R.id.repeat_mode_off;
    			// Any mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
    			switch(repeatmode)
    			{
    			case ONE_TRACK:
    				id = R.id.repeat_mode_single;
    				break;
    			
    			case ALL_TRACKS:
    				id = R.id.repeat_mode_all;
    				break;
    			
    			default:
    				break;
    			}
    			menuItem = repeatMenu.findItem(id);
    			if(menuItem != null)
    				menuItem.setChecked(true);
    	    }
    	} 
    	return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the sound kind passed to requestPermissions. When permission is granted,
	 * the stored row is applied; in every case the pending request is cleared at the end,
	 * including when it is denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
		case SET_FILE_PERMISSIONS_REQUESTED_RINGTONE:
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		
		case SET_FILE_PERMISSIONS_REQUESTED_NOTIFICATION:
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		
		case SET_FILE_PERMISSIONS_REQUESTED_ALARM:
		{
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status triggers a new expand and a
	 * SAVED status reloads with a 24-hour max age. Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio339977_PlaylistManager.getStatus(this);
    		if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else
			if(playlistStatus == PlaylistStatus.SAVED)
			{
		    	long maxAgeMillis = 86400000L;	// 24 hours
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle restoreState)
	{
		super.onRestoreInstanceState(restoreState);
	}
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
	
	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is killed and restarted.
		super.onSaveInstanceState(saveState);
		if(pendingTrack != null)
			saveState.putParcelable("GettingTrackInfo", pendingTrack);
		saveState.putString("LastBad7Html", lastLoadedUrl);
		saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is up; otherwise
		// the last stored offset is saved.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				saveState.putInt("TrackInfoScrollY", trackInfoScrollY); 
			}
		}
		saveState.putString("TrackInfoTitle", trackInfoTitle);
		saveState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveState.putString("TrackInfoArtist", trackInfoArtist);
		saveState.putString("TrackInfoYear", trackInfoYear);
		saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", trackInfoDescription);
		saveState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    	saveState.putBoolean("NeedRefreshAction", needRefreshAction);
    	saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
       	saveState.putString("StatusText", statusText);
	}

   
    @Override
   	protected void onStart()
   	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
    	// The audio service is bound with a START action intent. Skipping the bind when one is
    	// bound or pending keeps onStart from binding twice.
    	if(!serviceBound && !bindRequested)
    	{
    		bindRequested = true;
            Intent intent = new Intent(
            		"com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	// The cache service is bound on every start, and onStop always unbinds it.
    	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	// Each receiver is created and registered only when its field is null; onStop unregisters
    	// it and nulls the field, so the next start registers a fresh one.
    	if(audioReceiver == null)
        {
	    	IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
	    	filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioReceiver = new AudioServiceReceiver();
	    	if(audioReceiver != null)
	    		registerReceiver(audioReceiver, filter);
        }
    	if(ringtoneReceiver == null)
        {
	    	IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	    	if(ringtoneReceiver != null)
	    		registerReceiver(ringtoneReceiver, filter);
        }
    	if(playlistReceiver == null)
        {
	    	IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	    	if(playlistReceiver != null)
	    		registerReceiver(playlistReceiver, filter);
        }
    	// The service may not be connected yet, in which case the seek bar stays disabled until
    	// onServiceConnected refreshes it again.
    	refreshPlayerUi();
   	}
    
   	/**
   	 * Stores the first fully visible row (NO_POSITION becomes 0), the playlist's playback state
   	 * name and its current index in this activity's private preferences; refreshPlaylistView reads
   	 * listIndex back.
   	 */
   	private void saveListPosition()
   	{
   		int index = 0;
   		LinearLayoutManager layoutManager = this.layoutManager;
   		if(layoutManager != null)
   		{
   			index = layoutManager.findFirstCompletelyVisibleItemPosition();
   			if(index == RecyclerView.NO_POSITION)
   				index = 0;
   		}
   		else
   			return;
   		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
   		if(preferences != null)
    	{
   			SharedPreferences.Editor editor = preferences.edit();
    		if(editor != null)
    		{
    			editor.putInt("listIndex", index);
    			Playlist playlist = this.playlist;
    			if(playlist != null)
    			{
    				AudioService.PlaybackState state = playlist.playbackState;
    				String stateString = state.name();
    	    		editor.putString("playerState", stateString);	
	    			index = playlist.getCurrentIndex();
	    			editor.putInt("currentTrack", index);	
    			}
    			editor.commit();
    		}
    	}
   	}

	/**
	 * The playlist is handed over through a static setter before the SAVE intent, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.action.SAVE", null, this, Audio339977_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339977_playlist.json");
		Audio339977_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAgeMillis is passed as MAX_AGE_MILLISECS; callers pass 24 hours normally and 0 when
	 * restoring an info lookup.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.action.LOAD", null, this, Audio339977_PlaylistManager.class);
    	intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339977_playlist.json");
    	intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(intent);
	}

	private boolean isNewTrack(String url)
	{
		// A null URL is never new, so that stream's dialog opens without a fetch.
		if(url != null && !url.equals(lastLoadedUrl))
			return true;
		return false;
	}
	
	/**
	 * Called from the lookup listeners. Task state is cleared at once, and the dialog work is
	 * posted to the main thread: remove the wait dialog, fill the fields, reset the scroll, then
	 * show the info dialog.
	 */
	void showStreamInfo(final AudioItem track, final DownloadResult result)
	{
		infoTask = null;
		pendingTrack = null;
		if(handler != null)
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_WAIT_GETTING_INFO);
				setStreamTrackInfo(track, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewTrack(track.uri);
			}
		});
	}
	
	private void setStreamTrackInfo(AudioItem track, DownloadResult result)
	{
		String infoString;
		// A result other than DownloadResult.empty() adds the song to the title, separated by a
		// blank line, so title "R" and song "S" give "R", a blank line, then "S". The status,
		// listener, peak, maximum and bitrate lines go into the shoutcast section.
		if(result != null && result != DownloadResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0? 
					track.title + lineSeparator 
					+ lineSeparator 
					+ result.getSongTitle() : track.title;
			// A non-zero online flag selects the online status string; 0 selects offline.
			infoString = getString(result.online != 0? R.string.metadata_status_online 
					: R.string.metadata_status_offline) + lineSeparator
		    		+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
		    		+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
		    		+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
		    		+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = track.title;
			infoString = "";
		}
		trackInfoShoutcast = infoString;
		// Artist, album and year are blanked so their sections are hidden for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}
	
	/**
	 * True only with a bound cache service, a non-empty URL, and an existing file at the cache
	 * path for that URL.
	 */
	private boolean hasCachedFile(String url)
	{
		return cacheService != null 
				&& url != null 
				&& url.length() > 0 
				&& new File(cacheService.getItemPath(url)).exists();
	}
	
	/**
	 * Undoes onStart in full. It saves an expandable playlist unless the manager is already
	 * saving, cancels the cache sync, unbinds both services, unregisters the receivers, and nulls
	 * the title view and seek bar so that progressUpdater stops and the views are looked up again
	 * later.
	 */
	@Override
    protected void onStop()
   	{
   		super.onStop();
   		if(playlistExpandable)
   		{
   			if(!Audio339977_PlaylistManager.isSaving(this))
   				savePlaylist();
   		}
   		if(cacheSyncTask != null)
		{
   			cacheSyncTask.cancel(true);
   			cacheSyncTask = null;
		}
   		if(serviceBound || bindRequested)
    	{
   			unbindService(playerConnection);
    		serviceBound = false;
    		bindRequested = false;
    	}
    	// Blinking starts again in onServiceConnected while the service is paused.
    	if(blinker != null)
    		blinker.stop();
    	// The blinker may have left the time label hidden, so it is made visible again.
    	if(statusView != null)
    		statusView.setVisibility(View.VISIBLE);
    	unbindService(cacheConnection);
    	cacheServiceBound = false;
    	cacheService = null;
    	if(audioReceiver != null)
    	{
    		unregisterReceiver(audioReceiver);
    		audioReceiver = null;
    	}
    	if(ringtoneReceiver != null)
    	{
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
    	if(playlistReceiver != null)
    	{
    		unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}
    	trackTitleView = null;
   		seekBar = null;
   		hideRefreshSpinner();
   	}
   	
    @Override
    protected void onUserLeaveHint()
    {
    }
	
	/**
	 * Gives the manager a new playlist with the same id and current modes, plus the four resource
	 * array ids to fill it from, and asks it to save afterwards; the result arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339977_PlaylistManager.class);
    	// Hand the playlist manager a new playlist to expand from the track resources
    	Playlist.PlaylistExpander newPlaylistOptions = new Playlist.PlaylistExpander(this);
    	newPlaylistOptions.id = "Audio339977/playlist_817945_548182_339977";
    	newPlaylistOptions.source = Playlist.PlaylistSource.AUTOMATIC;
    	newPlaylistOptions.shuffleMode = getPlaylistMode();
    	newPlaylistOptions.repeatMode = getRepeatMode();
        newPlaylistOptions.ownerClassName = getClass().getName();
    	Playlist newPlaylist = newPlaylistOptions.build();
    	Audio339977_PlaylistManager.setCurrentPlaylist(newPlaylist);
    	intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339977_track_files);
    	intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339977_track_titles);
    	intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339977_track_descriptions);
    	intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339977_track_types);
    	intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339977_playlist.json");
    	intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showRefreshSpinner();
	}
	
	/**
	 * Stores the request first so the permission callbacks can finish it. Without storage
	 * permission it either shows a rationale, whose OK button requests the permission with
	 * pendingSoundType as the request code, or requests the permission directly. With permission
	 * it applies the sound at once and clears the pending values.
	 */
	private void requestSetSound(int soundType, int itemIndex)
	{
		pendingSoundType = soundType;
		pendingItemIndex = itemIndex;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				// Show an explanation to the user; the permission is requested
				// again once the user has confirmed.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switch(which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingSoundType = -1;
							pendingItemIndex = -1;
							break;
						
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio339977.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType);
							break;
						
						default:
							pendingSoundType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			}
			else 
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, 
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		}
		else
		{
			// Permission has already been granted
			switch(soundType)
			{
			// The sound kind is mapped to the matching RingtoneManager type; unknown kinds do
			// nothing.
			case SET_FILE_PERMISSIONS_REQUESTED_RINGTONE:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case SET_FILE_PERMISSIONS_REQUESTED_NOTIFICATION:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case SET_FILE_PERMISSIONS_REQUESTED_ALARM:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}
			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * Asks for confirmation, then opens this package's write-settings page; the answer returns
	 * through onActivityResult with REQUEST_WRITE_SETTINGS. Cancel and negative both clear the
	 * pending request.
	 */
	private void requestWriteSettings(int soundType, int itemIndex)
	{
		pendingSoundType = soundType;
		pendingItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch(which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					pendingSoundType = -1;
					pendingItemIndex = -1;
					break;
				
				case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
					break;
				
				default:
					pendingSoundType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Checks run in this order: external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream, and telephony is present for ringtones. Each failure
	 * shows a toast and stops. On success SetRingtoneService gets the item, the folder and the
	 * RingtoneManager type.
	 */
	private void setItemAsSound(int itemIndex, int soundType)
	{
    	String state = Environment.getExternalStorageState();
    	if(!Environment.MEDIA_MOUNTED.equals(state))
    	{
    		Toast.makeText(this, 
    				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
    				Toast.LENGTH_LONG)
    				.show();
    		return;
    	}
		AudioItem item = null;
		if(playlist != null)
		{
			if(playlist.isValidIndex(itemIndex))
				item = playlist.getItem(itemIndex);
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
	    					Toast.LENGTH_LONG)
			    			.show();
					return;
				}
				if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
				{
		    		Toast.makeText(this,
		    				R.string.unable_to_set_ringtone_on_wifi,
		    				Toast.LENGTH_LONG)
		    				.show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG)
					.show();
		}
	}
	
	/**
	 * The seek bar is looked up on each call. It is enabled only while the service is playing this
	 * playlist, with its maximum set to the track duration in the same units the service reports.
	 */
	private void refreshPlayerUi()
	{
		seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if(seekBar != null)
		{
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
	            if(audioService.hasTrack())
	            {
		            seekBar.setMax(audioService.getDuration());
	            	// The title is taken from the service only when trackTitleView is null, which
	            	// is the case after playTrack or onStop.
	            	if(trackTitleView == null)
	            		setTrackTitle(audioService.getNowPlayingText());
		            int position = audioService.getPosition();
		            if(position != -1)
		            {
		                seekBar.setProgress(position);
		                setCurrentTime(TimeFormatter.format(position));
		            }
		            else
		            {
		            	seekBar.setProgress(0);
		                setCurrentTime("0:00");
		            }
		            int duration = audioService.getDuration();
		            setTotalTime(duration != -1? TimeFormatter.format(duration) : "0:00");
		            // Starts the one-second progress loop while playing.
		            if(audioService.isPlaying())
		            	seekBar.postDelayed(progressUpdater, 1000);
	            }
	            else
	            	seekBar.setProgress(0);
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	            {
	            	@Override
	            	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	            	{
	            		// Only user drags seek, and only on this playlist; programmatic progress
	            		// updates do not loop back into the service.
	            		if(fromUser && audioService != null)
	            		{
	            			if(isPlayingCurrentPlaylist())
	            				audioService.seekTo(progress);
	        				setCurrentTime(TimeFormatter.format(progress));
            			}
	            	}

	            	@Override
	            	public void onStartTrackingTouch(SeekBar seekBar) 
	            	{}

	            	@Override
	            	public void onStopTrackingTouch(SeekBar seekBar) 
	            	{}
	            });
	            updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}
	
    /**
     * Creates the adapter on the first call and swaps the playlist into it after that, then
     * scrolls to the saved listIndex.
     */
    private void refreshPlaylistView() 
    {
    	if(recyclerView == null)
    		return;
    	if(recyclerView.getAdapter() == null) 
    	{
    		recyclerView.setAdapter(new PlaylistAdapter(
    		        this, 
    				this, 
    				this, 
    				playlist,
    				R.layout.audio_list_row_audio339977));
    	} 
    	else 
    	{
        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        	if(adapter != null)
        		adapter.setPlaylist(playlist);
    	}
    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    	if(preferences != null)
    	{
    		int savedIndex = preferences.getInt("listIndex", 0);
    		if(layoutManager != null)
    			layoutManager.scrollToPosition(savedIndex);
    	}
    	if(pendingAutoplay)
    	{
    		if(playlist != null && audioService != null)
 	       	{
 	       		boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
    	        // Autoplay starts track 0 only when the service is stopped, or paused on another
    	        // playlist. The flag is cleared only once both the playlist and the service exist.
    	        if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
    	    		playTrack(0);
   	        	pendingAutoplay = false;
   	        }
 	    }
    }

	/**
	 * Without a menu item yet, refreshSpinning is set to true so onCreateOptionsMenu can show the
	 * spinner later; with one, the spinner is shown now and the flag is cleared.
	 */
	private void showRefreshSpinner()
	{
		if(refreshItem != null)
	    	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		refreshSpinning = refreshItem != null? false : true;
	}
    
	private void hideRefreshSpinner()
	{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		refreshSpinning = false;
	}
	
	/**
	 * Moves the current index, then needs both an adapter item at that index and a connected
	 * service to send the play intent. If the service is not bound, the same intent is used to
	 * bind it; otherwise the controls refresh at once.
	 */
	private void playTrack(int index)
    {
    	if(playlist != null)
    		playlist.setCurrentIndex(index);
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem trackInfo = null;
    	if(adapter != null)
    		trackInfo = (AudioItem)adapter.getItem(index);
		if(trackInfo != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
			startService(intent);
    		// Cleared so that refreshPlayerUi takes the new title from the service.
    		trackTitleView = null;
	    	if(!serviceBound)
	    	{
	    		bindRequested = true;
	        	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	else
	    		refreshPlayerUi();
		}
    }
	
	private Playlist.RepeatMode getRepeatMode()
	{
		// Stored in the shared file named after AudioActivity under REPEAT_MODE, with OFF as the
		// default. The stored name must match a RepeatMode constant, since Enum.valueOf throws for
		// unknown names.
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode;
		if(preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			repeatMode = null;
		// The playlist and service values are consulted only when no preferences object is
		// returned.
		if(repeatMode == null)
		{
			if(playlist != null)
				return playlist.repeatMode;
			if(audioService != null)
				return audioService.getRepeatMode();
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Same storage rules as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode;
		if(preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			shuffleMode = null;
		if(shuffleMode == null)
		{
			if(playlist != null)
				return playlist.shuffleMode;
			if(audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
	 * primaryColor; OFF and any other mode get the plain icon in secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicator != null)
		{
			switch(repeatMode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
	
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
	
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicator != null)
		{
			switch(shuffleMode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
	
			case SHUFFLE:
				// SHUFFLE keeps the current drawable and changes only the tint.
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service, the playlist and the icon, then stores it so getRepeatMode
	 * returns it. A null or empty message shows no toast, as with the menu items.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationMessage)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
    	SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
    	if(preferences != null)
    	{
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if(editor != null)
	    	{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
	    	}
    	}
		if(notificationMessage != null && notificationMessage.length() > 0)
			showToast(notificationMessage);
	}

	/**
	 * The local playlist is shuffled when SHUFFLE is chosen, and the service playlist is shuffled
	 * as well only when hasSameOrder reports a different order from the local one or there is no
	 * local playlist.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String notificationMessage)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = playlistMode;
			if(playlistMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;
			if(playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(playlistMode);
    	SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
    	if(preferences != null)
    	{
	    	SharedPreferences.Editor editor = preferences.edit();
	    	if(editor != null)
	    	{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
	    	}
    	}
    	if(notificationMessage != null && notificationMessage.length() > 0)
			showToast(notificationMessage);
    }
	
	/**
	 * Reuses the single toast, created on first use, and ignores null or empty messages.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the saved state still
	 * holds the text.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * statusView is the current-time label, which is also the view the blinker toggles.
	 */
	private void setCurrentTime(String timeString)
	{
	    if(statusView == null)
	        statusView = (TextView)findViewById(R.id.time_current);
	    if(statusView != null)
	        statusView.setText(timeString);
	}
	
	private void setTotalTime(String timeString)
	{
	    if(totalTimeView == null)
	        totalTimeView = (TextView)findViewById(R.id.time_total);
	    if(totalTimeView != null)
	        totalTimeView.setText(timeString);
	}
	
	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null)
			// A missing telephony manager is treated as having telephony
			hasTelephony = true;
		else
		if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			hasTelephony = false;
		else
			hasTelephony = true;
		return hasTelephony;
	}
	
	/**
	 * Below API 23 no special access exists, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
	        if(!Settings.System.canWrite(this))
	        	canWriteSettings = false;
		}
		return canWriteSettings;
	}
	
    /**
     * The same click listener serves OK and Cancel and tells them apart by the button value it
     * receives.
     */
    private void showConfirmDialog(String message, 
    		DialogInterface.OnClickListener onClickListener,
    		DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		    .setPositiveButton(android.R.string.ok, onClickListener)
		    .setNegativeButton(android.R.string.cancel, onClickListener)
		    .setOnCancelListener(onCancelListener)
		    .create()
		    .show();
	}
    
    /**
     * Builds "audio_event" from the activity type.
     */
    private static String getEventName()
	{
		String eventName = "Audio".toLowerCase() + "_event";
		return eventName;
	}
    
    /**
     * Album, artist and year go in brackets, in that order, separated by commas. For example, "T",
     * "A" and "Y" give "T (A, Y)", and "T" with only an artist "R" gives "T (R)". The URL is
     * appended after a space when includesUrl is true. With no title the URL alone is used. A
     * non-empty result is wrapped in listening_to; an empty one is returned as is.
     */
    private String buildNowPlayingText(AudioItem trackInfo)
    {
    	String resultText = "";
    	if(trackInfo != null)
    	{
	    	String trackTitle = trackInfo.title;
	    	if(trackTitle != null && trackTitle.length() > 0)
	    	{
		    	String trackAlbum = trackInfo.album;
		    	String trackArtist = trackInfo.artist;
		    	String trackYear = trackInfo.year;
		    	boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0? true : false;
		    	boolean hasArtist = trackArtist != null && trackArtist.length() > 0? true : false;
		    	boolean hasYear = trackYear != null && trackYear.length() > 0? true : false;
		    	// Only the non-empty parts of album, artist and year are joined; with none of them
		    	// the title is used unchanged.
		    	if(hasAlbum || hasArtist || hasYear)
		    	{
		    		String albumInfo = trackTitle + " (";
		        	if(hasAlbum)
		        	{
		        		albumInfo += trackAlbum;
		        		if(hasArtist)
		        			albumInfo += ", " + trackArtist;
		        		if(hasYear)
		        			albumInfo += ", " + trackYear;
		        	}
		        	else
		        	if(hasArtist)
		        	{
		        		albumInfo += trackArtist;
		        		if(hasYear)
		        			albumInfo += ", " + trackYear;
		        	}
		        	else
		        	if(hasYear)
		        		albumInfo += trackYear;
		        	albumInfo += ")";
		    		trackTitle = albumInfo;
		    	}
	    		// Only remote items get their URI appended after a space.
	    		if(trackInfo.isRemote())
	    		{
	    			if(trackTitle.length() > 0)
	    				trackTitle += " ";
	    			trackTitle += trackInfo.uri;
	    		}
	    		resultText = trackTitle;
	    	}
	    	else
	    	{
	        	// With no title, the URI alone is used, and it is empty when the URI is null or
	        	// empty.
	        	String trackPath = trackInfo.uri;
	        	if(trackPath != null && trackPath.length() > 0)
	        		resultText = trackInfo.uri;
	    	}
    	}
    	if(resultText.length() > 0)
    		resultText = getString(R.string.listening_to, resultText);
    	return resultText;
    }
    
    /**
     * Maps the three RingtoneManager types to display names; every caller in this class passes one
     * of them, and any other value throws.
     */
    private String getSoundTypeName(int soundType)
    {
		int stringId = R.string.ringtone;
		switch(soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		String soundTypeName = getString(stringId);
		return soundTypeName;
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
    	// Playing counts only while the service is on this playlist. Exactly one of play and pause
    	// is visible.
    	playing = playing && isPlayingCurrentPlaylist();
    	if(playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	if(playButton != null)
        {
    		playButton.setVisibility(playing? View.GONE : View.VISIBLE);
        }
    	if(pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	if(pauseButton != null)
        {
        	pauseButton.setVisibility(playing? View.VISIBLE : View.GONE);
        }    	
    }
    
	/**
	 * Handles playlist-manager broadcasts on the main thread and installs whatever playlist the
	 * manager currently holds.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		// Receives messages from the playlist manager
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist savedPlaylist;
				boolean updateService = true;
				// Decided before the playlist is replaced: the service is updated only when it
				// exists and its playlist is null or the same as the old local one.
				if(audioService == null 
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}
				// Keep the current shuffle and repeat modes
		   		Playlist.RepeatMode repeatMode = getRepeatMode();
		   		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		        savedPlaylist = Audio339977_PlaylistManager.getCurrentPlaylist();
		        if(savedPlaylist != null)
	        	{
		        	// Make the updated playlist the current playlist
		        	playlist = savedPlaylist;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	// Sync the audio service
		        	syncPlaylistWithService();
		        	refreshPlaylistView();
		        	// the list can arrive after the cache connection
		        	if(cacheService != null)
		        	{
		        		if(cacheSyncTask != null)
		        			cacheSyncTask.cancel(true);
		        		cacheSyncTask = new CacheSyncTask();
		        		cacheSyncTask.activity = Audio339977.this;
		        		cacheSyncTask.execute();
		        	}
		        	updateShuffleIcon(getPlaylistMode());
		    		updateRepeatIcon(getRepeatMode());
        			// Saved again so the file reflects the modes that were just applied.
        			savePlaylist();
   					if(updateService)
		        	{
		        		audioService.setPlaylist(playlist);
		        		audioService.trackIndex = 0;
		        	}
		        	refreshPlayerUi();
		    		// Resumes blinking if the service is paused on this playlist.
		    		if(audioService != null && isPlayingCurrentPlaylist())
		            {
		            	if(audioService.getState() == AudioService.PlaybackState.Paused)
		    	        {
		    	            if(blinker != null)
		    	            	blinker.start();
		    	        }
		            }
		        }
		        return;
			}
			else
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the playlist is rebuilt from resources.
				startPlaylistExpand();
				return;
			}
			else
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, but without saving, since the manager saves after
				// expanding, and without a controls refresh. The spinner is hidden even when no
				// playlist came back.
				Playlist savedPlaylist;
				boolean updateService = true;
				if(audioService == null 
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}
				// Keep the current shuffle and repeat modes
		   		Playlist.RepeatMode repeatMode = getRepeatMode();
		   		Playlist.ShuffleMode shuffleMode = getPlaylistMode();
		        savedPlaylist = Audio339977_PlaylistManager.getCurrentPlaylist();
		        if(savedPlaylist != null)
	        	{
		        	// Make the updated playlist the current playlist
		        	playlist = savedPlaylist;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	// Sync the audio service
		        	syncPlaylistWithService();
		        	refreshPlaylistView();
		        	if(cacheService != null)
		        	{
		        		if(cacheSyncTask != null)
		        			cacheSyncTask.cancel(true);
		        		cacheSyncTask = new CacheSyncTask();
		        		cacheSyncTask.activity = Audio339977.this;
		        		cacheSyncTask.execute();
		        	}
		        	updateShuffleIcon(getPlaylistMode());
		    		updateRepeatIcon(getRepeatMode());
   					if(updateService)
		        	{
		        		audioService.setPlaylist(playlist);
		        		audioService.trackIndex = 0;
		        	}
	        	}
				hideRefreshSpinner();
		        return;
			}
			else
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			else
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339977.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// The status must name a PlaylistStatus constant; only ERROR_EXPANDING changes
					// the UI, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch(playlistStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
						
					default:
						break;
					}
				}
				return;
			}
		}
		
		/**
		 * When the service already holds a playlist that is not the same as the new one, it keeps
		 * it and nothing changes. Otherwise the new playlist inherits the service's current track
		 * and playback state and is given to the service.
		 */
		private void syncPlaylistWithService()
		{
			if(audioService == null || playlist == null)
				return;
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(playlist))
						return;
					// Get the current index from the service playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Make sure it still points at the track the service is using
					if(currentIndex == -1 
							|| !AudioItem.areSame(
									servicePlaylist.getItem(currentIndex), 
									audioService.getCurrentItem()))
					{
						// Look up the service's current track in the playlist
						AudioItem serviceTrack = audioService.getCurrentItem();
						currentIndex = serviceTrack != null? 
								playlist.indexOf(serviceTrack) 
										: -1;
						if(currentIndex == -1)
							currentIndex = serviceTrack != null? 
									playlist.indexOfUri(serviceTrack.uri) 
											: -1;
					}
					// Set the current index
					if(playlist.isValidIndex(currentIndex))
						playlist.setCurrentIndex(currentIndex);
				}
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
		}
    }
	
	/**
	 * Registered and unregistered alongside the other receivers in onStart and onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
    {
		// Receives messages from the ringtone service
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
			{
    	    }
			else
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action))
			{
        	}
		}
    }
	
	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
		// Receives messages from the media service
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingCurrentPlaylist())
				return;

			if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
			{
                String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
                intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch(playbackState)
                {
                // Playing refreshes the controls, which also restarts the progress loop, shows
                // pause, and stops the blinking.
                case Playing:
                	refreshPlayerUi();
                	updatePlayPauseButtons(true);
		            if(blinker != null && statusView != null)
		            {
	                	blinker.stop();
				        statusView.setVisibility(View.VISIBLE);
	                }
                	break;
                
                // Preparing shows the new title and resets the time to 0:00 before playback
                // starts.
                case Preparing:
               		if(audioService != null)
               			setTrackTitle(audioService.getNowPlayingText());
                	updatePlayPauseButtons(true);
		            if(blinker != null && statusView != null)
		            {
	                	blinker.stop();
				        statusView.setVisibility(View.VISIBLE);
	                }
		            if(seekBar != null)
		            	seekBar.setProgress(0);
				    setCurrentTime("0:00");
                	break;
                
                case Paused:
                	updatePlayPauseButtons(false);
                    if(blinker != null)
                    	blinker.start();
                	break;
                
                // Stopped resets progress and time and clears the title, unless the title is the
                // no_track text.
                case Stopped:
                	if(seekBar == null)
                		seekBar = (SeekBar)findViewById(R.id.seekbar);
                	if(seekBar != null)
                		seekBar.setProgress(0);
				    setCurrentTime("0:00");
                	updatePlayPauseButtons(false);
                	if(blinker != null && statusView != null)
		            {
	                	blinker.stop();
				        statusView.setVisibility(View.VISIBLE);
	                }
                	if(statusText != null)
                	{
	                	if(!statusText.equals(getString(R.string.no_track)))
    		            	setTrackTitle("");
                	}
                	break;
                	
                default:
                	break;
                }
                // Rows are redrawn after every state change so their playing and paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                	adapter.notifyDataSetChanged();
			}
			else
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
		        {
		            int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
		            seekBar.setProgress(position);
        		    setCurrentTime(TimeFormatter.format(position));
		        }
			}
			else
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. While the service is stopped, any text is replaced
				// with an empty title unless the current title is no_track.
				String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
            	if(nowPlayingText == null || nowPlayingText.length() == 0)
            		nowPlayingText = getString(R.string.no_track);
            	else
            	{
                	if(audioService != null)
                	{
                		if(audioService.getState() == AudioService.PlaybackState.Stopped)
                    	{
                			if(statusText != null)
                			{
	                			if(!statusText.equals(getString(R.string.no_track)))
    			                	nowPlayingText = "";
                			}
                    	}
                	}
            	}
				setTrackTitle(nowPlayingText);
			}
			else
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
            {
				// Errors from the service are shown in place of the track title.
				String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
	            if(errorMessage != null)
            		setTrackTitle(errorMessage);
            }
		}
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		// Receives messages from the audio cache service
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
    }

	/**
	 * Runs one background pass that reconciles cache entries with the playlist and the player. It
	 * reads the activity's fields once at the start and checks isCancelled before each item.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
		Audio339977 activity;
		
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dataSetChanged = false;
            
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			if(playlist != null && cacheService != null)
			{
				boolean playingSamePlaylist;
				AudioItem playingItem;
				boolean cleanupEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if(audioService != null)
				{
					// When the service is on another playlist, playingItem is AudioItem.empty()
					// and playingSamePlaylist is false, so no row receives a player state.
					playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if(playingSamePlaylist)
						playingItem = audioService.getCurrentItem();
					else
						playingItem = AudioItem.empty();
					int n = playlist.size();
					for(int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem trackInfo = playlist.getItem(i);
						if(trackInfo != null)
						{
							String url = trackInfo.uri;
							boolean isPlayingItem = trackInfo.isSameAs(playingItem);
							if(cacheService.hasItem(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);
								if(cacheItem.saved)
								{
									// A saved entry stays saved only when caching is enabled and
									// its file exists; otherwise its saved flag is cleared.
									boolean keepItem = cleanupEnabled && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists();
									if(!keepItem)
									{
										cacheService.setItemSaved(url, false);
										dataSetChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued items that are downloadable and
								// not live streams start a background download with autoplay off.
								if(autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
								{
									boolean isDownloadable = trackInfo.isDownloadable();
									boolean isStream = trackInfo.type.isLiveStream();
									if(isDownloadable && !isStream)
									{
										cacheService.downloadFile(trackInfo.uri, false, false);
									}
								}
								else
								if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark on any row other than the
									// service's current item is reset to STOPPED.
									if(!playingSamePlaylist || !isPlayingItem)
									{
										cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										dataSetChanged = true;
									}
								}
							}
							if(playingSamePlaylist && isPlayingItem)
							{
								CacheItem.CacheState cacheState;
								// The current item gets STREAMING or PLAYING while the service
								// plays, PAUSED while it is paused, and no change otherwise.
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
										cacheState = CacheItem.CacheState.STREAMING;
									else
										cacheState = CacheItem.CacheState.PLAYING;
								}
								else
								if(audioService.isPaused())
									cacheState = CacheItem.CacheState.PAUSED;
								else
									cacheState = null;
								if(cacheState != null)
								{
									cacheService.setItemState(url, cacheState);
									dataSetChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the saved-flag check runs.
					int n = playlist.size();
					for(int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem trackInfo = playlist.getItem(i);
						if(trackInfo != null)
						{
							String url = trackInfo.uri;
							if(cacheService.hasItem(url))
							{
								CacheItem cacheItem = cacheService.getItem(url);
								if(cacheItem.saved)
								{
									boolean keepItem = cleanupEnabled && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists();
									if(!keepItem)
									{
										cacheService.setItemSaved(url, false);
										dataSetChanged = true;
									}
								}
							}
						}
					}
				}
			}
		    
            return new Boolean(dataSetChanged);
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean dataSetChanged = ((Boolean)result).booleanValue();
            // Rows are redrawn only when something changed and the task was not cancelled.
            if(!isCancelled() && dataSetChanged)
            {
            	if(activity.recyclerView != null)
            	{
	            	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                if(adapter != null)
	                	adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled()
        {
        }
    }
}
