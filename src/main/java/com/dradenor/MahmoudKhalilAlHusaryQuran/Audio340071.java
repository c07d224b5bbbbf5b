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
 * The activity is its own click listener for the control bar and its own context-menu and
 * item-click listener for the PlaylistAdapter, so every row tap and button press ends in a method
 * of this class.
 */
public class Audio340071 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	
	private static boolean defaultEnabled = true;

	/**
	 * One ad policy object is shared by every instance; shouldShowAds asks it with the key "none"
	 * each time the base class wants to know whether ads may appear.
	 */
	private static AndromoActivity.AdPolicy sharedHelper = new AndromoActivity.AdPolicy();

	/**
	 * Stays -1 until onCreate looks it up from ThemeColors; it is then used to pick the app name
	 * that share text falls back to when a track yields no text.
	 */
	int themeIndex = -1;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-information dialog, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog so a rotation keeps the reader's place in a long description.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track-information dialog (id 2) should be visible; showTrackInfo sets it, and
	 * the dialog's OK and cancel handlers clear it.
	 */
	boolean trackInfoShowing;
	/**
	 * These track-information fields are written by showTrackInfo, saved and restored across
	 * recreation, and read by onPrepareDialog, where a null or empty value hides that row of the
	 * dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The play and pause buttons are looked up lazily: onCreate and updatePlayPauseButtons fetch
	 * them only while the field is still null, and exactly one of the two is visible at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Track which permission request is pending, if any
	private int pendingPermissionType = -1;
	/**
	 * Both values are -1 when no request is open. The type is 1, 2 or 3 as used by the
	 * context-menu groups, and the index is the playlist position that the sound will be taken
	 * from once permission arrives.
	 */
	private int pendingPermissionIndex = -1;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;

	// Reused for every message so that toasts don't stack up
	private Toast toast = null;

	/**
	 * Both colors start at the same placeholder value and are replaced by applyThemeColors;
	 * inactiveColor is what the shuffle and repeat icons use when their mode is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Written only when applyColors gets a background color other than -1, and painted onto the
	 * music-controls bar.
	 */
	private int controlsColor;

	// The service that does the actual audio playback
	private AudioService audioService;

	// Are we bound to the playback service?
	private boolean serviceBound = false;
	/**
	 * Set just before bindService is called, so onStart does not bind a second time while a
	 * connection is still on its way and onStop unbinds even when onServiceConnected has not run
	 * yet.
	 */
	private boolean bindRequested = false;

	// The connection back to the playback service
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder and the service is taken from its reference, so
			// this connection works only with a service that returns that binder type.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Run first so that the seek bar, times and play/pause buttons are set from the
			// freshly bound service before the playlists are reconciled.
			updateSeekBar();

			// A player paused on this playlist starts the time display blinking, matching the
			// Paused broadcast handling.
			if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Update the list from the audio service's playlist, which is the authority
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty list is given the local playlist without
				// autoplay, so a later play press already finds the right list in the service.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// If the service has no playlist or the playlist is empty, set it to our own
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When both lists describe the same playlist, the service instance replaces
					// the local one, and the adapter too, so the current index and playback state
					// shown in the rows are the service's own.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// If we need to start playing now, do it
				if (autoPlayPending) {
					// A pending autoplay request starts position 0 once the service exists, and
					// the flag is cleared so that a later reconnection does not restart playback.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared; bindRequested stays set, so onStart will not bind
			// again until onStop has reset both flags.
			serviceBound = false;
		}
	};

	/**
	 * Set by cacheConnection and set back to null in onStop; CacheSyncTask and the download and
	 * delete menu actions use it only when it is not null.
	 */
	private AudioCacheService cacheService;

	private boolean cacheBound;

	/**
	 * Background pass that brings the cache service's per-item records in line with the playlist
	 * and the player. The activity field must be set before execute(), because the playlist and
	 * services are read through it once at the start. It returns TRUE when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio340071 activity;

		@Override
		protected final Object doInBackground(Object[] objectArray) {
			// Becomes true whenever any cache record is rewritten, which is what makes
			// onPostExecute redraw the list.
			boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.audioService;

			if ((playlist != null) && (cacheService != null)) {
				// With the cache disabled, exists stays false for every record, so every record
				// marked saved is switched to unsaved; with it enabled, a saved record survives
				// only if its file is still on disk.
				boolean deleteExternal = CacheSettings.isCacheEnabled();
				// QUEUED records are handed back to the downloader only when automatic download is
				// on.
				boolean queueCurrent = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					// isPlaying here means that the service holds this playlist, not that audio is
					// running; the running state is checked separately further down.
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
					AudioItem current;
					if (isPlaying) {
						current = audioService.getCurrentItem();
					} else {
						// When another list is loaded in the service the value of isCurrent never
						// matters, because the later checks combine it with isPlaying in a way
						// that makes the result independent of it.
						current = AudioItem.empty();
					}
					int limit = playlist.size();
					// isCancelled is tested before every item, so cancel(true) from onStop or from
					// a newly arrived playlist ends the pass after the current item.
					for (int i = 0; i < limit && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								// Only records that claim a saved file are checked against the
								// file system.
								if (cacheItem.saved) {
									boolean exists = false;

									if (deleteExternal) {
										if ((cacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
											File file = new File(cacheService.getItemPath(fromUri));
											if (file.exists()) {
												exists = true;
											}
										}
									}

									if (!exists) {
										cacheService.setItemSaved(fromUri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued record is re-submitted with downloadFile(uri, false,
								// false) only when the item is downloadable and not a live stream.
								if (queueCurrent && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											cacheService.downloadFile(item.uri, false, false);
										}
									}
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if ((!isPlaying) || (!isCurrent)) {
										cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item of the playing list gets STREAMING or PLAYING from
							// the service's live state, or PAUSED; a stopped player leaves its
							// record as it is. Either state write counts as a change even when the
							// stored state was already the same.
							if (isPlaying && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the saved flags can be checked; play states
					// are left untouched.
					int limit = playlist.size();
					for (int i = 0; i < limit && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = cacheService.getItem(fromUri);
								if (cacheItem.saved) {
									boolean exists = false;

									if (deleteExternal) {
										if ((cacheService != null) && (fromUri != null) && (fromUri.length() > 0)) {
											File file = new File(cacheService.getItemPath(fromUri));
											if (file.exists()) {
												exists = true;
											}
										}
									}

									if (!exists) {
										cacheService.setItemSaved(fromUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = cacheService;
			}

			// The flag is boxed because the raw AsyncTask type passes results as Object to
			// onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object objectArg) {
			Boolean changed = (Boolean)objectArg;
			// onPostExecute runs on the UI thread, so the adapter can be notified here; a
			// cancelled task or one that changed nothing leaves the list alone.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapterHandle = activity.recyclerView.getAdapter();
				if (adapterHandle != null) {
					adapterHandle.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// The cache records are loaded from a file named after this activity. A sync task
			// already started by a playlist broadcast is left running instead of being replaced.
			cacheService.queueLoad("Audio340071_cache.dat");
			if (cacheSyncTask == null) {
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio340071.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheLoadTask = null;
		}
	};

	private String statusText;
	/**
	 * While running, the timer toggles the current-time text between visible and invisible on each
	 * tick, which makes the time blink; it is started on Paused and stopped on every other state
	 * and in onStop.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// The saved track list
	private Playlist playlist;

	// A handler is needed in order to safely use some UI features
	private final Handler handler = new Handler();

	// This runnable can be used to update the seek bar and play time on the view.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Without a service the updater returns without posting itself again, which ends the
			// one-second loop.
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekposition = audioService.getPosition();
				// A position of -1 means the service has none, so the display shows 0:00 instead
				// of a formatted time.
				if (seekposition != -1) {
					seekBar.setProgress(seekposition);
					setCurrentTime(TimeFormatter.format(seekposition));
				} else {
					seekBar.setProgress(seekposition);
					setCurrentTime("0:00");
				}

				// Repeat in a second (if needed)
				if (audioService.isPlaying()) {
					// The updater posts itself again after 1000 ms only while the service is
					// playing, so a pause or stop ends the loop at the next tick.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Always returns "audio_event": "Audio" lowercased is "audio", and "_event" is appended.
	 */
	private static String eventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected final void applyColors(int backgroundColor, int iconColor) {
		// -1 means no background color was given, so the bar keeps its current color; the icon
		// color goes on to applyThemeColors, where -1 means derive it from the toolbar theme.
		if (backgroundColor != -1) {
			this.controlsColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(iconColor);
	}

	/**
	 * Sets (and applies) the UI theme colors
	 * Only for elements in the music_controls area
	 */
	private void applyThemeColors(int icon) {
		// With no explicit color, the toolbar theme's text color is used; if the theme attribute
		// does not resolve (0), activeColor keeps its previous value.
		if (icon == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (theme != 0) {
				Context toolbarColor = ThemeUtils.getThemedContext(this, theme);
				activeColor = ThemeUtils.getTextColor(toolbarColor);
			}
		} else {
			activeColor = icon;
		}
		// The inactive color starts equal to the active one and is replaced by the theme's
		// secondary text color only when the toolbar theme resolves.
		inactiveColor = activeColor;

		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (theme != 0) {
			Context toolbarColor = ThemeUtils.getThemedContext(this, theme);
			inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarColor, activeColor);
		}

		/*
		 * We set the color on all the icons and text so they will
		 * be visible against the background.
		 */

		ImageView playButton = (ImageView)findViewById(R.id.play);
		// SRC_IN paints every opaque pixel of the icon in the given color, so the icon keeps its
		// shape and takes the theme color.
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(activeColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start dimmed here; updateShuffleIcon and updateRepeatIcon set their
		// final color from the current modes.
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView duration = (TextView)findViewById(R.id.time_total);
		if (duration != null) {
			duration.setTextColor(activeColor);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable the button has and colors it active; SEQUENTIAL resets the
	 * drawable and dims it; any other mode dims it and returns before the shared color step.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color = activeColor;

			switch (mode) {
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				default: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable, ALL_TRACKS and OFF use the plain repeat
	 * drawable, and only OFF is dimmed. The shared setColorFilter at the end decides the final
	 * tint of the three named modes.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color = activeColor;

			switch (mode) {
				case ALL_TRACKS: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				case ONE_TRACK: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case OFF: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				default: {
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local list is reshuffled at once, the service's list is updated too, and the choice is
	 * stored so that later playlists and restarts pick it up through getPlaylistMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Set playlist locally
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set playlist in service - assume that's the authority
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// When both lists are one instance, as after onServiceConnected adopts the service
			// list, the local shuffle has already reordered it, and hasSameOrder stops a second
			// shuffle; a separate service list is shuffled on its own.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update UI
		updateShuffleIcon(mode);

		// Save the setting in a preference
		SharedPreferences appPrefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		// The preference file name and the PLAYLIST_MODE key must match those read in
		// getPlaylistMode; commit writes synchronously before the toast is shown.
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Send a toast if needed
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service receives the mode first, then the local list, the icon and the stored
	 * REPEAT_MODE preference, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Save the setting locally as well
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences appPrefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Send a toast message if needed
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Null or empty messages are ignored; a single Toast is created on first use, and later calls
	 * replace its text and show it again.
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
	 * The pending fields are set before any prompt so that the dialog and permission callbacks
	 * know which item and sound type to finish with. The permission request code equals type,
	 * which is why onRequestPermissionsResult repeats the same 1, 2, 3 mapping.
	 */
	private void checkStoragePermissionThenSet(int type, final int itemId) {
		pendingPermissionType = type;
		pendingPermissionIndex = itemId;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission yet
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code is read from the field rather than from type
								// because this listener runs after the method has returned; a
								// negative or other answer clears the pending request instead.
								ActivityCompat.requestPermissions(Audio340071.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);

								// Return and wait for callback
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				};

				// Explain why we want the storage permission
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
				return;
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
				// Return and wait for callback
				return;
			}
		}

		// We have permission
		int ringtoneType = -1;
		// Menu type 3 maps to sound type 4: for example, an alarm request for position 5 becomes
		// setAsSound(5, 4), which soundTypeName names as the alarm sound. Any other type sets
		// nothing, and the pending fields are cleared either way.
		switch (type) {
			case 1: {
				ringtoneType = 1;
				setAsSound(itemId, ringtoneType);
				break;
			}
			case 2: {
				ringtoneType = 2;
				setAsSound(itemId, ringtoneType);
				break;
			}
			case 3: {
				ringtoneType = 4;
				setAsSound(itemId, ringtoneType);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Used when the app may not change system settings: the user is asked first, and only OK opens
	 * the settings screen, whose result comes back to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int type, final int itemId) {
		pendingPermissionType = type;
		pendingPermissionIndex = itemId;

		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// The package URI opens the write-settings page for this app directly
						// rather than the general settings list.
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						startActivityForResult(permissionIntent, 50);

						// Return and wait for callback
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};

		// Explain why we want write settings permissions
		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}

	/**
	 * Code 50 is the write-settings screen started above. If the permission was granted and a
	 * request is still pending, the flow goes on to the storage check; otherwise the pending
	 * request is dropped. Every result is also passed to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) && (pendingPermissionIndex != -1)) {
						checkStoragePermissionThenSet(pendingPermissionType, pendingPermissionIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Accepts the sound types 1, 2 and 4 used by setAsSound; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		int resId = -1;

		switch (type) {
			case 1: {
				resId = R.string.ringtone;
				break;
			}
			case 2: {
				resId = R.string.notification_sound;
				break;
			}
			case 4: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resId);
	}

	/**
	 * Before API level 23 there is no runtime write-settings check, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
	 * without voice calls, makes this false, which hides the ringtone menu entry and makes
	 * setAsSound refuse ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return true;
		}

		int phoneType = tm.getPhoneType();
		return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Play, pause and stop are sent to the service as start intents; without a bound service those
	 * three buttons do nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands the whole local playlist to the service and starts the local current index;
		// for example, a list whose current index is 4 sends TRACK_INDEX 4 with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				startService(intent);
				String event = eventKey();
				String label = getString(R.string.Audio340071_activity_title);
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this list, previous and next are delegated to it;
			// otherwise only the local current index moves and the rows are redrawn to show the
			// new selection.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The button toggles between the two modes, and any mode other than SEQUENTIAL
			// switches back to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each press steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
			// OFF, with a toast naming the new mode.
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * True only when the service holds a playlist that isSameAs the local one; it says nothing
	 * about whether audio is running, and it is false when either side is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = false;
		if ((audioService != null) && (playlist != null)) {
			playing = playlist.isSameAs(audioService.getPlaylist());
		}
		return playing;
	}

	/**
	 * For example, title "T", album "A", no artist and details "D" give "T (A, D)"; with no album,
	 * artist or details the text is just "T". URL items get a space and the URI appended, and an
	 * untitled item uses the URI alone. A non-empty result is formatted into
	 * R.string.listening_to; an empty one is returned as it is.
	 */
	private String buildTrackText(AudioItem item) {
		String msg = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String details = item.year;

				boolean hasAlbum = true;
				if ((album == null) || (album.length() <= 0)) {
					hasAlbum = false;
				}

				boolean hasArtist = true;
				if ((artist == null) || (artist.length() <= 0)) {
					hasArtist = false;
				}

				boolean hasDetails = true;
				if ((details == null) || (details.length() <= 0)) {
					hasDetails = false;
				}

				if (hasAlbum || hasArtist || hasDetails) {
					msg = title;

					msg = msg + " (";
					if (hasAlbum) {
						msg = msg + album;

						if (hasArtist) {
							msg = msg + ", " + artist;
						}

						if (hasDetails) {
							msg = msg + ", " + details;
						}
					} else {
						if (hasArtist) {
							msg = msg + artist;

							if (hasDetails) {
								msg = msg + ", " + details;
							}
						} else {
							if (hasDetails) {
								msg = msg + details;
							}
						}
					}
					msg = msg + ")";
				} else {
					msg = title;
				}

				if (item.isRemote()) {
					if (msg.length() > 0) {
						msg = msg + " ";
					}

					msg = msg + item.uri;
				}
			} else {
				String station = item.uri;
				if ((station != null) && (station.length() > 0)) {
					msg = item.uri;
				}
			}
		}

		return (msg.length() > 0) ? getString(R.string.listening_to, msg) : "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Collects whether a track-information dialog was open or being fetched before recreation,
		// so the playlist is not re-expanded automatically under it.
		boolean showingTrackInfo = false;

		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio340071_activity_title);

		// Inflate the music controls; hide the stub if that fails
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// music_controls first names a ViewStub; inflating it replaces the stub with the controls
		// layout, and if that returns nothing the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id, so later findViewById(R.id.music_controls)
			// calls, as in applyColors, find the inflated layout.
			stub.setInflatedId(View.NO_ID);
			View inflaterResult = stub.inflate();
			if (inflaterResult == null) {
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

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The list keeps a fixed size so that adapter changes do not resize the RecyclerView; the
		// layout manager is kept for scroll saving and restoring.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The theme index is looked up only once per instance.
		if (themeIndex == -1) {
			themeIndex = ThemeColors.getThemeId(this);
		}

		// These keys must match the ones written in onSaveInstanceState; a restored status text is
		// put back into the title at once.
		if (savedInstanceState != null) {
			// Restore information related to track info dialog
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShowing;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation; onServiceConnected and refreshList start a track only when
		// this flag is true.
		autoPlayPending = false;

		// If the manager is not already loading, an expandable list is loaded from its saved file
		// and anything else is built from resources right away; if it is loading, this instance
		// waits for its broadcasts.
		if (Audio340071_PlaylistManager.isLoading(this) == false) {
			// Set playlist refresh indication
			boolean playlistRestorable = Playlist.isExpandable(this, R.array.Audio340071_track_types, R.array.Audio340071_track_files);
			playlistExpandable = playlistRestorable;
			if (playlistExpandable) {
				refreshActionNeeded = true;

				// The age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while a
				// track-information dialog is involved, 0 is passed instead.
				long millisecsOld = 0;
				if ((trackInfoShowing == false) && (showingTrackInfo == false)) {
					// Only automatically re-expand if we're not displaying track info
					millisecsOld = (24 * 60 * 60 * 1000);
				}
				loadPlaylist(millisecsOld);
			} else {
				// If there's no playlist to restore, read it from resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id is given to the expander in expandPlaylist, so both ways of building
				// the list use one identity.
				expander.id = "Audio340071/playlist_817945_548182_340071";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio340071_track_files, R.array.Audio340071_track_titles, R.array.Audio340071_track_descriptions, R.array.Audio340071_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// A load already running, for example after a rotation, is not started again; without
			// saved state the refresh flags are recomputed, with saved state they came from the
			// bundle.
			if (savedInstanceState == null) {
				// Set playlist refresh indication
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio340071_track_types, R.array.Audio340071_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			// An expansion in progress shows the refresh spinner; if the menu does not exist yet,
			// startRefreshAnimation leaves a pending flag instead.
			if (Audio340071_PlaylistManager.isExpanding(this)) {
				// Set an indication that a refresh is running
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation time is stored in initialRotation.
		WindowManager windowService = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowService.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the icon color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * An expansion request passes the four resource array ids, the file name and a save flag to
	 * the manager service; the result comes back as PLAYLIST_EXPANDED or as an ERROR with
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340071_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio340071/playlist_817945_548182_340071";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The playlist identity (id, source, modes, owner) is handed over through a static field
		// before the service is started, so the manager reads it when it handles the intent.
		Audio340071_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340071_track_files);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340071_track_titles);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340071_track_descriptions);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340071_track_types);

		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340071_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Set refreshing indication
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the saved JSON list no older than the given age;
	 * PlaylistManagerReceiver adopts a PLAYLIST_LOADED result and answers PLAYLIST_NOT_LOADED by
	 * expanding.
	 */
	private void loadPlaylist(long maxMillisecsOld) {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.action.LOAD", null, this, Audio340071_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340071_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecsOld);
		startService(intent);
	}

	/**
	 * The list is passed through the manager's static field, and must be set before startService
	 * so that the SAVE request finds it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.action.SAVE", null, this, Audio340071_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340071_playlist.json");
		// Setting it here replaces whatever list the manager held before.
		Audio340071_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The adapter is created once and only has its list swapped afterwards, which keeps the
	 * adapter that playTrack and the receivers read.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340071));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position stored by savePosition under listIndex is restored, 0 when none was
		// saved.
		SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
		if (appPrefs != null) {
			final int itemPosition = appPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemPosition);
			}
		}

		// A pending autoplay starts position 0 only when the service is stopped, or paused on
		// another list; the flag is cleared in every case so it fires at most once.
		if (autoPlayPending && (playlist != null) && (audioService != null)) {
			boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The stored name defaults to OFF; Enum.valueOf throws IllegalArgumentException for a name
	 * that is not a RepeatMode constant. The playlist, service and OFF fallbacks apply only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences appPrefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			String repeatMode = appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf turns the name written by setRepeatMode with mode.name() back into the
			// constant.
			mode = Playlist.RepeatMode.valueOf(repeatMode);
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
	 * Same scheme as getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, valueOf throws on an
	 * unknown name, and the fallbacks apply only without preferences.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences appPrefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (appPrefs != null) {
			String playlistMode = appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(playlistMode);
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

	@Override
	protected final boolean shouldShowAds() {
		// The ad policy decides per call; the base activity uses the answer to show or hide ads.
		return sharedHelper.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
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
	protected final String getActivityTitle() {
		return getString(R.string.Audio340071_activity_title);
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears the field.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Check if the service is still in existence and it's playing current list
		if ((audioService == null) || (isPlayingCurrentPlaylist() == false)) {
			// A seek bar for another list, or without a service, is only disabled; the listener
			// and button update below are skipped.
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);

		// With a track loaded, the bar's maximum becomes the duration, so positions from the
		// service and from the user are in the same unit as TimeFormatter's input.
		if (audioService.hasTrack()) {
			// Player is active; get the duration
			seekBar.setMax(audioService.getDuration());
			// The title is taken from the service only when no title view is cached, which is the
			// case after playTrack or onStop cleared it.
			if (titleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int seekposition = audioService.getPosition();
			String curtime;
			if (seekposition != -1) {
				seekBar.setProgress(seekposition);
				curtime = TimeFormatter.format(seekposition);
			} else {
				seekBar.setProgress(0);
				curtime = "0:00";
			}

			setCurrentTime(curtime);
			int fullduration = audioService.getDuration();
			String totaltime = "0:00";
			// A duration of -1 means unknown and shows 0:00.
			if (fullduration != -1) {
				totaltime = TimeFormatter.format(fullduration);
			}

			setTotalTime(totaltime);

			// If we're playing, update every second
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Player not active
			seekBar.setProgress(0);
		}

		// Listen to the seekbar
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress calls from the updater and receivers report fromUser false, so they
				// never seek.
				if (!fromUser) {
					// Not from user; likely update from the system
					return;
				}
				if (audioService == null) {
					return;
				}

				// Seeking happens only on the list the service is playing; the time text follows
				// the thumb in both cases.
				if (isPlayingCurrentPlaylist()) {
					audioService.seekTo(progress);
				}
				setCurrentTime(TimeFormatter.format(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// No action
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// No action
			}
		});

		// Reached only on the enabled path, where audioService is known to be non-null.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The pause button is shown only when playing is true and the service holds this list; in all
	 * other cases play is shown. Missing buttons are looked up on demand.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (((playing) && isPlayingCurrentPlaylist())) {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The share item is forced into the action bar with its icon when shareIconShown is set, and
	 * removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menuArg) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menuArg);
		if (shareIconShown) {
			MenuItem shareMenu = menuArg.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menuArg.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists; a spinner requested before the menu
		// was built is started now that the item exists.
		if (refreshActionNeeded) {
			refreshMenuItem = menuArg.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menuArg.removeItem(R.id.refresh);
		}

		// The base class's createOptionsMenu gets the filled menu and gives the final result.
		return super.createOptionsMenu(menuInflater, menuArg);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
	 * stored preferences rather than the last menu tap.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu options_menu) {
		MenuItem shuffleMenus = options_menu.findItem(R.id.shuffle_mode);
		if (shuffleMenus != null) {
			SubMenu shuffleSubMenus = shuffleMenus.getSubMenu();
			if (shuffleSubMenus != null) {
				int itemId;
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}

				MenuItem shuffleModeItem = shuffleSubMenus.findItem(itemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenus = options_menu.findItem(R.id.repeat_mode);
		if (repeatMenus != null) {
			SubMenu repeatSubMenus = repeatMenus.getSubMenu();
			if (repeatSubMenus != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem repeatModeItem = repeatSubMenus.findItem(itemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(options_menu);
	}

	/**
	 * Items handled here return true; everything else goes to the base class, whose answer is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();

		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean handled = false;
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The scroll position is saved before expanding so that refreshList can scroll back to
			// it when the new list arrives.
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				String event = eventKey();
				String name = getString(R.string.Audio340071_activity_title);
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			// Share text is built in order: the service's now-playing text (unless it is the
			// no_track string) plus the URI of a remote item; else the local current item through
			// buildTrackText; else the app name.
			case R.id.share: {
				String shareText = "";

				if ((audioService != null) && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem current = audioService.getCurrentItem();

					if ((current != null) && current.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + current.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem current = playlist.getCurrentItem();

					shareText = buildTrackText(current);
				}
				if (shareText.length() == 0) {
					String theme = ThemeColors.getAppName(this, themeIndex);
					shareText = getString(R.string.listening_to, theme);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			// Both shuffle entries leave handled false, so after the mode is set the item is also
			// passed to the base class and its result is returned.
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected reads back. The information entry needs a real item, and the ringtone
	 * entry needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;

		if (playlist == null) {
			return;
		} else if (playlist.isValidIndex(position) == false) {
			return;
		} else {
			item = playlist.getItem(position);
		}

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Only the entries whose enabled flag is set are added; the flags are fields initialised
		// to true.
		if (ringtoneEnabled) {
			if (hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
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

	/**
	 * The item id is the row position from onCreateItemContextMenu; -1 marks an entry from
	 * elsewhere, which goes straight to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		Intent intent;
		int type = menuItem.getGroupId();
		// Groups 1 to 3 set sounds, 4 shares, 6 shows track information, 11 to 19 act on playback
		// or the cache, and any other group goes to the base class.
		switch (type) {
			case 1: {
				if (!ringtoneEnabled) {
					break;
				}

				// The write-settings permission is checked first; storage is checked next, inside
				// checkStoragePermissionThenSet or after the settings screen returns.
				if (canWriteSettings()) {
					checkStoragePermissionThenSet(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
				break;
			}
			case 2: {
				if (!notificationEnabled) {
					break;
				}

				if (canWriteSettings()) {
					checkStoragePermissionThenSet(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
				break;
			}
			case 3: {
				if (!alarmEnabled) {
					break;
				}

				if (canWriteSettings()) {
					checkStoragePermissionThenSet(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
				break;
			}
			// Storing the item and showing dialog 3 starts the fetch, because onPrepareDialog for
			// dialog 3 launches the matching info task.
			case 6: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			}
			case 4: {
				if (!shareEnabled) {
					break;
				}

				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					AudioItem track = playlist.getItem(position);
					if (track == null) {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else {
						String shareText = buildTrackText(track);
						if (shareText.length() == 0) {
							String theme = ThemeColors.getAppName(this, themeIndex);
							shareText = getString(R.string.listening_to, theme);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
						startActivity(intent);
					}
				}
				break;
			}
			// Groups 11 and 12 download downloadable, non-live items, with autoplay true for 11
			// and false for 12; without a bound cache service the request goes by intent instead.
			case 11: {
				if (playlist == null) {
					break;
				}
				AudioItem item = playlist.getItem(position);
				if (item == null) {
					break;
				} else if (item.isDownloadable()) {
					if (item.type.isLiveStream()) {
						break;
					}
				} else {
					break;
				}

				// The bound service is called directly; the intent path below is used only when
				// the cache service is not connected.
				if (cacheService != null) {
					cacheService.downloadFile(item.uri, false, true);
				} else {
					intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
					startService(intent);
				}

				String event = eventKey();
				String name = getString(R.string.Audio340071_activity_title);
				break;
			}
			case 12: {
				if (playlist == null) {
					break;
				}

				AudioItem item = playlist.getItem(position);
				if (item == null) {
					break;
				} else if (item.isDownloadable()) {
					if (item.type.isLiveStream()) {
						break;
					}
				} else {
					break;
				}

				if (cacheService != null) {
					cacheService.downloadFile(item.uri, false, false);
				} else {
					intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case 13: {
				if ((playlist != null) && (cacheService != null)) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			// Both play groups start the chosen position exactly as a row tap does.
			case 14:
			case 15: {
				playTrack(position);

				String event = eventKey();
				String name = getString(R.string.Audio340071_activity_title);
				break;
			}
			// Pause (16) and stop (17) affect the service only when the row is the current item of
			// the list the service is playing; other rows are ignored.
			case 16: {
				if ((audioService != null) && (playlist != null)) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = false;

					Playlist temp = playlist;
					if ((temp != null) && temp.isSameAs(servicePlaylist)) {
						isCurrentPlaylist = true;
					}

					if (isCurrentPlaylist && (playlist.isCurrentIndex(position))) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if ((audioService != null) && (playlist != null)) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = false;

					Playlist temp = playlist;
					if ((temp != null) && temp.isSameAs(servicePlaylist)) {
						isCurrentPlaylist = true;
					}

					if (isCurrentPlaylist && (playlist.isCurrentIndex(position))) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// The saved progress of the row is reset to 0; for the current item of the playing
			// list the player also seeks to 0.
			case 18: {
				if ((audioService != null) && (playlist != null)) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = false;
					boolean progressReset = false;

					Playlist temp = playlist;
					if ((temp != null) && temp.isSameAs(servicePlaylist)) {
						isCurrentPlaylist = true;
					}

					if (isCurrentPlaylist && (playlist.isCurrentIndex(position))) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						progressReset = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
							progressReset = true;
						}
					}

					// The list is redrawn and true returned only when something was reset;
					// otherwise the switch exits and the method still returns true at its end.
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deleting a cached file goes to the bound service when there is one, else to a DELETE
			// intent for the cache service.
			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}

	/**
	 * Consumed by onServiceConnected and refreshList, each of which clears it after starting a
	 * track.
	 */
	private boolean autoPlayPending;

	/**
	 * Negative positions are ignored; other positions go to playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		String event = eventKey();
		String name = getString(R.string.Audio340071_activity_title);
	}

	/**
	 * The local current index is set first, so the highlighted row moves even when no service is
	 * bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The track is read through the adapter; without an adapter or a service nothing is sent
		// to the service.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem)adapter.getItem(position);
		}

		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null; // prevent updateSeekBar() from restoring title of last played item

			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected later calls updateSeekBar; otherwise the seek bar is updated at
			// once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * statusText keeps the text so onSaveInstanceState can store it; the view is looked up once
	 * and reused until onStop clears it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Refresh icon
	 */
	private boolean progressStartPending;
	private boolean refreshActionNeeded;
	private MenuItem refreshMenuItem;

	/**
	 * Without the refresh menu item the animation is recorded as pending, and onCreateOptionsMenu
	 * starts it once the item exists.
	 */
	private void startRefreshAnimation() {
		boolean animationPending = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			animationPending = false;
		}

		progressStartPending = animationPending;
	}

	/**
	 * Clears the action view and the pending flag, so a spinner requested earlier is not started
	 * later.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		progressStartPending = false;
	}

	/**
	 * Handles load, expand, save and error broadcasts from the playlist manager, replacing the
	 * local playlist with the manager's static current list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean syncService;
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode playlistMode;
			Playlist newList;
			String statusString;
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the list is replaced: the service is synced only if it exists and
				// its list is null or isSameAs the old local list. For example, a service that is
				// playing another activity's list is left alone.
				syncService = true;
				if (audioService == null) {
					syncService = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (!servicePlaylist.isSameAs(playlist))) {
						syncService = false;
					}
				}

				repeatMode = getRepeatMode();
				playlistMode = getPlaylistMode();

				newList = Audio340071_PlaylistManager.getCurrentPlaylist();
				if (newList == null) {
					return;
				}

				// Stored shuffle and repeat modes override whatever the loaded list carried.
				playlist = newList;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = playlistMode;
				syncServicePlaylist(playlist);

				refreshList();
				// The list can arrive after the cache connection, so it is synced again here.
				if (cacheService != null) {
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Audio340071.this;
					cacheSyncTask.execute();
				}

				updateShuffleIcon(getPlaylistMode());
				updateRepeatIcon(getRepeatMode());

				// The loaded list is written back through the manager.
				savePlaylist();

				// If the user was playing current playlist when this
				// refresh began, sync the service
				if (syncService) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
				}

				updateSeekBar();

				if ((audioService != null) && isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved list is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, but without savePlaylist, since the expand
				// request carried SAVE_AFTER_EXPANDING.
				syncService = true;
				if (audioService == null) {
					syncService = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (!servicePlaylist.isSameAs(playlist))) {
						syncService = false;
					}
				}

				repeatMode = getRepeatMode();
				playlistMode = getPlaylistMode();

				newList = Audio340071_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					refreshList();
					if (cacheService != null) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio340071.this;
						cacheSyncTask.execute();
					}

					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// If the user was playing current playlist when this
					// refresh began, sync the service
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// The spinner stops even when the manager held no list.
				stopRefreshAnimation();
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is read with valueOf; ERROR_SAVING and ERROR_LOADING do nothing,
				// ERROR_EXPANDING stops the spinner, and a missing status is ignored.
				statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus appStatus = PlaylistStatus.valueOf(statusString);
					switch (appStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Gives the new playlist to the service, keeping the service's current track
	 * selected when the lists match.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if ((audioService != null) && (newList != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Callers assign the new list to the playlist field before calling, so this
				// compares the service list with newList. If they do not match and are not the
				// same playlist, the method returns without handing anything over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newList)) {
						return;
					}

					// The service's current item is found in the new list, first by item and then
					// by URI; for example, a track at index 2 in the service list whose URI now
					// sits at 5 makes 5 the new current index. If it is not found, newList keeps
					// its own index.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it is handed over.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.trackIndex = 0;
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	private void savePosition() {
		if (layoutManager == null) {
			return;
		}

		// The first fully visible row is saved; -1, when no row is fully visible, is saved as 0.
		int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (itemPosition == -1) {
			itemPosition = 0;
		}

		SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
		if (appPrefs != null) {
			final SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", itemPosition);

				// Playback state and current index are stored with the scroll position.
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// Save synchronously
				editor.commit();
			}
		}
	}

	/**
	 * Set from the display rotation in onCreate; -1 when no display was returned.
	 */
	private int initialRotation = -1;

	/**
	 * The player type is read again on every start, before the bindings are made.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound only if neither bound nor already requested; the intent
		// carries the START action and player type 0.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, and onStop unbinds it on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340071.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// If the audio service is not connected yet, this leaves the seek bar disabled, and
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();
	}

	/**
	 * Undoes onStart in order: save, cancel the cache sync, unbind, stop blinking, unregister
	 * receivers and drop cached views so the next start finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving, so a refresh made in
		// this session is not lost.
		if ((playlistExpandable) && (Audio340071_PlaylistManager.isSaving(this) == false)) {
			// Expandable playlist that's not already in the process of being saved.
			// Save the playlist in case it's been refreshed.
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds only when a bind was made or requested, then clears both flags so the next
		// onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// The cache service is unbound without a flag check, matching the unconditional bind in
		// onStart.
		unbindService(cacheConnection);
		cacheBound = false;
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

		// A null title view makes the next updateSeekBar fetch the now-playing text from the
		// service again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A running info fetch is cancelled, and the service reference is dropped with the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Only expandable lists are refreshed here: an EXPANDED status expands again and SAVED reloads
	 * with the one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			// Other statuses, such as a load still in progress, trigger nothing.
			PlaylistStatus playlistStatus = Audio340071_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saving the scroll position here means it is stored before the activity can be stopped or
	 * destroyed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * These flags decide which context-menu entries are offered and are checked again when an
	 * entry is chosen; here all start true.
	 */
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareIconShown = true;

	/**
	 * The keys must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is captured only while the dialog is showing; otherwise no value is
		// written and onCreate reads the default 0.
		if (trackInfoShowing) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialog 2 shows track information and dialog 3 is the progress dialog shown while it is
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogType) {
		switch (dialogType) {
			case 2: {
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						trackInfoShowing = false;
					}
				}).create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops a running fetch and removes the dialog, so the next
				// showDialog(3) builds and prepares a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(dialogType);
			}
		}
	}

	/**
	 * Runs every time a dialog is shown, so it is also where dialog 3's fetch starts.
	 */
	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog) {
		super.onPrepareDialog(dialogType, dialog);

		switch (dialogType) {
			case 2: {
				// Each field hides its heading, divider and text together when empty, so empty
				// rows take no space.
				if ((trackInfoShowing) && (trackInfoView != null)) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title;
						if ((trackTitle != null) && (trackTitle.length() > 0)) {
							title = trackTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						titleView.setText(title);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if ((trackArtist != null) && (trackArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The scroll is posted so that it runs after the description is laid
							// out; scrolling earlier would be limited by the old content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				final AudioItem info = trackInfoItem;
				if (info != null) {
					if (info.type.isLiveStream()) {
						// A live stream whose URL is the last one that failed skips the network
						// fetch and shows the item's own details.
						if (isNewUrl(info.uri)) {
							// Didn't fail last time for this URL - fetch the stream info
							trackInfoItem = info;
							StreamInfoTask.DownloadListener listener = new Audio340071DownloadListener(this, info);
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { info.uri });
						} else {
							showTrackInfo(info, DownloadResult.empty());
						}
					} else {
						trackInfoItem = info;

						TrackInfoListener listener = new Audio340071TrackInfoListener(this, info);

						// Asset paths get the playlist folder in front: folder "audio" and URI
						// "a.mp3" open "audio/a.mp3".
						if (info.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String path = info.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if ((folder != null) && (!"".equals(folder))) {
									path = folder + "/" + path;
								}
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								// If the asset cannot be opened, the fields are cleared and a
								// runnable posted to the handler takes over.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio340071ShowTrackInfoRunnable(this, info));
								}
							}
						} else {
							FileInfoTask fileInfoTask = new FileInfoTask(listener);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[] { info.uri });
						}
					}
				} else {
					// Without an item there is nothing to fetch, so a runnable posted to the
					// handler handles the failure.
					if (handler != null) {
						handler.post(new Audio340071TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * The item whose information is being fetched; it is saved as a parcelable so a recreated
	 * activity can continue showing it.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running info task, kept so it can be cancelled from the progress dialog or onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The task fields are cleared at once, and the dialog work is posted to the handler's thread,
	 * which the handler took from the UI thread when the activity was created.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler == null) {
			return;
		}

		// The progress dialog is removed before the information dialog is shown.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);

				String trackInfo;
				// The empty result is compared by identity, so only that exact object counts as
				// empty.
				if ((result != null) && (result != DownloadResult.empty())) {
					String newline = System.getProperty("line.separator");
					String description = result.getSongTitle();
					if (description.length() > 0) {
						trackTitle = item.title + newline + newline + description;
					} else {
						trackTitle = item.title;
					}

					String statusCode;
					// A non-zero online flag means online. The listener counts and bitrate fill
					// the format arguments of their string resources.
					if (result.online != 0) {
						statusCode = getString(R.string.metadata_status_online);
					} else {
						statusCode = getString(R.string.metadata_status_offline);
					}
					int currentListeners = result.currentListeners;
					int streamLimit = result.uniqueListeners;
					int peakListeners = result.peakListeners;
					int maxListeners = result.maxListeners;
					int bitrate = result.bitrate;

					trackInfo = statusCode + newline;
					trackInfo += getString(R.string.metadata_current_listeners, currentListeners, streamLimit) + newline;
					trackInfo += getString(R.string.metadata_peak_listeners, peakListeners) + newline;
					trackInfo += getString(R.string.metadata_max_listeners, maxListeners) + newline;
					trackInfo += getString(R.string.metadata_bitrate, bitrate);
				} else {
					trackTitle = item.title;
					trackInfo = "";
				}
				trackShoutcast = trackInfo;

				// Artist, album and year are cleared, so those rows are hidden; the description
				// comes from the item.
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

	// Set to a URL when previous track info update fails
	// (blocking further attempts to get track info while that URL is still selected)
	volatile String lastFailedUrl;

	/**
	 * A null URL is never new; any other URL is new unless it equals lastFailedUrl.
	 */
	private boolean isNewUrl(String url) {
		return (url != null) && !url.equals(lastFailedUrl);
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the which argument, while
	 * back or outside taps go to cancelListener.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The request code is the menu type, so 1, 2 and 3 map to sound types 1, 2 and 4 as in
	 * checkStoragePermissionThenSet. Empty results from a cancelled request set nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted
					int ringtoneType = 1;
					setAsSound(pendingPermissionIndex, ringtoneType);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted
					int ringtoneType = 2;
					setAsSound(pendingPermissionIndex, ringtoneType);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Permission was granted
					int ringtoneType = 4;
					setAsSound(pendingPermissionIndex, ringtoneType);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending fields are cleared for every request code, including those passed to the
		// base class.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
	 * telephony for ringtones; each failure shows a toast and stops.
	 */
	private void setAsSound(int itemId, int ringtoneType) {
		boolean isMounted = "mounted".equals(Environment.getExternalStorageState());
		if (isMounted == false) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem setItem = null;
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		} else if (playlist.isValidIndex(itemId)) {
			setItem = playlist.getItem(itemId);
		}

		if (setItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (setItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds are still allowed without telephony; only ringtones are
		// refused.
		if (!hasTelephony()) {
			if (ringtoneType == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Set the sound in a separate service
		Intent intent = new Intent(Audio340071.this, SetRingtoneService.class);

		// The item, the playlist folder and the sound type go to SetRingtoneService, which does
		// the actual setting.
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", setItem);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Created in onCreate; the receivers and menu actions call getAdapter on it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Cleared in onStop and found again by updateSeekBar or the Stopped handler; while null,
	 * position broadcasts are ignored.
	 */
	private SeekBar seekBar;

	private TextView titleView;

	private TextView currentTimeView;

	private TextView totalTimeView;

	// A receiver to listen for broadcasts from the audio service
	private AudioServiceReceiver audioServiceReceiver;

	// A receiver to listen for broadcasts from the ringtone service
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The blink phase: true means the next tick shows the time, false that it hides it.
	 */
	private boolean blinkOn = false;

	/**
	 * Set in onCreate or restored from saved state; it decides the refresh menu item, saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	private PlaylistLoader cacheLoadTask;

	/**
	 * At most one sync task runs at a time: a new one cancels the old, and onStop cancels and
	 * clears it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Mirrors the service's broadcasts in the controls and list, but only while the service holds
	 * this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String errorMessage;
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist() == false) {
				// Playlist in the service is not the current one
				return;
			}

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				int playerType = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Stopped resets the bar and time, shows play, stops blinking, and blanks the
					// title unless it is null or the no_track string.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Leave (possibly priority) text in there
						if ((Audio340071.this.statusText != null) && (!Audio340071.this.statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					// Preparing shows the service's now-playing text and the pause button, and
					// resets the time to 0:00.
					case Preparing: {
						if (audioService != null) {
							String nowPlaying = audioService.getNowPlayingText();
							setTrackTitle(nowPlaying);
						}

						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// updateSeekBar restarts the one-second progress loop when playback starts.
					case Playing: {
						updateSeekBar();

						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					// Paused shows the play button and starts the time blinking.
					case Paused: {
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
					}
				}

				// Rows are redrawn after every state change so their play state matches the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions arrive in the same unit as the bar's maximum.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				String displayText;
				// Empty text is shown as the no_track string.
				if ((newText == null) || (newText.length() == 0)) {
					displayText = getString(R.string.no_track);
				} else {
					displayText = newText;
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						// Don't show the item's text while the player is stopped
						// if another status message is already displayed
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							displayText = "";
						}
					}
				}
				setTrackTitle(displayText);
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				errorMessage = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
		}
	}
}
