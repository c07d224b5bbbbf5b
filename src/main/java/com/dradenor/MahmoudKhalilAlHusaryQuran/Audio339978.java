/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to a playback service and a
 * cache service, and mirrors playback in a seek bar, time labels, a title and play/pause buttons.
 * It also offers per-track actions such as sharing, track info, and setting a track as ringtone,
 * notification or alarm sound. A non-expandable playlist is built in onCreate from resource
 * arrays. An expandable one is requested from the playlist manager service and arrives later
 * through PlaylistManagerReceiver, which swaps it in, syncs the service and restarts
 * CacheSyncTask. onStart binds the services and registers the receivers, and onStop releases them,
 * so playlist and the service references may be null and are checked before use.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Serves as click listener for the player controls and as the adapter's item-click and
 * context-menu listener, so refreshTrackList passes this instance as the first three
 * PlaylistAdapter arguments. Shuffle and repeat choices live in shared preferences and are read
 * back by getShuffleMode and getRepeatMode. Permission flows park their request in
 * pendingRequestCode and pendingTrackIndex until a result callback consumes it and resets both to
 * -1.
 */
public class Audio339978 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

	// Static

	private static boolean defaultFlag = true;
	/**
	 * Shared by every instance; shouldShowAds asks it whether ads are allowed under the key
	 * "none".
	 */
	private static AndromoActivity.AdPolicy appHelper = new AndromoActivity.AdPolicy();

	// Fields

	@Nullable private PlaylistLoader pendingCacheCallback;
	/**
	 * Together with pendingTrackIndex, holds a ringtone (1), notification (2) or alarm (3) request
	 * while a dialog, permission prompt or settings screen is open; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Tint for play, pause, prev, next, title and times. The starting value stays only if
	 * applyThemeColors gets -1 and no toolbar theme resolves.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
	 * from activeColor.
	 */
	private int inactiveColor = -536870913;
	/**
	 * -1 until onCreate resolves it from ThemeColors; the share actions also pass it when they
	 * fall back to the app name.
	 */
	int themeId = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so a new message replaces the text of the visible
	 * toast instead of queuing another.
	 */
	@Nullable private Toast toast = null;

	// Audio service and related

	// Playlist
	private Playlist playlist;
	/**
	 * Set when the player connection comes up and set to null only in onDestroy; onStop and
	 * onServiceDisconnected leave it in place, so serviceBound is the flag that tells whether it
	 * is bound.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
	 * unregisters it and sets it back to null.
	 */
	@Nullable private AudioServiceReceiver audioServiceReceiver;
	@Nullable private SetRingtoneReceiver ringtoneReceiver;
	@Nullable private PlaylistManagerReceiver playlistManagerReceiver;

	// UI Send Intent Configuration

	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	// Handler for work posted to the UI thread

	private final Handler handler = new Handler();

	// Track Info

	AudioItem pendingInfoItem;
	/**
	 * The metadata lookup started by onPrepareDialog for dialog 3; it is cancelled when the
	 * progress dialog is cancelled or the activity is destroyed, and showTrackInfo clears it.
	 */
	@Nullable TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewInfoUrl to decide whether a live stream is queried again; it survives
	 * recreation through the instance state. Volatile, so a read on any thread sees the latest
	 * write.
	 */
	volatile String lastInfoUrl;

	/**
	 * At most one task is kept: the cache connection starts one only when none exists, a newly
	 * loaded or expanded playlist cancels and replaces it, and onStop cancels it.
	 */
	@Nullable private CacheSyncTask cacheSyncTask;
	/**
	 * True when the playlist is loaded or expanded by the playlist manager service instead of
	 * being built here; it decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first of onServiceConnected or refreshTrackList that finds both playlist and
	 * service may start track 0 and then clears the flag.
	 */
	private boolean pendingExpand;
	private boolean retainingConfig;

	// Menu item for refresh action (playlist download)
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * shows it once the item is found. It also survives recreation.
	 */
	private boolean refreshSpinning;
	@Nullable private MenuItem refreshMenuItem;

	// Audio service binding state
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Cache service
	private boolean cacheServiceBound;
	@Nullable private AudioCacheService cacheService;

	// Service connection
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Unwraps the service, refreshes the player UI and resumes blinking if the service is
		// paused on this playlist. It then reconciles lists: a service without tracks gets this
		// activity's playlist, an equal list makes the activity adopt the service's instance and
		// point the adapter at it, and a different non-empty list is left alone.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			// Blinking was stopped by onStop, so it restarts here when the service is still paused
			// on this list.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			// Possibly restore playlist from audioService
			if (playlist != null && audioService != null) {
				Playlist playlistTemp = audioService.getPlaylist();

				if (playlistTemp == null || playlistTemp.size() == 0) {

					// audioService doesn't have a playlist, so we'll use ours

					audioService.setPlaylist(playlist);
					// Each handover to the service in this class also resets trackIndex to 0 and
					// turns autoplay off.
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

				} else if (playlist.isSameAs(playlistTemp)) {

					// audioService's playlist is the same list, so use its instance

					playlist = playlistTemp;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlistTemp);
					}
				}

				// A pending first play starts here only when the service already holds this
				// playlist or just received it; a different service list still triggers playTrack,
				// which hands this list over.
				if (pendingExpand) {
					playTrack(0);
					pendingExpand = false;
				}
			}

			// The indicators are redrawn from the stored preferences, not from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service for the item sync and the per-track download, delete and progress
	 * actions.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Queues loading of the cache data file, then starts a CacheSyncTask unless one already
		// exists so cache flags are reconciled with the current playlist.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.queueLoad("Audio339978_cache.dat");
			if (cacheSyncTask == null) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio339978.this;
				cacheSyncTask.execute();
			}
		}

		// Drops the pending cache callback together with the bound flag; cacheService itself is
		// only cleared by onStop.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingCacheCallback = null;
		}
	};

	/**
	 * Updates the seek bar and current time from the service and reposts itself every 1000 ms
	 * while the service plays, so the loop ends on its own after a pause or stop; updatePlayerUi
	 * starts it. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// onStop sets seekBar to null, so a queued run ends the loop here after the activity
			// stops.
			if (audioService == null || seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};


	// User interface elements

	private String statusText;

	/**
	 * Found again on every updatePlayerUi call and set to null by onStop.
	 */
	@Nullable private SeekBar seekBar;
	@Nullable private TextView currentTimeView;
	@Nullable private TextView totalTimeView;
	/**
	 * The three views are looked up lazily by their setters. Setting trackTitleView to null, as
	 * playTrack and onStop do, makes the next updatePlayerUi take the title from the service
	 * again.
	 */
	@Nullable private TextView trackTitleView;

	/**
	 * Only one of the two is visible at a time; updatePlayPauseButtons picks which.
	 */
	@Nullable private ImageButton playButton;
	@Nullable private ImageButton pauseButton;

	/**
	 * Created in onCreate; several methods use it without a null check, so it must exist before
	 * any list action.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;

	/**
	 * Background color of the controls bar; applyColors changes it only for values other than -1.
	 */
	private int controlsColor;

	// Context menu options
	private boolean ringtoneEnabled = true;
	/**
	 * Together with ringtoneEnabled, these flags gate both the long-press entries and their
	 * handlers in onContextItemSelected.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	// Track info
	boolean showingTrackInfo;
	/**
	 * Text shown in the track info dialog; onSaveInstanceState stores all of these so
	 * onPrepareDialog can refill a dialog rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;

	/**
	 * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	@Nullable private View trackInfoView;

	// Blinks the current time while playback is paused
	private boolean blinkOn = false;
	/**
	 * Each tick flips the current time label between visible and invisible. A Paused state starts
	 * it; Preparing, Playing, Stopped and onStop stop it and leave the label visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Last screen rotation
	private int lastRotation = -1;

	// Private Methods

	private static String eventName() {
		// Lowercasing the constant gives "audio_event" on every call.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * With -1, takes the text color of the toolbar theme if one resolves; any other value is used
	 * as is. The inactive color is the theme's secondary text color for that active color, or the
	 * active color itself when no toolbar theme resolves. Playback controls and times get the
	 * active tint, the shuffle and repeat indicators the inactive one, and missing views are
	 * skipped.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeAttrRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttrRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttrRes));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}

		// Fallback used when the toolbar theme lookup below finds nothing.
		inactiveColor = activeColor;

		int themeAttrRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttrRes != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttrRes), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start with the off tint here; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the active tint for shuffle or repeat.
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	// Protected Methods

	@Override
	protected final void applyColors(int controlsColor, int themeColor) {
		// -1 leaves the controls background as it is, while themeColor is passed on even when -1,
		// in which case applyThemeColors derives the color from the toolbar theme.
		if (controlsColor != -1) {
			this.controlsColor = controlsColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(this.controlsColor);
			}
		}

		applyThemeColors(themeColor);
	}

	/**
	 * Builds "Title (Artist, Album, Year)", leaving out any empty part. For example, title "T"
	 * with only album "B" gives "T (B)", and title "T" with artist "A" and album "B" gives "T (A,
	 * B)". An item that shows its URL gets " " plus the URL appended. With no title, the URL alone
	 * is used. With neither, the label is empty and returned as is; otherwise it is wrapped in the
	 * listening_to string.
	 */
	private String buildTrackLabel(@Nullable AudioItem item) {
		String label = "";

		if (item != null) {
			String titles = item.title;

			if (titles != null && titles.length() > 0) {
				String artists = item.artist;
				String albums = item.album;
				String years = item.year;

				boolean artistsFlag = artists != null && artists.length() > 0;
				boolean albumsFlag = albums != null && albums.length() > 0;
				boolean yearsFlag = years != null && years.length() > 0;

				// Each later part gets ", " only after an earlier one: artist "A" and year "Y"
				// give "T (A, Y)", and year "Y" alone gives "T (Y)".
				if (artistsFlag || albumsFlag | yearsFlag) {
					titles = titles + " (";

					if (artistsFlag) {
						titles = titles + artists;

						if (albumsFlag) {
							titles = titles + ", " + albums;
						}

						if (yearsFlag) {
							titles = titles + ", " + years;
						}
					}
					else if (albumsFlag) {
						titles = titles + albums;

						if (yearsFlag) {
							titles = titles + ", " + years;
						}
					}
					else if (yearsFlag) {
						titles = titles + years;
					}

					titles = titles + ")";
				}

				if (item.isRemote()) {
					if (titles.length() > 0) {
						titles = titles + " ";
					}

					label = titles + item.uri;
				}
				else {
					label = titles;
				}
			}
			else {
				String urls = item.uri;
				if (urls != null && urls.length() > 0) {
					label = item.uri;
				}
			}
		}

		return label.length() > 0 ? getString(R.string.listening_to, label) : "";
	}

	/**
	 * Below Android 6.0 (API 23) there is no separate write-settings grant, so it counts as
	 * allowed there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Registers a playlist built from the expander's id, source, modes and owner class as the
	 * manager's current playlist, then asks the manager service to expand it from the four track
	 * resource arrays and save it to the JSON file. The outcome comes back to
	 * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until
	 * then.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339978_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio339978/playlist_817945_548182_339978";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio339978_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339978_track_files);
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339978_track_titles);
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339978_track_descriptions);
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339978_track_types);
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339978_playlist.json");
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when none is stored. The playlist, then the
	 * service, then OFF are consulted only when no mode was read.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences pref = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);

		if (pref != null) {
			// The stored name must match a RepeatMode constant; valueOf throws
			// IllegalArgumentException for any other string.
			String sValue = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(sValue);
		}

		if (repeatMode == null) {
			// Fall back to the playlist settings since they were read from the defaults at some earlier point

			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, with
	 * playlist, service and SEQUENTIAL consulted only when nothing was read.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences pref = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);

		if (pref != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			String sValue = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(sValue);
		}

		if (playlistMode == null) {
			// Fall back to the playlist settings since they were read from the defaults at some earlier point

			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Removes the spinner action view and also cancels any spinner request still waiting for the
	 * menu.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshSpinning = false;
	}

	/**
	 * A null URL is never new. With lastInfoUrl "a", the URL "b" counts as new and "a" does not.
	 */
	private boolean isNewInfoUrl(@Nullable String url) {
		return url != null && !url.equals(lastInfoUrl);
	}

	/**
	 * A missing telephony service counts as capable, so only a device that reports PHONE_TYPE_NONE
	 * loses the ringtone option.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True whenever the service holds a playlist that isSameAs this one, in any playback state;
	 * false while either side is null.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing the largest acceptable age
	 * in milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long age) {
		Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.action.LOAD", null, this, Audio339978_PlaylistManager.class);
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339978_playlist.json");
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(serviceIntent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaylistPosition, 0 when none was saved.
	 */
	private void refreshTrackList() {
		if (trackList == null) {
			return;
		}

		// Populate track list

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio339978));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			// Scroll the track list to the last position the user watched
			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(listIndex);
			}
		}

		// The first play starts only if the service is stopped, or paused on a different list; the
		// flag is cleared either way, so it is tried once.
		if (pendingExpand && playlist != null && audioService != null) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || audioService.isPaused() && !sameList) {
				playTrack(0);
			}

			pendingExpand = false;
		}
	}

	/**
	 * Parks the request, then asks the user. OK opens the system write-settings screen for this
	 * package; on return, onActivityResult resumes the parked request. Cancel, back or any other
	 * button clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					// Must equal the request code that onActivityResult checks.
					final int REQUEST_CODE_SETTINGS = 50;
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
					startActivityForResult(intent, REQUEST_CODE_SETTINGS);
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Checks the storage permission before setting the track as ringtone, notification or alarm sound.
	 * @param requestCode	1 ringtone, 2 notification sound, 3 alarm sound
	 * @param trackIndex	Index of the track in the playlist
	 */
	private void setAudioAsWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Without storage permission the request stays parked, and its code doubles as the
		// permission request code, so cases 1 to 3 in onRequestPermissionsResult map back to the
		// sound type.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, the permission prompt follows only after
			// the user confirms the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio339978.this, new String[] {
									"android.permission.WRITE_EXTERNAL_STORAGE"
							}, pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] {
					"android.permission.WRITE_EXTERNAL_STORAGE"
			}, requestCode);
			return;
		}

		// With permission already granted the action runs at once, and the parked values are
		// cleared below.
		switch (requestCode) {
		case 1:
			setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Saves the playlist through the playlist manager service
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.action.SAVE", null, this, Audio339978_PlaylistManager.class);
		serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339978_playlist.json");
		Audio339978_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Stores the first fully visible row, 0 when no row is fully visible, plus the playlist's
	 * playback state and current index in this activity's own preferences. Nothing is written
	 * while the layout manager is missing.
	 */
	private void savePlaylistPosition() {
		if (trackLayoutManager != null) {
			int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, the device is phone-capable; the first failure
	 * shows a long toast. Otherwise the item, playlist folder and type are sent to
	 * SetRingtoneService.
	 */
	private void setAudioAs(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Mirrors the check in onCreateItemContextMenu, which already hides the
					// ringtone entry on such devices.
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);

					ringtoneServiceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneServiceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneServiceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(ringtoneServiceIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up only while the cached reference is null; if the layout has no such view
	 * the call does nothing.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			// Change text to show current time
			currentTimeView.setText(time);
		}
	}

	/**
	 * Applies the mode to the service and the playlist when each exists, redraws the indicator,
	 * stores it as REPEAT_MODE for getRepeatMode, and shows a toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences pref = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			// Show toast with status text
			showToast(toastMessage);
		}
	}

	/**
	 * setShuffleMode sets the shuffle mode in the playlist and service
	 * @param playlistMode	Playlist mode to set
	 * @param message		Toast message to display, if any
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
		boolean needsShuffle;

		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service list is reshuffled only if its order differs from this playlist's, so when
		// both are one shared instance it is not shuffled a second time; with no local playlist it
		// is always shuffled.
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = playlistMode;

			if (audioServicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					needsShuffle = !audioServicePlaylist.hasSameOrder(playlist);
				}
				else {
					needsShuffle = true;
				}

				if (needsShuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);
		SharedPreferences pref = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// Show toast with status text
			showToast(message);
		}
	}

	/**
	 * Same lazy lookup as setCurrentTimeText, for the total time label.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			// Change text to show total time
			totalTimeView.setText(time);
		}
	}

	/**
	 * setTrackTitle sets the status text that appears in the playlist title bar
	 * @param text		Status text to display
	 */
	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so it can be saved and restored by
		// onSaveInstanceState and onCreate.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE; back or a touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Keeps the service playlist in step with a newly loaded playlist.
	 * @param newPlaylist	Playlist that was just loaded or expanded
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null) {
				Playlist.prepare();

				// If the service list matches this activity's playlist, the index carry-over is
				// skipped; otherwise a service list that is not isSameAs the new one ends the
				// sync, leaving the service untouched.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// New playlist holds the same tracks, so carry over the current index

					int index = oldPlaylist.getCurrentIndex();

					// The old index is trusted only if it points at the item the service reports
					// as current. Otherwise that item is found in the new list by identity, then
					// by URI; e.g. if the service item's URI is at row 7 of the new list, 7
					// becomes the index.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							index = newPlaylist.indexOf(item);

							if (index == -1) {
								// Fall back to URL search for service item

								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// -1 or an out-of-range index leaves the new list's own index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Update new playlist state to match the old state

				newPlaylist.playbackState = audioService.getState();
			}

			// Reached when the service had no list, or after the state was carried over; the
			// service then gets the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Called when a lookup ends or is skipped. The dialog work runs in a Runnable posted to the
	 * handler, which was created with the activity on the main thread. It closes progress dialog
	 * 3, fills the info fields and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, @Nullable final DownloadResult result) {
		trackInfoTask = null;

		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					Audio339978.this.removeDialog(3);
					// DownloadResult.empty() is compared by reference, so only that shared instance
					// counts as "no result".
					if (result != null && result != DownloadResult.empty()) {
						String sep = System.getProperty("line.separator");
						// With item title "T" and song title "S", the title becomes "T", two line
						// separators, then "S"; an empty song title leaves just "T".
						Audio339978.this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + sep + sep + result.getSongTitle() : item.title;
						// online 0 reads as offline and any other value as online; listener counts
						// and bitrate follow on separate lines.
						Audio339978.this.trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
								+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + sep
								+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + sep
								+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + sep
								+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					}
					else {
						Audio339978.this.trackInfoTitle = item.title;
						Audio339978.this.trackInfoShoutcast = "";
					}

					// Cleared, so onPrepareDialog hides the artist, album and year sections.
					Audio339978.this.trackInfoArtist = "";
					Audio339978.this.trackInfoAlbum = "";
					Audio339978.this.trackInfoYear = "";
					Audio339978.this.trackInfoDescription = item.description;
					// Each newly opened info dialog starts at the top.
					Audio339978.this.trackInfoScrollY = 0;
					Audio339978.this.showingTrackInfo = true;
					Audio339978.this.showDialog(2);
					Audio339978.this.isNewInfoUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				// Show toast with status text
				toast.show();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameId;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeNameId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeNameId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			typeNameId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeNameId);
	}

	/**
	 * Marks the index current, then, only if the adapter yields an item and the service is known,
	 * hands this playlist to the service and sends its play action with TRACK_INDEX. Clearing
	 * trackTitleView makes the next updatePlayerUi take the title from the service. It binds again
	 * if the connection was lost, otherwise it refreshes the UI at once.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);

			String action = audioService.getPlayAction();
			// The same intent serves startService and, when unbound, bindService.
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", itemIndex);
			this.startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shows the spinner now if the refresh item exists; otherwise it records the request in
	 * refreshSpinning for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			this.refreshSpinning = false;
		}
		else {
			this.refreshSpinning = true;
		}
	}

	/**
	 * Finds the seek bar again on each call. Only when the service holds this playlist does it
	 * enable and fill the bar: max from the duration, position and total times, the title if not
	 * yet set, the progress loop while playing, a seek listener and the play/pause buttons.
	 * Otherwise it only disables the bar and leaves other controls as they are.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				// The service exists, so set the correct player UI

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The total length of the current media
					seekBar.setMax(audioService.getDuration());

					// The current track's title
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater loop.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// No track, reset seek bar
					seekBar.setProgress(0);
				}

				// Watch the seekbar and respond to user seeking

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(@NonNull SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user count. The service seeks only while it holds this
						// playlist, but the time label follows the thumb either way.
						if (fromUser && Audio339978.this.audioService != null) {
							if (isPlayingThisPlaylist()) {
								Audio339978.this.audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(@NonNull SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(@NonNull SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Service doesn't exist yet, so just disable the seek bar
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * updatePlayPauseButtons updates the play / pause buttons
	 * @param show	Flag to indicate whether to show the pause button or play button
	 */
	private void updatePlayPauseButtons(boolean show) {
		// Pause shows only when asked for and the service holds this playlist, so playback of
		// another list leaves Play visible here.
		boolean playing = show && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current icon; every other mode resets the icon
	 * and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS uses the normal icon with the active
	 * tint; OFF and anything else use the normal icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Protected Methods

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio339978_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final boolean shouldShowAds() {
		return appHelper.isAllowed(this, "none");
	}

	/**
	 * Reloads the banner into contentAdLayout after the base refresh.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Overrides

	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * CacheSyncTask reconciles cache entries with the playlist off the UI thread and reports
		 * whether anything changed. This field must be set before execute; doInBackground reads
		 * cacheService, playlist and audioService from it once at the start.
		 */
		Audio339978 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Any change marks the whole adapter dirty, since the task does not track which rows
		 * changed.
		 */
		@Override
		protected final void onPostExecute(Boolean modified) {
			// Update display if item state has changed

			if (!isCancelled() && modified.booleanValue() && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Walks every playlist item, stopping early when cancelled. A saved flag is cleared when
		 * its cache file is missing. With a service known, queued items are downloaded if
		 * auto-download is on, PLAYING or STREAMING entries that are not the service's current
		 * track become STOPPED, and the current track's state is copied from the service.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean modified = false;
			AudioCacheService cache = activity.cacheService;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			if (playlist != null && cache != null) {
				boolean cacheKeepFiles = CacheSettings.isCacheEnabled();
				boolean cacheAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean serviceFlag = playlist.isSameAs(audioService.getPlaylist());
					// When the service holds another list, !serviceFlag alone stops every PLAYING
					// or STREAMING entry below.
					AudioItem currentItem = serviceFlag ? audioService.getCurrentItem() : AudioItem.empty();
					int numItems = playlist.size();
					int itemIndex = 0;

					while (itemIndex < numItems && !isCancelled()) {

						AudioItem item = playlist.getItem(itemIndex);

						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (cache.hasItem(url)) {
								CacheItem cacheItem = cache.getItem(url);
								boolean wasSaved = cacheItem.saved;

								// Clear saved flag if item is saved but cache file does not exist

								if (wasSaved) {
									// With file caching off, cacheKeepFiles is false and every
									// saved flag counts as invalid, so all of them are cleared.
									boolean isCacheFileValid = cacheKeepFiles && cache != null && url != null && url.length() > 0 ? (new File(cache.getItemPath(url))).exists() : false;

									if (!isCacheFileValid) {
										cache.setItemSaved(url, false);
										modified = true;
									}
								}

								CacheItem.CacheState itemState = cacheItem.state;

								// Only QUEUED items are started, and only downloadable, non-live
								// ones.
								if (cacheAutoDownload && itemState == CacheItem.CacheState.QUEUED) {
									boolean isDownloadable = item.isDownloadable() && !item.type.isLiveStream();

									if (isDownloadable) {
										cache.downloadFile(item.uri, false, false);
									}

								} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
									// Stop the item state if it is no longer the current track

									if (!serviceFlag || !isCurrentItem) {
										cache.setItemState(url, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// Runs even when the cache has no entry for the item yet, and counts
							// as a change on every pass while the service plays or is paused.
							if (serviceFlag && isCurrentItem) {
								if (audioService.isPlaying()) {
									// Sync current track state to cache item state

									CacheItem.CacheState state;

									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}

									cache.setItemState(url, state);
									modified = true;
								} else if (audioService.isPaused()) {
									cache.setItemState(url, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}

						itemIndex++;
					}

				}
				else {
					// Without a service only the saved flags are checked.
					int numItems = playlist.size();

					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							if (cache.hasItem(url)) {
								CacheItem cacheItem = cache.getItem(url);
								boolean wasSaved = cacheItem.saved;

								// Clear saved flag if item is saved but cache file does not exist
								if (wasSaved) {
									boolean isCacheFileValid = cacheKeepFiles && cache != null && url != null && url.length() > 0 ? (new File(cache.getItemPath(url))).exists() : false;

									if (!isCacheFileValid) {
										cache.setItemSaved(url, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(modified);
		}
	}

	// Context menu group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Every entry uses the row position as its item id, which onContextItemSelected reads back
		// with getItemId.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		// A context menu will popup when the user long-presses a playlist item

		if (item != null) {
			// If item has a title, show a menu option to get track info

			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Hidden on devices without phone capability, the same check setAudioAs repeats.
		if (ringtoneEnabled && isPhoneCapable()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		eventName();
		getString(R.string.Audio339978_activity_title);
	}

	/**
	 * The group id selects the action and the item id carries the row. Groups 1 to 3 pass the
	 * write-settings check before the storage permission path. Download and delete groups use the
	 * cache service when bound and a service intent otherwise. Unknown groups and item id -1 go to
	 * the superclass; all others report the item as handled.
	 */
	@Override
	public boolean onContextItemSelected(@NonNull MenuItem menuItem) {
		final int position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
		case 6:
			// Track info
			if (playlist != null) {
				// Opening dialog 3 runs onPrepareDialog, which starts the lookup for
				// pendingInfoItem.
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					item.type.isLiveStream();
					pendingInfoItem = item;
					showDialog(3);
				}
			}
			break;

		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setAudioAsWithPermission(1, position);
				}
				else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setAudioAsWithPermission(2, position);
				}
				else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setAudioAsWithPermission(3, position);
				}
				else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {
						String label = buildTrackLabel(item);

						// buildTrackLabel returns an empty label for an item with neither title
						// nor URL, and the app name is shared instead.
						if (label.length() == 0) {
							label = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
						}

						shareIntent = new Intent("android.intent.action.SEND");

						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", label);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);

				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					boolean autoPlay = true;

					if (cacheService != null) {
						cacheService.downloadFile(item.uri, false, autoPlay);
					}
					else {
						Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", autoPlay);
						startService(intent);
					}

					eventName();
					getString(R.string.Audio339978_activity_title);
				}
			}
			break;

		case 12:
			// Download only
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);

				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					boolean autoPlay = false;

					if (cacheService != null) {
						cacheService.downloadFile(item.uri, false, autoPlay);
					}
					else {
						Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", autoPlay);
						startService(intent);
					}
				}
			}
			break;

		case 13:
			// Cancel download
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;

		case 14:
		case 15:
			// Play
			playTrack(position);
			eventName();
			getString(R.string.Audio339978_activity_title);
			break;

		// Pause and stop act only on the current row of the list the service holds; any other row
		// does nothing.
		case 16:
			// Pause
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				String action = audioService.getPauseAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17:
			// Stop
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 18:
			// Restart from the beginning
			if (audioService != null && playlist != null) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				boolean updateFlag = false;

				// For the current row of the playing list the service also seeks to 0; for any
				// other row only the cached progress is reset, which needs the cache service.
				if (sameList && playlist.isCurrentIndex(position)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
					}

					updateFlag = true;
				}
				else if (cacheService != null) {
					// Audio service not playing this item

					cacheService.setItemProgress(playlist.getUri(position), 0);
					updateFlag = true;
				}

				if (updateFlag) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			// Delete cached file
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(item.uri);
					}
					else {
						Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Inflates the controls stub, wires buttons and list, restores dialog and menu state, then
	 * either asks the manager service for the playlist or builds it locally. While the manager is
	 * already loading no new request is sent; the playlist then arrives through
	 * PlaylistManagerReceiver once onStart registers it.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Audio339978_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of giving it the stub's.
			stub.setInflatedId(View.NO_ID);

			View view;
			view = stub.inflate();

			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		// UI Themed Color Configuration

		if (themeId == -1) {
			themeId = ThemeColors.getThemeId(this);
		}

		boolean needsInfoUpdate = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restoring the last queried URL keeps a reopened info dialog from querying the same
			// stream again.
			lastInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			needsInfoUpdate = pendingInfoItem != null;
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

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// No first-play request survives recreation.
		pendingExpand = false;

		if (!Audio339978_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio339978_track_types, R.array.Audio339978_track_files);

			if (playlistExpandable) {
				long maxAge;
				// Load immediately if the info dialog was open, otherwise accept a playlist up to one day old

				if (showingTrackInfo || needsInfoUpdate) {
					maxAge = 0L;
				}
				else {
					// 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
					maxAge = 86400000L;
				}

				needRefreshAction = true;
				loadPlaylist(maxAge);
			}
			else {
				// The playlist is not expandable so we'll create it here

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.id = "Audio339978/playlist_817945_548182_339978";
				expander = expander.fromResources(this, R.array.Audio339978_track_files, R.array.Audio339978_track_titles, R.array.Audio339978_track_descriptions, R.array.Audio339978_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else {
			if (savedInstanceState == null) {
				// A fresh start while the manager is loading still needs the flags that the
				// skipped branch would have set.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio339978_track_types, R.array.Audio339978_track_files);
			}

			if (Audio339978_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show banner ad

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes the colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 the progress while it loads. Closing 2 by OK or
	 * cancel clears showingTrackInfo, so recreation won't reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					Audio339978.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Audio339978.this.showingTrackInfo = false;
				}
			}).create();

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling stops a running lookup and removes the dialog so it is built anew
					// next time; with no task set the dialog just closes.
					if (Audio339978.this.trackInfoTask != null) {
						Audio339978.this.trackInfoTask.cancel(true);
						Audio339978.this.trackInfoTask = null;
						Audio339978.this.pendingInfoItem = null;
						Audio339978.this.removeDialog(3);
					}
				}
			});
			return progressDialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * For managed playlists, follows the manager's last status: EXPANDED starts a new expansion,
	 * SAVED reloads the file if under a day old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio339978_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Set timeout to 1 day

				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Binds the playback service once with the START action, binds the cache service on every
	 * start, registers each receiver not yet registered, then refreshes the player UI, which keeps
	 * the seek bar disabled until the connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Ensure that audio service is bound

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Paired with the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register to receive media playback state messages

		if (audioServiceReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");

			receiverFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}

		// Status messages from ringtone service

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Status messages from playlist manager

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the list position and player state to prefs

		savePlaylistPosition();

		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining this instance; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores what onCreate restores: the info dialog state, the refresh menu flags and the status
	 * text. The scroll offset is saved only while the info dialog shows, so otherwise onCreate
	 * gets 0.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			// Remember scroll position for next time info dialog is opened

			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	 * Saves a managed playlist unless a save is already running, cancels the cache sync, unbinds
	 * both services, stops blinking with the time label visible, unregisters the receivers and
	 * drops cached views so they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio339978_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from audio service, can't call methods on it
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);

			// service is no longer bound
			serviceBound = false;
			serviceBinding = false;
		}
		// Blinking starts again in onServiceConnected while the service is paused.
		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;
		cacheService = null;

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		// The spinner is removed and refreshSpinning cleared; with the receivers gone, no
		// PLAYLIST_EXPANDED reaches this instance until onStart registers them again.
		hideRefreshAction();
	}

	/**
	 * On return from the write-settings screen the parked request resumes only if the grant now
	 * holds, and then passes through the storage permission check as usual; otherwise it is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// Returned from the write settings screen

			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAudioAsWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keeps the share action always in the bar with its icon, or removes it. The refresh item
	 * stays only when needRefreshAction, and its reference is stored so showRefreshAction can
	 * attach the spinner; a spinner requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem item;
			item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels an unfinished info lookup; audioService is set to null here and nowhere else.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
	}

	/**
	 * Runs each time a managed dialog is shown. For 2 it fills each section, hiding heading,
	 * divider and text together when the value is empty, and falls back to track_has_no_title. For
	 * 3 it starts the metadata lookup that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, @Nullable Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (view != null) {
					String title = trackInfoTitle;

					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					view.setText(title);
				}

				String artist = trackInfoArtist;

				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (artist != null && artist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(artist);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					// No artist info

					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				String album = trackInfoAlbum;

				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (album != null && album.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(album);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					// No album info

					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				String year = trackInfoYear;

				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (year != null && year.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(year);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					// No year info

					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				String shoutcast = trackInfoShoutcast;

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (shoutcast != null && shoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(shoutcast);
						view.setVisibility(View.VISIBLE);
					}
				}
				else {
					// No shoutcast info

					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				String description = trackInfoDescription;

				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (description != null && description.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(description);
						view.setVisibility(View.VISIBLE);

						// Restore the remembered scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						// Posting lets layout finish first, so the saved offset applies to the
						// filled view.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					// No description info

					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// A stream is queried only when its URL differs from lastInfoUrl. Otherwise the
				// dialog opens at once with DownloadResult.empty().
				if (item.type.isLiveStream()) {
					if (isNewInfoUrl(item.uri)) {
						pendingInfoItem = item;
						StreamInfoTask.DownloadListener listener = new Audio339978DownloadListener(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {
								item.uri
						});
					}
					else {
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else {
					// Not a stream

					pendingInfoItem = item;
					TrackInfoListener listener = new Audio339978TrackInfoListener(this, item);

					// Assets are opened by path, prefixed with the playlist folder when one is
					// set: folder "a" and uri "b.mp3" give "a/b.mp3". If opening fails, the lookup
					// is dropped and the item goes to Audio339978ShowTrackInfoRunnable on the
					// handler instead.
					if (item.isAsset()) {
						// Use asset info retrieval

						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;

						try {
							String path = item.uri;
							String assetManagerFolder = playlist != null ? playlist.folder : null;
							if (assetManagerFolder != null && !"".equals(assetManagerFolder)) {
								path = assetManagerFolder + "/" + path;
							}

							assetInfoTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(path)
							});
						}
						catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;

							if (handler != null) {
								handler.post(new Audio339978ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] {
								item.uri
						});
					}
				}
			}
			else if (handler != null) {
				// With no pending item an error runnable is posted instead of a lookup.
				handler.post(new Audio339978TrackInfoErrorRunnable(this));
			}
			break;
		}
	}

	/**
	 * Shuffle choices apply the mode, then report unhandled so the superclass still sees them;
	 * repeat choices do the same only when there is no playlist. Share builds its text from the
	 * service's now-playing text, else the playlist's current item, else the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This handler responds to the action bar menu

		Playlist.ShuffleMode playlistMode;
		Playlist.RepeatMode repeatMode;
		boolean isHandled = true;

		// Handle item selection

		switch (item.getItemId()) {
		case R.id.refresh:
			// Refresh playlist

			savePlaylistPosition();
			expandPlaylist();
			eventName();
			getString(R.string.Audio339978_activity_title);
			break;

		case R.id.share:
			String label = "";

			if (audioService != null && audioService.hasTrack()) {
				String titles = audioService.getNowPlayingText();

				// The no_track placeholder is not shared. A remote item appends its URI: text "T"
				// with uri "u" shares the listening_to text for "T", a space, then "u".
				if (titles != null && titles.length() > 0 && !titles.equals(getString(R.string.no_track))) {
					label = getString(R.string.listening_to, titles);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRemote()) {
					String stationName = label;

					if (stationName.length() > 0) {
						stationName += " ";
					}

					label = stationName + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				label = buildTrackLabel(playlist.getCurrentItem());
			}

			if (label.length() == 0) {
				label = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
			}

			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", label);
			startActivity(shareIntent);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.shuffle_mode_on:
			playlistMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(playlistMode, null);
			isHandled = false;
			break;

		case R.id.shuffle_mode_off:
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(playlistMode, null);
			isHandled = false;
			break;

		case R.id.repeat_mode_single:
			// Repeating current song

			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			else {
				isHandled = false;
			}

			break;

		case R.id.repeat_mode_all:
			// Repeating all songs

			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			else {
				isHandled = false;
			}

			break;

		case R.id.repeat_mode_off:
			// Repeat is off

			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			else {
				isHandled = false;
			}

			break;

		case R.id.stop:
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				this.startService(intent);
			}
			break;

		default:
			isHandled = false;
			break;
		}

		if (!isHandled) {
			// Our options item listener did not handle the menu item, so pass it to super

			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks the submenu entries that match the stored modes; any repeat mode other than
	 * ALL_TRACKS and ONE_TRACK checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		// Show option to set shuffle mode

		if (item != null) {
			SubMenu subMenuShuffle = item.getSubMenu();
			if (subMenuShuffle != null) {
				int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = subMenuShuffle.findItem(resId);

				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		// Show relevant option for repeat mode

		if (item != null) {
			SubMenu subMenuRepeat = item.getSubMenu();
			if (subMenuRepeat != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				default:
					break;
				}

				MenuItem repeatModeItem = subMenuRepeat.findItem(resId);

				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Play hands this playlist to the service and starts its current index. Prev and next go
	 * through the service only when it holds this playlist; otherwise they move the local index
	 * and redraw the list. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF and the
	 * shuffle indicator toggles, each with a toast.
	 */
	@Override
	public void onClick(@Nullable View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;

					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					// The playlist's current index, or 0 without a playlist; PLAYER_TYPE is sent
					// as 0, as in onStart.
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					eventName();
					getString(R.string.Audio339978_activity_title);
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					this.startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					this.startService(intent);
				}
				break;

			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					String action = audioService.getPrevAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null) {
					// Go to prev track

					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null) {
					// Go to next track

					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode;
					repeatMode = getRepeatMode();

					switch (repeatMode) {
					case OFF:
						// Repeating current song

						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						// Repeating all songs

						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						// Repeat is off

						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
					}
				}
				break;

			case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode playlistMode = getShuffleMode();

					if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
						// Shuffle all songs

						playlistMode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
					}
					else {
						// Shuffle is off

						playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Codes 1 to 3 are the ones setAudioAsWithPermission uses; a grant runs the parked track with
	 * the matching type. The parked request is cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
		} break;

		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		} break;

		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
		} break;

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service holds another list. STATE_CHANGED sets title,
	 * buttons, seek bar and blinking for the new state and redraws the list; POSITION_CHANGED
	 * moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		// BroadcastReceiver

		@Override
		public void onReceive(Context context, @NonNull Intent intent) {
			// Get action from the intent
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; valueOf throws on a null or
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(stateValue)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is blanked unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					if (blinkTask != null && currentTimeView != null) {
						blinkTask.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = trackList.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					// While stopped, a non-empty text becomes "" unless the title already reads
					// no_track, so a stopped player keeps a blank title.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					// Show status message since there was an error

					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
	 * to the service, rebuild the list and restart the cache sync. LOADED also saves the list and
	 * refreshes the player UI; EXPANDED ends the spinner. NOT_LOADED falls back to expanding, and
	 * among errors only ERROR_EXPANDING has an effect.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		// BroadcastReceiver

		@Override
		public void onReceive(Context context, @NonNull Intent intent) {
			// Get action from the intent
			String action = intent.getAction();

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap: true when the service has no list or one equal to the
				// old playlist, in which case the new list replaces the service's below.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio339978_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					// the list can arrive after the cache connection
					if (cacheService != null) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio339978.this;
						cacheSyncTask.execute();
					}
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isPlaying) {
						// Set audio service playlist and queue to first track

						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was found, so expand it from here

				expandPlaylist();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio339978_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (cacheService != null) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio339978.this;
						cacheSyncTask.execute();
					}
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						// Set audio service playlist and queue to first track

						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339978.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if STATUS is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		// BroadcastReceiver

		@Override
		public void onReceive(Context context, @NonNull Intent intent) {

			// Get action from the intent

			String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
