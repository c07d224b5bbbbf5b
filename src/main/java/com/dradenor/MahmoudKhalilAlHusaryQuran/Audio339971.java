/*
 * Drives one playlist screen: it obtains the track list, hands it to the bound AudioService for
 * playback and keeps the seek bar, play/pause buttons, shuffle and repeat indicators and list rows
 * in step with that service. The list is built straight from resource arrays in onCreate, or, when
 * Playlist.isExpandable says so, comes back from Audio339971_PlaylistManager through broadcasts
 * and is then synced with the service and re-checked against AudioCacheService by a background
 * task. Shuffle and repeat modes are kept in shared preferences and copied onto the playlists.
 * Services are bound and receivers registered in onStart, and all are released in onStop.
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
import android.content.res.AssetManager;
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
 * Playlist screen for one fixed set of tracks. It binds to the shared AudioService for playback
 * and to AudioCacheService for downloads, and listens for broadcasts from both services and from
 * Audio339971_PlaylistManager. Broadcasts are acted on only while the service is playing this
 * activity's playlist.
 */
public class Audio339971 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean flagEnabled = true;
	/**
	 * One policy object shared by every instance of this screen; shouldShowAds asks it with the
	 * key "none" whether banners may show.
	 */
	private static AndromoActivity.AdPolicy promptHelper = new AndromoActivity.AdPolicy();

	/**
	 * Builds "audio_event" by lower-casing the prefix; the play, refresh, download and item-click
	 * paths call it next to the activity title string.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stays -1 until onCreate asks ThemeColors for the theme id; the share actions pass it to
	 * ThemeColors.getAppName for their fallback text.
	 */
	int themeIndex = -1;

	/**
	 * Dialog ids for showDialog and removeDialog: 2 is the alert that shows trackInfoView, 3 the
	 * indeterminate progress dialog whose preparation starts the info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Each code is at once the action stored in pendingAction, the requestCode of the storage
	 * permission request and the context menu group that asks for it (1 ringtone, 2 notification,
	 * 3 alarm); setSoundWithPermission and onRequestPermissionsResult map each back to its
	 * RingtoneManager type.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;

	/**
	 * Request code for the system write-settings screen; it differs from 1 to 3 so
	 * onActivityResult can tell its return apart.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Background colour last applied to the music controls; only applyColors sets it, and only for
	 * values other than -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Tints for enabled and disabled controls. Both start at the same value and are replaced by
	 * applyThemeColors, which onCreate calls; inactiveColor equals activeColor unless the toolbar
	 * theme yields a secondary text colour.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private Playlist playlist;
	/**
	 * When set, whichever of onServiceConnected and refreshList first finds both the playlist and
	 * the service acts on it and clears the flag; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the resource arrays describe a list that Audio339971_PlaylistManager must expand;
	 * then the list arrives by broadcast, is saved in onStop and reloaded in onRestart, and the
	 * flag survives recreation in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Exists only when needsRefreshAction kept the refresh item in onCreateOptionsMenu;
	 * startRefreshAnimation sets refreshPending instead when the menu has not been created yet,
	 * and onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean needsRefreshAction;
	private boolean refreshPending;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the activity; showTrackInfo and onPrepareDialog use it to run dialog work later.
	 */
	private final Handler handler = new Handler();

	/**
	 * Connection for AudioService. On connect it stores the service, refreshes the now-playing
	 * controls and reconciles playlists: an empty service gets this screen's list, and a service
	 * already holding the same list has its instance adopted here.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
	    	final ServiceBinder sb = ((ServiceBinder)binder);
	        audioService = (AudioService)sb.serviceReference.get();
	        serviceBound = true;

	        updateNowPlayingUi();

	        // A paused service playing this list makes the current time blink, matching what the
	        // Paused broadcast does.
	        if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
	        	if (blinkTimer != null) {
					blinkTimer.start();
				}
	        }

	    	// Both checks matter: the playlist may still be on its way from the playlist manager,
	    	// and then PlaylistManagerReceiver does the syncing later.
	    	if (playlist != null && audioService != null) {
	    		Playlist serviceList = audioService.getPlaylist();

	    		// if the service does not have a playlist, set the playlist that was loaded
	    		if (serviceList == null || serviceList.size() == 0) {
	    			audioService.setPlaylist(playlist);
	    			audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
	    		}
	    		else {
	    			if (playlist.isSameAs(serviceList)) {
	    				// Adopting the service's instance makes both sides share one object, so
	    				// later shuffle, repeat and selection changes made here act on the list
	    				// the service plays; the adapter is pointed at the same object to keep the
	    				// rows consistent.
	    				playlist = serviceList;
	    				audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

	    				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    				if (adapter != null) { adapter.setPlaylist(serviceList); }
	    			}
	    		}

	    		// Playing waits for the connection because playTrack returns early without a
	    		// service.
	    		if (autoPlayPending) {
	    			playTrack(0);
	    			autoPlayPending = false;
	    		}
	    	}

	    	// Indicators are refreshed here as well because the service may not have been
	    	// connected when onCreate ran; loadShuffleMode and loadRepeatMode read preferences
	    	// first, so the service values serve only as fallbacks.
	    	updateShuffleIndicator(loadShuffleMode());
	        updateRepeatIndicator(loadRepeatMode());
		}
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect it queues loading of the cache index file and
	 * starts a CacheSyncTask unless one is already running, so row cache states are checked
	 * against the files on disk and the playback state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
	    	final ServiceBinder sb = ((ServiceBinder)binder);
	        cacheService = (AudioCacheService)sb.serviceReference.get();
	        cacheServiceBound = true;

	        cacheService.queueLoad("Audio339971_cache.dat");
	        if (cacheSyncTask == null) {
	        	cacheSyncTask = new CacheSyncTask();
	        	cacheSyncTask.activity = Audio339971.this;
	        	cacheSyncTask.execute();
	        }
		}
		// serviceRequest is cleared with the connection; cacheService itself is dropped in onStop.
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			serviceRequest = null;
		}
	};

	/**
	 * Keeps the seek bar and current time moving during playback. Each run reschedules itself 1000
	 * ms later through the seek bar only while the service reports playing, so the loop ends by
	 * itself when playback stops or the seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position; the bar is given -1 and the time reads
				// 0:00.
				if (position != -1) {
					seekBar.setProgress(position);

					// update timecode
					String positionString = TimeFormatter.format(position);
					setCurrentTimeText(positionString);
				}
				else {
					seekBar.setProgress(position);

					// update timecode
					String positionString = "0:00";
					setCurrentTimeText(positionString);
				}

				// re-run this code every second
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Reads the shuffle mode stored under PLAYLIST_MODE, SEQUENTIAL when the key is missing.
	 * Enum.valueOf throws for an unknown name rather than returning null, so the fallbacks to the
	 * activity playlist, the service and finally SEQUENTIAL are reached only when no preferences
	 * object comes back.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
				Context.MODE_PRIVATE);

		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null) {
			shuffleMode = (Playlist.ShuffleMode)Playlist.ShuffleMode.valueOf(
				prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies a shuffle mode to both playlists, redraws the indicator, stores the mode with a
	 * synchronous commit, and toasts only when toast text is given; the menu passes null and the
	 * indicator button passes a message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			// Choosing SHUFFLE always draws a new order for the activity list, even when it was
			// already shuffling.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Restart the shuffled list of tracks
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) { servicePlaylist = audioService.getPlaylist(); }
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service list is reshuffled only when hasSameOrder(playlist) is false, or when
			// there is no activity list at all; when both references point at one shared object, a
			// list just shuffled above is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle(); // Restart the shuffled list of tracks
					}
				}
				else {
					servicePlaylist.shuffle(); // Restart the shuffled list of tracks
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode
		SharedPreferences prefs = getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"PLAYLIST_MODE",
					shuffleMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Returns quietly when the controls layout lacks the indicator. SHUFFLE only retints the
	 * current drawable with activeColor; SEQUENTIAL and any other mode reset the shuffle icon and
	 * tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null) { return; }

		switch (shuffleMode) {
		case SEQUENTIAL:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;

		case SHUFFLE:
			shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Same lookup as loadShuffleMode for the REPEAT_MODE key, with OFF as the stored default and
	 * the last fallback.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
				Context.MODE_PRIVATE);

		Playlist.RepeatMode repeatMode = null;

		if (prefs != null) {
			repeatMode = (Playlist.RepeatMode)Playlist.RepeatMode.valueOf(
				prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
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
	 * Unlike setShuffleMode, the service gets the mode through setRepeatMode rather than by
	 * editing its playlist; the activity playlist field is set directly, then the indicator,
	 * preferences and optional toast follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the repeat mode
		SharedPreferences prefs = getSharedPreferences(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK switches
	 * to the repeat-one icon; ALL_TRACKS keeps the plain icon. Both active modes end tinted with
	 * activeColor, because a later setColorFilter call replaces an earlier one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null) { return; }

		switch (repeatMode) {
		case OFF:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;

		case ONE_TRACK:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;

		case ALL_TRACKS:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;

		default:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * View references are looked up lazily by the setters below; onStop clears trackTitleView and
	 * seekBar so they are found again after restart, and playTrack clears trackTitleView so
	 * updateNowPlayingUi rewrites the title.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one already
	 * made instead of creating another.
	 */
	private Toast toast = null;

	/**
	 * Last text given to setTrackTitleText, kept even when the view is missing; it is saved across
	 * recreation and compared with the no_track string to decide whether a stop clears the title.
	 */
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still pending is released too, and
	 * onStart binds only when both are false.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistLoader serviceRequest;
	private boolean cacheServiceBound;

	/**
	 * All menu options start enabled; onCreateItemContextMenu and onContextItemSelected check them
	 * per action, and shareOptionEnabled decides whether the options menu keeps its share item.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Track info dialog state. These fields are package-private; showTrackInfo fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState stores all but the task so a recreated
	 * activity can show the dialog again.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; it is set while the progress dialog's work is pending and
	 * cleared when the result is shown, the fetch fails or is cancelled, or the activity is
	 * destroyed.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URI that last failed; isDifferentFromLast compares against it so that stream is not
	 * fetched again. Declared volatile so a write made from another thread is seen by the UI
	 * thread.
	 */
	volatile String lastFailedUrl;

	/**
	 * At most one cache sync runs: a new one cancels the old, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean retainedInstance;

	/**
	 * blinkVisible alternates on each tick, toggling the current time between visible and
	 * invisible while paused. Every place that stops the timer also forces the time VISIBLE so it
	 * is never left hidden.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView == null) { return; }

			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Reacts to AudioService broadcasts, but only while the service is playing this screen's
	 * playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist() == false) {
				return;
			}

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// Preparing shows the service's now-playing text, requests the pause button
				// (turned back into play if this list is not the one playing), stops the blink and
				// resets the position to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Playing does a full refresh: maximum, position, total time and the progress
				// loop.
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused shows the play button and starts the time blinking.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) { blinkTimer.start(); }
					break;

				// Stopped may find the seek bar unset after onStop, so it is looked up again
				// before resetting. The title is cleared unless it already shows no_track, so a
				// "no track" message stays.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;

				default:
					break;
				}

				// Every state change redraws the rows so their markers follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
				// The position arrives in the SEEK_POSITION extra, 0 when missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Display the description for the track
				String title = intent.getStringExtra(
					"com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text is blanked while the service is
				// stopped unless the title already reads no_track; for example a stopped service
				// announcing a title over an old title leaves the title empty.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}

				setTrackTitleText(title);
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a missing message leaves the title as it is.
				String errorMessage = intent.getStringExtra(
					"com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/** Receives broadcasts about the status of the audio cache service */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Task that brings the state of the audio cache in line with the playlist
	 * and the playback state on a separate thread
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Set by the creator before execute; the task reads the activity's playlist and services
		 * through it.
		 */
		Audio339971 activity;

		/**
		 * Runs off the UI thread over a snapshot of the playlist and both services taken at start.
		 * With an audio service it reconciles cache entries with files and playback; without one
		 * it only checks saved files. Returns whether any entry changed.
		 */
		@Override
		protected final Boolean doInBackground(Void... unused) {
			boolean updated = false;
			final AudioCacheService cacheService = activity.cacheService;
			final Playlist playlist = activity.playlist;
			final AudioService audioService = activity.audioService;

			if (playlist != null && cacheService != null) {
				// When caching is disabled this stays false, so every entry marked saved is
				// treated as missing and unmarked.
				boolean checkCacheFileExistence = CacheSettings.isCacheEnabled();
				boolean restartDownloads = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean playingCurrentPlaylist = playlist.isSameAs(
						audioService.getPlaylist());
					// When the service plays another list, the empty item matches nothing, so no
					// track counts as current.
					AudioItem currentItem = playingCurrentPlaylist ?
						audioService.getCurrentItem() :
						AudioItem.empty();

					int numTracks = playlist.size();
					// isCancelled is checked on every pass so cancel(true) from onStop or from a
					// newly loaded playlist stops the scan early.
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) { continue; }

						String pathName = item.uri;
						boolean itemIsCurrentItem =
							item.isSameAs(currentItem);

						if (cacheService.hasItem(pathName)) {
							CacheItem cacheEntry = cacheService.getItem(pathName);
							if (cacheEntry.saved) {
								// Check that the file exists
								boolean fileExists = (checkCacheFileExistence &&
									cacheService != null &&
									pathName != null &&
									pathName.length() > 0 &&
									(new File(cacheService.getItemPath(pathName))).exists());

								// A saved entry whose file is gone, or any saved entry when file
								// checks are off, is marked unsaved.
								if (fileExists == false) {
									// Cache item exists, but the file does not, so remove the entry
									cacheService.setItemSaved(pathName, false);
									updated = true;
								}
							}

							CacheItem.CacheState cacheState = cacheEntry.state;
							// QUEUED downloads restart only with auto-download on, and only for
							// downloadable items that are not live streams.
							if (restartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
								// Restart any downloads that were queued up
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.downloadFile(item.uri, false, false);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) &&
								(playingCurrentPlaylist == false || itemIsCurrentItem == false)) {
								// An entry left PLAYING or STREAMING for a track that is not the
								// current one of this list is reset to STOPPED.
								cacheService.setItemState(pathName, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// The current track of this list takes its state from the service:
						// STREAMING or PLAYING while playing, PAUSED while paused; a stopped
						// service changes nothing here. This runs whether or not the cache has an
						// entry for it.
						if (playingCurrentPlaylist && itemIsCurrentItem) {
							if (audioService.isPlaying()) {
								cacheService.setItemState(pathName,
									audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING);
								updated = true;
							}
							else if (audioService.isPaused()) {
								cacheService.setItemState(pathName, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// With no audio service only the saved-file check runs, over items the cache
					// knows.
					int numTracks = playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) { continue; }

						String pathName = item.uri;
						if (cacheService.hasItem(pathName) == false) {
							continue;
						}

						CacheItem cacheItem = cacheService.getItem(pathName);

						if (cacheItem.saved) {
							// Check that the file exists
							boolean fileExists = (checkCacheFileExistence &&
								cacheService != null &&
								pathName != null &&
								pathName.length() > 0 &&
								(new File(cacheService.getItemPath(pathName))).exists());

							if (fileExists == false) {
								// Cache item exists, but the file does not, so remove the entry
								cacheService.setItemSaved(pathName, false);
								updated = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// The Boolean tells onPostExecute whether the list needs redrawing.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread; a cancelled task or an unchanged cache skips the redraw.
		 */
		@Override
		protected final void onPostExecute(Boolean updated) {
			if (isCancelled() == false) {
				if (updated.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Share is pinned to the action bar with its icon when enabled, otherwise removed. The refresh
	 * item survives only when needsRefreshAction, and a refresh started before the menu existed is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the radio item matching the stored modes each time the menu opens: any shuffle mode
	 * other than SEQUENTIAL checks shuffle_mode_on, and repeat stays on repeat_mode_off for an
	 * unlisted mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem shuffleModeMenuItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				if (shuffleModeMenuItem != null) {
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();

			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatModeMenuItem = repeatMenu.findItem(resId);
				if (repeatModeMenuItem != null) {
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles options menu choices; anything left unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		// Always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Saves the list position, then asks the playlist manager to expand the list from
		// resources again; the new list arrives through PlaylistManagerReceiver.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio339971_activity_title);
			handled = true;
			break;

		// Repeat choices need a playlist; without one they go to the superclass.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		// Share text: with a track in the service, "listening to" plus the now-playing text, then
		// the URI for a remote item; else the description of this list's selected track; else
		// "listening to" plus the app name. For example a remote track titled T at U gives the
		// listening_to text for T, a space, then U.
		case R.id.share: {
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildTrackDescription(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to,
					ThemeColors.getAppName(this, themeIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		}

		// Shuffle choices change the mode but leave handled false, so the superclass also receives
		// the item.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		// Stop needs the service reference to build the intent, so nothing is sent before the
		// first connection.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		if (handled == false) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Attaches a PlaylistAdapter on the first call, with this activity as context and as both
	 * listeners, or points the existing one at the current playlist. It then scrolls to the row
	 * saved by savePlaybackState and handles a pending auto-play.
	 */
	void refreshList() {
		if (recyclerView == null) { return; }

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio339971));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// scroll to the last saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// getPreferences is this activity's own preferences file, separate from the shared mode
		// preferences; listIndex defaults to the first row.
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			 if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
		}

		// Auto-play starts track 0 when the service is stopped, or when it is paused on some other
		// list; a pause on this same list is left alone.
		if (autoPlayPending && playlist != null && audioService != null) {
			// Check to see if we were already playing this playlist
			boolean keepSelected = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped()) {
				playTrack(0);
			}
			else if (audioService.isPaused() && !keepSelected) {
				playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) { totalTimeView.setText(text); }
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) { currentTimeView.setText(text); }
	}

	/**
	 * statusText is updated even when the title view is missing, so the saved state still carries
	 * it.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) { trackTitleView.setText(text); }
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. A request for pause is turned back into play when the
	 * service is not playing this list, so the pause button never appears for another screen's
	 * playback.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		if (showPauseButton == true) {
			showPauseButton = isPlayingCurrentPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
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
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles the transport buttons and indicators. Buttons that act on the service do nothing
	 * until it is bound; previous and next move only the local selection when this list is not the
	 * one playing.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) { return; }

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) { return; }

			// Play hands this list to the service and starts it at the list's selected index, 0
			// when there is no list, with player type 0.
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;

			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX",
				playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE",
				0);
			startService(intent);

			getEventName();
			getString(R.string.Audio339971_activity_title);
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(
					audioService.getPauseAction(),
					null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// isPlayingCurrentPlaylist is true only with a bound service, so audioService is
			// non-null inside this branch.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(
					audioService.getPrevAction(),
					null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					// Only the selection moves; nothing plays until play is pressed.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(
					audioService.getNextAction(),
					null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
			Playlist.RepeatMode repeatMode = loadRepeatMode();

			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Context menu items carry the row position as their id and the action as their group. An id
	 * of -1 goes straight to the superclass. Every listed group reports handled even when its
	 * checks stop it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) { return super.onContextItemSelected(item); }

		boolean eventHandled = false;

		switch (item.getGroupId()) {
		// Groups 1 to 3 set ringtone, notification or alarm sound; write-settings permission comes
		// first, then storage permission inside setSoundWithPermission.
		case 1:
			eventHandled = true;
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(RINGTONE_REQUEST_CODE, index);
				}
				else {
					// Need permission for WRITE_SETTINGS
					requestWriteSettings(RINGTONE_REQUEST_CODE, index);
				}
			}
			break;

		case 2:
			eventHandled = true;
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(NOTIFICATION_REQUEST_CODE, index);
				}
				else {
					// Need permission for WRITE_SETTINGS
					requestWriteSettings(NOTIFICATION_REQUEST_CODE, index);
				}
			}
			break;

		case 3:
			eventHandled = true;
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(ALARM_REQUEST_CODE, index);
				}
				else {
					// Need permission for WRITE_SETTINGS
					requestWriteSettings(ALARM_REQUEST_CODE, index);
				}
			}
			break;

		// Share text comes from buildTrackDescription, or the app name when the item gives
		// nothing.
		case 4:
			eventHandled = true;
			if (shareMenuEnabled) {
				String message = "";
				Intent intent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						message = buildTrackDescription(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
								ThemeColors.getAppName(this, themeIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
			        startActivity(intent);
				}
			}
			break;

		// Track info stores the item and shows the progress dialog; onPrepareDialog for that
		// dialog starts the fetch for the stored item.
		case 6:
			eventHandled = true;

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					audioItem.type.isLiveStream();
					gettingTrackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Download and play: without a bound cache service the request goes as a DOWNLOAD intent
		// that starts it, with AUTOPLAY true; otherwise the bound service's downloadFile is
		// called. Live streams and non-downloadable items are skipped.
		case 11:
			eventHandled = true;

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
						startService(intent);
					} else {
						cacheService.downloadFile(audioItem.uri, false, true);
					}

					getEventName();
					getString(R.string.Audio339971_activity_title);
				}
			}
			break;

		// Download only: same routes as above, with AUTOPLAY false.
		case 12:
			eventHandled = true;

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.downloadFile(audioItem.uri, false, false);
					}
				}
			}
			break;

		// Cancel needs the bound service; there is no intent route.
		case 13:
			eventHandled = true;

			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		// Delete uses the DELETE intent when the cache service is not bound, or the bound service
		// directly.
		case 19:
			eventHandled = true;

			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					if (cacheService == null) {
						Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;

		// Both groups play this row.
		case 14:
		case 15:
			eventHandled = true;
			playTrack(index);

			getEventName();
			getString(R.string.Audio339971_activity_title);
			break;

		// Pause acts only when the service plays this list and the row is its selected track.
		case 16:
			eventHandled = true;
			if (audioService != null && playlist != null) {
				// Check to see if we were already playing this playlist
				boolean keepSelected = playlist.isSameAs(audioService.getPlaylist());
				if (keepSelected && playlist.isCurrentIndex(index)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		// Stop has the same guard as pause.
		case 17:
			eventHandled = true;
			if (audioService != null && playlist != null) {
				// Check to see if we were already playing this playlist
				boolean keepSelected = playlist.isSameAs(audioService.getPlaylist());
				if (keepSelected && playlist.isCurrentIndex(index)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					Intent intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		// Restart from the beginning: for the selected track of the playing list the service seeks
		// to 0 and the cached progress is reset; for any other row only the cached progress is
		// reset, which needs the cache service. Rows are redrawn only when something changed.
		case 18:
			eventHandled = true;
			if (audioService != null && playlist != null) {
				boolean changed = false;

				// Check to see if we were already playing this playlist
				boolean keepSelected = playlist.isSameAs(audioService.getPlaylist());
				if (keepSelected && playlist.isCurrentIndex(index)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0); // seek to 0 position
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(index), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
			}
			break;

		default:
			break;
		}

		if (eventHandled) {
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * From API 23 writing system settings needs the user's grant, checked by
	 * Settings.System.canWrite; earlier versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Reports telephony unless the device says it has no phone type; a missing TelephonyManager
	 * also counts as telephony. Used to hide the ringtone option and to refuse setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the pending action and row, then asks the user to open the system write-settings
	 * screen for this package. OK launches it with request code 50; cancel, back or an outside
	 * touch clear the pending values.
	 */
	private void requestWriteSettings(int action, int position) {
		pendingAction = action;
		pendingTrackIndex = position;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
		    			Intent intent = new Intent(
		    				Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						startActivityForResult(intent,
								WRITE_SETTINGS_REQUEST_CODE);
		    			break;

					default:
						pendingAction = -1;
						pendingTrackIndex = -1;
						// user clicked Cancel
						break;
					}
				}}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingAction = -1;
						pendingTrackIndex = -1;
						// back key or touch outside has cancelled the dialog
					}
				});

	}

	/**
	 * On return from that screen permission is checked again: if granted, the stored action
	 * continues into setSoundWithPermission; if not, it is dropped.
	 */
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case WRITE_SETTINGS_REQUEST_CODE:
			// Coming back from the Settings - WRITE_SETTINGS activity
			if (canWriteSettings()) {
				if (pendingAction != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingAction, pendingTrackIndex);
				}
			}
			else {
				pendingAction = -1;
				pendingTrackIndex = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * -1 in either means no sound action is waiting.
	 */
	private int pendingAction = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request codes here are the pendingAction values 1 to 3. An empty grantResults means the
	 * request was cancelled, and nothing is set. The pending values are cleared afterwards in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_REQUEST_CODE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingAction = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Storage permission is needed before SetRingtoneService is asked to set the sound. Granted:
	 * it acts at once and clears the pending values. Otherwise the request is made, after a
	 * rationale dialog when the platform asks for one, with pendingAction as request code so
	 * onRequestPermissionsResult finds the action again.
	 */
	private void setSoundWithPermission(int action, int position) {
		pendingAction = action;
		pendingTrackIndex = position;

		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

	    if (permission == PackageManager.PERMISSION_GRANTED) {
	    	switch (action) {
	    	case RINGTONE_REQUEST_CODE:
				setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;

	    	case NOTIFICATION_REQUEST_CODE:
				setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

	    	case ALARM_REQUEST_CODE:
				setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
	    	}

	    	pendingAction = -1;
	    	pendingTrackIndex = -1;
	    }
	    else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		    		android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio339971.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingAction);
								break;

							default:
								pendingAction = -1;
								pendingTrackIndex = -1;
								// user clicked Cancel
								break;
							}
						}}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingAction = -1;
								pendingTrackIndex = -1;
								// back key or touch outside has cancelled the dialog
							}
						});
			}
			else {
			     	ActivityCompat.requestPermissions(this,
			     			new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
			    			pendingAction);
			}
	    }

	}

	/**
	 * OK and Cancel share one click handler, which tells them apart by which; the cancel handler
	 * covers back and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
			DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
    	.setMessage(message)
    	.setPositiveButton(android.R.string.ok, handler)
    	.setNegativeButton(android.R.string.cancel, handler)
    	.setOnCancelListener(cancelHandler)
    	.create()
    	.show();
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for a ringtone, that the device has telephony; each
	 * failure shows a long toast. Then SetRingtoneService gets the item, the playlist folder and
	 * the ringtone type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			Toast.makeText(this, getString(
				R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ?
				playlist.getItem(trackIndex) :
				null;

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(
						R.string.unable_to_set_live_stream,
						getSoundTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
					return;
				}

				if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}

				Intent setSound = new Intent(this, SetRingtoneService.class);
				setSound.putExtra(
					"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
				setSound.putExtra(
					"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setSound.putExtra(
					"com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(setSound);
			} else {
				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have names; any other type throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound; break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED both replace the activity list with
	 * the manager's current list, apply the stored modes and sync it with the service; LOADED also
	 * saves it and refreshes the now-playing controls. NOT_LOADED falls back to expanding from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();


			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// keepSelected is computed against the old list before it is replaced: true when
				// the service has no list or its list is the same as this screen's. It can only
				// become true with a service, so the later audioService call always has one.
				boolean keepSelected = false;

				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();

					keepSelected = (serviceList == null) || serviceList.isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist syncedPlaylist = Audio339971_PlaylistManager.getCurrentPlaylist();
				if (syncedPlaylist != null) {
					playlist = syncedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// synchronize the playlist with the service
					syncPlaylistWithService(playlist);

					// Updated the activity's playlist
					refreshList();
					// the list can arrive after the cache connection
					if (cacheService != null) { if (cacheSyncTask != null) { cacheSyncTask.cancel(true); } cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio339971.this; cacheSyncTask.execute(); }
					// The indicators follow the stored modes just copied onto the new list.
					updateShuffleIndicator(loadShuffleMode());
			        updateRepeatIndicator(loadRepeatMode());

					// Asks the manager to save the new list, with the stored modes, to the
					// playlist file.
					savePlaylist();

					// The service gets the new instance so both sides share it, as in
					// onServiceConnected.
					if (keepSelected) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateNowPlayingUi();

					// A paused service on this list makes the time blink again now that the list
					// is in place.
					if (audioService != null &&
						isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}

			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean keepSelected = false;

				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();

					keepSelected = (serviceList == null) || serviceList.isSameAs(playlist);
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist syncedPlaylist = Audio339971_PlaylistManager.getCurrentPlaylist();
				if (syncedPlaylist != null) {
					playlist = syncedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// synchronize the playlist with the service
					syncPlaylistWithService(playlist);

					// Updated the activity's playlist
					refreshList();
					if (cacheService != null) { if (cacheSyncTask != null) { cacheSyncTask.cancel(true); } cacheSyncTask = new CacheSyncTask(); cacheSyncTask.activity = Audio339971.this; cacheSyncTask.execute(); }
					updateShuffleIndicator(loadShuffleMode());
			        updateRepeatIndicator(loadRepeatMode());

					if (keepSelected) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// The refresh animation stops whether or not a list came back.
				stopRefreshAnimation();
			}

			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Check the status
				String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				// Only an expansion error stops the refresh animation; load and save errors are
				// ignored. valueOf throws for a status name it does not know.
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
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

	/** Hands the loaded playlist to the service, keeping the service's current track selected */
	private void syncPlaylistWithService(Playlist loadedPlaylist) {
		// Nothing happens without a service or a list.
		if (audioService == null || loadedPlaylist == null) { return; }

		Playlist serviceList = audioService.getPlaylist();

		if (serviceList != null) { // does the service have a playlist already?
			Playlist.prepare();

			// Both callers assign the loaded list to playlist first, so this compares the service
			// list with the loaded one. When they do not match but are the same list, the loaded
			// list's selection is moved to the service's current track; a different list returns
			// early and the service keeps its own.
			if (serviceList.matches(playlist) == false) {
				if (serviceList.isSameAs(loadedPlaylist) == false) {
					return;
				}

				int currentTrackIndex = serviceList.getCurrentIndex();
				// The service list's index is trusted only when it still holds the service's
				// current item; otherwise the item is looked up in the loaded list, by item and
				// then by URI, giving -1 when neither finds it.
				if (currentTrackIndex == -1 ||
						!AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
					// Find the service's current track in the loaded list
					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						currentTrackIndex = loadedPlaylist.indexOf(currentItem);
						if (currentTrackIndex == -1) { currentTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri); }
					} else {
						currentTrackIndex = -1;
					}
				}

				// Fix the selected item
				if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
					loadedPlaylist.setCurrentIndex(currentTrackIndex);
				}
			}

			// The loaded list takes the service's playback state, which savePlaybackState later
			// stores.
			loadedPlaylist.playbackState = audioService.getState();
		}

		// Reached also when the service has no list, which then receives the loaded one.
		audioService.setPlaylist(loadedPlaylist);
		audioService.trackIndex = 0;
	}

	/**
	 * Shows the progress view in place of the refresh item; before the menu exists it only records
	 * refreshPending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	/**
	 * Always clears refreshPending so a stopped refresh is not replayed when the menu is built.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshPending = false;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) { return; }

		playTrack(position);

		getEventName();
		getString(R.string.Audio339971_activity_title);
	}

	/**
	 * Builds the row menu with the row position as item id and the group numbers that
	 * onContextItemSelected switches on. Track info appears only for an existing item, and the
	 * ringtone option also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || playlist.isValidIndex(position) == false) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * After the superclass refresh, a banner is loaded into contentAdLayout.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();

		// Show ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means no colour was given: the controls keep their background, and applyThemeColors
	 * resolves the foreground from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * Derives activeColor from the given foreground, or from the toolbar theme's text colour when
	 * it is -1 (keeping the old value when no theme resolves), and inactiveColor as the theme's
	 * secondary text colour for it. Transport buttons and times get the active tint; both
	 * indicators start inactive until their update methods run.
	 */
	private void applyThemeColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int actionBarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (actionBarThemeId != 0) {
				foregroundColor = ThemeUtils.getTextColor(
					ThemeUtils.getThemedContext(this, actionBarThemeId));
				activeColor = foregroundColor;
			}
		} else {
			activeColor = foregroundColor;
		}

		inactiveColor = activeColor;
		int actionBarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (actionBarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.getThemedContext(this, actionBarThemeId), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) { title.setTextColor(activeColor); }

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) { time.setTextColor(activeColor); }

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) { prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) { next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) { shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) { repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) { timeTotal.setTextColor(activeColor); }
	}

	/**
	 * Asks the playlist manager to load Audio339971_playlist.json, passing maxAgeMillis as its
	 * MAX_AGE_MILLISECS extra. Callers use 86400000, one day in milliseconds, or 0 while track
	 * info is shown or restored. The answer comes as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
	 * ERROR.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.action.LOAD", null, this, Audio339971_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339971_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Publishes a playlist with this screen's id, stored modes and owner class as the manager's
	 * current one, then sends the manager the four resource array ids and the file name with
	 * SAVE_AFTER_EXPANDING set. The spinner starts now and stops on PLAYLIST_EXPANDED or an
	 * expansion error.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339971_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio339971/playlist_817945_548182_339971";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio339971_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio339971_track_files);
		intent.putExtra(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio339971_track_titles);
		intent.putExtra(
				"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio339971_track_descriptions);
		intent.putExtra(
			"com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio339971_track_types);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339971_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The current list is placed in the manager's static slot before the SAVE request, which names
	 * only the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.action.SAVE", null, this, Audio339971_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339971_playlist.json");

		Audio339971_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/** Save the location of the list */
	private void savePlaybackState() {
		// Needs the layout manager; stores the first fully visible row, 0 when none is fully
		// visible, and, with a list, its playback state name and selected index, all with a
		// synchronous commit.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(
						"listIndex",
						listIndex);

					if (playlist != null) {
						String stateString = playlist.playbackState.name();
						editor.putString(
							"playerState",
							stateString);
						editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound and its playlist isSameAs this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}

		return playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on return: an EXPANDED status re-expands from
		// resources, SAVED reloads the file with a one-day limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio339971_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio339971_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		// Reads the activity_000_classes array on each call.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds() {
		return promptHelper.isAllowed(this, "none");
	}

	/**
	 * Order matters: controls are inflated and wired before the recycler is set up, saved state is
	 * restored before deciding how to get the playlist, and colours are applied last, when all
	 * views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio339971_activity_title);

		ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated controls keep the id from their own layout.
			playerStub.setInflatedId(View.NO_ID);

			View controlsView = playerStub.inflate();
			if (controlsView == null) {
				// If the stub inflates nothing, its area is hidden.
				playerStub.setVisibility(View.GONE);
			}
		}

		// Buttons are wired to this activity's onClick; each lookup tolerates a layout without
		// that control.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) { prevButton.setOnClickListener(this); }
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) { nextButton.setOnClickListener(this); }

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler must exist in audio_main; it is used without a null check here and in later
		// methods.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);

	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = ThemeColors.getThemeId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// restoringTrackInfo is true when the dialog was showing or a fetch was pending before
			// recreation; it makes the playlist load use a zero max age.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Keys here match those written in onSaveInstanceState.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) { restoringTrackInfo = true; }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// A restored status is pushed back into the title view.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		autoPlayPending = false;

    	// check playlist
    	if (Audio339971_PlaylistManager.isLoadingOrExpanding(this) == false) {
    		// When the manager is idle, expandability is decided now: expandable lists are loaded
    		// by the manager, others are built synchronously from the four resource arrays and
    		// shown at once.
    		playlistExpandable = Playlist.isExpandable(this,
    			R.array.Audio339971_track_types,
    			R.array.Audio339971_track_files);

			// if it's a playlist to expand, load it now
	    	if (playlistExpandable) {
	    		needsRefreshAction = true;
	    		loadPlaylist(showingTrackInfo == false && restoringTrackInfo == false ?
		    		86400000L :
		    		0L);
	    	}
			else {
		    	// A non-expandable list gets the same id, source, modes and owner as
		    	// expandPlaylist uses, but its tracks come from the resources right here.
		    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		    	builder.id = "Audio339971/playlist_817945_548182_339971";
		    	builder = builder.fromResources(this,
		    		R.array.Audio339971_track_files,
		    		R.array.Audio339971_track_titles,
		    		R.array.Audio339971_track_descriptions,
		    		R.array.Audio339971_track_types);
		    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
		    	builder.shuffleMode = loadShuffleMode();
		    	builder.repeatMode = loadRepeatMode();
		    	builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
    	}
    	else {
    		// While the manager is busy its result will arrive by broadcast; a fresh start still
    		// computes the flags, and a restore keeps the saved ones.
    		if (savedInstanceState == null) {
    			needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
	    			R.array.Audio339971_track_types,
	    			R.array.Audio339971_track_files);
    		}

			// An expansion in progress shows the spinner now.
			if (Audio339971_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
    	}

    	// Volume keys on this screen change the music stream.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display =
			((WindowManager)getSystemService(WINDOW_SERVICE)).
			getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 derives the foreground from the toolbar theme.
		applyThemeColors(-1);
	}

	private int lastRotation = -1;

	/**
	 * Writes the keys onCreate reads. The track info scroll offset is taken from the live scroll
	 * view only while the dialog shows; otherwise the key is absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved only when there is one; onCreate then reads null.
		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scrollview
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction",
			needsRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
			playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds AudioService once with the START action and player type 0, binds the cache service on
	 * every start, registers the three receivers only when their fields are null, then refreshes
	 * the controls. onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// playerType is refreshed from podcast preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service when the activity starts up
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound too, so that the row download actions reach it directly.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339971.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Releases what onStart set up. An expandable list is saved first unless the manager is
	 * already saving or expanding. Receiver fields are nulled after unregistering so onStart
	 * registers fresh ones, and cached views are dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio339971_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling lets the background loop stop at its next isCancelled check, and the result
		// goes to onCancelled instead of onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (blinkTimer != null) { blinkTimer.stop(); }
		if (currentTimeView != null) { currentTimeView.setVisibility(View.VISIBLE); }
		// The cache service is bound on every onStart, so it is unbound on every onStop.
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

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running info fetch is cancelled and the pending item cleared; the service reference is
		// dropped last.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Re-finds the seek bar and fills it from the service when it plays this list: maximum from
	 * the duration, position and current time, total time, title on first lookup, and the
	 * once-a-second loop while playing. Otherwise the bar is disabled. A -1 position or duration
	 * shows 0:00.
	 */
	private void updateNowPlayingUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			boolean enableControls = (audioService != null) &&
				isPlayingCurrentPlaylist();

			if (enableControls) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title comes from the service only when the title view has not been
					// looked up yet; playTrack clears it to force this.
					if (trackTitleView == null) {
						String playlistTitle = audioService.getNowPlayingText();
						setTrackTitleText(playlistTitle);
					}

					int position = audioService.getPosition();
					String currentTime = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTime);

					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags act: they seek the service when it plays this list and always
				// update the current time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						// do nothing
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						// do nothing
					}
			    });

				// Pause shows only while the service is playing.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the list position so refreshList can scroll back to it.
		savePlaybackState();

		retainedInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Selects the row in the activity list first, then looks the item up through the adapter and
	 * stops there when the adapter, item or service is missing. Otherwise the service gets this
	 * list and a play intent for the position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ?
			(AudioItem)adapter.getItem(position) :
			null;
		if (item == null || audioService == null) { return; }

		audioService.setPlaylist(playlist);
		audioService.trackIndex = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(
			audioService.getPlayAction(),
			null, this, audioService.getClass());
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
		startService(intent);

		// Clearing the cached title view lets updateNowPlayingUi write the new title.
		trackTitleView = null;

		// Without a connection, bindService with the same play intent connects, and
		// onServiceConnected refreshes the controls.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateNowPlayingUi();
		}
	}

	/**
	 * Receives a stream info result, possibly off the UI thread, clears the pending task and item
	 * at once and posts the dialog work to handler. With a real result the status text lists
	 * online state, current and unique listeners, peak, maximum and bitrate on separate lines; an
	 * empty or null result gives no status, which hides that section.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String statusString;
					if (result != null && result != DownloadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// Item title A and song title B give A, two line separators, then B; an
						// empty song title gives just A.
						trackInfoTitle = result.getSongTitle().length() > 0 ?
							item.title + lineSeparator + lineSeparator +
							result.getSongTitle() :
							item.title;
						// online 0 reads offline; any other value reads online.
						statusString =
							getString(result.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						statusString = "";
					}

					// This path leaves artist, album and year empty, which hides their sections in
					// onPrepareDialog.
					trackInfoShoutcast = statusString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null URI that differs from lastFailedUrl; a null URI counts as not
	 * different.
	 */
	private boolean isDifferentFromLast(String streamUri) {
		return streamUri != null && !streamUri.equals(lastFailedUrl);
	}

	/**
	 * Runs before each showDialog. For the track info dialog it fills trackInfoView from the saved
	 * fields; for the progress dialog it starts the fetch for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo) {
				// trackInfoView is set in onCreateDialog, which runs before the first prepare.
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					// An empty or null title shows track_has_no_title.
					if (titleText != null) {
						titleText.setText(
							trackInfoTitle == null || trackInfoTitle.length() == 0 ?
								getString(R.string.track_has_no_title) :
								trackInfoTitle);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each section below shows its heading, rule line and text only when the value
					// is non-empty, and hides all three otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
						if (artistText != null) { artistText.setVisibility(View.GONE); }
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumText != null) { albumText.setVisibility(View.GONE); }
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearText != null) { yearText.setVisibility(View.GONE); }
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// The scroll is posted so it runs after the text is laid out,
								// restoring the saved offset.
								scrollview.post(new Runnable() {
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
						if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = gettingTrackInfoItem;

			if (item != null) {
				// Live streams use StreamInfoTask. A stream whose URI equals lastFailedUrl gets the
				// empty result instead of a new fetch.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLast(item.uri)) {
						gettingTrackInfoItem = item;

						StreamInfoTask.DownloadListener callback = new Audio339971DownloadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						// The task is kept in trackInfoTask so cancelling the progress dialog or
						// destroying the activity can cancel it.
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						// A stream that failed last time gets the empty result, which shows just
						// its title and description.
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else {
					gettingTrackInfoItem = item;

					TrackInfoListener callback = new Audio339971TrackInfoListener(this, item);

					// Assets are opened under the playlist folder when it is non-empty: folder
					// audio and URI a.mp3 give audio/a.mp3.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						try {
							String assetPath = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}
							AssetManager am = getAssets();
							// openFd works only for assets stored uncompressed. Any IOException
							// falls back to showing the item's own title and description.
							AssetFileDescriptor afd = am.openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							// The runnable is posted so the dialog swap happens after preparation
							// returns.
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio339971ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						// Other tracks are read through FileInfoTask from their URI.
						FileInfoTask task = new FileInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// Without an item (for example after onDestroy cleared it), the progress dialog is
				// removed and a toast tells that no info was found. This is posted, so it runs after
				// preparation returns.
				if (handler != null) {
					handler.post(new Audio339971TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that are present. For example,
	 * title T, artist R and album S give "T (R, S)", and album S alone gives "T (S)". A remote
	 * item adds a space and its URI. An item without a title uses its URI. The result is wrapped
	 * in the listening_to string, or empty when the item has neither.
	 */
	private String buildTrackDescription(AudioItem item) {
		String message = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					message = title + " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					} else {
						// Only the year is left here, since the enclosing test already found at
						// least one of the three.
						message += year;
					}
					message += ")";
				} else {
					message = title;
				}

				if (item.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else {
				String filePath = item.uri;
				if (filePath != null && filePath.length() > 0) {
					message = filePath;
				}
			}
		}

		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	/**
	 * The activity creates each dialog once and keeps it until removeDialog, calling
	 * onPrepareDialog on every show. trackInfoView is inflated here and reused by onPrepareDialog
	 * and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Closing the dialog by OK or by cancelling clears showingTrackInfo so it is not
				// shown again after recreation.
				public void onClick(DialogInterface dialog, int which) {
					// OK button clicked
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}})
			.create();

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);

			// Cancelling the progress dialog cancels the running fetch and removes the dialog so
			// the next request creates it afresh; with no task running nothing happens.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}});

			return dialog;
		}

		// Other ids go to the superclass.
		return super.onCreateDialog(dialogId);
	}

}
