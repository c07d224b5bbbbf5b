/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound player service. When the track resources
 * allow expansion, the playlist comes from a playlist manager service, which loads a saved JSON
 * file or rebuilds the list from resource arrays and reports back by broadcast; otherwise the list
 * is built at once in onCreate. The activity keeps its own playlist, hands it to the player
 * service, and updates the seek bar, title and buttons from the service's state broadcasts. A
 * second bound cache service tracks downloads, and CacheSyncTask reconciles its entries with the
 * list in the background. Services and receivers are bound and registered in onStart and released
 * in onStop, so every call into them assumes that window.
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

import java.io.File;
import java.io.IOException;

/**
 * Receives the control button clicks and the adapter's row click and row context-menu callbacks;
 * updateAdapter passes this activity three times to the adapter constructor.
 */
public class Audio339982 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * The ad helper will manage when ads are loaded.
	 */
	private static final AdPolicy adHelper = new AdPolicy();

	private static boolean adsEnabled = true;

	/**
	 * Returns whether ads are shown for this activity.
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isAllowed(this, "none");
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		// Loads the banner into the same contentAdLayout container that onCreate fills, after the
		// base class has done its own refresh.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Returns the title shown for this activity.
	 */
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio339982_activity_title);
	}

	/**
	 * Returns the prefix used for event names.
	 */
	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * Returns the activity class names from the resources.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onItemClick(int selectedTrack)
	{
		// A negative index means no row was chosen and is ignored; otherwise playTrack moves the
		// playlist's current index and asks the player service to play that row.
		if(selectedTrack < 0)
			return;

		playTrack(selectedTrack);
		getEventName();
		getString(R.string.Audio339982_activity_title);
	}

// Android activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio339982_activity_title);

		// The control bar is a ViewStub that is inflated here with the music_controls layout; if
		// inflation gives no view, the stub is hidden so it takes no space.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id set in the inflated layout's own root instead of replacing it
			// with an id chosen here.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();

			if(musicControlsView == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility often; the other buttons only need a click listener and stay local.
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

		// The layout must contain the recycler view: it is used here, in playTrack and in several
		// receivers without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an unset theme; the id is resolved once and later used to fetch the app name
		// for share text.
		if(themeId == -1)
			themeId = ThemeColors.getThemeId(this);

		boolean wasShowing = false;
		boolean wasLoading = false;
		// Restores the track info dialog state, the item whose info was being fetched, the title
		// text, the refresh spinner flags and whether the playlist is expandable, using the same
		// keys that onSaveInstanceState writes.
		if(savedInstanceState != null)
		{
			wasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = wasShowing;
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled pending item means an info request was running before recreation; this
			// changes the cache age used for the playlist load below.
			wasLoading = pendingItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared so neither updateAdapter nor onServiceConnected starts track 0 automatically.
		refreshOnResume = false;

		// When the manager is idle, the playlist is either loaded through the service (expandable)
		// or built right here from the four resource arrays; when it is busy, its later broadcast
		// delivers the list instead.
		boolean playlistLoading = Audio339982_PlaylistManager.isLoading(this);
		if(playlistLoading == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio339982_track_types, R.array.Audio339982_track_files);
			if(playlistExpandable)
			{
				needsRefresh = true;
				// A normal start accepts a saved playlist up to 24 hours old (1000 × 60 × 60 × 24
				// = 86,400,000 ms); when the info dialog was open or loading, 0 is passed instead.
				long maxAge = !trackInfoShowing && !wasLoading ? (1000L * 60L * 60L * 24L) : 0L;
				loadPlaylist(maxAge);
			} else
			{
				// Non-expandable lists are built synchronously with the saved shuffle and repeat
				// modes and attached to the adapter immediately, so no broadcast is awaited.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio339982/playlist_817945_548182_339982";
				expander = expander.fromResources(this, R.array.Audio339982_track_files, R.array.Audio339982_track_titles, R.array.Audio339982_track_descriptions, R.array.Audio339982_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		} else
		{
			// On a fresh start the expandable flag is computed now; after recreation it already
			// came from the bundle. If the manager is expanding, the spinner is requested, which
			// only sets refreshSpinning until the menu exists.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio339982_track_types, R.array.Audio339982_track_files);
				needsRefresh = playlistExpandable;
			}

			if(Audio339982_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display def = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(def != null)
			rotationValue = def.getRotation();

		// -1 makes applyColors take the foreground color from the toolbar theme.
		applyColors(-1);
	}

	@Override
	protected final void applyColors(int primaryColor, int secondaryColor)
	{
		// -1 means no primary color was given: controlsColor and the bar background are left
		// unchanged. The secondary color is then passed on as the foreground color for all the
		// icons and time labels.
		if(primaryColor != -1)
		{
			controlsColor = primaryColor;
			LinearLayout container = (LinearLayout) this.findViewById(R.id.music_controls);
			if(container != null)
				container.setBackgroundColor(controlsColor);
		}

		applyColors(secondaryColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first connection callback is still pending;
		// both flags are reset in onStop after unbinding.
		if(serviceBound == false && bindRequested == false)
		{
			bindRequested = true;
			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop, so these two calls
		// must stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receive notifications from player service.
		if(audioReceiver == null)
		{
			// Each receiver is registered only while its field is null; onStop unregisters it and
			// sets it back to null, so the next start registers a new one.
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				this.registerReceiver(audioReceiver, filter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				this.registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				this.registerReceiver(playlistReceiver, filter);
		}

		// The player service is usually not connected yet, so this first pass disables the seek
		// bar; onServiceConnected runs it again.
		updatePlayerUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The current list is handed to the manager for saving unless a save is already in
		// progress.
		if(playlistExpandable && Audio339982_PlaylistManager.isSaving(this) == false)
			savePlaylist();

		if(syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding also covers a bind that was requested but not yet connected, and resetting
		// both flags lets onStart bind again.
		if(serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Dropping cacheService here stops later menu actions from calling an unbound service;
		// they fall back to sending intents instead.
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		if(audioReceiver != null)
		{
			this.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after restart, and the time label
		// is left visible in case the blinker had hidden it.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
		if(blinker != null)
			blinker.stop();
		if(currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the first fully visible row and the playlist's playback state, so updateAdapter
		// can scroll back later.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists depend on the manager, so only they are refreshed on restart.
		if(playlistExpandable)
		{
			AdManager.resume();

			// EXPANDED triggers a full re-expand; SAVED reloads the saved file with the 24-hour
			// age limit; any other status leaves the list as it is.
			PlaylistStatus status = Audio339982_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(1000L * 60L * 60L * 24L);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is stored only when present; onCreate reads a missing entry as null,
		// meaning nothing was loading.
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read only while the info dialog is showing; otherwise the key is
		// left out and onCreate's default of 0 applies.
		if(trackInfoShowing && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels any running track info task so its callback cannot post results to this
		// destroyed activity.
		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu options) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, options);
		// With shareInMenu the share item is forced onto the action bar with its icon; otherwise
		// it is removed.
		if(shareInMenu)
		{
			MenuItem item = options.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			options.removeItem(R.id.share);

		// The refresh item exists only for expandable lists. It is remembered so the spinner can
		// be attached, and a spinner requested before the menu existed (refreshSpinning) is
		// started now.
		if(needsRefresh)
		{
			refreshMenuItem = options.findItem(R.id.refresh);
			if(refreshSpinning)
				startRefreshAnimation();
		} else
		{
			refreshMenuItem = null;
			options.removeItem(R.id.refresh);
		}

		// The menu is finished by a base class helper that also receives the inflater.
		return super.createOptionsMenu(inflater, options);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu options)
	{
		// Checks the shuffle and repeat submenu items that match the modes stored in preferences,
		// so the menu reflects the current state each time it opens.
		MenuItem shuffleMenu = options.findItem(R.id.shuffle_mode);
		if(shuffleMenu != null)
		{
			SubMenu subShuffle = shuffleMenu.getSubMenu();
			if(subShuffle != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem item = subShuffle.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null)
					item.setChecked(true);
			}
		}

		MenuItem repeatMenu = options.findItem(R.id.repeat_mode);
		if(repeatMenu != null)
		{
			SubMenu subRepeat = repeatMenu.getSubMenu();
			if(subRepeat != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch(mode)
				{
					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = subRepeat.findItem(resId);
				if(item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(options);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// processed false passes the item on to the base class. The shuffle items set it
		// deliberately, so the base class also sees them after the mode changes here.
		boolean processed = true;
		switch (item.getItemId())
		{
			// Saves the scroll position and state first, because expanding replaces the playlist
			// and updateAdapter will scroll back.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio339982_activity_title);
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Shuffle changes apply even without a playlist, since the mode is also stored in
			// preferences and sent to the service.
			case R.id.shuffle_mode_on:
				processed = false;
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				processed = false;
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat items are handled here only when a playlist exists; otherwise they fall
			// through to the base class.
			case R.id.repeat_mode_off:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					processed = false;
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					processed = false;
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					processed = false;
				break;

			// Share text comes from the player service when it has a track, otherwise from the
			// playlist's current item; if neither gives text, the app name is used.
			case R.id.share:
			{
				String shareText = "";
				// Now-playing text equal to the no_track string is not shared. For a remote item,
				// a space and its URI are added; for example "listening to X" plus " " plus the
				// stream URI.
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false)
						shareText = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				} else if(playlist == null || playlist.getCurrentIndex() == -1)
					shareText = "";
				else
				{
					// With no active service track, the playlist's current row is described
					// through buildTrackLabel, which already wraps it in listening_to.
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildTrackLabel(currentItem);
				}

				// Empty text here covers no service track, no playlist, index -1, or a label that
				// came out empty.
				if(shareText.length() == 0)
					shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}

			default:
				processed = false;
				break;
		}

		if(processed == false)
		{
			if(super.onOptionsItemSelected(item))
				return true;
		}

		return processed;
	}

// Playlist loading and update
	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load the saved JSON playlist no older than maxAge. The answer
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the receiver expand
		// the list from resources instead.
		Intent loadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.action.LOAD", null, this, Audio339982_PlaylistManager.class);
		loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339982_playlist.json");
		loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void expandPlaylist()
	{
		// The application context is used for the intent; the work runs in the manager service,
		// which reports back with PLAYLIST_EXPANDED or ERROR.
		Intent expandIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339982_PlaylistManager.class);

		// An empty playlist that only carries the base path and the modes.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio339982/playlist_817945_548182_339982";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The manager reads this placeholder through a static setter, so it must be set before the
		// service is started.
		Audio339982_PlaylistManager.setCurrentPlaylist(expander.build());

		// Resource IDs the playlist manager fills the tracks from.
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339982_track_files);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339982_track_titles);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339982_track_descriptions);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339982_track_types);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339982_playlist.json");
		// The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner is stopped by PLAYLIST_EXPANDED or by an ERROR with status ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private void updateAdapter()
	{
		// Does nothing before onCreate has found the recycler view.
		if(recyclerView == null)
			return;

		// The adapter is created once; later playlists are swapped into the existing adapter with
		// setPlaylist.
		if(recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio339982));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		// listIndex comes from savePlaybackState and defaults to row 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int oldIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(oldIndex);
		}

		// With refreshOnResume set, track 0 starts when the service is stopped, or when it is
		// paused on a different playlist; a pause on this same list is kept. The flag is then
		// cleared so it fires only once.
		if(refreshOnResume && playlist != null && audioService != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			boolean playlistsAreEqual = playlist.isSameAs(servicePlaylist);
			if(audioService.isStopped() || (audioService.isPaused() && playlistsAreEqual == false))
				playTrack(0);
			refreshOnResume = false;
		}
	}

// Private
	private void applyColors(int color)
	{
		// -1 resolves the text color from the toolbar theme; if the theme attribute resolves to 0,
		// primaryColor keeps its previous value.
		if(color == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(resId != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
		} else
			primaryColor = color;

		// The secondary color starts equal to the primary one and is replaced by the theme's
		// secondary text color when the toolbar theme resolves.
		secondaryColor = primaryColor;

		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(resId != 0)
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);

		// Transport icons and time labels use the primary color. Shuffle and repeat start with the
		// secondary color, which shows them as off; the indicator updaters switch them to primary
		// when active.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if(playIcon != null)
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if(pauseIcon != null)
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setTextColor(primaryColor);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setTextColor(primaryColor);

		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if(prevIcon != null)
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if(nextIcon != null)
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIcon != null)
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIcon != null)
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setTextColor(primaryColor);
	}

	private void showConfirmDialog(String message, Dialog.OnClickListener listener, Dialog.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons, so it must check which button was pressed;
		// dismissing the dialog goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void startRefreshAnimation()
	{
		// If the refresh item does not exist yet, only refreshSpinning is set, and
		// onCreateOptionsMenu starts the spinner once it builds the menu. The flag is also stored
		// in the bundle.
		refreshSpinning = false;
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		else
			refreshSpinning = true;
	}

	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshSpinning = false;
	}

	private boolean isPlayingOurPlaylist()
	{
		// False when either side is missing; otherwise it depends on Playlist.isSameAs, which all
		// the "our playlist" checks in this activity use.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The mode is read from a named preferences file shared by the mode getters and setters,
		// with SEQUENTIAL when nothing is stored.
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored name is not a constant of
			// ShuffleMode.
			String sMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(sMode);
		}

		// The getString default means mode is null only when no preferences object was returned;
		// only then does it fall back to the playlist, then the service, then SEQUENTIAL.
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			String sMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(sMode);
		}

		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.repeatMode;
			else if(audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept separately from the view so the title survives recreation through the
		// bundle and can be compared with the no_track text in the receiver.
		statusText = title;
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(title);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Applies the mode to the service, the local playlist, the indicator and preferences in
		// turn; a null or empty message skips the toast.
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				// commit writes synchronously, so a getRepeatMode call right after this sees the
				// new value.
				String sMode = mode.name();
				prefsEditor.putString("REPEAT_MODE", sMode);
				prefsEditor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// OFF shows the plain repeat icon in the secondary color; ONE_TRACK uses the single-repeat
		// icon and ALL_TRACKS the plain icon, both in the primary color.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator == null)
			return;
		switch (mode)
		{
			case OFF:
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Title "A", album "B", artist "C", year "D" gives "A (B, C, D)". Artist and year only give "A
	 * (C, D)", year only gives "A (D)". A remote item gets " " plus its URI appended. With no
	 * title the label is just the URI, and a null item gives an empty label. A non-empty label is
	 * wrapped in the listening_to string; an empty one is returned as "", so callers fall back to
	 * the app name.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String trackLabel = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null &&  album.length() > 0;
				boolean hasArtist = artist != null &&  artist.length() > 0;
				boolean hasYear = year != null &&  year.length() > 0;
				if(hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					// With an album, the album comes first and artist and year follow, each after
					// a comma; album "B" and year "D" give "A (B, D)".
					if(hasAlbum)
					{
						title += album;
						if(hasArtist)
							title += ", " + artist;
						if(hasYear)
							title += ", " + year;
					} else
					{
						if(hasArtist == false)
						{
							if(hasYear)
								title += year;
						} else
						{
							title += artist;
							if(hasYear)
								title += ", " + year;
						}
					}
					title += ")";
				}
				trackLabel = title;
				// Remote items get their URI appended even when they have a title, so shared text
				// carries a link.
				if(item.isRemote())
				{
					if(trackLabel.length() > 0)
						trackLabel += " ";
					trackLabel += item.uri;
				}
			} else
			{
				String path = item.uri;
				if(path != null && path.length() > 0)
					trackLabel = item.uri;
			}
		}

		// getString with a format argument puts the label into the listening_to template.
		String label = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
		return label;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// When playing our playlist, show the pause button. When paused or
		// playing another playlist, show the play button.
		if(isPlaying && isPlayingOurPlaylist())
			isPlaying = true;
		else
			isPlaying = false;

		// Exactly one of the two buttons is visible: pause only when the service is playing this
		// activity's own list.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(isPlaying)
				playButton.setVisibility(ImageView.GONE);
			else
				playButton.setVisibility(ImageView.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(isPlaying)
				pauseButton.setVisibility(ImageView.VISIBLE);
			else
				pauseButton.setVisibility(ImageView.GONE);
		}
	}

	private void setCurrentTimeText(String text)
	{
		// Both time labels are looked up lazily and cached; currentTimeView is kept in onStop so
		// its visibility can be restored there.
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void updatePlayerUi()
	{
		// The seek bar is looked up again on every call because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null)
			return;

		// Seeking is disabled unless the service is bound and playing this list, so another
		// playlist's progress is not shown or changed here.
		if(audioService == null || isPlayingOurPlaylist() == false)
			seekBar.setEnabled(false);
		else
		{
			seekBar.setEnabled(true);
			// The bar's maximum and progress use the same units the service returns for duration
			// and position; -1 from either means unknown and is shown as "0:00".
			if(audioService.hasTrack())
			{
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				if(titleView == null)
				{
					String nowPlaying = audioService.getNowPlayingText();
					setTrackTitle(nowPlaying);
				}

				int currentPosition = audioService.getPosition();
				if(currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					String currentTime = TimeFormatter.format(currentPosition);
					setCurrentTimeText(currentTime);
				} else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				duration = audioService.getDuration();
				if(duration != -1)
				{
					String totalTime = TimeFormatter.format(duration);
					setTotalTimeText(totalTime);
				} else
					setTotalTimeText("0:00");

				// Starts the once-a-second progressUpdater loop, which keeps running only while
				// the service is still playing.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			} else
			{
				seekBar.setProgress(0);
			}

			// A new listener replaces the old one on each call; only changes made by the user are
			// acted on.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onStartTrackingTouch(SeekBar sb)
				{

				}

				public void onStopTrackingTouch(SeekBar sb)
				{

				}

				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
				{
					// A drag moves playback only when the service plays this list, but the time
					// label follows the thumb in either case.
					if(fromUser && audioService != null)
					{
						if(isPlayingOurPlaylist())
							audioService.seekTo(progress);
						String currentTime = TimeFormatter.format(progress);
						setCurrentTimeText(currentTime);
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean canWriteSettings()
	{
		// Since API 23, changing system sounds needs the write-settings grant; on older versions
		// it is treated as granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// One Toast instance is reused and only its text changes.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setAsSound(int index, int type)
	{
		// Setting a sound requires mounted external storage. Each failure ends in a long toast: no
		// playlist, a bad row, a live stream, or a ringtone request on a device without phone
		// service.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if(playlist != null)
			{
				if(playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if(item != null)
				{
					// Live streams cannot become a system sound; the toast names the requested
					// kind, such as ringtone or alarm.
					if(item.type.isLiveStream())
					{
						String typeName = getSoundTypeName(type);
						typeName = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
					} else if(hasCellularPhone() == false && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// SetRingtoneService gets the item, the playlist's folder and the
						// RingtoneManager type, and reports back through SetRingtoneReceiver.
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setIntent);
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		} else
		{
			String typeName = getSoundTypeName(type);
			typeName = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
		}
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// Package-private and called with this activity's listener objects when an info task
		// finishes. It clears the task state at once, then posts the dialog work to the main
		// thread through handler.
		loadTask = null;
		pendingItem = null;
		if(handler != null)
		{
			// removeDialog(3) discards the progress dialog before dialog 2 is shown, so the next
			// info request gets a fresh one.
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					String string = "";
					String newLine = System.getProperty("line.separator");

					// The empty result is compared by reference. A real result adds the stream's
					// song title after two line separators, giving "Title" + newline + newline +
					// "Song", and builds the listener and bitrate lines shown in the shoutcast
					// section.
					if(result != null && result != DownloadResult.empty())
					{
						if(result.getSongTitle().length() > 0)
							trackTitle = item.title + newLine + newLine + result.getSongTitle();
						else
							trackTitle = item.title;
						string = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
						string += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
						string += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
						string += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
						string += getString(R.string.metadata_bitrate, result.bitrate);
					} else
						trackTitle = item.title;

					// Artist, album and year are cleared, so those three sections of the info
					// dialog stay hidden for info shown this way.
					trackShoutcast = string;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	private boolean isNewUrl(String url)
	{
		// True only for a non-null URL different from lastUrl; a null URL counts as not new, so
		// onPrepareDialog shows the info without fetching.
		boolean newChanges = url != null && url.equals(lastUrl) == false;
		return newChanges;
	}

	private void savePlaybackState()
	{
		// Without a layout manager nothing is saved, not even the playlist state.
		if(layoutManager != null)
		{
			// NO_POSITION means no row is fully visible, which is stored as row 0.
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(currentIndex == RecyclerView.NO_POSITION)
				currentIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					// The row index goes into the activity's private preferences, separate from
					// the shared file that holds the shuffle and repeat modes.
					editor.putInt("listIndex", currentIndex);
					if(playlist != null)
					{
						String state = playlist.playbackState.name();
						editor.putString("playerState", state);
						int track = playlist.getCurrentIndex();
						editor.putInt("currentTrack", track);
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The manager reads the list through its static current-playlist slot, so
		// setCurrentPlaylist must run before the service starts.
		Intent saveIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.action.SAVE", null, this, Audio339982_PlaylistManager.class);
		saveIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339982_playlist.json");
		Audio339982_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// Only SHUFFLE reorders the list; switching to SEQUENTIAL changes the mode field and
		// reorders nothing here.
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// The service's list gets the same mode. It is shuffled only when there is no local list
		// or its order differs from the local one, so a list already in the local order keeps it.
		Playlist servicePlaylist = null;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if(playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// The mode is stored under PLAYLIST_MODE, the key getShuffleMode reads.
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				String sMode = mode.name();
				prefsEditor.putString("PLAYLIST_MODE", sMode);
				prefsEditor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	// The type is the context menu group: 1 ringtone, 2 notification, 3 alarm.
	private void setAsSoundWithPermission(int type, int index)
	{
		// The type and row are kept in fields because the permission answer arrives later in
		// onRequestPermissionsResult; the type doubles as the request code.
		pendingType = type;
		pendingIndex = index;
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system suggests a rationale, the user confirms first; cancel, the negative
			// button or dismissal clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new Dialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is pendingType (1, 2 or 3), which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								ActivityCompat.requestPermissions(Audio339982.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new Dialog.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		} else
		{
			// Permission already held: the group number maps to RINGTONE, NOTIFICATION or ALARM
			// and the sound is set now; other numbers do nothing.
			switch(type)
			{
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The pending request is consumed in every case, so a later permission answer does not
			// repeat it.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator == null)
			return;
		// SHUFFLE only changes the tint and leaves the current drawable; SEQUENTIAL and anything
		// else reset the icon and dim it.
		switch (mode)
		{
			case SEQUENTIAL:
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void requestWriteSettings(int type, int index)
	{
		// The row and type are kept across the trip to system settings; onActivityResult resumes
		// with them under request code RC_WRITE_PERMISSION.
		pendingType = type;
		pendingIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new Dialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where this app can be allowed to modify system
						// settings.
						Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeIntent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						startActivityForResult(writeIntent, RC_WRITE_PERMISSION);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new Dialog.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	private Dialog buildTrackInfoDialog()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		// The inflated view is kept in a field so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position.
		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView);
		builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Both ways of closing the dialog clear trackInfoShowing, so it is not reopened
				// after recreation.
				trackInfoShowing = false;
			}
		});
		builder.setOnCancelListener(new Dialog.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				trackInfoShowing = false;
			}
		});

		return builder.create();
	}

	private Dialog buildTrackInfoProgressDialog()
	{
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		// Cancelling the progress dialog stops the running info task and discards the dialog;
		// without a task it does nothing.
		progressDialog.setOnCancelListener(new Dialog.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if(loadTask != null)
				{
					loadTask.cancel(true);
					loadTask = null;
					pendingItem = null;
					removeDialog(3);
				}
			}
		});
		return progressDialog;
	}

	private boolean hasCellularPhone()
	{
		// Reports a phone unless the telephony service says PHONE_TYPE_NONE; a missing telephony
		// service also counts as a phone.
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(telManager != null)
		{
			int phoneType = telManager.getPhoneType();
			if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
				return false;
		}

		return true;
	}

	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int type)
	{
		int resId = R.string.ringtone;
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

			// Only the three RingtoneManager types are accepted; any other value throws
			// IllegalArgumentException.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private void playTrack(int trackIndex)
	{
		// The playlist's current index is moved even when no service is bound, so the list can
		// show the chosen row.
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioItem item = null;
		// The adapter must already exist; the item is read from it at the same index.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null)
			item = (AudioItem)adapter.getItem(trackIndex);
		if(item != null && audioService != null)
		{
			// The service gets this activity's playlist with autoplay off, and the PLAY intent
			// then names the row; for example, tapping row 3 sends TRACK_INDEX 3.
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes updatePlayerUi load the service's now-playing
			// text again.
			titleView = null;

			// If the service disconnected, it is bound again with the same intent and the UI
			// update is left to onServiceConnected.
			if(serviceBound == false)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService == null || newPlaylist == null)
			return;

		// With no service playlist, the new list is handed over as it is.
		Playlist svcPlaylist = audioService.getPlaylist();
		if(svcPlaylist != null)
		{
			// If the service list matches the current local list, no index work is needed; if it
			// is a different playlist from the new one too, the service is left alone.
			Playlist.prepare();
			boolean matchesPlaylist = svcPlaylist.matches(playlist);
			if(matchesPlaylist == false)
			{
				matchesPlaylist = svcPlaylist.isSameAs(newPlaylist);
				if(matchesPlaylist == false)
					return;

				// The service index is trusted only if it still points at the service's current
				// item; otherwise that item is searched for in the new list by item, then by URI.
				// For example, index 4 now holding another track while the current one sits at 7
				// gives 7.
				int svcIndex = svcPlaylist.getCurrentIndex();
				if(svcIndex == -1 || AudioItem.areSame(svcPlaylist.getItem(svcIndex), audioService.getCurrentItem()) == false)
				{
					AudioItem svcItem = audioService.getCurrentItem();
					if(svcItem != null)
					{
						svcIndex = newPlaylist.indexOf(svcItem);
						if(svcIndex == -1)
							svcIndex = newPlaylist.indexOfUri(svcItem.uri);
					} else
						svcIndex = -1;
				}

				// An index that was not found or is out of range leaves the new list's current
				// index unchanged.
				if(newPlaylist.isValidIndex(svcIndex))
					newPlaylist.setCurrentIndex(svcIndex);
			}

			// Make sure the service playback state is correct
			newPlaylist.playbackState = audioService.getState();
		}

		// trackIndex is reset to 0 each time a playlist is handed to the service in this activity.
		audioService.setPlaylist(newPlaylist);
		audioService.trackIndex = 0;
	}

// Compliance with OnClickListener
	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;

		int id = view.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;

				// Play resumes at the playlist's current row, or row 0 without a playlist, and
				// hands over the local list first so the service plays this list.
				int track = (playlist != null ? playlist.getCurrentIndex() : 0);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", track);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio339982_activity_title);
			}
		} else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev)
		{
			// When the service plays this list, it moves the track itself; otherwise only the
			// local current index moves and the rows are redrawn to show it.
			if(isPlayingOurPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next)
		{
			if(isPlayingOurPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else
			{
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between the two modes and shows a toast naming the new
			// state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if(id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch(mode)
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

			}
		}
	}

// Compliance with OnContextMenuListener
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// The group id of each entry encodes the action and the item id encodes the row;
		// onContextItemSelected decodes both.
		if(playlist == null || playlist.isValidIndex(index) == false)
			return;

		AudioItem item = playlist.getItem(index);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6 shows track info; it is offered only when the row has an item, which also
			// gives the title header.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Ringtone needs phone service as well as the feature flag; notification, alarm and share
		// depend only on their flags.
		if(ringtoneEnabled && hasCellularPhone())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

		if(notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if(alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if(shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item id -1 carries no row, so the selection goes to the base class.
		int index = item.getItemId();
		if(index == -1)
			return super.onContextItemSelected(item);

		// Groups 1–4 and 6 match the entries added in onCreateItemContextMenu; 11–19 cover
		// download, cancel, play, pause, stop, progress reset and cache delete.
		int menuId = item.getGroupId();
		switch(menuId)
		{
			// Stores the item and shows dialog 3; onPrepareDialog then starts the fitting info
			// task for it.
			case 6:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						if(audioItem.type.isLiveStream())
						{
							pendingItem = audioItem;
							showDialog(3);
						} else
						{
							pendingItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;

			// The write-settings grant is checked first, then the storage permission inside
			// setAsSoundWithPermission.
			case 1:
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
						setAsSoundWithPermission(1, index);
					else
						requestWriteSettings(1, index);
				}
				break;

			case 2:
				if(notificationEnabled)
				{
					if(canWriteSettings())
						setAsSoundWithPermission(2, index);
					else
						requestWriteSettings(2, index);
				}
				break;

			case 3:
				if(alarmEnabled)
				{
					if(canWriteSettings())
						setAsSoundWithPermission(3, index);
					else
						requestWriteSettings(3, index);
				}
				break;

			// The row's label is shared through the share chooser, with the app-name fallback when
			// the label is empty.
			case 4:
			{
				Intent shareIntent = null;
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
							String shareText = buildTrackLabel(audioItem);
							if(shareText.length() == 0)
								shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if(shareIntent != null)
					startActivity(shareIntent);
			}
			break;

			// Groups 11 and 12 download only downloadable, non-live items; 11 asks for autoplay
			// and 12 does not.
			case 11:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
					{
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// starts the cache service with the URI and the autoplay choice.
						if(cacheService != null)
							cacheService.downloadFile(audioItem.uri, false, true);
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getString(R.string.Audio339982_activity_title);
					}
				}
			}
			break;

			case 12:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
					{
						if(cacheService != null)
							cacheService.downloadFile(audioItem.uri, false, false);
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
			}
			break;

			// Cancelling needs the bound cache service; without it the selection does nothing.
			case 13:
			{
				if(playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

			// Both play groups go to playTrack for the row.
			case 14:
			case 15:
			{
				playTrack(index);
				getEventName();
				getString(R.string.Audio339982_activity_title);
			}
			break;

			// Acts only when the row is the current item of the list the service is playing.
			case 16:
			{
				// Pause
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			// Same condition as pause: only the current row of the service's list can be stopped
			// from here.
			case 17:
			{
				// Stop
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			// On the current row of our playing list, playback seeks to 0 and the cached progress
			// is reset; any other row only gets its cached progress reset, and that needs a bound
			// cache service.
			case 18:
			{
				boolean changed = false;
				if(audioService != null && playlist != null)
				{
					boolean isPlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if(isPlayingOurPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null)
							cacheService.setItemProgress(playlist.getUri(index), 0);
						changed = true;
					} else if(cacheService != null)
					{
						// The rows are redrawn only when something was reset.
						cacheService.setItemProgress(playlist.getUri(index), 0);
						changed = true;
					}

					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
			break;

			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// it is not bound.
			case 19:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						if(cacheService != null)
							cacheService.deleteCachedFile(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type from setAsSoundWithPermission: 1 ringtone, 2
		// notification, 3 alarm. Only a grant in the first result goes on.
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared after every answer, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

// Activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent resultData)
	{
		// On return from the settings screen, the request is retried only if the grant now holds
		// and a row was pending; otherwise the pending state is dropped.
		if(requestCode == RC_WRITE_PERMISSION)
		{
			if(canWriteSettings())
			{
				if(pendingType != -1 && pendingIndex != -1)
				{
					setAsSoundWithPermission(pendingType, pendingIndex);
				}
			} else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

// Dialog
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Id 2 is the track info dialog and id 3 the progress dialog; these are the numbers passed
		// to showDialog and removeDialog.
		switch(id)
		{
			case 2:
				return buildTrackInfoDialog();

			case 3:
				return buildTrackInfoProgressDialog();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			// Fills the dialog only while trackInfoShowing is set and the view exists, using the
			// track fields set by showTrackInfo or restored from the bundle.
			if(trackInfoShowing && trackInfoView != null)
			{
				String titleText = null;
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null)
				{
					// An empty title is replaced by the track_has_no_title text.
					if(trackTitle != null && trackTitle.length() > 0)
						titleText = trackTitle;
					else
						titleText = getString(R.string.track_has_no_title);
					titleView.setText(titleText);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, shoutcast, description) shows its heading,
				// divider and text only when its value is non-empty, and hides all three
				// otherwise.
				if(trackArtist != null && trackArtist.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(infoView != null)
					{
						infoView.setText(trackArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(infoView != null)
						infoView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum != null && trackAlbum.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(infoView != null)
					{
						infoView.setText(trackAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(infoView != null)
						infoView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackYear != null && trackYear.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(infoView != null)
					{
						infoView.setText(trackYear);
						infoView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(infoView != null)
						infoView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(infoView != null)
					{
						infoView.setText(trackShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(infoView != null)
						infoView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackDescription != null && trackDescription.length() > 0)
				{
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(infoView != null)
					{
						infoView.setText(trackDescription);
						infoView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout; trackInfoScrollY is 0 for
						// new info and the saved offset after recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(infoView != null)
						infoView.setVisibility(View.GONE);
				}
			}
		} else if(id == 3)
		{
			// Dialog 3 starts the info fetch each time it is prepared; with no pending item, an
			// error runnable is posted instead.
			final AudioItem audioItem = pendingItem;
			if(audioItem != null)
			{
				// Live streams are fetched by URL, but only when the URL differs from lastUrl;
				// otherwise the info is shown with the empty result.
				if(audioItem.type.isLiveStream())
				{
					boolean needGetTrackInfo = isNewUrl(audioItem.uri);
					if(needGetTrackInfo)
					{
						pendingItem = audioItem;
						StreamInfoTask.DownloadListener callback = new Audio339982DownloadListener(this, audioItem);
						StreamInfoTask task = new StreamInfoTask(callback);
						loadTask = task;
						task.execute(new String[]{audioItem.uri});
					} else
						showTrackInfo(audioItem, DownloadResult.empty());
				} else
				{
					// Local tracks are read by AssetInfoTask for bundled assets and FileInfoTask
					// otherwise; both report to the same listener.
					pendingItem = audioItem;
					TrackInfoListener callback = new Audio339982TrackInfoListener(this, audioItem);

					// Asset names are joined with the playlist folder when it is non-empty; folder
					// "audio" and uri "a.mp3" give "audio/a.mp3".
					if(audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						loadTask = task;
						try
						{
							String filename = audioItem.uri;
							String assetFolder = (playlist != null) ? playlist.folder : null;
							if(assetFolder != null && "".equals(assetFolder) == false)
								filename = assetFolder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch(IOException e)
						{
							// When the asset cannot be opened, the task state is cleared and a
							// runnable is posted to show the info without metadata.
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if(handler != null)
							{
								handler.post(new Audio339982ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else
					{
						FileInfoTask task = new FileInfoTask(callback);
						loadTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else
			{
				if(handler != null)
				{
					handler.post(new Audio339982TrackInfoErrorRunnable(this));
				}
			}
		}
	}

// Settings
	int themeId = -1;

	// Permissions
	private static final int RC_WRITE_PERMISSION = 50;
	/**
	 * -1 means no pending sound request; the pair is set together and cleared together.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	// Dialog
	volatile String lastUrl;
	/**
	 * The item whose info is being fetched; it is parcelled into the bundle so a fetch can be
	 * detected after recreation.
	 */
	AudioItem pendingItem;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private String statusText;

	// Private
	private int primaryColor = 0xdfffffff;
	/**
	 * Both colors keep their initial values until applyColors resolves a theme color.
	 */
	private int secondaryColor = 0xdfffffff;
	private boolean playlistExpandable;
	/**
	 * serviceBound is set by the connection callback; bindRequested marks a bind still in flight.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private Playlist playlist;

	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner was requested before the refresh menu item existed.
	 */
	private boolean refreshSpinning;
	/**
	 * True for expandable playlists; controls whether the refresh menu item is kept.
	 */
	private boolean needsRefresh;
	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistLoader pendingTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int controlsColor;

	private Toast toast = null;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * When set, updateAdapter or the connection callback starts track 0 once and then clears it.
	 */
	private boolean refreshOnResume;
	private PlayerType playerType = PlayerType.STREAM;

	private boolean retainingConfig;
	private int rotationValue = -1;

	// Receiver
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// Tasks
	TrackInfoTask loadTask;

	// Dialog
	boolean trackInfoShowing;
	private View trackInfoView;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread when the activity is constructed; the info callbacks post their
	 * UI work through it.
	 */
	private final Handler handler = new Handler();
	int trackInfoScrollY;

	// Cache
	private Audio339982.CacheSyncTask syncTask;
	private boolean cacheBound;
	private AudioCacheService cacheService;

// Player
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// The binder exposes the service through serviceReference; serviceBound is set only here.
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder playerBinder = (ServiceBinder)binder;
			audioService = (AudioService)playerBinder.serviceReference.get();
			serviceBound = true;

			// Now that the service is known, the seek bar, times and buttons are refreshed, and a
			// service paused on this list starts the time blinker.
			updatePlayerUi();

			// A service paused on this playlist makes the current time blink.
			if(isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
					blinker.start();
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this list with autoplay off. When the service already
				// holds the same playlist, the activity adopts the service's instance so both
				// share one object; a different list is left playing.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				} else
				{
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// Handles a pending auto-start that updateAdapter could not run because the
				// service was not connected yet.
				if(refreshOnResume)
				{
					playTrack(0);
					refreshOnResume = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService stays set until onDestroy, so later calls may
			// still reach it.
			serviceBound = false;
		}
	};
	private AudioService audioService;
	/**
	 * Updates the seek bar and time once a second while the service is playing; it stops when the
	 * service or the seek bar is gone, so onStop setting seekBar to null ends the loop.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if(audioService == null)
				return;

			if(seekBar == null)
				return;

			int currentPosition = audioService.getPosition();
			if(currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				String currentTime = TimeFormatter.format(currentPosition);
				setCurrentTimeText(currentTime);
			} else
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}

			// Rescheduled only while playing, so a pause or stop lets the loop end by itself.
			if(audioService.isPlaying())
				seekBar.postDelayed(this, 1000L);
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			} else if("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this activity's list, so another
			// playlist's events do not change this screen.
			boolean running = isPlayingOurPlaylist();
			if(running == false)
				return;

			if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch(playbackState)
				{
					// Preparing shows the pause button early, stops any blinking and resets
					// progress and time to zero.
					case Preparing:
					{
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);

						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if(seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
					break;

					// Playing reloads the whole player UI, which also restarts the progress loop.
					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);

						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;

					// Paused switches to the play button and makes the current time blink.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if(blinker != null)
							blinker.start();
					}
					break;

					// Stopped resets progress, time and buttons and clears the title unless it
					// already shows the no_track text.
					case Stopped:
					{
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							setTrackTitle("");
					}
					break;

					default:
						break;
				}

				// Every state change redraws all rows so their playing markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position extra defaults to 0 when missing.
					int seekPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String currentTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentTime);
				}
			} else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text arriving while stopped is
				// shown as blank unless the title already reads no_track.
				if(text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
							text = "";
					}
				}
				setTrackTitle(text);
			} else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
			{
				// Errors from the service replace the title text; a missing message changes
				// nothing.
				String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if(message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Each tick flips the current time label between visible and invisible, so it blinks while
	 * playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if(currentTimeView != null)
			{
				int visibility = View.INVISIBLE;
				if(blinkVisible)
					visibility = View.VISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

// Receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service plays our list is decided before the playlist is replaced,
				// since afterwards it would compare against the new list. A service with no
				// playlist also counts as ours.
				boolean isPlayingOurPlaylist = true;
				if(audioService == null)
					isPlayingOurPlaylist = false;
				else
				{
					Playlist tmpPlaylist = audioService.getPlaylist();
					if(tmpPlaylist != null && tmpPlaylist.isSameAs(playlist) == false)
						isPlayingOurPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list gets the modes from preferences, because the file may hold older
				// ones.
				Playlist tmpPlaylist = Audio339982_PlaylistManager.getCurrentPlaylist();
				if(tmpPlaylist != null)
				{
					playlist = tmpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing with the service comes before the adapter update, so the current row
					// is already set when the rows are drawn.
					syncServicePlaylist(playlist);

					updateAdapter();

					// the list can arrive after the cache connection
					if(cacheService != null)
					{
						if(syncTask != null)
							syncTask.cancel(true);
						syncTask = new CacheSyncTask();
						syncTask.activity = Audio339982.this;
						syncTask.execute();
					}

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved back right away, through the manager's static slot.
					savePlaylist();

					// A service that was playing our old list is switched to the new instance.
					if(isPlayingOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updatePlayerUi();

					// Playback paused on this list makes the time blink again after the UI
					// refresh.
					if(audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if(blinker != null)
							blinker.start();
					}
				}
			} else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list is available, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Follows the same steps as PLAYLIST_LOADED, but without saving (the manager saves
				// after expanding) and without a player UI refresh; it ends by stopping the
				// spinner.
				boolean isPlayingOurPlaylist = true;
				if(audioService == null)
					isPlayingOurPlaylist = false;
				else
				{
					Playlist tmpPlaylist = audioService.getPlaylist();
					if(tmpPlaylist != null && tmpPlaylist.isSameAs(playlist) == false)
						isPlayingOurPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist tmpPlaylist = Audio339982_PlaylistManager.getCurrentPlaylist();
				if(tmpPlaylist != null)
				{
					playlist = tmpPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					if(cacheService != null)
					{
						if(syncTask != null)
							syncTask.cancel(true);
						syncTask = new CacheSyncTask();
						syncTask.activity = Audio339982.this;
						syncTask.execute();
					}

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if(isPlayingOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339982.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING changes anything here, by stopping the spinner; a missing
				// status is ignored and an unknown one makes valueOf throw.
				String sStatus = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if(sStatus != null)
				{
					PlaylistStatus lastPlaylistStatus = PlaylistStatus.valueOf(sStatus);
					switch(lastPlaylistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

// Cache
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Once bound, the cache service queues loading of this list's cache file, and a sync
			// starts unless one is already running.
			ServiceBinder cacheBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)cacheBinder.serviceReference.get();
			cacheBound = true;
			cacheService.queueLoad("Audio339982_cache.dat");
			if(syncTask == null)
			{
				syncTask = new CacheSyncTask();
				syncTask.activity = Audio339982.this;
				syncTask.execute();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flags are reset; cacheService keeps its reference until onStop sets it to
			// null.
			cacheBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Reconciles the cache service's entries with the playlist on a background thread and redraws
	 * the rows if any entry changed; activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Audio339982 activity;

		/**
		 * Override this method to perform a computation on a background thread. The
		 * specified parameters are the parameters passed to {@link #execute}
		 * by the caller of this task.
		 * <p/>
		 * This method can call {@link #publishProgress} to publish updates
		 * on the UI thread.
		 *
		 * @param params
		 *         The parameters of the task.
		 * @return A result, defined by the subclass of this task.
		 * @see #onPreExecute()
		 * @see #onPostExecute
		 * @see #publishProgress
		 */
		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			// The activity's fields are copied once at the start, so later changes do not affect a
			// run in progress.
			boolean itemsChanged = false;
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;

			if(playlist != null && cacheService != null)
			{
				boolean cacheKeepFiles = CacheSettings.isCacheEnabled();
				boolean cacheAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if(audioService != null)
				{
					boolean isPlayingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem nowPlaying = null;
					// nowPlaying is the service's current item only when it plays this list;
					// otherwise an empty item is compared, which is meant to match no row.
					if(isPlayingOurPlaylist)
						nowPlaying = audioService.getCurrentItem();
					else
						nowPlaying = AudioItem.empty();
					int itemCount = playlist.size();
					for(int index = 0; index < itemCount && isCancelled() == false; index++)
					{
						AudioItem item = playlist.getItem(index);
						if(item != null)
						{
							String key = item.uri;
							boolean isPlaying = item.isSameAs(nowPlaying);
							// Rows without a cache entry skip these checks but can still be marked
							// as the current item below.
							if(cacheService.hasItem(key))
							{
								CacheItem cacheItem = cacheService.getItem(key);

								// Uncache items flagged as cached when caching is off
								// or their file is missing.
								if(cacheItem.saved)
								{
									// A saved entry keeps its flag only when caching is enabled
									// and its file exists at the service's path; otherwise the
									// flag is cleared.
									boolean fileExists = cacheKeepFiles && cacheService != null && key != null && key.length() > 0 && new File(cacheService.getItemPath(key)).exists();
									if(fileExists == false)
									{
										cacheService.setItemSaved(key, false);
										itemsChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries for downloadable, non-live
								// items are started without autoplay.
								if(cacheAutoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && item.type.isLiveStream() == false)
									{
										cacheService.downloadFile(item.uri, false, false);
									}
								} else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Verify that the item is actually playing
									if(isPlayingOurPlaylist == false || isPlaying == false)
									{
										// A PLAYING or STREAMING mark on anything other than the
										// current item of our playing list is reset to STOPPED.
										cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}

							// The current item then gets STREAMING, PLAYING or PAUSED from the
							// service's state; a stopped service leaves the mark as it is.
							if(isPlayingOurPlaylist && isPlaying)
							{
								// Mark the current item with the service's playback state.
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
										cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
									else
										cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
									itemsChanged = true;
								} else if(audioService.isPaused())
								{
									cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				} else
				{
					// Without a player service, only the saved-file check runs.
					int itemCount = playlist.size();
					for(int index = 0; index < itemCount && isCancelled() == false; index++)
					{
						AudioItem item = playlist.getItem(index);
						if(item != null)
						{
							String key = item.uri;
							if(cacheService.hasItem(key))
							{
								CacheItem cacheItem = cacheService.getItem(key);

								// Uncache items flagged as cached when caching is off
								// or their file is missing.
								if(cacheItem.saved)
								{
									boolean fileExists = cacheKeepFiles && cacheService != null && key != null && key.length() > 0 && new File(cacheService.getItemPath(key)).exists();
									if(fileExists == false)
									{
										cacheService.setItemSaved(key, false);
										itemsChanged = true;
									}
								}
							}
						}
					}
				}
			} else if(playlist != null)
			{
				AudioCacheService service = cacheService;
			}

			// Reports whether any entry changed, so onPostExecute redraws only when needed.
			return new Boolean(itemsChanged);
		}

		/**
		 * <p>Runs on the UI thread after {@link #cancel} is invoked and
		 * {@link #doInBackground(Object[])} has finished.</p>
		 *
		 * @see #cancel(boolean)
		 * @see #isCancelled()
		 */
		@Override
		protected final void onCancelled()
		{

		}

		/**
		 * <p>Runs on the UI thread after {@link #doInBackground}. The
		 * specified result is the value returned by {@link #doInBackground}.</p>
		 * <p/>
		 * <p>This method won't be invoked if the task was cancelled.</p>
		 *
		 * @param result
		 *         The result of the operation computed by {@link #doInBackground}.
		 * @see #onPreExecute
		 * @see #doInBackground
		 * @see #onCancelled(Object)
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled run never redraws; only a completed run that changed entries notifies
			// the adapter.
			if(isCancelled() == false && result.booleanValue())
			{
				// Update cached item UI
				if(activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	} // CacheSyncTask

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
