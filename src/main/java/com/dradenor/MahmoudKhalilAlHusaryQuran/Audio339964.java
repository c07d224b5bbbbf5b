/*
 * Runs a screen that lists a playlist of audio tracks above a bar of player controls, while
 * playback itself happens in a bound AudioService and download state lives in a bound
 * AudioCacheService. The playlist is either built straight from resource arrays or, when it can be
 * expanded, obtained from the Audio339964_PlaylistManager service, which replies through
 * broadcasts that PlaylistManagerReceiver turns into a new playlist field, an updated adapter and
 * a hand-over to the audio service. onStart binds both services and registers three receivers, and
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters, so these steps
 * always come in pairs. Shuffle and repeat modes are written to a shared preferences file and read
 * back whenever a mode is needed. Track information is fetched by background tasks behind a
 * progress dialog and then shown in a second dialog whose fields survive recreation through the
 * saved instance state.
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
 * The activity is its own click listener for the control buttons, and it is also the adapter's
 * context-menu and item-click listener, so row taps and long presses arrive here with the row
 * index as the track index.
 */
public class Audio339964 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean enabledFlag = true;
	/**
	 * Static, so one ad policy is shared by every instance of this screen; shouldShowAds asks it
	 * with the placement name "none".
	 */
	private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();

	/**
	 * Stored only when applyColors receives a background color other than -1, and then painted
	 * onto the music_controls layout.
	 */
	private int controlsBackgroundColor;
	/**
	 * Last text given to setStatusText, kept even when the title view is missing; it goes into the
	 * saved state, and the Stopped handling compares it against the no_track string.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can outlive an unbind in
	 * onStop; most uses therefore test it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set on cache service connection and cleared in onStop; download, cancel and delete actions
	 * fall back to start intents while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * At most one sync runs at a time: it is started on cache connection only if none exists,
	 * cancelled and replaced whenever a playlist is loaded or expanded, and cancelled in onStop.
	 */
	private TrackCacheSyncTask cacheSyncTask;

	/**
	 * Content view of dialog 2, inflated once in onCreateDialog and filled from the trackInfo
	 * fields in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description, read from the live scroll view in onSaveInstanceState
	 * and reapplied after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new
	 * fetch.
	 */
	int trackInfoScrollY;
	/**
	 * These texts are filled by setShoutcastTrackInfo or restored from the saved state; an empty
	 * or null field hides its whole section in the info dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is being fetched; it is parcelled into the saved state so a recreated
	 * activity still counts as fetching.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isUntriedUrl to decide whether a live stream's metadata should be fetched; it is
	 * saved and restored under the key "LastBad7Html".
	 */
	volatile String lastTrackInfoUrl;

	/**
	 * True when Playlist.isExpandable says the resource arrays describe a playlist that must be
	 * loaded or expanded by the manager service; it also decides whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first service connection or adapter setup starts track 0 and then clears it.
	 */
	private boolean needsPlaylistRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item captured in onCreateOptionsMenu only when needRefreshAction is set; null
	 * otherwise, so the spinner calls skip it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True while a refresh spinner is wanted but could not yet be shown because the menu item did
	 * not exist; onCreateOptionsMenu retries it.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be on screen; its buttons clear it, and it is saved so the
	 * dialog content is rebuilt after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist; when the service already holds an equal playlist, this field is
	 * switched to the service's instance so both share one cursor and state.
	 */
	private Playlist playlist;
	private PlaylistLoader infoDialog;

	//controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from ThemeColors.getThemeId; it feeds the app-name fallback of
	 * the share text.
	 */
	int appNameResId = -1;

	/**
	 * Request type (1 ringtone, 2 notification, 3 alarm) and track index kept across the
	 * permission dialogs, the system settings screen and the permission result; -1 in either means
	 * nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing another.
	 */
	private Toast toast = null;
	/**
	 * Start values only; applyControlColor overwrites both when the activity is created and
	 * whenever applyColors runs.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBindRequested stops onStart from binding a second time while a bind is already on its
	 * way; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the context menu entries and the share action; nothing in this class
	 * changes them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility the blink runnable applies on its next tick; it flips after each tick.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, it posts dialog work from the track-info callbacks to the thread
	 * that built the activity.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Connection for the playback service; on connect it reconciles the service's playlist with
	 * the activity's before refreshing the controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service on this playlist makes the current-time text blink, as the Paused
			// broadcast does.
			if(audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist())
			{
				startBlinking();
			}
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Same playlist: the activity adopts the service's instance so the list shows
					// the service's current track and state, and the adapter is pointed at it.
					if(playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service holds no playlist or an empty one, so it is given the
					// activity's.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				// Starts track 0 once if a refresh was requested before the service was available.
				if(needsPlaylistRefresh)
				{
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}
			// Indicators are redrawn from the stored modes, since the adopted playlist may carry
			// other ones.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService still points at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; it hands the service this screen's cache file name and
	 * starts the state sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.queueLoad("Audio339964_cache.dat");
			// A playlist may not be loaded yet; in that case the sync finds no playlist, and the
			// playlist receiver starts a new one once it arrives.
			if(cacheSyncTask == null)
			{
				cacheSyncTask = new TrackCacheSyncTask();
				cacheSyncTask.activity = Audio339964.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			infoDialog = null;
		}
	};

	/**
	 * The runnable toggles the current-time view, not the title, each time the BlinkTimer fires;
	 * stopBlinking leaves that view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				// The view gets the flag's current value before the flip, so successive ticks
				// alternate visible and invisible.
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text, then reposts itself after 1000 ms while the service is
	 * playing; once playback stops it stops rescheduling, and updateSeekBar or a Playing broadcast
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService == null || seekBar == null)
			{
				return;
			}
			int currentPosition = audioService.getPosition();
			// -1 means the service has no position; the text then reads 0:00.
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
			{
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	// Builds the "listening to" text shared for a track, with artist, album and year when known.
	private String buildShareText(AudioItem item)
	{
		// Worked cases: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; album
		// "B" and year "1999" without artist gives "Song (B, 1999)"; only a year gives "Song
		// (1999)"; no artist, album or year leaves "Song".
		String text = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is opened only when at least one detail exists, so a bare title
				// never gets an empty "()".
				if(hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if(hasArtist)
					{
						details = details + artist;
						if(hasAlbum)
						{
							details = details + ", " + album;
						}
						if(hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if(!hasAlbum)
					{
						if(hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if(hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// A remote item gets its URI after the title and a space, so the shared text can
				// be followed; a local item shares the title alone.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				// With no title, the URI alone is shared. With neither, the text is empty and the
				// caller's fallback is used.
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to string; an empty result lets the caller
		// substitute the app name.
		return(text.length() > 0 ? getString(R.string.listening_to, text) : "");
	}

	private void requestPlaylistLoad(long maxAgeMillisecs)
	{
		// Asks the playlist manager to load the saved JSON playlist no older than the given age;
		// the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.action.LOAD", null, this,
								   Audio339964_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339964_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void setShoutcastTrackInfo(AudioItem item, DownloadResult metadata)
	{
		String shoutcastText;
		// DownloadResult.empty() is compared by reference, so only that exact instance counts as
		// having no metadata.
		if(metadata != null && metadata != DownloadResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// The song title goes under the item title after two line breaks; for title "Radio"
			// and song "News" the title reads "Radio", a blank line, then "News".
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream metadata has no artist, album or year, so these are cleared and their sections
		// hide in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final DownloadResult metadata)
	{
		// Task and pending item are cleared at once, so the saved state no longer counts as
		// fetching and a cancel of dialog 3 finds no task.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null)
		{
			// The dialog work is posted through the handler: it drops progress dialog 3, fills the
			// fields, scrolls to the top and shows dialog 2.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setShoutcastTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isUntriedUrl(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// SEQUENTIAL resets the icon and uses the secondary color, SHUFFLE keeps the icon in the
		// primary color; the default branch tints and returns on its own.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			int color;
			switch(mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null)
		{
			// The activity's playlist is reshuffled each time SHUFFLE is chosen.
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is reshuffled only when hasSameOrder reports a different
			// order from the activity's, or the activity has none, so a playlist already in step
			// is not shuffled a second time.
			if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// The same preferences file and key are read by getPlaylistMode; commit writes
		// synchronously, so a following read sees the new mode.
		SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// OFF uses the plain icon in the secondary color, ONE_TRACK the repeat-one icon and
		// ALL_TRACKS the plain icon, both in the primary color applied after the switch.
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null)
		{
			int color;
			switch(mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Service, activity playlist, indicator and preferences are all updated, so the mode holds
		// even when the service is not bound yet.
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the button code; dismissing
		// with back goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button appears only while the service plays this playlist; in every other case
		// play is shown, so exactly one of the two is visible.
		boolean showPause = playing && isPlayingThisPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFileAvailable(String uri)
	{
		return(audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists());
	}

	private boolean isUntriedUrl(String uri)
	{
		// True for a non-null URI that differs from the last recorded one; while lastTrackInfoUrl
		// is null every non-null URI counts as untried.
		return(uri != null && !uri.equals(lastTrackInfoUrl));
	}

	private void requestStoragePermission(int requestType, int trackIndex)
	{
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		// The request code is requestType, which
		// onRequestPermissionsResult maps back to a sound type.
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// With a rationale due, the explanation dialog comes first, and its OK button makes
			// the actual request with the stored request type.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(which == DialogInterface.BUTTON_POSITIVE)
						{
							ActivityCompat.requestPermissions(Audio339964.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
							return;
						}
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The answer arrives in onRequestPermissionsResult with this request type as the code,
			// where pendingTrackIndex supplies the track.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		// Permission already granted: the action runs now, with request types 1, 2 and 3 mapped to
		// ringtone types 1, 2 and 4.
		switch(requestType)
		{
			case 1:
				setRingtone(trackIndex, 1);
				break;
			case 2:
				setRingtone(trackIndex, 2);
				break;
			case 3:
				setRingtone(trackIndex, 4);
				break;
			default:
				break;
		}
		// Cleared only on this synchronous path; the branches above return first and leave the
		// pending values for the permission result.
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected when it is the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens; a service with no playlist gets the
		// new one directly.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist does not match the activity's, the new one replaces
				// it only if it is the same playlist, and the service's current track is then
				// located in it.
				if(!servicePlaylist.matches(playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only when it still points at the item being
					// played; otherwise the item is looked up by object and then by URI, and -1
					// leaves the new playlist's index alone.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							index = newPlaylist.indexOf(item);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state so the list shows the right
				// state for the current track.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				// Created once with empty text; later calls only change the text and show it
				// again.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(int requestType, int trackIndex)
	{
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(which == DialogInterface.BUTTON_POSITIVE)
				{
					// Opens the system screen for the write-settings permission of this package;
					// request code 50 brings the user back to onActivityResult, which continues
					// with the storage step.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
					startActivityForResult(intent, 50);
					return;
				}
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	// A color of -1 takes the text color of the toolbar theme.
	private void applyControlColor(int color)
	{
		// With -1 and no toolbar theme, primaryColor keeps its previous value.
		if(color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		// The secondary color starts as the primary and is replaced by the toolbar theme's
		// secondary text color when a theme exists; shuffle and repeat use it, all other controls
		// the primary.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if(currentView != null)
		{
			currentView.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if(prevView != null)
		{
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if(nextView != null)
		{
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleView != null)
		{
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView != null)
		{
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if(totalView != null)
		{
			totalView.setTextColor(primaryColor);
		}
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// Checks run in order: external storage mounted, a playlist, an item at the index, not a
		// live stream, and for type 1 a phone radio; the first failure shows its own toast.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item;
				if(playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if(!hasTelephony() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work is handed to SetRingtoneService with the item, the playlist folder
					// and the type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// Nothing is sent unless the adapter has an item at this index and the service exists; the
		// playlist index is still moved.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			// The play intent carries the track index; the service gets the playlist first so the
			// index refers to it.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar look it up again and
			// refill it with the now-playing text.
			trackTitleView = null;
			if(!serviceBound)
			{
				// The flag stops onStart from binding a second time while this bind is on its way.
				serviceBindRequested = true;
				// Not bound yet: binding with the same intent lets onServiceConnected refresh the
				// seek bar.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Already bound: the controls are refreshed at once.
			updateSeekBar();
		}
	}

	private void setStatusText(String text)
	{
		statusText = text;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private String getRingtoneTypeName(int type)
	{
		int nameId;
		// Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
		if(type != 4)
		{
			switch(type)
			{
				case 1:
					nameId = R.string.ringtone;
					break;
				case 2:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
		{
			nameId = R.string.alarm_sound;
		}
		return(getString(nameId));
	}

	private static String getAnalyticsEventName()
	{
		// Always gives "audio_event".
		return("Audio".toLowerCase() + "_event");
	}

	private void expandPlaylist()
	{
		// Asks the manager to build the playlist anew from the resource arrays and save it
		// afterwards; the reply is PLAYLIST_EXPANDED or an ERROR broadcast.
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.action.EXPAND", null,
								   getApplicationContext(), Audio339964_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio339964/playlist_817945_548182_339964";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The empty expander playlist carries id, modes and owner class and is stored in the
		// manager's static slot before the intent is sent.
		Audio339964_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339964_track_files);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339964_track_titles);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339964_track_descriptions);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339964_track_types);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339964_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshProgress();
	}

	private void stopBlinking()
	{
		if(titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			// The view is made visible again so a stop between ticks never leaves the time hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setupPlaylistAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}
		// The adapter is created once and afterwards only given the new playlist, so the recycler
		// keeps its adapter across reloads.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio339964));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null)
		{
			// Scrolls back to the row saved by saveListState, or to row 0 when nothing was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if(needsPlaylistRefresh && playlist != null && audioService != null)
		{
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Reads as stopped, or paused on a different playlist; a service paused on this
			// playlist is left alone.
			if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
			{
				playTrack(0);
			}
			needsPlaylistRefresh = false;
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode mode;
		if(sharedPreferences != null)
		{
			// valueOf throws on a stored name that is not a RepeatMode; a missing key gives OFF.
			mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}
		// Reached only when no preferences object is available; the playlist's mode is preferred,
		// then the service's, then OFF.
		if(mode == null)
		{
			if(playlist != null)
			{
				return(playlist.repeatMode);
			}
			if(audioService != null)
			{
				return(audioService.getRepeatMode());
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return(mode);
	}

	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode mode;
		if(sharedPreferences != null)
		{
			// Same scheme as getRepeatMode: a missing key gives SEQUENTIAL, and a stored unknown
			// name throws.
			mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			mode = null;
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				return(playlist.shuffleMode);
			}
			if(audioService != null)
			{
				return(audioService.getShuffleMode());
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return(mode);
	}

	private void saveListState()
	{
		if(layoutManager != null)
		{
			// The first fully visible row is saved so setupPlaylistAdapter can return to it.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible; 0 is saved instead.
			if(firstVisiblePosition == RecyclerView.NO_POSITION)
			{
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);
					if(playlist != null)
					{
						// Playback state and current index are saved alongside, only when a
						// playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void startBlinking()
	{
		if(titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Guards the UI against another playlist's playback: broadcasts, seek bar and buttons
		// react only while this is true.
		return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Before Android M no write-settings grant exists, so true is returned.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return(Settings.System.canWrite(this));
		}
		return(true);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Shows the refresh progress now, or once the refresh menu item exists.
	private void startRefreshProgress()
	{
		boolean pending;
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		}
		else
		{
			pending = true;
		}
		// true means the spinner is still owed; onCreateOptionsMenu calls this again once
		// refreshMenuItem exists.
		refreshInProgress = pending;
	}

	private void stopRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			// Clearing the action view brings back the normal refresh icon.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateSeekBar()
	{
		// Looked up afresh each time, because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// The bar is live only while the service plays this playlist; otherwise it is disabled
			// and keeps its value.
			if(audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasTrack())
				{
					// Duration is the bar's maximum, so progress and seekTo share the same
					// position units.
					seekBar.setMax(audioService.getDuration());
					// A null title view means it was dropped, as playTrack and onStop do, so the
					// now-playing text is refilled.
					if(trackTitleView == null)
					{
						setStatusText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String positionText;
					if(position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// The per-second updater runs only while playing.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Only user drags seek the service, and only while it is on this playlist; the
				// time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				// Buttons follow the service state here.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
		}
	}

	private void savePlaylist()
	{
		// The playlist goes into the manager's static slot, then SAVE writes it to the same JSON
		// file that requestPlaylistLoad reads.
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.action.SAVE", null, this,
								   Audio339964_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339964_playlist.json");
		Audio339964_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected final void applyColors(int backgroundColor, int controlColor)
	{
		// -1 leaves the background unchanged; the control color is always applied, with -1
		// resolved from the toolbar theme.
		if(backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
			{
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyControlColor(controlColor);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Each entry uses the track index as its item id and the action as its group id, which
		// onContextItemSelected decodes; group 6 is track info.
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio as well as its flag.
			if(ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		// Returns the class-name array from resources for the base activity.
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected final String getActivityType()
	{
		return("Audio");
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if(index < 0)
		{
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getString(R.string.Audio339964_activity_title);
	}

	@Override
	protected final String getActivityTitle()
	{
		return(getString(R.string.Audio339964_activity_title));
	}

	@Override
	protected final boolean shouldShowAds()
	{
		// The decision is delegated to the shared static policy.
		return(adGate.isAllowed(this, "none"));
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
		// Reloads the banner in this layout after the base class refresh.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings screen; when the grant is now present and a request is
		// pending, the storage step follows, otherwise the pending request is dropped.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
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
	public void onClick(View view)
	{
		if(view == null)
		{
			return;
		}
		int id = view.getId();
		// Play hands the playlist to the service and plays its current index, 0 without a
		// playlist, with player type 0.
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getString(R.string.Audio339964_activity_title);
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev)
		{
			// While this playlist plays, prev and next go to the service; otherwise only the
			// playlist's own cursor moves and the list is redrawn, without starting playback.
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch(getRepeatMode())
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
		int itemId = item.getItemId();
		// Items without an id are left to the superclass.
		if(itemId == -1)
		{
			return(super.onContextItemSelected(item));
		}
		int groupId = item.getGroupId();
		// Group 6 shows the progress dialog; onPrepareDialog starts the fetch for the pending
		// item.
		if(groupId == 6)
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return(true);
		}
		// Groups 1 to 3 first need write-settings access and then storage permission, after which
		// setRingtone runs for the track.
		switch(groupId)
		{
			case 1:
				if(ringtoneMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(1, itemId);
						return(true);
					}
					requestWriteSettingsPermission(1, itemId);
					return(true);
				}
				return(true);
			case 2:
				if(notificationMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(2, itemId);
						return(true);
					}
					requestWriteSettingsPermission(2, itemId);
					return(true);
				}
				return(true);
			case 3:
				if(alarmMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(3, itemId);
						return(true);
					}
					requestWriteSettingsPermission(3, itemId);
					return(true);
				}
				return(true);
			// Sharing falls back to the app name when buildShareText returns nothing.
			case 4:
				if(shareMenuEnabled)
				{
					Intent intent = null;
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null)
						{
							String text = buildShareText(audioItem);
							String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeColors.getAppName(this, appNameResId)) : text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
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
					if(intent != null)
					{
						startActivity(intent);
						return(true);
					}
				}
				return(true);
			// Group 11 downloads with autoplay and group 12 without; a bound cache service is
			// called directly, otherwise a DOWNLOAD intent starts it.
			case 11:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri, false, true);
						}
						else
						{
							Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
															   getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getString(R.string.Audio339964_activity_title);
					}
				}
				return(true);
			case 12:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri, false, false);
							return(true);
						}
						Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null,
														   getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return(true);
					}
				}
				return(true);
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if(playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return(true);
					}
				}
				return(true);
			case 14:
			// Groups 14 and 15 both play the track.
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getString(R.string.Audio339964_activity_title);
				return(true);
			case 16:
				// Pause and stop act only when this playlist is on the service and the chosen row
				// is its current track.
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return(true);
				}
				return(true);
			case 17:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return(true);
				}
				return(true);
			// Group 18 rewinds: the current track is sought to 0 and its stored progress reset;
			// any other track only has its stored progress reset, which needs the bound cache
			// service.
			case 18:
				if(audioService != null && playlist != null)
				{
					boolean changed = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if(changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
							return(true);
						}
					}
				}
				return(true);
			// Group 19 deletes the cached file, directly or through a DELETE intent when the cache
			// service is unbound.
			case 19:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
							return(true);
						}
						Intent deleteIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null,
														 getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return(true);
					}
				}
				return(true);
			default:
				return(super.onContextItemSelected(item));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio339964_activity_title);
		// The controls are inflated from a stub; if inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// The recycler is used without a null check, so the layout must contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appNameResId == -1)
		{
			appNameResId = ThemeColors.getThemeId(this);
		}
		boolean gettingTrackInfo;
		if(savedInstanceState != null)
		{
			// gettingTrackInfo starts as the saved dialog flag and also turns true when a pending
			// item was restored.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastTrackInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		needsPlaylistRefresh = false;
		// If the manager is not already loading, an expandable playlist is requested from it and
		// the refresh action enabled; otherwise the playlist is built from resources and the
		// adapter set up at once.
		if(!Audio339964_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio339964_track_types, R.array.Audio339964_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Max age 0 when track info was on screen or being fetched, otherwise 86400000 ms,
				// which is 24 hours.
				requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio339964/playlist_817945_548182_339964";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio339964_track_files, R.array.Audio339964_track_titles,
																		 R.array.Audio339964_track_descriptions, R.array.Audio339964_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				setupPlaylistAdapter();
			}
		}
		else
		{
			// A load already runs, so the broadcast will deliver the playlist; expandability is
			// computed only on a fresh start, as restored state already holds it.
			if(savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio339964_track_types, R.array.Audio339964_track_files);
			}
			if(Audio339964_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		// The volume keys change the music volume here.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 takes the toolbar theme's text color.
		applyControlColor(-1);
	}

	// Dialog 2 shows the track info, dialog 3 the progress while it is fetched.
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it on
				// each showing; OK and cancel both clear showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return(new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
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
				}).create());
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so it is built anew
				// the next time; with no task nothing happens.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return(dialog);
			}
			default:
				return(super.onCreateDialog(id));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the action bar with its icon, or removed when sharing is
		// off.
		if(shareActionEnabled)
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
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spinner owed from before
		// is shown now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshInProgress)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return(super.createOptionsMenu(inflater, menu));
	}

	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled and the service reference dropped, since no later callback
		// should reach it.
		super.onDestroy();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getString(R.string.Audio339964_activity_title);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
			{
				String text = "";
				// With a track loaded, the service's now-playing text is shared, unless it is the
				// no_track text, and a remote item adds its URI.
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a loaded track, the playlist's current item is shared through
					// buildShareText.
					text = buildShareText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeColors.getAppName(this, appNameResId)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// Both shuffle items report unhandled after setting the mode, so the item also
				// reaches the superclass.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if(!handled)
		{
			return(super.onOptionsItemSelected(item));
		}
		return(true);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on each pause for setupPlaylistAdapter to restore.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2)
		{
			// Each section of dialog 2 shows its heading, divider and text only when its field is
			// non-empty.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null)
				{
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// The scroll is posted so it runs after the dialog lays out the
							// description.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if(descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3)
		{
			// Dialog 3 starts the fetch that matches the pending item; its result comes back
			// through showTrackInfo.
			AudioItem item = this.pendingTrackInfoItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					// Live streams fetch metadata only for an untried URI; otherwise the info
					// shows at once with empty metadata.
					if(isUntriedUrl(item.uri))
					{
						this.pendingTrackInfoItem = item;
						Audio339964DownloadListener callback = new Audio339964DownloadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				this.pendingTrackInfoItem = item;
				Audio339964TrackInfoListener callback = new Audio339964TrackInfoListener(this, item);
				// Assets are opened through the asset manager, other items are read by URI in
				// FileInfoTask.
				if(item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try
					{
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
						// folder gives "a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch(IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if(handler != null)
						{
							handler.post(new Audio339964ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				FileInfoTask task = new FileInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// No pending item: an error runnable is posted instead.
			if(handler != null)
			{
				handler.post(new Audio339964TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				// The submenu item that matches the stored mode is checked each time the menu is
				// prepared.
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch(getRepeatMode())
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the request type from requestStoragePermission; a grant runs
		// setRingtone for the pending track with types 1, 2 or 4.
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after any result, granted or not.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists the manager's status decides: EXPANDED expands again, SAVED
		// reloads with a 24-hour maximum age.
		if(playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio339964_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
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
		// Marks that a configuration change keeps an instance; onPause clears it.
		retainingInstance = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastTrackInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the info dialog is shown; otherwise the
		// key is left out and a restore reads 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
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
		// A spinner still owed is saved so the recreated menu can show it.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		// The audio service is bound only when neither bound nor pending; onServiceConnected then
		// syncs the playlist.
		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Receivers are created and registered only when missing; onStop unregisters them and
		// clears the fields.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes controls now, in case the service is already bound.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if(playlistExpandable && !Audio339964_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whether bound or only requested, so a pending bind is also withdrawn.
		if(serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Blinking starts again in onServiceConnected while the service is paused.
		stopBlinking();
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		audioCacheService = null;
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views cached by lookup are dropped, so the next start finds them again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A loaded playlist replaces the activity's, takes the stored modes, is synced with
			// the service and shown, then saved.
			boolean playlistLoaded = "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean applyToService = true;
			if(playlistLoaded)
			{
				// Reads as: no service, or a service with a different playlist; a service without
				// a playlist still gets the loaded one.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					applyToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio339964_PlaylistManager.getPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					// the list can arrive after the cache connection
					if(audioCacheService != null)
					{
						// Any running sync is cancelled and a new one started for the new
						// playlist.
						if(cacheSyncTask != null)
						{
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new TrackCacheSyncTask();
						cacheSyncTask.activity = Audio339964.this;
						cacheSyncTask.execute();
					}
					updateModeIndicators();
					savePlaylist();
					if(applyToService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					// Blinking resumes when the service is paused on the loaded playlist.
					if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}
			// No saved playlist: the playlist is expanded from resources instead.
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			// Same as a load, but without saving here, since the expand request asks the manager
			// to save, and the refresh spinner stops.
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					applyToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist expandedPlaylist = Audio339964_PlaylistManager.getPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					if(audioCacheService != null)
					{
						if(cacheSyncTask != null)
						{
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new TrackCacheSyncTask();
						cacheSyncTask.activity = Audio339964.this;
						cacheSyncTask.execute();
					}
					updateModeIndicators();
					if(applyToService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshProgress();
				return;
			}
			// Only ERROR broadcasts reach the status handling; PLAYLIST_SAVED needs nothing.
			if(!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339964.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
					switch(managerStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only a failed expansion stops the refresh spinner; other errors and
						// unknown statuses do nothing more. valueOf throws on a status that names
						// no PlaylistStatus.
						case ERROR_EXPANDING:
							stopRefreshProgress();
							return;
						default:
							return;
					}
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts for another playlist are ignored, so another screen's playback does not
			// drive these controls.
			if(!isPlayingThisPlaylist())
			{
				return;
			}
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the pause button and resets time to 0:00 before playback
					// starts.
					case Preparing:
						if(audioService != null)
						{
							setStatusText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the status text is cleared unless it already reads no_track.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setStatusText("");
						}
						break;
					case Playing:
						// updateSeekBar restarts the per-second updater for the new playback.
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Paused shows play and starts the blinking time.
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn so each shows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// A seek jump moves bar and time at once, without waiting for the updater.
					int seekPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text is blanked when the service is
				// stopped and the status shows something other than no_track.
				if(nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setStatusText(nowPlayingText);
				return;
			}
			// TRACK_CHANGED needs nothing here; ERROR shows its message as status.
			if(!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the cached files and the player.
	final class TrackCacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the background pass reads playlist, cache service and audio service
		 * through it.
		 */
		Audio339964 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioCacheService cacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			boolean changed = false;
			// Without playlist or cache service nothing is checked and false is returned.
			if(currentPlaylist != null && cacheService != null)
			{
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if(audioService != null)
				{
					boolean playingThisPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When another playlist plays, the current item is AudioItem.empty(), so no
					// item of this playlist counts as current.
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					// The loop ends early on cancellation, so a replaced sync stops promptly.
					for(int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = currentPlaylist.getItem(index);
						if(item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if(cacheService.hasItem(uri))
							{
								CacheItem cacheItem = cacheService.getItem(uri);
								// A saved item whose file is missing, or any saved item while
								// caching is off, loses its saved flag; e.g. a saved item with
								// caching on and no file becomes unsaved.
								if(cacheItem.saved && !(storageAvailable && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists()))
								{
									cacheService.setItemSaved(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading when automatic downloads are
								// allowed and they are downloadable and not live.
								if(downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										cacheService.downloadFile(item.uri, false, false);
									}
								}
								else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
								{
									cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item takes the service's state: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if(playingThisPlaylist && isCurrent)
							{
								CacheItem.CacheState newStatus;
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if(!audioService.isPaused())
									{
										// Neither playing nor paused: the current item's state is
										// left alone.
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemState(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the saved flags are checked against the files.
					int count = currentPlaylist.size();
					changed = false;
					for(int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = currentPlaylist.getItem(index);
						if(item != null)
						{
							String uri = item.uri;
							if(cacheService.hasItem(uri) && cacheService.getItem(uri).saved
									&& !(storageAvailable && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists()))
							{
								cacheService.setItemSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean tells onPostExecute whether any cache state changed.
			return(new Boolean(changed));
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only when states changed and the task was not cancelled.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
