/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound audio service while a bound cache service tracks
 * downloads and per-track state. The playlist comes either straight from resource arrays or from a
 * separate playlist manager service. The manager's results return as broadcasts that replace the
 * shared playlist field, push it to the audio service and restart the cache reconciliation task.
 * Playback broadcasts update the seek bar, times, title and buttons, but only while the service is
 * playing this activity's playlist. Binding and receiver registration happen in onStart and are
 * undone in onStop. Shuffle and repeat choices persist in shared preferences, and row context
 * menus route through onContextItemSelected to track info, sound-setting permission flows, sharing
 * and cache actions.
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
 * Serves as the click listener for its own transport buttons and as the playlist adapter's
 * row-click and context-menu listener, so every user action on the screen ends up in a method of
 * this class.
 */
public class Audio340053
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	
	/**
	 * Holds the playlist rows; refreshList creates its adapter on first use and only swaps the
	 * playlist on later calls.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private static boolean adsEnabled = true;
	/**
	 * Static, so one policy object is shared by every instance of this screen; shouldShowAds asks
	 * it with the key "none".
	 */
	private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();
	
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Sound type (PERMISSION_RING, PERMISSION_NOTIFICATION or PERMISSION_ALARM) and row index kept
	 * while a permission dialog or the system settings screen is open. The value -1 means nothing
	 * is pending, and every outcome path resets both fields to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * The activity's copy of the playlist. onServiceConnected may replace it with the service's
	 * own instance, and the playlist manager broadcasts replace it with the manager's current
	 * playlist.
	 */
	private Playlist playlist;
	private int accentBarColor;
	
	/**
	 * -1 means unset; onCreate replaces it with the default theme id.
	 */
	int themeId = -1;
	
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private boolean needRefreshAction; // if the Refresh action should be shown
	/**
	 * Kept so that a progress action view can be attached while the playlist expands; it is null
	 * before the menu is built or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress should show but the menu item does not exist yet; onCreateOptionsMenu
	 * applies it once the item is found, and hideRefreshAction clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the track resource arrays describe a playlist the manager must expand. It decides
	 * between the load and expand path and the direct build in onCreate, and it gates the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	
	/* Track info */
	boolean showingTrackInfo;
	/**
	 * Dialog content view inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState also reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields below are written to the instance state and read back in onCreate, so
	 * the info dialog shows the same text and scroll position after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null while a fetch is pending, and onCreate treats a
	 * restored non-null value as a pending track-info request.
	 */
	AudioItem trackInfoItem;
	private PlaylistLoader trackInfoLoader;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewUrl; a live-stream uri equal to it gets no new stream request and the
	 * dialog shows without stream details. Saved and restored with the instance state.
	 */
	volatile String lastFailedUrl;
	
	/**
	 * Playback service connection. It binds from onStart or playTrack and unbinds in onStop, and
	 * on connect it reconciles the two playlists and restores the seek bar and indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service, from which the concrete service is
			// taken, so later calls are direct method calls.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			// Runs before the playlist check so the seek bar, times and buttons reflect whatever
			// the service was already doing when the activity came back.
			updateSeekBar();
			
			if (isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// The service was already paused on this playlist when the activity bound, so
				// the time display starts blinking straight away.
				if (blinker != null)
				{
					blinker.start();
				}
			}
			
			// When the service already holds a non-empty playlist that isSameAs ours, the activity
			// adopts the service's instance so both share current index and state. A null or empty
			// service playlist is replaced by ours. A different non-empty one is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						
						// The adapter must point at the adopted instance too, otherwise rows would
						// read the activity's old copy.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// A deferred start is done only once the service exists; the flag is cleared so
				// reconnecting does not start the first track again.
				if (needsPlaylistExpand)
				{
					playTrack(0);
					
					needsPlaylistExpand = false;
				}
			}
			
			// Indicators read the modes persisted in shared preferences, not the service's own
			// values.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
			serviceBound = false;
		}
	};
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean needsPlaylistExpand;
	
	/**
	 * Cache service connection, bound on each onStart and unbound on each onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			// Asks the cache to load its data file, then starts one reconciliation task unless one
			// is already running; the playlist broadcasts restart the task later if the list
			// arrives after this connection.
			audioCacheService.queueLoad("Audio340053_cache.dat");
			if (cacheUpdateTask == null)
			{
				cacheUpdateTask = new CacheUpdateTask();
				cacheUpdateTask.activity = Audio340053.this;
				cacheUpdateTask.execute();
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The track-info loader is dropped with the cache connection.
			trackInfoLoader = null;
		}
	};
	private CacheUpdateTask cacheUpdateTask;
	
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private String statusText;
	/**
	 * One Toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Default colours until applyThemeColors derives them from the toolbar theme; the active
	 * colour is used for controls and text, the inactive one for the shuffle and repeat indicators
	 * when off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Flipped on every blink tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	
	/**
	 * Created with the activity, so runnables posted from task callbacks run on the activity's
	 * thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Blinks the current-time text while playback is paused. Every stop call site also sets the
	 * view back to VISIBLE, because stopping can land on an invisible tick.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	/**
	 * Builds the share text. Title "T", album "A" and year "Y" give "T (A, Y)". Title "T" with
	 * only a year gives "T (Y)". A web link adds a space and the uri. Without a title only the uri
	 * is used. A non-empty result is passed through R.string.listening_to; a null item, or one
	 * with neither title nor uri, gives "".
	 */
	private String formatTrackText(AudioItem audioItem)
	{
		String trackText = "";
		
		if (audioItem != null)
		{
			
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String metadataString = "";
				
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				
				boolean albumSpecified = (album != null && album.length() > 0);
				boolean artistSpecified = (artist != null && artist.length() > 0);
				boolean yearSpecified = (year != null && year.length() > 0);
				
				if (albumSpecified || artistSpecified || yearSpecified)
				{
					metadataString += title;
					metadataString += " (";
					
					// With album, artist and year all present the result is "T (A, Ar, Y)"; with
					// only an artist it is "T (Ar)"; with artist and year it is "T (Ar, Y)".
					if (albumSpecified)
					{
						metadataString += album;
						
						if (artistSpecified)
						{
							metadataString += ", ";
							metadataString += artist;
						}
						
						if (yearSpecified)
						{
							metadataString += ", ";
							metadataString += year;
						}
					}
					else if (artistSpecified)
					{
						metadataString += artist;
						
						if (yearSpecified)
						{
							metadataString += ", ";
							metadataString += year;
						}
					}
					else if (yearSpecified)
					{
						metadataString += year;
					}
					
					metadataString += ")";
				}
				else
				{
					metadataString = title;
				}
				
				// Remote items get their uri after a space, for example a titled stream gives "T
				// (Y) " followed by the uri.
				if (audioItem.isRemote())
				{
					if (metadataString.length() > 0)
					{
						metadataString += " ";
					}
					
					metadataString += audioItem.uri;
				}
				
				trackText = metadataString;
			}
			else
			{
				String uri = audioItem.uri;
				
				if (uri != null && uri.length() > 0)
				{
					trackText = audioItem.uri;
				}
			}
		}
		
		// The final text is wrapped by the listening_to format string; the callers fall back to
		// the app name when this returns "".
		String listeningTo = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
		
		return listeningTo;
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter makes the receiver expand the playlist from resources. onCreate passes
	 * 86,400,000 ms (one day) on a plain start and 0 when track info is being restored.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.action.LOAD", null, Audio340053.this, Audio340053_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340053_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}
	
	/**
	 * Ends a track-info fetch. The pending task and item are cleared at once so the fetch counts
	 * as finished, and the dialog work is posted through the handler so callers on other threads
	 * can use it.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// for it builds a fresh one.
					removeDialog(DIALOG_GET_TRACK_INFO);
					
					String shoutcastText = "";
					
					// DownloadResult.empty() is compared by identity. Only a real result adds the
					// listener and bitrate lines, and the stream title goes under the item title
					// after a blank line.
					if (result != null && result != DownloadResult.empty())
					{
						String nl = System.getProperty("line.separator");
						
						// With a stream song title the dialog title becomes item title, a blank
						// line and the song title; for item "Radio" and song "Song" that is
						// "Radio", line break, line break, "Song".
						trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + nl + nl + result.getSongTitle() : item.title;
						
						// Any non-zero online value counts as online.
						shoutcastText += getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += nl;
						shoutcastText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						shoutcastText += nl;
						shoutcastText += getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcastText += nl;
						shoutcastText += getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcastText += nl;
						shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = shoutcastText;
					// Only title, stream lines and description are filled here, so onPrepareDialog
					// hides the artist, album and year sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A newly shown track info always starts scrolled to the top.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewUrl(item.uri);
				}
			});
		}
	}
	
	/* Helper classes */
	
	final class CacheUpdateTask
	extends AsyncTask<Object, Integer, Object>
	{
		Audio340053 activity;
		
		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean result = false;
			// The activity fields are copied once into locals, so the loop keeps working on the
			// same playlist and services even if the activity swaps them meanwhile.
			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			
			if (playlist != null && audioCacheService != null)
			{
				boolean enableSaving = CacheSettings.isCacheEnabled();
				boolean enableAutoCache = CacheSettings.isAutoDownloadEnabled();
				
				if (audioService != null)
				{
					boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// comparand for the current track.
					AudioItem currentItem = activePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i)
					{
						AudioItem playlistItem = playlist.getItem(i);
						
						if (playlistItem != null)
						{
							// The track uri is the cache key for every lookup below.
							String trackHash = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.isSameAs(currentItem);
							
							if (audioCacheService.hasItem(trackHash))
							{
								CacheItem item = audioCacheService.getItem(trackHash);
								
								// A saved flag is cleared when saving is disabled in the cache
								// settings or when the file at the item's cache path no longer
								// exists, e.g. a saved track whose file was deleted becomes
								// unsaved.
								if (item.saved && (!enableSaving || !(trackHash != null && trackHash.length() > 0 && new File(audioCacheService.getItemPath(trackHash)).exists())))
								{
									audioCacheService.setItemSaved(trackHash, false);
									result = true;
								}
								
								CacheItem.CacheState currentState = item.state;
								
								// With auto-download on, queued entries start downloading, but
								// only when the item is downloadable and not a live stream.
								if (enableAutoCache && currentState == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isDownloadable())
									{
										if (!playlistItem.type.isLiveStream())
										{
											audioCacheService.downloadFile(playlistItem.uri, false, false);
										}
									}
								}
								else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
								{
									if (!activePlaylist || !isCurrentTrack)
									{
										audioCacheService.setItemState(trackHash, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							
							// The current track's state is then written from the service,
							// STREAMING or PLAYING while playing and PAUSED while paused, whether
							// or not the cache had an entry for it.
							if (activePlaylist && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setItemState(trackHash, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setItemState(trackHash, CacheItem.CacheState.PLAYING);
									}
									
									result = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setItemState(trackHash, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the saved flags are reconciled; playback
					// states are left as they are.
					int trackCount = playlist.size();
					
					for (int i = 0; i < trackCount && !this.isCancelled(); ++i)
					{
						AudioItem playlistItem = playlist.getItem(i);
						
						if (playlistItem != null)
						{
							String trackHash = playlistItem.uri;
							
							if (audioCacheService.hasItem(trackHash))
							{
								CacheItem item = audioCacheService.getItem(trackHash);
								
								if (item.saved && (!enableSaving || !(trackHash != null && trackHash.length() > 0 && new File(audioCacheService.getItemPath(trackHash)).exists())))
								{
									audioCacheService.setItemSaved(trackHash, false);
									result = true;
								}
							}
						}
					}
				}
			}
			
			return new Boolean(result);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task never touches the list, and an unchanged pass skips the redraw.
			boolean updated = ((Boolean) result).booleanValue();
			
			if (!this.isCancelled() && updated)
			{
				if (activity.recyclerView != null)
				{
					android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/* Service receivers */
	
	public class AudioServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlaybackActive())
			{
				return;
			}
			
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.STATE");
				intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				
				// The extra must hold the exact name of a PlaybackState constant for valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				
				switch (state)
				{
					// Preparing shows the pause button, stops blinking, resets the bar and time to
					// zero and takes the title from the service.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						
						break;
					}
					case Stopped:
					{
						// onStop clears the seekBar field, so a stop broadcast may have to look
						// the view up again.
						if (seekBar == null)
						{
							seekBar = (SeekBar) Audio340053.this.findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						
						updatePlayPauseButtons(false);
						
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// The title is blanked unless it already shows the "no track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						
						break;
					}
					case Playing:
					{
						updateSeekBar();
						
						updatePlayPauseButtons(true);
						
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						break;
					}
					// Paused keeps the time and position on screen and starts the blinking;
					// Playing and Preparing stop it.
					case Paused:
					{
						updatePlayPauseButtons(false);
						
						if (blinker != null)
						{
							blinker.start();
						}
						
						break;
					}
					default:
						break;
				}
				
				// After any state change the rows are redrawn so their playback marks follow the
				// service.
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same unit as the bar's maximum, which updateSeekBar
					// takes from the service duration, and the same number feeds the time text.
					int seekPosition = intent.getIntExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the "no track" string; when the service is stopped and the
				// title shows something else, it is cleared instead.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
						{
							text = "";
						}
					}
				}
				
				setTrackTitle(text);
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR".equals(action))
			{
				// Error messages from the service replace the track title; a missing message
				// leaves it unchanged.
				String text = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver
	extends BroadcastReceiver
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
	 * Handles playlist manager results. On load or expansion it swaps in the manager's playlist,
	 * keeps the persisted modes, hands it to the audio service, redraws and restarts the cache
	 * pass.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean syncPlaylist = false;
				
				// Decided before the swap, against the old playlist: the service is given the new
				// one afterwards only if it had no playlist or had this one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					syncPlaylist = true;
				}
				
				// The modes are read from preferences first and written onto the incoming
				// playlist, so the user's saved shuffle and repeat choice wins over what the file
				// held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Audio340053_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null)
				{
					Audio340053.this.playlist = playlist;
					Audio340053.this.playlist.repeatMode = repeatMode;
					Audio340053.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio340053.this.playlist);
					refreshList();
					// The list can arrive after the cache connection, so it is synced again here.
					if (audioCacheService != null)
					{
						if (cacheUpdateTask != null)
						{
							cacheUpdateTask.cancel(true);
						}
						cacheUpdateTask = new CacheUpdateTask();
						cacheUpdateTask.activity = Audio340053.this;
						cacheUpdateTask.execute();
					}
					
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					
					// A loaded playlist is sent straight back to the manager for saving with the
					// modes just applied.
					savePlaylist();
					
					if (syncPlaylist)
					{
						audioService.setPlaylist(Audio340053.this.playlist);
						audioService.trackIndex = 0;
					}
					
					updateSeekBar();
					
					// As in onServiceConnected, a paused service on this playlist makes the time
					// blink again.
					if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case, except that no save request follows, since the
				// expand request already asked the manager to save, and the seek bar and blinker
				// are not touched.
				boolean syncPlaylist = false;
				
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					syncPlaylist = true;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Audio340053_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null)
				{
					Audio340053.this.playlist = playlist;
					Audio340053.this.playlist.repeatMode = repeatMode;
					Audio340053.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio340053.this.playlist);
					refreshList();
					if (audioCacheService != null)
					{
						if (cacheUpdateTask != null)
						{
							cacheUpdateTask.cancel(true);
						}
						cacheUpdateTask = new CacheUpdateTask();
						cacheUpdateTask.activity = Audio340053.this;
						cacheUpdateTask.execute();
					}
					
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncPlaylist)
					{
						audioService.setPlaylist(Audio340053.this.playlist);
						audioService.trackIndex = 0;
					}
				}
				
				// The progress indicator is hidden even when the manager returned no playlist.
				hideRefreshAction();
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.ERROR".equals(action))
			{
				
				String statusString = intent.getStringExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The extra must hold a PlaylistStatus constant name; only ERROR_EXPANDING
					// changes the screen, by ending the progress indicator.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					
					switch (playlistStatus)
					{
						case ERROR_LOADING:
						{
							
							break;
						}
						case ERROR_EXPANDING:
						{

							hideRefreshAction();
							break;
						}
						case ERROR_SAVING:
						{

							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * This is false for null, and true only when the value differs from lastFailedUrl.
	 */
	private boolean isNewUrl(String newHtml)
	{
		boolean result = false;
		
		if (newHtml != null)
		{
			if (!newHtml.equals(lastFailedUrl))
			{
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * cache path for that uri.
	 */
	private boolean isCachedOnDisk(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
	}
	
	// Hands the loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				// Works only when the service already holds a playlist; with none, the new
				// playlist is handed over unchanged.
				Playlist.prepare();
				
				// When the service playlist does not match the activity's current playlist, it
				// must at least be the same list as newPlaylist, otherwise the service is left
				// untouched by the early return.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					
					// If the service's current index is -1 or no longer holds the service's
					// current item, the item is looked up in newPlaylist by identity and then by
					// uri. For example, a track playing at index 4 that sits at index 2 after
					// reloading makes index 2 current.
					int index = servicePlaylist.getCurrentIndex();
					
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index that is not valid in newPlaylist, such as -1 when the track was
					// removed, leaves the new playlist's current index as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new playlist carries over the service's playback state so savePosition
				// stores the right state.
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}
	
	/**
	 * Ignores null or empty messages and reuses a single Toast, created on first use.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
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
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException, and the callers in this class pass only ringtone, notification or
	 * alarm.
	 */
	private String getSoundTypeName(int type)
	{
		int id = R.string.ringtone;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(id);
	}
	
	/**
	 * The view is looked up lazily and cached; with no such view in the layout the call does
	 * nothing.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Passing -1 derives the active colour from the toolbar theme's text colour; if that theme
	 * attribute does not resolve, the previous active colour stays. The inactive colour starts
	 * equal to the active one and becomes the theme's secondary text colour when the theme
	 * resolves. Buttons, title and times get the active colour; shuffle and repeat start inactive
	 * until their update methods recolour them.
	 */
	private void applyThemeColors(int newColor)
	{
		if (newColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0)
			{
				int accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				
				newColor = accentColor;
				activeColor = newColor;
			}
		}
		else
		{
			activeColor = newColor;
		}
		
		inactiveColor = activeColor;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarTheme != 0)
		{
			int accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
			
			inactiveColor = accentColor;
		}
		
		ImageView playButtonIcon = (ImageView) findViewById(R.id.play);
		if (playButtonIcon != null)
		{
			playButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButtonIcon = (ImageView) findViewById(R.id.pause);
		if (pauseButtonIcon != null)
		{
			pauseButtonIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}
	
	/**
	 * Yields "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * A newColor of -1 leaves the control bar background alone; activeColor is passed on, so -1
	 * there means the theme colour.
	 */
	@Override
	protected final void applyColors(int newColor, int activeColor)
	{
		if (newColor != -1)
		{
			accentBarColor = newColor;
			
			LinearLayout masterContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (masterContainer != null)
			{
				masterContainer.setBackgroundColor(accentBarColor);
			}
		}
		
		applyThemeColors(activeColor);
	}
	
	/**
	 * Puts the current playlist into the list and restores the last scroll position stored by
	 * savePosition under "listIndex". It creates the adapter on the first call, with this activity
	 * as context and as both listeners, and later calls only swap the playlist. A flagged deferred
	 * start then plays track 0 if the service is stopped, or paused on another playlist, and
	 * clears the flag.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		
		android.support.v7.widget.RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

		if (recyclerAdapter == null)
		{
			PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio340053);
			recyclerView.setAdapter(listAdapter);
		}
		else
		{
			PlaylistAdapter customAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (customAdapter != null)
			{
				customAdapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (needsPlaylistExpand && playlist != null && audioService != null)
		{
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			boolean playThis = false;
			
			if (audioService.isStopped())
			{
				playThis = true;
			}
			else if (audioService.isPaused() && !samePlaylist)
			{
				playThis = true;
			}
			
			if (playThis)
			{
				playTrack(0);
			}
			
			needsPlaylistExpand = false;
		}
	}
	
	/**
	 * Reads the persisted repeat mode, defaulting to OFF; the playlist, service and OFF fallbacks
	 * are only reached when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	/**
	 * Shuffle counterpart of getRepeatMode, defaulting to SEQUENTIAL with the same fallback order.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return playlistMode;
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio340053_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isAllowed(this, "none");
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
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Stores the first fully visible row (0 when none is fully visible) plus the playlist's
	 * playback state and current index in this activity's own preferences. commit writes
	 * synchronously, so the values are on disk before onPause returns.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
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
	 * The playlist is published as the manager's current playlist before the SAVE request starts,
	 * since the request itself carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.action.SAVE", null, Audio340053.this, Audio340053_PlaylistManager.class);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340053_playlist.json");
		Audio340053_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * True only when the service and playlist both exist and the service's playlist isSameAs this
	 * one; it gates the broadcast handling, seek bar, buttons and prev/next routing.
	 */
	private boolean isPlaybackActive()
	{
		boolean result = false;
		
		if (audioService != null)
		{
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSameAs(servicePlaylist))
				{
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Sets the shuffle mode on the activity's playlist and on the service's playlist, shuffling
	 * when the mode is SHUFFLE. The service playlist is not shuffled again when hasSameOrder
	 * reports it already matches the activity's new order. The mode is persisted under
	 * "PLAYLIST_MODE", and a toast appears only for a non-empty message, so menu choices that pass
	 * null stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean update = true;
				
				if (playlist != null)
				{
					if (servicePlaylist.hasSameOrder(playlist))
						update = false;
				}
				
				if (update)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(newMode);
		
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Applies the mode to service and playlist, redraws the indicator and persists it under
	 * "REPEAT_MODE"; as with shuffle, a null message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		
		updateRepeatIndicator(newMode);
		
		SharedPreferences prefs = getSharedPreferences("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Builds an initial playlist with this screen's id, the persisted modes and the owner class,
	 * and publishes it as the manager's current playlist. It then asks the manager to expand it
	 * from the four track resource arrays and save the result. The outcome returns as
	 * PLAYLIST_EXPANDED or ERROR, and the progress indicator shows meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio340053_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio340053/playlist_817945_548182_340053";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio340053_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILES_RES_ID", R.array.Audio340053_track_files);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio340053_track_titles);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio340053_track_descriptions);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio340053_track_types);
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.FILENAME", "Audio340053_playlist.json");
		intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		updateRefreshAction();
	}
	
	/**
	 * Removes the progress view from the refresh item and cancels any progress that was waiting
	 * for the menu.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Dispatches the transport buttons by view id. Play first hands the playlist to the service,
	 * then asks it to play the playlist's current index (0 without a playlist).
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		
		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService == null)
				{
					break;
				}
				
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				
				serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
				
				startService(serviceIntent);
				
				getEventName();
				getString(R.string.Audio340053_activity_title);
				
				break;
			}
			case R.id.pause:
			{
				if (audioService == null)
					return;
				
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}
			case R.id.stop:
			{
				if (audioService == null)
					break;
				
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}
			// With playback on this playlist the service moves to the previous track; otherwise
			// only the activity's own current index moves back and the rows are redrawn, without
			// starting playback.
			case R.id.prev:
			{
				if (isPlaybackActive())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						
						android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				
				break;
			}
			// Same split as previous: the service advances when active, otherwise the playlist
			// advances with reason MANUAL and only the list is redrawn.
			case R.id.next:
			{
				if (isPlaybackActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						
						android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				
				break;
			}
			// Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, with a toast
			// either way.
			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode mode = getPlaylistMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
			}
			case R.id.indicator_repeat:
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, e.g. a press in
				// ALL_TRACKS turns repeat off.
				Playlist.RepeatMode mode = getRepeatMode();
				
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
					default:
						break;
				}
				
				break;
			}
		}
	}
	
	/**
	 * Row menu items carry the row position as item id and the action as group id;
	 * onCreateItemContextMenu adds groups 6 for info, 1 to 3 for the sound types and 4 for
	 * sharing. An item id of -1 and unknown groups go to the base class; handled groups return
	 * true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		
		// Only records the item and shows the progress dialog; onPrepareDialog then starts the
		// actual fetch for trackInfoItem.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					trackInfoItem = selectedItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			
			return true;
		}
		
		boolean logEvent = false;
		
		switch (groupId)
		{
			case 1:
			{
				// Without permission to change system settings the user is first sent to the
				// system screen, whose result re-enters the flow in onActivityResult; with it, the
				// storage permission check runs next.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						requestSettingsPermission(PERMISSION_RING, itemId);
					else
						requestWriteSettingsPermission(PERMISSION_RING, itemId);
				}
				break;
			}
			case 2:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
						requestSettingsPermission(PERMISSION_NOTIFICATION, itemId);
					else
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION, itemId);
				}
				break;
			}
			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
						requestSettingsPermission(PERMISSION_ALARM, itemId);
					else
						requestWriteSettingsPermission(PERMISSION_ALARM, itemId);
				}
				break;
			}
			case 4:
			{
				// An item without title or uri gives empty text, which is replaced by the
				// listening_to text with the app name.
				if (shareEnabled)
				{
					Intent intent = null;
					
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							String text = formatTrackText(selectedItem);
							
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
							}
							
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
			}
			// Downloads through the bound cache service, or, when it is not bound, starts the
			// cache service with a DOWNLOAD intent and AUTOPLAY true; live streams and
			// non-downloadable items are skipped.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(selectedItem.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", true);
							startService(intent);
						}
						
						logEvent = true;
					}
				}
				break;
			}
			// Like group 11 but the intent fallback sends AUTOPLAY false.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(selectedItem.uri, false, false);
						}
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrack(itemId);
				logEvent = true;
				break;
			}
			// Pauses only when the row is the service's current track on this playlist; other rows
			// are ignored.
			case 16:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// For the service's current track the player seeks to 0 and the cached progress is
			// reset; for any other row only the cached progress is reset, which needs the bound
			// cache service. The list redraws when either happened.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					
					if (changed)
					{
						android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file directly when bound, otherwise through a DELETE intent to
			// the cache service.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		
		if (logEvent)
		{
			getEventName();
			getString(R.string.Audio340053_activity_title);
		}
		
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * An argument of true shows pause and hides play, but only while playback is on this playlist;
	 * in every other case play is shown. For example, when the service plays another screen's
	 * playlist, play stays visible.
	 */
	private void updatePlayPauseButtons(boolean showPlay)
	{
		boolean visible = showPlay && isPlaybackActive();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets up the controls and list, restores saved dialog and menu state, then gets the playlist.
	 * The playlist is loaded or expanded through the manager, built directly from resources, or
	 * left to a manager request already running. Services and receivers are attached later in
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Audio340053_activity_title);
		
		// The control bar lives in a ViewStub, so it has to be inflated before the buttons below
		// can be found.
		ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
		if (music_controls != null)
		{
			music_controls .setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			music_controls .setInflatedId(View.NO_ID);
			
			View inflated = music_controls .inflate();
			if (inflated == null)
			{
				// If inflation yields nothing, the stub is hidden so it takes no space.
				music_controls .setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(Audio340053.this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(Audio340053.this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(Audio340053.this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(Audio340053.this);
		}
		
		ImageButton shuffleButton =  (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(Audio340053.this);
		}
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(Audio340053.this);
			
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// A themeId other than -1 is kept as it is; otherwise the default theme id is looked up.
		if (themeId == -1)
			themeId = ThemeColors.getThemeId(this);
		
		boolean trackInfoPending;
		
		if (savedInstanceState != null)
		{
			// A track-info request counts as pending when the dialog was showing or a fetch item
			// was saved.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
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

			// A restored status text is shown at once and becomes statusText again through
			// setTrackTitle.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		
		needsPlaylistExpand = false;
		
		// Starts a new playlist request only when the manager is not already loading or expanding,
		// so a recreated activity does not issue a duplicate.
		if (!Audio340053_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio340053_track_types, R.array.Audio340053_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// A plain start accepts a saved playlist up to one day old; while track info is
				// being restored, 0 is passed.
				boolean isNew = (!showingTrackInfo && !trackInfoPending);
				loadPlaylist(isNew ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable tracks are built synchronously from the resource arrays with the
				// persisted modes and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio340053/playlist_817945_548182_340053";
				Playlist.PlaylistExpander result = expander.fromResources(this, R.array.Audio340053_track_files, R.array.Audio340053_track_titles, R.array.Audio340053_track_descriptions, R.array.Audio340053_track_types);
				result.source = Playlist.PlaylistSource.AUTOMATIC;
				result.shuffleMode = getPlaylistMode();
				result.repeatMode = getRepeatMode();
				result.ownerClassName = this.getClass().getName();
				playlist = result.build();
				refreshList();
			}
		}
		else
		{
			// The running manager request will answer through the receiver registered in onStart;
			// here only the refresh flags are set on a fresh start and the progress is shown if it
			// is expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio340053_track_types, R.array.Audio340053_track_files);
				needRefreshAction = (playlistExpandable);
			}
			
			if (Audio340053_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it each
			// time the dialog is shown; OK and cancel both clear showingTrackInfo, so it is not
			// reopened after recreation.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog,
							int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog so it is rebuilt next
				// time; if no task exists, nothing is cleared.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * Share is shown as an action or removed. The refresh item is kept only when needRefreshAction
	 * is set, and a progress that was requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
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
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady)
				updateRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * A running track-info fetch is cancelled so it cannot report to a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		
		audioService = null;
	}
	
	/**
	 * When the refresh item exists it shows the refresh_progress layout now; otherwise the request
	 * is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void updateRefreshAction()
	{
		boolean setFlag = false;
		
		if (refreshMenuItem == null)
		{
			setFlag = true;
		}
		else
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		
		startProgressWhenReady = setFlag;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		
		switch (item.getItemId())
		{
			// With a track in the service the text is the now-playing text (unless it equals "no
			// track") plus the uri for remote items; otherwise the playlist's current item is
			// formatted. Empty text falls back to the app name.
			case R.id.share:
			{
				String text = "";
				
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							if (text.length() > 0)
							{
								text += " ";
							}
							
							text += audioItem.uri;
						}
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						text = formatTrackText(audioItem);
					}
				}
				
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.listening_to, ThemeColors.getAppName(this, themeId));
				}
				
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				
				result = true;
				break;
			}
			// Always answers with the "no current track" toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			// Saves the scroll position first, so refreshList can restore it when the expanded
			// playlist arrives.
			case R.id.refresh:
			{
				savePosition();
				
				expandPlaylist();
				
				getEventName();
				getString(R.string.Audio340053_activity_title);
				
				result = true;
				break;
			}
			// The shuffle choices leave result false, so the base class also receives the item.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				result = true;
				break;
			}
			// The repeat choices are handled only when a playlist exists; otherwise the base class
			// gets them.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
		}
		
		// Items not handled above are offered to the base class.
		if (!result)
		{
			boolean baseResult = super.onOptionsItemSelected(item);
			
			if (baseResult)
			{
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Position, state and current index are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePosition();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			// Fills each section from the trackInfo fields and hides heading, divider and text
			// together when a field is empty; a missing title shows the "no title" string.
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						String text = getString(R.string.track_has_no_title);
						
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							text = trackInfoTitle;
						
						title.setText(text);
					}
					
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist == null || trackInfoArtist.length() == 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						
						if (artist != null)
							artist.setVisibility(View.GONE);
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						
						if (album != null)
							album.setVisibility(View.GONE);
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear == null || trackInfoYear.length() == 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						
						if (year != null)
							year.setVisibility(View.GONE);
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						
						if (shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription == null || trackInfoDescription.length() == 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						
						if (description != null)
							description.setVisibility(View.GONE);
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// The scroll is restored in a posted runnable, after the dialog
							// content has been laid out, so scrollTo has a height to scroll
							// within.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
				}
				break;
			}
			// Starts the fetch for trackInfoItem. A live stream uses StreamInfoTask, an asset uses
			// AssetInfoTask with a file descriptor, and anything else uses FileInfoTask. Each task
			// reports through a listener built with this activity and the item.
			case DIALOG_GET_TRACK_INFO:
			{
				final AudioItem item = trackInfoItem;
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// If the uri equals lastFailedUrl, no new request is made and the dialog is
						// shown without stream info.
						boolean alreadySent = !isNewUrl(item.uri);
						
						if (!alreadySent)
						{
							trackInfoItem = item;

							StreamInfoTask.DownloadListener listener = new Audio340053DownloadListener(this, item);

							StreamInfoTask fileTask = new StreamInfoTask(listener);
							trackInfoTask = fileTask;
							
							String url = item.uri;
							fileTask.execute(url);
						}
						else
						{
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else
					{
						trackInfoItem = item;
						
						TrackInfoListener listener = new Audio340053TrackInfoListener(this, item);
						
						// Check if this is a local asset or just a file.
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							
							try
							{
								String filename = item.uri;
								String folderPrefix = playlist != null ? playlist.folder : null;
								
								// Assets sit under the playlist folder when one is set, e.g.
								// folder "audio" and uri "a.mp3" open "audio/a.mp3".
								if (folderPrefix != null && !"".equals(folderPrefix))
								{
									filename = folderPrefix + "/" + filename;
								}
								
								AssetFileDescriptor afd = getAssets().openFd(filename);
								
								assetTask.execute(afd);
							}
							catch (IOException e)
							{
								// An asset that cannot be opened ends the fetch at once and posts
								// a runnable to show what is known.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								
								if (handler != null)
								{
									handler.post(new Audio340053ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else
						{
							FileInfoTask fileTask = new FileInfoTask(listener);
							trackInfoTask = fileTask;
							
							String url = item.uri;
							fileTask.execute(url);
						}
					}
				}
				else
				{
					// Without an item the error runnable is posted instead of starting a fetch.
					if (handler != null)
					{
						handler.post(new Audio340053TrackInfoErrorRunnable(this));
					}
				}
				
				break;
			}
		}
	}
	
	/**
	 * Checks the submenu entries matching the persisted modes, e.g. ONE_TRACK checks
	 * repeat_mode_single.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null)
			{
				int checkItem = R.id.shuffle_mode_on;
				
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					checkItem = R.id.shuffle_mode_off;
				}
				
				MenuItem item = shuffleMenu.findItem(checkItem);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null)
			{
				int checkItem = R.id.repeat_mode_off;
				
				Playlist.RepeatMode mode = getRepeatMode();
				
				switch(mode)
				{
					case OFF:
						break;
					case ONE_TRACK:
						checkItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem item = repeatMenu.findItem(checkItem);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the sound type, because requestSettingsPermission passes the type as the
	 * code; a grant applies that type to the pending row, and the pending values are cleared
	 * whatever the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_RING:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			}
			case PERMISSION_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			}
			case PERMISSION_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * For expandable playlists a return to the screen re-expands when the manager's last status
	 * was EXPANDED, or reloads a saved copy up to one day old when it was SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.resume();
			
			PlaylistStatus status = Audio340053_PlaylistManager.readStatus(this);
			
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys must match the ones read in onCreate. The scroll offset is read from the live dialog
	 * view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * The playback service is bound at most once per start thanks to bindRequested, while the
	 * cache service is bound on every start and unbound on every stop. Receivers are registered
	 * only when null, and onStop nulls them, so each start registers a fresh set.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		streamType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.dradenor.MahmoudKhalilAlHusaryQuran.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = null;
			
			filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.STATE_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = null;
			
			filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = null;
			
			filter = new IntentFilter("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradenor.MahmoudKhalilAlHusaryQuran.Audio340053.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The playlist is saved only when the manager is not already saving or expanding.
		if (playlistExpandable)
		{
			if (!Audio340053_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		// The audio connection is unbound even when only a bind was requested and no connection
		// happened yet.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// onServiceConnected starts blinking again if the service is still paused.
		if (blinker != null)
		{
			blinker.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
		unbindService(cacheConnection);
		cacheBound = false;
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
		
		// Cached view references are dropped so the next use looks them up again.
		titleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		
	}
	
	/**
	 * Also stores the text in statusText, which is saved with the instance state and compared
	 * against the "no track" text by the receiver.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and uses the active colour; SEQUENTIAL and any other mode
	 * set the plain shuffle icon in the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK use the active colour,
	 * while OFF and any other mode use the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
		}
	}
	
	/**
	 * Re-reads the seek bar each call. While this playlist is playing it enables the bar and sets
	 * its maximum to the track duration, and a position or duration of -1 shows "0:00". While the
	 * service is playing it schedules progressUpdater after 1000 ms. Otherwise it disables the
	 * bar.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null && isPlaybackActive())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title comes from the service only when titleView was cleared, as
					// playTrack and onStop do.
					if (titleView == null)
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					
					int position = audioService.getPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTime(timeString);
					}
					else
					{
						seekBar.setProgress(0);
						String timeString = "0:00";
						setCurrentTime(timeString);
					}

					duration = audioService.getDuration();
					if (duration != -1)
					{
						String timeString = TimeFormatter.format(duration);
						setTotalTime(timeString);
					}
					else
					{
						String timeString = "0:00";
						setTotalTime(timeString);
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
				
				// Only user drags seek, and only while this playlist is playing; the time text
				// follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (audioService == null || !fromUser)
							return;
						
						if (isPlaybackActive())
						{
							audioService.seekTo(progress);
						}
						
						String timeString = TimeFormatter.format(progress);
						setCurrentTime(timeString);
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
				
				// A playing service shows pause; otherwise play.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Before Android M no runtime check exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		
		return true;
	}
	
	/**
	 * Remembers type and row, then asks whether to open the system write-settings screen for this
	 * package. The answer arrives in onActivityResult with MANAGE_WRITE_SETTINGS; declining or
	 * cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int type, final int rowId)
	{
		pendingRequestCode = type;
		pendingTrackIndex = rowId;
		
		DialogInterface.OnClickListener yesListener;
		yesListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dradenor.MahmoudKhalilAlHusaryQuran"));
						startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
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
		};
		
		DialogInterface.OnCancelListener cancelListener;
		cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), yesListener, cancelListener);
		return;
	}
	
	/**
	 * A missing telephony manager counts as available; only PHONE_TYPE_NONE makes this false,
	 * which hides and rejects the ringtone option.
	 */
	private boolean isPhoneAvailable()
	{
		boolean result = true;
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Makes the row current and, if the adapter has an item there and the service exists, asks the
	 * service to play that index. It binds with the same intent if no connection exists yet, or
	 * refreshes the seek bar when bound. titleView is cleared so updateSeekBar rereads the title.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}
		
		if (item != null)
		{
			if (audioService == null)
				return;
			
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.extra.TRACK_INDEX", position);
			startService(intent);
			
			titleView = null;
			
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Updates the bar and time from the service position and reschedules itself every 1000 ms
	 * while playing, so the loop ends on its own when playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				
				if (position != -1)
				{
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setCurrentTime(timeString);
				}
				else
				{
					seekBar.setProgress(position);
					String timeString = "0:00";
					setCurrentTime(timeString);
				}
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * The same listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Audio340053.this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Sends the row's track to SetRingtoneService for the given RingtoneManager type. External
	 * storage must be mounted and the row must be valid. Live streams and, for ringtones, devices
	 * without telephony are refused with a toast.
	 */
	private void applySoundSetting(int rowId, int type)
	{
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			
			if (playlist != null)
			{
				if (playlist.isValidIndex(rowId))
				{
					item = playlist.getItem(rowId);
				}
				
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dradenor.MahmoudKhalilAlHusaryQuran.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Checks storage permission for the pending type and row. If it is missing, the request goes
	 * out directly or after a rationale dialog, with the type as request code so
	 * onRequestPermissionsResult can resume. If it is already granted, the sound setting is
	 * applied at once and the pending values are cleared.
	 */
	private void requestSettingsPermission(int type, int rowId)
	{
		pendingRequestCode = type;
		pendingTrackIndex = rowId;
		
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
			else
			{
				DialogInterface.OnClickListener yesListener;
				yesListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio340053.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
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
				};
				
				DialogInterface.OnCancelListener cancelListener;
				cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), yesListener, cancelListener);
			}
			
			return;
		}
		
		switch (type)
		{
			case PERMISSION_RING:
			{
				applySoundSetting(rowId, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSION_NOTIFICATION:
			{
				applySoundSetting(rowId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSION_ALARM:
			{
				applySoundSetting(rowId, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		
		return;
	}
	
	/**
	 * Group ids here match the cases in onContextItemSelected and the row position is the item id;
	 * invalid positions get no entries, and the ringtone entry needs a phone.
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
			
			if (ringtoneEnabled && isPhoneAvailable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Negative indices from the adapter are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}
		
		playTrack(index);
		
		getEventName();
		getString(R.string.Audio340053_activity_title);
	}
	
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
	
	/**
	 * Returning from the write-settings screen continues to the storage check when writing is now
	 * allowed and a type and row are pending; otherwise the pending values are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case MANAGE_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						requestSettingsPermission(pendingRequestCode, pendingTrackIndex);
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
	
	/* Constants */
	
	private static final int MANAGE_WRITE_SETTINGS = 50;
	/**
	 * The PERMISSION values are the sound-type codes passed through the permission flow and used
	 * as request codes; the DIALOG values are the ids for showDialog and are matched only against
	 * each other.
	 */
	private static final int PERMISSION_RING = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	
}
