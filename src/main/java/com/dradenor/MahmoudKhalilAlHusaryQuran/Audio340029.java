/*
 * Runs the audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, while a bound AudioCacheService tracks downloads
 * and per-item state. Commands go to the services as intents, and results come back through
 * receivers registered in onStart and removed in onStop. The audio-service receiver updates the
 * seek bar, time labels, title and play/pause buttons, and the playlist-manager receiver swaps in
 * loaded or expanded playlists. Shuffle and repeat modes are kept in shared preferences and copied
 * to both the local playlist and the service's playlist. Long-press menus set tracks as system
 * sounds after a write-settings and storage permission chain, share tracks, manage cached files,
 * or fetch metadata through dialog 3 and show it in dialog 2.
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
 * The activity is its own click listener for the transport buttons. It is also the
 * PlaylistAdapter's item and context-menu listener, so row taps and long presses come back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio340029 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	private static boolean logEnabled = true;
	/**
	 * Shared by all instances; shouldShowAds asks it with the key "none".
	 */
	private static AndromoActivity.AdPolicy adChecker = new AndromoActivity.AdPolicy();

	int themeId = -1;
	/**
	 * Holds a sound type (1 ringtone, 2 notification, 3 alarm) and a track index while a
	 * permission dialog or the system settings screen is open. A value of -1 in both means nothing
	 * is pending.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in onStart by the stored player type, although the intents built here still send a
	 * player type of 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the text of the toast already on screen.
	 */
	private Toast toast = null;

	private boolean alarmEnabled = true;
	/**
	 * Set by cacheConnection and cleared in onStop. The cacheService reference is also read from
	 * the CacheSyncTask thread.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * A new sync is started only when none exists, or after the previous one has been cancelled.
	 * onStop cancels the task and nulls it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Each titleBlinker tick flips this flag to alternate the current-time view between visible
	 * and invisible.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. refreshInProgress records a
	 * refresh that started before that item existed, so onCreateOptionsMenu can start the
	 * animation later. Both flags are saved in the instance state.
	 */
	private boolean needRefreshAction;
	private boolean refreshInProgress;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the track resources must be expanded through Audio340029_PlaylistManager. Such
	 * playlists are loaded, expanded and saved by that service instead of being built directly in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays as soon as the playlist and the service meet, in onServiceConnected
	 * or refreshPlaylistView, and the flag is then cleared.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * Null until the options menu exists, and also null when refresh has been removed from the
	 * menu.
	 */
	private MenuItem refreshItem;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	/**
	 * serviceBound turns true once onServiceConnected runs. bindRequested covers the gap between
	 * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
	 * pending bind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean shareEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean shareMenuEnabled = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity on the main thread. It is used to post dialog work so that it runs
	 * after the current call returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Receives the player service. On connect it aligns the UI, blinking, playlist ownership and
	 * mode indicators with what the service is already doing.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through a reference. The cast assumes the bound
			// service is an AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist checks below, so the seek bar shows whatever the service is
			// already playing.
			refreshPlaybackUi();

			// Make the time blink if the playback of this playlist is paused.
			if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// Adopt the service's playlist if it matches ours; give the service
			// ours if it has none.
			if ((playlist != null) && (audioService != null)) {
				// There are three outcomes. A service with no playlist gets ours without
				// auto-play. A service already holding the same playlist has its instance adopted,
				// so both sides share one object and the adapter shows its state. A service
				// playing a different playlist is left alone.
				Playlist service_playlist = audioService.getPlaylist();
				if ((service_playlist == null) || (service_playlist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(service_playlist)) {
					// Replacing our instance with the service's lets index and state changes made
					// by the service reach the list without any copying.
					playlist = service_playlist;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(service_playlist);
					}
				}

				// This is a deferred auto-play: a refresh requested before the service connected
				// starts track 0 now.
				if (needsPlaylistRefresh) {
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}

			// Update the shuffle and repeat buttons.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/** Set while the activity instance is being retained across a configuration change. */
	private boolean retainingInstance;
	/**
	 * Receives the cache service. On connect it loads this activity's cache data file through the
	 * service, then starts the first CacheSyncTask unless one already exists. The playlist
	 * receiver starts later syncs when a new playlist arrives.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.queueLoad("Audio340029_cache.dat");
			if (cacheSyncTask == null) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio340029.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
	/**
	 * True while dialog 2 should be visible. Its OK and cancel handlers clear it, and it is saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2. Sections whose text is null or empty are hidden.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * The item whose metadata is being fetched. It is set by the context menu and cleared by
	 * showTrackInfo, by cancelling, or by onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by hasChanged: a live stream whose URL equals this value is not queried again. It
	 * is declared volatile so that reads from other threads see the latest write.
	 */
	volatile String lastFailedUrl;

	/**
	 * Each tick flips the current-time view. It is started while our playlist is paused. It is
	 * stopped, with the view forced visible, on play, prepare, stop and in onStop.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * The last text passed to setTrackTitle. It is saved and restored so the title survives
	 * recreation, and it is compared with no_track to decide when to blank the title.
	 */
	private String statusText;
	/**
	 * The list this screen shows. After onServiceConnected or a playlist broadcast it may be the
	 * same object as the service's playlist.
	 */
	private Playlist playlist;
	private int toolbarColor;
	/**
	 * Colors for enabled and disabled controls; applyThemeColors recomputes both.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private PlaylistLoader playlistLoader;
	/**
	 * Ticks once a second while playing, moving the seek bar and the current-time label to the
	 * service's position.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// onStop nulls the seek bar, so a tick that fires after that returns here and ends the
			// chain.
			if ((audioService == null) || (seekBar == null)) return;

			int pos = audioService.getPosition();
			// A position of -1 means the service has none, and the label then reads 0:00.
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			// Reschedules itself only while playing. A pause or stop ends the chain until
			// refreshPlaybackUi posts it again.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Reads the repeat mode that setRepeatMode stores, defaulting to OFF when nothing has been
	 * stored yet.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode mode = null;
		// The fallbacks below run only when the preferences object is null. With preferences
		// present, valueOf either returns a mode or throws IllegalArgumentException for a name
		// that is not a constant.
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Works like loadRepeatMode, but for the shuffle mode stored under PLAYLIST_MODE, defaulting
	 * to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, which refreshPlaylistView scrolls back to. It also
	 * stores the playlist's playback state and current track, in this activity's own preferences.
	 */
	private void savePlaybackPosition() {
		if (layoutManager == null) return;

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// A value of -1 means no row is fully visible, for example in an empty list. Row 0 is
		// stored instead so the restoring scroll stays in range.
		if (index == -1) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", index);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.playbackState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * A background of -1 leaves the control bar color unchanged. The foreground, including -1,
	 * goes to applyThemeColors, which reads -1 as "take the toolbar theme's color".
	 */
	@Override
	protected void applyColors(int backgroundColor, int foregroundColor) {
		// Change the toolbar color if one is specified.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * Every entry's item id is the row index, and its group id selects the action that
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist == null) || (!playlist.isValidIndex(index))) {
			return;
		}

		// Track info is offered only for a real item, and the header then shows that item's title.
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a phone radio. isCellularDevice also answers true when no
		// telephony service is found.
		if (ringtoneEnabled && isCellularDevice()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		// This will set the selected item as the current item and will
		// start playing it.
		playTrack(position);
		buildEventName();
		getString(R.string.Audio340029_activity_title);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio340029_activity_title);
	}

	@Override
	protected boolean shouldShowAds() {
		return adChecker.isAllowed(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}


	@Override
	public void refreshAds() {
		// Load and display the ad banner.
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request 50 returns from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed and a sound request is pending,
	 * the storage step continues. Otherwise the parked request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
						requestStoragePermissionFor(pendingSoundType, pendingTrackIndex);
					}
				} else {
					pendingSoundType = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}

		// Pass the call to the parent.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons send intents to the service. Prev and next act on the service only while
	 * it holds this playlist. Otherwise they just move the local playlist's pointer and redraw the
	 * list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService == null) return;
				// Play always hands our playlist to the service first, so pressing play takes over
				// from any other playlist. The track index is our playlist's current index, or 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio340029.this, audioService.getClass());
				startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				buildEventName();
				getString(R.string.Audio340029_activity_title);
			} else if (id == R.id.pause) {
				if (audioService == null) return;
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio340029.this, audioService.getClass());
				startService(pauseIntent);
			} else if (id == R.id.stop) {
				if (audioService == null) return;
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio340029.this, audioService.getClass());
				startService(stopIntent);
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio340029.this, audioService.getClass());
					startService(prevIntent);
				} else {
					// Without a service holding our list, only the highlighted row moves and
					// nothing starts playing.
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio340029.this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes based on the stored mode, not the
				// playlist's field.
				Playlist.ShuffleMode currentMode = loadShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each
				// step.
				Playlist.RepeatMode currentMode = loadRepeatMode();
				switch (currentMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					}
					break;
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					}
					break;
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					}
					break;
					default: {
						// Intentionally do nothing.
					}
				}
			}
		}
	}

	/**
	 * The item id carries the row index and the group id carries the action. Sound actions first
	 * make sure system settings may be written, then go through the storage permission step.
	 * Share, info, download, cancel, delete, play, stop, pause and position reset act on the row's
	 * AudioItem. Unknown groups and an id of -1 go to the parent.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		switch (groupId) {
			case 1: {
				if (!ringtoneEnabled) return true;
				// Without write-settings access, the request is parked and the system screen is
				// offered; onActivityResult resumes the request from there.
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(1, index);
					return true;
				}
				requestStoragePermissionFor(1, index);
			}
			break;
			case 2: {
				if (!notificationEnabled) return true;
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(2, index);
					return true;
				}
				requestStoragePermissionFor(2, index);
			}
			break;
			case 3: {
				if (!alarmEnabled) return true;
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(3, index);
					return true;
				}
				requestStoragePermissionFor(3, index);
			}
			break;
			case 4: {
				if (!shareEnabled) return true;
				Intent shareIntent = null;

				if (playlist != null) {
					// Get information about the selected item.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Build the message to share.
						String playerText = describeTrack(audioItem);
						// describeTrack returns an empty string when the item has neither a title
						// nor a URL, so the app name is shared instead.
						if (playerText.length() == 0) {
							playerText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playerText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				// Start the share intent.
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Preparing the progress dialog starts fetching the track info.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Downloads are offered only for downloadable items that are not live streams.
					// With the cache service bound it is called directly. Otherwise an intent
					// starts the service to do the same thing, here with AUTOPLAY true.
					if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						// Download the file and play it when done.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
							startService(intent);
						}
						buildEventName();
						getString(R.string.Audio340029_activity_title);
					}
				}
			}
			break;
			case 12: {
				// Same as group 11, except the file is only downloaded, with AUTOPLAY false when
				// the request goes by intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
							// Download the file without playing it.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
			}
			break;
			case 13: {
				// Make sure there is a playlist.
				AudioItem audioItem;
				// Cancelling needs the bound service. Unlike download and delete, this action has
				// no intent fallback.
				if ((playlist != null) && (cacheService != null) && ((audioItem = playlist.getItem(index)) != null)) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			case 19: {
				// Make sure there is a playlist.
				AudioItem audioItem;
				if ((playlist != null) && ((audioItem = playlist.getItem(index)) != null)) {
					// Delete the file from the cache.
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
			// Play the selected track.
			case 14:
			// Groups 14 and 15 both just play the row.
			case 15: {
				playTrack(index);
				buildEventName();
				getString(R.string.Audio340029_activity_title);
			}
			break;
			// Reset the saved position of the track.
			case 18: {
				// Make sure there is a playlist.
				if ((audioService != null) && (playlist != null)) {
					// For the row the service is currently playing from our list, the service also
					// seeks back to 0. For any other row, only the cached progress is cleared.
					// Either path redraws the list. With neither service able to act, the case
					// falls through to the final return.
					boolean resetMode = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						resetMode = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
						resetMode = true;
					}
					if (resetMode) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				}
			}
			break;
			// Stop applies only when the row is the current track of the playlist the service
			// holds; otherwise nothing is sent.
			case 17: {
				// Make sure there is a playlist.
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
						&& (playlist.isCurrentIndex(index))) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, Audio340029.this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
			// Pause, under the same condition as stop.
			case 16: {
				// Make sure there is a playlist.
				if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())
						&& (playlist.isCurrentIndex(index))) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio340029.this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			break;
			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Every group handled above consumes the event, including groups whose checks failed and
		// that did nothing.
		return true;
	}

	/**
	 * Inflates the control bar, wires the buttons and list, and restores the saved dialog and
	 * refresh state. It then either asks the playlist manager for a saved expandable playlist or
	 * builds a fixed playlist directly from the track resource arrays.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setActivityTitle(R.string.Audio340029_activity_title);

		// Inflate the music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout file.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get the buttons that will respond to user input.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// Initialize the shuffle button.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		// Initialize the repeat button.
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler. It is used without a null check here and in
		// playTrack.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if the changes
		// in content don't change the layout size of the RecyclerView.
		recyclerView.setHasFixedSize(true);
		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved on first creation of this instance. The share fallbacks use it to look up the
		// app name.
		if (themeId == -1) {
			themeId = ThemeColors.getThemeId(this);
		}

		// Restore the state.
		boolean trackInfoDisplayed = false;
		// The keys read here match those written in onSaveInstanceState.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			trackInfoDisplayed = showingTrackInfo;
			lastFailedUrl = bundle.getString("LastBad7Html");

			// If we were getting track info when we were saved, treat it as displayed.
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A fetch in progress at save time counts as displayed info, which changes the max age
			// passed to loadPlaylist below.
			if (pendingItem != null) {
				trackInfoDisplayed = true;
			}

			infoTitle = bundle.getString("TrackInfoTitle");
			infoAlbum = bundle.getString("TrackInfoAlbum");
			infoArtist = bundle.getString("TrackInfoArtist");
			infoYear = bundle.getString("TrackInfoYear");
			infoShoutcast = bundle.getString("TrackInfoShoutcast");
			infoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			// Restoring the title before the service connects keeps the last message on screen.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		// Create the playlist.
		needsPlaylistRefresh = false;
		// If the manager is already loading or expanding for this activity, no new request is
		// made; only the flags and the refresh animation are restored.
		if (!Audio340029_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio340029_track_types, R.array.Audio340029_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist; accept one up to a day old unless
				// track info is being shown.
				long maxAge = 24 * 60 * 60 * 1000;
				if (showingTrackInfo
						|| trackInfoDisplayed) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {

				// A fixed playlist is built on the spot from the four resource arrays with the
				// stored modes, so it is ready before the services connect.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio340029/playlist_817945_548182_340029";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Audio340029_track_files,
						R.array.Audio340029_track_titles,
						R.array.Audio340029_track_descriptions,
						R.array.Audio340029_track_types
				);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = loadShuffleMode();
				loaded.repeatMode = loadRepeatMode();
				loaded.ownerClassName = this.getClass().getName();
				playlist = loaded.build();

				// needsPlaylistRefresh was just cleared, so this only installs the adapter and
				// restores the scroll.
				refreshPlaylistView();
			}
		} else {
			// Only set these up if they haven't been restored.
			if (bundle == null) {
				// Computed only on a fresh start; after recreation the restored values stand.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio340029_track_types, R.array.Audio340029_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already under way shows the refresh animation. When the menu does not
			// exist yet, it is deferred through refreshInProgress.
			if (Audio340029_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load and display the ad banner.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyThemeColors take its colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info, and onPrepareDialog refills its fields each time it is shown.
	 * Dialog 3 is the indeterminate progress dialog shown while metadata loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
				// and its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
			case 3: {
				ProgressDialog trackInfoPrg = new ProgressDialog(this);
				trackInfoPrg.setMessage(getString(R.string.getting_track_info));
				trackInfoPrg.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
				// builds a new one. When no task is running, a cancel leaves the state unchanged.
				trackInfoPrg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return trackInfoPrg;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Builds the menu from the share and refresh flags. This is also where a refresh animation
	 * deferred by startRefreshAnimation finally starts.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is either promoted to an always-visible action with its icon, or removed entirely.
		if (shareMenuEnabled) {
			// Show the share option in the options menu
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A refresh that began before the
		// menu existed is picked up here and its animation started.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels the metadata task, whose listener was created with this activity, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel any pending task.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Shuffle choices act and then set handled to false, so the parent also sees them and its
	 * result is returned. Repeat choices need a playlist; without one they also go to the parent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
			}
			break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
			}
			break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio340029.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			// Save the list position and expand the playlist again.
			case R.id.refresh: {
				// The list position is saved first, so refreshPlaylistView can scroll back to it
				// when the expanded playlist arrives.
				savePlaybackPosition();
				startPlaylistExpand();
				buildEventName();
				getString(R.string.Audio340029_activity_title);
			}
			break;
			case R.id.share: {
				String playerText = "";
				// With a track loaded in the service, the text is its now-playing line, unless
				// that line is empty or equals no_track, followed by the URL if the item is
				// remote. For example, now-playing "T" with remote uri "U" gives listening_to("T")
				// + " U".
				if ((audioService != null) && audioService.hasTrack()) {
					// Check if a track title is set.
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0)
							&& (!trackTitle.equals(getString(R.string.no_track)))) {
						playerText = getString(R.string.listening_to, trackTitle);
					}
					// Append the track's URL if it should be shared.
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (playerText.length() > 0) {
							playerText += " ";
						}
						playerText += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Build the message to share.
					playerText = describeTrack(playlist.getCurrentItem());
				}
				// When neither the service nor the playlist gives anything usable, the app name is
				// shared.
				if (playerText.length() == 0) {
					playerText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
				}
				// Share the currently playing item or the current item.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, playerText);
				startActivity(intent);
			}
			break;
			default: {
				handled = false;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Saving here keeps the list position even if the activity is killed afterwards.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it fills each section from the info fields and hides
	 * the empty ones. For dialog 3 it starts the metadata task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Filled only while the info is meant to be shown and the dialog's view exists.
				if (!showingTrackInfo) break;
				if (trackInfoView == null) break;

				// Set the title.
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty title is replaced with track_has_no_title, while the other
						// sections are hidden instead.
						textView.setText((infoTitle != null) && (infoTitle.length() > 0)
								? infoTitle : getString(R.string.track_has_no_title));
					}
				}

				// Set the artist's name.
				{
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section shows its heading, divider line and text together, or hides all
					// three.
					if ((infoArtist != null) && (infoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				// Set the album name.
				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((infoAlbum != null) && infoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				// Set the year.
				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((infoYear != null) && (infoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				// Set the Shoutcast description.
				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((infoShoutcast != null) && infoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				// Set the description.
				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((infoDescription != null) && (infoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(infoDescription);
							textView.setVisibility(View.VISIBLE);
							// Scroll to the last position.
							final ScrollView scrollView
									= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scroll once the scrollview is laid out.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			// Dialog 3 is the progress dialog. Preparing it is what starts the metadata task for
			// pendingItem. With no pending item, the dialog is removed and unable_to_get_track_info
			// shown through a post, so this runs after the current show call has finished.
			case 3: {
				// Keep the item in case the task needs to be destroyed before it completes.
				final AudioItem item = pendingItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new Audio340029TrackInfoErrorRunnable(this));
					}
					break;
				}

				// For live streams, metadata is fetched only when the URL differs from
				// lastFailedUrl. Otherwise the info dialog opens at once with empty data.
				if (item.type.isLiveStream()) {
					if (hasChanged(item.uri)) {
						StreamInfoTask.DownloadListener listener = new Audio340029DownloadListener(this, item);

						StreamInfoTask task = new StreamInfoTask(listener);
						// The task is stored before execute, so a cancel from the progress dialog
						// can reach it.
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// Give the dialog empty data.
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					TrackInfoListener listener = new Audio340029TrackInfoListener(this, item);

					if (item.isAsset()) {
						// Read the metadata from the bundled asset.
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String url = item.uri;
							// For an asset inside a playlist folder, the path is folder/uri; for
							// example, folder "a" and uri "b.mp3" open "a/b.mp3". A null or empty
							// folder leaves the uri as it is.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && (!"".equals(folder))) {
								url = folder + "/" + url;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
						} catch (IOException e) {
							// If the asset cannot be opened, all task state is dropped and the
							// info dialog shows only the item's title and description.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio340029ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Get the metadata from a URL.
						FileInfoTask task = new FileInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			break;
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Make sure the shuffle menu item is properly initialized.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				item = submenu.findItem(
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Make sure the repeat menu item is properly initialized.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int tagId = R.id.repeat_mode_off;
				// OFF, and any value not listed below, keeps repeat_mode_off.
				switch (repeatMode) {
					case ONE_TRACK: {
						tagId = R.id.repeat_mode_single;
					}
					break;
					case ALL_TRACKS: {
						tagId = R.id.repeat_mode_all;
					}
				}
				item = submenu.findItem(tagId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types used by requestStoragePermissionFor. A grant
	 * replays setTrackAsSound with the parked track index. A denial does nothing. The parked
	 * request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		int permissionIndex;
		switch (requestCode) {
			case 1: {
				permissionIndex = 0;
				if ((grantResults.length > permissionIndex) && (grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED)) {
					// If this is granted, repeat the operation that triggered this permission request.
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				permissionIndex = 0;
				if ((grantResults.length > permissionIndex) && (grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED)) {
					// If this is granted, repeat the operation that triggered this permission request.
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				permissionIndex = 0;
				if ((grantResults.length > permissionIndex) && (grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED)) {
					// If this is granted, repeat the operation that triggered this permission request.
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// Reset the permission request details.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, a manager status of EXPANDED triggers a new expansion, and SAVED
	 * reloads the saved file with a one-day limit of 86,400,000 ms. Any other status leaves the
	 * list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio340029_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads. The info dialog's scroll is captured only while the
	 * dialog is showing; otherwise the key is not written and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", infoTitle);
		bundle.putString("TrackInfoAlbum", infoAlbum);
		bundle.putString("TrackInfoArtist", infoArtist);
		bundle.putString("TrackInfoYear", infoYear);
		bundle.putString("TrackInfoShoutcast", infoShoutcast);
		bundle.putString("TrackInfoDescription", infoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service once, with bindRequested guarding repeated starts. Binds the cache
	 * service on every start, matching the unbind in onStop. Registers the receivers that onStop
	 * removes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed, and playerConnection receives it
			// asynchronously.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register the receiver for the audio service.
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

		// Register the receiver for the ringtone setter.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Register the receiver for the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refresh the UI.
		refreshPlaybackUi();
	}

	/**
	 * Undoes what onStart set up: sync task, bindings, blinking and receivers. It also saves an
	 * expandable playlist and drops cached views so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist.
		if (playlistExpandable && (!Audio340029_PlaylistManager.isSavingOrExpanding(this))) {
			// savePlaylist hands the current playlist to the manager, so it is skipped while the
			// manager is busy saving or expanding.
			savePlaylist();
		}

		// Make sure any sync task is stopped.
		if (cacheSyncTask != null) {
			// The task reads activity fields from its own thread. Cancelling also ends its loops,
			// which check isCancelled on every item.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service, also when the bind is still pending.
		if (serviceBound || bindRequested) {
			// Also runs when only a bind request is outstanding, so a connection that is still
			// pending is released too.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Stop blinking; onServiceConnected starts it again if playback is still paused.
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		// Leaves the time view visible, since a blinker stopped mid-cycle can leave it hidden.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;
		cacheService = null;
		// Unregister the receiver for the audio service.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister the receiver for the ringtone setter.
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Reset the controls.
		trackTitleView = null;
		// The getters look these views up again after the next start.
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces ours and is passed to
	 * the service and to a new cache sync. A failed load triggers expansion. An expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service only if it has none or plays ours.
				boolean updateService = true;
				// Decided before playlist is replaced, so it compares the service's list with the
				// one shown until now.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				// The stored modes override whatever modes the loaded playlist carried.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loaded = Audio340029_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The list can arrive after the cache connection, so it is synced again here.
					if (cacheService != null) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio340029.this;
						cacheSyncTask.execute();
					}
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded playlist is handed back to the manager for saving right away.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					refreshPlaybackUi();
					// Resumes blinking if the service is paused on this playlist.
					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist could be loaded, so one is expanded from the resource arrays.
				startPlaylistExpand();
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded playlist, but without the save, because the
				// expansion request already asked for one through SAVE_AFTER_EXPANDING.
				boolean updateService = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expanded = Audio340029_PlaylistManager.getLoadedPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (cacheService != null) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio340029.this;
						cacheSyncTask.execute();
					}
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the service's broadcasts in the controls, but only while the service holds this
	 * activity's playlist. Broadcasts about any other playlist are ignored entirely.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
				// Get the extras as necessary.
				String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				// Each of the four handled states updates the buttons and the blinking. Afterwards
				// the whole list is redrawn so the row indicators follow the state.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped: {
						// Reset the seek bar and the time view.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// Stop blinking the time view.
						if (titleBlinker != null) {
							if (currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// On stop, a real title is cleared to an empty string, while a no_track
						// title stays.
						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
					}
					break;
					case Preparing: {
						// Set the track name.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Change the play button to a pause button.
						updatePlayPauseButtons(true);
						// Stop blinking the time view.
						if (titleBlinker != null) {
							if (currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// Reset the seek bar.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					case Paused: {
						updatePlayPauseButtons(false);
						// Start blinking the time view.
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
					break;
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						// Stop blinking the time view.
						if (titleBlinker != null) {
							if (currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
					}
					break;
					default: {
						// Intentionally do nothing.
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is null after onStop until refreshPlaybackUi finds it again, so
				// position updates are dropped in the meantime.
				if (seekBar == null) return;

				int pos = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track. Non-empty text arriving while the service is stopped
				// is blanked when the title already shows something other than no_track.
				if ((nowPlayingText == null) || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Builds "title (details)" from whichever of artist, album and year are present. For example,
	 * "T" with artist "A" and year "Y" gives "T (A, Y)", and album "B" alone gives "T (B)". A
	 * shareable URL is appended after a space. Without a title, only the URL is used. A non-empty
	 * result is wrapped in the "listening to" string; with nothing to describe, it is "".
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Append the details in parentheses after the title.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items get their URL after the title and a space; for example, title "T"
				// with artist "A" and uri "U" gives "T (A) U".
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * True when the service holds a playlist isSameAs ours. Most UI updates, and the routing of
	 * prev and next, depend on this rather than on whether audio is playing.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Before Android 6.0 there is no runtime grant for writing system settings, so this returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return(Settings.System.canWrite(this));
		} else {
			return(true);
		}
	}

	/**
	 * A missing telephony service counts as cellular. Only PHONE_TYPE_NONE reports a device
	 * without a phone radio.
	 */
	private boolean isCellularDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty, and a file exists at the
	 * path the service gives for that uri.
	 */
	private boolean isCacheFilePresent(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getItemPath(uri)).exists();
	}

	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// Make functions for refresh animation.

	private void startRefreshAnimation() {
		// With the refresh item available, the spinner layout replaces its icon. Otherwise
		// refreshInProgress records the request, so onCreateOptionsMenu starts the spinner once
		// the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Restores the icon and clears any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks the seek bar up again on every call, then syncs the bar, times, title and buttons with
	 * the service. With no service, or a service on another playlist, the bar is disabled and
	 * nothing else changes.
	 */
	private void refreshPlaybackUi() {
		if ((seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
			if ((audioService == null) || (!isPlayingPlaylist())) {
				seekBar.setEnabled(false);
				return;
			}
			seekBar.setEnabled(true);

			// The bar's maximum is the track duration, so the progress uses the same units as the
			// service's positions.
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only after the view has been reset, as
				// onStop and playTrack do.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int total = audioService.getDuration();
				// A duration of -1 shows 0:00.
				setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
				if (audioService.isPlaying()) {
					// Update the progress bar every 1 second if we are playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Only touch changes seek, and only on this playlist. The label follows the thumb
			// either way, even when no seek is sent.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
					if (fromTouch && (audioService != null)) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved playlist file. PlaylistManagerReceiver handles the loaded
	 * and not-loaded broadcasts that follow.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.action.LOAD",
				null, this, Audio340029_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340029_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The intent carries only the file name. The playlist itself is passed through
	 * setLoadedPlaylist, which is set before the request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.action.SAVE",
				null, this, Audio340029_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340029_playlist.json");
		Audio340029_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/** Carries the service's current track over to the new playlist and hands it to the service. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService == null) || (newPlaylist == null)) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			// When the service's list is not the one shown until now but is the same as the new
			// one, the new list's current index is aligned with the track the service actually
			// plays. That is the service list's own index if its item matches, otherwise a search
			// by item and then by URI. An index that is not found leaves the new list's index
			// alone.
			if (!servicePlaylist.matches(playlist)) {
				// A service holding an unrelated playlist is left untouched and keeps its own
				// list.
				if (!servicePlaylist.isSameAs(newPlaylist)) return;

				int index = servicePlaylist.getCurrentIndex();
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newPlaylist.indexOf(current);
						if (index == -1) {
							index = newPlaylist.indexOfUri(current.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list takes the service's playback state, so the row indicators match it.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.trackIndex = 0;
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons use the same listener, which tells them apart by its which argument. Back
	 * presses and outside taps go to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Also caches the view, which onStop and playTrack reset to force a fresh lookup.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		// Set the title in the mini player.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The expander's result, carrying the id, the modes and the owner class, is parked in the
	 * manager before the request. The request names the four resource arrays and asks for a save
	 * afterwards. Completion arrives at PlaylistManagerReceiver.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340029.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio340029_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio340029/playlist_817945_548182_340029";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio340029_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340029_track_files);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340029_track_titles);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340029_track_descriptions);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340029_track_types);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340029_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Started last; without a menu item it is deferred.
		startRefreshAnimation();
	}

	/**
	 * Installs or updates the adapter, scrolls to the saved row, and handles a pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this activity as both listeners; later calls
			// swap the playlist in.
			recyclerView.setAdapter(new PlaylistAdapter(Audio340029.this, this, this, playlist, R.layout.audio_list_row_audio340029));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the last position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the row saved by savePlaybackPosition, or to 0 if none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start the first track if the playlist needs a refresh.
		if (needsPlaylistRefresh && (playlist != null) && (audioService != null)) {
			boolean foundMatch = playlist.isSameAs(audioService.getPlaylist());
			// Track 0 starts only when the service is stopped, or paused on some other playlist. A
			// service paused on this playlist keeps its place.
			if (audioService.isStopped() || ((audioService.isPaused())
					&& (!foundMatch))) {
				playTrack(0);
			}
			needsPlaylistRefresh = false;
		}
	}

	/**
	 * Marks the row as current, then asks the service to play it, handing over our playlist first.
	 * It needs recyclerView and its adapter. Without an item at the index, or without a service,
	 * nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get the audio item at the given index.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem != null) {
			// Send an Intent to the service to start playing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);

				startService(intent);
				// Nulling the title view makes refreshPlaybackUi fetch the new track's title.
				trackTitleView = null;

				// If there is no service bound, create a bind request.
				if (!serviceBound) {
					// If the service is not bound yet, the same intent is used to bind, and
					// onServiceConnected then refreshes the UI.
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					// Refresh the UI immediately.
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Takes RingtoneManager type constants, not the menu's codes 1 to 3; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int soundType) {
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
			}
			break;
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
			}
			break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return getString(resId);
	}

	/**
	 * Checks, in order, that external storage is mounted, that the item is valid, that it is not a
	 * live stream, and, for ringtones, that there is a phone radio. Each failure shows a toast and
	 * stops. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int index, int soundType) {
		// Check if external storage is mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Check if there is a cellular connection. If we cannot find a telephony service, assume a cellular device.
				if (!isCellularDevice()) {
					if (soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}

				// Set the item as a ringtone.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing and while the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Change the play button to a pause button if we are playing.
		playing = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Applies the shuffle mode to our playlist and to the service's playlist, redraws the
	 * indicator, stores the mode and shows the optional toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		// Set the shuffle mode for the playlist.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching to SHUFFLE reshuffles our list; switching back to SEQUENTIAL only
				// changes the mode.
				playlist.shuffle();
			}
		}

		// Update the service playlist.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Reshuffle unless it already shares the order of our playlist.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the indicator, in case the activity is showing.
		updateShuffleIndicator(shuffleMode);

		// Save the new mode in shared preferences so that it persists between
		// sessions.
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Read back by loadShuffleMode, so the stored name must remain a ShuffleMode
				// constant for valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show a toast message if we have one.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and tints it with activeColor. SEQUENTIAL resets the icon and
	 * uses inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator == null) return;

		// Use the active color if the playlist is shuffled, otherwise the inactive one.
		int shuffleColor = inactiveColor;
		switch (shuffle) {
			case SEQUENTIAL:
				shuffleColor = inactiveColor;
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
			case SHUFFLE:
				shuffleColor = activeColor;
				break;
			default:
				shuffleColor = inactiveColor;
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		indicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator, and stores the mode
	 * under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		// Set the repeat mode in both the service and playlist.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update the indicator, in case the activity is showing.
		updateRepeatIndicator(repeatMode);

		// Save the new mode in shared preferences so that it persists between
		// sessions.
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show a toast message if we have one.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat icon. The
	 * filter set after the switch tints both repeat modes with activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator == null) return;

		// Use the active color and the matching icon if repeat is on.
		// Otherwise, use the inactive color.
		int repeatColor = inactiveColor;
		switch (repeat) {
			case OFF: {
				repeatColor = inactiveColor;
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			}
			break;
			case ONE_TRACK: {
				repeatColor = activeColor;
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			}
			break;
			case ALL_TRACKS: {
				repeatColor = activeColor;
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			}
			break;
			default: {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A foreground of -1 takes the toolbar theme's text color when that attribute resolves; any
	 * other value is used directly. The inactive color is the theme's secondary text color derived
	 * from the active one, or the active color when there is no toolbar theme. Play, pause, prev,
	 * next, title and times use the active color, and the shuffle and repeat indicators start
	 * inactive.
	 */
	private void applyThemeColors(int foregroundColor) {
		if (foregroundColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				// With -1 and no toolbar theme, activeColor keeps its previous value.
				activeColor = foregroundColor;
			}
		} else {
			activeColor = foregroundColor;
		}

		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		}

		// Outer backgrounds.
		ImageView indicator = (ImageView) findViewById(R.id.play);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.pause);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Inner content.
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		indicator = (ImageView) findViewById(R.id.prev);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.next);
		if (indicator != null) {
			indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Called with a fetched result, or with the empty result when nothing was fetched. It clears
	 * the task state at once and posts the rest, so the dialog swap runs on the handler's thread
	 * after the caller returns.
	 */
	void showTrackInfo(final AudioItem track, final DownloadResult info) {
		// Now show the track info.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					// The listener and bitrate lines are built only for a result that is neither
					// null nor the object DownloadResult.empty() returns; the comparison is by
					// identity.
					if ((info != null) && (info != DownloadResult.empty())) {
						String lineEnd = System.getProperty("line.separator");
						// With a song title, the info title is the track title, a blank line, then
						// the song title; otherwise it is just the track title.
						infoTitle = (info.getSongTitle().length() > 0)
								? track.title + lineEnd + lineEnd + info.getSongTitle() : track.title;
						infoShoutcast = getString(
								(info.online != 0) ? R.string.metadata_status_online
										: R.string.metadata_status_offline)
								+ lineEnd
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners)
								+ lineEnd
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineEnd
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineEnd
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						infoTitle = track.title;
						infoShoutcast = "";
					}
					// Artist, album and year are set empty on this path, so those sections stay
					// hidden; the description comes from the item.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasChanged(track.uri);
				}
			});
		}
	}

	/** Checks whether the given URL differs from the last bad page. */
	private boolean hasChanged(String page) {
		// A null page counts as unchanged, so a live stream with no URL is never queried.
		return (page != null) && (!page.equals(lastFailedUrl));
	}

	/**
	 * Parks the request, then sets the sound at once if storage writing is already allowed.
	 * Otherwise it requests WRITE_EXTERNAL_STORAGE with the sound type as the request code, after
	 * an explanation dialog when the platform suggests one.
	 */
	private void requestStoragePermissionFor(int soundType, int trackIndex) {
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// Wait until after the user grants permission to set the track as
									// a sound.
									case DialogInterface.BUTTON_POSITIVE: {
										// The request code is the parked sound type, which
										// onRequestPermissionsResult maps back to a
										// RingtoneManager type.
										ActivityCompat.requestPermissions(Audio340029.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingSoundType);
									}
									break;
									// Don't record the pending intent data.
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingSoundType = -1;
										pendingTrackIndex = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// We already have permission.
			switch (soundType) {
				// Menu codes 1, 2 and 3 become RingtoneManager's ringtone, notification and alarm
				// types.
				case 1: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case 2: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case 3: {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				default:
			}
			// The request is complete, so nothing stays pending.
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Parks the request and asks whether to open the system screen for this package's
	 * write-settings access. The result comes back to onActivityResult as request 50. Declining or
	 * cancelling clears the parked request.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int index) {
		pendingSoundType = soundType;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Request the permission to modify the system settings.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
								startActivityForResult(intent, 50);
							}
							break;
							// Don't record the pending intent data.
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingSoundType = -1;
								pendingTrackIndex = -1;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingSoundType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Reconciles the cache service's per-item records with the playlist on a background thread.
	 * Saved flags are dropped when caching is off or the file is gone, and queued items are
	 * downloaded when auto-download is on. Play states are set so that only the service's current
	 * item is PLAYING, STREAMING or PAUSED. The result reports whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute and read from the background thread.
		 */
		Audio340029 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist current = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;
			boolean touched = false;

			// Make sure we have a playlist and are bound to the cache service.
			if ((current != null) && (cacheService != null)) {
				boolean savingEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean samePlaylist = current.isSameAs(audioService.getPlaylist());
					// For another playlist an empty item is used, so no row matches as the playing
					// one.
					AudioItem nowPlayingItem = samePlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int playlistSize = current.size();
					for (int i = 0; (i < playlistSize) && (!isCancelled()); ++i) {
						AudioItem item = current.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);

						if (cacheService.hasItem(uri)) {
							CacheItem cache = cacheService.getItem(uri);
							// Unmark saved items unless saving is on and the file is still on disk.
							if (cache.saved && !(savingEnabled && (uri != null) && (uri.length() > 0) && new File(cacheService.getItemPath(uri)).exists())) {
								cacheService.setItemSaved(uri, false);
								touched = true;
							}

							CacheItem.CacheState state = cache.state;
							// With auto-download on, QUEUED items are downloaded. Otherwise a
							// PLAYING or STREAMING mark on anything other than the service's
							// current item is reset to STOPPED.
							if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
								// Start downloading the queued item.
								if (item.isDownloadable() && (!item.type.isLiveStream())) {
									cacheService.downloadFile(item.uri, false, false);
								}
							} else if (((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING))
									&& ((!samePlaylist) || (!isNowPlayingItem))) {
								// Change the state of the item in the cache service to stopped.
								cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								touched = true;
							}
						}

						// Set the state of the item to playing, streaming or paused
						// if it is the current item.
						if (samePlaylist && isNowPlayingItem) {
							// The current item is marked STREAMING or PLAYING while the service
							// plays it, and PAUSED while paused; a stopped service leaves its
							// state unchanged.
							if (audioService.isPlaying()) {
								cacheService.setItemState(uri, (audioService.isStreaming())
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								touched = true;
							} else if (audioService.isPaused()) {
								cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								touched = true;
							}
						}
					}
				} else {
					// Without the audio service, only the saved flags are checked.
					int playlistSize = current.size();
					for (int i = 0; (i < playlistSize) && (!isCancelled()); ++i) {
						AudioItem item = current.getItem(i);
						if (item == null) continue;

						String uri = item.uri;

						// Unmark saved items unless saving is on and the file is still on disk.
						if ((cacheService.hasItem(uri))
								&& (cacheService.getItem(uri).saved)
								&& !(savingEnabled && (uri != null) && (uri.length() > 0) && new File(cacheService.getItemPath(uri)).exists())) {
							cacheService.setItemSaved(uri, false);
							touched = true;
						}
					}
				}
			}
			return new Boolean(touched);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only when the pass changed something and was not cancelled.
			boolean touched = ((Boolean) result).booleanValue();
			// Refresh the playlist view if anything changed.
			if (!isCancelled() && touched && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
