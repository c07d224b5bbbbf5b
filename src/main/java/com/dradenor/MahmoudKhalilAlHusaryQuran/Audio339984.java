/*
 * Runs a playlist screen for audio tracks: a RecyclerView of items, transport and mode controls, a
 * seek bar, an item menu to share a track or set it as ringtone, notification or alarm sound, and
 * a track info dialog. The list is built straight from resource arrays, or, when those need
 * expanding, comes from a playlist manager service that loads, expands and saves a JSON copy and
 * answers by broadcast. onStart binds AudioService for playback and AudioCacheService for cached
 * files and registers receivers, and onStop saves, unbinds and unregisters, so callbacks may find
 * either service null. The activity and the service each hold a playlist, and
 * isServicePlayingPlaylist, which compares them with isSameAs, decides whether controls and
 * service broadcasts apply to this screen. Shuffle and repeat modes live in shared preferences and
 * are read again on each use.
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
 * The activity is its own button click listener and the adapter's row click and row context menu
 * listener, so taps on controls and list rows all come back to the methods below.
 */
public class Audio339984 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares it; shouldShowAds asks it whether ads are allowed, passing
	 * "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

	/**
	 * Checked in onServiceConnected and setupList; when set and both a playlist and the service
	 * exist, track 0 is played and the flag is cleared so this happens once. onCreate sets it
	 * false.
	 */
	private boolean needsRestore;
	/**
	 * The list shown in the RecyclerView. Playlist manager broadcasts may replace it with a new
	 * object, and it is compared with the service's list through isSameAs to decide whether
	 * controls act on the service.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. Binding is
	 * asynchronous, so most methods check it for null before use.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is set by the connection callback; bindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice while the callback is still pending. onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistLoader loader;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The cache reconcile task. The playlist receivers cancel the previous task before replacing
	 * it, the cache connection starts one only when none is held, and onStop cancels and clears
	 * it.
	 */
	private CacheSyncTask syncTask;
	private int controlsColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean retaining;
	/**
	 * -1 until onCreate resolves the theme id; it is used to look up the app name for fallback
	 * share text.
	 */
	int themeResId = -1;
	/**
	 * pendingType and pendingIndex record which sound type (1 ringtone, 2 notification, 3 alarm)
	 * and which row a permission request is for, so the permission and settings callbacks can
	 * finish the work. -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast; each call changes its text and shows it again.
	 */
	private Toast toast = null;
	/**
	 * Starting values until applyThemeColors derives them from the toolbar theme. The active color
	 * tints play, pause, prev, next and the time texts; the inactive color tints shuffle and
	 * repeat when those are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; shareInActionBar decides whether share is pinned in the
	 * action bar or removed from the menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * State of the track info dialog (id 2). onSaveInstanceState saves it and onCreate restores
	 * it, so the dialog's content survives recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackTitle;
	String trackShoutcast;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackDescription;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable, and onCreate treats its
	 * presence as a fetch that was under way.
	 */
	AudioItem pendingItem;
	private boolean blinkOn = false;
	/**
	 * Main-thread handler; showTrackInfo posts through it so dialog work runs on the UI thread
	 * whichever thread calls it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Read by isNewLastBadUrl and saved under the "LastBad7Html" key. It is declared volatile so a
	 * write on one thread is seen by reads on another.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the track resources need the playlist manager to build the list. It decides
	 * between loading and building in onCreate, between expanding and reloading in onRestart, and
	 * whether onStop saves.
	 */
	private boolean expandable;
	/**
	 * Keeps the refresh entry in the options menu; it is set whenever the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * Null until the options menu is built, or when refresh was removed. startProgress uses
	 * progressPending to wait until it exists.
	 */
	private MenuItem refreshItem;
	/**
	 * The last text passed to setTrackTitle. It is compared with the no_track string to decide
	 * whether to blank the title, and saved with instance state.
	 */
	private String statusText;
	/**
	 * Set when startProgress runs before the menu exists; onCreateOptionsMenu then starts the
	 * spinner.
	 */
	private boolean progressPending;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Registered in onStart for the two result actions of SetRingtoneService and unregistered in
	 * onStop.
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

	private SetRingtoneReceiver ringtoneReceiver;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs on the main thread once binding completes. It wires the service in and reconciles
		// the two playlists.
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			// The binder carries a reference to the service; dereferencing it gives the instance
			// that the rest of the activity calls directly.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Position and duration can only be read once the service is present, so the seek bar
			// is refreshed here.
			updateSeekBar();
			// If the service is already paused on this playlist at connect time, the blink timer is
			// started.
			if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}
			// The service gets this list with auto play off when it has none. When it already
			// holds the same playlist, its instance is adopted so the activity, adapter and
			// service share one object.
			if (playlist != null && audioService != null) {
				Playlist list = audioService.getPlaylist();
				if (list == null || list.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(list)) {
					playlist = list;
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(list);
				}
				// A restore that was waiting for the service starts track 0 now that playTrack can
				// reach it.
				if (needsRestore) {
					playTrack(0);
					needsRestore = false;
				}
			}
			// The buttons reflect the stored modes, which do not depend on which list the service
			// holds.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's replies. LOADED and EXPANDED install the new list,
		 * NOT_LOADED triggers an expansion, and ERROR stops the spinner after a failed expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: the service is pointed at the new list
				// only if it had no list or held the one being superseded, so a service playing
				// another screen's list is left alone.
				boolean service = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The modes are read from preferences and copied onto the new list so that a
				// reload keeps the user's choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio339984_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track and state into the
					// new list before the adapter is pointed at it.
					syncServicePlaylist(playlist);
					setupList();
					// the list can arrive after the cache connection
					if (cacheService != null) {
						if (syncTask != null) syncTask.cancel(true);
						syncTask = new CacheSyncTask();
						syncTask.activity = Audio339984.this;
						syncTask.execute();
					}
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// The list is saved back right away so that the manager's copy carries the
					// current modes. Only the LOADED branch does this, because expansion was asked
					// to save by itself.
					savePlaylist();
					if (service) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();
					// The blink timer restarts when the service is still paused on this list after
					// the swap.
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was usable, so the resource arrays are expanded instead; that
				// reply comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean service = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio339984_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					if (cacheService != null) {
						if (syncTask != null) syncTask.cancel(true);
						syncTask = new CacheSyncTask();
						syncTask.activity = Audio339984.this;
						syncTask.execute();
					}
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					if (service) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// This runs even when the manager returned no list, so the refresh spinner started
				// by expandPlaylist always stops on this reply.
				stopProgress();
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra holds an enum constant name; only ERROR_EXPANDING changes
					// the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.queueLoad("Audio339984_cache.dat");
			// Only started when no task exists; when the list arrives after this connection, the
			// playlist receivers start their own task.
			if (syncTask == null) {
				syncTask = new CacheSyncTask();
				syncTask.activity = Audio339984.this;
				syncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			loader = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors the service's broadcasts into the controls. Nothing is updated unless the
		 * service is playing this screen's list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The check comes first so broadcasts about other screens' lists never touch this UI.
			if (!isServicePlayingPlaylist()) return;
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				// A new track is starting: the title comes from the service, pause shows, blinking
				// stops with the time made visible, and position and time reset to zero.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null) {
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Only the paused state starts the blink; every other state stops it and leaves
				// the time visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) blinkTimer.start();
					break;
				default:
					break;
				}
				// Rows are redrawn for every state change because the adapter shows per-row
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar's maximum, which
					// updateSeekBar sets from getDuration, and TimeFormatter turns it into the
					// label.
					int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to no_track. A real text is blanked when the
				// service is stopped and the title is not already no_track, which matches the
				// Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the title when one is supplied.
				String message = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
		}
	}

	// Makes the current time blink while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick swaps visibility and flips blinkOn, so the time alternates between shown
			// and hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Polls the service and posts itself again one second later only while the service
			// reports playing, so the loop ends by itself after pause or stop. A position of -1
			// resets the label to 0:00.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					final long frequency = 1000;
					seekBar.postDelayed(progressUpdater, frequency);
				}
			}
		}
	};

	/**
	 * Off the main thread, it brings the cache service's record for each playlist item in line
	 * with files on disk and with what the service is playing, then redraws the list if anything
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by whoever creates the task, before execute; the background thread reads its fields.
		 */
		Audio339984 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			// The activity's references are copied once, so the loop keeps working on the same
			// objects even if the activity replaces its fields meanwhile.
			Playlist list = activity.playlist;
			boolean listChanged = false;
			final AudioCacheService cache = activity.cacheService;
			final AudioService audioService = activity.audioService;
			if (list != null && cache != null) {
				boolean keepFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					// The current track is taken from the service only when the service holds this
					// same playlist; otherwise AudioItem.empty() is used for the comparisons.
					boolean currentPlaylist = list.isSameAs(audioService.getPlaylist());
					AudioItem track = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = list.size();
					// isCancelled is checked on every step, so onStop or a newer task can end the
					// pass early.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(track);
							if (cache.hasItem(fromUri)) {
								CacheItem cacheItem = cache.getItem(fromUri);
								// A record marked saved is unmarked when caching is off or its
								// file is missing. With keepFiles true and the file present it
								// stays saved; with keepFiles false it is always unmarked.
								if (cacheItem.saved && !(keepFiles && activity.hasCachedFile(cache, fromUri))) {
									cache.setItemSaved(fromUri, false);
									listChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, queued items are fetched unless they are
								// live streams or not downloadable.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) cache.downloadFile(item.uri, false, false);
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrentTrack)) {
									cache.setItemState(fromUri, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// The current track is then marked from the service's live state:
							// STREAMING or PLAYING while playing, PAUSED while paused. Any other
							// state leaves its mark unchanged.
							if (currentPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									cache.setItemState(fromUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									listChanged = true;
								} else if (audioService.isPaused()) {
									cache.setItemState(fromUri, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the saved flags are checked against the
					// files on disk.
					int trackCount = list.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (cache.hasItem(fromUri) && cache.getItem(fromUri).saved
									&& !(keepFiles && activity.hasCachedFile(cache, fromUri))) {
								cache.setItemSaved(fromUri, false);
								listChanged = true;
							}
						}
					}
				}
			} else if (list != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			// The flag is boxed because the untyped AsyncTask passes results as Object.
			return new Boolean(listChanged);
		}
		@Override
		protected final void onCancelled() { }
		@Override
		protected final void onPostExecute(Object result) {
			Boolean listChanged = (Boolean)result;
			// The redraw is skipped when the task was cancelled or the list view is gone.
			if (!isCancelled() && listChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * This builds the share text. A title "T" with artist "A", no album and year "Y" gives "T (A,
	 * Y)", and a playable item then gets " " and its URL appended. When the title is empty, only
	 * the URL is used. An empty title, as for a null item, gives "" so the caller can fall back to
	 * the app name.
	 */
	private String getNowPlayingText(AudioItem currentItem) {
		String title = null;
		if (currentItem != null) {
			title = currentItem.title;
			if (title != null && title.length() > 0) {
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts that are present are joined with commas inside the brackets. For
				// example, album "B" and year "Y" with no artist add " (B, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Remote items also carry their uri so the recipient can open the track.
				if (currentItem.isRemote()) {
					if (title.length() > 0) title += " ";
					title += currentItem.uri;
				}
			} else {
				// Without a title the uri alone is used, when it is non-empty.
				String url = currentItem.uri;
				if (url != null && url.length() > 0) title = currentItem.uri;
			}
		}
		// Any non-empty text is wrapped in the listening_to format string.
		if (title == null || title.length() == 0) return "";
		return getString(R.string.listening_to, title);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list, passing a maximum age in
	 * milliseconds. The answer comes back as a broadcast to PlaylistManagerReceiver: LOADED, or
	 * NOT_LOADED, which then triggers an expansion.
	 */
	private void loadPlaylist(long expiryAge) {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.action.LOAD", null, this, Audio339984_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339984_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryAge);
		startService(intent);
	}

	/**
	 * Called by the metadata task listeners. It clears the task state, then posts to the main
	 * thread to drop the progress dialog (3), fill the track info fields and show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String trackInfo = "";
					// With no result or the empty result, only the item title is shown. Otherwise
					// the stream's song title is added after a blank line, and five status lines
					// (online state, listeners, peak, maximum, bitrate) fill trackShoutcast.
					if (result == null || result == DownloadResult.empty()) {
						trackTitle = item.title;
					} else {
						String newline = System.getProperty("line.separator");
						trackTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
						trackInfo =
								getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackShoutcast = trackInfo;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// The scroll offset is reset so a new dialog opens at the top;
					// onSaveInstanceState records it again later.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewLastBadUrl(item.uri);
				}
			});
		}
	}
	/**
	 * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode set
	 * the shuffle icon and tint it inactive.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int shuffleColor;
			switch (mode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleColor = inactiveColor;
				break;
			case SHUFFLE:
				shuffleColor = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies the mode to this list and to the service's list, updates the button, stores the
	 * mode, and shows text when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Every switch to SHUFFLE reshuffles this list.
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist list = audioService != null ? audioService.getPlaylist() : null;
		if (list != null) {
			list.shuffleMode = mode;
			// The service's list is shuffled only when its order differs from this list's, or when
			// this activity has no list, so two lists that already agree keep the same order.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !list.hasSameOrder(playlist) : true)) list.shuffle();
		}
		updateShuffleButton(mode);
		// The modes live in a named preferences file, separate from getPreferences, so that
		// getShuffleMode and getRepeatMode read them back on every call.
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) showToast(text);
	}
	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted active, while
	 * OFF and any other value end inactive.
	 */
	private void updateRepeatButton(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int repeatColor;
			switch (mode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatColor = inactiveColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatColor = activeColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatColor = activeColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The service gets the mode directly; the activity's list, the button and the preferences
	 * follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatButton(mode);
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) showToast(text);
	}
	/**
	 * One listener serves both the OK and Cancel buttons, so it must tell them apart by the which
	 * argument. Dismissing the dialog without a button goes to cancelListener.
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
	 * Exactly one of play and pause is visible. Pause shows only while playing this screen's list,
	 * so when the service plays another list, play stays visible even though sound is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * False for a missing service or an empty url; otherwise it checks the cache path on disk. The
	 * sync task calls it from its background thread.
	 */
	private boolean hasCachedFile(AudioCacheService cacheService, String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getItemPath(url)).exists();
	}
	/**
	 * This is true only for a non-null string that differs from lastFailedUrl.
	 */
	private boolean isNewLastBadUrl(String url) { return url != null && !url.equals(lastFailedUrl); }
	/**
	 * Stores the type and index first so that the permission callbacks can finish. The permission
	 * request code is the type itself (1, 2 or 3), which onRequestPermissionsResult maps back to a
	 * ringtone type.
	 */
	private void saveWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		int permissionIsGranted = PackageManager.PERMISSION_GRANTED;
		String writeExternalStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, writeExternalStoragePermission) != permissionIsGranted) {
			// When the system advises showing a reason, the user confirms before the request;
			// declining or cancelling clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStoragePermission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio339984.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface cancel) {
							pendingType = -1;
							pendingIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// With the permission already granted, the sound is set at once and the pending values
			// cleared. Types outside 1 to 3 do nothing.
			switch (type) {
			case 1: setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setAsSound(index, RingtoneManager.TYPE_ALARM); break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	/**
	 * Gives list to the service after copying over the service's current track and playback state
	 * when the service holds the same playlist. With a null service list it goes straight to
	 * setPlaylist.
	 */
	private void syncServicePlaylist(Playlist list) {
		if (audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service's list does not match the activity's current list and is a
				// different playlist, the method returns early and the service keeps its list.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(list)) return;
					// The service list's index is used only if its item is the one the service is
					// playing. Otherwise the playing item is looked up in list by identity, then
					// by uri, and -1 results when it is absent or nothing is playing.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = list.indexOf(current);
							if (index == -1) index = list.indexOfUri(current.uri);
						} else index = -1;
					}
					// An invalid index such as -1 leaves list's own current index unchanged.
					if (list.isValidIndex(index)) list.setCurrentIndex(index);
				}
				list.playbackState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.trackIndex = 0;
		}
	}
	/**
	 * Null or empty messages are ignored; otherwise the shared toast is created on first use and
	 * reshown with the new text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Stores the pending request, then, once confirmed, opens the system screen for this package's
	 * write-settings grant with request code 50. onActivityResult resumes the request if the grant
	 * was given.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						startActivityForResult(permissionIntent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface cancel) {
					pendingType = -1;
					pendingIndex = -1;
				}
			}
		);
	}
	/**
	 * The view is looked up once and kept until onStop clears the other view fields.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	/**
	 * -1 means the active color is taken from the toolbar theme's text color. The inactive color
	 * is then the theme's secondary text color relative to the active one, or equal to the active
	 * color when no toolbar theme resolves.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttribute != 0) {
				Context themeColor = ThemeUtils.getThemedContext(this, themeAttribute);
				activeColor = ThemeUtils.getTextColor(themeColor);
			}
		} else activeColor = color;

		// The inactive color starts equal to the active color so that it is defined even when the
		// lookup below finds no theme.
		inactiveColor = activeColor;
		int themeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttribute != 0) {
			Context themeColor = ThemeUtils.getThemedContext(this, themeAttribute);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themeColor, activeColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}
	@Override
	protected final void applyColors(int toolbarColor, int primaryColor) {
		// A toolbar color of -1 leaves the controls background as it is; the primary color goes
		// through applyThemeColors, where -1 again means use the theme.
		if (toolbarColor != -1) {
			controlsColor = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) controlsLayout.setBackgroundColor(controlsColor);
		}
		applyThemeColors(primaryColor);
	}

	private static String getEventName() {
		// Lower-casing the type name gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	protected final String getActivityType() { return "Audio"; }
	@Override
	protected final String getActivityTitle() { return getString(R.string.Audio339984_activity_title); }
	@Override
	protected final boolean shouldShowAds() {
		return adPolicy.isAllowed(this, "none");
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
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Builds a playlist that carries the id, source, modes and owner, stores it as the manager's
	 * current playlist, and asks the manager service to fill it from the four resource arrays and
	 * save it afterwards. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio339984_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio339984/playlist_817945_548182_339984";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist offeredPlaylist = expander.build();
		Audio339984_PlaylistManager.setCurrentPlaylist(offeredPlaylist);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio339984_track_files);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio339984_track_titles);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio339984_track_descriptions);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio339984_track_types);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339984_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the row saved by saveListIndex, which defaults to 0.
	 */
	private void setupList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio339984);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
		// On restore, track 0 is played if the service is stopped, or if it is paused on some
		// other list; a pause on this list is kept.
		if (needsRestore && playlist != null && audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			boolean isCurrentPlaylist = playlist.isSameAs(audioServicePlaylist);
			boolean isPreparing = audioService.isStopped();
			boolean isPaused = audioService.isPaused();
			if (isPreparing || (isPaused && !isCurrentPlaylist)) playTrack(0);
			needsRestore = false;
		}
	}
	/**
	 * The text is also kept in statusText, which is saved with instance state and compared with
	 * no_track by the receiver.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}
	private void setCurrentTime(String time) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}
	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}
	/**
	 * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and that a ringtone has telephony; each failure shows a
	 * long toast. On success, the item, folder and type go to SetRingtoneService.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) item = playlist.getItem(index);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Replaces the refresh item with a spinner layout. If the menu does not exist yet,
	 * progressPending makes onCreateOptionsMenu do it later.
	 */
	private void startProgress() {
		progressPending = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		}
	}
	/**
	 * Clearing the action view brings back the normal refresh icon; the pending flag is cleared in
	 * any case.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}
	/**
	 * The seek bar is looked up again on every call because onStop clears the field. It is enabled
	 * only when the service plays this list.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the track duration, so positions from the service and the
					// POSITION_CHANGED broadcast map straight onto the bar.
					seekBar.setMax(audioService.getDuration());
					// The title is set from the service only when the title view has not been
					// looked up yet, which is the case after onStop or playTrack clear it.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					String currentPosition = null;
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentPosition = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentPosition = "0:00";
					}
					setCurrentTime(currentPosition);
					String totalTime = null;
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 instead of a formatted time.
					totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(totalTime);
					// The progress loop starts only while playing; progressUpdater stops
					// rescheduling once playback ends.
					if (audioService.isPlaying()) {
						final long progressUpdateDelay = 1000;
						seekBar.postDelayed(progressUpdater, progressUpdateDelay);
					}
				} else seekBar.setProgress(0);
				// A new listener is set on each call. Only user drags act: they seek the service
				// when it plays this list and always update the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) audioService.seekTo(progress);
							String progressText = TimeFormatter.format(progress);
							setCurrentTime(progressText);
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * The central test for whether controls and service broadcasts concern this screen; it is
	 * false while either side has no list.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * The list to save goes to the manager through its static current playlist, not through the
	 * intent, so it is set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.action.SAVE", null, this, Audio339984_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio339984_playlist.json");
		Audio339984_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		// The stored name defaults to OFF when nothing has been saved.
		if (preferences != null) repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		// The stored name defaults to SEQUENTIAL when nothing has been saved.
		if (preferences != null) shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 * Saves the first fully visible row (0 when none is fully visible) and, when there is a
	 * playlist, its playback state and current index. These go into the activity's own
	 * preferences, separate from the modes file.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * Before API 23 there is no separate grant to write system settings, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true; }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the system screen that grants permission to write settings.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Goes through saveWithPermission again, which may still need to ask for storage
				// permission.
				if (pendingType != -1 && pendingIndex != -1) saveWithPermission(pendingType, pendingIndex);
			} else {
				// Without the grant, the pending request is dropped.
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle in) {
		super.onRestoreInstanceState(in);
	}
	@Override
	protected void onPause() {
		super.onPause();
		saveListIndex();
		retaining = false;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onUserLeaveHint() {}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (expandable) {
			AdManager.resume();
			PlaylistStatus status = Audio339984_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (pendingItem != null) {
			out.putParcelable("GettingTrackInfo", pendingItem);
		}
		out.putString("LastBad7Html", lastFailedUrl);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", trackTitle);
		out.putString("TrackInfoAlbum", trackAlbum);
		out.putString("TrackInfoArtist", trackArtist);
		out.putString("TrackInfoYear", trackYear);
		out.putString("TrackInfoShoutcast", trackShoutcast);
		out.putString("TrackInfoDescription", trackDescription);
		out.putBoolean("StartProgressWhenActionReady", progressPending);
		out.putBoolean("NeedRefreshAction", needRefresh);
		out.putBoolean("PlaylistIsExpandable", expandable);
		out.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is bound with a START intent, and BIND_AUTO_CREATE creates it if it is
		// not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a guard, and onStop unbinds it each
		// time.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio339984.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
		}
		// Refreshes the controls now; if the service is not bound yet, onServiceConnected
		// refreshes them again.
		updateSeekBar();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (expandable && !Audio339984_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding is done when a bind was only requested as well, so a connection still pending
		// is also released.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (blinkTimer != null) blinkTimer.stop();
		// The time is made visible so a stopped blink does not leave it hidden.
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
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
		// The view references are dropped so that later calls look them up again.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}
	@Override
	public void onCreate(Bundle inParcelable) {
		super.onCreate(inParcelable);
		setActivityTitle(R.string.Audio339984_activity_title);
		// setInflatedId(NO_ID) leaves the inflated controls layout with its own id; if inflation
		// returns nothing, the stub is hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) viewStub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoring = false;
		if (themeResId == -1) themeResId = ThemeColors.getThemeId(this);
		// A saved pendingItem means a fetch was under way; restoring is then set, which makes the
		// load below pass an age of 0.
		if (inParcelable != null) {
			showingTrackInfo = inParcelable.getBoolean("ShowingTrackInfo");
			lastFailedUrl = inParcelable.getString("LastBad7Html");
			pendingItem = (AudioItem)inParcelable.getParcelable("GettingTrackInfo");
			if (pendingItem != null) restoring = true;
			trackTitle = inParcelable.getString("TrackInfoTitle");
			trackAlbum = inParcelable.getString("TrackInfoAlbum");
			trackArtist = inParcelable.getString("TrackInfoArtist");
			trackYear = inParcelable.getString("TrackInfoYear");
			trackShoutcast = inParcelable.getString("TrackInfoShoutcast");
			trackDescription = inParcelable.getString("TrackInfoDescription");
			trackInfoScrollY = inParcelable.getInt("TrackInfoScrollY", 0);
			statusText = inParcelable.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressPending = inParcelable.getBoolean("StartProgressWhenActionReady");
			needRefresh = inParcelable.getBoolean("NeedRefreshAction");
			expandable = inParcelable.getBoolean("PlaylistIsExpandable");
		}
		needsRestore = false;
		// When the manager is idle, an expandable list is loaded from its saved file, and any
		// other list is built directly from the resource arrays and shown.
		if (!Audio339984_PlaylistManager.isLoadingOrExpanding(this)) {
			expandable = Playlist.isExpandable(this, R.array.Audio339984_track_types, R.array.Audio339984_track_files);
			if (expandable) {
				needRefresh = true;
				final long maxAgeMilliseconds = 86400000L;
				// An age of 0 is passed when restoring track info or a fetch, and one day
				// (86400000 ms) otherwise.
				loadPlaylist(showingTrackInfo || restoring ? 0L : maxAgeMilliseconds);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio339984/playlist_817945_548182_339984";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio339984_track_files, R.array.Audio339984_track_titles, R.array.Audio339984_track_descriptions, R.array.Audio339984_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				this.playlist = tracks.build();
				setupList();
			}
		} else {
			if (inParcelable == null) {
				expandable = Playlist.isExpandable(this, R.array.Audio339984_track_types, R.array.Audio339984_track_files);
				needRefresh = expandable;
			}
			if (Audio339984_PlaylistManager.isExpanding(this)) startProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();
		// -1 makes the colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInActionBar) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) startProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu shuffleSubMenu = subMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				subMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) subMenuItem.setChecked(true);
			}
		}
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu repeatSubMenu = subMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: repeatMenuId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: repeatMenuId = R.id.repeat_mode_all; break;
				default: break;
				}
				subMenuItem = repeatSubMenu.findItem(repeatMenuId);
				if (subMenuItem != null) subMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Refresh saves the scroll position before expanding again, so setupList can scroll
			// back to it when the new list arrives.
			saveListIndex();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio339984_activity_title);
			handled = true;
			break;
		// The repeat entries act only when a playlist exists; otherwise they stay unhandled and go
		// to the superclass.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			String shareText = "";
			// When the service has a track, its now-playing text is shared, unless it is no_track,
			// with the uri added for remote items. Otherwise the playlist's current item is
			// formatted, and empty text falls back to the app name.
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) shareText = getString(R.string.listening_to, trackName);
				AudioItem shareItem = audioService.getCurrentItem();
				if (shareItem != null && shareItem.isRemote()) {
					if (shareText.length() > 0) shareText += " ";
					shareText += shareItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeResId));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		// The shuffle entries leave handled false, so they are also passed to the superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) return true;
			else return false;
		} else return true;
	}

	/**
	 * Points the playlist at index and gives it to the service with auto play off, then sends a
	 * play intent with the index. Before binding completes, the same intent is used to bind;
	 * otherwise the seek bar is refreshed.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter, so nothing plays when the list has no adapter yet or
		// the index has no item.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view lets updateSeekBar set the title from the service.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else updateSeekBar();
		}
	}
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				// Plays the playlist's current index, or 0 without a playlist, after giving the
				// service this list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio339984_activity_title);
				} break;
			case R.id.pause:
				if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			case R.id.stop:
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			case R.id.prev:
				// When the service plays another list, prev and next only move this list's cursor
				// and redraw the rows.
				if (isServicePlayingPlaylist()) startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isServicePlayingPlaylist()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode mode = getShuffleMode();
				Playlist.ShuffleMode newMode;
				String text;
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					text = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					text = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newMode, text);
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					text = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, text);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					text = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, text);
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					text = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, text);
					break;
				default:
					break;
				}
				break;
			}
		}
	}
	@Override
	protected void onPrepareDialog(int index, Dialog dialog) {
		super.onPrepareDialog(index, dialog);
		switch (index) {
		case 2: // track info
			// Each optional field shows its heading, rule and text only when non-empty; an empty
			// title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is restored in a posted runnable so it runs after the content
						// has been laid out.
						if (scrollView != null) scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				} else {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;
		case 3: // progress while the track info is fetched
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched only when its URL differs from lastFailedUrl.
					// Otherwise the dialog opens at once with an empty result.
					if (isNewLastBadUrl(item.uri)) {
						pendingItem = item;
						StreamInfoTask.DownloadListener streamInfoListener = new Audio339984DownloadListener(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, DownloadResult.empty());
					}
				} else {
					// Other items read metadata from an asset through a file descriptor, or from
					// their uri otherwise.
					pendingItem = item;
					TrackInfoListener fileInfoListener = new Audio339984TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
						trackInfoTask = assetInfoTask;
						try {
							String url = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// An asset inside a folder is opened under it: folder "a" with uri
							// "x.mp3" opens "a/x.mp3".
							String fileName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new Audio339984ShowTrackInfoRunnable(this, item));
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(fileInfoListener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) handler.post(new Audio339984TrackInfoErrorRunnable(this));
			break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: // track info
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		case 3: // progress while the track info is fetched
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes dialog 3, so it is
			// built again next time.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getString(R.string.Audio339984_activity_title);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony, which matches the
			// check in setAsSound.
			if (ringtoneEnabled && hasTelephony()) {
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row index given when the menu was built.
		final int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// showDialog(3) leads to onPrepareDialog, which starts the fetch for pendingItem.
				case 6: { // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 1: { // ringtone
					if (!ringtoneEnabled) break;
					// The write-settings grant is checked first; saveWithPermission then handles
					// storage permission.
					if (canWriteSettings()) saveWithPermission(1, index);
					else requestWriteSettings(1, index);
				} break;
				case 2: { // notification sound
					if (!notificationEnabled) break;
					if (canWriteSettings()) saveWithPermission(2, index);
					else requestWriteSettings(2, index);
				} break;
				case 3: { // alarm sound
					if (!alarmEnabled) break;
					if (canWriteSettings()) saveWithPermission(3, index);
					else requestWriteSettings(3, index);
				} break;
				case 4: { // share
					if (!shareEnabled) break;
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// An empty share text falls back to the app name in the listening_to
							// format.
							String shareText = getNowPlayingText(audioItem);
							if (shareText.length() == 0) shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeResId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null) startActivity(intent);
					break;
				}
				case 11: { // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// The bound cache service is used when available; otherwise the
							// service is started with a DOWNLOAD intent whose AUTOPLAY extra
							// matches the last argument of downloadFile.
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getString(R.string.Audio339984_activity_title);
						}
					}
					break;
				}
				case 12: { // download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.downloadFile(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: { // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
					}
					break;
				}
				case 14: case 15: // play, resume
					playTrack(index);
					getEventName();
					getString(R.string.Audio339984_activity_title);
					break;
				case 16: { // pause
					// Pause and stop act only when the row is the current item of the list the
					// service plays.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17: { // stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18: { // restart from the beginning
					boolean positionChanged = false;
					// For the playing row, the service seeks to 0 and the cached progress is
					// reset. For any other row, only the cached progress is reset, and only when
					// the cache service is bound.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) cacheService.setItemProgress(playlist.getUri(index), 0);
							positionChanged = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
							positionChanged = true;
						}
						if (positionChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: { // delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The bound cache service deletes the file directly; otherwise a
							// DELETE intent starts the service to do it.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					// Unknown groups go to the superclass; every handled group returns true.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
