/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus play, pause, seek, shuffle and
 * repeat controls that command AudioService through start intents and mirror its state from its
 * broadcasts. onStart binds the playback and cache services and registers three receivers, and
 * onStop undoes all of it, so service references and cached views are valid only between the two.
 * The playlist field is shared by every path: it is built from resources or delivered by
 * Audio340091_PlaylistManager broadcasts, pushed into the service, and reconciled with cache
 * entries by CacheSyncTask on a background thread. Context-menu actions set sounds after
 * permission prompts, share, download, or open a track info dialog.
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

public class Audio340091 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	/**
	 * Keys for the activity's own preferences (LISTINDEX, PLAYERSTATE, CURRENTTRACK, written by
	 * savePosition) and for the instance state bundle (the rest, written by onSaveInstanceState
	 * and read back in onCreate).
	 */
	private static final String LISTINDEX = "listIndex";
	private static final String PLAYLISTMANAGER_FILENAME = "Audio340091_playlist.json";
	private static final String PLAYERSTATE = "playerState";
	private static final String CURRENTTRACK = "currentTrack";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * Bundle key under which lastFailedUrl is saved and restored.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Dialog ids passed to showDialog and dispatched by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	private static boolean defaultEnabled = true;
	/**
	 * One policy object shared by every instance, consulted by shouldShowAds.
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

	/**
	 * Receivers are registered in onStart only when their field is null, and are unregistered and
	 * nulled in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set by cacheConnection when the cache service binds; onStop clears both after unbinding.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;

	/**
	 * -1 means not resolved yet; onCreate resolves it once, and it later supplies the app name
	 * used in share text.
	 */
	int themeId = -1;
	private int backgroundColor;

	/**
	 * Request code (menu group 1 to 3) and playlist index of a sound-setting request waiting on a
	 * permission prompt; -1 in both means nothing is pending, and every cancel, denial or
	 * completion resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundType = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;

	private String statusText;
	private Toast statusToast = null;

	/**
	 * Tint for transport controls and time labels; replaced by applyThemeColors when a theme or
	 * glow colour is available.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;

	/**
	 * serviceStarting is set when bindService is issued and stays set until onStop, so a bind
	 * still in flight is not requested twice and is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Feature switches read by onCreateItemContextMenu, onContextItemSelected and
	 * onCreateOptionsMenu; all start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped by each blink tick to alternate the elapsed-time view.
	 */
	private boolean titleBlinkVisible = false;
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList or playback connection starts the first track and clears it;
	 * onCreate clears it on every creation.
	 */
	private boolean pendingPlaylistRefresh;

	private boolean isRetaining;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * refreshInProgress records a spinner requested before the refresh menu item existed;
	 * needRefresh decides whether that item is kept in the menu at all.
	 */
	private boolean refreshInProgress;
	private boolean needRefresh;

	private View trackInfoView;
	/**
	 * Track info dialog content, restored in onCreate and saved in onSaveInstanceState so the
	 * dialog survives recreation. pendingTrackInfoItem and infoTask are set between a lookup
	 * request and its result.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * volatile, so a value written on one thread is seen by reads on another.
	 */
	volatile String lastFailedUrl;

	/**
	 * Created with the looper of the thread that constructs the activity, the main thread, so
	 * runnables posted to it touch views on the UI thread.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the running service through serviceReference; from here
			// audioService stays set until onDestroy, since disconnection only clears
			// serviceBound.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A service paused on this list starts the blinking time display as soon as the
			// connection is made.
			if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHelper != null)
				{
					blinkHelper.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An absent or empty service list is filled with this activity's list with
				// autoplay off, so the play button has a list to act on.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When both describe the same list, the service's instance replaces the
					// activity's, so the adapter shows the service's current index and playback
					// state. A different list in the service is left untouched.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter arrayAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (arrayAdapter != null) arrayAdapter.setPlaylist(servicePlaylist);
					}
				}

				// A refresh that was waiting for the connection starts the first track now, and
				// the flag is cleared so it runs once.
				if (pendingPlaylistRefresh)
				{
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			// Indicators follow the stored preferences, because loadShuffleMode and loadRepeatMode
			// read the shared preference file before anything else.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Requests loading of this screen's cache file, then starts one CacheSyncTask if none
			// exists; onStop cancels and nulls the task, so each start gets a fresh one.
			audioCacheService.queueLoad("Audio340091_cache.dat");
			if (cacheSyncTask == null)
			{
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.owner = Audio340091.this;
				cacheSyncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Runnable driven by BlinkTimer while playback is paused: each tick flips titleBlinkVisible,
	 * so successive ticks alternate the elapsed-time view between visible and invisible. Every
	 * caller that stops the timer forces the view back to VISIBLE, since it may be hidden at that
	 * moment.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Nothing to blink before setCurrentTimeText has looked up the view.
			if (currentTimeView == null) return;

			if (titleBlinkVisible)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			titleBlinkVisible = !titleBlinkVisible;
		}
	});

	/**
	 * Builds the share text, e.g. title "T", artist "A", year "Y" gives "T (A, Y)". With no title
	 * the URI alone is used. A shareable URL is appended after a space. A non-empty result is
	 * wrapped in listening_to; an empty one is returned as it is.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// With only a title no parentheses are added: title "T" alone gives "T".
				if (!hasArtist && !hasAlbum && !hasYear)
				{
					text = title;
				}
				else
				{
					text = title + " (";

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
						// Album without artist: title "T", album "B", year "Y" gives "T (B, Y)".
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

				// Only titled remote items get the URI appended, since an untitled item already
				// uses the URI as its whole text; a remote item titled "T" with uri "U" and no
				// extras gives "T U".
				if (item.isRemote())
				{
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			}
			else
			{
				String urlText = item.uri;
				if (urlText != null && urlText.length() > 0) text = item.uri;
			}
		}

		// A null item, or one with neither title nor URI, yields "", which both share paths
		// replace with the app-name text.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * True whenever the bound service holds a list isSameAs this one, whether it is playing,
	 * paused or stopped; false before the service connects or while there is no playlist.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		boolean playing = (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
		return playing;
	}

	/**
	 * Before Android M write-settings access is granted at install, so the runtime check is
	 * skipped and true returned.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Remembers the menu request and playlist index, then asks for confirmation. OK opens the
	 * system write-settings screen with request code 50, and onActivityResult resumes from the
	 * stored pair; Cancel or dismissal resets both to -1 so a later result does nothing.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int soundType)
	{
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						startActivityForResult(settingsIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingSoundType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		};

		String request = getString(R.string.write_settings_permission_request);

		showConfirmDialog(request, continueListener, cancelListener);
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as no phone,
	 * which hides the ringtone menu entry and blocks sound kind 1.
	 */
	private boolean isPhoneCapable()
	{
		boolean phoneCapable = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) phoneCapable = false;
		}

		return phoneCapable;
	}

	/**
	 * Both buttons share one listener, which switches on the button id; the cancel listener covers
	 * dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Null never counts as different. Otherwise the value is compared with lastFailedUrl: nothing
	 * stored and "u" given returns true, "u" stored and "u" given returns false.
	 */
	private boolean isDifferentFromLastUrl(String thisHtml)
	{
		boolean isDifferent = false;
		if (thisHtml != null)
		{
			if (!thisHtml.equals(lastFailedUrl)) isDifferent = true;
		}
		return isDifferent;
	}

	/**
	 * True only with a bound cache service, a non-empty URI, and an existing file at the path the
	 * service maps that URI to.
	 */
	private boolean isCached(String fromUri)
	{
		return audioCacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(audioCacheService.getItemPath(fromUri)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Background reconciliation of cache entries with the playlist and playback. owner must be set
	 * before execute(); the owner's playlist and services are read once, and onPostExecute redraws
	 * the rows only when an entry changed. A new task is created for every run because an
	 * AsyncTask executes only once.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio340091 owner;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Same test as isCached, but takes the cache service from the snapshot made in
		 * doInBackground instead of the owner's field.
		 */
		private boolean fileExists(AudioCacheService audioCacheService, String fromUri)
		{
			return fromUri != null && fromUri.length() > 0
					&& new File(audioCacheService.getItemPath(fromUri)).exists();
		}

		@Override
		protected final Object doInBackground(Object[] voids)
		{
			// Each owner field is read once into a local, so the loops keep working with the same
			// list and services even if the activity replaces its fields meanwhile.
			boolean changed = false;
			Playlist playlist = owner.playlist;
			AudioCacheService audioCacheService = owner.audioCacheService;
			AudioService audioService = owner.audioService;

			if (playlist != null && audioCacheService != null)
			{
				// Read once per run: saveCache decides whether saved flags may stay set,
				// autoDownload whether queued entries are fetched.
				boolean saveCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// Without a playback service only saved flags are checked; play states are left as
				// they are.
				if (audioService == null)
				{
					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String fromUri = item.uri;

						if (audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = audioCacheService.getItem(fromUri);
							// A saved flag survives only when caching is enabled and the file
							// still exists: saved=true with caching off, or with the file gone,
							// clears the flag and marks the run as changed.
							if (cacheItem.saved && !(saveCache && fileExists(audioCacheService, fromUri)))
							{
								audioCacheService.setItemSaved(fromUri, false);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Play states are tied to the service only when it holds this list; otherwise
					// AudioItem.empty() is compared with each row in place of the service's
					// current track.
					boolean isInList = playlist.isSameAs(audioService.getPlaylist());

					AudioItem playing = (isInList ? audioService.getCurrentItem() : AudioItem.empty());

					int count = playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String fromUri = item.uri;

						boolean selected = item.isSameAs(playing);

						if (audioCacheService.hasItem(fromUri))
						{
							CacheItem cacheItem = audioCacheService.getItem(fromUri);
							if (cacheItem.saved && !(saveCache && fileExists(audioCacheService, fromUri)))
							{
								audioCacheService.setItemSaved(fromUri, false);
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Auto-download starts only for QUEUED entries whose item is
							// downloadable and not a live stream.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									audioCacheService.downloadFile(item.uri, false, false);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								if (!isInList || !selected)
								{
									// Another file has been selected, or the current list has been replaced
									// so playback stopped elsewhere. Update cache info state.
									audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The selected row takes its state from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other service state leaves
						// newState null, so the entry keeps its state and changed is not set here.
						if (isInList && selected)
						{
							CacheItem.CacheState newState = null;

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
							else if (audioService.isPaused())
							{
								newState = CacheItem.CacheState.PAUSED;
							}

							if (newState != null)
							{
								audioCacheService.setItemState(fromUri, newState);
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				if (audioCacheService == null)
				{
					// cache not loaded yet
				}
			}

			// The boxed flag is handed to onPostExecute, which runs on the UI thread.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			if (!this.isCancelled())
			{
				if (changed && owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Updates the seek bar and elapsed time once, then reposts itself after 1000 ms only while the
	 * service reports playing, so the loop ends by itself after a pause or stop. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updateControls(boolean playing)
	{
		// The pause button shows only when the caller says playing and the service holds this
		// list; otherwise the play button shows. Each found button is set opposite to the other.
		playing = playing && isCurrentPlaylistPlaying();

		if (playButton == null)	playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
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
	 * Creates the adapter on first use and afterwards only swaps the list into it, then scrolls to
	 * the LISTINDEX stored by savePosition (0 when absent). Returns early until onCreate has found
	 * the RecyclerView.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340091));
		}
		else
		{
			PlaylistAdapter arrayAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (arrayAdapter != null) arrayAdapter.setPlaylist(playlist);
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt(LISTINDEX, 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// A pending refresh plays track 0 only when the service is stopped, or paused on a
		// different list, so a session on this list is not interrupted; the flag is cleared either
		// way.
		if (pendingPlaylistRefresh && playlist != null && audioService != null)
		{
			boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches))
			{
				playTrack(0);
			}

			pendingPlaylistRefresh = false;
		}
	}

	private void savePlaylist()
	{
		// The list reaches the manager through the static setCurrentPlaylist before startService;
		// the intent carries only the SAVE action and the target file name.
		Intent saveIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.action.SAVE", null, this, Audio340091_PlaylistManager.class);
		saveIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLISTMANAGER_FILENAME);
		Audio340091_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void savePosition()
	{
		if (layoutManager == null) return;

		// Stores the first fully visible row; -1, returned when no row is fully visible, becomes
		// 0. The list's playback state name and current index are stored with it, and commit
		// writes synchronously.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (index == -1) index = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt(LISTINDEX, index);

				if (playlist != null)
				{
					editor.putString(PLAYERSTATE, playlist.playbackState.name());
					editor.putInt(CURRENTTRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Starts a full rebuild of the list: a playlist with this screen's id, AUTOMATIC source and
	 * the stored modes is published first, then the manager gets the resource ids of the track
	 * arrays and the file to save to after expanding. The refresh spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340091_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio340091/playlist_817945_548182_340091";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio340091_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340091_track_files);
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340091_track_titles);
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340091_track_descriptions);
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340091_track_types);
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLISTMANAGER_FILENAME);
		playlistIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager for the saved list no older than the given age. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long allowedAgeInMilliseconds)
	{
		Intent loadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.action.LOAD", null, this, Audio340091_PlaylistManager.class);
		loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", PLAYLISTMANAGER_FILENAME);
		loadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAgeInMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Both time setters look their view up lazily and do nothing while the layout lacks it.
	 */
	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(currentTime);
	}

	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(totalTime);
	}

	private void updateSeekBar()
	{
		// Looked up on every call because onStop clears the cached reference. The bar is enabled
		// only while the service holds this list; its maximum is the track duration and its
		// position comes from the service.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// trackTitleView stays null until setTrackTitle first runs, and playTrack and
					// onStop clear it, so the now-playing text is pulled from the service only
					// after a track change or a restart.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 means no position is known, so the bar goes to 0 and the label to "0:00";
					// the duration label below follows the same rule.
					int pos = audioService.getPosition();

					String time = "0:00";
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText(time);

					time = "0:00";
					int dur = audioService.getDuration();
					if (dur != -1) time = TimeFormatter.format(dur);
					setTotalTimeText(time);

					// Starts the once-per-second progress loop when playback is already running.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Acts only on user drags: it seeks only when the service holds this list, while
				// the elapsed label follows the thumb either way. Each call installs a new
				// listener in place of the previous one.
				SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
				{
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				};

				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

				updateControls(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon tinted indicatorColor, SHUFFLE tints it activeColor
	 * without changing the drawable, and any other mode resets icon and tint and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		int filterColor;
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = indicatorColor;
					break;

				case SHUFFLE:
					filterColor = activeColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, shuffling each when
	 * SHUFFLE is chosen. The service list is shuffled only if its order differs from the
	 * activity's, so a list that already matches the activity's order is not shuffled a second
	 * time. The mode is then shown, stored, and announced when a reason is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String reason)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean isNewPlaylist = (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true);
				if (isNewPlaylist)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored by enum name under PLAYLIST_MODE in the shared file that loadShuffleMode reads,
		// so the choice outlives this activity.
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (reason != null && reason.length() > 0)
		{
			showStatusToast(reason);
		}
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

		Playlist.ShuffleMode mode = null;
		// The stored name defaults to SEQUENTIAL and valueOf never returns null, so the fallbacks
		// below run only when getSharedPreferences returns null.
		if (preferences != null) mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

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

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted activeColor and
	 * OFF indicatorColor, through the SRC_IN filter applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		int filterColor;
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = indicatorColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = activeColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					filterColor = activeColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = indicatorColor;
					repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode first, then the local list, the indicator and the REPEAT_MODE
	 * preference, so the next loadRepeatMode returns it; a non-empty reason is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String reason)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (reason != null && reason.length() > 0)
		{
			showStatusToast(reason);
		}
	}

	/**
	 * Same fallback rule as loadShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences preferences = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);

		Playlist.RepeatMode mode = null;
		if (preferences != null) mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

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
	 * Moves the list cursor to index, then reads the item from the adapter, which needs the
	 * RecyclerView set in onCreate. Only with an item and a service is the whole list handed over
	 * and a play intent carrying TRACK_INDEX sent; clearing trackTitleView makes the next
	 * updateSeekBar fetch the new now-playing text.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);
			startService(startIntent);

			trackTitleView = null;

			// With audioService set but the connection lost, the play intent itself is used to
			// bind again; with a live connection the controls refresh at once.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// Kept in statusText so onSaveInstanceState can restore the title line after recreation.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(statusText);
	}

	/**
	 * With the menu item present its action view becomes the progress layout and the pending flag
	 * is cleared; while the flag is set, onCreateOptionsMenu calls this again.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
		else
		{
			// the menu item isn't ready yet, so start once it is created
			refreshInProgress = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		refreshInProgress = false;
	}

	/**
	 * soundType is the playlist index and ringtoneType the sound kind (1, 2 or 4, named by
	 * getSoundTypeName). External storage must be mounted, the index valid, the item not a live
	 * stream, and kind 1 needs a phone; each failure shows a toast. The work itself is handed to
	 * SetRingtoneService with the item, the list folder and the kind.
	 */
	private void setAsSound(int soundType, int ringtoneType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(soundType))
				{
					item = playlist.getItem(soundType);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!isPhoneCapable() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Kind 1 gives the ringtone text, 2 the notification sound text and 4 the alarm sound text;
	 * any other value throws IllegalArgumentException, so callers must pass one of these three.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId = -1;

		switch (ringtoneType)
		{
			case 1:
				resId = R.string.ringtone;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			case 4:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Lower-cases the fixed prefix, giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used when opening the write-settings screen. If access is now
		// granted the stored request resumes at the storage-permission step; otherwise the pending
		// pair is discarded. super runs for every request code.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingSoundType != -1)
				{
					checkStoragePermissionThenSet(pendingRequestCode, pendingSoundType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingSoundType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of the sound-setting flow. With storage permission granted, request codes 1, 2
	 * and 3 become sound kinds 1, 2 and 4 at once and the pending pair is cleared. Otherwise
	 * permission is requested with the same request code, after an explanatory dialog when the
	 * system suggests one, and onRequestPermissionsResult finishes using pendingSoundType.
	 */
	private void checkStoragePermissionThenSet(final int requestCode, final int soundType)
	{
		pendingRequestCode = requestCode;
		pendingSoundType = soundType;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio340091.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSoundType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingSoundType = -1;
					}
				};

				String request = getString(R.string.file_save_permission_request);

				showConfirmDialog(request, continueListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case 1:
					setAsSound(soundType, 1);
					break;

				case 2:
					setAsSound(soundType, 2);
					break;

				case 3:
					setAsSound(soundType, 4);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingSoundType = -1;
		}
	}

	/**
	 * Applies the same mapping of 1, 2, 3 to kinds 1, 2, 4 when the first result is granted. The
	 * pending pair is cleared on every path, including denial and request codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingSoundType, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingSoundType, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingSoundType, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingSoundType = -1;
	}

	/**
	 * Group ids encode the action and item ids carry the list position, which
	 * onContextItemSelected reads back: 6 track info (only for a non-null item), 1 ringtone (only
	 * on phones), 2 notification, 3 alarm, 4 share, each behind its enabled flag.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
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

			if (ringtoneMenuEnabled && isPhoneCapable()) {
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
	}

	@Override
	public final String[] getActivityClasses()
	{
		String[] trackClassNames = Audio340091.this.getResources().getStringArray(R.array.activity_000_classes);

		return trackClassNames;
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored, so only a real row starts playback.
		if (position < 0) return;

		playTrack(position);

		String event = getEventName();
		String arg = getString(R.string.Audio340091_activity_title);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio340091_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Views cached by the lazy lookups in the setters; onStop nulls trackTitleView and seekBar so
	 * they are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	@Override
	protected void applyColors(int color, int glowColor)
	{
		// -1 leaves the control bar background unchanged; any other colour is stored and applied
		// to the music_controls layout.
		if(color != -1)
		{
			backgroundColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) musicControls.setBackgroundColor(backgroundColor);
		}

		applyThemeColors(glowColor);
	}

	/**
	 * Sets activeColor from the given glow colour or, for -1, from the toolbar theme's text
	 * colour; if the theme attribute does not resolve, activeColor keeps its previous value
	 * (0xDFFFFFFF initially). indicatorColor is the theme's secondary text colour derived from
	 * activeColor, or activeColor itself without a theme. Transport buttons and time labels get
	 * activeColor, the shuffle and repeat indicators indicatorColor.
	 */
	private void applyThemeColors(int glowColor)
	{
		if (glowColor == -1)
		{
			int colorPalette = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorPalette != 0)
			{
				Context glowContext = ThemeUtils.getThemedContext(this, colorPalette);
				glowColor = ThemeUtils.getTextColor(glowContext);
				activeColor = glowColor;
			}
		}
		else
		{
			activeColor = glowColor;
		}

		indicatorColor = activeColor;

		int colorPalette = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorPalette != 0)
		{
			Context glowContext = ThemeUtils.getThemedContext(this, colorPalette);
			indicatorColor = ThemeUtils.getSecondaryTextColor(glowContext, activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(activeColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(activeColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(activeColor);
	}

	/**
	 * Null or empty text is ignored. One Toast is created lazily and reused, with its text
	 * replaced for each message.
	 */
	private void showStatusToast(String text)
	{
		if (text == null || text.length() == 0) return;

		if (statusToast == null)
		{
			statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (statusToast != null)
		{
			statusToast.setText(text);
			statusToast.show();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Audio340091_activity_title);

		// The control bar comes from a ViewStub; NO_ID leaves the inflated root with the id from
		// its own layout instead of one assigned by the stub.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);

			controls.setInflatedId(ViewStub.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) indicatorShuffle.setOnClickListener(this);

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) indicatorRepeat.setOnClickListener(this);

		// Used without a null check here and in playTrack, onClick and the playback receiver, so
		// the layout must contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, so a value set earlier is kept.
		if (themeId == -1) themeId = ThemeColors.getThemeId(this);

		boolean infoPending = false;

		// Restores the dialog fields, the last failed URL, the refresh flags and the title line. A
		// parcelled pending item means a lookup was running when the activity was destroyed.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastFailedUrl = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) infoPending = true;
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if(statusText != null) setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		pendingPlaylistRefresh = false;

		// With the manager idle, an expandable list is loaded from its saved file, with maximum
		// age 0 when a track info dialog is shown or pending and 86400000 ms (one day) otherwise.
		// A non-expandable list is built synchronously from the four resource arrays and shown at
		// once.
		if (!Audio340091_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio340091_track_types, R.array.Audio340091_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				if (showingTrackInfo || infoPending) loadPlaylist(0);
				else loadPlaylist(86400000);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio340091/playlist_817945_548182_340091";
				expander = expander.fromResources(this, R.array.Audio340091_track_files, R.array.Audio340091_track_titles, R.array.Audio340091_track_descriptions,	R.array.Audio340091_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		}
		else
		{
			// While the manager is busy its result arrives by broadcast once onStart registers the
			// receiver; only a fresh start decides expandability here, and a running expansion
			// shows the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio340091_track_types, R.array.Audio340091_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio340091_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * DIALOG_TRACK_INFO keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK and cancel both clear showingTrackInfo so it is not reopened after
	 * recreation. DIALOG_GET_TRACK_INFO is an indeterminate progress dialog whose cancel aborts
	 * the running lookup and removes the dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				trackInfoBuilder = trackInfoBuilder.setCancelable(true).setView(trackInfoView);
				trackInfoBuilder = trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				});
				trackInfoBuilder = trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});
				Dialog trackInfoDialog = trackInfoBuilder.create();
				return trackInfoDialog;

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				};
				dialog.setOnCancelListener(cancelListener);
				return dialog;

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The share action is pinned to the action bar with its icon when visible, else removed. The
	 * refresh item is kept only when needRefresh is set, and a spinner requested before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshInProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base class's createOptionsMenu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any running track info lookup and drops the service reference; unbinding and
	 * unregistering already happened in onStop.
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

		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Handled items set processed; anything left unprocessed, including both shuffle items and
	 * repeat items with no playlist, is passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;

		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			// Saves the scroll position before a full rebuild, so refreshList can scroll back when
			// PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				savePosition();

				expandPlaylist();

				String logEvent = getEventName();
				String logArg = getString(R.string.Audio340091_activity_title);

				processed = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);

					processed = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;

					setRepeatMode(repeatMode, null);

					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);

					processed = true;
				}
				break;

			// Share text prefers the service's now-playing text unless it equals the no_track
			// text, appending the URI of a remote item; without a service track it falls back to
			// buildTrackLabel of the list's current item, and finally to the app name.
			case R.id.share:
				String trackLabel = "";

				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) trackLabel = getString(R.string.listening_to, title);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (trackLabel.length() > 0) trackLabel += " ";
						trackLabel += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackLabel = buildTrackLabel(playlist.getCurrentItem());
				}

				if (trackLabel.length() == 0) trackLabel = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, trackLabel);

				startActivity(share);

				processed = true;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode(shuffleMode, null);

				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(shuffleMode, null);

				break;

			// processed is set even when there is no service to stop.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;

			default:
				break;
		}

		if (!processed)
		{
			if (super.onOptionsItemSelected(item))
			{
				processed = true;
			}
		}

		return processed;
	}

	/**
	 * Play hands this list to the service and starts the list's current index (0 with no list)
	 * with player type 0. Previous and next command the service only when it holds this list;
	 * otherwise they move the list's own cursor and redraw the rows. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, each change announced by a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();

		Intent controlIntent;

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;
				if (playlist != null) index = playlist.getCurrentIndex();
				controlIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", index);

				int type = 0;
				controlIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", type);
				startService(controlIntent);

				String event = getEventName();
				String arg = getString(R.string.Audio340091_activity_title);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(controlIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(controlIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isCurrentPlaylistPlaying())
			{
				controlIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(controlIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(controlIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode;

			shuffleMode = loadShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode;

			repeatMode = loadRepeatMode();

			switch (repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));

					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));

					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));

					break;
			}
		}
	}

	/**
	 * Saves scroll position and list state on every pause, so a later refreshList can scroll back.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();

		isRetaining = false;
	}

	/**
	 * Each time the menu opens, the submenu entries for the stored shuffle and repeat modes are
	 * checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				MenuItem selectedItem = subMenu.findItem(itemId);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int itemId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem selectedItem = subMenu.findItem(itemId);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id is the list position set in onCreateItemContextMenu and the group selects the
	 * action; -1 ids and unknown groups go to super. Every known group returns true, even when its
	 * guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean processed = false;
		Intent intent = null;
		Intent controlIntent;

		int itemId = item.getItemId();

		if (itemId == -1) return super.onContextItemSelected(item);

		int group = item.getGroupId();

		switch (group)
		{
			// Ringtone, notification and alarm entries first need write-settings access, then
			// storage permission; groups 1, 2 and 3 travel on as request codes.
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionThenSet(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							String trackText = buildTrackLabel(audioItem);
							if (trackText.length() == 0) trackText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackText);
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
				break;

			// Only stores the item and opens the progress dialog; onPrepareDialog starts the
			// lookup for pendingTrackInfoItem.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();

						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			// Groups 11 and 12 download a downloadable, non-live item with autoplay on and off.
			// With the cache service bound the call is direct; otherwise an intent with the URI
			// and autoplay flag starts AudioCacheService.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri, false, true);
						}
						else
						{
							Intent downloadIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}

						String event = getEventName();
						String arg = getString(R.string.Audio340091_activity_title);
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(audioItem.uri, false, false);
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
				break;

			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Both groups play the chosen position.
			case 14:
			case 15:
				playTrack(itemId);

				getEventName();
				getString(R.string.Audio340091_activity_title);
				break;

			// Pause (16) and stop (17) act only when the chosen row is the current track of the
			// list the service holds.
			case 16:
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isPlaying)
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(controlIntent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isPlaying)
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(controlIntent);
					}
				}
				break;

			// Resets a track to its start: the current track seeks to 0 and its stored progress is
			// zeroed, while any other row only has its stored progress zeroed, which needs the
			// cache service. Rows redraw only when something was reset.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isPlaying)
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}

						processed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);

						processed = true;
					}

					if (processed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached file directly, or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Fills the track info dialog from the saved fields each time it is shown; returns early when
	 * the dialog is no longer meant to be visible or was never inflated.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (!showingTrackInfo || trackInfoView == null) return;

			{
				TextView titleTextView;
				View headingView;
				View lineView;
				TextView textView;

				titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					// An empty title shows track_has_no_title instead.
					if (trackTitle != null && trackTitle.length() > 0)
					{
						titleTextView.setText(trackTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional section (heading, divider, text) is shown only when its field is
				// non-empty and hidden whole otherwise, so an empty artist, album, year or stream
				// block leaves no bare heading.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved offset is applied in a posted runnable, after the new text has
						// been laid out and the scroll range includes it.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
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
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			// Picks the lookup by source: live streams use StreamInfoTask, bundled assets use
			// AssetInfoTask, anything else uses FileInfoTask. Without a pending item the progress
			// dialog is dismissed with a message.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					final String fromUri = audioItem.uri;
					// lastFailedUrl holds the URI of the last live lookup that returned nothing. Asking
					// for the same stream again shows only the local fields.
					if (isDifferentFromLastUrl(fromUri))
					{
						pendingTrackInfoItem = audioItem;

						final StreamInfoTask.DownloadListener listener = new Audio340091DownloadListener(this, audioItem);

						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						// infoTask is kept so cancelling the progress dialog or onDestroy can stop
						// the lookup.
						infoTask = streamInfoTask;
						String[] uri = {fromUri};
						streamInfoTask.execute(uri);
					}
					else
					{
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;

					final TrackInfoListener listener = new Audio340091TrackInfoListener(this, audioItem);

					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;

						try
						{
							String fromUri = audioItem.uri;

							// Asset paths get the list folder as prefix when one is set: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3"; without a folder the URI
							// is used as is.
							String uriPrefix = playlist != null ? playlist.folder : null;
							if (uriPrefix != null && !"".equals(uriPrefix)) fromUri = uriPrefix + "/" + fromUri;

							AssetFileDescriptor fd = getAssets().openFd(fromUri);
							AssetFileDescriptor[] descriptors = {fd};
							task.execute(descriptors);
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// If the asset cannot be opened, the lookup state is cleared and
							// Audio340091ShowTrackInfoRunnable is posted instead of running the
							// task.
							infoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Audio340091ShowTrackInfoRunnable(this, audioItem));
							}
						}
					}
					else
					{
						final FileInfoTask task = new FileInfoTask(listener);
						infoTask = task;

						String[] uri = {audioItem.uri};
						task.execute(uri);
					}
				}
			}
			else
			{
				// Without a pending item, Audio340091TrackInfoErrorRunnable is posted instead of a
				// lookup.
				if (handler != null)
				{
					handler.post(new Audio340091TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Ends a lookup: clears the task and pending item at once, then on the handler's thread
	 * removes the progress dialog, fills the dialog fields and shows DIALOG_TRACK_INFO. Artist,
	 * album and year are always emptied here, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		infoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);

					String endl = System.getProperty("line.separator");
					// With a stream result the title gets the current song after a blank line:
					// item "Radio" and song "News" give "Radio", two line separators, "News". The
					// stream block lists online status (online non-zero means online), listener
					// counts and bitrate. A missing or empty result keeps only the item title.
					if (result != null && result != DownloadResult.empty())
					{
						int responseCode = result.online;
						if (result.getSongTitle().length() > 0)
							trackTitle = item.title + endl + endl + result.getSongTitle();
						else
							trackTitle = item.title;
						String status = getString(responseCode != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						trackShoutcast = status + endl +
								getString(R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners) + endl +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + endl +
								getString(R.string.metadata_max_listeners, result.maxListeners) + endl +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackTitle = item.title;

						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastUrl(item.uri);
				}
			});
		}
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		isRetaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the dialog shows; otherwise no
	 * offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			// Saved only while a lookup is running, so onCreate knows one was pending.
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(LAST_BAD_HTML, lastFailedUrl);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if(scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();

				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackTitle);
		outState.putString(TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackArtist);
		outState.putString(TRACK_INFO_YEAR, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Every playback broadcast is ignored unless the service holds this list, so a session on
	 * another list leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean isPlaying = isCurrentPlaylistPlaying();
			if (!isPlaying) return;

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				int playerType = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);

				// The STATE extra is parsed by enum name; each state then sets buttons, seek bar
				// and the blinking time, and the rows are redrawn afterwards so their state
				// follows.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// The title line takes the new now-playing text, the pause button appears and
					// the position resets to 0:00 before playback begins.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);
						if (blinkHelper != null && currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;

					// updateSeekBar sets the maximum and restarts the once-per-second progress
					// loop.
					case Playing:
						updateSeekBar();
						updateControls(true);
						if (blinkHelper != null && currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// The elapsed time blinks until playback resumes or stops.
					case Paused:
						updateControls(false);
						if (blinkHelper != null) blinkHelper.start();
						break;

					// The seek bar is looked up when still null, and the title is blanked unless
					// it already shows the no_track text.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updateControls(false);
						if (blinkHelper != null && currentTimeView != null)
						{
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)  adapter.notifyDataSetChanged();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position updates move the bar and label only once the bar has been looked
					// up.
					int position = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track text; new text while the service is stopped is
				// blanked unless the no_track text is already shown.
				if (newText == null || newText.length() == 0)
				{
					newText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						newText = "";
					}
				}

				setTrackTitle(newText);
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
			{
				// Service errors replace the title line with their message.
				String errorMessage =   intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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
	 * Installs a freshly loaded list in the service while keeping its current track. When the
	 * service list matches, nothing is remapped. Otherwise the index comes from the service's list
	 * if that row still holds the service's current item, else from searching the new list by
	 * item, then by URI: index 3 holding X while the service plays Y means Y is searched for. The
	 * service's playback state is copied onto the new list before handing it over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();

			if (!servicePlaylist.matches(playlist))
			{
				// leave the service alone when it is playing a different list
				if (!servicePlaylist.isSameAs(newPlaylist)) return;

				int currentIndex = servicePlaylist.getCurrentIndex();
				if (currentIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						currentIndex = newPlaylist.indexOf(current);
						if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(current.uri);
					}
					else
					{
						currentIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(currentIndex))
				{
					newPlaylist.setCurrentIndex(currentIndex);
				}
			}

			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.trackIndex = 0;
	}

	/**
	 * LOADED and EXPANDED both adopt the published list with the stored modes, sync it into the
	 * service, redraw and, with a bound cache, restart CacheSyncTask; LOADED also saves the list
	 * and refreshes the seek bar, while EXPANDED hides the spinner. NOT_LOADED falls back to
	 * expandPlaylist, and an ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean playlistMatches = false;

			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;

			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service with the list
				// held until now: true when there is no service, the service has no list, or its
				// list isSameAs the old one.
				playlistMatches = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();

				loadedPlaylist = Audio340091_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// The list can arrive after the cache connection, so it is synced again here.
					if (audioCacheService != null)
					{
						if (cacheSyncTask != null) cacheSyncTask.cancel(true);
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.owner = Audio340091.this;
						cacheSyncTask.execute();
					}
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();

					// A service that was on the old list is pointed at the new instance.
					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					updateSeekBar();

					boolean isPlaying = isCurrentPlaylistPlaying();
					if (audioService == null || !isPlaying) return;

					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkHelper != null)
						{
							blinkHelper.start();
						}
					}
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				playlistMatches = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();

				loadedPlaylist = Audio340091_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					if (audioCacheService != null)
					{
						if (cacheSyncTask != null) cacheSyncTask.cancel(true);
						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.owner = Audio340091.this;
						cacheSyncTask.execute();
					}
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// The status extra is parsed by enum name; only ERROR_EXPANDING changes the
					// screen, by ending the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Only expandable lists are rechecked on restart: an EXPANDED status triggers a new expansion
	 * and a SAVED status a load with a one-day maximum age. AdManager.resume is called only in
	 * this case too.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio340091_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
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

	/**
	 * playerType is refreshed from preferences. The playback service is bound with player type 0
	 * unless already bound or a bind is pending, while the cache service is bound on every start.
	 * Each receiver is registered only when its field is null, and onStop nulls them, so each
	 * start registers one of each.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			if (!serviceStarting)
			{
				serviceStarting = true;

				Intent bindIntent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
				bindIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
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
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340091.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, intentFilter);
		}

		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is busy, cancels the sync task,
	 * unbinds both services, stops blinking with the time visible, unregisters the receivers and
	 * drops cached views so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio340091_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still in flight is released too, since only serviceStarting is set until the
		// connection arrives.
		if (serviceBound || serviceStarting)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (blinkHelper != null) blinkHelper.stop();
		if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;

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

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
			return;
	}
}
