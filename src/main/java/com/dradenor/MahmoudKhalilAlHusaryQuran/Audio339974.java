/*
 * Runs a playlist screen: it shows an audio playlist in a RecyclerView, drives playback by sending
 * intents to a bound AudioService, and keeps per-item download state in step with a bound
 * AudioCacheService. onCreate builds the playlist from resource arrays or asks
 * Audio339974_PlaylistManager to load or expand it. That service's broadcasts reach
 * PlaylistManagerReceiver, which installs the result and syncs the player. onStart binds both
 * services and registers three receivers, and onStop undoes them. currentPlaylist, audioService
 * and cacheService are shared by the button and menu handlers, the receivers and CacheUpdateTask.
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
 * Acts as view and controller for one playlist. It is the click listener for the player buttons
 * and the adapter's context-menu and row-click listener, so refreshList passes this activity to
 * the PlaylistAdapter constructor three times.
 */
public class Audio339974 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean enabled;
	/**
	 * Shared by every instance. shouldShowAds asks it whether ads are allowed, passing the fixed
	 * key "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy;
	private int backgroundColor;
	/**
	 * Last text put on the track title label by setStatusText. It is saved under "StatusText" and
	 * restored in onCreate, and AudioServiceReceiver compares it with the no_track string to
	 * decide whether to blank the label.
	 */
	private String statusText;
	/**
	 * The bound playback service, taken from the binder in onServiceConnected and cleared in
	 * onDestroy. It is null until the first bind completes, so callers check it directly or
	 * through isCurrentPlaylistPlaying. onServiceDisconnected keeps this reference and clears only
	 * serviceConnected.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache service connecting until onStop or a disconnect.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service; null until cacheConnection connects and again after onStop. When it is
	 * null, the context-menu download and delete entries fall back to starting AudioCacheService
	 * with an intent.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The cache sync in progress. The cache connection starts one only when this is null, the
	 * playlist receiver cancels and replaces it, and onStop cancels and clears it so the next bind
	 * starts a new one.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Track-info dialog contents. They are filled by showTrackInfo, restored from the bundle in
	 * onCreate and copied into trackInfoView by onPrepareDialog; trackInfoScrollY is the
	 * description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is pending: it is saved as
	 * "GettingTrackInfo" so a recreated activity knows, and showTrackInfo or a cancel clears it.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background task fetching info for trackInfoItem. The progress dialog's cancel listener and
	 * onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL checked by isNewUrl: a live stream with this URL skips the stream-info fetch. It is
	 * carried across recreation under the "LastBad7Html" key, and being volatile, a value written
	 * on one thread is visible to reads on another.
	 */
	volatile String lastBadUrl;
	/**
	 * True when Playlist.isExpandable reports the track-type and file arrays as expandable. It
	 * decides whether the playlist goes through the manager service or is built straight from
	 * resources, and it gates the work in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0. onCreate resets it to
	 * false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action. It is null before the menu exists or when needRefreshAction removed it;
	 * startRefreshAnimation and stopRefreshAnimation swap its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * True when a refresh animation was asked for while refreshItem was still null.
	 * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh action; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be visible. Its OK and cancel clear it, and
	 * onSaveInstanceState stores the dialog's scroll offset only while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist shown in the list, built from resources in onCreate or replaced by
	 * PlaylistManagerReceiver. onServiceConnected may make it the very object the service holds,
	 * and isCurrentPlaylistPlaying compares it with the service's playlist.
	 */
	private Playlist currentPlaylist;
	private PlaylistLoader playlistLoader;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType;
	/**
	 * View references found lazily with findViewById on first use. onStop nulls titleView and
	 * seekBar, and playTrack nulls titleView, so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Theme id, -1 until onCreate resolves it with ThemeColors.getThemeId. The share handlers use
	 * it to get the app name.
	 */
	int themeId;
	/**
	 * The tone request that waits on a permission. The type is the context-menu group (1 ringtone,
	 * 2 notification, 3 alarm) and the index is the track position. Both are -1 when nothing is
	 * pending, and onActivityResult goes on only when both are set.
	 */
	private int pendingType;
	private int pendingTrackIndex;
	/**
	 * One Toast, created on first use and reused by showToast, which sets new text on it before
	 * showing it.
	 */
	private Toast toast;
	/**
	 * Tints for the controls: activeColor for icons and text that are on, inactiveColor for
	 * shuffle and repeat when they are off. Both start at the same constructor value, and
	 * applyThemeColors replaces them.
	 */
	private int activeColor;
	private int inactiveColor;
	/**
	 * serviceConnected is true from onServiceConnected until a disconnect or onStop.
	 * serviceBinding marks a bind that was requested and may not have connected yet. onStart binds
	 * only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceConnected;
	private boolean serviceBinding;
	/**
	 * Feature switches read by the row menu, its handler and the options menu; the constructor
	 * sets them all to true.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareInActionBar;
	/**
	 * Visibility that the blink toggle gives the current time label on its next run.
	 */
	private boolean blinkOn;
	/**
	 * Created on the main thread when the activity is constructed, so the runnables that
	 * showTrackInfo and onPrepareDialog post run there.
	 */
	private final Handler handler;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Started when the service is paused on this playlist. Other playback states and onStop stop
	 * it.
	 */
	private BlinkTimer blinkTimer;
	private Runnable progressUpdater;
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int lastRotation;

	static
	{
		Audio339974.enabled = true;
		Audio339974.adPolicy = new AndromoActivity.AdPolicy();
	}

	/**
	 * Sets field defaults and builds the service connections, the blink toggle and the progress
	 * poller as inner objects bound to this instance. It runs before onCreate, and none of these
	 * objects touch views until the framework calls them.
	 */
	public Audio339974() {
		this.themeId = -1;
		this.pendingType = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.activeColor = -536870913;
		this.inactiveColor = -536870913;
		this.serviceConnected = false;
		this.serviceBinding = false;
		this.ringtoneEnabled = true;
		this.notificationEnabled = true;
		this.alarmEnabled = true;
		this.shareEnabled = true;
		this.shareInActionBar = true;
		this.blinkOn = false;
		this.handler = new Handler();
		this.lastRotation = -1;
		// Connection for AudioService. On connect it refreshes the controls and reconciles the
		// activity's playlist with the one the service holds.
		this.serviceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder binder) {
				// The binder is a ServiceBinder, and reading its serviceReference gives the
				// service instance used for direct calls from here on.
				Audio339974.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
				Audio339974.this.serviceConnected = true;
				Audio339974.this.updatePlaybackUi();
				if (Audio339974.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio339974.this.blinkTimer != null && Audio339974.this.isCurrentPlaylistPlaying()) {
					Audio339974.this.blinkTimer.start();
				}
				if (Audio339974.this.currentPlaylist != null && Audio339974.this.audioService != null) {
					final Playlist servicePlaylist = Audio339974.this.audioService.getPlaylist();
					// A service with no playlist or an empty one gets this screen's playlist at
					// index 0 without autoplay, so the controls have something to act on but
					// nothing starts.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						Audio339974.this.audioService.setPlaylist(Audio339974.this.currentPlaylist);
						Audio339974.this.audioService.trackIndex = 0;
						Audio339974.this.audioService.setAutoPlay(false);
					}
					else if (Audio339974.this.currentPlaylist.isSameAs(servicePlaylist)) {
						// When both describe the same playlist, the activity adopts the service's
						// object and points the adapter at it. Index and state changes made by the
						// service then show in the list without copying.
						Audio339974.this.currentPlaylist = servicePlaylist;
						Audio339974.this.audioService.trackIndex = 0;
						Audio339974.this.audioService.setAutoPlay(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio339974.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
					// A refresh that was waiting for the service is carried out now, because
					// playback can start.
					if (Audio339974.this.pendingRefresh) {
						Audio339974.this.playTrack(0);
						Audio339974.this.pendingRefresh = false;
					}
				}
				// The icons follow the saved preferences, not the service's modes.
				Audio339974.this.updateShuffleIcon(Audio339974.this.loadShuffleMode());
				Audio339974.this.updateRepeatIcon(Audio339974.this.loadRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag is cleared; audioService keeps pointing at the old instance until
				// onDestroy.
				Audio339974.this.serviceConnected = false;
			}
		};
		// Connection for AudioCacheService. A disconnect clears cacheBound and playlistLoader.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder binder) {
				Audio339974.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				Audio339974.this.cacheBound = true;
				// Queues loading of the cache index file "Audio339974_cache.dat", then starts a
				// sync task unless one is already running or waiting.
				Audio339974.this.cacheService.queueLoad("Audio339974_cache.dat");
				if (Audio339974.this.cacheUpdateTask == null) {
					Audio339974.this.cacheUpdateTask = new CacheUpdateTask();
					Audio339974.this.cacheUpdateTask.activity = Audio339974.this;
					Audio339974.this.cacheUpdateTask.execute();
				}
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio339974.this.cacheBound = false;
				Audio339974.this.playlistLoader = null;
			}
		};
		// Toggles the current time label so it blinks while paused.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Audio339974.this.currentTimeView != null) {
					Audio339974.this.currentTimeView.setVisibility(Audio339974.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
					Audio339974.this.blinkOn = !Audio339974.this.blinkOn;
				}
			}
		});
		// Updates the seek bar and time label from the service position. It reschedules itself
		// every 1000 ms only while the service reports playing, so it stops on pause or stop and
		// updatePlaybackUi must post it again. A position of -1 shows as "0:00".
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio339974.this.audioService != null && Audio339974.this.seekBar != null) {
					final int position = Audio339974.this.audioService.getPosition();
					if (position != -1) {
						Audio339974.this.seekBar.setProgress(position);
						Audio339974.this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						Audio339974.this.seekBar.setProgress(position);
						Audio339974.this.setCurrentTime("0:00");
					}
					if (Audio339974.this.audioService.isPlaying()) {
						Audio339974.this.seekBar.postDelayed(this, 1000L);
					}
				}
			}
		};
	}

	/**
	 * Tints the player controls. A color of -1 means use the toolbar theme's text color; if that
	 * theme attribute resolves to 0, activeColor keeps its value. inactiveColor is the theme's
	 * secondary text color derived from activeColor, or equals activeColor when there is no theme.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.activeColor = color;
			}
		}
		else {
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
		}
		final ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.activeColor);
		}
		final TextView timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.activeColor);
		}
		final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// later switch them by mode.
		final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotalView = (TextView)this.findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.activeColor);
		}
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the service gives for that uri.
	 */
	private boolean cachedFileExists(final String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getItemPath(uri)).exists();
	}

	/**
	 * Before Android 6.0 (API 23) apps can write system settings without asking. From then on
	 * Settings.System.canWrite reports whether the user has granted it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Second step of setting a tone, after WRITE_SETTINGS is granted. The request is stored first
	 * because the storage permission answer arrives later in onRequestPermissionsResult. The
	 * request code is the type, so that answer can be mapped back to the tone. If the permission
	 * is already granted, it sets the tone now and clears the pending request.
	 */
	private void checkPermissionAndSetTone(final int type, final int trackIndex) {
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the user confirms first, and OK then
			// sends the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmation(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							// Any other button, or
							// cancelling, drops the pending request so onActivityResult won't act
							// on it.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio339974.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio339974.this.pendingType);
								break;
							}
							default: {
								Audio339974.this.pendingType = -1;
								Audio339974.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio339974.this.pendingType = -1;
						Audio339974.this.pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, this.pendingType);
			}
		}
		else {
			// Maps the menu type to setTone's type: 1 stays 1 (ringtone), 2 stays 2
			// (notification), 3 becomes 4 (alarm). These are the only values getToneName accepts.
			// Any other type sets nothing but still clears the pending request.
			switch (type) {
				case 1: {
					this.setTone(trackIndex, 1);
					break;
				}
				case 2: {
					this.setTone(trackIndex, 2);
					break;
				}
				case 3: {
					this.setTone(trackIndex, 4);
					break;
				}
			}
			this.pendingType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays. A
	 * descriptor with the saved modes and the same id as the resource playlist in onCreate is
	 * published through the static setCurrentPlaylist before the service starts. The result comes
	 * back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the refresh
	 * animation started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio339974_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio339974/playlist_817945_548182_339974";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.loadShuffleMode();
		playlistExpander.repeatMode = this.loadRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio339974_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339974_track_files);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339974_track_titles);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339974_track_descriptions);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339974_track_types);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339974_playlist.json");
		// The manager is told to save after expanding, to the same JSON file name that
		// requestPlaylistLoad and savePlaylistToFile pass.
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Builds share text for an item. With a title, the non-empty artist, album and year are added
	 * in parentheses, separated by commas: title T with artist A and year Y gives "T (A, Y)", and
	 * with only album B it gives "T (B)". A remote item gets a space and its uri appended. The
	 * result goes through the listening_to format string; with no title, the uri alone is used.
	 */
	private String getNowPlayingText(final AudioItem audioItem) {
		String s = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				String string = title;
				if (hasArtist || hasAlbum || hasYear) {
					String s2 = string + " (";
					if (hasArtist) {
						final StringBuilder sb = new StringBuilder();
						sb.append(s2);
						sb.append(artist);
						s2 = sb.toString();
						if (hasAlbum) {
							final StringBuilder sb2 = new StringBuilder();
							sb2.append(s2);
							sb2.append(", ");
							sb2.append(album);
							s2 = sb2.toString();
						}
						if (hasYear) {
							final StringBuilder sb3 = new StringBuilder();
							sb3.append(s2);
							sb3.append(", ");
							sb3.append(year);
							s2 = sb3.toString();
						}
					}
					else {
						String s3 = s2;
						if (hasAlbum) {
							final StringBuilder sb4 = new StringBuilder();
							sb4.append(s2);
							sb4.append(album);
							s3 = sb4.toString();
							if (hasYear) {
								final StringBuilder sb5 = new StringBuilder();
								sb5.append(s3);
								sb5.append(", ");
								sb5.append(year);
								s3 = sb5.toString();
							}
						}
						else {
							final String s4 = s2;
							if (hasYear) {
								final StringBuilder sb6 = new StringBuilder();
								sb6.append(s4);
								sb6.append(year);
								s3 = sb6.toString();
							}
						}
						s2 = s3;
					}
					final StringBuilder sb7 = new StringBuilder();
					sb7.append(s2);
					sb7.append(")");
					string = sb7.toString();
				}
				String string2 = string;
				if (audioItem.isRemote()) {
					String s5 = string;
					if (string.length() > 0) {
						final StringBuilder sb8 = new StringBuilder();
						sb8.append(string);
						sb8.append(" ");
						s5 = sb8.toString();
					}
					final StringBuilder sb9 = new StringBuilder();
					sb9.append(s5);
					sb9.append(audioItem.uri);
					string2 = sb9.toString();
				}
				return this.getString(R.string.listening_to, new Object[] { string2 });
			}
			final String uri = audioItem.uri;
			if (uri != null && uri.length() > 0) {
				s = audioItem.uri;
			}
		}
		// With neither title nor uri the text stays empty, so the caller falls back to the app name.
		return (s.length() > 0) ? this.getString(R.string.listening_to, new Object[] { s }) : "";
	}

	/**
	 * Returns "audio_event": the lowercase of "Audio" followed by the suffix.
	 */
	private static String getEventName() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Audio".toLowerCase());
		sb.append("_event");
		return sb.toString();
	}

	/**
	 * Names the tone for error toasts. It accepts setTone's types 1, 2 and 4; any other value,
	 * including the menu type 3, throws IllegalArgumentException.
	 */
	private String getToneName(final int type) {
		switch (type) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			case 1: {
				return this.getString(R.string.ringtone);
			}
			case 2: {
				return this.getString(R.string.notification_sound);
			}
			case 4: {
				return this.getString(R.string.alarm_sound);
			}
		}
	}

	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager counts as having telephony. PHONE_TYPE_NONE means the device can't
		// take calls, so ringtone options are hidden or refused.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True when the service is bound and its playlist isSameAs this screen's, whether or not audio
	 * is playing. UI handlers use it so that a different playlist in the service does not drive
	 * these controls.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * False for a null url or one equal to lastBadUrl. onPrepareDialog uses it to decide whether
	 * to fetch stream info.
	 */
	private boolean isNewUrl(final String url) {
		return url != null && !url.equals(this.lastBadUrl);
	}

	/**
	 * Reads the mode name that setRepeatMode saves under "REPEAT_MODE" in the shared preferences
	 * file, with OFF as the default. The stored string must be a RepeatMode constant name, because
	 * valueOf rejects anything else. The fallbacks to the playlist, then the service, then OFF
	 * apply when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.currentPlaylist != null) {
				return this.currentPlaylist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			return Playlist.RepeatMode.OFF;
		}
		else {
			return repeatMode;
		}
	}

	/**
	 * Same pattern as loadRepeatMode, with the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.currentPlaylist != null) {
				return this.currentPlaylist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
		else {
			return shuffleMode;
		}
	}

	/**
	 * Starts playback of a list position. The position becomes the playlist's current index, and
	 * the adapter supplies the item; without an adapter item or a bound service nothing is sent.
	 * Otherwise the service receives this playlist and a play intent that carries the position as
	 * TRACK_INDEX.
	 */
	private void playTrack(final int index) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.setCurrentIndex(index);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem;
		if (playlistAdapter != null) {
			audioItem = (AudioItem)playlistAdapter.getItem(index);
		}
		else {
			audioItem = null;
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.currentPlaylist);
			this.audioService.trackIndex = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes the next updatePlaybackUi take its null branch
			// and reload the title from the service's now-playing text.
			this.titleView = null;
			// The first tap can come before onStart's bind has connected. Binding here with
			// BIND_AUTO_CREATE makes onServiceConnected refresh the controls once the service
			// is up. serviceBinding stops onStart from binding a second time.
			if (!this.serviceConnected) {
				this.serviceBinding = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updatePlaybackUi();
			}
		}
	}

	/**
	 * Shows currentPlaylist in the list. The first call creates the adapter with this activity as
	 * its listeners; later calls only hand it the new playlist. The saved scroll row comes from
	 * the activity's own preferences, which savePlaybackPosition writes.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio339974));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.currentPlaylist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// A pending refresh starts track 0 only when the service is stopped, or paused on a
		// different playlist; a paused session of this playlist is left alone. The flag is cleared
		// either way.
		if (this.pendingRefresh && this.currentPlaylist != null && this.audioService != null) {
			final boolean samePlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
				this.playTrack(0);
			}
			this.pendingRefresh = false;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * in milliseconds. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the
	 * list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void requestPlaylistLoad(final long maxAgeMillis) {
		final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.action.LOAD", null, this, Audio339974_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339974_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * First step of setting a tone when WRITE_SETTINGS is missing. After the user confirms, the
	 * system settings screen for this package opens with request code 50, and onActivityResult
	 * continues with the stored type and index. Declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		this.pendingType = type;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmation(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						Audio339974.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Audio339974.this.pendingType = -1;
						Audio339974.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio339974.this.pendingType = -1;
				Audio339974.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Saves the first fully visible row, plus the playlist's playback state name and current
	 * index, to the activity's own preferences. commit writes synchronously, so the values are
	 * stored before the caller goes on.
	 */
	private void savePlaybackPosition() {
		if (this.layoutManager != null) {
			final int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex;
			// findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no
			// row is fully visible. That is stored as 0.
			if ((listIndex = firstVisible) == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (this.currentPlaylist != null) {
						edit.putString("playerState", this.currentPlaylist.playbackState.name());
						edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager service to save currentPlaylist to the JSON file. The playlist is handed
	 * over through the static setter before the service starts. onStop and the PLAYLIST_LOADED
	 * branch of the receiver call this.
	 */
	private void savePlaylistToFile() {
		final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.action.SAVE", null, this, Audio339974_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339974_playlist.json");
		Audio339974_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
		this.startService(intent);
	}

	/**
	 * Sets the elapsed-time label, finding the view on first use. It does nothing if the layout
	 * has no such view.
	 */
	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Applies a shuffle mode to this screen's playlist and the service's, then updates the icon,
	 * saves "PLAYLIST_MODE" and shows the message. SHUFFLE reshuffles this screen's playlist. The
	 * service's list is shuffled only when its order differs, so a list that already matches is
	 * not shuffled a second time. Menu callers pass a null message to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.currentPlaylist != null) {
			this.currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !servicePlaylist.hasSameOrder(this.currentPlaylist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIcon(shuffleMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Applies a repeat mode to the service and to this screen's playlist, updates the icon and
	 * saves "REPEAT_MODE". A null or empty message skips the toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.currentPlaylist != null) {
			this.currentPlaylist.repeatMode = repeatMode;
		}
		this.updateRepeatIcon(repeatMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Shows text on the title label and keeps it in statusText even when the label isn't found, so
	 * onSaveInstanceState can save it.
	 */
	private void setStatusText(final String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Asks SetRingtoneService to make a track the ringtone (1), notification sound (2) or alarm
	 * (4). In order, it checks that external storage is mounted, a playlist exists, the index is
	 * valid, the item isn't a live stream and, for ringtones, that the device has telephony. Each
	 * failure shows a long toast instead. The service gets the item, the playlist folder and the
	 * type.
	 */
	private void setTone(final int trackIndex, final int type) {
		// "mounted" is the state string Android reports, as Environment.MEDIA_MOUNTED, when
		// external storage is readable and writable.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.currentPlaylist != null) {
				AudioItem item;
				if (this.currentPlaylist.isValidIndex(trackIndex)) {
					item = this.currentPlaylist.getItem(trackIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getToneName(type) }), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getToneName(type) }), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart by its
	 * which argument, and dismissing with back goes to the cancel listener.
	 */
	private void showConfirmation(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Ignores null or empty text. The single Toast is created on first use and then reused with
	 * new text.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Takes the result of a track-info fetch and opens the info dialog. The task and item are
	 * cleared at once, so a state save no longer records a fetch in progress. The rest is posted
	 * to the handler, so it runs on the main thread: it dismisses the progress dialog (id 3),
	 * fills the trackInfo fields and shows dialog 2, whose onPrepareDialog copies them into the
	 * view.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio339974.this.removeDialog(3);
					String trackInfoShoutcast;
					// DownloadResult.empty() means there is no stream data. The statistics text
					// then stays empty, and its section is hidden.
					if (downloadResult != null && downloadResult != DownloadResult.empty()) {
						final String property = System.getProperty("line.separator");
						// When a stream reports a song, the title is the item title, two line
						// separators, then the song: "Station", a blank line, "Song".
						if (downloadResult.getSongTitle().length() > 0) {
							final StringBuilder sb = new StringBuilder();
							sb.append(audioItem.title);
							sb.append(property);
							sb.append(property);
							sb.append(downloadResult.getSongTitle());
							Audio339974.this.trackInfoTitle = sb.toString();
						}
						else {
							Audio339974.this.trackInfoTitle = audioItem.title;
						}
						// Stream statistics go one per line: online or offline status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate, each
						// through its format string.
						final StringBuilder shoutcastInfo = new StringBuilder();
						final Audio339974 activity = Audio339974.this;
						int statusRes;
						if (downloadResult.online != 0) {
							statusRes = R.string.metadata_status_online;
						}
						else {
							statusRes = R.string.metadata_status_offline;
						}
						shoutcastInfo.append(activity.getString(statusRes));
						shoutcastInfo.append(property);
						shoutcastInfo.append(Audio339974.this.getString(R.string.metadata_current_listeners, new Object[] { downloadResult.currentListeners, downloadResult.uniqueListeners }));
						shoutcastInfo.append(property);
						shoutcastInfo.append(Audio339974.this.getString(R.string.metadata_peak_listeners, new Object[] { downloadResult.peakListeners }));
						shoutcastInfo.append(property);
						shoutcastInfo.append(Audio339974.this.getString(R.string.metadata_max_listeners, new Object[] { downloadResult.maxListeners }));
						shoutcastInfo.append(property);
						shoutcastInfo.append(Audio339974.this.getString(R.string.metadata_bitrate, new Object[] { downloadResult.bitrate }));
						trackInfoShoutcast = shoutcastInfo.toString();
					}
					else {
						Audio339974.this.trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					Audio339974.this.trackInfoShoutcast = trackInfoShoutcast;
					// Artist, album and year are emptied here, so their sections stay hidden in
					// the dialog.
					Audio339974.this.trackInfoArtist = "";
					Audio339974.this.trackInfoAlbum = "";
					Audio339974.this.trackInfoYear = "";
					Audio339974.this.trackInfoDescription = audioItem.description;
					Audio339974.this.trackInfoScrollY = 0;
					Audio339974.this.showingTrackInfo = true;
					Audio339974.this.showDialog(2);
					Audio339974.this.isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Shows the progress view in the refresh action. Before the menu exists, it records
	 * refreshAnimating instead, and onCreateOptionsMenu calls this again once refreshItem is set;
	 * when the view is set, the flag goes back to false.
	 */
	private void startRefreshAnimation() {
		boolean refreshAnimating = false;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
		}
		else {
			refreshAnimating = true;
		}
		this.refreshAnimating = refreshAnimating;
	}

	/**
	 * Removes the progress view if the menu exists and clears the pending flag in every case.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
		}
		this.refreshAnimating = false;
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(final Playlist playlist) {
		if (this.audioService != null && playlist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist doesn't match the one this screen showed before the
				// reload, the new list is handed over only if it isSameAs the service's. Otherwise
				// the method returns, and the service keeps its own playlist.
				if (!servicePlaylist.matches(this.currentPlaylist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}
					// The selection carried over is the service's current index when that slot
					// still holds the service's current item. Otherwise the item is searched in
					// the new list, first as an object, then by uri. Example: the service plays
					// the item at index 5, but the reload put it at 7, so indexOf returns 7 and
					// that becomes current. An index of -1 leaves the selection unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = this.audioService.getState();
			}
			// Reached when the service had no playlist or the checks above passed; the service
			// then holds the new list, with trackIndex reset to 0.
			this.audioService.setPlaylist(playlist);
			this.audioService.trackIndex = 0;
		}
	}

	/**
	 * Shows exactly one of play and pause: pause when the service is playing this screen's
	 * playlist, play otherwise, including while the service plays another playlist.
	 */
	private void updateControls(final boolean servicePlaying) {
		final boolean playing = servicePlaying && this.isCurrentPlaylistPlaying();
		int showPause;
		if (playing) {
			showPause = 1;
		}
		else {
			showPause = 0;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause != 0) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause != 0) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Refreshes the seek bar, title and times from the service. The seek bar is looked up on every
	 * call because onStop nulls it. The controls are enabled only while the service holds this
	 * screen's playlist, and with no current track the bar is reset to 0. Positions and durations
	 * of -1 show as "0:00", and the progress poller is posted while the service plays.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// Only a missing title view triggers a reload of the now-playing text, so a
					// status that the receiver set is kept on later refreshes.
					if (this.titleView == null) {
						this.setStatusText(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getPosition();
					final String currentTime;
					int duration;
					if (position != -1) {
						this.seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						this.seekBar.setProgress(0);
						currentTime = "0:00";
					}
					this.setCurrentTime(currentTime);
					duration = this.audioService.getDuration();
					final String time;
					if (duration != -1) {
						time = TimeFormatter.format(duration);
					}
					else {
						time = "0:00";
					}
					this.setTotalTime(time);
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// The listener is replaced on each refresh. Only drags by the user seek, and only
				// while the service holds this playlist; the time label follows the drag either
				// way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && Audio339974.this.audioService != null) {
							if (Audio339974.this.isCurrentPlaylistPlaying()) {
								Audio339974.this.audioService.seekTo(progress);
							}
							Audio339974.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updateControls(this.audioService.isPlaying());
			}
			else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Sets the repeat indicator. ONE_TRACK gets the repeat-one drawable with the active tint,
	 * ALL_TRACKS the plain repeat drawable with the active tint, and OFF or any other mode the
	 * plain drawable with the inactive tint.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * SEQUENTIAL and any unlisted mode set the shuffle drawable with the inactive tint. SHUFFLE
	 * changes only the tint and keeps the drawable the button already shows.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Receives the colors for the control bar. A background of -1 leaves the bar unchanged, and
	 * the foreground goes to applyThemeColors, where -1 means use the toolbar theme.
	 */
	@Override
	protected final void applyColors(final int background, final int foreground) {
		if (background != -1) {
			this.backgroundColor = background;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.backgroundColor);
			}
		}
		this.applyThemeColors(foreground);
	}

	/**
	 * Builds the row menu. Each entry's group id names the action and its item id carries the row
	 * position, which onContextItemSelected reads back: 6 track info, 1 ringtone (only with
	 * telephony), 2 notification, 3 alarm, 4 share. An invalid position gives an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
			final AudioItem item = this.currentPlaylist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasPhoneService()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * A row tap starts that track. A negative position, such as RecyclerView.NO_POSITION (-1), is
	 * ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		Audio339974.getEventName();
		this.getString(R.string.Audio339974_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio339974_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return Audio339974.adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 comes from the write-settings screen. The result code is not used:
	 * canWriteSettings is checked again. On success, the stored tone request moves on to the
	 * storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
					this.checkPermissionAndSetTone(this.pendingType, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons by view id. Play, pause and stop are sent to the service as
	 * intents, so they do nothing until it is bound.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// Play gives the service this screen's playlist and asks for its current
					// index, or 0 with no playlist. PLAYER_TYPE is sent as 0, the same value
					// onStart uses.
					this.audioService.setPlaylist(this.currentPlaylist);
					this.audioService.trackIndex = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int currentIndex;
					if (this.currentPlaylist != null) {
						currentIndex = this.currentPlaylist.getCurrentIndex();
					}
					else {
						currentIndex = 0;
					}
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Audio339974.getEventName();
					this.getString(R.string.Audio339974_activity_title);
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service holds this playlist, prev and next are service commands.
				// Otherwise only the selection moves and the list is redrawn, without starting
				// playback; with no playlist, an error toast appears.
				if (this.isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				}
				else if (this.currentPlaylist != null) {
					this.currentPlaylist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isCurrentPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.currentPlaylist != null) {
					this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
				if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
				// the saved mode, and each step shows its toast.
				switch (this.loadRepeatMode()) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Handles row-menu entries by group id, with the item id as the track position. Item id -1 and
	 * unknown groups go to the superclass. Handled groups return true, including when a feature
	 * switch is off or no share text could be built.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				default: {
					return super.onContextItemSelected(menuItem);
				}
				// Track info: storing the item and then calling showDialog(3) makes
				// onPrepareDialog start the fetch for it.
				case 6: {
					if (this.currentPlaylist != null) {
						final AudioItem item = this.currentPlaylist.getItem(itemId);
						if (item != null) {
							item.type.isLiveStream();
							this.trackInfoItem = item;
							this.showDialog(3);
						}
					}
					return true;
				}
				// Tone entries take two steps: WRITE_SETTINGS first, through
				// requestWriteSettingsPermission when it is missing, then the storage permission
				// in checkPermissionAndSetTone. The menu type 1, 2 or 3 is passed on unchanged.
				case 1: {
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetTone(1, itemId);
						}
						else {
							this.requestWriteSettingsPermission(1, itemId);
						}
						return true;
					}
					break;
				}
				case 2: {
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetTone(2, itemId);
						}
						else {
							this.requestWriteSettingsPermission(2, itemId);
						}
						return true;
					}
					break;
				}
				case 3: {
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.checkPermissionAndSetTone(3, itemId);
						}
						else {
							this.requestWriteSettingsPermission(3, itemId);
						}
						return true;
					}
					break;
				}
				// Share sends plain text through ACTION_SEND. When the item gives no text,
				// listening_to is filled with the app name.
				case 4: {
					if (this.shareEnabled) {
						Intent intent = null;
						if (this.currentPlaylist != null) {
							final AudioItem item = this.currentPlaylist.getItem(itemId);
							if (item != null) {
								String nowPlayingText;
								if ((nowPlayingText = this.getNowPlayingText(item)).length() == 0) {
									nowPlayingText = this.getString(R.string.listening_to, new Object[] { ThemeColors.getAppName(this, this.themeId) });
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
							return true;
						}
						break;
					}
					break;
				}
				// Group 19 deletes the item's cached file: directly through the bound cache
				// service or, when unbound, by starting AudioCacheService with a DELETE intent.
				case 19: {
					if (this.currentPlaylist != null) {
						final AudioItem item = this.currentPlaylist.getItem(itemId);
						if (item != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(item.uri);
							}
							else {
								final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
								this.startService(intent);
							}
						}
					}
					return true;
				}
				// Group 13 cancels a download, and only while the cache service is bound.
				case 13: {
					if (this.currentPlaylist != null && this.cacheService != null) {
						final AudioItem item = this.currentPlaylist.getItem(itemId);
						if (item != null) {
							this.cacheService.cancelDownload(item.uri);
						}
					}
					return true;
				}
				// Groups 11 and 12 download an item that is downloadable and not a live stream; 11
				// asks for autoplay and 12 does not. Without a bound cache service, the same
				// request goes out as a DOWNLOAD intent.
				case 11: {
					if (this.currentPlaylist != null) {
						final AudioItem item = this.currentPlaylist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.downloadFile(item.uri, false, true);
							}
							else {
								final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
								this.startService(intent);
							}
							Audio339974.getEventName();
							this.getString(R.string.Audio339974_activity_title);
						}
					}
					return true;
				}
				case 12: {
					if (this.currentPlaylist != null) {
						final AudioItem item = this.currentPlaylist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.downloadFile(item.uri, false, false);
							}
							else {
								final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
								this.startService(intent);
							}
							return true;
						}
						return true;
					}
					return true;
				}
				// Group 18 resets the item's stored progress to 0. If the item is the current
				// track of the service's playlist, playback also seeks to 0; otherwise only the
				// cache entry changes, which needs the cache service. The list is redrawn when
				// something changed.
				case 18: {
					if (this.audioService != null && this.currentPlaylist != null) {
						boolean changed = false;
						if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
							this.audioService.trackIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setItemProgress(this.currentPlaylist.getUri(itemId), 0);
							}
							changed = true;
						}
						else if (this.cacheService != null) {
							this.cacheService.setItemProgress(this.currentPlaylist.getUri(itemId), 0);
							changed = true;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
				// Groups 17 and 16 stop or pause the service, but only when the chosen row is the
				// current track of the playlist the service holds.
				case 17: {
					if (this.audioService != null && this.currentPlaylist != null) {
						boolean isCurrent = false;
						if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
							isCurrent = true;
						}
						if (isCurrent) {
							this.audioService.trackIndex = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}
					return true;
				}
				case 16: {
					if (this.audioService != null && this.currentPlaylist != null) {
						boolean isCurrent = false;
						if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
							isCurrent = true;
						}
						if (isCurrent) {
							this.audioService.trackIndex = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
					}
					return true;
				}
				// Groups 14 and 15 both play the chosen row.
				case 14:
				case 15: {
					this.playTrack(itemId);
					Audio339974.getEventName();
					this.getString(R.string.Audio339974_activity_title);
					return true;
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Inflates the player controls, wires the buttons and the list, restores the saved UI state
	 * and then gets a playlist. Binding the services and registering the receivers wait for
	 * onStart.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setActivityTitle(R.string.Audio339974_activity_title);
		// The layout holds a ViewStub with the music_controls id, which inflation replaces with
		// the music_controls layout.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated layout keeps its own id. applyToolbarColors looks
			// up music_controls as a LinearLayout.
			viewStub.setInflatedId(View.NO_ID);
			// If inflation returns nothing, the stub is set to GONE so no empty space is left.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The list is set up before any playlist work, because refreshList and playTrack use
		// recyclerView and layoutManager without creating them.
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.recyclerView.setLayoutManager(this.layoutManager = new LinearLayoutManager(this));
		if (this.themeId == -1) {
			this.themeId = ThemeColors.getThemeId(this);
		}
		// Local flag: true when the bundle carried a pending info item, meaning a fetch was under
		// way. The field of the same name records whether the info dialog was up.
		boolean showingTrackInfo = false;
		// Restores the state that onSaveInstanceState wrote. A saved status text goes back on the
		// label right away.
		if (bundle != null) {
			this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.lastBadUrl = bundle.getString("LastBad7Html");
			final AudioItem trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoItem = trackInfoItem;
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}
			this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		this.pendingRefresh = false;
		// When the manager isn't loading or expanding, the playlist comes from it (if expandable)
		// or straight from resources. The load request passes a maximum age of 86400000 ms, which
		// is 24 hours, or 0 when the info dialog was up or a fetch was pending.
		if (!Audio339974_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio339974_track_types, R.array.Audio339974_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long maxAge;
				if (!this.showingTrackInfo && !showingTrackInfo) {
					maxAge = 86400000L;
				}
				else {
					maxAge = 0L;
				}
				this.requestPlaylistLoad(maxAge);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the saved modes, and shown at once.
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio339974/playlist_817945_548182_339974";
				final Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio339974_track_files, R.array.Audio339974_track_titles, R.array.Audio339974_track_descriptions, R.array.Audio339974_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = this.loadShuffleMode();
				loadedExpander.repeatMode = this.loadRepeatMode();
				loadedExpander.ownerClassName = this.getClass().getName();
				this.currentPlaylist = loadedExpander.build();
				this.refreshList();
			}
		}
		else {
			// While the manager is busy, its result is left to PlaylistManagerReceiver. Here only
			// the flags are set, and the animation resumes if it is expanding.
			if (bundle == null) {
				this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio339974_track_types, R.array.Audio339974_track_files));
			}
			if (Audio339974_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// The volume keys control media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
		// Foreground -1 means take the control colors from the toolbar theme.
		this.applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: Activity creates each id once and calls onPrepareDialog on each showDialog.
	 * Id 2 is the track-info view, and id 3 is the progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops saving
				// the dialog's scroll offset.
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio339974.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio339974.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog(3) builds a new one. With no task running,
						// nothing is cleared.
						if (Audio339974.this.trackInfoTask != null) {
							Audio339974.this.trackInfoTask.cancel(true);
							Audio339974.this.trackInfoTask = null;
							Audio339974.this.trackInfoItem = null;
							Audio339974.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
	}

	/**
	 * Inflates the options menu. The share item is pinned to the action bar or removed depending
	 * on shareInActionBar. The refresh item is kept only when needRefreshAction is set, and a
	 * refresh animation requested before the menu existed is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareInActionBar) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				this.startRefreshAnimation();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Cancels any info fetch and drops the references to the item and the service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Each entry sets handled; anything left unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			// Jump to current track shows the no_current_track toast in every case.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll row is saved before expansion, so refreshList can return to it when
				// the expanded list arrives.
				this.savePlaybackPosition();
				this.expandPlaylist();
				Audio339974.getEventName();
				this.getString(R.string.Audio339974_activity_title);
				handled = true;
				break;
			}
			// Repeat entries act only when there is a playlist; without one, they fall through to
			// the superclass.
			case R.id.repeat_mode_all: {
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.currentPlaylist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				String string = "";
				// Share text prefers the service: its now-playing text, unless empty or the
				// no_track string, wrapped in listening_to, plus the uri of a remote item. Without
				// a track in the service, it uses the playlist's current item, and as a last
				// resort the app name.
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String nowPlaying = this.audioService.getNowPlayingText();
					String listeningTo = string;
					if (nowPlaying != null) {
						listeningTo = string;
						if (nowPlaying.length() > 0) {
							listeningTo = string;
							if (!nowPlaying.equals(this.getString(R.string.no_track))) {
								listeningTo = this.getString(R.string.listening_to, new Object[] { nowPlaying });
							}
						}
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					String string2 = listeningTo;
					if (currentItem != null) {
						string2 = listeningTo;
						if (currentItem.isRemote()) {
							String s;
							if (listeningTo.length() > 0) {
								final StringBuilder sb = new StringBuilder();
								sb.append(listeningTo);
								sb.append(" ");
								s = sb.toString();
							}
							else {
								s = listeningTo;
							}
							final StringBuilder sb2 = new StringBuilder();
							sb2.append(s);
							sb2.append(currentItem.uri);
							string2 = sb2.toString();
						}
					}
					string = string2;
				}
				else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
					string = this.getNowPlayingText(this.currentPlaylist.getCurrentItem());
				}
				String nowPlayingText;
				if ((nowPlayingText = string).length() == 0) {
					nowPlayingText = this.getString(R.string.listening_to, new Object[] { ThemeColors.getAppName(this, this.themeId) });
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			// Shuffle entries apply the mode and still pass the item to the superclass, because
			// handled stays false.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Saves the scroll row and playback position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackPosition();
		this.retainingInstance = false;
	}

	/**
	 * Fills a dialog just before it shows. Id 2 copies the info fields into the inflated view; id
	 * 3 starts the fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					CharSequence trackInfoTitle;
					// An empty or missing title shows the track_has_no_title string.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						trackInfoTitle = this.trackInfoTitle;
					}
					else {
						trackInfoTitle = this.getString(R.string.track_has_no_title);
					}
					titleText.setText(trackInfoTitle);
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				// Every section (heading, divider, text) is set to GONE when its value is null
				// or empty.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// content. The offset is restored only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio339974.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// Live streams use StreamInfoTask on the uri, unless isNewUrl rejects it; then the
			// dialog shows with an empty result. Other items use AssetInfoTask for assets and
			// FileInfoTask otherwise.
			final AudioItem trackInfoItem = this.trackInfoItem;
			if (trackInfoItem != null) {
				if (trackInfoItem.type.isLiveStream()) {
					if (this.isNewUrl(trackInfoItem.uri)) {
						this.trackInfoItem = trackInfoItem;
						final StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio339974DownloadListener(this, trackInfoItem));
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackInfoItem.uri });
					}
					else {
						this.showTrackInfo(trackInfoItem, DownloadResult.empty());
					}
				}
				else {
					this.trackInfoItem = trackInfoItem;
					final TrackInfoListener callback = new Audio339974TrackInfoListener(this, trackInfoItem);
					if (trackInfoItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						this.trackInfoTask = assetInfoTask;
						try {
							final String uri = trackInfoItem.uri;
							// An asset path gets the playlist folder as a prefix when one is set:
							// folder "audio" and uri "a.mp3" give "audio/a.mp3".
							final String audioFolder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
							String assetPath;
							if (audioFolder != null && !"".equals(audioFolder)) {
								final StringBuilder sb = new StringBuilder();
								sb.append(audioFolder);
								sb.append("/");
								sb.append(uri);
								assetPath = sb.toString();
							}
							else {
								assetPath = uri;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
						}
						catch (IOException ex) {
							ex.printStackTrace();
							// If the asset can't be opened, the pending state is cleared and a
							// runnable posted with the item takes over.
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio339974ShowTrackInfoRunnable(this, trackInfoItem));
							}
						}
					}
					else {
						final FileInfoTask fileInfoTask = new FileInfoTask(callback);
						this.trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { trackInfoItem.uri });
					}
				}
			}
			else if (this.handler != null) {
				// With no item to fetch, an error runnable is posted instead.
				this.handler.post(new Audio339974TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat radio entries that match the saved modes. RepeatMode OFF and
	 * any unlisted mode map to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
				int shuffleItemId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleItemId = R.id.shuffle_mode_off;
				}
				else {
					shuffleItemId = R.id.shuffle_mode_on;
				}
				final MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						repeatItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatItemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				final MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Answers the storage permission request sent with request codes 1 to 3, the menu types. A
	 * grant sets the tone for pendingTrackIndex, with 3 mapped to 4; an empty result array counts
	 * as denied. The pending values are cleared for every request code, handled or not.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			case 1: {
				// An empty result array, which Android
				// gives when the request is interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTone(this.pendingTrackIndex, 1);
					break;
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTone(this.pendingTrackIndex, 2);
					break;
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTone(this.pendingTrackIndex, 4);
					break;
				}
				break;
			}
		}
		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, this resumes ads and checks the manager's status.
	 * EXPANDED runs expansion again, SAVED reloads the file with the 24-hour maximum age, and
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus status = Audio339974_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info and refresh state under the keys that onCreate reads. The scroll offset
	 * is read from the dialog only while it is showing; otherwise no offset is stored, and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the services and registers the receivers; onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is bound only when no bind is in place or under way, since playTrack
		// may already have started one.
		if (!this.serviceConnected && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, to match the unconditional unbind in onStop.
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		// Receivers are registered once per start. onStop nulls them, so the next start registers
		// new ones.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			if (this.audioServiceReceiver == null) {
				this.audioServiceReceiver = new AudioServiceReceiver();
			}
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			if (this.setRingtoneReceiver == null) {
				this.setRingtoneReceiver = new SetRingtoneReceiver();
			}
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
			if (this.playlistManagerReceiver == null) {
				this.playlistManagerReceiver = new PlaylistManagerReceiver();
			}
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// This may run before the service connects; if it does, the seek bar stays disabled until
		// onServiceConnected calls it again.
		this.updatePlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
	 * drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio339974_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistToFile();
		}
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}
		// The audio connection is unbound whether it is connected or still binding, and both flags
		// reset so onStart binds again.
		if (this.serviceConnected || this.serviceBinding) {
			this.unbindService(this.serviceConnection);
			this.serviceConnected = false;
			this.serviceBinding = false;
		}
		// Blinking starts again in onServiceConnected while the service is paused.
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
		this.unbindService(this.cacheConnection);
		this.cacheBound = false;
		this.cacheService = null;
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cleared so the next start looks the views up again.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {}

	// Brings the cache state of every playlist item in line with the files on disk and the player.
	final class CacheUpdateTask extends AsyncTask<Object, Long, Object>
	{
		/**
		 * Owning activity. It must be set before execute, because both the background and
		 * post-execute code read its fields.
		 */
		Audio339974 activity;

		/**
		 * Same test as cachedFileExists, but on the service snapshot instead of the activity
		 * field.
		 */
		private boolean fileExists(final AudioCacheService cacheService, final String uri) {
			return uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists();
		}

		/**
		 * Runs on a background thread and reads the activity's playlist and services once at the
		 * start. It returns true when any cache entry's saved flag or state changed, which tells
		 * onPostExecute to redraw the list.
		 */
		@Override
		protected final Object doInBackground(final Object... params) {
			boolean changed = false;
			final Playlist playlist = this.activity.currentPlaylist;
			final AudioCacheService cacheService = this.activity.cacheService;
			final AudioService audioService = this.activity.audioService;
			if (playlist != null && cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					// When the service holds a different playlist, currentTrack is
					// AudioItem.empty(). The checks below also require samePlaylist, so in that
					// case no item is treated as playing.
					final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentTrack;
					if (samePlaylist) {
						currentTrack = audioService.getCurrentItem();
					}
					else {
						currentTrack = AudioItem.empty();
					}
					// The loop checks isCancelled before each item, so a replacement task stops
					// this one within one item.
					for (int size = playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(currentTrack);
							if (cacheService.hasItem(uri)) {
								final CacheItem cacheItem = cacheService.getItem(uri);
								// The saved flag is cleared when caching is off or the file is
								// gone from disk.
								if (cacheItem.saved && (!cacheEnabled || !this.fileExists(cacheService, uri))) {
									cacheService.setItemSaved(uri, false);
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED entry for a downloadable,
								// non-live item is sent to download; this doesn't count as a
								// change.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.downloadFile(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry that isn't the service's
									// current track on this playlist is set to STOPPED.
									if (!samePlaylist || !isCurrent) {
										cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track is marked STREAMING or PLAYING while
							// playing and PAUSED while paused; other service states leave it
							// unchanged.
							if (samePlaylist && isCurrent) {
								AudioCacheService audioCacheService;
								CacheItem.CacheState cacheState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService = cacheService;
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										audioCacheService = cacheService;
										cacheState = CacheItem.CacheState.PLAYING;
									}
									audioCacheService.setItemState(uri, cacheState);
									changed = true;
								}
								else if (audioService.isPaused()) {
									cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the saved flags are checked.
					for (int size = playlist.size(), j = 0; j < size && !this.isCancelled(); ++j) {
						final AudioItem item = playlist.getItem(j);
						if (item != null) {
							final String uri = item.uri;
							if (cacheService.hasItem(uri) && cacheService.getItem(uri).saved && (!cacheEnabled || !this.fileExists(cacheService, uri))) {
								cacheService.setItemSaved(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				final AudioCacheService service = cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread. It redraws the list only when the task reported a change and
		 * the list still exists.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			if (!this.isCancelled() && (boolean)result && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Mirrors the playback broadcasts registered in onStart in the controls, but only while the
	 * service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio339974.this.isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. Stopped resets the bar and
				// time, shows play and clears the status unless it is the no_track text. Preparing
				// shows the now-playing text and pause. Playing runs a full refresh. Paused shows
				// play and starts blinking. The list is then redrawn for the new state.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped: {
						if (Audio339974.this.seekBar == null) {
							Audio339974.this.seekBar = (SeekBar)Audio339974.this.findViewById(R.id.seekbar);
						}
						if (Audio339974.this.seekBar != null) {
							Audio339974.this.seekBar.setProgress(0);
						}
						Audio339974.this.setCurrentTime("0:00");
						Audio339974.this.updateControls(false);
						if (Audio339974.this.blinkTimer != null && Audio339974.this.currentTimeView != null) {
							Audio339974.this.blinkTimer.stop();
							Audio339974.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Audio339974.this.statusText != null && !Audio339974.this.statusText.equals(Audio339974.this.getString(R.string.no_track))) {
							Audio339974.this.setStatusText("");
							break;
						}
						break;
					}
					case Preparing: {
						if (Audio339974.this.audioService != null) {
							Audio339974.this.setStatusText(Audio339974.this.audioService.getNowPlayingText());
						}
						Audio339974.this.updateControls(true);
						if (Audio339974.this.blinkTimer != null && Audio339974.this.currentTimeView != null) {
							Audio339974.this.blinkTimer.stop();
							Audio339974.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Audio339974.this.seekBar != null) {
							Audio339974.this.seekBar.setProgress(0);
						}
						Audio339974.this.setCurrentTime("0:00");
						break;
					}
					case Playing: {
						Audio339974.this.updatePlaybackUi();
						Audio339974.this.updateControls(true);
						if (Audio339974.this.blinkTimer != null && Audio339974.this.currentTimeView != null) {
							Audio339974.this.blinkTimer.stop();
							Audio339974.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						Audio339974.this.updateControls(false);
						if (Audio339974.this.blinkTimer != null) {
							Audio339974.this.blinkTimer.start();
						}
						break;
					}
				}
				final RecyclerView.Adapter adapter = Audio339974.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
				// The service sends the seek position here; it is ignored while seekBar is null.
				if (Audio339974.this.seekBar != null) {
					final int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					Audio339974.this.seekBar.setProgress(position);
					Audio339974.this.setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text becomes the no_track string. Non-empty text that arrives
				// while the service is stopped is blanked, unless the remembered status is null or
				// the no_track text.
				String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (Audio339974.this.audioService != null && Audio339974.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio339974.this.statusText != null && !Audio339974.this.statusText.equals(Audio339974.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = Audio339974.this.getString(R.string.no_track);
				}
				Audio339974.this.setStatusText(nowPlayingText);
			}
			else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action) && "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED takes none of these branches. ERROR puts the message, if present,
				// on the title label.
				final String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio339974.this.setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's load, expand, save and error broadcasts and installs the
	 * playlist that results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean syncService;
				// Decided before currentPlaylist is replaced, because it compares the service's
				// list with the old one: the service follows the new list if it had none or held
				// this screen's playlist.
				if (Audio339974.this.audioService != null && (Audio339974.this.audioService.getPlaylist() == null || Audio339974.this.audioService.getPlaylist().isSameAs(Audio339974.this.currentPlaylist))) {
					syncService = true;
				}
				else {
					syncService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio339974.this.loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio339974.this.loadShuffleMode();
				final Playlist loadedPlaylist = Audio339974_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The manager's playlist is adopted with the saved modes, so the preferences
					// take precedence over the modes stored in the file.
					Audio339974.this.currentPlaylist = loadedPlaylist;
					Audio339974.this.currentPlaylist.repeatMode = repeatMode;
					Audio339974.this.currentPlaylist.shuffleMode = shuffleMode;
					Audio339974.this.syncServicePlaylist(Audio339974.this.currentPlaylist);
					Audio339974.this.refreshList();
					// the list can arrive after the cache connection
					if (Audio339974.this.cacheService != null) {
						if (Audio339974.this.cacheUpdateTask != null) {
							Audio339974.this.cacheUpdateTask.cancel(true);
						}
						Audio339974.this.cacheUpdateTask = new CacheUpdateTask();
						Audio339974.this.cacheUpdateTask.activity = Audio339974.this;
						Audio339974.this.cacheUpdateTask.execute();
					}
					Audio339974.this.updateShuffleIcon(Audio339974.this.loadShuffleMode());
					Audio339974.this.updateRepeatIcon(Audio339974.this.loadRepeatMode());
					Audio339974.this.savePlaylistToFile();
					if (syncService) {
						Audio339974.this.audioService.setPlaylist(Audio339974.this.currentPlaylist);
						Audio339974.this.audioService.trackIndex = 0;
					}
					Audio339974.this.updatePlaybackUi();
					// Blinking resumes when the service is paused on the new list.
					if (Audio339974.this.audioService != null && Audio339974.this.isCurrentPlaylistPlaying() && Audio339974.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio339974.this.blinkTimer != null) {
							Audio339974.this.blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the list is built by expansion instead.
				Audio339974.this.expandPlaylist();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, without the save, the UI refresh and the blink
				// restart; the expand request already asked the manager to save. The refresh
				// animation stops whether or not a playlist arrived.
				boolean syncService;
				if (Audio339974.this.audioService != null && (Audio339974.this.audioService.getPlaylist() == null || Audio339974.this.audioService.getPlaylist().isSameAs(Audio339974.this.currentPlaylist))) {
					syncService = true;
				}
				else {
					syncService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio339974.this.loadRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio339974.this.loadShuffleMode();
				final Playlist expandedPlaylist = Audio339974_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio339974.this.currentPlaylist = expandedPlaylist;
					Audio339974.this.currentPlaylist.repeatMode = repeatMode;
					Audio339974.this.currentPlaylist.shuffleMode = shuffleMode;
					Audio339974.this.syncServicePlaylist(Audio339974.this.currentPlaylist);
					Audio339974.this.refreshList();
					if (Audio339974.this.cacheService != null) {
						if (Audio339974.this.cacheUpdateTask != null) {
							Audio339974.this.cacheUpdateTask.cancel(true);
						}
						Audio339974.this.cacheUpdateTask = new CacheUpdateTask();
						Audio339974.this.cacheUpdateTask.activity = Audio339974.this;
						Audio339974.this.cacheUpdateTask.execute();
					}
					Audio339974.this.updateShuffleIcon(Audio339974.this.loadShuffleMode());
					Audio339974.this.updateRepeatIcon(Audio339974.this.loadRepeatMode());
					if (syncService) {
						Audio339974.this.audioService.setPlaylist(Audio339974.this.currentPlaylist);
						Audio339974.this.audioService.trackIndex = 0;
					}
				}
				Audio339974.this.stopRefreshAnimation();
			}
			else {
				// PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING has an effect,
				// which stops the animation; a STATUS that isn't a PlaylistStatus name makes
				// valueOf throw.
				if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339974.PlaylistManager.broadcast.ERROR".equals(action)) {
					final String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
					if (status != null) {
						switch (PlaylistStatus.valueOf(status)) {
							case ERROR_SAVING:
							case ERROR_LOADING: {
								break;
							}
							case ERROR_EXPANDING: {
								Audio339974.this.stopRefreshAnimation();
								break;
							}
							default: {
								break;
							}
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			intent.getAction();
		}
	}
}
