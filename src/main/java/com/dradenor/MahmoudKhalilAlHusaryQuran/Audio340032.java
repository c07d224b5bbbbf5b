/*
 * Plays a built-in list of audio tracks and shows it as a scrollable list with play, pause,
 * previous, next, seek, shuffle and repeat controls. Playback runs in AudioService, which the
 * screen binds to and drives with intent actions; its state comes back through
 * AudioServiceReceiver broadcasts and a once-a-second progress poll. The playlist is either built
 * directly from resource arrays or loaded and expanded by Audio340032_PlaylistManager, which
 * reports back through PlaylistManagerReceiver; each new list is reconciled with the one the
 * service already holds. Shuffle and repeat modes live in shared preferences and are copied into
 * both playlists. Row context menus set tones, share, manage cached downloads and open a
 * track-info dialog filled by background tasks.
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

import com.dradenor.MahmoudKhalilAlHusaryQuran.AudioService.PlaybackState;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.AdvanceReason;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistExpander;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.PlaylistSource;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.RepeatMode;
import com.dradenor.MahmoudKhalilAlHusaryQuran.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar and as the adapter's row click and
 * context-menu listener, so every user action on this screen goes through the methods below.
 */
public class Audio340032 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean DEBUG_AD_POLICY = true;
	/**
	 * Consulted by shouldShowAds with the key "none" to decide whether the base activity shows
	 * ads.
	 */
	private static AndromoActivity.AdPolicy contentGate = new AndromoActivity.AdPolicy();
	
	int themeIndex = -1;
	private String statusText;
	/**
	 * Holds the tone request while a permission dialog or the system settings screen is open: the
	 * type is the context-menu group (1 ringtone, 2 notification, 3 alarm) and the track is the
	 * row position. -1 in either means nothing is pending, and every outcome path resets both to
	 * -1.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder tint values; applyThemeColors, called at the end of onCreate, replaces them from
	 * the passed color or the toolbar theme.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	private int controlsColor;
	/**
	 * bindRequested is set as soon as bindService is called, before the connection arrives, so
	 * onStart does not bind twice while a bind is pending; onStop unbinds when either flag is set
	 * and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private boolean cacheConnected;
	private boolean blinkVisible = false;
	/**
	 * True when Playlist.isExpandable says the track resources must be expanded by the playlist
	 * manager service; the list then arrives by broadcast instead of being built in onCreate.
	 * Saved and restored across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList call starts track 0 and clears the
	 * flag.
	 */
	private boolean needsPlaylistReload;
	private int displayRotation = -1;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private AudioService audioService;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	
	private View trackInfoView;	
	boolean showingTrackInfo;	
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Compared by isDifferentFromLastInfo before a stream info fetch; when a live stream's uri
	 * equals it, the dialog is shown with an empty result instead of starting a new fetch. Saved
	 * under the key "LastBad7Html".
	 */
	volatile String lastFailedUrl;
	
	private Playlist playlist;
	private PlaylistLoader metadataTask;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;	
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;	
	/**
	 * Binding to the cache service loads its data file and runs a CacheSyncTask so cache entries
	 * match this playlist and the player's state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheConnected = true;
			// Queued as soon as the binder arrives so the cache state is read before the sync task
			// compares entries against it.
			cacheService.queueLoad("Audio340032_cache.dat");
			// Starts a task only when none is running; the playlist receiver instead cancels and
			// restarts the task, because a new list needs a fresh pass.
			if (cacheTask == null)
			{
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio340032.this;
				cacheTask.execute();
			}
		}
		
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheConnected = false;
			metadataTask = null;
		}
	};
	private final Handler handler = new Handler();	
	/**
	 * On connection, keeps the service, redraws the controls, resumes the pause blink and
	 * reconciles the screen's playlist with the service's one.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
        public final void onServiceConnected(ComponentName name, IBinder service) 
        {
        	audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            
        	serviceBound = true; 
            
            refreshPlaybackUi();
            
	        // A paused service has no broadcast pending, so the blinking paused time label must be
	        // restarted here; onStop stops it.
	        if (isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) 
	        {
	        	if (blinker != null)
	    			blinker.start();
	        }

            // Three cases. A service with no or an empty playlist is handed this one with autoplay
            // off. A service holding the same playlist has its object adopted, so the current
            // index and playback state shown come from the service. A service playing a different
            // playlist is left alone and this list stays passive.
            if (playlist != null && audioService != null)
            {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	
            	if (servicePlaylist == null || servicePlaylist.size() == 0)
            	{
            		audioService.setPlaylist(playlist);
            		audioService.trackIndex = 0;
            		audioService.setAutoPlay(false);
            	}
            	else if (playlist.isSameAs(servicePlaylist))
            	{
            		// Sharing one object means cursor moves made by the service show up in the
            		// list without copying; the adapter is pointed at the same object.
            		playlist = servicePlaylist;
            		audioService.trackIndex = 0;
            		audioService.setAutoPlay(false);
            		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    				if (adapter != null)
    					adapter.setPlaylist(servicePlaylist);
            	}

            	// Starts the first track only once per reload request; the flag is cleared so a
            	// later reconnection does not restart playback.
            	if (needsPlaylistReload)
            	{
        			playTrack(0);
            		needsPlaylistReload = false;
            	}
            }
            
            // The indicators are drawn from the stored preferences, so they are right even when
            // the service has no playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        public final void onServiceDisconnected(ComponentName name)
        {
        	serviceBound = false;
        }
	};
	
	// Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() 
    {
    	public final void run() 
    	{
        	if (currentTimeView != null)
        	{
                // The flag starts false, so the first tick hides the label and the next shows it;
                // with the blinker's period this makes the paused time flash.
                if (blinkVisible)
                	currentTimeView.setVisibility(View.VISIBLE);
                else
                	currentTimeView.setVisibility(View.INVISIBLE);
                
                blinkVisible = !blinkVisible;
        	}
        }
    });
    
    /**
     * Polls the service for the position and reposts itself after 1000 ms only while the service
     * reports playing, so the loop ends by itself on pause or stop; refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() 
    {
		public final void run() 
		{
			if (audioService != null && seekBar != null)
			{
				int currentMsecs = audioService.getPosition();
				
				// -1 means the service has no position; the bar is handed -1 as is and the label
				// falls back to 0:00.
				if (currentMsecs != -1)
				{
					seekBar.setProgress(currentMsecs);
					setCurrentTime(TimeFormatter.format(currentMsecs));
				}
				else
				{
					seekBar.setProgress(currentMsecs);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					final int ms = 1000;
					seekBar.postDelayed(progressUpdater, ms);
				}
			}
		}
	};
	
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
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio340032_activity_title);
	}
	
	/**
	 * A negative position, such as RecyclerView's no-position value of -1, is ignored so no
	 * invalid index reaches playTrack.
	 */
	@Override
	public final void onItemClick(int position) 
	{
	    if (position < 0) 
	        return;
	    
	    playTrack(position);
	    
		Audio340032.getEventName();
		getString(R.string.Audio340032_activity_title);
	}	
	
	/**
	 * Exactly one of the two buttons is visible: pause only when the caller says playing and the
	 * service holds this playlist, play in every other case. The views are looked up lazily and
	 * cached in their fields.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPauseButton = false;
		
		// Playback of another playlist counts as not playing here, so this screen keeps offering
		// play.
		if (playing && isPlaylistPlaying())
			showPauseButton = true;
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play) 
			{
				// Play hands this playlist to the service, then starts the play action with the
				// playlist's current index (0 when there is no playlist) and player type 0.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
		        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		     		int trackIndex = 0;
		     		
		     		if (playlist != null)
		     			trackIndex = playlist.getCurrentIndex();
		        	intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
		        	intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			        startService(intent);
					Audio340032.getEventName();
					getString(R.string.Audio340032_activity_title);
				}
			} 
			else if (id == R.id.pause) 
			{
				if (audioService != null)
		        	startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop) 
			{
				if (audioService != null)
		        	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev) 
			{
				// When the service is playing this playlist, previous is sent to the service;
				// otherwise only the local cursor moves and the rows are redrawn, so the highlight
				// changes but nothing starts playing.
				if (isPlaylistPlaying())
		        	startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}						
				}
		    } 
			else if (id == R.id.next) 
			{
				if (isPlaylistPlaying())
		        	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					// Same split as previous: advance with reason MANUAL moves the local cursor
					// only, and a missing playlist shows the no-playlist toast.
					if (playlist != null)
					{
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
		    }
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two modes: any mode other than SEQUENTIAL switches back to
				// SEQUENTIAL.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else // SHUFFLE
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}			
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing the new mode and
				// toasting its label each step.
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
					case OFF: setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); 
						break;

					default: 
						break;
				}
			}
		}
	}
	
	/**
	 * Runs the checks in order, each failure ending in a long toast: external storage mounted, a
	 * playlist, a valid row, not a live stream, and telephony when a ringtone is requested. On
	 * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type and does the work.
	 */
	private void setItemAsSound(int position, int type)
    {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    	{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(position))
					audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
					// A live stream has no file to copy, so it cannot become a tone; the message
					// names the requested tone type.
					if (audioItem.type.isLiveStream())
					{
						String text = getString(R.string.unable_to_set_live_stream, 
							getSoundTypeName(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						String text = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);				
					}
				}
				else
				{
					String text = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String text = getString(R.string.error_no_playlist);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
    	}
    	else
    	{
			String text = getString(R.string.unable_to_set_no_external_storage, 
				getSoundTypeName(type));
    		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                		
    	}
    }

	/**
	 * Each entry's group id names the action and its item id is the row position, which
	 * onContextItemSelected decodes. An invalid position leaves the menu empty; the track-info
	 * entry appears only for a non-null item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);				
			}

			// The ringtone entry needs both the flag and a phone radio, mirroring the check in
			// setItemAsSound.
			if (allowRingtone && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			
			if (allowNotificationSound)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			
			if (allowAlarmSound)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			
	        if (allowShare)
	        	menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers pass only the three constants.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = 0;
		
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}
	
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * A background of -1 keeps the control bar's current background; the foreground goes to
	 * applyThemeColors, where -1 means take it from the theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor)
	{		
		if (backgroundColor != -1)
		{
			this.controlsColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (layout != null)
				layout.setBackgroundColor(this.controlsColor);
		}
		
		applyThemeColors(foregroundColor);
	}

	/**
	 * Sets primaryColor and accentColor and tints the controls with them. Play, pause, previous,
	 * next, title and both time labels get the primary color; the shuffle and repeat icons get the
	 * accent, which their update methods later change per mode.
	 */
	private void applyThemeColors(int primaryColor)
	{
		// With -1 the text color of the toolbar theme is used; if that theme attribute is missing
		// the resolved id is 0 and the previous primaryColor stays.
		if (primaryColor == -1)
		{
			final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (themeRes != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				this.primaryColor = primaryColor;
			}
		}
		else
		{
			this.primaryColor = primaryColor;
		}
		
		// The accent defaults to the primary color and becomes the toolbar theme's secondary text
		// color only when that theme resolves.
		this.accentColor = this.primaryColor;
		
		final int baseThemeIndex = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (baseThemeIndex != 0)
		{
			this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, baseThemeIndex), this.primaryColor);
		}
		
		ImageView imgView = (ImageView)findViewById(R.id.play);
		
		if (imgView != null)
			imgView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		imgView = (ImageView)findViewById(R.id.pause);
		
		if (imgView != null)
			imgView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		TextView txtView = (TextView)findViewById(R.id.track_title);
		
		if (txtView != null)
			txtView.setTextColor(this.primaryColor);

		txtView = (TextView)findViewById(R.id.time_current);
		
		if (txtView != null)
			txtView.setTextColor(this.primaryColor);

		imgView = (ImageView)findViewById(R.id.prev);
		
		if (imgView != null)
			imgView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		imgView = (ImageView)findViewById(R.id.next);
		
		if (imgView != null)
			imgView.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);

		imgView = (ImageView)findViewById(R.id.indicator_shuffle);
		
		if (imgView != null)
			imgView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		
		imgView = (ImageView)findViewById(R.id.indicator_repeat);
		
		if (imgView != null)
			imgView.setColorFilter(this.accentColor, android.graphics.PorterDuff.Mode.SRC_IN);		

		txtView = (TextView)findViewById(R.id.time_total);
		
		if (txtView != null)
			txtView.setTextColor(this.primaryColor);
	}
	
	/**
	 * After the base refresh, a banner is loaded into the content ad container as well.
	 */
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContentLayout);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		return contentGate.isAllowed(this, "none");
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent expandIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.action.LOAD", null, this, Audio340032_PlaylistManager.class);		
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340032_playlist.json");
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(expandIntent);		
	}
	
	@Override
    public void onBackPressed()
    {
		super.onBackPressed();
    }

	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	    	
	    	if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
	    	{
	    		// Nothing.
	    	}
	    	else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action))
	    	{
	    	}
	    }
	}
	
	/**
	 * Mirrors player broadcasts onto the controls. Only broadcasts while the service holds this
	 * playlist are handled, so playback from another list never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	    	
	    	if (!isPlaylistPlaying())
	    	{
	    		return;
	    	}
	    	
	    	if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) 
	    	{
	    		String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
	    		intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
	    		
	    		// valueOf throws if the state extra is missing or names no PlaybackState, so the
	    		// service must always send a valid name.
	    		PlaybackState state = PlaybackState.valueOf(stateString);
	    		
	    		switch (state)
	    		{
	    			// Preparing shows the new title and the pause button, stops any blink and
	    			// resets bar and time to zero before the first position arrives.
	    			case Preparing: 
	    				if (audioService != null)
	    					setTrackTitle(audioService.getNowPlayingText());
	    				updatePlayPauseButtons(true);
		    			if (blinker != null && currentTimeView != null)
		    			{
		    				blinker.stop();
		    				currentTimeView.setVisibility(View.VISIBLE);
		    			}
	    				if (seekBar != null)
	    					seekBar.setProgress(0);
	    				setCurrentTime("0:00");
	    				break;
	    			case Playing: 
			    		refreshPlaybackUi();
			    		updatePlayPauseButtons(true);
			    		if (blinker != null && currentTimeView != null)
			    		{
			    			blinker.stop();
			    			currentTimeView.setVisibility(View.VISIBLE);
			    		}
		    			break;
	    			// Paused swaps in the play button and starts the time label blinking; Playing
	    			// and Stopped stop it and leave the label visible.
	    			case Paused: 
	    				updatePlayPauseButtons(false);
		    			if (blinker != null)
		    				blinker.start();
		    			break;
	    			// Stopped resets the bar and clears the title, unless the title is already the
	    			// no-track text, which is kept.
	    			case Stopped: 
	    				setDefaultSeekBar();
	    				updatePlayPauseButtons(false);
		    			if (blinker != null && currentTimeView != null)
		    			{
		    				blinker.stop();
		    				currentTimeView.setVisibility(View.VISIBLE);
		    			}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
		    			break;
		    		default:
		    			break;
	    		}
	    		
				// Redraws the rows on every state change so the playing-row marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
	    	}
	    	else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
	    	{
	            if (seekBar != null)
	    		{
	            	int currentPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(currentPosition);
	    			setCurrentTime(TimeFormatter.format(currentPosition));
	    		}
	    	}
	    	else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	    		String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no-track label; while stopped, any other title is
				// blanked, matching the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
	    			nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
	    			nowPlayingText = "";
				
	    		setTrackTitle(nowPlayingText);
	    	}
	    	else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
	    	{
	        }
	    	else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
	    	{
	    		String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
	    		
	    		if (message != null)
	    			setTrackTitle(message);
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
	 * Handles the playlist manager's replies. LOADED and EXPANDED install the new list the same
	 * way; NOT_LOADED falls back to expansion; an expansion error ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	    	PlaylistStatus status;
	    	
	    	if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	    	{
	    		// The service gets the new list only when it holds no playlist or the same one as
	    		// the current screen list. This is decided before playlist is replaced, so the
	    		// test compares against the previous list.
	    		boolean replacePlaylist = true;
	    		
	    		if (audioService == null || (audioService.getPlaylist() != null 
	    			&& !audioService.getPlaylist().isSameAs(playlist)))
	    		{
	    			replacePlaylist = false;
	    		}
	    		
	    		// The modes are taken from preferences before the swap so the loaded list keeps
	    		// the user's current settings rather than the ones saved in the file.
	    		RepeatMode currentRepeatMode = getRepeatMode();
	    		ShuffleMode currentShuffleMode = getShuffleMode();
	    		Playlist loadedPlaylist = Audio340032_PlaylistManager.getCurrentPlaylist();
	    		
	    		if (loadedPlaylist != null)
	    		{
	    			playlist = loadedPlaylist;
		    		playlist.repeatMode = currentRepeatMode;
		    		playlist.shuffleMode = currentShuffleMode;
		    		// Syncing runs before the list is drawn so the loaded list already carries the
		    		// service's current track and playback state when rows bind.
		    		syncServicePlaylist(playlist);
	    			
	    			refreshList();
	    			// The list can arrive after the cache connection, so it is synced again here.
	    			if (cacheService != null)
	    			{
	    				// Any earlier sync pass worked on the old list, so it is cancelled and a
	    				// new one runs against the loaded one.
	    				if (cacheTask != null)
	    					cacheTask.cancel(true);
	    				cacheTask = new CacheSyncTask();
	    				cacheTask.activity = Audio340032.this;
	    				cacheTask.execute();
	    			}
	    			updateShuffleIndicator(getShuffleMode());
	    			updateRepeatIndicator(getRepeatMode());
	    			// Only the loaded path saves here; the expand request already asks the manager
	    			// to save after expanding.
	    			savePlaylist();
	    			
	    			// replacePlaylist is true only with a non-null service, so audioService is
	    			// safe to use here.
	    			if (replacePlaylist)
	    			{
	    				audioService.setPlaylist(playlist);
	    				audioService.trackIndex = 0;
	    			}
					
					refreshPlaybackUi();

					if (audioService != null)
					{
    					boolean isPlaylistPlaying = isPlaylistPlaying();
    					
    					if (isPlaylistPlaying)
    					{
        					if (audioService.getState() == PlaybackState.Paused)
        					{
        			        	if (blinker != null)
        			    			blinker.start();
        					}
    					}
				    
					}
	    		}
	    	}
	    	else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	    	{
	    		// No usable saved copy exists, so the list is rebuilt from the resources.
	    		expandPlaylist();
	    	}
	    	else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    	{
	    		// Same installation steps as the loaded case, with the same before-swap comparison
	    		// for replacePlaylist.
	    		boolean replacePlaylist = true;
	    		
	    		if (audioService == null || (audioService.getPlaylist() != null 
	    			&& !audioService.getPlaylist().isSameAs(playlist)))
	    		{
	    			replacePlaylist = false;
	    		}
	    		
	    		RepeatMode currentRepeatMode = getRepeatMode();
	    		ShuffleMode currentShuffleMode = getShuffleMode();
	    		Playlist loadedPlaylist = Audio340032_PlaylistManager.getCurrentPlaylist();
	    		
	    		if (loadedPlaylist != null)
	    		{
	    			playlist = loadedPlaylist;
		    		playlist.repeatMode = currentRepeatMode;
		    		playlist.shuffleMode = currentShuffleMode;
		    		syncServicePlaylist(playlist);
	    			
	    			refreshList();
	    			if (cacheService != null)
	    			{
	    				if (cacheTask != null)
	    					cacheTask.cancel(true);
	    				cacheTask = new CacheSyncTask();
	    				cacheTask.activity = Audio340032.this;
	    				cacheTask.execute();
	    			}
	    			updateShuffleIndicator(getShuffleMode());
	    			updateRepeatIndicator(getRepeatMode());
	    			
	    			if (replacePlaylist)
	    			{
	    				audioService.setPlaylist(playlist);
	    				audioService.trackIndex = 0;
	    			}
	    		}

				// Runs even when the manager has no list, so the spinner never stays on after an
				// expansion reply.
				stopRefreshAnimation();
	    	}
	    	else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	    	{
	    	}
	    	else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.broadcast.ERROR".equals(action))
	    	{
	    		String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
	    		
	    		if (statusString != null)
	    		{
	    			// valueOf throws on an unknown status name; a missing extra is skipped by the
	    			// null check.
	    			status = PlaylistStatus.valueOf(statusString);
		    		
		    		switch (status)
		    		{
		    			case ERROR_LOADING:
		    			case ERROR_SAVING:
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
	
	/**
	 * Hands a newly loaded list to the service while keeping the track the service is on. If the
	 * service's list differs from the screen's but is not the same playlist as the loaded one, it
	 * returns early and the service keeps its own list. Otherwise the service receives the loaded
	 * list, with index 0 and, when it had a list, the copied playback state.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				
				// The playlist field was already set to the loaded list by both callers, so this
				// compares the service's list with the loaded one.
				if (!servicePlaylist.matches(playlist))
				{
					// Only a loaded playlist that the service is playing is useful here.
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;
					
					// The service list's own index is trusted only when the item there is the item
					// the service is actually on; otherwise the item is looked up in the loaded
					// list, first by item and then by uri.
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					
					if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceCurrentItem = audioService.getCurrentItem();
					
						if (serviceCurrentItem != null)
						{
							// Get index of same file in loaded playlist.
							
							newTrackIndex = loadedPlaylist.indexOf(serviceCurrentItem);
							
							if (newTrackIndex == -1)
							{
								// Matching by uri finds the track even when its metadata changed
								// between the saved and the loaded copies.
								newTrackIndex = loadedPlaylist.indexOfUri(serviceCurrentItem.uri);
							}
						}
						else
						{
							newTrackIndex = -1;
						}
					}
					
					// A lookup that found nothing leaves -1, which fails this check, so the loaded
					// list keeps its own cursor.
					if (loadedPlaylist.isValidIndex(newTrackIndex))
					{
						loadedPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				
				// Copied so the loaded list shows the play, pause or stop state the service is in.
				loadedPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(loadedPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Runs a tone request once storage write permission exists; type 1, 2 or 3 also serves as the
	 * permission request code so onRequestPermissionsResult can map the answer back. Without
	 * permission it asks, with an explanation dialog first when the platform says one is due, and
	 * the pending fields carry the request until the answer.
	 */
	private void setSoundWithPermission(int type, int selectedIndex)
	{
		pendingType = type;
		pendingTrack = selectedIndex;
		
	    // With permission already granted, the request runs at once and the pending fields are
	    // cleared right after.
	    if (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	    {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
	            showConfirmDialog(getString(R.string.file_save_permission_request),
	            	new DialogInterface.OnClickListener()
	            	{
	    				public final void onClick(DialogInterface dialog, int which) 
	    				{
	    					switch (which)
	    					{
		    					case DialogInterface.BUTTON_NEGATIVE:
		    					{
									pendingType = -1;
									pendingTrack = -1;
									break;
		    					}
		    					case DialogInterface.BUTTON_POSITIVE:
		    					{
									// The request code is the pending tone type, read back in
									// onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Audio340032.this,
									    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									    pendingType);
		    						break;
		    					}
		    					default:
		    					{
									pendingType = -1;
									pendingTrack = -1;
		    						break;
		    					}
	    					}
	    				}
	    			},
	    			new DialogInterface.OnCancelListener()
	    			{
	    				public final void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingTrack = -1;
	    				}		    				
	    			});	    	
	        }
	        else 
	        {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                type);	            
	        }
	    }
	    else
	    {
	    	// Converts the menu group code to the RingtoneManager constant; any other code does
	    	// nothing.
	    	switch (type)
	    	{
	    		case 1: 
	    			setItemAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE); 
	    			break;
	    		case 2: 
	    			setItemAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
	    			break;
	    		case 3: 
	    			setItemAsSound(selectedIndex, RingtoneManager.TYPE_ALARM); 
	    			break;
	    		default:
	    			break;
	    	}
			
			pendingType = -1;
			pendingTrack = -1;
	    }		
	}
	
	/**
	 * Asks to open the system screen where the user lets this app change system settings; that
	 * screen returns with request code 50, handled in onActivityResult.
	 */
	private void requestWriteSettings(int type, int selectedIndex)
	{
		pendingType = type;
		pendingTrack = selectedIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public final void onClick(DialogInterface dialog, int which) 
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingType = -1;
							pendingTrack = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							// The data uri names this app's package so the settings screen opens
							// on its own entry.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
						{
							pendingType = -1;
							pendingTrack = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public final void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingTrack = -1;
				}		    				
			});
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Request codes 1 to 3 are the tone types used by setSoundWithPermission. An empty result
	 * array, as when the request is interrupted, counts as denial; other codes go to the base
	 * class.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // The pending track saved before the request names the row to use.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                	setItemAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                	setItemAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                	setItemAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                
                break;
            }
            default: 
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
        }
        
		// Cleared after every answer, granted or not, so a later result cannot reuse an old row.
		pendingType = -1;
		pendingTrack = -1;
    }	
	
	/**
	 * Before API 23 there is no write-settings permission to grant, so writing is always allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
			
	}
	
	/**
	 * After the settings screen, a granted request goes back through setSoundWithPermission, which
	 * may still ask for storage permission; a refusal clears the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both values must be pending; a recreated activity that lost them skips the
				// resume.
				if (pendingType != -1 && pendingTrack != -1)
					setSoundWithPermission(pendingType, pendingTrack);
			}
			else
			{
				pendingType = -1;
				pendingTrack = -1;
			}
		}
	    
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * True only for a non-null name that differs from lastFailedUrl.
	 */
	private boolean isDifferentFromLastInfo(String fileName)
	{
		return (fileName != null && !(fileName.equals(lastFailedUrl)));
	}
	
    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a null manager is treated
     * as having a phone radio.
     */
    private boolean hasTelephony()
    {
    	TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Asks the playlist manager to write the current list to the JSON file; a PLAYLIST_SAVED
	 * broadcast follows.
	 */
	private void savePlaylist()
	{
    	Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.action.SAVE", 
    		null, this, Audio340032_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340032_playlist.json");
		// The list is published through the manager's static slot before the service starts, since
		// the intent carries only the file name.
		Audio340032_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}	
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			
			if (subMenu != null)
			{
				// SEQUENTIAL selects the off entry and any other mode the on entry.
				menuItem = subMenu.findItem(getShuffleMode() == 
					ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			
			if (subMenu != null)
			{
				int itemId;
				switch (getRepeatMode())
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				
				menuItem = subMenu.findItem(itemId);
				
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
	 * entry only when the list can be expanded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			// A refresh started before the menu existed only set refreshAnimating; now that
			// refreshItem exists the spinner is applied.
			if (refreshAnimating)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Handled items return true; the rest go to the base class. The shuffle entries change the
	 * mode but leave handled false, so the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
    	boolean handled = false;
    	
        switch (item.getItemId()) 
        {
        
            case R.id.stop:
            	if (audioService != null)
		        	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	handled = true;
                break;
                
            case R.id.goto_current_track:
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
                break;
                
            case R.id.share:
            {
            	AudioItem currentItem = null;
            	String currentDescription = "";
            	
            	// Share text, in order: the service's now-playing text plus the uri of a remote
            	// current item; otherwise the playlist's current item built by
            	// buildTrackDescription; otherwise the listening text with the app name. With
            	// now-playing text X and a remote uri U, the text is the listening string for X
            	// followed by a space and U.
            	if (audioService != null && audioService.hasTrack())
            	{
					String nowPlaying = audioService.getNowPlayingText();
					
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						currentDescription = 
							getString(R.string.listening_to, nowPlaying);
							
					}
					
					currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.isRemote())
					{
						if (currentDescription.length() > 0)
							currentDescription += " ";
						
						currentDescription += currentItem.uri;
					}
            	}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					currentItem = playlist.getCurrentItem();
					currentDescription = buildTrackDescription(currentItem);
				}
            	
				// Nothing to describe leaves the text empty, so the app name is shared instead.
				if (currentDescription.length() == 0)
			        currentDescription = getString(R.string.listening_to, ThemeColors.getAppName(this, themeIndex));
			    
				Intent sendIntent = new Intent();
		        sendIntent.setAction(Intent.ACTION_SEND);
		        sendIntent.setType("text/plain");
		        sendIntent.putExtra(Intent.EXTRA_TEXT, currentDescription);
		        startActivity(sendIntent);
		        handled = true;
                break;
            }
            case R.id.refresh:
            {
            	// The visible position is stored first so refreshList can scroll back once the
            	// expanded list arrives.
            	saveListPosition();
            	expandPlaylist();				
				Audio340032.getEventName();
				getString(R.string.Audio340032_activity_title);
            	handled = true;
            	break;
            }            	
                
            // Preferences are updated with no toast, since the menu's checked state already shows
            // the mode.
            case R.id.shuffle_mode_on:
            	setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
                
            case R.id.repeat_mode_single:
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
            		handled = true;
            	}
            	
                break;
                
            case R.id.repeat_mode_all:
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            		handled = true;
            	}
            	
                break;
                
            case R.id.repeat_mode_off:
            	if (playlist != null)
            	{
            		setRepeatMode(RepeatMode.OFF, null);
            		handled = true;
            	}
            	
                break;
                
            default:
            	break;
        }
        
        if (!handled)
        {
        	if (super.onOptionsItemSelected(item))
        		return true;
        	else
        		return false;
        }        
        else
        {
        	return true;
        }
    }
	
	/**
	 * Decodes the group id set in onCreateItemContextMenu; the item id is the row position, and -1
	 * is passed to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		
		if (position == -1)
			return super.onContextItemSelected(item);
		
		int groupId = item.getGroupId();
		
		// Track info stores the row's item in pendingItem and opens progress dialog 3;
		// onPrepareDialog starts the matching fetch from that item.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			
			return true;
		}
		
		switch (groupId)
		{
			// Each tone entry asks for the write-settings permission first when it is missing and
			// then continues through the storage-permission step.
			case 1:
				if (allowRingtone)
				{
					if (canWriteSettings())
						setSoundWithPermission(1, position);
					else
						requestWriteSettings(1, position);
				}
				return true;
				
			case 2:
				if (allowNotificationSound)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, position);
					else
						requestWriteSettings(2, position);
				}
				return true;
				
			case 3:
				if (allowAlarmSound)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, position);
					else
						requestWriteSettings(3, position);
				}
				return true;
				
			// Shares the row's description or, if empty, the listening text with the app name; a
			// missing item or playlist gives a toast and nothing is sent.
			case 4:
			{
				if (allowShare)
				{
					Intent sendIntent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							String description = buildTrackDescription(audioItem);
							
							if (description.length() == 0)
								description = getString(R.string.listening_to, ThemeColors.getAppName(this, themeIndex));
							
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (sendIntent != null)
						startActivity(sendIntent);
				}
				return true;
			}
			
			// Downloads a downloadable, non-live row and plays it when done; the next case
			// downloads without playing.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// With the cache service bound the call is direct; otherwise an intent
						// starts the cache service with the uri and autoplay flag.
						if (cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
							startService(intent);
						}
						
						Audio340032.getEventName();
						getString(R.string.Audio340032_activity_title);
					}
				}
				return true;
			}
			
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri, false, false);
						}
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}
			
			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				return true;
			}
			
			case 14:
			case 15:
				playTrack(position);
				Audio340032.getEventName();
				getString(R.string.Audio340032_activity_title);
				return true;
				
			// Pause and stop act only when the row is the current track of the service's list, so
			// other rows cannot pause unrelated playback.
			case 16:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
				
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
				
			// Rewinds a track: when it is the service's current one, playback seeks to 0 and the
			// saved progress is cleared; otherwise only the cached progress is reset, which needs
			// the cache service. Rows redraw only after a change.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean didChange = false;
					
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getUri(position), 0);
						
						didChange = true;
					}
					else if (cacheService != null)
					{
						// A row not playing in the service only has its stored resume point reset
						// to zero.
						cacheService.setItemProgress(playlist.getUri(position), 0);
						didChange = true;
					}
					
					if (didChange)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			
			// Deletes the row's cached file directly when the cache service is bound, otherwise
			// through a DELETE intent to that service.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			
			default:
				return super.onContextItemSelected(item);
		}
	}
    
	/**
	 * Builds a share text. Example: title "T", album "A", artist "R", year "Y" gives "T (A, R,
	 * Y)". With only artist and year it gives "T (R, Y)". A remote item then gets " " and its uri
	 * appended. With no title the uri is used alone. A non-empty result goes through the
	 * listening_to string; with nothing to describe, the result is "".
	 */
	private String buildTrackDescription(AudioItem item)
	{
        String description = "";
        
        if (item != null)
        {
        	String title = item.title;
            
        	if (title != null && title.length() > 0)
        	{
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean albumValid = album != null && album.length() > 0;
                final boolean artistValid = artist != null && artist.length() > 0;
                final boolean yearValid = year != null && year.length() > 0;
                description = title;
                
                if (albumValid || artistValid || yearValid)                	
                {
                	description += " (";
                    
                	if (albumValid)
                	{
                    	description += album;
                    	
                    	if (artistValid)
                    	{
                    		description += ", " + artist;
                    	}
                    	
                    	if (yearValid)
                    	{
                    		description += ", " + year;
                    	}
                	}
                	else if (artistValid)
                	{
                		description += artist;
                    	if (yearValid)
                    	{
                    		description += ", " + year;
                    	}
                	}
                	else if (yearValid)
                	{
                		description += year;
                	}
                                		
                	description += ")";
                }
                
                if (item.isRemote())
                {
                	String url = item.uri;
                	
                	if (description.length() > 0)
                		description += " ";
                	
                	description += url;            	
                }
        	}
        	else
            {
        		String nameOrUrl = item.uri;
        		
        		if (nameOrUrl != null && nameOrUrl.length() > 0)
        			description = item.uri;
        	}
        }
        
        if (description.length() > 0)
        	description = getString(R.string.listening_to, description);

		return description;
	}
	
    /**
     * Result callback for the info tasks: clears the running task and pending item, then on the
     * main thread closes progress dialog 3, fills the info fields and opens dialog 2. Artist,
     * album and year are cleared here, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
    	infoTask = null;
        pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public final void run()
				{
					removeDialog(3);
					
					String shoutcast = "";

					// The empty result is compared by reference, so only a real fetch result gets
					// the stream status section.
					if (result != null && result != DownloadResult.empty())
					{
						String title = item.title;
						String status;

						String newLine = System.getProperty("line.separator");
						
						// A stream's current song is shown under the item title after a blank
						// line.
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = title + newLine + newLine + result.getSongTitle(); 
						else
							trackInfoTitle = item.title;
						
						// Status lines: online or offline, then current and unique listeners,
						// peak, maximum and bitrate, each on its own line.
						if (result.online != 0)
							status = getString(R.string.metadata_status_online);
						else
							status = getString(R.string.metadata_status_offline);
						
						status += newLine +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						status += newLine;
						status += getString(R.string.metadata_peak_listeners, result.peakListeners);
						status += newLine;
						status += getString(R.string.metadata_max_listeners, result.maxListeners);
						status += newLine;
						status += getString(R.string.metadata_bitrate, result.bitrate);
						
						shoutcast = status;
					}
					else
					{
	    				trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastInfo(item.uri);
				}
			});
		}
    }
	    
	/**
	 * Builds dialog 2, the track-info view kept in trackInfoView for onPrepareDialog, and dialog
	 * 3, the progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	    switch (id) 
	    {
	        // Both OK and cancel clear showingTrackInfo so the dialog is not reopened after a
	        // rotation.
	        case 2:
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	        	
	        	return new android.support.v7.app.AlertDialog.Builder(this)
	        		.setCancelable(true)
	        		.setView(trackInfoView)
	        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
	        		{   
		    			public final void onClick(DialogInterface dialog, int which) 
						{
		    				showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() 
					{   
						public final void onCancel(DialogInterface dialog)
						{
		    				showingTrackInfo = false;
						}
					})
					.create();
				
	        // Cancelling the progress dialog stops the running fetch and forgets the item, so no
	        // late result opens the info dialog.
	        case 3:
	            ProgressDialog dialog = new ProgressDialog(this);
	            dialog.setMessage(getString(R.string.getting_track_info));
	            dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog) 
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
	        	
	            return dialog;
	            
	        default:
	            return super.onCreateDialog(id);
	    }
	}
    
    /**
     * Dialog 2 is refilled from the saved fields each time it is shown; dialog 3 starts the
     * background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
	{
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == 2)
    	{
        	// The fields are filled only while showingTrackInfo is set and the view exists;
        	// otherwise the dialog keeps its old contents.
        	if (!showingTrackInfo || trackInfoView == null)
        		return;

	    	TextView trackLabelView = null;
	    	
	    	trackLabelView = (TextView)trackInfoView.findViewById(R.id.title_text);
			
			if (trackLabelView != null)
	    	{
				String title = trackInfoTitle;
				
				if (title == null || title.length() <= 0)
					title = getString(R.string.track_has_no_title);
				
	    		trackLabelView.setText(title);
	    	}
			
			// Each section's heading, divider and text are shown together only when its text is
			// non-empty and hidden together otherwise; album, year, status and description repeat
			// this rule.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
	    	trackLabelView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				
				if (trackLabelView != null)
		    	{
		    		trackLabelView.setText(trackInfoArtist);
					trackLabelView.setVisibility(View.VISIBLE);
		    	}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);

				if (trackLabelView != null)
		    	{
					trackLabelView.setVisibility(View.GONE);
		    	}
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
	    	trackLabelView = (TextView)trackInfoView.findViewById(R.id.album_text);
			
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				
				if (trackLabelView != null)
		    	{
		    		trackLabelView.setText(trackInfoAlbum);
					trackLabelView.setVisibility(View.VISIBLE);
		    	}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				
				if (trackLabelView != null)
		    	{
					trackLabelView.setVisibility(View.GONE);
		    	}
			}

			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
	    	trackLabelView = (TextView)trackInfoView.findViewById(R.id.year_text);
			
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				
				if (trackLabelView != null)
		    	{
		    		trackLabelView.setText(trackInfoYear);
					trackLabelView.setVisibility(View.VISIBLE);
		    	}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);

				if (trackLabelView != null)
		    	{
					trackLabelView.setVisibility(View.GONE);
		    	}
			}

			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	    	trackLabelView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				
				if (trackLabelView != null)
		    	{
					trackLabelView.setText(trackInfoShoutcast);
					trackLabelView.setVisibility(View.VISIBLE);
		    	}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);

				if (trackLabelView != null)
		    	{
					trackLabelView.setVisibility(View.GONE);
		    	}
			}
			
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	    	trackLabelView = (TextView)trackInfoView.findViewById(R.id.description_text);
			
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				
				if (trackLabelView != null)
		    	{
					trackLabelView.setText(trackInfoDescription);
					trackLabelView.setVisibility(View.VISIBLE);
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					
					if (scroll != null)
					{
						// Posted so the scroll runs after layout; a saved scroll offset from
						// before a rotation is then restored.
						scroll.post(new Runnable() 
						{
				            public final void run()
							{
				            	scroll.scrollTo(0, trackInfoScrollY);
				            }
				        });
					}
		    	}
			}
			else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				
				if (trackLabelView != null)
		    	{
					trackLabelView.setVisibility(View.GONE);
		    	}
			}
    	}
    	else if (id == 3)
    	{
    		// Picks the fetch by item kind: a live stream uses StreamInfoTask, an asset
    		// AssetInfoTask and any other item FileInfoTask, each reporting back to a callback
    		// bound to this activity and item.
    		final AudioItem audioItem = pendingItem;
    	  
    		if (audioItem != null)
    		{
    			if (audioItem.type.isLiveStream())
    			{
    				// A stream whose uri matches lastFailedUrl is not fetched again; the dialog
    				// opens at once with an empty result.
    				if (isDifferentFromLastInfo(audioItem.uri))
    				{
						pendingItem = audioItem;
						StreamInfoTask.DownloadListener callback = new Audio340032DownloadListener(this, audioItem);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
		                streamTask.execute(new String[] { audioItem.uri });
    				}
    				else
    				{
    					showTrackInfo(audioItem, DownloadResult.empty());
    				}
    			}
    			else
    			{
					pendingItem = audioItem;
					TrackInfoListener trackInfoCallback = new Audio340032TrackInfoListener(this, audioItem);
					
	    			if (audioItem.isAsset())
	    			{
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
	    				infoTask = assetInfoTask;
	    				
						try
						{
							String fileName = audioItem.uri;
							String folderName = playlist != null ? playlist.folder : null;
							
							// Assets live under the playlist folder when one is set: folder music
							// and uri a.mp3 open as music/a.mp3.
							if (folderName != null && !"".equals(folderName))
								fileName = folderName + "/" + fileName;
					    	
						    AssetFileDescriptor afd = getAssets().openFd(fileName);
						    assetInfoTask.execute(new AssetFileDescriptor[] { afd }); 
						}
						catch (IOException e) 
						{
							// When the asset cannot be opened, the task and item are cleared and a
							// runnable posted on the handler takes over the dialog.
							e.printStackTrace(); 

							infoTask = null;
							pendingItem = null;
							
							if (handler != null)
							{
								handler.post(new Audio340032ShowTrackInfoRunnable(this, audioItem));
							}
						}						
	    			}
	    			else
	    			{
						FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
	    				infoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { audioItem.uri });
	    			}
    			}
    		}
    		else
    		{
    			// No pending item means nothing to fetch, so an error runnable is posted instead.
    			if (handler != null)
    			{
    				handler.post(new Audio340032TrackInfoErrorRunnable(this));
    			}
    		}
    	}
    }
    
	/**
	 * Stores the first fully visible row, with -1 meaning none counting as 0, and the list's
	 * playback state and current index; refreshList scrolls back to the stored row.
	 */
	private void saveListPosition()
	{
		if (layoutManager == null)
			return;
		
		int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		
		if (visibleItem == -1)
			visibleItem = 0;
		
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	
    	if (prefs != null)
    	{
    		SharedPreferences.Editor edit = prefs.edit();
    		
    		if (edit != null)
    		{
    			edit.putInt("listIndex", visibleItem);
    			
    			if (playlist != null)
    			{
					edit.putString("playerState", playlist.playbackState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
    			}
    			// commit writes synchronously, so the values are stored before the activity goes
    			// on stopping.
    			edit.commit();
    		}
    	}
	}
	
	/**
	 * Reads the stored mode with SEQUENTIAL as default; valueOf throws on an unknown stored name.
	 * The playlist and service fallbacks run only when the preferences object is null.
	 */
	private ShuffleMode getShuffleMode()
	{
    	SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);    	
		ShuffleMode shuffleMode = null;
    	
		if (prefs != null)
		{
			shuffleMode = ShuffleMode.valueOf(prefs.getString(
				"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
    	
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			
    		shuffleMode = ShuffleMode.SEQUENTIAL;
		}
    	
		return shuffleMode;
	}

	/**
	 * Same lookup as shuffle with OFF as the default; an unknown stored name throws.
	 */
	private RepeatMode getRepeatMode()
	{
    	SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);    	
    	RepeatMode repeatMode = null;
    	
		if (prefs != null)
		{
			repeatMode = RepeatMode.valueOf(prefs.getString(
				"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			
    		repeatMode = RepeatMode.OFF;
		}
    	
		return repeatMode;
	}

	/**
	 * Sets the mode on this list and the service's list, shuffling on SHUFFLE, then stores it and
	 * toasts the message if one is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist servicePlaylist = null;
		
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
		// When both refer to one object, hasSameOrder holds after the first shuffle, so the shared
		// list is not shuffled twice.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// Re-shuffle the service's playlist unless it already matches the activity's one.
				
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}
		
		// The indicator and preference change even with no playlist, so the mode still applies to
		// the next list built.
		updateShuffleIndicator(shuffleMode);
    	SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
    	
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Updates the service, this list, the indicator and the stored preference, then toasts a
	 * non-empty message.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)			
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIndicator(repeatMode);
    	SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
    	
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}		
		
		if (message != null && message.length() > 0)
			showToast(message);
	}	

	/**
	 * One Toast is reused, so rapid taps replace the visible text instead of queueing a toast per
	 * tap.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * statusText is saved in onSaveInstanceState and compared with the no-track label when
	 * playback stops.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * SHUFFLE tints the icon with the primary color and keeps its drawable; SEQUENTIAL and any
	 * other value restore the shuffle drawable and tint it with the accent.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		
        if (shuffleIcon != null)
        {
			int shuffleColor = accentColor;
			
			// Accent and primary come from applyThemeColors, so the indicator is correct only
			// after that has run.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
		        	shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        		shuffleColor = accentColor;
		        	break;
				case SHUFFLE:
	        		shuffleColor = primaryColor;
		        	break;
				default:
		        	shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	        		shuffleColor = accentColor;
		        	break;
			}
			
				shuffleIcon.setColorFilter(shuffleColor, android.graphics.PorterDuff.Mode.SRC_IN);
	        	return;
        }
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted primary, OFF
	 * and other values accent with the plain repeat drawable.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		
        if (repeatIcon != null)
        {
			int repeatColor = accentColor;
			
			switch (repeatMode)
			{
				case OFF:
		        	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        		repeatColor = accentColor;
		        	break;
				case ONE_TRACK:
		        	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            		repeatColor = primaryColor;
		        	break;
				case ALL_TRACKS:
		        	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            		repeatColor = primaryColor;
		        	break;
				default:
		        	repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	        		repeatColor = accentColor;
		        	break;
			}
			
				repeatIcon.setColorFilter(repeatColor, android.graphics.PorterDuff.Mode.SRC_IN);
	        	return;
        }
	}

	/**
	 * The list position is saved on every pause so a later refreshList can scroll back to it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	/**
	 * True when the service holds this same playlist, whether it is playing, paused or stopped;
	 * callers check the state separately.
	 */
	private boolean isPlaylistPlaying()
	{
    	return audioService != null && playlist != null &&
    		playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * For an expandable list, re-reads the manager's saved status: EXPANDED triggers another
	 * expansion, SAVED reloads the file with the given maximum age, any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();		

		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio340032_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
    
    @Override
	protected void onRestoreInstanceState(Bundle savedState)
    {
    	super.onRestoreInstanceState(savedState);
    }
    
	/**
	 * Stores the dialog and title state that onCreate reads back; the scroll offset is taken from
	 * the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
	    }
		
   		outState.putString("LastBad7Html", lastFailedUrl);
			
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Reading the scroll position here keeps the value that onPrepareDialog restores.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
		    	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Marks that the instance is retained across a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Binds the player service once per pending bind, binds the cache service on every start, and
	 * registers the three receivers that onStop unregisters. The final refresh draws the controls
	 * with whatever service reference is set.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
    	playerType = PodcastPreferences.getPlayerType(this);
		
		// Player type 0 is passed with the start action, matching the play intents sent elsewhere.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
	        Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, 
	        	this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start because onStop always unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// A receiver field that is null means nothing is registered; onStop sets them back to null
		// after unregistering.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
		    filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is busy with it, cancels cache sync, unbinds
	 * both services, stops the blink and unregisters every receiver, in the order onStart set them
	 * up.
	 */
	@Override
    protected void onStop() 
	{
        super.onStop();

        // Skipped while loading or expanding so a half-built list is not written over the file.
        if (playlistExpandable && !Audio340032_PlaylistManager.isSavingOrExpanding(this))
        	savePlaylist();
		
        if (cacheTask != null)
        {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }

        // Unbinds even when only a bind request is pending, since bindService was already called.
        if (serviceBound || bindRequested) 
		{
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onServiceConnected starts blinking again if the service is still paused.
        if (blinker != null)
        	blinker.stop();
        if (currentTimeView != null)
        	currentTimeView.setVisibility(View.VISIBLE);
        // The cache reference is dropped with the binding so no later call reaches an unbound
        // service.
        unbindService(cacheConnection);
        cacheConnected = false;
        cacheService = null;
		
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		
		// The cached views are dropped so the next refresh looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
    }

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * Returns the bar and time label to zero after playback stops.
	 */
	private void setDefaultSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
			
		setCurrentTime("0:00");		
	}
	
	/**
	 * Looks up the seek bar again each time and enables it only while the service holds this list.
	 * With a loaded track it sets max and position from the service, fills both time labels,
	 * starts the progress poll when playing and reattaches the seek listener.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
	        // A bar left disabled here cannot send seeks for another playlist's track.
	        if (audioService != null && isPlaylistPlaying())
	        {
	        	seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// A null titleView means the title has not been drawn since the last playTrack
					// or onStop, so it is taken from the service.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					final int currentPosition = audioService.getPosition();
					String currentPositionText = "";
					
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentPositionText = TimeFormatter.format(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentPositionText = "0:00";
					}
					
					setCurrentTime(currentPositionText);
					
					final int totalTime = audioService.getDuration();
					String totalTimeText = "";
					
					if (totalTime != -1)
					{
						totalTimeText = TimeFormatter.format(totalTime);
					}
					else
					{
						totalTimeText = "0:00";
					}
					
					setTotalTime(totalTimeText);
					
					// Starts the once-a-second poll; it reposts itself only while playing.
					if (audioService.isPlaying())
					{
						final int ms = 1000;
						seekBar.postDelayed(progressUpdater, ms);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service plays this list; the time label
				// follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
				{
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
					{
						if (fromUser && audioService != null)
						{
				        	if (isPlaylistPlaying())
				        		audioService.seekTo(progress);
				        	
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					
					public final void onStartTrackingTouch(SeekBar seekBar) 
					{
					}					

					public final void onStopTrackingTouch(SeekBar seekBar) 
					{
					}
				});
	        	
	        	// The play and pause buttons are updated only with a bound service that holds this
	        	// list.
	        	updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else
	        {
	        	seekBar.setEnabled(false); 
	        }
		}
	}
	
	/**
	 * Cancels an unfinished info fetch so it does not report to a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
        super.onDestroy();
		
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
	}	
	
    /**
     * Moves the cursor to the row, hands the list to the service with autoplay off and starts the
     * play action for that position. Nothing is sent without both an adapter item and a service.
     */
    private void playTrack(int position)
    {
    	if (playlist != null)
    		playlist.setCurrentIndex(position);
    		
		// The item comes from the adapter rather than the playlist, so the row shown is the one
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		
		if (adapter != null)
			audioItem = (AudioItem)adapter.getItem(position);
		
		if (audioItem != null && audioService != null)
		{
    		audioService.setPlaylist(playlist);
    		audioService.trackIndex = 0;
    		audioService.setAutoPlay(false);

    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
			startService(intent);
    		
    		titleView = null;
    		
            // Playing with no binding binds using the play intent; otherwise the controls refresh
            // at once.
            if (!serviceBound) 
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else 
            {
            	refreshPlaybackUi();
            }
		}
    }

    /**
     * Creates the adapter on first use or points the existing one at the new list, scrolls to the
     * saved row, then acts on a pending reload.
     */
    private void refreshList()
    {
		if (recyclerView == null)
			return;
		
    	if (recyclerView.getAdapter() == null)
        {        		
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
            	R.layout.audio_list_row_audio340032));            		        			        		
        }
        else
        {
    		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)            			
				adapter.setPlaylist(playlist);
        }
    
	    // listIndex is the first visible row stored by saveListPosition; 0 when nothing was saved.
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    
        if (prefs != null)
	    {
	        int listIndex = prefs.getInt("listIndex", 0);
	        
			if (layoutManager != null)
		        layoutManager.scrollToPosition(listIndex);
	    }
	        	
		if (needsPlaylistReload && playlist != null && audioService != null)
		{
			boolean equalPlaylist = playlist.isSameAs(audioService.getPlaylist());
			boolean shouldStartPlaying = audioService.isStopped();
			
			// A reload starts track 0 when the service is stopped, or paused on a different list;
			// a paused service on this list keeps its place.
			if (!shouldStartPlaying && audioService.isPaused())
			{
				shouldStartPlaying = !equalPlaylist;
			}
			
			if (shouldStartPlaying)
        		playTrack(0);

			needsPlaylistReload = false;
		}
    }
    
    @Override
	protected void onResume() 
	{
		super.onResume();
	}

    /**
     * Sets up the controls and list, restores saved dialog and title state, then chooses how the
     * playlist is obtained; theme colors are applied last, once all views exist.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        setActivityTitle(R.string.Audio340032_activity_title);
        // The controls layout is inflated into the stub; a null result hides the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        
        if (viewStub != null)
        {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	viewStub.setInflatedId(View.NO_ID);
        	View view = viewStub.inflate();
        	
        	if (view == null)
        		viewStub.setVisibility(View.GONE);
        }
        
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	
    	if (playButton != null)    	
    		playButton.setOnClickListener(this);
        
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
        
        ImageButton imgButton = (ImageButton)findViewById(R.id.prev);
		if (imgButton != null)
			imgButton.setOnClickListener(this);

		imgButton = (ImageButton)findViewById(R.id.next);
		if (imgButton != null)
			imgButton.setOnClickListener(this);
		
		imgButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imgButton != null)
			imgButton.setOnClickListener(this);

		imgButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imgButton != null)
			imgButton.setOnClickListener(this);
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		boolean restoringTrackInfo = false;

    	if (themeIndex == -1)
    	{
    		themeIndex = ThemeColors.getThemeId(this);
    	}
    	
    	// Restored dialog state also marks restoringTrackInfo when a fetch was in progress, which
    	// changes the load age below.
    	if (savedInstanceState != null)
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	restoringTrackInfo = showingTrackInfo;
        	
        	lastFailedUrl = savedInstanceState.getString("LastBad7Html");
    	    pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
    	    
    	    if (pendingItem != null)
    	    	restoringTrackInfo = true;
    	    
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
			
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Cleared before any path below can call refreshList, so no reload starts during creation.
        needsPlaylistReload = false;
        
		// When the manager is idle the list is chosen here; otherwise a load or expansion already
		// under way will deliver it by broadcast.
		if (!Audio340032_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio340032_track_types, R.array.Audio340032_track_files);
			
			if (playlistExpandable)
			{				
				needRefreshAction = true;
				
				long maxAgeMillis = 0;
				
				// A screen restoring the info dialog passes a maximum age of 0 instead of the
				// usual value.
				if (!showingTrackInfo && !restoringTrackInfo)
					maxAgeMillis = 86400000L;
				
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// A list that needs no expansion is built directly from the file, title,
				// description and type arrays and shown at once.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio340032/playlist_817945_548182_340032";
				expander = expander.fromResources(this,
					R.array.Audio340032_track_files,
					R.array.Audio340032_track_titles,
					R.array.Audio340032_track_descriptions,
					R.array.Audio340032_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				
				refreshList();
			}
		}
		else
		{
			// The expandability flag is computed only on a fresh start; after recreation the
			// restored value is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio340032_track_types, R.array.Audio340032_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// An expansion started before recreation keeps its spinner.
			if (Audio340032_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
        
		// Volume keys control the music stream while this screen is open.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adContentLayout);
		// The display rotation is recorded at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();
        applyThemeColors(-1);
	}
	

	/**
	 * Asks the manager to rebuild the list from the resource arrays and save it afterwards. An
	 * empty list carrying the id, source, modes and owner class is published first through the
	 * static slot, since the intent carries only resource ids and the file name. The reply is a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340032.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(), Audio340032_PlaylistManager.class);		
	    PlaylistExpander expander = new PlaylistExpander(this);
	    expander.id = "Audio340032/playlist_817945_548182_340032";
	    expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio340032_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340032_track_files);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340032_track_titles);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340032_track_descriptions);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340032_track_types);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME",  "Audio340032_playlist.json");
		// Saving after expansion is why the EXPANDED handler does not call savePlaylist itself.
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	
	/**
	 * Without the refresh menu item yet, only refreshAnimating is set; onCreateOptionsMenu applies
	 * the spinner once the item exists, and the flag is saved across rotation.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			refreshAnimating = false;
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
		else
		{
			refreshAnimating = true;
		}
	}
	
	/**
	 * Removes the spinner view if present and always clears the pending flag.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		
		refreshAnimating = false;
	}
	
	/**
	 * Walks the playlist on a background thread and brings the cache entries in line with the
	 * cache settings and the player's state. It returns whether anything changed, and
	 * onPostExecute redraws the rows unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * Set by the creator before execute; the task reads the activity's playlist, cache service
		 * and player from it.
		 */
		Audio340032 activity;
		
		@Override
	    protected final Object doInBackground(Object...params)
	    {
	    	Playlist activityPlaylist = activity.playlist;
	    	AudioCacheService cacheService = activity.cacheService;
	    	AudioService audioService = activity.audioService;
	    	boolean didChange = false;
	    	
	    	if (activityPlaylist != null && cacheService != null)
	    	{
	    		final boolean autoDeleteEnabled = CacheSettings.isCacheEnabled();
	    		final boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();
	    		
	    		// With a player bound, each cached item also has its state checked against
	    		// playback; without one, only saved flags are checked.
	    		if (audioService != null)
            	{
    	    		boolean isServicePlaylist = activityPlaylist.isSameAs(
    	    			audioService.getPlaylist());
    	    		AudioItem serviceCurrentItem = null;
    	    		
    	    		// The player's current item counts only when the player holds this list;
    	    		// otherwise an empty item is used for the comparison.
    	    		if (isServicePlaylist)
    	    			serviceCurrentItem = audioService.getCurrentItem();
    	    		else 
    	    			serviceCurrentItem = AudioItem.empty();
    	    		
    	    		final int count = activityPlaylist.size();
    	    		
    	    		// Checking isCancelled on each pass lets cancel(true) from the activity end
    	    		// the walk early.
    	    		for (int i = 0; i < count && !isCancelled(); i++)
    	    		{
    	    			AudioItem item = activityPlaylist.getItem(i);
    	    			
    	    			if (item == null)
    	    				continue;
    	    			
    	    			final String fileName = item.uri;
    	    			final boolean isCurrent = item.isSameAs(serviceCurrentItem);
    	    			
    	    			if (cacheService.hasItem(fileName))
    	    			{
    						CacheItem cacheItem = cacheService.getItem(fileName);
    						
    						if (cacheItem.saved)
    						{
    				        	// A saved item stays saved only when auto-delete is on and its
    				        	// file still exists on disk; with auto-delete off, or a missing
    				        	// file, the saved flag is cleared.
    				        	boolean stopCaching = autoDeleteEnabled;
				
    				        	if (stopCaching)
    				        	{
    	    						if (cacheService != null &&
    	    							fileName != null && fileName.length() > 0)
    	    					    {
    	    							stopCaching = new File(cacheService.getItemPath(
    	    								fileName)).exists();
    	    					    }
    	    						else
    	    						{
    	    							stopCaching = false;
    	    						}
						        }

								if (!stopCaching)
								{
									cacheService.setItemSaved(fileName, false);
									didChange = true;
								}																
    						}
    						
    						CacheItem.CacheState cacheState = cacheItem.state;
    						
    						// Queued items start downloading when auto-download is on; a PLAYING
    						// or STREAMING entry that is not the player's current track is reset
    						// to STOPPED.
    						if (autoQueueEnabled && cacheState == CacheItem.CacheState.QUEUED)
    						{
	   					        if (item.isDownloadable() && !item.type.isLiveStream())
	   					        {
	   								cacheService.downloadFile(item.uri, false, false);
	   					        }
    						}
    						else if ((cacheState == CacheItem.CacheState.PLAYING ||
    							cacheState == CacheItem.CacheState.STREAMING) &&
    							(!isServicePlaylist || !isCurrent)) 
    						{
 							   cacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
 							   didChange = true;
    						}
    					}

        	    		// The current track's cache state copies the player: STREAMING or PLAYING
        	    		// while playing, PAUSED while paused.
        	    		if (isServicePlaylist && isCurrent)
        	    		{
        	    			CacheItem.CacheState serviceCacheState;
        	    			
        	    			if (audioService.isPlaying())
        	    			{
        	    				if (audioService.isStreaming())
        	    					serviceCacheState = CacheItem.CacheState.STREAMING;
        	    				else
        	    					serviceCacheState = CacheItem.CacheState.PLAYING;
        	    			}
        	    			else if (audioService.isPaused())
        	    			{
        	    				serviceCacheState = CacheItem.CacheState.PAUSED;
        	    			}
        	    			else
        	    			{
        	    				// Any other player state leaves the entry unchanged and moves to
        	    				// the next item.
        	    				continue;
        	    			}
        	    			
        	    			cacheService.setItemState(fileName, serviceCacheState);
						    didChange = true;
       				   	}
    				}
            	}
	    		else
	    		{
	    			// Without a player only the saved flags are reconciled, by the same rule as
	    			// above.
	    			final int count = activityPlaylist.size();
	    			
		    		for (int i = 0; i < count && !isCancelled(); i++)
		    		{
		    			AudioItem item = activityPlaylist.getItem(i);
		    			
		    			if (item == null)
		    				continue;
		    			
		    			final String fileName = item.uri;
		    			
		    			if (cacheService.hasItem(fileName))
		    			{
							CacheItem cacheItem = cacheService.getItem(fileName);
							
							if (cacheItem.saved)
							{
					        	boolean stopCaching = autoDeleteEnabled;
			
					        	if (stopCaching)
					        	{
    	    						if (cacheService != null &&
    	    							fileName != null && fileName.length() > 0)
    	    				        {
    	    							stopCaching = new File(cacheService.getItemPath(
    	    								fileName)).exists();
    	    				        }
    	    						else
    	    						{
    	    							stopCaching = false;
    	    						}

   	    			    		}
								
								if (!stopCaching)
								{
									cacheService.setItemSaved(fileName, false);
									didChange = true;
								}																
							}
							
	    				}
	    			}
	    		}
	    	}
			
	    	return new Boolean(didChange);
	    }

		@Override
		protected final void onCancelled()
		{
		}
		
		/**
		 * Runs on the main thread; a cancelled task makes no change to the list.
		 */
		@Override
	    protected final void onPostExecute(Object resultData) 
	    {
	    	Boolean result = (Boolean)resultData;
	    	
	    	if (isCancelled())
	    		return;
	    	
	    	if (result.booleanValue() && activity.recyclerView != null)
		    {
	    		final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
	    			adapter.notifyDataSetChanged();			    
		    }
	    }
	}
}
