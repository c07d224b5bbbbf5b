/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * drives playback through a bound AudioService, while a bound AudioCacheService tracks cached
 * files. Playlists come from resource arrays or from Audio340039_PlaylistManager, which is started
 * with LOAD, EXPAND or SAVE intents and answers by broadcast. onStart binds both services and
 * registers the broadcast receivers, and onStop undoes each step, clearing the cache service field
 * and the cached seek bar and title views. Shuffle and repeat choices persist in shared
 * preferences, and ringtone requests run a permission flow that keeps its target in
 * pendingRequestCode and pendingTrackIndex.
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
 * Serves as the click listener for the control buttons and as the adapter's row click and context
 * menu listener, so taps on rows and buttons all land in this class.
 */
public class Audio340039 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; shouldShowAds asks it whether ads may show.
	 */
	private static AdPolicy andromoHelper = new AdPolicy();

	/**
	 * Dialog id for the finished track information dialog, built in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private static final int MENU_ITEM_TRACK_INFORMATION = 2;
	/**
	 * Dialog id for the progress dialog; preparing this dialog is what starts the track
	 * information fetch.
	 */
	private static final int MENU_ITEM_GETTING_TRACK_INFO = 3;

	/**
	 * Preferences file for the shuffle and repeat modes; the list scroll position and playback
	 * state go to getPreferences instead.
	 */
	private static final String SHARED_PREFERENCES_CLASS = "com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity";
	/**
	 * Key under which the shuffle mode's enum name is stored; getShuffleMode reads it back with
	 * valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Key for the repeat mode's enum name, read back by getRepeatMode.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Request codes 1 to 3 name the sound to set and travel through requestPermissions, so
	 * checkPermissionAndSetRingtone and onRequestPermissionsResult can map them to RingtoneManager
	 * types.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Playlist shown in the list; after onServiceConnected it can be the very object the service
	 * holds, so changes to it are seen by the service as well.
	 */
	private Playlist playlist;
	private PlaylistLoader pendingLoader;
	/**
	 * With pendingTrackIndex, the sound request waiting on a permission answer; -1 in either means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int backgroundColor;
	/**
	 * Tint for buttons, labels and active mode icons; applyThemeColors replaces this starting
	 * value.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat icons, derived from primaryColor in applyThemeColors.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Refresh action item; null until the options menu is built or when the refresh item is
	 * removed, in which case spinner calls only record the request.
	 */
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps the refresh item; set true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the spinner was asked for before the refresh item existed, so onCreateOptionsMenu
	 * can show it; also saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * When true, the first track plays once the service connects or the list is refreshed with a
	 * bound service; onCreate starts it false.
	 */
	private boolean shouldExpandPlaylist;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceBindRequested marks a
	 * bindService call already made; together they keep onStart and playTrack from binding twice
	 * and tell onStop whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	/**
	 * These flags gate the ringtone, notification, alarm and share context items and the share
	 * action; all start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Resource id handed to ThemeColors.getAppName for the fallback share text; onCreate fills it
	 * from ThemeColors.getThemeId while it is still -1.
	 */
	int fallbackTitleRes = -1;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private CacheSyncTask cacheTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Blink phase: each blink tick sets the label's visibility from it and then flips it.
	 */
	private boolean blinkVisible = false;

	private boolean retainingConfig;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the last one.
	 */
	private Toast toast = null;

	/**
	 * Track information shown in the info dialog; these fields are saved in onSaveInstanceState
	 * and restored in onCreate so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched; saved as a parcelable, and after recreation its
	 * presence counts as pending track info in onCreate.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * Task fetching track information; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL compared by isNewUrl to decide whether a live stream's information is fetched again;
	 * saved and restored under the key LastBad7Html.
	 */
	volatile String lastUrl;
	/**
	 * Text last passed to setTrackTitle, kept even when the title view is missing and restored in
	 * onCreate.
	 */
	private String statusText;
	/**
	 * True while the track information dialog is meant to be open; its OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * On connection it takes the service instance, syncs the seek bar and reconciles the two
	 * playlists: the service's copy is adopted when both are the same playlist, and a service
	 * without tracks is handed this one.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries the service through serviceReference.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Runs before the reconciliation below, so it compares the service's playlist with the
			// activity's as they stood when the connection arrived.
			bindSeekBar();

			// Paused on this playlist means the time label should flash; stopBlinkTimer is the
			// method that starts the blink helper.
			if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				stopBlinkTimer();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Adopting the service's object shares its current index and playback state
					// with the list rows.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						// The service's trackIndex goes to 0 and autoplay is turned off here too,
						// even though the service keeps its own playlist.
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// A service with no playlist or an empty one is given this one; like every
					// setPlaylist call in this class, it is followed by trackIndex = 0.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A first-track start requested before the connection runs now, once.
				if (shouldExpandPlaylist)
				{
					playTrack(0);
					shouldExpandPlaylist = false;
				}
			}

			// Refreshes the shuffle and repeat icons now that the service is known.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection it queues the load of the cache file and starts a CacheSyncTask; the playlist
	 * receiver starts another one when a playlist arrives later.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.queueLoad("Audio340039_cache.dat");
			// A task already held in cacheTask is left running rather than replaced.
			if (cacheTask == null)
			{
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio340039.this;
				cacheTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// pendingLoader is dropped together with the service connection.
			pendingLoader = null;
		}
	};

	/**
	 * Each tick of the blink helper toggles the current time label, so the label flashes while the
	 * helper runs.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Shows the label when blinkVisible is true and then flips the flag, so ticks
				// alternate between visible and hidden.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player once a second: it posts itself again only while the service reports
	 * playing, so polling ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Nothing to poll before the service connects or once onStop has cleared the seek bar.
			if (audioService == null)
			{
				return;
			}

			if (seekBar == null)
			{
				return;
			}

			int position = audioService.getPosition();

			// The service reports -1 for no position; the label then reads 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
			{
				// A 1000 ms delay gives one update per second.
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Checks the cache entries of the playlist against the files on disk and the player state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Set by whoever creates the task, before execute; doInBackground reads this activity's
		 * fields from the worker thread.
		 */
		Audio340039 activity;

		/**
		 * Runs on a worker thread. For each item with a cache entry it clears the saved flag when
		 * the file is gone or caching is off, starts queued downloads when auto download is on,
		 * and moves stale PLAYING or STREAMING entries to STOPPED; then it writes the player's
		 * state onto the current item. Returns whether any entry changed, which onPostExecute uses
		 * to decide on a redraw.
		 */
		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			boolean modified = false;
			// Fields are copied once, so a playlist or service swapped during the run does not
			// change what this pass checks.
			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;

			if ((playlist != null) && (audioCacheService != null))
			{
				boolean keepFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					// Only when the service holds this same playlist can an item be the one
					// playing; otherwise currentItem is AudioItem.empty() for the comparisons
					// below.
					boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int n = playlist.size();

					// Cancellation is checked between items, so a cancelled task stops at the next
					// item.
					for (int i = 0; (i < n) && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							// Check for deleted files.

							if (audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = audioCacheService.getItem(url);

								// A saved entry stays saved only when caching is on and its file
								// exists. For example, with caching turned off the flag is cleared
								// even though the file is still on disk.
								if (cacheItem.saved && !(keepFiles && (url != null) && (url.length() > 0) && new File(audioCacheService.getItemPath(url)).exists()))
								{
									audioCacheService.setItemSaved(url, false);
									modified = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only for downloadable items
								// that are not live streams.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										audioCacheService.downloadFile(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark left on an item that is not the
									// one now playing from this playlist becomes STOPPED.
									if (!isActivePlaylist || !isCurrentItem)
									{
										audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The current item's state follows the player: playing while streaming
							// gives STREAMING, playing otherwise gives PLAYING, and paused gives
							// PAUSED.
							if (isActivePlaylist && isCurrentItem)
							{
								CacheItem.CacheState newState;

								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// Neither playing nor paused, for example stopped: the entry
									// is left as it is.
									if (!audioService.isPaused())
									{
										continue;
									}

									newState = CacheItem.CacheState.PAUSED;
								}

								// The state is written and counted as a change even when it
								// already had that value, so a playing or paused current item
								// makes each run redraw the list.
								audioCacheService.setItemState(url, newState);
								modified = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player only the deleted-file check runs.
					int n = playlist.size();

					for (int i = 0; (i < n) && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;

							// Check for deleted files.

							if (audioCacheService.hasItem(url) && audioCacheService.getItem(url).saved
									&& !(keepFiles && (url != null) && (url.length() > 0) && new File(audioCacheService.getItemPath(url)).exists()))
							{
								audioCacheService.setItemSaved(url, false);
								modified = true;
							}
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; the adapter is redrawn only for an uncancelled run that changed
		 * something, and only while the list view exists.
		 */
		@Override
		protected final void onPostExecute(Boolean modified)
		{
			if (!isCancelled() && modified && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the player's broadcasts; registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// another playlist's playback does not touch these controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

				// The state extra must name an AudioService.PlaybackState; valueOf throws on null
				// or an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// Preparing: show the service's now-playing text and the pause button, end the
					// blinking and set progress to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						startBlinkTimer();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}

					// Stopped: progress reset, play button shown, blinking ended; the title is
					// cleared unless it already reads no_track, which is kept.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						startBlinkTimer();

						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitle("");
						}

						break;
					}

					// Playing: bindSeekBar reloads duration and position and starts the one-second
					// polling.
					case Playing:
					{
						bindSeekBar();
						updatePlayPauseButtons(true);
						startBlinkTimer();
						break;
					}

					// Paused: play button shown and the time label flashes.
					case Paused:
					{
						updatePlayPauseButtons(false);
						stopBlinkTimer();
						break;
					}

					default:
					{
						break;
					}
				}

				// Every state change redraws the rows so they reflect the new state.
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
					// A missing extra reads as position 0.
					int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

				// An empty or missing text falls back to no_track.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// While stopped, a new text is blanked unless the title shows no_track, which
					// keeps the title cleared by the Stopped case.
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without one changes nothing.
				String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");

				if (text != null)
				{
					setTrackTitle(text);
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

	/**
	 * Builds the listening_to line from the item's tags. For example, title "T", artist "X" and
	 * album "Y" give "T (X, Y)". With only a year it gives "T (year)". When showUrl holds, a space
	 * and the url follow. With no title the url alone is used, and with neither the result is "".
	 */
	private String nowPlayingText(AudioItem item)
	{
		String status;
		String text = "";

		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					// Tags follow in the order artist, album, year, joined by commas; with album A
					// and year N but no artist the result is T (A, N).
					text = item.title + " (";

					if (hasArtist)
					{
						text += artist;

						if (hasAlbum)
						{
							text += ", " + album;
						}

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}
				else
				{
					// A title with no tags is used alone.
					text = item.title;
				}

				// For remote items the uri is appended after a space, whatever tags were found.
				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				// Without a title the uri stands alone, remote or not.
				text = item.uri;
			}
		}

		// Non-empty text is wrapped in the listening_to string; a null item, or one with neither
		// title nor uri, gives an empty string.
		status = (text.length() > 0) ? getString(R.string.listening_to, text) : "";
		return status;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * an extra. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.action.LOAD", null, this, Audio340039_PlaylistManager.class);

		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340039_playlist.json");
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Receives the playlist manager's broadcasts. Loaded and expanded playlists replace the shown
	 * one, take the stored shuffle and repeat modes, go to the service and trigger a fresh cache
	 * sync; a failed load turns into an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced: the service later gets the new
				// list only if it exists and holds no playlist or the one shown until now.
				boolean attachToService = true;

				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
				{
					attachToService = false;
				}

				// Stored modes override those in the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio340039_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// attachPlaylistToService hands the list over unless the service holds a
					// different playlist; the attachToService branch below repeats the handover
					// for the case decided above.
					attachPlaylistToService(playlist);
					refreshList();
					// The list can arrive after the cache connection, so it is synced again here.
					if (audioCacheService != null)
					{
						if (cacheTask != null)
						{
							cacheTask.cancel(true);
						}
						cacheTask = new CacheSyncTask();
						cacheTask.activity = Audio340039.this;
						cacheTask.execute();
					}
					updateModeIcons();
					// A loaded list is written back through the manager straight away.
					savePlaylist();

					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					// The seek bar and blinking are set up again for the new list.
					bindSeekBar();

					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						stopBlinkTimer();
					}
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist: build it from the resource arrays through the manager, which
				// answers with PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except nothing is saved here, because the expand
				// request already asked the manager to save, and the spinner stops even when no
				// playlist came back.
				boolean attachToService = true;

				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
				{
					attachToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio340039_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					if (audioCacheService != null)
					{
						if (cacheTask != null)
						{
							cacheTask.cancel(true);
						}
						cacheTask = new CacheSyncTask();
						cacheTask.activity = Audio340039.this;
						cacheTask.execute();
					}
					updateModeIcons();

					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				hideRefreshSpinner();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds a PlaylistStatus name; of the statuses, only
				// ERROR_EXPANDING has an effect, stopping the spinner.
				String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							hideRefreshSpinner();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the index of the track the service is playing.
	 */
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Without a service or a list there is nothing to hand over.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.prepare();

				// Callers set the playlist field to newPlaylist first, so this asks whether the
				// service's list matches the new one; if it does, the index is not recomputed.
				if (!servicePlaylist.matches(playlist))
				{
					// A service busy with a different playlist keeps it.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is kept when it points at the item the service is
					// playing; otherwise that item is looked up in the new list, first as an item
					// and then by uri.
					int currentIndex = servicePlaylist.getCurrentIndex();

					if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's own index alone.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list inherits the service's playback state, so the rows can show it.
				newPlaylist.playbackState = audioService.getState();
			}

			// A service with no playlist is simply given the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	private boolean hasCachedFile(String url)
	{
		return (audioCacheService != null) && (url != null) && (url.length() > 0) && new File(audioCacheService.getItemPath(url)).exists();
	}

	/**
	 * True for a url other than lastUrl; a null url gives false.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null) && !url.equals(lastUrl);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service and starts its play action at the
					// list's current index, or 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
					startService(intent);

					eventName(); getString(R.string.Audio340039_activity_title);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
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
			else if (id == R.id.next)
			{
				// Same split as prev, advancing with the MANUAL reason.
				if (isPlayingThisPlaylist())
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
			else if (id == R.id.indicator_shuffle)
			{
				// Two-state toggle: SEQUENTIAL turns on SHUFFLE, and any other mode goes back to
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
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

					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * True when the service's playlist is the same as this one, whether or not it is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 no separate grant is needed, so this is true; from then on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean isOk = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			isOk = Settings.System.canWrite(this);
		}

		return isOk;
	}

	/**
	 * Reports a phone unless the telephony manager says PHONE_TYPE_NONE; a missing manager counts
	 * as a phone.
	 */
	private boolean isPhoneDevice()
	{
		boolean isPhone = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null)
		{
			isPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return isPhone;
	}

	/**
	 * With the refresh item present its action view becomes the progress layout; without it the
	 * request is remembered in refreshSpinning until onCreateOptionsMenu.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any remembered request.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshSpinning = false;
	}

	/**
	 * Ends the flashing of the time label; the player receiver uses it for the preparing, playing
	 * and stopped states.
	 */
	private void startBlinkTimer()
	{
		if ((blinkHelper != null) && (currentTimeView != null))
		{
			// The label is forced visible so it shows steadily once blinking ends.
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blink helper so the time label flashes; used when playback of this playlist is
	 * paused.
	 */
	private void stopBlinkTimer()
	{
		if (blinkHelper != null)
		{
			blinkHelper.start();
		}
	}

	/**
	 * The seek bar is looked up again when onStop has cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Looks the seek bar up afresh and enables it only while the service holds this playlist. With
	 * a loaded track it sets the maximum to the duration, fills both time labels, starts polling
	 * while playing and installs a listener that seeks on user drags; without a track progress
	 * goes to zero. Otherwise the bar is disabled.
	 */
	private void bindSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is filled only when no title view is cached; playTrack and onStop
					// clear that cache, so the title is refreshed after either.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String status;

					if (position != -1)
					{
						seekBar.setProgress(position);
						status = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						status = "0:00";
					}

					setCurrentTime(status);

					int duration = audioService.getDuration();

					// A duration of -1 shows as 0:00.
					if (duration != -1)
					{
						status = TimeFormatter.format(duration);
					}
					else
					{
						status = "0:00";
					}

					setTotalTime(status);

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when the service holds this playlist; the
						// label follows the thumb either way.
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Buttons are matched to the player's state at bind time.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows pause only while playing with the service holding this playlist, and play otherwise;
	 * each button is looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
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
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The item id is the row position and the group id picks the action: 1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 track info, 11 download with AUTOPLAY, 12 download, 13
	 * cancel download, 14 and 15 play, 16 pause, 17 stop, 18 restart from zero, 19 delete the
	 * cached file. Other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		// Items without a row position belong to the superclass.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 1:
			{
				if (ringtoneMenuEnabled)
				{
					// Without the write-settings grant the user is sent to the system screen
					// first; the request code and row are kept for when they return.
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(PERMISSION_REQUEST_SET_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					}
				}

				break;
			}

			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}

				break;
			}

			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionAndSetRingtone(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
					}
				}

				break;
			}

			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							String content = nowPlayingText(audioItem);

							// An item yielding no text is shared as listening to the app's name.
							if (content.length() == 0)
							{
								content = getString(R.string.listening_to, ThemeColors.getAppName(this, fallbackTitleRes));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, content);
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
					}
				}

				break;
			}

			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Showing the progress dialog runs onPrepareDialog, which starts the fetch
						// for pendingItem.
						pendingItem = audioItem;
						showDialog(MENU_ITEM_GETTING_TRACK_INFO);
					}
				}

				break;
			}

			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A bound cache service downloads directly; otherwise the service is
						// started with a DOWNLOAD intent carrying the uri and AUTOPLAY true.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
							startService(intent);
						}

						eventName(); getString(R.string.Audio340039_activity_title);
					}
				}

				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Same as group 11 but with AUTOPLAY false on the intent path.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri, false, false);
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

				break;
			}

			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14:
			case 15:
			{
				playTrack(position);
				eventName(); getString(R.string.Audio340039_activity_title);
				break;
			}

			case 16:
			{
				// Pause playback.

				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					// Reached only when the row is the current track of this playlist in the
					// service; the stop group below uses the same test.
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case 17:
			{
				// Stop playback.

				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case 18:
			{
				if ((audioService != null) && (playlist != null))
				{
					// Reset track position to beginning.

					boolean updated = false;

					// For the current track the player seeks to 0 and the cached progress is
					// cleared; for any other row only the cached progress is cleared, which needs
					// the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}

						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						// Deletes through the bound cache service or, when unbound, with a DELETE
						// intent.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Every handled group reports the item as consumed, even when its action did nothing.
		return true;
	}

	/**
	 * Builds a row's context menu, using the row position as every item id and the group id to
	 * name the action that onContextItemSelected runs. A position outside the playlist gets no
	 * items.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item appears only on devices with telephony.
			if (ringtoneMenuEnabled && isPhoneDevice())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Back from the system write-settings screen: with the grant now given, the remembered sound
	 * request continues; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS:
			{
				if (canWriteSettings())
				{
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved track information and
	 * flags, then gets a playlist: an expandable one is loaded through the manager, any other is
	 * built from resource arrays at once, and while the manager is already busy it only waits for
	 * the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio340039_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			// NO_ID leaves the inflated controls' root with the id from its own layout.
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

		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);

		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not alter the RecyclerView's own size, so it can skip re-measuring on
		// updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTitleRes == -1)
		{
			fallbackTitleRes = ThemeColors.getThemeId(this);
		}

		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			// A pending fetch counts as pending track info even if the dialog was not open.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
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
				// The last title text is shown again.
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		shouldExpandPlaylist = false;

		// When the manager is already loading, its answer arrives by broadcast once onStart
		// registers the receiver.
		if (!Audio340039_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio340039_track_types, R.array.Audio340039_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Reload at once while track info is shown or pending.

				long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;

				// 86400000 ms is 24 hours: with no info dialog a saved copy up to a day old is
				// requested, while a shown or pending dialog passes 0.
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				// The same id that expandPlaylist gives its playlist.
				builder.id = "Audio340039/playlist_817945_548182_340039";

				builder = builder.fromResources(this,
					R.array.Audio340039_track_files,
					R.array.Audio340039_track_titles,
					R.array.Audio340039_track_descriptions,
					R.array.Audio340039_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				// A non-expandable playlist is ready now, so the list is filled without the
				// manager.
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// After recreation these flags come from the saved state, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio340039_track_types, R.array.Audio340039_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio340039_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colors from the theme.
		applyThemeColors(-1);
	}

	/**
	 * Sets primaryColor from controlColor, or from the toolbar theme's text color when it is -1,
	 * derives secondaryColor from the theme, and tints the controls: primary for buttons and
	 * labels, secondary for the shuffle and repeat indicators. With -1 and no toolbar theme,
	 * primaryColor keeps its earlier value.
	 */
	private void applyThemeColors(int controlColor)
	{
		if (controlColor == -1)
		{
			int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (attributeId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attributeId));
			}
		}
		else
		{
			primaryColor = controlColor;
		}

		// Without a toolbar theme the secondary color equals the primary.
		secondaryColor = primaryColor;

		int attributeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (attributeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attributeId), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * A background of -1 leaves the controls' background as it was; the control color is passed on
	 * in every case.
	 */
	@Override
	protected final void applyColors(int background, int controlColor)
	{
		if (background != -1)
		{
			backgroundColor = background;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(controlColor);
	}

	/**
	 * Creates the two managed dialogs the first time showDialog asks for each.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case MENU_ITEM_TRACK_INFORMATION:
			{
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			case MENU_ITEM_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and forgets the item; the dialog is removed
						// so it is not reused.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(MENU_ITEM_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Runs on every showDialog. For the info dialog each section (artist, album, year,
	 * trackInfoShoutcast, description) is shown with its heading and line when non-empty and
	 * hidden otherwise. For the progress dialog it starts the fetch that fits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case MENU_ITEM_TRACK_INFORMATION:
			{
				TextView textView;
				View headingView;
				View lineView;

				// Nothing to fill when the info is not meant to be shown or the view was never
				// built.
				if (!showingTrackInfo || (trackInfoView == null))
				{
					break;
				}

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					String stringLabel = trackInfoTitle;

					// An empty or missing title shows track_has_no_title.
					if ((stringLabel == null) || (stringLabel.length() == 0))
					{
						stringLabel = getString(R.string.track_has_no_title);
					}

					textView.setText(stringLabel);
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the scroll runs after layout, when the restored offset can
							// take effect.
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
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case MENU_ITEM_GETTING_TRACK_INFO:
			{
				final AudioItem displayItem = pendingItem;

				if (displayItem != null)
				{
					// Live streams are fetched only when the uri differs from lastUrl; otherwise
					// the dialog shows at once with an empty result.
					if (displayItem.type.isLiveStream())
					{
						if (isNewUrl(displayItem.uri))
						{
							this.pendingItem = displayItem;

							StreamInfoTask streamTask = new StreamInfoTask(new Audio340039DownloadListener(this, displayItem));

							infoTask = streamTask;
							streamTask.execute(new String[] { displayItem.uri });
							// Returning leaves the progress dialog up while the task runs.
							return;
						}

						showTrackInfo(displayItem, DownloadResult.empty());
						return;
					}

					this.pendingItem = displayItem;

					TrackInfoListener listener = new Audio340039TrackInfoListener(this, displayItem);

					// Assets are opened through the asset manager, prefixed with the playlist's
					// folder: folder f and uri a.mp3 give f/a.mp3, while a null or empty folder
					// gives a.mp3.
					if (displayItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);

						infoTask = assetTask;

						try
						{
							String assetName = displayItem.uri;
							String assetFolderName = (playlist != null) ? playlist.folder : null;
							String assetPath = ((assetFolderName != null) && !"".equals(assetFolderName)) ? assetFolderName + "/" + assetName : assetName;

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							return;
						}
						catch (IOException error)
						{
							// An unreadable asset clears the fetch state and posts
							// Audio340039ShowTrackInfoRunnable for the item instead of running a
							// task.
							error.printStackTrace();

							infoTask = null;
							this.pendingItem = null;

							if (handler != null)
							{
								handler.post(new Audio340039ShowTrackInfoRunnable(this, displayItem));
							}

							return;
						}
					}

					// Any other item is read by FileInfoTask from its uri.
					FileInfoTask urlTask = new FileInfoTask(listener);

					infoTask = urlTask;
					urlTask.execute(new String[] { displayItem.uri });
					return;
				}

				// With no pending item the progress dialog is removed and unable_to_get_track_info
				// shown. This is posted so it runs after the current showDialog call returns.
				if (handler != null)
				{
					handler.post(new Audio340039TrackInfoErrorRunnable(this));
				}

				break;
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the main thread removes the progress dialog, fills
	 * the track info fields and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					String metadata;

					removeDialog(MENU_ITEM_GETTING_TRACK_INFO);

					// Compared by reference with DownloadResult.empty(), so only that exact object
					// counts as no result.
					if ((result != null) && (result != DownloadResult.empty()))
					{
						String property = System.getProperty("line.separator");

						// With item title T and song title S the title reads T, a blank line, then
						// S; the metadata lists online status, current and unique listeners, peak,
						// maximum and bitrate, one per line.
						trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + property + property + result.getSongTitle() : item.title;
						metadata = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ property
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ property
							+ getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ property
							+ getString(R.string.metadata_max_listeners, result.maxListeners)
							+ property
							+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						metadata = "";
					}

					trackInfoShoutcast = metadata;
					// Artist, album and year are cleared, so those sections stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(MENU_ITEM_TRACK_INFORMATION);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any other mode get the shuffle icon in the secondary tint; SHUFFLE only
	 * re-tints with the primary color, keeping the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			switch (shuffle)
			{
				case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to this list, then to the service's list, updates the icon, stores the mode
	 * and shows the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;

			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// The service's list is shuffled only when its order differs from this one, so
					// a list that is the same object, or already in the same order, is not
					// shuffled twice.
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

		updateShuffleIcon(shuffle);

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_CLASS, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, shuffle.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the primary
	 * tint; OFF and any other mode use the plain icon in the secondary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			switch (repeat)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the repeat mode to the service, then to this list, the icon and the stored
	 * preference, and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_CLASS, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(REPEAT_MODE, repeat.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setCurrentTime(String status)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(status);
		}
	}

	private void setTotalTime(String status)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(status);
		}
	}

	/**
	 * Seeds the manager with a playlist built from this screen's id, source, modes and owner
	 * class, then starts EXPAND with the resource array ids and a request to save afterwards. The
	 * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340039_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.id = "Audio340039/playlist_817945_548182_340039";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio340039_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340039_track_files);
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340039_track_titles);
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340039_track_descriptions);
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340039_track_types);
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340039_playlist.json");
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and afterwards swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState, 0 by default.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340039));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			int lastIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(lastIndex);
			}
		}

		// A pending first-track start runs only when the service is stopped, or paused on another
		// playlist; the flag is cleared only when both a service and a playlist exist.
		if (shouldExpandPlaylist)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean isPlaylistSame = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame))
				{
					playTrack(0);
				}

				shouldExpandPlaylist = false;
			}
		}
	}

	/**
	 * The stored value wins whenever the preferences object exists, with OFF as its default, so
	 * the playlist and service fallbacks run only if getSharedPreferences returns null. valueOf
	 * throws on a stored name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		// If the user's repeat mode is in shared preferences, use it.

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_CLASS, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode != null)
		{
			/* do nothing */
		}
		else if (playlist != null)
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

		return repeatMode;
	}

	/**
	 * Same order of sources as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		// If the user's shuffle mode is in shared preferences, use it.

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_CLASS, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode != null)
		{
			/* do nothing */
		}
		else if (playlist != null)
		{
			shuffleMode = playlist.shuffleMode;
		}
		else if (audioService != null)
		{
			shuffleMode = audioService.getShuffleMode();
		}
		else
		{
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Moves the list's cursor, then, if the adapter has an item there and the service is known,
	 * hands the playlist over and starts playback at that index. Without a service only the cursor
	 * moves.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so bindSeekBar fills the title for the new track.
			trackTitleView = null;

			// The play intent doubles as the bind intent when the service is not yet bound.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				bindSeekBar();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and playback state are saved each time the screen leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static slot before SAVE starts, since the intent
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.action.SAVE", null, this, Audio340039_PlaylistManager.class);

		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340039_playlist.json");
		Audio340039_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void setTrackTitle(String text)
	{
		// Recorded even when the view is missing, so onSaveInstanceState still keeps it.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (none) saved as 0, plus the playlist's playback
	 * state name and current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int lastIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (lastIndex == -1)
			{
				lastIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", lastIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int stringId;
		String name;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		name = getString(stringId);
		return name;
	}

	/**
	 * Checks in turn for mounted external storage, a playlist, a valid row, a non-live item and,
	 * for ringtones, a phone; each failure shows a toast. On success SetRingtoneService gets the
	 * item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);

		if (externalStorageAvailable)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Records the request, then either asks for storage permission, with a rationale dialog when
	 * the system suggests one, or sets the sound at once. A permission answer arrives in
	 * onRequestPermissionsResult, which reads pendingTrackIndex.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The request code comes from the pending field at the moment
									// OK is tapped.
									ActivityCompat.requestPermissions(Audio340039.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Already granted: request codes 1 to 3 become the ringtone, notification and alarm
			// types, and the pending request is cleared.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_SET_RINGTONE:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSION_REQUEST_SET_ALARM_SOUND:
				{
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks for confirmation before opening the system screen that grants this package
	 * write-settings; the answer comes back through onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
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
						startActivityForResult(intent, PERMISSION_REQUEST_CHANGE_SYSTEM_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Sets the sound for the remembered row when the storage grant came through; the pending
	 * request is cleared afterwards whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case PERMISSION_REQUEST_SET_ALARM_SOUND:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stops any running info fetch and drops the service reference.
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
	 * For expandable playlists the manager's last status decides: EXPANDED expands again, SAVED
	 * reloads with a one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus playlistStatus = Audio340039_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track info state for onCreate. The scroll offset is read from the live dialog
	 * only while it shows; otherwise the key is absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player once, guarded by the two flags, binds the cache service, registers the
	 * three receivers and syncs the seek bar; onStop undoes each of these.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			// Marked before binding so a second onStart or a playTrack does not bind again before
			// the connection arrives.
			serviceBindRequested = true;

			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache bind is made on every start and released on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340039.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Syncs the controls with a service connected earlier; on a first start audioService is
		// still null, so the bar stays disabled until onServiceConnected.
		bindSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the sync task, unbinds both
	 * services, ends blinking, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio340039_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			// Flags reset so the next onStart binds afresh.
			serviceBound = false;
			serviceBindRequested = false;
		}

		// onServiceConnected starts blinking again if the service is still paused.
		if (blinkHelper != null)
		{
			blinkHelper.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;
		audioCacheService = null;

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared views are looked up again the next time they are needed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Inflates the options menu, pins share as an action when enabled and keeps the refresh item
	 * only when needRefreshAction holds, showing a spinner that was requested before the menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu items matching the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				item = subMenu.findItem(menuItemId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();

			if (subMenu != null)
			{
				int menuItemId;

				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						menuItemId = R.id.repeat_mode_off;
						break;
					}
				}

				item = subMenu.findItem(menuItemId);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles options menu picks; anything left unhandled goes to the superclass, whose answer is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;

		switch (item.getItemId())
		{
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				eventName(); getString(R.string.Audio340039_activity_title);
				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				// Repeat picks need a playlist; without one they fall through to the superclass.
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}

				break;
			}

			case R.id.share:
			{
				String content = "";

				// With a loaded track the share text is the service's now-playing text, skipped
				// when it is no_track, followed by the uri for a remote item; otherwise the list's
				// current item is described by nowPlayingText.
				if ((audioService != null) && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();

					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						content = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isRemote())
					{
						if (content.length() > 0)
						{
							content += " ";
						}

						content += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					content = nowPlayingText(playlist.getCurrentItem());
				}

				// Empty text falls back to listening to the app's name.
				if (content.length() == 0)
				{
					content = getString(R.string.listening_to, ThemeColors.getAppName(this, fallbackTitleRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// Shuffle picks leave handled false, so the superclass also sees them and its
				// answer is returned.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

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

		return true;
	}

	/**
	 * One listener serves both buttons and tells them apart by which; dismissing with back or an
	 * outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Returns audio_event.
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		eventName(); getString(R.string.Audio340039_activity_title);
	}

	@Override
	protected final String getActivityType()
	{
		String prefix = "Audio";
		return prefix;
	}

	@Override
	public final String[] getActivityClasses()
	{
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio340039_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// Asks the ad policy with the tag none.
		return andromoHelper.isAllowed(this, "none");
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
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
