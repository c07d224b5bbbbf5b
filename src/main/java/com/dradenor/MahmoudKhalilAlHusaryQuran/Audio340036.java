/*
 * Shows a playlist of audio tracks in a RecyclerView with a control bar, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks the download and play state
 * of each track. The list is built straight from resource arrays, or, when those arrays need
 * expanding, comes from Audio340036_PlaylistManager: that service is started with LOAD, EXPAND or
 * SAVE intents and hands lists back through its static current playlist and its broadcasts. The
 * playlist, audioService and cacheService fields are shared by the receivers, both
 * ServiceConnections, CacheCleanupTask and the menu handlers, so each reader tests them for null.
 * onStart binds both services and registers three receivers, and onStop undoes all of it, so
 * service and broadcast state is only live between those two calls. Shuffle and repeat modes are
 * kept in shared preferences and applied again whenever a list arrives.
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
 * One instance handles all user input: clicks on the control buttons, row taps through
 * PlaylistAdapter.ItemClickListener, and row context menus through
 * PlaylistAdapter.ContextMenuListener.
 */
public class Audio340036 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; shouldShowAds asks it with the placement name "none".
	 */
	private static AdPolicy helper = new AdPolicy();

	/**
	 * Handles the outcome of LOAD and EXPAND requests sent to Audio340036_PlaylistManager. It is
	 * registered in onStart and unregistered in onStop, so results broadcast while the activity is
	 * stopped are missed; onRestart reads the manager's status to make up for that.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Decided before the playlist field is replaced, so it compares the service's list
			// with the list shown until now: true when the service has no list or is on this same
			// list, and then the loaded list is pushed to the service below.
			boolean continuePlaying;

			String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService == null)
				{
					continuePlaying = false;
				}
				else if (audioService.getPlaylist() == null)
				{
					continuePlaying = true;
				}
				else if (audioService.getPlaylist().isSameAs(playlist))
				{
					continuePlaying = true;
				}
				else
				{
					continuePlaying = false;
				}

				// The modes stored in preferences override whatever modes the loaded list carried,
				// so the buttons and the list always agree.
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				Playlist.ShuffleMode playMode = loadPlaylistMode();

				// The manager hands the list over through its static current playlist; a null
				// there leaves the screen as it is.
				Playlist loadedPlaylist = Audio340036_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;
					// The service gets the new list first, carrying its current track across, and
					// only then is the adapter rebound to it.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The list can arrive after the cache connection, so it is synced again here.
					if (cacheService != null)
					{
						if (cacheTask != null)
						{
							cacheTask.cancel(true);
						}
						cacheTask = new CacheCleanupTask();
						cacheTask.owner = Audio340036.this;
						cacheTask.execute();
					}
					updateModeIcons();
					// Saving right after a load writes the list back with the preference modes
					// applied, and also makes it the manager's current playlist again.
					savePlaylist();

					if (continuePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();

					// A paused player gets its time display blinking again, because rebinding the
					// list does not restore that state.
					if ((audioService != null) && isPlayingCurrentPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be given, so the list is rebuilt from resources;
				// expandPlaylist answers later with PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Mirrors the PLAYLIST_LOADED branch but does not save, since expandPlaylist
				// already asked the manager to save after expanding.
				if (audioService == null)
				{
					continuePlaying = false;
				}
				else if (audioService.getPlaylist() == null)
				{
					continuePlaying = true;
				}
				else if (audioService.getPlaylist().isSameAs(playlist))
				{
					continuePlaying = true;
				}
				else
				{
					continuePlaying = false;
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();

				Playlist.ShuffleMode playMode = loadPlaylistMode();

				Playlist loadedPlaylist = Audio340036_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if (cacheService != null)
					{
						if (cacheTask != null)
						{
							cacheTask.cancel(true);
						}
						cacheTask = new CacheCleanupTask();
						cacheTask.owner = Audio340036.this;
						cacheTask.execute();
					}
					updateModeIcons();

					if (continuePlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// Runs even when no list came back, so the progress indicator started by
				// expandPlaylist stops in every case.
				hideRefreshProgress();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra carries a PlaylistStatus name; valueOf throws IllegalArgumentException
				// on any other name.
				String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Only ERROR_EXPANDING changes the screen, by stopping the refresh progress;
					// saving and loading errors leave it untouched.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Handles broadcast status messages sent from AudioService.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The service broadcasts for whatever list it plays, so every message is ignored
			// unless that list is the one shown here.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; a missing extra makes valueOf
				// throw.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						// Preparing a new track shows its now-playing text, the pause button and a
						// zeroed time.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player keeps the "no track" message but blanks any other
						// title, so no stale track name stays on screen.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Paused is the one state that blinks the current time; every other state
						// stops the blinking.
						startBlinking();
						break;

					default:
						break;
				}
				// The rows are redrawn after each state change so their play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar maximum, which
					// updateSeekBar sets from getDuration.
					int newTrackPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newTrackPosition);
					setCurrentTimeText(TimeFormatter.format(newTrackPosition));
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" string; otherwise, when the
				// player is stopped and the title is not already that string, it is blanked as in
				// the Stopped case.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Handles broadcast status messages sent from AudioCacheService.
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Brings the cache states of the playlist items in line with the player and the stored files.
	final class CacheCleanupTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio340036 owner;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// The fields are read once, so the loop works with one set of references even if
			// onStop clears cacheService while it runs.
			Playlist playlist = owner.playlist;
			AudioCacheService cacheService = owner.cacheService;
			AudioService audioService = owner.audioService;
			boolean updateUi = false;

			if ((playlist != null) && (cacheService != null))
			{
				// keepExisting decides whether saved flags may stay: with caching off, every item
				// marked saved is cleared below even if its file exists.
				boolean keepExisting = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, isCurrentItem is never used without
					// isCurrentPlaylist, so the empty item only fills the variable.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();
					AudioItem audioItem;
					String url;
					boolean isCurrentItem;

					updateUi = false;
					// isCancelled is checked before each item, so cancel(true) from onStop or from
					// a newer load stops the loop between items.
					for (int i = 0; (i < trackCount) && !isCancelled(); i++)
					{
						audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							url = audioItem.uri;
							isCurrentItem = audioItem.isSameAs(currentItem);

							if (cacheService.hasItem(url))
							{
								CacheItem item = cacheService.getItem(url);
								// A saved flag survives only when caching is on, the url is
								// non-empty and the cached file exists at getItemPath; otherwise
								// it is cleared and a redraw is requested.
								if (item.saved && !(keepExisting && (url != null) && (url.length() > 0) && new File(cacheService.getItemPath(url)).exists()))
								{
									cacheService.setItemSaved(url, false);
									updateUi = true;
								}

								CacheItem.CacheState state = item.state;
								// Queued items are downloaded here only when auto download is on,
								// and never for live streams or items that are not downloadable.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										cacheService.downloadFile(audioItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// Rows still marked playing or streaming that are not the
									// service's current track are reset to STOPPED, so at most one
									// row keeps a playing mark.
									if (!isCurrentPlaylist || !isCurrentItem)
									{
										cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										updateUi = true;
									}
								}
							}

							// The current track is marked after the reset above, so its state is
							// set from the service and not from the stale cache entry.
							if (isCurrentPlaylist && isCurrentItem)
							{
								// A track that is neither playing nor paused keeps whatever state
								// the cache already had.
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									updateUi = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									updateUi = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service no row can be current, so only the saved flags are
					// checked, with the same rule as above.
					int trackCount = playlist.size();
					AudioItem audioItem;
					String url;

					updateUi = false;
					for (int i = 0; (i < trackCount) && !isCancelled(); i++)
					{
						audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							url = audioItem.uri;
							if (cacheService.hasItem(url) && cacheService.getItem(url).saved
								&& !(keepExisting && (url != null) && (url.length() > 0) && new File(cacheService.getItemPath(url)).exists()))
							{
								cacheService.setItemSaved(url, false);
								updateUi = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}

			// The Boolean tells onPostExecute whether any cache state changed and the list needs
			// redrawing.
			return new Boolean(updateUi);
		}

		@Override
		protected final void onPostExecute(Object value)
		{
			Boolean updateUi = (Boolean) value;

			// A cancelled task leaves the list alone; a newer task or onStop has taken over.
			if (!isCancelled())
			{
				if (updateUi && (owner.recyclerView != null))
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * At most one cleanup runs: each new start cancels the previous task, and onStop cancels it
	 * and clears the field.
	 */
	private CacheCleanupTask cacheTask;

	/**
	 * -1 means the theme id has not been resolved yet; onCreate fills it through ThemeColors.
	 */
	int themeId = -1;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int TRACKINFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	private int displayRotation = -1;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	/**
	 * When true, the first track is played once both the list and the service are ready, in
	 * refreshPlaylistView or onServiceConnected, and the flag is then cleared.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True when the track resources need expanding through Audio340036_PlaylistManager; it is
	 * saved with the instance state so a recreated activity does not have to ask again.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu shows it then.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
	 */
	private boolean needsRefreshAction;
	private View trackInfoView;
	/**
	 * Scroll position of the description in the track info dialog, restored after recreation by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is open; both its OK and cancel listeners reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * isNewUrl compares against this value, and stream info is fetched only for a different url.
	 */
	volatile String lastFailedUrl;
	/**
	 * The texts shown by the track info dialog; a null or empty value hides that field's heading,
	 * line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The info fetch that is running, if any; cancelling the progress dialog and onDestroy both
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched; non-null means a fetch should run, and it is saved
	 * across recreation so the fetch restarts.
	 */
	AudioItem trackInfoItem;
	/**
	 * Null until the options menu is built, or when the refresh item was removed; the progress
	 * helpers depend on it.
	 */
	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The banner is reloaded into the content ad layout after the base class refresh.
	 */
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio340036_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return helper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventName();
		getString(R.string.Audio340036_activity_title);
	}

	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio340036_activity_title);

		// The control bar is inflated from a stub; with NO_ID as the inflated id, the inflated
		// view keeps the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached from an earlier lookup; a button missing from the
		// layout is skipped.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because this lookup is not null checked and later
		// code uses recyclerView directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1)
		{
			themeId = ThemeColors.getThemeId(this);
		}

		// true when a track info dialog was showing or being prepared
		boolean trackInfoPending;
		// A non-null trackInfoItem means a fetch was in progress at save time, which counts as
		// pending just like an open dialog.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		pendingAutoPlay = false;

		// While the manager is busy its result arrives as a broadcast; only when it is idle does
		// this activity start a load or build the list itself.
		if (!Audio340036_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio340036_track_types, R.array.Audio340036_track_files);
			if (playlistExpandable)
			{
				needsRefreshAction = true;
				// With no track info dialog pending the saved list may be up to ONE_DAY old
				// (86,400,000 ms); otherwise a maximum age of 0 is passed.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? ONE_DAY : 0L);
			}
			else
			{
				// A list that needs no expanding is built at once from the four resource arrays,
				// with no round trip through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio340036/playlist_817945_548182_340036";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio340036_track_files,
					R.array.Audio340036_track_titles, R.array.Audio340036_track_descriptions, R.array.Audio340036_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = loadPlaylistMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// After a recreation the flags were restored from the bundle, so they are computed
			// again only on a fresh start.
			if (savedInstanceState == null)
			{
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio340036_track_types, R.array.Audio340036_track_files);
			}
			if (Audio340036_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 takes the colors from the toolbar theme; applyColors may apply theme colors again
		// later.
		applyThemeColors(-1);
	}

	/**
	 * Request codes 1 to 3 stand for ringtone, notification and alarm, the same numbers as the
	 * context menu groups, and pendingTrackIndex holds the chosen row.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is forgotten after every result, including codes handed to the base
		// class.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses for the system write settings
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// returning from the write settings screen
			case 50:
			{
				// With write access granted the flow goes on to the storage check; without it the
				// pending request is dropped.
				if (canWriteSettings())
				{
					if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1))
					{
						checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * These are managed dialogs: showDialog creates each one once, and onPrepareDialog fills it
	 * every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case TRACKINFO_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag before recreation keeps onSaveInstanceState from
						// reopening a dialog the user closed.
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, positiveListener).setOnCancelListener(cancelListener).create();
			}

			case PROGRESS_DIALOG:
			{
				// Indeterminate because the fetch tasks report no progress, only a result.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and clears the item so a recreation does not
						// restart it; removeDialog drops the dialog so the next showDialog builds
						// it again.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				};
				dialog.setOnCancelListener(listener);
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The track info fields are filled only while showingTrackInfo is set; each of the five fields
	 * shows its heading, line and text when it has a value and hides all three when it does not.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACKINFO_DIALOG:
			{
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView tv;

						tv = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (tv != null)
						{
							String title = "";
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							{
								title = trackInfoTitle;
							}
							else
							{
								title = getString(R.string.track_has_no_title);
							}
							tv.setText(title);
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// An empty artist hides the whole artist block; the album, year, stream
						// statistics and description blocks follow the same rule.
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null)
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null)
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null)
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null)
							{
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								// restores the scroll position saved with the instance state
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// Posted so the scroll runs after the dialog has been laid
									// out; scrolling before that would have no effect.
									scrollView.post(new Runnable()
									{
										@Override
										public final void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null)
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}

			case PROGRESS_DIALOG:
			{
				// Preparing this dialog starts the fetch, so showing it from the context menu or
				// restoring it after recreation both begin work.
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					// Live streams go to StreamInfoTask; asset items are read through a file
					// descriptor and all other items by uri.
					if (item.type.isLiveStream())
					{
						// A stream whose url equals lastFailedUrl is not fetched again; the dialog
						// opens with an empty result.
						if (isNewUrl(item.uri))
						{
							trackInfoItem = item;
							StreamInfoTask.DownloadListener listener = new Audio340036DownloadListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{ item.uri });
						}
						else
						{
							showTrackInfoDialog(item, DownloadResult.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						TrackInfoListener listener = new TrackInfoCallbackImpl(this, item);

						// Asset items cannot be read by uri, so an AssetFileDescriptor opened from
						// the app's assets is passed instead.
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try
							{
								String url = item.uri;
								// Assets sit under the playlist folder when one is set: folder
								// "audio" and url "a.mp3" give "audio/a.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
								assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// When the asset cannot be opened the fetch state is cleared and
								// ShowTrackInfoTask is posted in place of a result.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new ShowTrackInfoTask(this, item));
								}
							}
						}
						else
						{
							FileInfoTask fileTask = new FileInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{ item.uri });
						}
					}
				}
				else
				{
					// Without an item there is nothing to fetch, so TrackInfoErrorTask is posted
					// instead.
					if (handler != null)
					{
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * The running info fetch is cancelled and the item and service references are dropped with the
	 * activity.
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
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * The scroll position and current track are saved on every pause, so refreshPlaylistView can
	 * scroll back later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item becomes an always-shown action with a share icon, or is removed
		// altogether.
		if (shareActionVisible)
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
		{
			menu.removeItem(R.id.share);
		}

		// A progress request made before the menu existed is shown now that the refresh item can
		// be found.
		if (needsRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		switch (item.getItemId())
		{
			// The position is saved before expanding so the rebuilt list scrolls back to where the
			// user was.
			case R.id.refresh:
			{
				handled = true;
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio340036_activity_title);
				break;
			}

			case R.id.stop:
			{
				handled = true;
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			// Builds the share text from the service's now-playing title plus the uri of a remote
			// track; with no track it describes the list's current item, and with nothing at all
			// it names the app.
			case R.id.share:
			{
				handled = true;
				String text = "";

				// The uri is appended after the whole formatted string: a title "T" from a remote
				// item gives the listening_to text for "T", a space, then the uri.
				if ((audioService != null)
					&& audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						text = buildTrackLabel(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(playlistMode, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(playlistMode, null);
				break;
			}

			// The repeat entries count as handled only when a list exists; without one they fall
			// through to the base class.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					handled = true;
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					handled = true;
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					handled = true;
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;
			}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}
		else
		{
			return true;
		}
		return false;
	}

	// Populate the options menu before it is displayed.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleMenu;
		if (shuffleItem != null)
		{
			shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// The checked entries come from the stored preferences and not from the list,
				// matching what loadPlaylistMode and loadRepeatMode give the icons.
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				MenuItem playMode = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (playMode != null)
				{
					playMode.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatMenu;
		if (repeatItem != null)
		{
			repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int modeId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem mode = repeatMenu.findItem(modeId);

				if (mode != null)
				{
					mode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();

			// Broadcasts missed while stopped are made up here: an EXPANDED status expands again,
			// a SAVED status loads the saved copy if it is less than a day old, and any other
			// status does nothing.
			PlaylistStatus status = Audio340036_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match the ones onCreate reads; any change to a name here needs the same change
	 * there.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is stored only while it is open, since the view is not read
		// otherwise.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindingStarted stops a second bind while the first one waits for onServiceConnected;
		// both flags are reset by onStop.
		if (!serviceBound)
		{
			if (!bindingStarted)
			{
				bindingStarted = true;
				// The bind intent carries the START action and player type 0, as the play button's
				// intent does.
				Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
				serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start because onStop always unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// clears the field, so one registration matches one unregistration.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			AudioServiceReceiver serviceReceiver = new AudioServiceReceiver();
			audioServiceReceiver = serviceReceiver;
			if (serviceReceiver != null)
			{
				this.registerReceiver(serviceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			SetRingtoneReceiver ringReceiver = new SetRingtoneReceiver();
			ringtoneReceiver = ringReceiver;
			if (ringReceiver != null)
			{
				this.registerReceiver(ringReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
			playlistReceiver = receiver;
			if (receiver != null)
			{
				this.registerReceiver(receiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The list is saved on stop unless the manager is already saving or expanding, in which
		// case it writes the file itself.
		if (playlistExpandable)
		{
			if (!Audio340036_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// A running cleanup is cancelled because cacheService is cleared below.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Android throws IllegalArgumentException when unbinding a connection that was never
		// bound, hence the test.
		if (serviceBound || bindingStarted)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		// onServiceConnected starts blinking again if the service is still paused.
		if (blinker != null)
		{
			blinker.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// No test is needed here because onStart binds the cache service on every start.
		unbindService(cacheConnection);
		cacheServiceBound = false;
		cacheService = null;

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		// The cached views are cleared so the next lookup finds them again in the current layout.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private static final int ONE_SECOND = 1000;

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Rows put their index in the item id and the action in the group id, matching
		// onCreateItemContextMenu.
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// ringtone
			case 1:
			{
				// The ringtone, notification and alarm entries all take the same path: write
				// settings permission first, then storage permission, then setAsRingtone.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;
			}

			// notification sound
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;
			}

			// alarm sound
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;
			}

			// share
			case 4:
			{
				// Sharing a row uses buildTrackLabel; an item with no title and no uri falls back
				// to the app name.
				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String text = buildTrackLabel(audioItem);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				return true;
			}

			// track info
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Setting the item and showing PROGRESS_DIALOG is all that is needed,
						// because onPrepareDialog starts the fetch.
						trackInfoItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				return true;
			}

			// save and play
			case 11:
			{
				// Save and play downloads with autoplay; without a bound cache service the same
				// request goes out as a DOWNLOAD intent with AUTOPLAY true.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getString(R.string.Audio340036_activity_title);
					}
				}
				return true;
			}

			// download
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadFile(audioItem.uri, false, false);
						}
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}

			// cancel download
			case 13:
			{
				// Cancelling a download needs the bound cache service; there is no intent
				// fallback.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}

			// play
			case 14:
			case 15:
			{
				playTrack(index);

				getEventName();
				getString(R.string.Audio340036_activity_title);
				return true;
			}

			// pause
			case 16:
			{
				// Pause and stop act only on the row the service is playing from this same list;
				// other rows are ignored.
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			// stop
			case 17:
			{
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			// restart
			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean needsRefresh = false;
					// A playing row is rewound in the service and its stored progress reset; any
					// other row has only its stored progress reset, which needs the cache service.
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

					if (isPlaying)
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						needsRefresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(index), 0);
						needsRefresh = true;
					}

					if (needsRefresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// delete
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Deleting uses the bound service when there is one, else a DELETE intent
						// naming the same uri.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}
	}

	// Builds the "listening to" text for sharing a track, or "" when there is nothing to describe.
	private String buildTrackLabel(AudioItem item)
	{
		// Returns "" when the item is null or has neither title nor uri, which callers treat as
		// "use the app name".
		String text = "";
		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String title = item.title;

				String album = item.album;
				String artist = item.artist;
				String year  = item.year;

				boolean addAlbum = ((album != null) && (album.length() > 0));
				boolean addArtist = ((artist != null) && (artist.length() > 0));
				boolean addYear = ((year != null) && (year.length() > 0));

				// Album, artist and year go in parentheses in that order, joined by ", ": title
				// "T" with album "A" and year "Y" gives "T (A, Y)", and artist "R" alone gives "T
				// (R)".
				if (addAlbum || addArtist || addYear)
				{
					title += " (";
					if (addAlbum)
					{
						title += album;
						if (addArtist)
						{
							title += ", " + artist;
						}
						if (addYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if (addArtist)
						{
							title += artist;
							if (addYear)
							{
								title += ", " + year;
							}
						}
						else if (addYear)
						{
							title += year;
						}
					}
					title += ")";
				}

				// Remote items get their uri after the title, separated by a space.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				text = item.uri;
			}
		}
		// The result is wrapped in the listening_to string only when some text was found.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before widening to
	 * long.
	 */
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;

	// Loads the saved playlist if it is not older than maxAgeMillis.
	private void loadPlaylist(long maxAgeMillis)
	{
		// startService returns at once; this activity learns the outcome only through the
		// PlaylistManager broadcasts handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.action.LOAD", null, this, Audio340036_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340036_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340036_PlaylistManager.class);

		// The expander gets no track data here, only the id, modes and owner; the track arrays are
		// passed to the manager as resource ids below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio340036/playlist_817945_548182_340036";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The manager takes the list skeleton through its static current playlist before the
		// intent is sent.
		Audio340036_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340036_track_files);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340036_track_titles);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340036_track_descriptions);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340036_track_types);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340036_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The progress is shown after the request is sent and is hidden by the EXPANDED or
		// ERROR_EXPANDING broadcast.
		startService(intent);

		showRefreshProgress();
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			// A missing preference gives OFF; a stored name that is not a RepeatMode makes valueOf
			// throw.
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		// The list's mode, then the service's, then OFF are used only when no mode came from
		// preferences.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadPlaylistMode()
	{
		Playlist.ShuffleMode playMode = null;

		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (playMode == null)
		{
			if (playlist != null)
			{
				playMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playMode = audioService.getShuffleMode();
			}
			else
			{
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, which happens with an empty list, and is stored as
			// 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes on pausing.
					editor.commit();
				}
			}
		}
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once and later only given the new list, so the RecyclerView keeps
		// the same adapter.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340036));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row saved by savePlaybackState, or to the top when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if (pendingAutoPlay && (playlist != null) && (audioService != null))
		{
			boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

			// Autoplay never interrupts: it starts track 0 only when the service is stopped, or
			// paused on some other list.
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
			{
				playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	private String statusText;
	private int backgroundColor;

	// Whether the service is playing this activity's playlist.
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null)
			&& (playlist != null)
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected final void applyColors(int primaryColor, int secondaryColor)
	{
		// A primary of -1 leaves the control bar background as it is; the secondary value goes on
		// to applyThemeColors, where -1 means toolbar theme colors.
		if (primaryColor != -1)
		{
			backgroundColor = primaryColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(secondaryColor);
	}

	/**
	 * The request and row are remembered before the dialog opens, because the answer arrives later
	 * in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, int trackIndex)
	{
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;

		// OK opens the system screen for this package with request code 50; Cancel, any other
		// button or dismissing the dialog forgets the request.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}

					default:
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void setTrackTitle(String title)
	{
		// Kept in statusText so onSaveInstanceState can restore the title after recreation.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only groups 6, 1, 2, 3 and 4 are added here, each using the row index as item id so
	 * onContextItemSelected can find the row.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null)
				{
					String title = trackItem.title;
					menu.setHeaderTitle(title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry is offered only on devices with telephony, matching the check
				// in setAsRingtone.
				if (ringtoneMenuEnabled)
				{
					if (hasTelephony())
					{
						menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled)
				{
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled)
				{
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled)
				{
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// A color of -1 means the color is taken from the toolbar theme.
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		// The secondary color starts as the primary and is then derived from it through the
		// toolbar theme, when that theme exists.
		this.secondaryColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		// Play, pause, prev, next, the title and both times take the primary color; the shuffle
		// and repeat indicators take the secondary color until their update methods show an active
		// mode.
		ImageView imageView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340036.PlaylistManager.action.SAVE", null, this, Audio340036_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340036_playlist.json");
		// The intent carries only the file name, so the list itself is handed to the manager first
		// through its static current playlist.
		Audio340036_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service is still on the list shown until now, only the playback state
				// is copied; the track index work below is needed only otherwise.
				if (!servicePlaylist.matches(playlist))
				{
					// A service playing an unrelated list is left alone and keeps its own list.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int serviceIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if it still points at the service's
					// current item; otherwise that item is looked up in the new list, first as an
					// item and then by uri.
					if ((serviceIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							serviceIndex = newPlaylist.indexOf(serviceItem);
							if (serviceIndex == -1)
							{
								serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							serviceIndex = -1;
						}
					}

					// For example, a current item that moved from index 3 to 5 in the reloaded
					// list makes index 5 current; when it cannot be found, the new list's current
					// index stays as it was.
					if (newPlaylist.isValidIndex(serviceIndex))
					{
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The list carries the service's playback state so its rows show the right
				// indicator.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * True only with a bound cache service and a non-empty url whose cached file exists.
	 */
	private boolean cachedFileExists(String url)
	{
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getItemPath(url)).exists();
	}

	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		String mediaState = Environment.getExternalStorageState();
		// Checks run in order: mounted external storage, a list, a valid row, not a live stream,
		// and telephony for ringtones; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(mediaState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							// SetRingtoneService gets the item, the list folder and the type; its
							// results arrive as SetRingtoneService broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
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
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	// The argument is one of the RingtoneManager.TYPE_ constants.
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}

			default:
			{
				// Callers pass only the three RingtoneManager types, so any other value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(resId);
	}

	/**
	 * The WRITE_SETTINGS check exists from API 23 (Build.VERSION_CODES.M); earlier versions grant
	 * it at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The request and row are remembered so onRequestPermissionsResult can finish the action after
	 * the system prompt; with the permission already held, the action runs at once and the pending
	 * values are cleared.
	 */
	private void checkStoragePermission(int permissionRequest, int trackIndex)
	{
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale should be shown, the confirm dialog explains first,
			// and only its OK button starts the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The field is read instead of the parameter, because this
								// listener runs later and cannot use the method's arguments.
								ActivityCompat.requestPermissions
								(
									Audio340036.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest
								);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}

							default:
							{
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions
				(
					this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					permissionRequest
				);
			}
		}
		else
		{
			// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
			// nothing.
			switch (permissionRequest)
			{
				case 1:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager counts as telephony; only PHONE_TYPE_NONE, as on a tablet without a
		// phone, returns false.
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Set in onServiceConnected and cleared in onDestroy; the methods above test it before each
	 * use.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindingStarted = false;

	/**
	 * Null whenever the cache service is unbound, which includes every time after onStop.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private PlaylistLoader cacheRequest;

	/**
	 * These flags gate the context entries both when the menu is built and when an entry is
	 * chosen.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean shareActionVisible = true;

	/**
	 * Created with no looper argument, so posted runnables run on the thread that built the
	 * activity.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			// The binder hands the service over through its serviceReference.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this activity's list with
				// autoplay off.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// When the service already plays this same list, its instance is adopted so
					// the activity and service share one object and the rows show the service's
					// state.
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A deferred autoplay runs now that both the list and the service exist.
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Flipped on each blinker tick to alternate the current time between visible and invisible.
	 */
	private boolean blinkVisible = false;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is looked up through the adapter; with no adapter or no item at that index
		// nothing is sent to the service.
		AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if ((trackItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);

			// The index travels in TRACK_INDEX; the list was set on the service just before.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached view makes the next updateSeekBar call show the service's
			// now-playing text.
			trackTitleView = null;

			// The play intent also serves to bind when no binding exists, so playback can start
			// before onStart has bound.
			if (!serviceBound)
			{
				bindingStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while this list is playing; every other case shows the play
		// button, so one of the two is always visible.
		boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isCurrentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isCurrentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * A null url is never new; any url differing from lastFailedUrl, including every url while
	 * that field is null, is.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null) && !url.equals(lastFailedUrl);
	}

	void showTrackInfoDialog(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			// The dialog work is posted to the handler so it runs on the activity's thread; the
			// task fields are cleared at once.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(PROGRESS_DIALOG);

					String listenerText;
					if ((result != null) && (result != DownloadResult.empty()))
					{
						String newline = System.getProperty("line.separator");
						// A stream result puts the song title two line breaks under the item
						// title: "Radio" and "S" give "Radio", an empty line, then "S".
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// The statistics are stacked one per line: online or offline, current and
						// unique listeners, peak, maximum, then bitrate.
						if (result.online != 0)
						{
							listenerText = getString(R.string.metadata_status_online) + newline;
						}
						else
						{
							listenerText = getString(R.string.metadata_status_offline) + newline;
						}
						listenerText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
						listenerText += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
						listenerText += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
						listenerText += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						listenerText = "";
					}
					// For streams only the title, statistics and description have content; artist,
					// album and year are blanked so those blocks hide.
					trackInfoShoutcast = listenerText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACKINFO_DIALOG);
					isNewUrl(item.uri);
				}
			});
		}
	}

	// Stops the progress indicator of the refresh menu item.
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// The pending flag is cleared as well, so a later onCreateOptionsMenu does not show the
		// progress again.
		progressPending = false;
	}

	// Shows the progress indicator of the refresh menu item, or remembers to do so once the menu exists.
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void updateSeekBar()
	{
		// Looked up again on each call, because onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				// The bar's maximum is the track duration, and positions from the service are set
				// in the same units.
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String text;
					int position = audioService.getPosition();

					// A position of -1 means the service has none yet and shows as 0 and "0:00"; a
					// duration of -1 shows as "0:00" too.
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					duration = audioService.getDuration();
					text = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(text);

					// The updater is started only while playing, one second after this call.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, ONE_SECOND);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only drags by the user seek, and only when the service is playing this
						// list; programmatic progress changes are ignored.
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				};
				seekBar.setOnSeekBarChangeListener(listener);

				// The buttons follow the service's playing state, so a paused player shows play.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Does nothing while blinker is null.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Also forces the time visible, since a blink may have left it INVISIBLE; nothing happens
	 * until the time view has been looked up.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both icons are drawn from the stored preferences, the same source the options menu uses.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(loadPlaylistMode());
		updateRepeatIcon(loadRepeatMode());
	}

	// Timer that blinks the current time.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Moves the seek bar once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// The updater reschedules itself only while the service is playing, so a pause or stop
			// ends the chain.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					String text;
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						text = "0:00";
					}
					setCurrentTimeText(text);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio340036.this.progressUpdater, ONE_SECOND);
					}
				}
			}
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			ServiceBinder binder = (ServiceBinder) serviceBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// The cache service loads this activity's cache file when it connects.
			cacheService.queueLoad("Audio340036_cache.dat");
			// A cleanup is started only if none is running; PLAYLIST_LOADED starts another when
			// the list arrives later.
			if (cacheTask == null)
			{
				cacheTask = new CacheCleanupTask();
				cacheTask.owner = Audio340036.this;
				cacheTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheRequest = null;
		}
	};

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null)
		{
			// OFF shows the repeat icon in the secondary color; ONE_TRACK shows the repeat-one
			// icon and ALL_TRACKS the repeat icon, both in the primary color.
			switch (repeatMode)
			{
				case OFF:

					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:

					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:

					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:

					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// The icon, the list and the service are updated before the preference is written.
		updateRepeatIcon(repeatMode);
		// The preference is what loadRepeatMode and the options menu read, so it is what survives
		// restarts.
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// One Toast is reused, its text replaced on each call.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * One listener serves OK and Cancel and tells them apart by the button it is given; dismissing
	 * the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:

					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				// SHUFFLE keeps the current drawable and only recolors it in the primary color.
				case SHUFFLE:

					shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:

					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// Only turning shuffle on reorders the shown list; turning it off just changes the
			// mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		// The service's list is shuffled only when hasSameOrder reports an order different from
		// the shown list, or when no list is shown.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!servicePlaylist.hasSameOrder(playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		// The icon and preference are updated even when neither list exists, so the chosen mode
		// applies to the next list.
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			// Play sends the list's current index, or 0 without a list, together with player type
			// 0.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio340036_activity_title);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// Prev and next go through the service when it plays this list; otherwise they
				// only move this list's current index and redraw the rows.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
				// mode in a toast.
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// starting from the stored mode.
				switch (repeatMode)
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
	}
}
