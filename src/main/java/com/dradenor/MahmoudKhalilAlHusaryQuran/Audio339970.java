/*
 * Shows a track list for audio playback and drives a bound AudioService with start intents for
 * play, pause, stop, next and previous, while a bound AudioCacheService handles downloads, saved
 * files and per-track progress. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio339970_PlaylistManager, whose results
 * arrive as broadcasts at PlaylistManagerReceiver and are copied into the activity and the
 * service. Playback changes arrive at AudioServiceReceiver, which updates the seek bar, the title,
 * the blinking time label and the play/pause buttons. Shuffle and repeat modes are stored in
 * shared preferences and applied to both the local playlist and the service's playlist. Services
 * are bound and receivers registered in onStart and released in onStop, so everything that talks
 * to them assumes it runs between those two calls.
 */
package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.view.MenuItemCompat;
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
 * Implements PlaylistAdapter's row-click and context-menu callbacks; refreshList passes this
 * activity to the adapter for both, so row taps end in playTrack and long presses in
 * onCreateItemContextMenu.
 */
public class Audio339970 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Keys in the activity's own preferences (getPreferences) written by savePosition; refreshList
	 * reads LIST_INDEX back to restore the scroll position.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * Bundle keys written by onSaveInstanceState and read by onCreate; the string values, not the
	 * constant names, identify saved state, so changing a value makes state saved earlier
	 * unreadable.
	 */
	private static final String PLAYLIST_ISNT_EXPANDABLE = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Used as the id of every playlist this activity builds, both the direct build in onCreate and
	 * the expander sent to the playlist manager.
	 */
	private static final String PLAYLIST_PATH = "Audio339970/playlist_817945_548182_339970";
	/**
	 * File name given to the playlist manager for load, expand and save requests, so all three
	 * work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio339970_playlist.json";
	/**
	 * Cache index the cache service is asked to load as soon as the connection comes up.
	 */
	private static final String CACHE_FILE = "Audio339970_cache.dat";
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it differs from the
	 * per-activity file used for the scroll position, so the modes are read and written only
	 * through this name.
	 */
	private static final String AUDIO_PREFERENCES = "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity";
	/**
	 * Maximum age of a stored playlist, 86,400,000 ms or 24 hours, passed with load requests;
	 * onCreate passes 0 instead when the info dialog was open or a lookup was pending, which makes
	 * any stored playlist count as too old.
	 */
	private static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;
	private static boolean enabled = true;
	/**
	 * Shared by every instance; shouldShowAds asks it with the placement string "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
	private int controlsColor;
	/**
	 * Last text set as the track title; kept in the instance state, and compared with the no_track
	 * string to decide whether a stop or a stopped-service text update clears the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Holds at most one running sync: a new playlist cancels and replaces it, and onStop cancels
	 * it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog: showTrackInfo fills them, onPrepareDialog copies them
	 * into the views, and the instance state carries them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up for the wait dialog; non-null only while a lookup is
	 * running. A value restored in onCreate makes the stored playlist count as expired.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; the wait dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask loadingTask;
	/**
	 * URI compared by hasNewUrl; a live stream whose URI equals it is not queried again and its
	 * dialog is filled from the item alone.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the track resources must go through the playlist manager; decides whether onCreate
	 * requests a load or builds the list directly, and whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Read by refreshList and by onServiceConnected; whichever sees it set starts track 0 and
	 * clears it, so playback starts once.
	 */
	private boolean expandPending;
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu kept the refresh item; refreshSpinning
	 * remembers a spinner request made before that, and onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	/**
	 * Whether the refresh menu item is kept; it is set only for expandable playlists, since only
	 * those can be re-expanded.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog
	 * only when it is set, and both dialog buttons clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private TextView statusLabel;
	private TextView timeTotalView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Theme id read from ThemeColors once in onCreate; share texts use it to look up the app name
	 * when a track gives no description.
	 */
	int fallbackIndex = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
	 * answer; -1 means nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so quick repeated mode changes replace the shown text instead
	 * of queueing toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting tints, replaced by applyThemeColors, which onCreate calls at its end.
	 */
	private int accentColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * serviceBindRequested covers the time between bindService and onServiceConnected, so onStart
	 * does not bind a second time and onStop still unbinds when the connection has not arrived
	 * yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Gate the ringtone, notification, alarm and share entries; onContextItemSelected checks them
	 * again before acting on a selected entry.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread while the activity is constructed, so the runnables posted to it
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service instance itself, so the activity calls
			// AudioService methods directly rather than through messages.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A service that is paused on this playlist gets the blinking time label at once, just
			// as AudioServiceReceiver starts it for a Paused broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingOurPlaylist())
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// An empty service takes this playlist with autoplay off, so connecting never
					// starts playback by itself.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;

						audioService.setAutoPlay(false);
					}
					else
					{
						// When the service already holds the same playlist, the activity adopts
						// the service's instance so both share one current index and playback
						// state; a different playlist in the service is left untouched.
						if (playlist.isSameAs(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.trackIndex = 0;

							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// A play request made before the connection existed is carried out now, then
					// cleared so it runs once.
					if (expandPending)
					{
						playTrack(0);
						expandPending = false;
					}
				}
			}

			// Icons come from the stored preferences, so they show the saved modes even when the
			// service's playlist differs.
			applyShuffleIcon(currentPlaylistMode());
			applyRepeatIcon(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

			// Asks the service to read CACHE_FILE; the sync task is started only if none exists,
			// and PlaylistManagerReceiver starts a fresh one when a playlist arrives after the
			// connection.
			cacheService.queueLoad(CACHE_FILE);
			if (cacheSyncTask == null)
			{
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio339970.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			playlistLoader = null;
		}
	};

	/**
	 * Toggles the elapsed-time label on every tick to mark a paused player; callers that stop it
	 * also force the label visible, because a stop can land on the invisible phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (statusLabel != null)
			{
				statusLabel.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reschedules itself only while isPlaying holds, so a
	 * pause or stop ends the loop and updateSeekBar starts it again. A position of -1 means none;
	 * the label then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);

						setTimeCurrent(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);

						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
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
		return getString(R.string.Audio339970_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// The policy decides per activity whether banners show; "none" is the placement string
		// passed with the question.
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

		// Reloads the banner into the same container onCreate fills.
		AdManager.loadBanner(this, layout);
	}

	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor)
	{
		// -1 means no background color was supplied, so the controls keep their current
		// background; the foreground value goes to applyThemeColors, where -1 means derive the
		// color from the toolbar theme.
		if (backgroundColor != -1)
		{
			controlsColor = backgroundColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettings uses for the system write-settings screen.
		// If the permission is now granted, the pending ringtone, notification or alarm request
		// moves on to the storage-permission step; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
				{
					requestSaveToStorage(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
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
		if (v != null)
		{
			int viewId = v.getId();

			// Play hands this playlist to the service and asks it to start at the playlist's
			// current index, or 0 without a playlist; a start intent is used so the service keeps
			// running after the activity unbinds.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;

					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
					startService(startIntent);

					eventName();
					getString(R.string.Audio339970_activity_title);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service is playing this playlist, previous and next go to the service;
				// otherwise only the local selection moves and the list redraws, without starting
				// playback.
				if (isPlayingOurPlaylist())
				{
					Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(previousIntent);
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
				if (isPlayingOurPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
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
				// Shuffle toggles between the two modes; each change is persisted and announced
				// with a toast.
				if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
				Playlist.RepeatMode mode = currentRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, persisting and
				// announcing each step.
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context entries are added with the row position as item id and the action as group id
		// (see onCreateItemContextMenu), so itemId here is a track index and the group picks the
		// action.
		int itemId = item.getItemId();

		if (itemId != -1)
		{
			int menuId = item.getGroupId();

			// Groups 1 to 3 set the track as ringtone, notification or alarm sound; the group
			// number travels through the permission flow in pendingPermissionType and is mapped to
			// a RingtoneManager type in requestSaveToStorage and onRequestPermissionsResult.
			switch (menuId)
			{
				case 1:
				{
					if (showRingtoneItem)
					{
						// WRITE_SETTINGS comes first; the storage permission is asked only once
						// system settings may be written, and a missing grant sends the user to
						// the system screen.
						if (canWriteSettings())
						{
							requestSaveToStorage(1, itemId);
						}
						else
						{
							requestWriteSettings(1, itemId);
						}

						return true;
					}

					break;
				}

				case 2:
				{
					if (showNotificationItem)
					{
						if (canWriteSettings())
						{
							requestSaveToStorage(2, itemId);
						}
						else
						{
							requestWriteSettings(2, itemId);
						}

						return true;
					}

					break;
				}

				case 3:
				{
					if (showAlarmItem)
					{
						if (canWriteSettings())
						{
							requestSaveToStorage(3, itemId);
						}
						else
						{
							requestWriteSettings(3, itemId);
						}

						return true;
					}

					break;
				}

				// Share sends describeTrack's text, or "listening to" with the app name when the
				// item has neither a title nor a URI.
				case 4:
				{
					if (showShareItem)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);

							if (audioItem != null)
							{
								String message = describeTrack(audioItem);

								if (message.length() == 0)
								{
									message = getString(R.string.listening_to, ThemeColors.getAppName(this, fallbackIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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

						if (shareIntent != null)
						{
							startActivity(shareIntent);

							return true;
						}
					}

					break;
				}

				// Group 6 stores the item and opens the wait dialog; onPrepareDialog then starts
				// the lookup for pendingItem.
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							audioItem.type.isLiveStream();

							pendingItem = audioItem;
							showDialog(3);
						}
					}

					return true;
				}

				// With the cache service bound the download is requested directly; otherwise a
				// DOWNLOAD intent starts the service with the URI and the autoplay flag. Live
				// streams and items that are not downloadable are ignored.
				case 11:
				{
					// Download and autoplay
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(audioItem.uri,
														  false,
														  true);
								}
								else
								{
									Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}

								eventName();
								getString(R.string.Audio339970_activity_title);
							}
						}
					}

					return true;
				}

				// Same as the autoplay download above, with the autoplay flag false in both the
				// direct call and the intent.
				case 12:
				{
					// Download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(audioItem.uri,
														  false,
														  false);
								}
								else
								{
									Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}

					return true;
				}

				case 13:
				{
					// Cancelling needs the bound service; unlike download and delete there is no
					// intent fallback, so nothing happens while it is unbound.
					if ((playlist != null) && (cacheService != null))
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}

					return true;
				}

				// Both groups play the chosen row through playTrack.
				case 14:
				case 15:
				{
					playTrack(itemId);

					eventName();
					getString(R.string.Audio339970_activity_title);

					return true;
				}

				// Pause acts only when the chosen row is the current track of the playlist the
				// service is playing; any other row does nothing.
				case 16:
				{
					if (audioService != null)
					{
						boolean shouldToggle = false;

						if (playlist != null)
						{
							if (playlist.isSameAs(audioService.getPlaylist()))
							{
								if (playlist.isCurrentIndex(itemId))
								{
									shouldToggle = true;
								}
							}
						}

						if (shouldToggle)
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}

					return true;
				}

				// Stop follows the same rule as pause: only the current row of the service's
				// playlist stops playback.
				case 17:
				{
					if (audioService != null)
					{
						boolean shouldToggle = false;

						if (playlist != null)
						{
							if (playlist.isSameAs(audioService.getPlaylist()))
							{
								if (playlist.isCurrentIndex(itemId))
								{
									shouldToggle = true;
								}
							}
						}

						if (shouldToggle)
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}

					return true;
				}

				// Resets the track's saved progress to 0. For the track now playing it also seeks
				// the player to 0; for any other row only the cache entry changes, which needs the
				// bound cache service.
				case 18:
				{
					boolean shouldToggle = false;
					boolean shouldUpdate = false;

					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSameAs(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(itemId))
							{
								shouldToggle = true;
							}
						}

						if (shouldToggle)
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null)
							{
								String uri = playlist.getUri(itemId);

								cacheService.setItemProgress(uri, 0);
							}

							shouldUpdate = true;
						}
						else
						{
							if (cacheService != null)
							{
								String uri = playlist.getUri(itemId);

								cacheService.setItemProgress(uri, 0);

								shouldUpdate = true;
							}
						}

						if (shouldUpdate)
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

				// Deletes the cached copy, through the bound service or, when unbound, a DELETE
				// intent carrying the URI.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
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

			// Reached when a ringtone, notification, alarm or share entry is turned off, or when
			// sharing found no item; the selection is still reported as handled.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio339970_activity_title);

		// The controls come from a ViewStub; NO_ID lets the inflated root keep the id from its own
		// layout, which applyColors later finds as music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);

		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Rows do not change the list's own size, so the RecyclerView can skip re-measuring itself
		// when the adapter changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackIndex == -1)
		{
			fallbackIndex = ThemeColors.getThemeId(this);
		}

		boolean skipAutoLoad = false;

		// On recreation, the dialog flags, track-info fields, title and menu flags are restored
		// before any playlist request is made.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastFailedUrl = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			// A lookup that was running when the activity was destroyed must be redone, so the
			// stored playlist is treated as expired and loaded fresh.
			if (pendingItem != null)
			{
				skipAutoLoad = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_ISNT_EXPANDABLE);
		}

		expandPending = false;

		// If the playlist manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is sent; only the refresh flag and spinner state are set up.
		if (!Audio339970_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable resources go through the manager: a load with a maximum age whose
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast continues the flow. Other resources
			// are built synchronously and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio339970_track_types, R.array.Audio339970_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				// A normal start accepts a stored playlist up to 86,400,000 ms old; with the info
				// dialog open or a lookup pending the limit is 0.
				long expirationMillis = (showingTrackInfo || skipAutoLoad) ? 0L : PLAYLIST_EXPIRATION_MILLISECS;

				requestPlaylistLoad(expirationMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = PLAYLIST_PATH;

				expander = expander.fromResources(this, R.array.Audio339970_track_files, R.array.Audio339970_track_titles, R.array.Audio339970_track_descriptions, R.array.Audio339970_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentPlaylistMode();
				expander.repeatMode = currentRepeatMode();
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			// With restored state, playlistExpandable and refreshNeeded already came from the
			// bundle and are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio339970_track_types, R.array.Audio339970_track_files);

				refreshNeeded = playlistExpandable;
			}

			if (Audio339970_PlaylistManager.isExpanding(this))
			{
				// The spinner request is remembered if the menu does not exist yet and is shown
				// once onCreateOptionsMenu runs.
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		final Activity activity = this;

		switch (id)
		{
			// Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can
			// fill it and onSaveInstanceState can read its scroll position. OK and cancel both
			// clear showingTrackInfo.
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(activity);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(activity).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			// Dialog 3 is the wait shown while a lookup runs. Cancelling it cancels loadingTask
			// and clears pendingItem, and removeDialog discards it so the next showDialog(3)
			// builds a new one.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (loadingTask != null)
						{
							loadingTask.cancel(true);
							loadingTask = null;

							pendingItem = null;

							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is forced into the action bar with its icon, or removed entirely when
		// the share action is turned off.
		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);

			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Without an expandable playlist there is nothing to refresh, so the entry is removed;
		// otherwise a spinner requested before the menu existed is started now that
		// refreshMenuItem is set.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				startRefreshSpinner();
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
	protected void onDestroy()
	{
		super.onDestroy();

		// A running lookup is cancelled so its result does not reach a destroyed activity.
		if (loadingTask != null)
		{
			loadingTask.cancel(true);
			loadingTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;

				break;
			}

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			// handled stays false for the shuffle entries, so the base class also receives them
			// after the mode is applied.
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			// Repeat entries count as handled only with a playlist; without one the base class
			// receives them and no mode is set.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			// The scroll position is saved before expanding, so refreshList can scroll back to it
			// when the expanded playlist arrives.
			case R.id.refresh:
			{
				savePosition();
				expandPlaylist();
				handled = true;

				eventName();
				getString(R.string.Audio339970_activity_title);
				break;
			}

			// With a track in the service, the text is listening_to with the now-playing title
			// (skipped if empty or equal to no_track) plus, for a remote item, a space and its
			// URI; without one it is describeTrack of the local current item. An empty result
			// falls back to the app name.
			case R.id.share:
			{
				String message = "";

				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();

					if (title != null)
					{
						if (title.length() > 0)
						{
							if (!title.equals(getString(R.string.no_track)))
							{
								message = getString(R.string.listening_to, title);
							}
						}
					}

					AudioItem current = audioService.getCurrentItem();

					if (current != null)
					{
						if (current.isRemote())
						{
							if (message.length() > 0)
							{
								message += " ";
							}

							message += current.uri;
						}
					}
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						message = describeTrack(playlist.getCurrentItem());
					}
					else
					{
						message = "";
					}
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, ThemeColors.getAppName(this, fallbackIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(shareIntent);

				handled = true;
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Stores the scroll position and the current track each time the activity leaves the
		// foreground.
		savePosition();

		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Runs before every showing of a managed dialog, including the re-show after recreation,
		// so the info views are filled from the fields each time.
		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				// Empty and null titles both fall back to track_has_no_title.
				String titleText = trackInfoTitle;

				if (titleText != null)
				{
					if (titleText.length() > 0)
					{
					}
					else
					{
						titleText = null;
					}
				}

				if (titleText == null)
				{
					titleText = getString(R.string.track_has_no_title);
				}

				if (titleView != null)
				{
					titleView.setText(titleText);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Each optional section (heading, divider line and text) is shown only for a
				// non-empty value; null or empty hides all three views. The album, year,
				// stream-info and description sections below follow the same rule.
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

					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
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

					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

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

					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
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

					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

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

					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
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

					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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

					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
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

					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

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

					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the new text has
							// a height; it restores trackInfoScrollY kept across recreation, or 0
							// for a fresh dialog.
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
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// The lookup depends on the item: live streams use StreamInfoTask, assets are opened
			// through the asset manager under the playlist folder, and other items are read by
			// FileInfoTask from their URI. Each task is stored in loadingTask so the dialog can
			// cancel it.
			final AudioItem item = pendingItem;

			if (item != null)
			{
				final boolean isStream = item.type.isLiveStream();

				StreamInfoTask.DownloadListener resultListener = new Audio339970DownloadListener(this, item);

				if (isStream)
				{
					// A stream is queried only when its URI differs from lastFailedUrl. Otherwise the
					// dialog shows the item's own fields straight away.
					if (hasNewUrl(item.uri))
					{
						pendingItem = item;

						StreamInfoTask streamTask = new StreamInfoTask(resultListener);
						loadingTask = streamTask;
						streamTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else
				{
					pendingItem = item;

					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(new Audio339970TrackInfoListener(this, item));
						loadingTask = assetTask;

						try
						{
							String fileName = item.uri;
							String directory = (playlist != null) ? playlist.folder : null;
							// Example: folder "a" and uri "b.mp3" open "a/b.mp3"; a null or empty
							// folder opens the uri as it is.
							String pathName = fileName;

							if (directory != null)
							{
								if (!"".equals(directory))
								{
									pathName = directory + "/" + fileName;
								}
							}

							AssetFileDescriptor assetFD = getAssets().openFd(pathName);
							assetTask.execute(assetFD);
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the task is dropped and
							// Audio339970ShowTrackInfoRunnable for the item is posted in its
							// place.
							e.printStackTrace();

							loadingTask = null;

							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Audio339970ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						FileInfoTask fileTask = new FileInfoTask(new Audio339970TrackInfoListener(this, item));
						loadingTask = fileTask;

						fileTask.execute(item.uri);
					}
				}
			}
			else
			{
				// No pending item, for instance after recreation without a lookup in progress: the
				// dialog is dismissed on the next loop pass and unable_to_get_track_info is shown.
				if (handler != null)
				{
					handler.post(new Audio339970TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Each time the menu opens, the submenu entries matching the stored shuffle and repeat
		// modes are checked.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null)
		{
			SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();

			if (shuffleSubmenu != null)
			{
				final Playlist.ShuffleMode mode = currentPlaylistMode();

				int shuffleModeItemId = ((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem selectedShuffleItem = shuffleSubmenu.findItem(shuffleModeItemId);

				if (selectedShuffleItem != null)
				{
					selectedShuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null)
		{
			SubMenu submenu = repeatModeItem.getSubMenu();

			if (submenu != null)
			{
				final Playlist.RepeatMode mode = currentRepeatMode();

				int itemId = R.id.repeat_mode_off;

				switch (mode)
				{
					case OFF:
					{
						itemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem selectedItem = submenu.findItem(itemId);

				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes equal the pending type: 1 ringtone, 2 notification, 3 alarm, as passed by
		// requestSaveToStorage. A grant continues with pendingTrackIndex; a denial or empty result
		// does nothing.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
			}
		}

		// Both pending fields are reset whatever the outcome, including unknown request codes
		// handled by the base class.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning from the background: if the manager's status is EXPANDED, expansion is
		// requested again; if SAVED, the stored file is loaded with the normal age limit; any
		// other status does nothing.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio339970_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(PLAYLIST_EXPIRATION_MILLISECS);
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
		retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a lookup runs, so onCreate's null check tells a pending
		// lookup from none.
		if (pendingItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(LAST_BAD7_HTML, lastFailedUrl);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is read from the live dialog view and only while the dialog is
		// showing; otherwise the field keeps its last value and is not written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(PLAYLIST_ISNT_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor waiting for a bind; serviceBindRequested is cleared
		// only in onStop.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a guard, and onStop unbinds it every
		// time, which keeps binds and unbinds paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receivers live from onStart to onStop, so broadcasts sent while stopped are missed; the
		// updateSeekBar call at the end of onStart catches up on the service state instead.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			audioFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, audioFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter PlaylistFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_LOADED");
			PlaylistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			PlaylistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_SAVED");
			PlaylistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			PlaylistFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.ERROR");
			PlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, PlaylistFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on the way out unless the manager is already saving or
		// expanding, which would write the file anyway.
		if (playlistExpandable && !Audio339970_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The sync task reads services that are unbound below, so it is cancelled first.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested)
		{
			// Unbinding only when a bind was requested. Calling unbindService for a connection that is not bound
			// throws.
			unbindService(audioConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		// Blinking starts again in onServiceConnected while the service is paused.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}

		if (statusLabel != null)
		{
			statusLabel.setVisibility(View.VISIBLE);
		}
		unbindService(cacheConnection);
		cacheBound = false;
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

		// Cleared so setTrackTitle and updateSeekBar look the views up again after the activity
		// restarts.
		titleView = null;

		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void setTrackTitle(String title)
	{
		// statusText is set before the view is touched, so the title survives in the instance
		// state even when the view is missing.
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setTimeCurrent(String time)
	{
		// The same label is the one the blink timer toggles while paused.
		if (statusLabel == null)
		{
			statusLabel = (TextView)findViewById(R.id.time_current);
		}

		if (statusLabel != null)
		{
			statusLabel.setText(time);
		}
	}

	private void setTimeTotal(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes draw the shuffle icon tinted with indicatorColor; SHUFFLE keeps
	 * the current drawable and tints it with accentColor, so the tint alone shows that shuffle is
	 * on.
	 */
	private void applyShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE, updates the icon and toasts a non-empty message. A null message, as from the
	 * options menu, shows no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String messageText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		if (audioService != null)
		{
			Playlist playlist = audioService.getPlaylist();

			if (playlist != null)
			{
				playlist.shuffleMode = mode;

				if (mode == Playlist.ShuffleMode.SHUFFLE)
				{
					// If the service's list already has the same order as the local one, for
					// example the same instance just shuffled above, it is not shuffled a second
					// time, which keeps the two orders equal.
					boolean fullRandom = true;

					if (this.playlist != null)
					{
						fullRandom = !playlist.hasSameOrder(this.playlist);
					}

					if (fullRandom)
					{
						playlist.shuffle();
					}
				}
			}
		}

		applyShuffleIcon(mode);

		SharedPreferences savedValues = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);

		if (savedValues != null)
		{
			SharedPreferences.Editor editor = savedValues.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so currentPlaylistMode sees the new value
				// immediately.
				editor.commit();
			}
		}

		if (messageText != null)
		{
			if (messageText.length() > 0)
			{
				showToast(messageText);
			}
		}
	}

	private Playlist.ShuffleMode currentPlaylistMode()
	{
		final SharedPreferences savedValues = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		Playlist.ShuffleMode mode = null;

		if (savedValues != null)
		{
			// Missing values default to SEQUENTIAL; a stored string that names no ShuffleMode
			// constant makes valueOf throw IllegalArgumentException.
			mode = Playlist.ShuffleMode.valueOf(savedValues.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void applyRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIcon != null)
		{
			// ONE_TRACK uses the repeat-one icon, the others the plain repeat icon; OFF and
			// unknown modes are tinted indicatorColor, ONE_TRACK and ALL_TRACKS accentColor.
			switch (mode)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service receives the mode through setRepeatMode rather than through a
	 * field on its playlist; the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String messageText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		applyRepeatIcon(mode);

		SharedPreferences savedValues = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);

		if (savedValues != null)
		{
			SharedPreferences.Editor editor = savedValues.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (messageText != null)
		{
			if (messageText.length() > 0)
			{
				showToast(messageText);
			}
		}
	}

	private Playlist.RepeatMode currentRepeatMode()
	{
		SharedPreferences savedValues = getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
		Playlist.RepeatMode mode = null;

		if (savedValues != null)
		{
			// Missing values default to OFF; a stored string that names no RepeatMode constant
			// makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(savedValues.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Null or empty text is ignored, so callers may pass a null message.
	 */
	private void showToast(String text)
	{
		if (text != null)
		{
			if (text.length() > 0)
			{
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
	}

	/**
	 * Second step of setting a sound: WRITE_EXTERNAL_STORAGE is needed. The type also serves as
	 * the permission request code, so onRequestPermissionsResult continues with the same type.
	 * Example: type 2 with the permission already granted calls setAsSound with TYPE_NOTIFICATION
	 * at once and clears the pending fields.
	 */
	private void requestSaveToStorage(int type, int trackIndex)
	{
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a dialog explains first; OK asks for the permission, while
			// the other button or a cancel drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio339970.this,
																  new String[]{permission},
																  pendingPermissionType);

								break;
							}
							default:
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;

								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			}
		}
		else
		{
			switch (type)
			{
				case 1:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50; the answer
	 * returns in onActivityResult, which either continues or clears the pending request.
	 */
	private void requestWriteSettings(final int type, final int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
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

					default:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;

						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument.
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Walks every playlist item in the background: saved entries whose file is missing are marked
	 * unsaved, queued downloads restart when auto-download is on, and play states are corrected to
	 * match the service. It returns whether any entry changed, so onPostExecute can redraw the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute; the task reads the playlist and both services from
		 * it.
		 */
		Audio339970 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean needRefresh = false;

			// The fields are read once, so a playlist or service replaced during the run is not
			// seen by this pass.
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;

			if ((playlist != null) && (cacheService != null))
			{
				// shouldClean comes from isCacheEnabled; when it is false no file is checked,
				// fileExists stays false, and each saved entry is marked unsaved.
				boolean shouldClean = CacheSettings.isCacheEnabled();
				boolean shouldResume = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					// now tells whether the service plays this playlist; when it does not,
					// AudioItem.empty() stands in as the current item.
					boolean now = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = now ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					// The loop stops early once the task is cancelled, for instance when a new
					// playlist starts a fresh sync.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String URI = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (cacheService.hasItem(URI))
							{
								CacheItem cacheItem = cacheService.getItem(URI);

								if (cacheItem.saved)
								{
									boolean fileExists = false;

									if (shouldClean)
									{
										// Check for missing or outdated entries
										if (cacheService != null)
										{
											if ((URI != null) && (URI.length() > 0))
											{
												File file = new File(cacheService.getItemPath(URI));

												if (file.exists())
												{
													fileExists = true;
												}
											}
										}
									}

									if (!fileExists)
									{
										cacheService.setItemSaved(URI, false);
										needRefresh = true;
									}
								}

								CacheItem.CacheState itemState = cacheItem.state;

								// A queued entry resumes downloading only for downloadable items
								// that are not live streams, and always without autoplay.
								if (shouldResume && (itemState == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable())
									{
										if (!item.type.isLiveStream())
										{
											cacheService.downloadFile(item.uri,
																		   false,
																		   false);
										}
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING entry is reset to STOPPED unless it
									// is the current track of the playlist the service is playing.
									if (!(now && isCurrent))
									{
										cacheService.setItemState(URI, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}

							// The current track's entry is taken from the live player: STREAMING
							// or PLAYING while playing, PAUSED while paused; a stopped player
							// leaves the entry as it is.
							if (now)
							{
								if (isCurrent)
								{
									if (audioService.isPlaying())
									{
										if (audioService.isStreaming())
										{
											cacheService.setItemState(URI, CacheItem.CacheState.STREAMING);
										}
										else
										{
											cacheService.setItemState(URI, CacheItem.CacheState.PLAYING);
										}

										needRefresh = true;
									}
									else if (audioService.isPaused())
									{
										cacheService.setItemState(URI, CacheItem.CacheState.PAUSED);
										needRefresh = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the saved-file check runs; play states are
					// not touched.
					int count = playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String URI = item.uri;

							if (cacheService.hasItem(URI))
							{
								CacheItem cacheItem = cacheService.getItem(URI);

								if (cacheItem.saved)
								{
									boolean fileExists = false;

									if (shouldClean)
									{
										// Check for missing or outdated entries
										if (cacheService != null)
										{
											if ((URI != null) && (URI.length() > 0))
											{
												File file = new File(cacheService.getItemPath(URI));

												if (file.exists())
												{
													fileExists = true;
												}
											}
										}
									}

									if (!fileExists)
									{
										cacheService.setItemSaved(URI, false);
										needRefresh = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(needRefresh);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean boolResult = (Boolean)result;

			// A cancelled task skips the redraw, since a newer task or onStop has replaced it.
			if (!isCancelled())
			{
				if (boolResult)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * With the menu present the spinner shows now and the flag is cleared so it is not replayed;
	 * otherwise refreshSpinning remembers the request for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshSpinning = false;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
	 * Ringtone entries and ringtone requests depend on this.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Before API 23 (M), WRITE_SETTINGS needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * Asks the manager to load PLAYLIST_FILE if it is no older than maxAge; the answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent loadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.LOAD", null, this, Audio339970_PlaylistManager.class);
		loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	/**
	 * Builds a playlist shell with this activity's id and stored modes, hands it to the manager
	 * through its static setCurrentPlaylist, then sends the resource ids so the manager fills it
	 * and saves it to PLAYLIST_FILE. The result arrives as PLAYLIST_EXPANDED, which stops the
	 * spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339970_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = PLAYLIST_PATH;

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentPlaylistMode();
		expander.repeatMode = currentRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio339970_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339970_track_files);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339970_track_titles);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339970_track_descriptions);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339970_track_types);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshSpinner();
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION means no row is fully visible; 0 is stored so refreshList scrolls to the
			// top.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION means no row is fully visible. 0 is stored so refreshList scrolls to the top.
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
			{
				firstVisiblePosition = 0;
			}

			final SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);

			if (savedValues != null)
			{
				final SharedPreferences.Editor editor = savedValues.edit();

				if (editor != null)
				{
					editor.putInt(LIST_INDEX, firstVisiblePosition);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The seek bar is looked up on each call and enabled only when the service plays this
	 * playlist. Max, progress and both labels then come from the service, -1 showing as 0:00, and
	 * the once-a-second poller starts while playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingOurPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// A null titleView means the title has not been taken from the service since
					// the views were cleared, so it is read now.
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);

						setTimeCurrent(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);

						setTimeCurrent("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTimeTotal(TimeFormatter.format(duration));
					}
					else
					{
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener seeks only while this playlist is playing; the elapsed label
				// follows a user drag even when no seek is sent.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBarParam, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingOurPlaylist())
								{
									audioService.seekTo(progress);
								}

								setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBarParam)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBarParam)
					{

					}
				});

				// Shows pause while playing and play otherwise.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * False when the service or the local playlist is missing; otherwise Playlist.isSameAs
	 * decides.
	 */
	private boolean isPlayingOurPlaylist()
	{
		boolean playingPlaylist = false;

		if (audioService != null)
		{
			if (playlist != null)
			{
				playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
			}
		}

		return playingPlaylist;
	}

	private void updatePlayPauseButtons(boolean show)
	{
		// Pause is shown only while this playlist is playing; in every other case play is shown
		// and pause hidden.
		show = show && isPlayingOurPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (show)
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
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.action.SAVE", null, this, Audio339970_PlaylistManager.class);
		saveIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

		// The playlist passes through the manager's static slot before the SAVE intent, the same
		// hand-over expandPlaylist uses.
		Audio339970_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * The adapter is created on the first call, with this activity as context, menu listener and
	 * click listener, and afterwards only gets the new playlist. The list then scrolls to
	 * LIST_INDEX, or 0 when none was stored.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		else if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio339970));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);

		if (savedValues != null)
		{
			int index = savedValues.getInt(LIST_INDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// A pending start plays track 0 when the service is stopped, or paused on another
		// playlist; a service playing something else is left alone. The flag is cleared either
		// way.
		if (expandPending && (playlist != null) && (audioService != null))
		{
			boolean isOurs = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !isOurs))
			{
				playTrack(0);
			}

			expandPending = false;
		}
	}

	// Hands the given playlist to the audio service, keeping the current track in sync.
	private void attachPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// If the service's playlist does not match the old local one but is the same list
				// as the new one, the service's current track is found in the new list and made
				// current there; a service on an unrelated list makes this return without
				// attaching.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int position = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only if that row still holds the playing
					// item; otherwise the item is looked up in the new list, first as an item,
					// then by URI.
					if ((position == -1) || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							position = newPlaylist.indexOf(currentItem);

							if (position == -1)
							{
								position = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							position = -1;
						}
					}

					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}

				// The new list takes the service's playback state whenever the service had a
				// playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			// trackIndex is reset to 0 after the hand-over, as at the other setPlaylist calls.
			audioService.setPlaylist(newPlaylist);

			audioService.trackIndex = 0;
		}
	}

	/**
	 * Selects position locally and, if the adapter has an item there, gives the playlist to the
	 * service and sends a play intent for that index. Without a live connection it binds with the
	 * same intent, and onServiceConnected refreshes the seek bar later.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(),
											   null,
											   this,
											   audioService.getClass());
				playIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);

				startService(playIntent);
				// Cleared so updateSeekBar reads the new title from the service.
				titleView = null;

				if (!serviceBound)
				{
					serviceBindRequested = true;
					bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Called by the lookup listeners and from onPrepareDialog. The lookup state is cleared at
	 * once; the dialog work is posted to the main thread, where the wait dialog closes, the info
	 * fields are rebuilt and dialog 2 opens.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		loadingTask = null;

		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String infoText;

					// Only a real lookup result adds stream details. DownloadResult.empty() gives
					// just the item title and an empty info block.
					if ((result != null) && (result != DownloadResult.empty()))
					{
						// Example: item title "T" and song title "S" give "T", two line
						// separators, then "S"; an empty song title leaves just "T".
						String separator = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + separator + separator + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// The stream info block lists status, current and unique listeners, peak,
						// maximum and bitrate, one per line; online 0 means offline.
						String siteStatus = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate, result.bitrate);

						infoText = siteStatus + separator +
								   listeners + separator +
								   peakListeners + separator +
								   maxListeners + separator +
								   bitRate;
					}
					else
					{
						trackInfoTitle = item.title;
						infoText = "";
					}

					// Artist, album and year are always blanked here, so their sections stay
					// hidden; the description comes from the item itself.
					trackInfoShoutcast = infoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					hasNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null URI that differs from lastFailedUrl; a null URI is never new, and a null
	 * lastFailedUrl makes any non-null URI new.
	 */
	private boolean hasNewUrl(String newUrl)
	{
		boolean newContent = false;

		if ((newUrl != null) && !newUrl.equals(lastFailedUrl))
		{
			newContent = true;
		}

		return newContent;
	}

	/**
	 * Each entry uses the row position as item id and the action as group id, matching the cases
	 * in onContextItemSelected. Invalid positions add nothing, and the info entry needs an item at
	 * that row.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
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

				if (showRingtoneItem)
				{
					// The ringtone entry is offered only on devices with a phone.
					if (hasCellularPhone())
					{
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}

				if (showNotificationItem)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (showAlarmItem)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (showShareItem)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * With -1, the accent is the toolbar theme's text color; without a toolbar theme the previous
	 * accentColor stays. indicatorColor is the theme's secondary text color derived from the
	 * accent, or the accent itself without a theme.
	 */
	private void applyThemeColors(int accentColor)
	{
		if (accentColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

				this.accentColor = accentColor;
			}
		}
		else
		{
			this.accentColor = accentColor;
		}

		indicatorColor = this.accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
														 this.accentColor);
		}

		// Play button
		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Title
		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		// Current time
		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}

		// Prev button
		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Next button
		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle indicator
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat indicator
		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time
		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Needs mounted external storage and a valid index. Live streams are refused; ringtones also
	 * need a phone, notification and alarm sounds do not. SetRingtoneService does the work, given
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		boolean mounted = false;
		String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			mounted = true;
		}

		if (mounted)
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if ((hasCellularPhone()) || (type != RingtoneManager.TYPE_RINGTONE))
					{
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
						startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);

						startService(startIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		eventName();
		getString(R.string.Audio339970_activity_title);
	}

	/**
	 * Only the three RingtoneManager types map to a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type)
	{
		int idString = 0;

		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				idString = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE:
			{
				idString = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				idString = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(idString);
	}

	/**
	 * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; without artist, album
	 * and year it is just "T". A remote item appends a space and its URI; without a title the URI
	 * alone is used. Non-empty text is wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item)
	{
		String details = "";

		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) ? (artist.length() > 0) : false);
				boolean hasAlbum = ((album != null) ? (album.length() > 0) : false);
				boolean hasYear = ((year != null) ? (year.length() > 0) : false);

				details = item.title;

				if (hasArtist || hasAlbum || hasYear)
				{
					details += " (";

					if (hasArtist)
					{
						details += artist;

						if (hasAlbum)
						{
							details += ", " + album;
						}

						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							details += album;

							if (hasYear)
							{
								details += ", " + year;
							}
						}
						else if (hasYear)
						{
							details += year;
						}
					}

					details += ")";
				}

				if (item.isRemote())
				{
					if (details.length() > 0)
					{
						details += " ";
					}

					String uri = item.uri;
					details += uri;
				}
			}
			else if ((item.uri != null) ? item.uri.length() > 0 : false)
			{
				String uri = item.uri;
				details = uri;
			}
		}

		// An empty text lets the caller fall back to the app name.
		return (details.length() > 0) ? getString(R.string.listening_to, details) : "";
	}

	/**
	 * Handles the manager's answers. LOADED and EXPANDED adopt the manager's static playlist with
	 * the stored modes, hand it to the service, redraw and restart the cache sync; NOT_LOADED
	 * falls back to expanding, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// wasPlaying is true when the service has no playlist or the same one; only then
				// is the service's playlist replaced after the new list is attached.
				boolean wasPlaying = false;

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist))
					{
						wasPlaying = true;
					}
				}

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

				Playlist newPlaylist = Audio339970_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);

					refreshList();

					// the list can arrive after the cache connection
					if (cacheService != null)
					{
						if (cacheSyncTask != null)
						{
							cacheSyncTask.cancel(true);
						}

						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio339970.this;
						cacheSyncTask.execute();
					}

					applyShuffleIcon(currentPlaylistMode());
					applyRepeatIcon(currentRepeatMode());

					// Only the load path saves here; an expand request already asked the manager
					// to save after expanding.
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();

					// A paused service on this playlist starts the blinking label, as
					// onServiceConnected does.
					if (audioService != null)
					{
						if (isPlayingOurPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
								{
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = false;

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if ((servicePlaylist == null) || servicePlaylist.isSameAs(playlist))
					{
						wasPlaying = true;
					}
				}

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

				Playlist newPlaylist = Audio339970_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);

					refreshList();

					if (cacheService != null)
					{
						if (cacheSyncTask != null)
						{
							cacheSyncTask.cancel(true);
						}

						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio339970.this;
						cacheSyncTask.execute();
					}

					applyShuffleIcon(currentPlaylistMode());
					applyRepeatIcon(currentRepeatMode());

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// The spinner stops after every expand answer, even when no playlist came back.
				stopRefreshSpinner();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339970.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusValue = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");

				if (statusValue != null)
				{
					// The status extra holds a PlaylistStatus name; only an expand error changes
					// anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}

						case ERROR_LOADING:
						case ERROR_SAVING:
						{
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

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so playback started
	 * from another screen does not touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingOurPlaylist())
			{
				return;
			}

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
			{
				String playerState = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

				// Stopped resets the bar and label, shows play and clears a title other than
				// no_track; Preparing shows the new title and pause; Playing refreshes the bar and
				// restarts the poller; Paused shows play and starts blinking. The list redraws
				// after each state.
				switch (AudioService.PlaybackState.valueOf(playerState))
				{
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeCurrent("0:00");

						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							if (statusLabel != null)
							{
								blinkTimer.stop();
								statusLabel.setVisibility(View.VISIBLE);
							}
						}

						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null)
						{
							if (statusLabel != null)
							{
								blinkTimer.stop();
								statusLabel.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeCurrent("0:00");

						break;
					}

					case Playing:
					{
						updateSeekBar();

						updatePlayPauseButtons(true);

						if (blinkTimer != null)
						{
							if (statusLabel != null)
							{
								blinkTimer.stop();
								statusLabel.setVisibility(View.VISIBLE);
							}
						}

						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}

						break;
					}
				}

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
					// The position extra defaults to 0 when missing; the label is formatted from
					// the same value.
					int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

				// A non-empty text is replaced by an empty one while the service is stopped and
				// the title already shows something other than no_track; an empty or missing text
				// shows no_track.
				if ((nowPlaying != null) && (nowPlaying.length() != 0))
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									nowPlaying = "";
								}
							}
						}
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");

				// A service error message replaces the title; a missing message leaves the title
				// unchanged.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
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

}
