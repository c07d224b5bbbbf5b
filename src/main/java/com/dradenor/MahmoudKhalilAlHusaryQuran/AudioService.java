package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist last handed over with setPlaylist, through one MediaPlayer.
 * The screens bind to it for its state and send it play, pause, stop, next and previous as
 * started-service intents; it reports back with the broadcasts STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR. An asset track is read through the
 * playlist's folder, a remote track from AudioCacheService's cached copy when it holds one and
 * from the network otherwise. When AudioCacheService reports a download (or a file already in the
 * cache) with AUTOPLAY, that file is played. A track paused, stopped or left before its end keeps
 * its position in AudioCacheService and plays on from there; one that plays to its end starts
 * again from 0.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.dradenor.MahmoudKhalilAlHusaryQuran.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final long POSITION_INTERVAL_MS = 1000;

	/**
	 * The track a play intent without TRACK_INDEX plays. The screens set it to 0 whenever they
	 * hand over or adopt a list.
	 */
	public int trackIndex;

	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile PlaybackState state = PlaybackState.Stopped;
	private volatile boolean streaming;
	private volatile boolean prepared;
	private int currentIndex = -1;
	private boolean autoPlay;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	private MediaPlayer player;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private BroadcastReceiver cacheReceiver;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable positionUpdate = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcastPosition();
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof ServiceBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
			Context.BIND_AUTO_CREATE);

		cacheReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false)) {
					playDownloaded(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
						intent.getStringExtra(PREFIX + "extra.TO_PATH"));
				}
			}
		};
		IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.DOWNLOADED");
		filter.addAction(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(cacheReceiver, filter);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			next(false);
		} else if (ACTION_PREVIOUS.equals(action)) {
			previous();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionUpdate);
		releasePlayer();
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		cacheService = null;
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Makes list the one that TRACK_INDEX and next/previous refer to. A track already playing
	 * goes on, and keeps its place if the new list holds it.
	 */
	public void setPlaylist(Playlist list) {
		if (list == playlist) {
			return;
		}
		playlist = list;
		currentIndex = (list != null && currentItem != null) ? list.indexOf(currentItem) : -1;
		if (list != null) {
			list.playbackState = state;
		}
	}

	/** Callers only ever clear it: a list handed over waits for a play intent. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing || state == PlaybackState.Preparing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while a prepared track is playing or paused, so duration and position are known. */
	public boolean hasTrack() {
		return prepared;
	}

	public PlaybackState getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title (its address when it has none), or "" without a track. */
	public String getNowPlayingText() {
		AudioItem item = currentItem;
		if (item == null) {
			return "";
		}
		return item.title.length() > 0 ? item.title : item.uri;
	}

	/** Length of the prepared track in ms, -1 when unknown. */
	public int getDuration() {
		if (prepared && player != null) {
			return player.getDuration();
		}
		return -1;
	}

	/** Play position in ms, -1 when no track is prepared. */
	public int getPosition() {
		if (prepared && player != null) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	public void seekTo(int ms) {
		if (prepared && player != null) {
			player.seekTo(ms);
			broadcastPosition(ms);
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	/** Sets the mode on the service and on its list, which next/previous and track end follow. */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		if (list != null && list.repeatMode != null) {
			return list.repeatMode;
		}
		return repeatMode != null ? repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		if (list != null && list.shuffleMode != null) {
			return list.shuffleMode;
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** True when the current track comes from the network rather than the cache or the assets. */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * Plays row index of the list (the first row when index is not a row). The paused current
	 * track resumes where it paused; the track already playing or preparing goes on.
	 */
	private void play(int index) {
		Playlist list = playlist;
		if (list == null || list.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (!list.isValidIndex(index)) {
			index = 0;
		}
		if (index == currentIndex && list.getItem(index).equals(currentItem)
				&& state != PlaybackState.Stopped) {
			if (state == PlaybackState.Paused) {
				if (prepared) {
					player.start();
					setState(PlaybackState.Playing);
				} else {
					// paused while preparing: onPrepared starts it now
					setState(PlaybackState.Preparing);
				}
			}
			return;
		}
		playTrack(index, null);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			saveProgress(player.getCurrentPosition());
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			// onPrepared leaves a paused track paused
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		if (prepared) {
			saveProgress(player.getCurrentPosition());
		}
		releasePlayer();
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	/**
	 * Moves on in the list's play order (its shuffle order under SHUFFLE). At the end of a track
	 * ONE_TRACK plays it again. Past the last track ALL_TRACKS (and ONE_TRACK, for a manual next)
	 * wraps round to the first; OFF stops.
	 */
	private void next(boolean trackEnded) {
		Playlist list = playlist;
		if (list == null || list.size() == 0) {
			stop();
			return;
		}
		if (!list.isValidIndex(currentIndex)) {
			playTrack(0, null);
			return;
		}
		if (trackEnded && list.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			playTrack(currentIndex, null);
			return;
		}
		list.setCurrentIndex(currentIndex);
		list.advance(Playlist.AdvanceReason.MANUAL);
		int index = list.getCurrentIndex();
		if (index == currentIndex && list.repeatMode == Playlist.RepeatMode.OFF) {
			stop();
			return;
		}
		playTrack(index, null);
	}

	/**
	 * Moves back in play order. Before the first track it wraps round under a repeat mode and
	 * restarts the first track under OFF.
	 */
	private void previous() {
		Playlist list = playlist;
		if (list == null || list.size() == 0) {
			stop();
			return;
		}
		if (!list.isValidIndex(currentIndex)) {
			playTrack(0, null);
			return;
		}
		list.setCurrentIndex(currentIndex);
		list.previous();
		playTrack(list.getCurrentIndex(), null);
	}

	/** Plays the downloaded file of fromUri when that track is in the current list. */
	private void playDownloaded(String fromUri, String toPath) {
		Playlist list = playlist;
		if (list == null || fromUri == null || toPath == null) {
			return;
		}
		int index = list.indexOfUri(fromUri);
		if (index != -1) {
			playTrack(index, toPath);
		}
	}

	/**
	 * Starts preparing row index of the list. path, when given, is a local copy to play; without
	 * it the source is chosen from the track's type and the cache.
	 */
	private void playTrack(int index, String path) {
		Playlist list = playlist;
		AudioItem item = list.getItem(index);
		boolean changed = !item.equals(currentItem);

		if (prepared) {
			saveProgress(player.getCurrentPosition());
		}
		releasePlayer();
		currentIndex = index;
		currentItem = item;
		list.setCurrentIndex(index);
		streaming = false;
		setState(PlaybackState.Preparing);
		if (changed) {
			broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		}
		broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
			.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));

		MediaPlayer mp = new MediaPlayer();
		player = mp;
		mp.setAudioAttributes(new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
			.build());
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		try {
			if (path == null && item.isAsset()) {
				String folder = list.folder;
				String assetPath = (folder != null && folder.length() > 0)
					? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(assetPath);
				try {
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				if (path == null && !item.type.isLiveStream()) {
					path = cachedPath(item.uri);
				}
				if (path == null) {
					streaming = true;
					path = item.uri;
				}
				mp.setDataSource(path);
			}
			mp.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(item);
		}
	}

	/** The cached copy AudioCacheService holds for uri, or null. */
	private String cachedPath(String uri) {
		AudioCacheService cache = cacheService;
		if (cache != null && cache.isCached(uri)) {
			String path = cache.getItemPath(uri);
			if (path != null && path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		prepared = true;
		AudioCacheService cache = cacheService;
		AudioItem item = currentItem;
		CacheItem saved = (cache != null && item != null && !item.type.isLiveStream() && cache.hasItem(item.uri))
			? cache.getItem(item.uri) : null;
		if (saved != null && saved.progress > 0 && saved.progress < mp.getDuration()) {
			mp.seekTo(saved.progress);
		}
		if (state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player) {
			saveProgress(0);
			releasePlayer();
			next(true);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			fail(currentItem);
		}
		return true;
	}

	/** Stops on a track that can't be played and says so (after Stopped, which clears the title). */
	private void fail(AudioItem item) {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.error_opening_audio_file,
			item != null ? item.uri : ""));
	}

	/** Keeps ms as the current track's play position in the cache; live streams have none. */
	private void saveProgress(int ms) {
		AudioCacheService cache = cacheService;
		AudioItem item = currentItem;
		if (cache != null && item != null && !item.type.isLiveStream()) {
			cache.setItemProgress(item.uri, ms);
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdate);
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist list = playlist;
		if (list != null) {
			list.playbackState = newState;
		}
		broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
			.putExtra(PREFIX + "extra.STATE", newState.name())
			.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
		handler.removeCallbacks(positionUpdate);
		if (newState == PlaybackState.Playing) {
			handler.postDelayed(positionUpdate, POSITION_INTERVAL_MS);
		}
	}

	private void broadcastPosition() {
		broadcastPosition(player.getCurrentPosition());
	}

	private void broadcastPosition(int ms) {
		broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
			.putExtra(PREFIX + "extra.SEEK_POSITION", ms));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(PREFIX + "broadcast.ERROR")
			.putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
