/*
 * Shows a playlist of audio tracks in a RecyclerView with player controls. Playback runs through a
 * bound AudioService and per-track cache state through a bound AudioCacheService. Playlist
 * loading, expanding and saving go to Audio340074_PlaylistManager by start intents, and its
 * results come back as broadcasts. onStart binds both services and registers three receivers, and
 * onStop saves, cancels background work, unbinds and unregisters them. The playlist field is the
 * shared state: onCreate builds it directly, or the manager's loaded or expanded broadcasts
 * replace it, and it is then handed to the service and the adapter. Track details pass through
 * dialog 3, whose preparation starts a background fetch, to dialog 2, which onTrackInfoReady fills
 * and shows.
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
 * The activity is its own click listener for the control buttons. refreshList passes it three
 * times to the PlaylistAdapter constructor, so it also receives item clicks and context menu
 * requests.
 */
public class Audio340074 extends AndromoActivity
									implements View.OnClickListener,
														 PlaylistAdapter.ContextMenuListener,
														 PlaylistAdapter.ItemClickListener 
	{
	private static boolean enabledByDefault = true;
	/**
	 * Static, so one policy object is shared by every instance of this activity; shouldShowAds
	 * asks it with the key "none".
	 */
	private static AndromoActivity.AdPolicy defaultHelper = new AndromoActivity.AdPolicy();

	// Instance variables
	int themeIndex = -1;
	
	/**
	 * Last text put in the track title area; setTrackTitle records it even when the view is
	 * missing, it is saved as "StatusText", and the Stopped and now-playing handlers compare it
	 * with the no_track string.
	 */
	private String statusText;
	
	/**
	 * Type 1 to 3 (ringtone, notification, alarm) and track index of a sound request waiting on a
	 * permission dialog or the write-settings screen; -1 in both means nothing is pending, and
	 * every exit path resets them to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestItem = -1;
	
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Set by applyThemeColors: primary tints the play, pause, prev and next buttons and the time
	 * and title texts; secondary tints the shuffle and repeat indicators while those modes are
	 * off.
	 */
	private int primaryColor = -536870913, secondaryColor = -536870913;
	/**
	 * Changes only when applyColors receives a value other than -1, which it then paints behind
	 * the music controls.
	 */
	private int listBackgroundColor;
	
	/**
	 * bindRequested keeps onStart and playTrack from issuing a second bindService before the first
	 * connects. onStop clears both flags after any bind request.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * These three flags decide which sound entries onCreateItemContextMenu offers and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	
	/**
	 * shareEnabled gates the per-track share entry; showShareAction decides whether the toolbar
	 * share item is kept or removed.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * True while dialog 2 should be visible; cleared by its OK button or by cancelling it, and
	 * saved in the instance state so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated once per dialog creation in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	View trackInfoView;
	/**
	 * Text for the sections of the info dialog; a null or empty value hides that section's
	 * heading, line and text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched; a non-null value in the saved state tells onCreate
	 * that a fetch was under way.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile so the value written on one thread is seen by others; isNewBadUrl compares a live
	 * stream uri with it, and it is saved under the key "LastBad7Html".
	 */
	volatile String lastFailedUrl;
	
	// Playlist variables
	private boolean playlistExpandable;
	/**
	 * needsExpand, when true, makes refreshList and the service connection start track 0;
	 * needsRefresh keeps the refresh item in the options menu.
	 */
	private boolean needsExpand, needsRefresh;
	/**
	 * Records a request to show the refresh spinner before the menu item exists, so
	 * onCreateOptionsMenu can apply it later; it is also saved in the instance state.
	 */
	private boolean refreshPending;
	/**
	 * Set true when the activity retains state across a configuration change and reset to false in
	 * onPause.
	 */
	private boolean retainingConfig;
	
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null while the options menu has not been built or when the refresh item was removed, which
	 * is why showRefreshItem checks it.
	 */
	private MenuItem refreshItem;
	/**
	 * The list the adapter shows; after onServiceConnected it can be the very same object the
	 * service plays from.
	 */
	private Playlist playlist;

	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Null until playbackConnection connects and again after onDestroy, so callers check it before
	 * use.
	 */
	private AudioService audioService;
	
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistLoader cacheMonitor;
	/**
	 * Cache sync worker; the cache connection starts one only when none exists, the playlist
	 * receiver cancels and replaces it, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	private int displayRotation = -1;
	
	@Override
	protected final void setContentLayout()
		{
		setContentView(R.layout.audio_main);
		}
	
	@Override
	protected final String getActivityType()
		{
		return "Audio";
		}
	
	@Override
	protected final String getActivityTitle()
		{
		return getString(R.string.Audio340074_activity_title);
		}
	
	/**
	 * -1 for either argument means no override: the controls keep their background, and
	 * applyThemeColors falls back to the toolbar theme's text color.
	 */
	@Override
	protected final void applyColors(int listBackgroundColor2, int textColor)
		{
		if(listBackgroundColor2 != -1)
			{
			listBackgroundColor = listBackgroundColor2;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(listBackgroundColor);
			}
		applyThemeColors(textColor);
		}
	
	@Override
	public final String[] getActivityClasses()
		{
		return getResources().getStringArray(R.array.activity_000_classes);
		}

	/**
	 * Asks the shared ad policy whether ads may be shown for the key "none".
	 */
	@Override
	protected final boolean shouldShowAds()
		{
		return defaultHelper.isAllowed(this, "none");
		}

	@Override
	public final void refreshAds()
		{
		super.refreshAds();
		// Reloads the banner into the content ad layout after the base class refresh.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}

	@Override
	public final void onItemClick(int trackIndex)
		{
		// A negative index, such as a position reported for a row that is no longer bound, is
		// ignored.
		if(trackIndex < 0)
			return;

		// Start new intent
		playTrack(trackIndex);
		
		getAnalyticsEventName();
		getString(R.string.Audio340074_activity_title);
		}
		
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
		{
		// The group id encodes the action and the item id carries the track index, which
		// onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info.
		if(playlist != null && playlist.isValidIndex(trackIndex))
			{
			AudioItem selectedItem = playlist.getItem(trackIndex);
			if(selectedItem != null)
				{
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is offered only on devices that isCellular reports as phones.
			if(ringtoneEnabled && isCellular())
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if(notificationEnabled)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if(alarmEnabled)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if(shareEnabled)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
		
	@Override
	protected void onPause()
		{
		super.onPause();
		// Stores the scroll position and the playlist's playback state and index in the activity's
		// preferences before it leaves the foreground.
		savePlaylistState();
		retainingConfig = false;
		}

	@Override
	protected void onUserLeaveHint()
		{
		}
		
	@Override
	protected void onResume()
		{
		super.onResume();
		}
		
	@Override
	protected void onRestart()
		{
		super.onRestart();
		
		// For an expandable playlist the manager's status decides the reload: EXPANDED expands
		// again, SAVED loads the saved file with a maximum age of 86,400,000 ms (24 × 60 × 60 ×
		// 1000, one day).
		if(playlistExpandable)
			{
			AdManager.resume();
			
			PlaylistStatus playlistStatus = Audio340074_PlaylistManager.getStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				return;
				}
			if(playlistStatus == PlaylistStatus.SAVED)
				maxAgeLoad(86400000L);
			}
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		// Order matters below: the controls must be inflated before the buttons are looked up, and
		// state must be restored before the playlist decision, which reads showingTrackInfo.
		super.onCreate(savedInstanceState);

		// Make sure we have a title
		setActivityTitle(R.string.Audio340074_activity_title);
		
		// Get player controls
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout; if inflation returns null the stub is
		// hidden instead, and the button lookups below then find nothing.
		if(musicControlsStub != null)
			{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if(musicControlsView == null)
				musicControlsStub.setVisibility(View.GONE);
			}		
		// The fields may already be set; they are cached here for updatePlayPauseButtons, and the
		// null checks let a layout without a button still load.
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

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, which
		// saves layout passes.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		if(themeIndex == -1)
			themeIndex = ThemeColors.getThemeId(this);
		
		// Restore previous settings
		boolean gettingTrackInfo;
		// gettingTrackInfo becomes true if the dialog was showing or if a fetch item was saved;
		// for example, a rotation during a fetch restores pendingItem and sets it true.
		if(savedInstanceState != null)
			{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
		else
			gettingTrackInfo = false;
		
		// Nothing shown here sets needsExpand to true, so the autostart paths in refreshList and
		// the service connection stay idle until something else does.
		needsExpand = false;
		// If the manager is not already loading, the list is either requested from it (expandable)
		// or built at once from four parallel resource arrays.
		if(!Audio340074_PlaylistManager.isLoading(this))
			{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio340074_track_types, R.array.Audio340074_track_files);
			if(playlistExpandable)
				{
				// Marks the refresh menu item as needed for an expandable list.
				needsRefresh = true;
				// Reload a saved playlist only if it is older than a day, unless track info is pending
				maxAgeLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
				}
			else
				{
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				// The same id string is used in expandPlaylist, so lists built either way carry
				// one identity.
				playlistBuilder.id = "Audio340074/playlist_817945_548182_340074";
				Playlist.PlaylistExpander trackBuilder = playlistBuilder.fromResources(this,
									R.array.Audio340074_track_files,
									R.array.Audio340074_track_titles,
									R.array.Audio340074_track_descriptions,
									R.array.Audio340074_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from the stored preferences, not from any earlier
				// playlist object.
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
				}
			}
		else
			{
			// A load is already running, so only the flags are set on a fresh start; a recreated
			// activity keeps the flags it restored.
			if(savedInstanceState == null)
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio340074_track_types, R.array.Audio340074_track_files);
			// If the manager is expanding, the refresh spinner is requested now; showRefreshItem
			// defers it until the menu exists.
			if(Audio340074_PlaylistManager.isExpanding(this))
				showRefreshItem();
			}

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get rotation
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if(display != null)
			this.displayRotation = display.getRotation();

		// -1 asks applyThemeColors to use the toolbar theme's text color.
		applyThemeColors(-1);
		}

		
	@Override
	protected void onStart()
		{
		super.onStart();

		// Reads the player type again on each start so a changed preference takes effect.
		playbackType = PodcastPreferences.getPlayerType(this);

		// Binding is guarded by both flags so a bind issued here or in playTrack is not repeated
		// before it connects.
		if(!serviceBound && !bindRequested)
			{
			bindRequested = true;
			// The start action and PLAYER_TYPE extra 0 travel in the bind intent to the service.
			Intent startIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver is created and registered only when its field is null; onStop nulls them
		// after unregistering, so one registration exists per start.
		if(serviceReceiver == null)
			{
			IntentFilter stateFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null)
				registerReceiver(serviceReceiver, stateFilter);
			}
		
		if(ringtoneReceiver == null)
			{
			IntentFilter stateFilter2 = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			stateFilter2.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			stateFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, stateFilter2);
			}

		if(playlistReceiver == null)
			{
			IntentFilter playlistFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
			}

		// Usually runs before the service connects, which leaves the seek bar disabled until
		// onServiceConnected calls this again.
		updateSeekBar();
		}

	@Override
	protected void onStop()
		{
		super.onStop();
		
		// The playlist is saved only when it came from the manager and the manager is not already
		// saving or expanding.
		if(playlistExpandable && !Audio340074_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if(cacheTask != null)
			{
			cacheTask.cancel(true);
			cacheTask = null;
			}

		// Unbinds whenever a bind was requested, even one not yet connected, and resets both flags
		// so the next onStart binds again.
		if(serviceBound || bindRequested)
			{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
			}
		// Stops the blink and forces the time visible so it is not left hidden halfway through a
		// blink.
		if(blinkController != null)
			blinkController.stop();
		if(currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;
		
		if(serviceReceiver != null)
			{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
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
		
		// Zero out references in controls
		trackTitleView = null;
		seekBar = null;
		
		// Drops any spinner on the refresh item and clears the pending flag.
		hideRefreshItem();
		}
		
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
		{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
		}

	// Dialog 2 shows the track info, dialog 3 is the progress dialog while it is fetched
	@Override
	protected Dialog onCreateDialog(final int dialogId)
		{
		// Dialog creation runs once per id until removeDialog; each showDialog then calls
		// onPrepareDialog, which is where the data is applied.
		switch(dialogId)
			{
			case 2:
			{
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			// Both OK and cancel clear showingTrackInfo, so a later save or recreation does not
			// reopen the dialog.
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
				@Override
				public void onCancel(DialogInterface dialog)
					{
					showingTrackInfo = false;
					}
				}).create();
			}

			case 3:
				{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						// Cancelling the progress dialog stops the fetch and removes dialog 3, so
						// the next showDialog(3) builds it again and onPrepareDialog starts a new
						// fetch.
						if(trackInfoTask != null)
							{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
							}
						}
					});
				return progressDialog;
				}

			default:
			return super.onCreateDialog(dialogId);
			}
		}

	@Override
	protected void onPrepareDialog(final int dialogId, Dialog dialog)
		{
		super.onPrepareDialog(dialogId, dialog);
		switch(dialogId)
			{
			case 2:
			{
			// Each section is shown only when its text is non-empty; otherwise its heading, line
			// and text are all set to GONE.
			if(showingTrackInfo && trackInfoView != null)
				{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleTextView != null)
					{
					// An empty title is replaced by the track_has_no_title string, so the title is
					// never blank.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleTextView.setText(trackInfoTitle);
					else
						titleTextView.setText(getString(R.string.track_has_no_title));
					}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistTextView != null)
						{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistTextView != null)
						artistTextView.setVisibility(View.GONE);
					}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumTextView != null)
						{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumTextView != null)
						albumTextView.setVisibility(View.GONE);
					}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearTextView != null)
						{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearTextView != null)
						yearTextView.setVisibility(View.GONE);
					}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastTextView != null)
						{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
				else
					{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
					}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionTextView != null)
						{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
							{
							// Posted so the scroll runs after the dialog lays out the description;
							// trackInfoScrollY restores the position saved across a rotation.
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
					}
				else
					{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionTextView != null)
						{
						descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			
			case 3:
				{
				// Three fetch paths follow: a live stream by its uri, a bundled asset by file
				// descriptor, or any other item by its uri; each task is stored in trackInfoTask
				// so cancelling dialog 3 can stop it.
				final AudioItem item = pendingItem;
				if(item != null)
					{
					if(item.type.isLiveStream())
						{
						// A live stream is queried only when its uri differs from lastFailedUrl.
						// Otherwise the dialog opens with an empty result.
						if(isNewBadUrl(item.uri))
							{
							pendingItem = item;
							
							StreamInfoTask.DownloadListener trackInfoTaskListener = new Audio340074DownloadListener(this, item);
							
							StreamInfoTask trackInfoTask2 = new StreamInfoTask(trackInfoTaskListener);
							trackInfoTask = trackInfoTask2;
							trackInfoTask2.execute(new String[] {item.uri});
							}
						else
							onTrackInfoReady(item, DownloadResult.empty());
						}
					else
						{
						pendingItem = item;
						
						TrackInfoListener trackInfoTaskListener = new Audio340074TrackInfoListener(this, item);

						if(item.isAsset())
							{
							AssetInfoTask trackInfoTask2 = new AssetInfoTask(trackInfoTaskListener);
							trackInfoTask = trackInfoTask2;
							try
								{
								String uri = item.uri;
								String userFolder = playlist != null ? playlist.folder : null;
								// For example, folder "sounds" and uri "t.mp3" give
								// "sounds/t.mp3"; a null or empty folder leaves the uri as the
								// path.
								String path = userFolder != null && !"".equals(userFolder) ? userFolder + "/" + uri : uri;
								// openFd throws IOException when the asset is missing or stored
								// compressed. The catch below then clears the fetch and shows the
								// info dialog without tags.
								trackInfoTask2.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
								}
							catch(IOException e)
								{
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if(handler != null)
									{
									handler.post(new Audio340074ShowTrackInfoRunnable(this, item));
									}
								}
							}
						else
							{
							FileInfoTask trackInfoTask2 = new FileInfoTask(trackInfoTaskListener);
							trackInfoTask = trackInfoTask2;
							trackInfoTask2.execute(new String[] {item.uri});
							}
						}
					}
				else
					{
					// With no pending item there is nothing to fetch, so an error runnable is
					// posted instead.
					if(handler != null)
						{
						handler.post(new Audio340074TrackInfoErrorRunnable(this));
						}
					}
				}
			break;
			}
		}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
		{
		// Keys here must match those read in onCreate; GettingTrackInfo is written only when a
		// fetch is pending, so a missing key reads as null there.
		super.onSaveInstanceState(savedInstanceState);
		
		if(pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is showing;
		// otherwise the key is left out and onCreate reads 0.
		if(showingTrackInfo && trackInfoView != null)
			{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
				{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share item is always shown in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if(showShareAction)
			{
			MenuItem share = menu.findItem(R.id.share);
			if(share != null)
				{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  				if(share != null)
					{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when needsRefresh is set; a spinner requested earlier is
		// applied now that the item exists.
		if(needsRefresh)
			{
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshPending)
				showRefreshItem();
			}
		else
			{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
			}

		// Hands the inflated menu to the base class's createOptionsMenu, whose result becomes the
		// return value.
		return super.createOptionsMenu(inflater, menu);
		}
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		// Checks the submenu entry that matches the stored mode: SEQUENTIAL maps to shuffle off
		// and any other mode to shuffle on.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeMenu != null)
			{
			SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
			if(shuffleModeSubmenu != null)
				{
				int shuffleModeId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					shuffleModeId = R.id.shuffle_mode_off;
				else
					shuffleModeId = R.id.shuffle_mode_on;
				
				MenuItem shuffleModeMenuItem = shuffleModeSubmenu.findItem(shuffleModeId);
				if(shuffleModeMenuItem != null)
					shuffleModeMenuItem.setChecked(true);
				}
			}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if(repeatModeMenu != null)
			{
			SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
			if(repeatModeSubmenu != null)
				{
				// Starts at repeat off, so OFF and any mode not listed keep that entry checked.
				int repeatModeId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
					{
					case ALL_TRACKS:
					repeatModeId= R.id.repeat_mode_all;
					break;
	
					case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;

					default:
					break;
					}
				
				MenuItem repeatModeMenuItem = repeatModeSubmenu.findItem(repeatModeId);
				if(repeatModeMenuItem != null)
					repeatModeMenuItem.setChecked(true);
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean handled = true;
		
		switch(item.getItemId())
			{
			case R.id.goto_current_track:
			// Always shows the no_current_track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

			case R.id.refresh:
			// Saves the scroll position before asking the manager to expand the list again.
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getString(R.string.Audio340074_activity_title);
			break;

			case R.id.repeat_mode_all:
			// Repeat changes need a playlist; without one the item goes to the base class.
			if(playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;

			case R.id.repeat_mode_off:
			if(playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;

			case R.id.repeat_mode_single:
			if(playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;

			case R.id.share:
				{
				// Text priority: the service's now-playing text (unless it equals no_track) plus
				// the uri of a remote item, joined by a space; else a label for the playlist's
				// current track; else a message with the app name.
				String shareText = "";
				if(audioService != null && audioService.hasTrack())
					{
					String nowPlayingText = audioService.getNowPlayingText();
					if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, nowPlayingText);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
						{
						if(shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
						}
					}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					shareText = formatTrackLabel(playlist.getCurrentItem());
				
				if(shareText.length() == 0)
					shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeIndex));
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				}
			break;

			case R.id.shuffle_mode_off:
			// handled is false here, so after the mode is set the item is still passed to the base
			// class.
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

			case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

			case R.id.stop:
			// Stops by sending the service's stop action as a start command to the service's own
			// class.
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;

			default:
			handled = false;
			}
		if(!handled)
			{
			if(!super.onOptionsItemSelected(item))
				return false;
			else
				return true;
			}
		else
			return true;
		}

		
	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		
		// Cancels a running fetch and drops the pending item so nothing is left to finish against
		// this activity.
		if(trackInfoTask != null)
			{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			}
		pendingItem = null;
		audioService = null;
		}

	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		// The item id carries the track index set when the menu was built; -1 means the item did
		// not come from the track menu.
		int trackIndex = item.getItemId();
		if(trackIndex == -1)
			return super.onContextItemSelected(item);
		
		int contextMenu = item.getGroupId();
		AudioItem selectedItem;
		boolean handled = true;
		switch(contextMenu)
			{			
			// Groups 1 to 3 first need the write-settings grant; without it requestWriteSettings
			// sends the user to settings, and onActivityResult resumes the request.
			case 1:
			if(!ringtoneEnabled)
				break;
			if(canWriteSettings())
				requestRingtoneSet(1, trackIndex);
			else
				requestWriteSettings(1, trackIndex);
			break;

			case 2:
			if(!notificationEnabled)
				break;
			if(canWriteSettings())
				requestRingtoneSet(2, trackIndex);
			else
				requestWriteSettings(2, trackIndex);
			break;

			case 3:
			if(!alarmEnabled)
				break;
			if(canWriteSettings())
				requestRingtoneSet(3, trackIndex);
			else
				requestWriteSettings(3, trackIndex);
			break;
				
			case 4:
			if(!shareEnabled)
				break;
			
			Intent shareIntent = null;
			if(playlist != null)
				{
				// The share text for one track comes from formatTrackLabel, with the app-name
				// message used when the label is empty.
				selectedItem = playlist.getItem(trackIndex);
				if(selectedItem != null)
					{
					String shareText = formatTrackLabel(selectedItem);
					if(shareText.length() == 0)
						shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeIndex));
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
			if(shareIntent != null)
				startActivity(shareIntent);
			break;
					
			case 6:
			if(playlist != null)
				{
				selectedItem = playlist.getItem(trackIndex);
				if(selectedItem != null)
					{
					// Track info for any item type goes through the progress dialog, whose
					// preparation starts the fetch.
					selectedItem.type.isLiveStream();
					pendingItem = selectedItem;
					showDialog(3);
					}
				}
			break;

			// Group 11 downloads with autoplay and 12 without; the bound cache service is called
			// directly, else a DOWNLOAD intent carries the uri and the AUTOPLAY flag that the
			// third argument gives otherwise.
			case 11:
			if(playlist == null)
				break;
			selectedItem = playlist.getItem(trackIndex);
			// Items that are not downloadable, and live streams, are skipped.
			if(selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream())
				break;
			
			if(cacheService != null)
				cacheService.downloadFile(selectedItem.uri, false, true);
			else
				{
				Intent cacheIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selectedItem.uri);
				cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
				startService(cacheIntent);
				}
			
			getAnalyticsEventName();
			getString(R.string.Audio340074_activity_title);
			break;
			
			case 12:
			if(playlist == null)
				break;
			selectedItem = playlist.getItem(trackIndex);
			if(selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream())
				break;

			if(cacheService != null)
				cacheService.downloadFile(selectedItem.uri, false, false);
			else
				{
				Intent cacheIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selectedItem.uri);
				cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
				startService(cacheIntent);
				}
			break;
				
			case 13:
			// Cancelling a download needs the bound cache service; there is no intent fallback
			// here.
			if(playlist == null || cacheService == null)
				break;
			selectedItem = playlist.getItem(trackIndex);
			if(selectedItem == null)
				break;

			cacheService.cancelDownload(selectedItem.uri);
			break;
			
			case 14:
			// Groups 14 and 15 both play the track.
			case 15:
			playTrack(trackIndex);
			getAnalyticsEventName();
			getString(R.string.Audio340074_activity_title);
			break;

			case 16:
			if(audioService != null && playlist != null)
				{
				// Pause and stop act only when the track is the current one of the playlist the
				// service is playing.
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					}
				}
			break;
				
			case 17:
			if(audioService != null && playlist != null)
				{
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
									
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					}
				}
			break;

			case 18:
			{
			if(audioService == null || playlist == null)
				break;
			
			boolean shouldUpdate = false;
			// Restarting the current track seeks to 0 and resets its stored progress; for other
			// tracks only the stored progress is reset, and only with a bound cache service.
			if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);

				audioService.seekTo(0);
				if(cacheService != null)
					cacheService.setItemProgress(playlist.getUri(trackIndex), 0);

				shouldUpdate = true;
				}
			else if(cacheService != null)
				{
				cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
				shouldUpdate = true;
				}
				
			// The list is redrawn so the reset progress is shown.
			if(shouldUpdate)
				{
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
				}
			}
			break;
			
			case 19:
			{
			if(playlist == null)
				break;
			selectedItem = playlist.getItem(trackIndex);
			if(selectedItem == null)
				break;

			// Deletes the cached copy directly when the cache service is bound, else by a DELETE
			// intent.
			if(cacheService != null)
				cacheService.deleteCachedFile(selectedItem.uri);
			else
				{
				Intent cacheIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selectedItem.uri);
				startService(cacheIntent);
				}
			}
			break;

			default:
			handled = false;
			}
		if(!handled)
			return super.onContextItemSelected(item);
		else
			return true;
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
		{
		// The request code equals the request type 1 to 3 passed in requestRingtoneSet; any of
		// them is carried out only if the first result is a grant.
		switch(requestCode)
			{
			case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
			break;

			case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
			break;

			case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAudioAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
			break;
				
			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);		
			}
		
		// Cleared in every case, so a denial also ends the pending request.
		pendingRequestType = -1;
		pendingRequestItem = -1;
		}
	
	private void applyThemeColors(int textColor)
		{
		// Default or custom text color
		if(textColor != -1)
			primaryColor = textColor;
		else
			{
			// Use any custom toolbar colors
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(resId != 0)
				{
				Context themedContext = ThemeUtils.getThemedContext(this, resId);
				primaryColor = ThemeUtils.getTextColor(themedContext);
				}
			}
		// The secondary color starts equal to the primary and is replaced by the toolbar theme's
		// secondary text color, derived from the primary, when that theme resolves.
		secondaryColor = primaryColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(resId != 0)
			{
			Context themedContext = ThemeUtils.getThemedContext(this, resId);
			secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
			}
	
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if(playImage != null)
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if(pauseImage != null)
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setTextColor(primaryColor);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null)
			timeCurrent.setTextColor(primaryColor);
		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if(prevImage != null)
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if(nextImage != null)
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleImage != null)
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImage != null)
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if(timeTotal != null)
			timeTotal.setTextColor(primaryColor);
		}
	
	private boolean canWriteSettings()
		{
		// From API 23 writing system settings needs a separate user grant, checked with
		// Settings.System.canWrite; older versions grant it with the install.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
		}

	// Request types: 1 ringtone, 2 notification sound, 3 alarm sound
	private void requestRingtoneSet(int type, int itemIndex)
		{
		// Stored first so the dialog listeners and onRequestPermissionsResult know which sound and
		// track to set.
		pendingRequestType = type;
		pendingRequestItem = itemIndex;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				 != PackageManager.PERMISSION_GRANTED)
			{
			// When the platform says a rationale should be shown, a confirm dialog asks first; its
			// OK button requests the permission with the stored type as request code.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
				{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						switch(which)
							{
							case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio340074.this,
																	new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
																	pendingRequestType);
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							pendingRequestType = -1;
							pendingRequestItem = -1;
							break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						pendingRequestType = -1;
						pendingRequestItem = -1;
						}
					};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
				}
			else
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		else
			{
			// Storage permission already granted: the sound is set at once, mapping types 1, 2 and
			// 3 to the ringtone, notification and alarm constants.
			switch(type)
				{
				case 1:
				setAudioAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
				case 2:
				setAudioAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
				case 3:
				setAudioAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

				default:
				break;
				}
			
			pendingRequestType = -1;
			pendingRequestItem = -1;
			}
		}
		
	private void requestWriteSettings(int type, int itemIndex)
		{
		// Stored so onActivityResult can repeat the request once settings may be written.
		pendingRequestType = type;
		pendingRequestItem = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{
				switch(which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
						// Opens the system write-settings screen for this package; its result
						// returns with request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						startActivityForResult(intent, 50);
						}
					break;
	
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					pendingRequestType = -1;
					pendingRequestItem = -1;
					break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dialog)
				{
				pendingRequestType = -1;
				pendingRequestItem = -1;
				}
			};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
		}

	private void setAudioAsSound(int itemIndex, int type)
		{
		// Checks run in order, each showing a message and returning: storage mounted, playlist
		// present, index valid, not a live stream, and a phone for ringtones.
		boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(!externalAvailable)
			{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
			}
			
		if(playlist == null)
			{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
			}
		
		AudioItem item = null;
		if(playlist.isValidIndex(itemIndex))
			item = playlist.getItem(itemIndex);
		if(item == null)
			{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
			}
		
		boolean stream = item.type.isLiveStream();
		if(stream)
			{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
			}
		
		if(!isCellular() && type == RingtoneManager.TYPE_RINGTONE)
			{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
			}
		
		// The service receives the item, the playlist folder and the RingtoneManager type, not the
		// 1 to 3 request type.
		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtoneIntent);
		}
	
	private boolean isCellular()
		{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when there is no telephony manager or the phone type is anything but NONE, so a
		// device without that service counts as a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
	private String getSoundTypeName(int type)
		{
		int resId;
		// Accepts only the three RingtoneManager types that setAudioAsSound passes; any other
		// value throws.
		switch(type)
			{
			case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

			case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
				
			case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
				
			default:
			throw new IllegalArgumentException("Invalid type: " + type);
			}
		
		return getString(resId);
		}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
		{
		// One listener serves both buttons and tells them apart by the which argument; cancel has
		// its own listener so pending state is cleared either way.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
		}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// 50 is the write settings request
		if(requestCode == 50)
			{
			// After the settings screen the grant is checked again; if given, the stored request
			// is resumed through requestRingtoneSet, which may still ask for storage permission.
			if(canWriteSettings())
				{
				if(pendingRequestType != -1 && pendingRequestItem != -1)
					requestRingtoneSet(pendingRequestType, pendingRequestItem);
				}
			else
				{
				pendingRequestType = -1;
				pendingRequestItem = -1;
				}
			}
		super.onActivityResult(requestCode, resultCode, data);
		}
		
	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}
		
	// Event handling
	@Override
	public void onClick(View view)
		{
		if(view == null)
			return;

		switch(view.getId())
			{
			case R.id.play:
			// Play hands this playlist to the service and asks it to play the playlist's current
			// index, or 0 without a playlist.
			if(audioService != null)
				{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				
				getAnalyticsEventName();
				getString(R.string.Audio340074_activity_title);
				}
			break;

			case R.id.pause:
			if(audioService != null)
				{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				}
			break;
				
			case R.id.stop:
			if(audioService != null)
				{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				}
			break;

			case R.id.prev:
			// While the service plays this playlist, prev and next go to the service; otherwise
			// they only move the playlist's current index and redraw the rows.
			if(isPlaybackActive())
				{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
				}
			else
				{
				if(playlist != null)
					{
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			break;

			case R.id.next:
			if(isPlaybackActive())
				{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
				}
			else
				{
				if(playlist != null)
					{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
					}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			break;
			
			case R.id.indicator_shuffle:
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
			
			case R.id.indicator_repeat:
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
			break;
			}
		}
		
	// Miscellaneous methods
	private void showRefreshItem()
		{
		// Without a menu item yet, the request is kept in refreshPending for onCreateOptionsMenu.
		if(refreshItem != null)
			{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
			}
		else
			refreshPending = true;
		}
		
	private void hideRefreshItem()
		{
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		refreshPending = false;
		}
		
	private void showToast(String toastText)
		{
		// One toast is reused, so a new message replaces the text of the last one instead of
		// queueing; null or empty text shows nothing.
		if(toastText != null && toastText.length() > 0)
			{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
				{
				toast.setText(toastText);
				toast.show();
				}
			}
		}

	private void playTrack(int index)
		{
		// The item is taken from the adapter, so the index must be an adapter position; without
		// the service only the current index changes.
		if(playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if(item != null && audioService != null)
			{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
					
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
			startService(playIntent);
					
			// Clearing the title view makes the next updateSeekBar reload the title from the
			// service.
			trackTitleView = null;
			// If the service is not bound yet, the play intent is also used to bind it; otherwise
			// the seek bar is refreshed at once.
			if(!serviceBound)
				{
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
			else
				updateSeekBar();
			}
		}
	
	private void expandPlaylist()
		{
		Intent playlistIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340074_PlaylistManager.class);
		// The empty shell carries the id and modes; it is handed to the manager before the EXPAND
		// request so the manager can fill it.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio340074/playlist_817945_548182_340074";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio340074_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340074_track_files);
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340074_track_titles);
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340074_track_descriptions);
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340074_track_types);
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340074_playlist.json");
		// The manager is asked to save after expanding, under the same file name used by load and
		// save.
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshItem();
		}
		
	private void updatePlayPauseButtons(boolean showPauseControls)
		{
		// Exactly one of play and pause is visible; pause only when asked for and the service is
		// playing this playlist.
		boolean showPause = showPauseControls && isPlaybackActive();
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			{
			if(!showPause)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
			}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			{
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
			}
		}

	private String formatTrackLabel(AudioItem track)
		{
		String text = "";
		
		if(track != null)
			{
			String title = track.title;
			String artist = track.artist;
			String album = track.album;
			String year = track.year;
			// With a title, known fields go in brackets: title "T", artist "A" and year "Y" give
			// "T (A, Y)"; a remote item then gets a space and its uri.
			if(title != null && title.length() > 0)
				{
				boolean showingArtist = artist != null && artist.length() > 0;
				boolean showingAlbum = album != null && album.length() > 0;
				boolean showingYear = year != null && year.length() > 0;
				if(showingArtist || showingAlbum || showingYear)
					{
					String label = title + " (";
					if(showingArtist)
						{
						label += artist;
						if(showingAlbum)
							label += ", " + album;
						if(showingYear)
							label += ", " + year;
						}
					else if(showingAlbum)
						{
						label += album;
						if(showingYear)
							label += ", " + year;
						}
					else if(showingYear)
						label += year;
					title = label + ")";
					}
				
				if(track.isRemote())
					text = (title.length() > 0 ? title + " " : title) + track.uri;
				else
					text = title;
				}
			else if(track.uri != null && track.uri.length() > 0)
				text = track.uri;
			}
			
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
		}

	private boolean isNewBadUrl(String url)
		{
		// A null url is never new; any other url is new unless it equals lastFailedUrl.
		return url != null && !url.equals(lastFailedUrl);
		}

	private boolean cachedFileExists(String uri)
		{
		// True only with a bound cache service and a non-empty uri whose cache path exists on
		// disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
		}
		
	// Data handling methods
	private boolean isPlaybackActive()
		{
		// True when the service is bound and is playing a playlist that isSameAs reports as this
		// one; many controls use this to pick between service actions and local changes.
		return audioService != null && this.playlist != null && playlist.isSameAs(audioService.getPlaylist());
		}

	private void setTotalTimeText(String totalTimeText)
		{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(totalTimeText);
		}

	private void setTrackTitle(String title)
		{
		// Recorded even when the view cannot be found, so the saved state keeps the text.
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
		}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
		{		
		// The mode is set on both this playlist and the service's copy; the service's copy is
		// reshuffled only when its order differs from this one.
		if(playlist != null)
			{
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			}
		
		Playlist servicePlaylist = null;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
			{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's copy is reshuffled only when its order differs from this playlist's.
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
			}
				
		updateShuffleIcon(shuffleMode);
		SharedPreferences uiStatePreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if(uiStatePreferences != null)
			{
			SharedPreferences.Editor preferencesEditor = uiStatePreferences.edit();
			if(preferencesEditor != null)
				{
				// commit writes the preference synchronously; getShuffleMode reads it back on
				// every call.
				preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				preferencesEditor.commit();
				}
			}
		
		if(message != null && message.length() > 0)
			showToast(message);
		}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
		// The repeat mode goes to the service, the local playlist and the stored preference, then
		// the indicator is redrawn.
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences uiStatePreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if(uiStatePreferences != null)
			{
			SharedPreferences.Editor preferencesEditor = uiStatePreferences.edit();
			if(preferencesEditor != null)
				{
				preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				preferencesEditor.commit();
				}
			}
			
		if(message != null && message.length() > 0)
			showToast(message);
		}

	private void setCurrentTimeText(String timeText)
		{
		if(this.currentTimeView == null)
			this.currentTimeView = (TextView)findViewById(R.id.time_current);
		if(this.currentTimeView != null)
			this.currentTimeView.setText(timeText);
		}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
		{
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImage != null)
			{
			int secondaryColor;
			// OFF uses the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
			// the primary color, and ALL_TRACKS the repeat icon, ending with the primary color
			// filter.
			switch(repeatMode)
				{
				case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				secondaryColor = this.secondaryColor;
				break;
					
				case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				secondaryColor = this.primaryColor;
				break;
					
				case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				secondaryColor = this.primaryColor;
				break;
				
				default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
				}
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
		
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
		{
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleImage != null)
			{
			int secondaryColor;
			// SHUFFLE keeps the current drawable and only tints it with the primary color;
			// SEQUENTIAL restores the shuffle icon in the secondary color.
			switch(shuffleMode)
				{
				case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				secondaryColor = this.secondaryColor;
				break;
					
				case SHUFFLE:
				secondaryColor = this.primaryColor;
				break;
				
				default:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
				}
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
		
	// Playlist stuff
	private Playlist.RepeatMode getRepeatMode()
		{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences uiStatePreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		// The stored name defaults to OFF; the fallbacks below run only when no mode was read.
		if(uiStatePreferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(uiStatePreferences.getString("REPEAT_MODE",
																						Playlist.RepeatMode.OFF.name()));

		if(repeatMode == null)
			{
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
			}
			
		return repeatMode;
		}
			
	private Playlist.ShuffleMode getShuffleMode()
		{
		Playlist.ShuffleMode cyclicMode = null;
		SharedPreferences uiStatePreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		// The stored name defaults to SEQUENTIAL; the fallbacks below run only when no mode was
		// read.
		if(uiStatePreferences != null)
			cyclicMode = Playlist.ShuffleMode.valueOf(uiStatePreferences.getString("PLAYLIST_MODE",
																						Playlist.ShuffleMode.SEQUENTIAL.name()));

		if(cyclicMode == null)
			{
			if(playlist != null)
				cyclicMode = playlist.shuffleMode;
			else if(audioService != null)
				cyclicMode = audioService.getShuffleMode();
			else
				cyclicMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
			
		return cyclicMode;
		}

	private void refreshList()
		{
		if(recycler == null)
			return;
		
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		// The adapter is created on the first call and given the new playlist on later calls.
		if(adapter == null)
			{
			PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this,
												playlist, R.layout.audio_list_row_audio340074);
			recycler.setAdapter(newAdapter);
			}
		else
			{
			adapter = (PlaylistAdapter)recycler.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
			}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
			{
			// Restores the scroll position saved by savePlaylistState, 0 if none was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
			}

		// Start player if needed
		if(needsExpand && playlist != null && audioService != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean samePlaylist = playlist.isSameAs(servicePlaylist);
			if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				playTrack(0);
			needsExpand = false;
			}
		}
		
	private void savePlaylist()
		{
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.action.SAVE", null, this, Audio340074_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340074_playlist.json");
		// The playlist is passed to the manager through a static setter, not in the intent, so it
		// must be set before the SAVE request starts.
		Audio340074_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}
	
	private void savePlaylistState()
		{
		if(layoutManager != null)
			{
			// Saves the first fully visible row; -1, when no row is fully visible, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
				listIndex = 0;
				
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
				{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
					{
					editor.putInt("listIndex", listIndex);
					if(playlist != null)
						{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
					editor.commit();
					}
				}
			}
		}
	
	private void maxAgeLoad(long maxAgeMillisec)
		{
		// The maximum age goes with the load request; the manager answers by broadcast with a
		// loaded list or a not-loaded status.
		Intent playlistIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.action.LOAD", null, this, Audio340074_PlaylistManager.class);
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340074_playlist.json");
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
		startService(playlistIntent);
		}

	private static String getAnalyticsEventName()
		{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
		}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist)
		{
		// If the service's list no longer matches this.playlist, it must be the same list as
		// newPlaylist; its current index is kept if it still points at the service's current item,
		// else that item is searched in newPlaylist by item, then by uri.
		if(audioService != null && newPlaylist != null)
			{
			Playlist audioPlaylist = audioService.getPlaylist();
			if(audioPlaylist != null)
				{
				Playlist.prepare();
				if(!audioPlaylist.matches(playlist))
					{
					if(!audioPlaylist.isSameAs(newPlaylist))
						return;
					int trackIndex = audioPlaylist.getCurrentIndex();
					if(trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
						{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
							{
							trackIndex = newPlaylist.indexOf(currentItem);
							if(trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						else
							trackIndex = -1;
						}

					if(newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
					}
				// The new list takes the service's playback state, then replaces the service's
				// playlist; with no service playlist it is installed as is.
				newPlaylist.playbackState = audioService.getState();
				}
			
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
			}
		}
	
	void onTrackInfoReady(final AudioItem item, final DownloadResult result)
		{
		// Fetch state is cleared at once; the dialog work is posted to the handler so it runs on
		// the main thread.
		trackInfoTask = null;
		pendingItem = null;
		if(handler == null)
			return;
		
		handler.post(new Runnable()
			{
			@Override
			public void run()
				{
				removeDialog(3);
				String shoutcastText;
				// For a real result the title gets the song title after a blank line: title "Live"
				// and song "S" give "Live", an empty line, then "S".
				if(result != null && result != DownloadResult.empty())
					{
					String leadChar = System.getProperty("line.separator");
					
					String resultDescription = result.getSongTitle();
					if(resultDescription.length() > 0)
						trackInfoTitle = item.title + leadChar + leadChar + resultDescription;
					else
						trackInfoTitle = item.title;
	
					String onlineText = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					String listenersText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
					String peakListenersText = getString(R.string.metadata_peak_listeners, result.peakListeners);
					String maxListenersText = getString(R.string.metadata_max_listeners, result.maxListeners);
					String bitrateText = getString(R.string.metadata_bitrate, result.bitrate);
					
					// The stream status is five lines: online state, current and unique listeners,
					// peak, maximum and bitrate, joined by the line separator.
					shoutcastText = onlineText + leadChar +
											listenersText + leadChar +
											peakListenersText + leadChar +
											maxListenersText + leadChar +
											bitrateText;
					}
				else
					{
					trackInfoTitle = item.title;
					shoutcastText = "";
					}
				trackInfoShoutcast = shoutcastText;
				// Artist, album and year are emptied so the dialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				
				trackInfoScrollY = 0;
				// Marks the dialog as showing before showDialog so onPrepareDialog fills it.
				showingTrackInfo = true;
				showDialog(2);
				
				isNewBadUrl(item.uri);
				}
			});
		}

	private ServiceConnection playbackConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
			{
			// The binder carries a reference to the service; serviceBound is set before
			// updateSeekBar so later calls see the connection.
			audioService = (AudioService)(((ServiceBinder)binder).serviceReference.get());
			serviceBound = true;

			updateSeekBar();
			// A service paused on this playlist starts the blinking time display.
			if(isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
				if(blinkController != null)
					blinkController.start();
				}
			
			if(playlist != null && audioService != null)
				{
				Playlist audioPlaylist = audioService.getPlaylist();

				// If the service already holds this list, the activity and adapter switch to the
				// service's object so both see one shared index; an empty service gets this
				// playlist instead.
				if(audioPlaylist != null && audioPlaylist.size() != 0)
					{
					if(playlist.isSameAs(audioPlaylist))
						{
						playlist = audioPlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(audioPlaylist);
						}
					}
				else
					{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					}
				
				if(needsExpand)
					{
					playTrack(0);
					needsExpand = false;
					}
				}
			// Indicators are redrawn from the stored modes once the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			serviceBound = false;
			}
		};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
			{
			// Asks the cache service to load its stored state file, then starts one sync task if
			// none is running.
			cacheService = (AudioCacheService)(((ServiceBinder)binder).serviceReference.get());
			cacheBound = true;
			cacheService.queueLoad("Audio340074_cache.dat");
			if(cacheTask == null)
				{
				cacheTask = new CacheSyncTask();
				cacheTask.execute();
				}
			}

		@Override
		public final void onServiceDisconnected(ComponentName name)
			{
			// Only the flags are cleared; cacheService keeps its last value until onStop.
			cacheBound = false;
			cacheMonitor = null;
			}
		};

	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String action = intent.getAction();
			if(!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
			}
		}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			}
		}
		
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			// Get action
			String action = intent.getAction();
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Computed before the field is replaced, so it compares the service's list with
				// the old playlist; a service with no list also counts.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio340074_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
					{
					playlist = newPlaylist;
					
					// The stored modes are applied to the new list so a reload does not undo the
					// user's choices.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					// The list can arrive after the cache connection, so it is synced again here.
					if(cacheService != null)
						{
						if(cacheTask != null)
							cacheTask.cancel(true);
						cacheTask = new CacheSyncTask();
						cacheTask.execute();
						}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					// A loaded list is saved back at once; the expanded path skips this because
					// its request already saves after expanding.
					savePlaylist();
					if(isPlaying)
						{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						}
					updateSeekBar();

					// A service paused on this playlist restarts the blinking time display.
					if(audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
						{
						if(blinkController != null)
							blinkController.start();
						}
					}
				}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				// A list that could not be loaded is rebuilt by expanding the resources.
				expandPlaylist();
				}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio340074_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
					{
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshList();
					if(cacheService != null)
						{
						if(cacheTask != null)
							cacheTask.cancel(true);
						cacheTask = new CacheSyncTask();
						cacheTask.execute();
						}
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(isPlaying)
						{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						}
					}
				// Hides the spinner even when the manager returned no list.
				hideRefreshItem();
				}
			else if(!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340074.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if(statusString != null)
					{
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the screen, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch(playlistStatus)
						{
						case ERROR_LOADING:
						case ERROR_SAVING:
						break;
						
						case ERROR_EXPANDING:
						hideRefreshItem();
						break;

						default:
						break;
						}
					}
				}
			}
		}
	
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context context, Intent intent)
			{
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if(!isPlaybackActive())
				return;

			if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
				{
				String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				// The state name must match a PlaybackState constant exactly.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state)
					{
					// Preparing shows the new title and pause button, stops the blink and resets
					// the time to 0:00.
					case Preparing:
					if(audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if(blinkController != null && currentTimeView != null)
						{
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
						}
					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

					// Stopped resets the seek bar and time, shows play, stops the blink and blanks
					// a real title.
					case Stopped:
					if(seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if(seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if(blinkController != null && currentTimeView != null)
						{
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
						}
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
					
					// Playing refreshes the seek bar, which restarts the once-a-second updater.
					case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if(blinkController != null && currentTimeView != null)
						{
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
						}
					break;
					
					// Paused shows play and starts blinking the time display.
					case Paused:
					updatePlayPauseButtons(false);
					if(blinkController != null)
						blinkController.start();
					break;

					default:
					break;
					}
				// Rows are redrawn after any state change so per-track indicators follow the
				// player.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
				}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
				{
				if(seekBar != null)
					{
					// A missing position reads as 0.
					int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					}
				}
			else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text while stopped blanks a real title
				// instead of showing it.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
				}
			else if(!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
				{
				// A playback error message replaces the track title; a missing message changes
				// nothing.
				String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if(message != null)
					setTrackTitle(message);
				}
			}
		}

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable()
		{
		@Override
		public void run()
			{
			// Stops without rescheduling when the service or seek bar is gone; otherwise it
			// reschedules itself every 1000 ms only while the service reports playing.
			if(audioService == null)
				return;
			if(seekBar == null)
				return;
			
			int currentPosition = audioService.getPosition();
			// A position of -1 is passed to the seek bar as is, while the time text shows 0:00.
			if(currentPosition != -1)
				{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			else
				{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
				}
			
			if(audioService.isPlaying())
				seekBar.postDelayed(this, 1000L);
			}
		};
		
	// Brings the cache item states in line with the playlist and player
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		/**
		 * Runs on a worker thread on copies of the playlist and service fields taken at its start.
		 * onStop cancels it, and each loop checks isCancelled so it ends early after that.
		 */
		private boolean fileExists(AudioCacheService cacheService, String uri)
			{
			return uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
			}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = playlist;
			AudioCacheService cacheService = Audio340074.this.cacheService;
			AudioService audioService = Audio340074.this.audioService;
			boolean changed = false;
			if(currentPlaylist != null && cacheService != null)
				{
				// Both cache settings are read once per run, so a change during the run is not
				// seen until the next sync.
				boolean storageReadable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if(audioService != null)
					{
					// The current item is the service's only while it plays this playlist;
					// otherwise an empty item is used for the comparison.
					boolean isActive = currentPlaylist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					for(int i = 0; i < size && !isCancelled(); i++)
						{
						AudioItem track = currentPlaylist.getItem(i);
						if(track == null)
							continue;
						String uri = track.uri;
						boolean isCurrent = track.isSameAs(currentItem);
						if(cacheService.hasItem(uri))
							{
							CacheItem cacheItem = cacheService.getItem(uri);
							// A saved flag is cleared when the cache is disabled or the file is
							// gone from disk.
							if(cacheItem.saved && !(storageReadable && fileExists(cacheService, uri)))
								{
								cacheService.setItemSaved(uri, false);
								changed = true;
								}
							CacheItem.CacheState status = cacheItem.state;
							// Queued items are downloaded when auto download is allowed, except
							// items that are not downloadable or are live streams.
							if(downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
								if(track.isDownloadable() && !track.type.isLiveStream())
									cacheService.downloadFile(track.uri, false, false);
								}
							else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent))
								{
								cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
								}
							}
						if(isActive && isCurrent)
							{
							CacheItem.CacheState newStatus;
							// The current track gets STREAMING or PLAYING while playing, PAUSED
							// while paused; in any other state it is left unchanged.
							if(audioService.isPlaying())
								{
								if(audioService.isStreaming())
									newStatus = CacheItem.CacheState.STREAMING;
								else
									newStatus = CacheItem.CacheState.PLAYING;
								}
							else
								{
								if(!audioService.isPaused())
									continue;
								newStatus = CacheItem.CacheState.PAUSED;
								}
							cacheService.setItemState(uri, newStatus);
							changed = true;
							}
						}
					}
				else
					{
					// Without a bound player only saved flags are checked against storage.
					int size = currentPlaylist.size();
					for(int i = 0; i < size && !isCancelled(); i++)
						{
						AudioItem track = currentPlaylist.getItem(i);
						if(track != null)
							{
							String uri = track.uri;
							if(cacheService.hasItem(uri) && cacheService.getItem(uri).saved && !(storageReadable && fileExists(cacheService, uri)))
								{
								cacheService.setItemSaved(uri, false);
								changed = true;
								}
							}
						}
					}
				}
			else if(currentPlaylist != null)
				{
				AudioCacheService service = cacheService;
				}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Rows are redrawn only when a state changed and the task was not cancelled.
			if(!isCancelled() && changed && recycler != null)
				{
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
				}
		}
	}
	
	/**
	 * Control views cached on first lookup; onStop clears seekBar and trackTitleView so they are
	 * found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each run of the timer's runnable flips the time view between visible and invisible; it is
	 * started on pause and stopped on the other states and in onStop.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
		{
		@Override
		public void run()
			{
			if(currentTimeView != null)
				{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
				}
			}
		});

	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread that runs the activity's
	 * callbacks.
	 */
	private final Handler handler = new Handler();
		
	private void updateSeekBar()
		{
		// Looked up on every call; with no seek bar in the layout the method returns before
		// touching buttons.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null)
			return;
			
		// The bar is disabled unless the service plays this playlist.
		if(audioService == null || !isPlaybackActive())
			{
			seekBar.setEnabled(false);
			return;
			}
		
		seekBar.setEnabled(true);

		if(audioService.hasTrack())
			{
			// The bar's maximum is the duration, so progress values are positions in the same
			// unit; times are formatted with TimeFormatter, and -1 shows 0:00.
			int totalDuration = audioService.getDuration();
			seekBar.setMax(totalDuration);
			
			if(trackTitleView == null)
				{
				String nowPlayingText = audioService.getNowPlayingText();
				setTrackTitle(nowPlayingText);
				}

			int currentPosition = audioService.getPosition();
			String currentTimeText;
			if(currentPosition != -1)
				{
				seekBar.setProgress(currentPosition);
				currentTimeText = TimeFormatter.format(currentPosition);
				}
			else
				{
				seekBar.setProgress(0);
				currentTimeText = "0:00";
				}
			setCurrentTimeText(currentTimeText);
			
			int totalDuration2 = audioService.getDuration();
			String totalTimeText2;
			if(totalDuration2 != -1)
				totalTimeText2 = TimeFormatter.format(totalDuration2);
			else
				totalTimeText2 = "0:00";
			setTotalTimeText(totalTimeText2);
			
			// Starts the once-a-second progress updates only while playing.
			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		else
			seekBar.setProgress(0);
			
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
			@Override
			public void onStopTrackingTouch(SeekBar tempSeekBar)
				{
				}

			@Override
			public void onStartTrackingTouch(SeekBar tempSeekBar)
				{
				}
			
			@Override
			public void onProgressChanged(SeekBar tempSeekBar, int progress, boolean fromUser)
				{
				// Only user drags act: the service seeks only while it plays this playlist, but
				// the time text follows the thumb either way.
				if(fromUser && audioService != null)
					{
					if(isPlaybackActive())
						audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});

		// The play and pause buttons are updated from the service's playing state at the end of
		// each refresh.
		boolean showPauseControls = audioService.isPlaying();
		updatePlayPauseButtons(showPauseControls);
		}
}
